/*
 * Shows a modal dialog in which the user edits a plate's name, row count and column count. The
 * constructor builds the dialog and shows it, and because the dialog is modal the call does not
 * return until OK hides it. The caller then reads the public rows, cols and name fields, as
 * Plate.resizePlate does.
 */
package FACS.Annotator;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class PlateDialog extends JDialog implements ActionListener {

    public int rows;
    public int cols;
    public String name;
    JTextField tfRows, tfCols, tfName;

    public PlateDialog(int rows, int cols, String name) {
        // No owner frame; the final argument true makes the dialog modal.
        super((Frame)null,"Resize Plate...",true);

        // These start as the passed-in values, so closing the dialog without OK leaves all three
        // unchanged.
        this.rows = rows;
        this.cols = cols;
        this.name = name;

        getContentPane().setLayout(new BoxLayout(getContentPane(),
            BoxLayout.Y_AXIS));

        JPanel namePanel = new JPanel();
        namePanel.add(new JLabel("Name:"));
        tfName = new JTextField(name,20);
        namePanel.add(tfName);
        getContentPane().add(namePanel);

        final JPanel rowsPanel = new JPanel();
        rowsPanel.add(new JLabel("Rows:"));
        tfRows = new JTextField(rows+"",10);
        rowsPanel.add(tfRows);
        rowsPanel.add(new JLabel("Cols:"));
        tfCols = new JTextField(cols+"",10);
        rowsPanel.add(tfCols);
        getContentPane().add(rowsPanel);

        JButton bOk = new JButton("OK");
        bOk.addActionListener(this);
        bOk.setActionCommand("okay");
        getContentPane().add(bOk);
        validate();
        pack();
        // Blocks here until actionPerformed hides the dialog.
        setVisible(true);

    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("okay") ) {
            try {
                // Text that does not parse or is below 1 keeps the previous value; for example "0"
                // or "abc" leaves 8 rows at 8.
                int value = new Integer(tfRows.getText()).intValue();
                if (value < 1) throw new NumberFormatException();
                rows = value;
            }
            catch (NumberFormatException nfe) {
            }
            try {
                int value = new Integer(tfCols.getText()).intValue();
                if (value < 1) throw new NumberFormatException();
                cols = value;
            }
            catch (NumberFormatException nfe) {
            }
            // The name is always taken from the field, even when it is empty.
            name = tfName.getText();
            setVisible(false);
        }
    }

}
