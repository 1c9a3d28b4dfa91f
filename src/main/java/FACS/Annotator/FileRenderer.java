package FACS.Annotator;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/** Shows each file of the file list by the value of the chosen annotation,
 * or by its name where it has none.
 */
class FileRenderer extends DefaultListCellRenderer {
    Hashtable annos;
    String key;

    public FileRenderer(Hashtable annos) {
        this.annos = annos;
        this.key = "filename";
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        Object shown = value;
        Hashtable anno = (Hashtable)annos.get(value);
        if (anno != null && key != null && anno.get(key) != null)
            shown = anno.get(key);
        return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
    }
}
