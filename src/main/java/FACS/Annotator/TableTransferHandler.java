/*
 * Copies and pastes plate-table cells as tab-separated text in one of two modes chosen by
 * PlateTableModel. In file mode, pasted names are looked up in the files table and inserted
 * through the model. In plate mode, each cell is read with getValuesAt and written back in place
 * with setValuesAt. exportString records the source selection in rows and cols, importString
 * dispatches on the mode, and cleanup removes moved source cells in file mode and then clears that
 * state. A file-mode paste is refused while rows and cols are both empty, so it succeeds only
 * after an export from this same handler and before cleanup.
 */
package FACS.Annotator;

import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JTable;

class TableTransferHandler extends StringTransferHandler {
        /**
         * Source selection captured by exportString. importStringF uses it for its shape checks
         * and cleanup uses it for removal; cleanup then resets both arrays to empty.
         */
        private int[] rows = new int[0];
        private int[] cols = new int[0];
        private int addIndex = -1; //Location where items were added
        private int addCount = 0;  //Number of items added.
        /**
         * Maps each pasted name to its entry; getFDsFromName looks names up here during a
         * file-mode paste.
         */
        Hashtable files;
        
        public TableTransferHandler(Hashtable files){
        	this.files = files;
        }
        
        protected String exportString(JComponent c) {
                JTable table = (JTable)c;
                PlateTableModel model = (PlateTableModel) table.getModel();
                
                rows = table.getSelectedRows();
                cols = table.getSelectedColumns();
                
                // With nothing selected along the fill direction, the whole table along it is
                // taken. For example, filling across with no column selected and rows {1} exports
                // every column of row 1.
                if (model.isFillAcross()){
                	if (cols.length == 0){
                		cols = incrementArray(table.getColumnCount());
                	}
                }else{
                	if (rows.length == 0){
                		rows = incrementArray(table.getRowCount());
                	}
                }
                StringBuffer buff = new StringBuffer();
                
                // Row-major order is used for plate mode and for fill-across file mode. Cells a b
                // / c d give "a\tb\nc\td" in plate mode but "a\tb\tc\td" on one line in file mode.
                if (model.isFillAcross() || !model.isFileMode()){
            		for (int i = 0; i < rows.length; i++) {
            			for (int j = 0; j < cols.length; j++){
             				if (model.isFileMode()){
             					buff.append(model.getValueAt(rows[i], cols[j]));
             				}else{
             					buff.append(model.getValuesAt(rows[i], cols[j]));
             				}
     	            		// in file mode the rows follow each other on one line
     	            		if (j != cols.length - 1 || (model.isFileMode() && i != rows.length - 1)) {
     	            			buff.append("\t");
     	            		}
                		}
                		if (!model.isFileMode()){
                			if (i != rows.length - 1) {
                				buff.append("\n");
                			}
                		}
            		}
            		
                }else{
                	// File mode filling down walks column by column, so cells a b / c d give
                	// "a\tc\tb\td", tab-separated with nothing after the last cell.
                	for (int j = 0; j < cols.length; j++){
                		for (int i = 0; i < rows.length; i++) {
                			buff.append(table.getValueAt(rows[i], cols[j]));
            	            if (i != rows.length - 1 || j != cols.length - 1) {
            	                buff.append("\t");
            	            }
            			}
            		}
                } 
                
                return buff.toString();
        }
        
        /**
         * Returns {0, 1, ..., max-1}; for example 3 gives {0, 1, 2}, and 0 gives an empty array.
         */
        public static int[] incrementArray(int max){
        	int[] out = new int[max];
        	for (int i = 0; i < out.length; i++){
        		out[i] = i;
        	}
        	return out;
        }
        
        protected boolean importString(JComponent c, String data){
           	JTable target = (JTable)c;
            PlateTableModel model = (PlateTableModel) target.getModel();
           	
            if (model.isFileMode()){
            	return importStringF(c, data);
            }else{
               	return importStringP(c, data);
            }
           }

        protected boolean importStringF(JComponent c, String data) {
        	JTable target = (JTable)c;
            PlateTableModel model = (PlateTableModel) target.getModel();
         	
        	// The shape checks use the selection recorded at export, not the target's. Filling
        	// across in a 12-column table, an export of 3 columns over 2 rows is refused, while 3
        	// columns in one row, or all 12 columns over many rows, is accepted.
        	if (rows.length == 0 && cols.length == 0){
        		return false;
            }else if (model.isFillAcross()){
            	if (cols.length < target.getColumnCount() && cols.length != 0 && rows.length > 1){
            		return false;
            	}
            }else{
            	if (rows.length < target.getRowCount() && rows.length != 0 && cols.length > 1){
            		return false;
            	}
            }
                    	
            // The paste starts at the target's first selected row and column (-1 if none).
            // addIndex keeps that cell's model index so cleanup can account for the inserted
            // items.
            int row = target.getSelectedRow();
            int col = target.getSelectedColumn();
            

        	addIndex = model.getIndex(row,col);
        	
            // Each tab-separated name, empty ones included, becomes one list entry, so addCount
            // equals the number of items handed to insert.
            String[] values = data.split("\t");
            addCount = values.length;
            LinkedList list = getFDsFromName(files, values);
            model.insert(list, row, col);
            
        	return true;
        }
        
        /**
         * Blank names and names missing from annos each yield a fresh empty Hashtable, so the list
         * keeps one entry per name in the given order. The array must hold Strings.
         */
        public static LinkedList getFDsFromName(Hashtable annos, Object[] name){
	    	LinkedList list = new LinkedList();
	    	for (int n = 0; n < name.length; n++){
				if (!((String)name[n]).equals("") && annos.containsKey(name[n])){
					list.addLast(annos.get(name[n]));
				}else{
					list.addLast(new Hashtable());
				}
			}
			return list;
		}
      
        protected boolean importStringP(JComponent c, String data) {
                JTable target = (JTable)c;
                PlateTableModel model = (PlateTableModel) target.getModel();
                int[] selRows = target.getSelectedRows();
                int[] selCols = target.getSelectedColumns();
                
                // String.split drops trailing empty strings, so a trailing newline adds no empty
                // row.
                String[] lines = data.split("\n");
                String[][] matrix = new String[lines.length][];
                for (int i = 0; i < lines.length; i++){
                	matrix[i] = lines[i].split("\t");
                }

                if (matrix.length == 0 || matrix[0].length == 0){
                	return false;
                }
                
                // selection larger than the pasted block: repeat the block over the selection
                if (selRows.length > matrix.length || selCols.length > matrix[0].length){
                	int maxR = matrix.length;
                	for (int i = 0; i < selRows.length; i++) {
                		// Each source row repeats by its own width: a 2x2 block over a 4x4
                		// selection gives cell (3,2) the value matrix[1][0].
                		int maxC = matrix[i % maxR].length;
                		for (int j = 0; j < selCols.length; j++) {
                			model.setValuesAt(matrix[i % maxR][j % maxC], selRows[i], selCols[j]);
                		} 
                	}
                	return true;
                }
                
                // Otherwise the block is pasted only onto a single cell, as its top-left corner,
                // or onto a selection of exactly its size. A 2x1 selection under a 2x2 block, or
                // an empty selection, returns false.
                boolean singlecell = selRows.length == 1 && selCols.length == 1;
                boolean equal = selRows.length == matrix.length && selCols.length == matrix[0].length;
                if (!singlecell && !equal){
                	return false;
                }
                
                for (int i = 0; i < matrix.length; i++){
                	for (int j = 0; j < matrix[i].length; j++){
                		model.setValuesAt(matrix[i][j], selRows[0] + i, selCols[0] + j);
                	}
                }
                return true;
        }
 
        protected void cleanup(JComponent c, boolean remove) {
                JTable source = (JTable)c;
                // Source cells are removed only for a file-mode transfer that inserted items,
                // passing the insertion index and count along. Every call then clears the recorded
                // selection and counters.
                if (remove && addCount > 0) {
                  PlateTableModel model = (PlateTableModel) source.getModel();
                  if (model.isFileMode()){
                  	model.remove(rows, cols, addIndex, addCount);
                  }
                }
            
                rows = new int[0];
            	cols = new int[0];
                addCount = 0;
                addIndex = -1;
        }
}
