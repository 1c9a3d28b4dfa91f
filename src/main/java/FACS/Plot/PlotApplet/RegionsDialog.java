/*
 * Modal dialog that shows the regions in a table backed by RegionsTableModel. It works on copies
 * of the display and lock vectors. The constructor returns only after OK or Cancel hides it, and
 * the caller then reads okay and the copied vectors.
 */
package FACS.Plot.PlotApplet;

import FACS.Plot.RVector;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

class RegionsDialog extends JDialog implements ActionListener {
    RVector regions;
    Vector rDisplayed;
    Vector rLocked;
    FACS.FParameter[] params;
    boolean okay;
    JTable table;
    boolean showVis;
    String file;

    public RegionsDialog(boolean showVis, String file, RVector regions, Vector rDisplayed,
            Vector rLocked, FACS.FParameter[] params) {
        super((Frame) null, "Show/Hide Gates", true);

        this.regions = regions;
        // Copies keep table edits away from the caller's vectors, so Cancel leaves them unchanged.
        this.rDisplayed = new Vector(rDisplayed);
        this.rLocked = new Vector(rLocked);
        this.params = params;
        this.showVis = showVis;
        this.file = file;

        // okay becomes true only through the OK button; Cancel or closing the window leaves it
        // false.
        this.okay = false;

        this.getContentPane().setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));

        RegionsTableModel rtm = new RegionsTableModel(showVis, file, regions, this.rDisplayed, this.rLocked,
                params);
        table = new JTable(rtm);
        table.setPreferredScrollableViewportSize(new Dimension(650, 150));

        JScrollPane sp = new JScrollPane(table);
        this.getContentPane().add(sp);

        JPanel pBut = new JPanel();
        JButton bOk = new JButton("OK");
        bOk.addActionListener(this);
        bOk.setActionCommand("ok");
        pBut.add(bOk);

        JButton bCancel = new JButton("Cancel");
        bCancel.addActionListener(this);
        bCancel.setActionCommand("cancel");
        pBut.add(bCancel);

        this.getContentPane().add(pBut);

        this.pack();
        // Because the dialog is modal, this call blocks until setVisible(false) runs in
        // actionPerformed.
        this.setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand() == "ok") {
            this.okay = true;
            setVisible(false);
        }

        if (e.getActionCommand() == "cancel") {
            setVisible(false);
        }
    }

}
