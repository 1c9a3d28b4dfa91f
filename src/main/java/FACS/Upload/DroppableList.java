/*
 * Gives a JList backed by a DefaultListModel a transfer handler that accepts dropped file lists.
 * The handler appends each dropped file's absolute path, in drop order, to the model.
 */
package FACS.Upload;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * A list of file paths on a DefaultListModel; files dropped onto it are added as their absolute
 * paths.
 */
public class DroppableList extends JList {

    public DroppableList() {
        super(new DefaultListModel());
        setTransferHandler(new TransferHandler() {
            public boolean canImport(TransferSupport support) {
                return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }

            public boolean importData(TransferSupport support) {
                if (!canImport(support)) {
                    return false;
                }
                try {
                    // javaFileListFlavor data is a List of File objects. Each one is added as a
                    // path String, so the model holds Strings, and a file dropped twice appears
                    // twice.
                    List files = (List) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    for (int i = 0; i < files.size(); i++) {
                        ((DefaultListModel) getModel()).addElement(((File) files.get(i)).getAbsolutePath());
                    }
                    return true;
                } catch (UnsupportedFlavorException ufe) {
                } catch (IOException ioe) {
                }
                // Reached only when getTransferData fails. The drop is refused and nothing is
                // added.
                return false;
            }
        });
    }
}
