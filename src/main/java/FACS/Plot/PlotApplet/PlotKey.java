/*
 * Draws a plot legend that lists each data name with a filled color square, and it opens its own
 * PlotKeyDialog as soon as it is constructed. A click on a square opens a color chooser. The
 * chosen color is stored in datas under that name and in plot.colors at the same row index, and
 * setParams then redraws the plot with it. Rows are laid out by the current font's height, and the
 * same geometry is used for painting, hit-testing and the preferred size.
 */
package FACS.Plot.PlotApplet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JComponent;

class PlotKey extends JComponent implements MouseListener, MouseMotionListener {
    Hashtable datas;
    Vector dnames;
    Plot plot;
    Font f;
    FontMetrics fm;
    boolean selected;

    public PlotKey(Vector dnames, Hashtable datas, Plot plot) {
        this.dnames = dnames;
        this.datas = datas;
        this.plot = plot;

        this.f = new Font("Serif", Font.PLAIN, 14);
        // The metrics are taken before the dialog is built, so getPreferredSize can size the key
        // when the dialog packs; paintComponent later replaces them with the Graphics' own.
        this.fm = getFontMetrics(f);

        this.selected = false;

        this.addMouseListener(this);
        this.addMouseMotionListener(this);

        new PlotKeyDialog(this);
    }

    public void mouseClicked(MouseEvent me) {
        this.chooseColor(me);
    }

    public void mousePressed(MouseEvent me) {
    }

    public void mouseReleased(MouseEvent me) {
    }

    public void mouseDragged(MouseEvent me) {
    }

    public void chooseColor(MouseEvent me) {
        // Clicks count only within the swatch column, x from 3 to 3 plus the font height.
        if ((me.getX() < 3) || (me.getX() > (3 + fm.getHeight()))) {
            return;
        }

        for (int i = 0; i < dnames.size(); i++) {
            String s = (String) dnames.elementAt(i);
            // Row i spans y from 2 + i*(h+2) to 2 + (i+1)*(h+2); with h=17, row 1 covers 21 to 40,
            // and a click on a shared boundary goes to the earlier row.
            if ((me.getY() >= 2 + i * (fm.getHeight() + 2))
                    && (me.getY() <= 2 + (i + 1) * (fm.getHeight() + 2))) {
                Color c = JColorChooser.showDialog(this, "Choose Display Color",
                        (Color) datas.get(s));
                if (c != null) {
                    datas.put(s, c);

                    this.repaint();

                    // The plot's color array is indexed in dnames order, so row i must match
                    // plot.colors[i].
                    plot.colors[i] = c;
                    plot.setParams(plot.param1, plot.param2, plot.mode);
                }

                return;
            }
        }
    }

    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        g2.setFont(f);
        fm = g2.getFontMetrics();

        // The component resizes itself to its preferred size on every paint, so the key grows or
        // shrinks with the names and font.
        this.setSize(this.getPreferredSize());

        g2.setBackground(Color.white);
        g2.setColor(Color.black);
        g2.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);

        if (selected) {
            g2.drawRect(1, 1, this.getWidth() - 3, this.getHeight() - 3);
        }

        double y = 2d;
        for (int i = 0; i < dnames.size(); i++) {
            String s = (String) dnames.elementAt(i);
            Color c = (Color) datas.get(s);

            g2.setColor(c);
            g2.fill(new Rectangle2D.Double(3d, y + 1d, fm.getHeight(), fm.getHeight()));

            g2.setColor(Color.black);
            g2.drawString(s, fm.getHeight() + 3, (int) y + fm.getAscent());

            y += (fm.getHeight() + 2);
        }
    }

    public Dimension getPreferredSize() {
        // The key has a placeholder size until font metrics exist.
        if (fm == null) {
            return new Dimension(10, 10);
        }

        Enumeration e = datas.keys();
        int max = 0;

        while (e.hasMoreElements()) {
            String s = (String) e.nextElement();

            if (fm.stringWidth(s) > max) {
                max = fm.stringWidth(s);
            }
        }

        // The width is the longest name plus the swatch and 10 pixels of padding. The height is 4
        // plus one row of font height plus 2 per entry in datas.
        return new Dimension(max + fm.getHeight() + 10,
                4 + (fm.getHeight() + 2) * datas.size());
    }

    public Dimension getMinimumSize() {
        return this.getPreferredSize();
    }

    public Dimension getMaximumSize() {
        return this.getPreferredSize();
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

}
