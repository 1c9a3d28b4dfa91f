/*
 * Shows one annotation Hashtable as a two-column table, with the keys in column 0 and their values
 * in column 1. setFD replaces the hashtable and re-sorts its keys. Writes go straight into that
 * same hashtable, and the plate table is then refreshed.
 */
package FACS.Annotator;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class PropertiesTableModel extends AbstractTableModel {
    private Hashtable fd;
    private AnnotatorClient ac;
    private Vector rows;

    public PropertiesTableModel(AnnotatorClient ac) {
        fd = null;
        this.ac = ac;

        rows = new Vector();
    }

    public void setFD(Hashtable fd) {
        this.fd = fd;
        // A null hashtable gives zero rows; the other methods then have no row to reach it
        // through.
        rows = new Vector();
        if (fd != null) {
            rows.addAll(fd.keySet());
            // Sorting requires all the keys to be mutually comparable, in practice Strings.
            Collections.sort(rows);
        }
        fireTableDataChanged();
    }

    public Hashtable getFD() { return fd; }

    public int getColumnCount() {
        return 2;
    }

    public int getRowCount() {
        return rows.size();
    }

    public String getColumnName(int col) { return ""; }
    public String getRowName(int row) { return ""; }

    public Object getValueAt(int row, int col) {
        if (col == 0)
            return rows.elementAt(row);
        else
            return fd.get(rows.elementAt(row));
    }

    public Class getColumnClass(int c) { return String.class; }

    public boolean isCellEditable(int row, int col) {
        // The table never allows editing, but setValueAt can still be called directly.
        return false;
    }

    public void setValueAt(Object value, int row, int col) {
        // Writes into the same Hashtable the plate holds, then refreshes the PlateTableModel
        // reached through ac.plate so cells showing this entry update.
        fd.put(rows.elementAt(row),value);
        ((PlateTableModel)ac.plate.getModel()).fireTableDataChanged();
    }

    public int getRow(String key) {
        // Linear search over the sorted keys; -1 means the key is absent.
        for (int i = 0; i<rows.size(); i++)
            if ( ((String)rows.elementAt(i)).equals(key) )
                return i;
        return -1;
    }

    public String[] getKeys(int[] r) {
        final String[] keys = new String[r.length];

        // Maps row indexes to key names; with sorted keys [a, b, c], rows {0, 2} give [a, c].
        for (int i = 0; i<r.length; ++i) {
            keys[i] = (String)rows.elementAt(r[i]);
        }

        return keys;
    }

}
