package FACS.Annotator;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/** A table model for the plate data.
 * <p>
 * Each plate entry is a Hashtable of properties.  Accesses of the form
 * plateTableModel.getValueAt(row,col) use the current key, which is
 * "filename" by default.
 */
public class PlateTableModel extends AbstractTableModel implements ChangeListener {
    /** The plate that is represented by this table model
     */
    private Plate plate;
    /** Boolean value set to <tt>true</tt> if the table is filling across.
     */
    boolean fillAcross;
    /** The row count of the table.
     */
    int rows, cols;
    private String key;
    private String[] keys;

    public PlateTableModel(Plate plate) {
        this.plate = plate;
        this.fillAcross = plate.isFillAcross();
        this.rows = plate.getRows();
        this.cols = plate.getCols();
        this.key = "filename";
	keys = new String[1];
	keys[0] = key;
        plate.addChangeListener(this);
    }

    /** Fetches the column count of the table
     */
    public int getColumnCount() {
        return cols;
    }

    /** Fetches the row count of the table
     */
    public int getRowCount() {
        return rows;
    }

    /** Fetches the column name
     *@param col The column whose name will be fetched
     */
    public String getColumnName(int col) {
        return col + 1 + "";
    }

    /** Fetches the row name
     *@param row The row whose name will be fetched
     */
    public String getRowName(int row) {
        return row + "";
    }

    /** Sets the key that will be the default
     * @param key The key to set to the default
     */
    public void setKey(String key) {
        this.key = key;
        fireTableDataChanged();
    }

    /** Sets the key list to iterate over when getting properties
     * @param keys The array of keys to iterate over
     */
    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    /** Passthrough to plate.isFillAcross()
     */
    public boolean isFillAcross() {
        return plate.isFillAcross();
    }

    /** Returns <tt>true</tt> if the current key is the default,
     * <tt>filename</tt>.
     */
    public boolean isFileMode() {
        return key.equals("filename");
    }

    /** Gets the index of the plate at a row, column
     * @param row The row to check
     * @param col The col to check
     */
    public int getIndex(int row, int col) {
        int n;
        if (plate.isFillAcross() == true)
            n = row*cols+col;
        else
            n = rows*col+row;
        return n;
    }

    /** Gets the value at a row, column
     * @param row The row to check
     * @param col The col to check
     */
    public Object getValueAt(int row, int col) {
        return getValueAt(row,col,key);
    }

    /** Gets the value at a row, column
     * @param row The row to check
     * @param col The col to check
     * @param key The property to check (e.g., <tt>index</tt>)
     */
    public Object getValueAt(int row, int col, String key) {
	final int n = getIndex(row,col);

	if (n < plate.getData().size() ) {
            Hashtable fd = (Hashtable)plate.getData().elementAt(n);
            if (fd == null || fd.isEmpty())
                return null;
            else
                return (String)fd.get(key);
	}
        else
            return null;
    }

    public String getValuesAt(int row, int col) {
        String o = "";

        for (int i = 0; i<keys.length; i++) {
            final String value = (String)getValueAt(row,col,keys[i]);
            o += keys[i] + "|" + (value == null ? "" : value); // a missing value is copied as empty
            if (i<keys.length-1)
                o += "|";
        }

        return o;
    }

    /** Returns the Hashtable at row, col
     *@param row The row to get the Hashtable for
     *@param col The column to get the Hashtable for
     */
    public Hashtable getFDAt(int row, int col) {
        final int n = getIndex(row,col);
        if (n < plate.getData().size()) {
            return (Hashtable)plate.getData().elementAt(n);
        }
        else
            return null;
    }

    public Class getColumnClass(int c) {
        return String.class;
    }

    /** Checks to see if a cell is editable; blank cells are not.
    */
    public boolean isCellEditable(int row, int col) {
        if (key.equals("filename"))
            return false; //can't edit file mode

	final int n = getIndex(row,col);

	if (n >= plate.getData().size())
            return false; //this is blank, so not editable

        if ( (Hashtable)plate.getData().elementAt(n) == null)
            return false;

	return true;
    }

    /** Sets the value at a row, column
     * @param row The row to check
     * @param col The col to check
     * @param key The key to use for this set
     */
    public void setValueAt(Object value, int row, int col, String key) {
        final int n = getIndex(row,col);
        if (n < plate.getData().size()) {
            final Hashtable fd = (Hashtable)plate.getData().elementAt(n);
            fd.put(key,value);

            fireTableCellUpdated(row,col);
        }
    }

   /** Sets the value at a row, column using the current key
     * @param row The row to check
     * @param col The col to check
     */
    public void setValueAt(Object value, int row, int col) {
        setValueAt(value,row,col,key);
    }

    /** Sets the value at a row, column, with many keys and values.  values should be
     * formatted as follows: <tt>key|value|key|value...</tt>
     * @param values The string containing the key/value pairs
     * @param row The row to check
     * @param col The col to check
     */
    public void setValuesAt(String values, int row, int col) {
        if (values.indexOf("|") != -1) {
            final String[] pcs = values.split("\\|", -1); // keeps a last empty value
            for (int i = 0; i<pcs.length; i += 2) {
                if (!pcs[i].equals("filename"))
                    setValueAt(pcs[i+1],row,col,pcs[i]);
            }
        }
        else
            setValueAt(values,row,col);

    }

    public void stateChanged(ChangeEvent ce) {
        final int oldcols = cols;
        this.rows = plate.getRows();
        this.cols = plate.getCols();
        if (oldcols != cols) {
            fireTableChanged(new TableModelEvent(this,TableModelEvent.HEADER_ROW));
        }
        fireTableDataChanged();
    }

    /** Transpose the plate.
     */
    public void transpose() {
        plate.transpose();
        fillAcross = plate.isFillAcross();

        fireTableDataChanged();
    }

    /** Inserts an element into the plate at row, col; this does <em>not</em> add
     * more items to the plate.  Nothing is inserted if the plate is full.
     * @param fd The Hashtable data to insert
     * @param row The row number to set
     * @param col The column number to set
     */
    public void insert(Hashtable fd, int row, int col) {

        if (plate.getData().size() == plate.getRows()*plate.getCols()) {
            return;
        }

        final int n = getIndex(row,col);

        plate.insert(fd,n);

        fireTableDataChanged();
    }

    /** Inserts an element into the plate at some row, col; this does <em>not</em> add
     * more items to the plate.  This assumes that you've already checked for (getRows()*getCols() <= getData().size() + 1)
     * @param ll The LinkedList with Hashtable values to insert
     * @param row The row to start the insertion
     * @param col The col to start the insertion
     */
    public void insert(LinkedList ll, int row, int col) {
	int n = getIndex(row,col);
	while (ll.size() > 0) {
            plate.insert((Hashtable)ll.removeFirst(),n++);
	}

        fireTableDataChanged();
    }

    /** Blanks the given cells, then removes all blanks from the plate.
     */
    public Vector remove(int[] rows, int[] cols, int offset1, int offset2) {
        final Vector out = new Vector();

        offset1--;

        if (fillAcross) {
            for (int i = 0; i<rows.length; i++) {
                for (int j = 0; j<cols.length; j++) {
                    int index;
                    if (offset1 < (index = getIndex(rows[i],cols[j])))
                        index += offset2;
                    if (offset1 == -1)
                        out.add(getFDAt(rows[i],cols[j]));
                    plate.setBlank(index);
                }
            }
        }
        else {
            for (int j = 0; j<cols.length; j++) {
                for (int i = 0; i<rows.length; i++) {
                    int index;
                    if (offset1 < (index = getIndex(rows[i],cols[j])))
                        index += offset2;

                    if (offset1 == -1)
                        out.add(getFDAt(rows[i],cols[j]));

                    plate.setBlank(index);
                }
            }
        }

        plate.deleteBlanks();

        fireTableDataChanged();

        return out;
    }





}
