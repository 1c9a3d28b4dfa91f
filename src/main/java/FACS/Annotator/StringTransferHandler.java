/*
 * Connects Swing drag-and-drop and clipboard transfers to String-based subclass hooks.
 * createTransferable wraps the result of exportString in a StringSelection. importData accepts
 * only string-flavoured data and passes the text to importString. exportDone calls cleanup with
 * whether the action was a move. Subclasses therefore own both ends of the text format and decide
 * what removal means.
 */
package FACS.Annotator;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * A TransferHandler that moves or copies data as a String: subclasses write the String on export,
 * read it on import, and clean the source up once an export is done.
 */
abstract class StringTransferHandler extends TransferHandler {

        protected abstract String exportString(JComponent c);

        protected abstract boolean importString(JComponent c, String s);

        protected abstract void cleanup(JComponent c, boolean remove);

        protected Transferable createTransferable(JComponent c) {
                return new StringSelection(exportString(c));
        }

        public int getSourceActions(JComponent c) {
                return COPY_OR_MOVE;
        }

        public boolean importData(JComponent c, Transferable t) {
                if (!canImport(c, t.getTransferDataFlavors())) {
                        return false;
                }
                try {
                        // A flavour or read failure is caught and ends in the false below, so the
                        // drop or paste is refused without an exception.
                        return importString(c, (String)t.getTransferData(DataFlavor.stringFlavor));
                } catch (UnsupportedFlavorException ufe) {
                } catch (IOException ioe) {
                }
                return false;
        }

        protected void exportDone(JComponent c, Transferable data, int action) {
                // A COPY passes false, so the source keeps what it exported. Only MOVE asks the
                // source to remove it.
                cleanup(c, action == MOVE);
        }

        public boolean canImport(JComponent c, DataFlavor[] flavors) {
                for (int i = 0; i < flavors.length; i++) {
                        if (DataFlavor.stringFlavor.equals(flavors[i])) {
                                return true;
                        }
                }
                return false;
        }
}
