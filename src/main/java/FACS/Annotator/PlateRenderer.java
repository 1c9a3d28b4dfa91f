/*
 * Draws each plate in a JList as a panel showing "rows x cols" above the plate's full name. A new
 * PlateRenderer is built for each Plate cell.
 */
package FACS.Annotator;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

class PlateRenderer extends JPanel implements ListCellRenderer {
    Plate p;

    public PlateRenderer() {
        p = null;
        setOpaque(true);
    }

    /**
     * Reads size and name once, so the panel reflects the plate as it was when the cell was drawn.
     */
    public PlateRenderer(Plate p) {
        this.p = p;
        setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
        JLabel sizeLabel = new JLabel(p.getRows() + " x " + p.getCols());
        add(sizeLabel);
        add(new JLabel(p.getFullName()));
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        if (value instanceof Plate) {
            PlateRenderer pr = new PlateRenderer((Plate)value);
            // Copies the list's selection or normal colours so the panel matches the list's own
            // highlighting.
            if (isSelected) {
                pr.setBackground(list.getSelectionBackground());
                pr.setForeground(list.getSelectionForeground());
            }
            else {
                pr.setBackground(list.getBackground());
                pr.setForeground(list.getForeground());
            }
            return pr;
        }
        // A value that is not a Plate gets this shared instance with an "error" label added.
        add(new JLabel("error"));
        return this;
    }
}
