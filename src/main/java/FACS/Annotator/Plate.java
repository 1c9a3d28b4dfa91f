package FACS.Annotator;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/** An object representing plate data, used in the annotator.
 * <p>
 * This class manages a plate; a JTable can be associated with it through a
 * change listener.
 */
public class Plate implements Serializable {
    private static final long serialVersionUID = 1;

    /** The vector of data (Hashtables)
    */
    public Vector data;
    /** Number of rows in the plate
     */
    public int rows, cols;
    /** Name of the plate
     */
    public String name;
    /** Index of the plate (i.e. 2 for the second <em>X</em> plate
     */
    public int num;
    /** Is the plate filling across, or down?
     */
    public boolean fillAcross;

    /** The plate list that this plate is stored in.
     */
    transient JList pl;
    /** Represents the listeners for this plate.
     */
    protected transient EventListenerList listenerList = new EventListenerList();

    /** Default constructor, used for deserialization.  Use the other constructor instead.
     */
    public Plate() {
        pl = null;
        data = null;
        rows = 0;
        cols = 0;
        name = null;
        num = 0;
        fillAcross = true;
    }

    /** Sets the listener list.
     */
    public void setListenerList() { listenerList = new EventListenerList(); }

    /** Contstructs a new, empty plate.
     *@param pl The plate list that the plate will be stored in
     *@param num The index of the plate
     */
    public Plate(JList pl, int num) {
        this.pl = pl;
        data = new Vector();
        rows = 8;
        cols = 12;
        name = "Samples";
        this.num = num;
        fillAcross = true;
    }

    /** Contstructs a new, empty plate.
     *@param pl The plate list that the plate will be stored in
     *@param name The name of the plate
     *@param num The index of the plate
     */

    public Plate(JList pl, String name, int num) {
        this.pl = pl;
        data = new Vector();
        rows = 8;
        cols = 12;
        this.name = name;
        this.num = num;
        fillAcross = true;
    }

    /** Gets the row count in this plate.
     */
    public int getRows() { return rows; }

    /** Sets the row count in this plate (careful with this)
     */
    public void setRows(int r) { rows = r; }

    /** Gets the column count in this plate.
     */
    public int getCols() { return cols; }

    /** Sets the column count in this plate (careful with this)
     */
    public void setCols(int c) { cols = c; }

    /** Returns <tt>true</tt> if the plate is filling across, <tt>false</tt> if the plate is filling down.
     */
    public boolean isFillAcross() { return fillAcross; }
    /** Mutator for <tt>fillAcross</tt>
     */
    public void setFillAcross(boolean b) { fillAcross = b; }

    /** Accessor for <tt>data</tt>.
     */
    public Vector getData() { return data; }

    /** Mutator for <tt>data</tt> (careful using this)
     */
    public void setData(Vector v) { data = v; }

    /** Mutator for <tt>name</tt>
     */
    public void setName(String n) { name = n; }

    /** Accessor for <tt>num</tt>
     */
    public int getNum() { return num; }

    /** Mutator for <tt>num</tt>
     */
    public void setNum(int n) { num = n; }

    /** Sets the size of the plate (careful with this one).
     */
    public void setSize(int rows, int cols) { this.rows = rows; this.cols = cols; }

    /** Returns <tt>name + " " + num</tt>
     */
    public String getFullName() { return name + " " + num; }

    /** Returns <tt>getFullName()</tt>
     */
    public String toString() { return getFullName(); }

    /** Returns the name field of the plate
     */
    public String getName() { return name; }

    /** Displays a dialog asking the user to specify the size for the plate.
     */
    public void resizePlate() {
        final PlateDialog pd = new PlateDialog(rows,cols,name);
        name = pd.name;
	if (pd.rows*pd.cols >= data.size() ) {
            rows = pd.rows;
            cols = pd.cols;
        }
        int i = ((DefaultListModel)pl.getModel()).indexOf(this);
        ((DefaultListModel)pl.getModel()).setElementAt(this,i);
        fireChangeEvent(new ChangeEvent(this));
    }

    /** Adds all of the elements from a LinkedList to this plate
     * @param ll The list of elements to add
     */
    public void add(LinkedList ll) {
        while (data.size() + 1 <= rows*cols && ll.size() > 0)
            data.addElement(ll.removeFirst());
        fireChangeEvent(new ChangeEvent(this));
        if (ll.size() > 0) {
            final Plate newP = new Plate(pl,name,num+1);
            newP.setSize(rows,cols);
            ((DefaultListModel)pl.getModel()).addElement(newP);
            newP.add(ll);
        }
    }


   /** Adds a listener to the list that's notified each time a change
    * to the plate occurs.
    * @param l the Listener object
    */
    public void addChangeListener(ChangeListener l) {
	listenerList.add(ChangeListener.class, l);
    }

   /** Removes a listener from the plate.
     * @see #addChangeListener
     */
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

   /** Notifies all listeners that the plate has changed.
     * Warning: Method is not synchronized.
     */
    void fireChangeEvent(ChangeEvent e) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners first to last, notifying
        // those that are interested in this event
        for (int i = 0; i < listeners.length; i+=2) {
            if (listeners[i]==ChangeListener.class) {
                ((ChangeListener)listeners[i+1]).stateChanged(e);
            }
        }
    }

    /** Transpose the plate by changing the <tt>fillAcross</tt> field, but to (!<tt>fillAcross</tt>).
     * That is, if <tt>fillAcross</tt> was <tt>true</tt>, it now becomes <tt>false</tt>.
     */
    public void transpose() {
        fillAcross = !fillAcross;
    }

    /** Inserts an element into the plate at some values other than row and col; this does <em>not</em> add
     * more items to the plate.  This assumes that you've already checked for (getRows()*getCols() <= getData().size() + 1)
     * @param fd The Hashtable data to insert
     * @param n The index at which to insert
     */
    public void insert(Hashtable fd, int n) {
        data.insertElementAt(fd,n);
    }

    /** Replaces elemant at <tt>i</tt> with null
     * @param i Index to the element that will be set null
     */
    public void setBlank(int i) {
        if (i >= data.size()) return;
        data.setElementAt(null,i);
    }

    /** Delete all null entries.
     */
    public void deleteBlanks() {
        for (int i = 0; i<data.size(); i++)
            if (data.elementAt(i) == null) {
                data.removeElementAt(i);
                --i;
            }
    }

    /** Gets the index of the plate at a row, column
     * @param row The row to check
     * @param col The col to check
     */
    public int getIndex(int row, int col) {
        int n;
        if (fillAcross == true)
            n = row*cols+col;
        else
            n = rows*col+row;
        return n;
    }

    /** Returns an array of row, column where index is found
     * @param index  The index to check
     */
    public int[] getRC(int index) {
        int[] rc = new int[2];
        if (fillAcross) {
            rc[1] = index%cols;
            rc[0] = (index-rc[1])/cols;
        }
        else {
            rc[0] = index%rows;
            rc[1] = (index-rc[0])/rows;
        }
        return rc;
    }

    /** Gets the filename of the item stored at row, col
     * @param row The row to get the filename of
     * @param col The col to get the filename of
     */
    public String getFileName(int row, int col) {
        return (String)data.elementAt(getIndex(row,col));
    }
}
