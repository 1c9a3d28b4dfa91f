/*
 * Non-modal, ownerless window that packs a PlotKey and shows it immediately.
 */
package FACS.Plot.PlotApplet;

import java.awt.Frame;

import javax.swing.JDialog;

class PlotKeyDialog extends JDialog {
    public PlotKeyDialog(PlotKey pk) {
        super((Frame) null, "Plot Key", false);

        this.getContentPane().add(pk);
        this.pack();
        this.setVisible(true);
    }
}
