/*
 * Supplies spreadsheet-style letter labels as a list model whose size follows a table's row count.
 * Index 0 gives A and 25 gives Z; larger indexes recurse, so 27 becomes 27/26-1=0 (A) followed by
 * 27%26=1 (B), giving AB, and 26 gives AA.
 */
package FACS.Annotator;

import javax.swing.AbstractListModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

class AlphabetListModel extends AbstractListModel implements TableModelListener {
    int rows;

    public AlphabetListModel(int rows) {
        this.rows = rows;
    }

    public int getSize() {
        return rows;
    }

    public Object getElementAt(int index) {
        if (index == 0)
            return "A";
        if (index >= 26) // AA, AB, ... after Z
            return getElementAt(index / 26 - 1) + (String)getElementAt(index % 26);

        char[] chars = { (char)('A' + index) };

	return new String(chars);
    }

    public void tableChanged(TableModelEvent e) {
        // Takes the new size from whichever table fired the event, so the event source must be a
        // TableModel.
        rows = ((TableModel)e.getSource()).getRowCount();
        fireContentsChanged(this, 0, rows);
    }


}
