/*
 * Exercises PlotApplet and the plot servlets through TestWebApp with two generated files: a.fcs
 * with its TEXT before the data, and b.fcs with it after. Servlet tests read HTTP status codes and
 * decoded images, counting dark or coloured pixels in known areas. Applet tests post mouse events
 * to the plot, answer modal dialogs found by title, and check regions.xml, rchanged.xml and the
 * plot's region, lock and display vectors. Pixel positions follow the 300-pixel plot of a
 * 1024-value range, offset by a 25-pixel axis and a 20-pixel title.
 */
package FACS.Plot.PlotApplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import FACS.FACSData;
import FACS.FcsFiles;
import FACS.Gui;
import FACS.Plot.Region;
import FACS.TestWebApp;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JColorChooser;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlotTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    TestWebApp app;
    File dir;

    /**
     * A rectangle at (100, 50) in data units, 200 by 200, around the small population at FSC 200,
     * SSC 150.
     */
    static final double[] SMALL_RECT = {Region.RECT, 0, 1, 100, 50, 200, 200};

    @Before
    public void start() throws Exception {
        dir = tmp.newFolder("alice", "exp1");
        FcsFiles.write(new File(dir, "a.fcs"), "A", 300, 1, false);
        FcsFiles.write(new File(dir, "b.fcs"), "B", 300, 2, true); // TEXT after DATA
        app = new TestWebApp(tmp.getRoot());
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    PlotApplet open(String file, String... params) throws Exception {
        // The caller's parameters come first, then directory and file, all as name/value pairs.
        String[] p = Arrays.copyOf(params, params.length + 4);
        System.arraycopy(new String[] {"directory", "alice/exp1", "file", file}, 0, p, params.length, 4);
        return (PlotApplet) app.open("FACS.Plot.PlotApplet.PlotApplet", p);
    }

    void saveRegions(Region... regions) throws Exception {
        XMLEncoder enc = new XMLEncoder(new FileOutputStream(new File(dir, "regions.xml")));
        for (int i = 0; i < regions.length; i++) {
            enc.writeObject(regions[i]);
        }
        enc.close();
    }

    Vector readXML(String name) throws Exception {
        return TestWebApp.readXML(new File(dir, name));
    }

    /** Sends a mouse event to the plot; later, where it opens a modal dialog. */
    static void mouse(Plot plot, int id, int x, int y, int clicks, boolean later) throws Exception {
        // Only drags carry the button-1 down mask, as a real drag would.
        int mods = (id == MouseEvent.MOUSE_DRAGGED) ? InputEvent.BUTTON1_DOWN_MASK : 0;
        Runnable r = () -> plot.dispatchEvent(new MouseEvent(plot, id, System.currentTimeMillis(), mods, x, y,
                clicks, false, MouseEvent.BUTTON1));
        // invokeLater lets the test thread go on and answer a modal dialog that the event opens.
        // Gui.edt would block until that dialog closed.
        if (later) {
            SwingUtilities.invokeLater(r);
        } else {
            Gui.edt(r);
        }
    }

    static void drag(Plot plot, int x1, int y1, int x2, int y2) throws Exception {
        mouse(plot, MouseEvent.MOUSE_PRESSED, x1, y1, 1, false);
        mouse(plot, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, 0, false);
        mouse(plot, MouseEvent.MOUSE_DRAGGED, x2, y2, 0, false);
    }

    /** Draws a region with the tool's button from (x1, y1) to (x2, y2) and answers its name prompt. */
    static void drawRegion(PlotApplet applet, String tool, int x1, int y1, int x2, int y2, String answer) throws Exception {
        Gui.edt(() -> Gui.button(applet, tool).doClick());
        drag(applet.plot, x1, y1, x2, y2);
        // The release opens the name prompt, so it is sent later.
        mouse(applet.plot, MouseEvent.MOUSE_RELEASED, x2, y2, 1, true);
        answerName(answer);
    }

    /** Answers the "Name New Gate" prompt with OK or Cancel. */
    static void answerName(String button) throws Exception {
        Dialog d = Gui.dialog("Input");
        Gui.edt(() -> Gui.button(d, button).doClick());
    }

    /** Counts the dark (or blue) pixels of columns x0 to x1, rows y0 to y1 (all where y1 is 0). */
    static int count(BufferedImage bi, int x0, int x1, int y0, int y1, boolean blue) {
        int n = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < ((y1 == 0) ? bi.getHeight() : y1); y++) {
                Color c = new Color(bi.getRGB(x, y));
                // Blue means blue above 150 with red and green below 80. Dark means an RGB sum
                // under 200, so the white background and pale colours are not counted.
                if (blue ? (c.getBlue() > 150 && c.getRed() < 80 && c.getGreen() < 80)
                        : (c.getRed() + c.getGreen() + c.getBlue() < 200)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The HTTP status of a servlet request (a POST where there is a body), waiting at most 10 s. */
    int status(String path, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.base, "servlets/" + path).openConnection();
        c.setReadTimeout(10000);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        // HttpURLConnection returns error codes such as 403 and 500 here instead of throwing, so
        // the tests compare them directly.
        return c.getResponseCode();
    }

    /**
     * Parameters 0 and 1 with pmode 1 and gates x. Tests append the file name or swap parts with
     * replace.
     */
    static final String PLOT = "PlotServlet?mode=plot&param1=0&param2=1&pmode=1&gates=x&directory=alice/exp1&file=";

    @Test
    public void servletsKeepToTheDataRootAndAnswerAfterBadFiles() throws Exception {
        // A directory or a file name that climbs above the root with ".." gets 403.
        assertEquals(403, status(PLOT.replace("alice/exp1", "alice/../..") + "a.fcs", null));
        assertEquals(403, status(PLOT + "../../../a.fcs", null));

        // an empty annos.xml and a garbled region upload fail alone; the next requests are answered
        File bad = tmp.newFolder("alice", "exp2");
        FcsFiles.write(new File(bad, "a.fcs"), "A", 300, 1, false);
        // An empty annos.xml makes Headerlet answer 500 for exp2, yet the same request on exp1
        // right after still answers 200.
        new File(bad, "annos.xml").createNewFile();
        assertEquals(500, status("Headerlet?directory=alice/exp2&file=a.fcs", null));
        assertEquals(200, status("Headerlet?directory=alice/exp1&file=a.fcs", null));
        // A region upload that is not XMLEncoder data answers 500, and the plot request after it
        // still answers 200.
        assertEquals(500, status("PlotServlet?mode=regions&save=true&directory=alice/exp1", "garbled".getBytes()));
        assertEquals(200, status(PLOT + "a.fcs", null));
    }

    @Test
    public void histogramOfTwoFilesAndDensityOfCompensatedValuesAboveTheRange() throws Exception {
        BufferedImage bi = ImageIO.read(new URL(app.base, "servlets/PlotServlet?mode=plot&param1=0&param2=-1&pmode=2"
                + "&gates=x&directory=alice/exp1&file=a.fcs;b.fcs"));
        // the second file (cyan) is a histogram too: its large population's peak reaches the top
        int peak = 0;
        // Cyan means green and blue above 150 with red under 100, counted in the top 40 rows
        // between x 120 and 180.
        for (int x = 120; x < 180; x++) {
            for (int y = 0; y < 40; y++) {
                Color c = new Color(bi.getRGB(x, y));
                peak += (c.getGreen() > 150 && c.getBlue() > 150 && c.getRed() < 100) ? 1 : 0;
            }
        }
        assertTrue(peak > 0);

        XMLEncoder enc = new XMLEncoder(new FileOutputStream(new File(dir, "comp.xml")));
        // A diagonal matrix with 2 for parameter 0 and 1 elsewhere. The pmode 4 request on
        // compensated data must still answer 200.
        enc.writeObject(new double[][] {{2, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}, {0, 0, 0, 1}});
        enc.close();
        assertEquals(200, status(PLOT.replace("pmode=1", "pmode=4") + "a.fcs", null));
    }

    @Test
    public void appletShowsThePlotWithTheSavedRegionsInPlace() throws Exception {
        saveRegions(new Region(SMALL_RECT, "small"));
        PlotApplet applet = open("a.fcs");
        assertTrue(count(applet.plot.bi, 0, applet.plot.bi.getWidth(), 0, 0, false) > 100);
        // 300 px for a range of 1024, right of the 25 px axis strip and below the 20 px title
        double[] px = ((Region) applet.plot.regions.elementAt(0)).getVals("a.fcs");
        assertEquals(25 + 100 * 300 / 1024.0, px[3], 0.01);
        // y is flipped: the rectangle's top edge at 50 + 200 = 250 lies 1024 - 250 = 774 units
        // down, which is 20 + 226.8 px.
        assertEquals(20 + (1024 - 50 - 200) * 300 / 1024.0, px[4], 0.01);
        assertEquals(200 * 300 / 1024.0, px[5], 0.01);
    }

    @Test
    public void regionDrawnAndSavedLandsInRegionsXmlAndItsChangeInRchanged() throws Exception {
        PlotApplet applet = open("a.fcs");
        drawRegion(applet, "Rectangle Region", 60, 250, 120, 300, "Cancel"); // Cancel keeps the suggested name
        Gui.edt(() -> Gui.button(applet, "Save & Close").doClick());
        Vector saved = readXML("regions.xml");
        assertEquals(1, saved.size());
        Region r = (Region) saved.elementAt(0);
        assertEquals("G0", r.getName());
        double[] v = r.getVals("a.fcs");
        double unit = 1024 / 300.0;
        assertEquals(Region.RECT, v[0], 0);
        // The drag from (60,250) to (120,300) converts at 1024/300 units per pixel after removing
        // the axis and title. x is 60 - 25 = 35 px. The lower edge is 300 - 20 = 280 px down,
        // flipped to 1024 minus 280 units. Width is 60 px and height 50 px.
        assertEquals(35 * unit, v[3], 0.01);
        assertEquals(1024 - 280 * unit, v[4], 0.01);
        assertEquals(60 * unit, v[5], 0.01);
        assertEquals(50 * unit, v[6], 0.01);
        // A first save of a new region writes no rchanged.xml.
        assertTrue(!new File(dir, "rchanged.xml").exists());

        // a new window shows it locked; unlocked, it is moved and saved again
        PlotApplet again = open("a.fcs");
        Gui.edt(() -> Gui.button(again, "Unlock All").doClick());
        // The click at (90,275), the centre of the saved rectangle, selects it. The drag by +10,
        // -10 moves it 10 px right, so its x becomes 45 px.
        mouse(again.plot, MouseEvent.MOUSE_CLICKED, 90, 275, 1, false);
        drag(again.plot, 90, 275, 100, 265);
        mouse(again.plot, MouseEvent.MOUSE_RELEASED, 100, 265, 1, false);
        Gui.edt(() -> Gui.button(again, "Save & Close").doClick());
        assertEquals(45 * unit, ((Region) readXML("regions.xml").elementAt(0)).getVals("a.fcs")[3], 0.01);
        Hashtable changed = (Hashtable) readXML("rchanged.xml").elementAt(0);
        // rchanged.xml holds one Hashtable from region name to a set, here {_global} for the moved
        // G0.
        assertEquals(new HashSet(Arrays.asList("_global")), changed.get("G0"));
    }

    @Test
    public void imageletAnswersAJpegOfTheData() throws Exception {
        BufferedImage bi = ImageIO.read(new URL(app.base,
                "servlets/PlotImagelet?directory=alice/exp1&file=a.fcs&param1=0&param2=1&mode=1"));
        assertNotNull(bi);
        assertEquals(Plot.getPSize().width, bi.getWidth());
        // inside the frame: the small population lies left of the middle, the large one right of it
        assertTrue(count(bi, 50, 120, 22, 318, false) > 50);
        assertTrue(count(bi, 130, 220, 22, 318, false) > 100);
    }

    @Test
    public void readsFilesWhoseTextFollowsTheirData() throws Exception {
        // Headerlet answers the parsed FACSData. Its name comes from SAMPLE ID, which is B for
        // b.fcs.
        FACSData fd = (FACSData) app.read("servlets/Headerlet?directory=alice/exp1&file=b.fcs");
        assertEquals("B", fd.name);
        BufferedImage bi = ImageIO.read(new URL(app.base, "servlets/PlotServlet?directory=alice/exp1&mode=plot"
                + "&file=b.fcs&param1=0&param2=1&pmode=1&gates=b.fcs%0A"));
        assertTrue(count(bi, 0, bi.getWidth(), 0, 0, false) > 100);
    }

    @Test
    public void gatesByARangeDrawnOnAHistogram() throws Exception {
        PlotApplet applet = open("a.fcs", "param1", "0", "param2", "-1");
        // A level drag from x 60 to 110 draws the range, and the double click at its middle, x 85,
        // gates the plot by it.
        drawRegion(applet, "1D Range", 60, 150, 110, 150, "OK");
        mouse(applet.plot, MouseEvent.MOUSE_CLICKED, 85, 150, 2, false);
        // only the small population (FSC 200, x 50 of 256) is left, not the large one (x 150)
        BufferedImage bi = applet.plot.bi;
        assertTrue(count(bi, 30, 70, 0, 0, false) > 20);
        assertEquals(0, count(bi, 120, 180, 0, 0, false));
    }

    @Test
    public void regionsDialogOnAHistogramKeepsTheRegionsAndShowsHiddenRanges() throws Exception {
        saveRegions(new Region(SMALL_RECT, "small"), new Region(new double[] {Region.RANGE, 0, -1, 120, 0, 290, 0}, "r"));
        PlotApplet applet = open("a.fcs", "param1", "0", "param2", "-1");
        Gui.clickLater(Gui.button(applet, "Regions..."));
        Dialog d = Gui.dialog("Show/Hide Gates");
        JTable table = (JTable) Gui.find(d, JTable.class);
        Gui.edt(() -> {
            // Column 0 is the shown flag and column 3 the name. Row 1, the range r, is hidden, and
            // row 0, the rectangle, is renamed.
            table.getModel().setValueAt(Boolean.FALSE, 1, 0);
            table.getModel().setValueAt("renamed", 0, 3);
            Gui.button(d, "OK").doClick();
        });
        Gui.edt(() -> { }); // the button that opened the dialog has finished
        Region small = (Region) applet.regions.elementAt(0);
        assertEquals("renamed", small.getName());
        // Renaming must leave every value of the rectangle as it was.
        for (int i = 0; i < SMALL_RECT.length; i++) {
            assertEquals(SMALL_RECT[i], small.getVals("a.fcs")[i], 0.01);
        }
        assertEquals(Boolean.FALSE, applet.plot.rDisplayed.elementAt(1));

        Gui.clickLater(Gui.button(applet, "Regions..."));
        Dialog d2 = Gui.dialog("Show/Hide Gates");
        JTable table2 = (JTable) Gui.find(d2, JTable.class);
        // The hidden range is still listed on the histogram, and column 5 gives its parameter as
        // FSC-H.
        assertEquals("FSC-H", table2.getModel().getValueAt(1, 5));
        Gui.edt(() -> Gui.button(d2, "Cancel").doClick());
    }

    @Test
    public void regionsDialogAppliesVisibilityOnOkAndDropsItOnCancel() throws Exception {
        saveRegions(new Region(SMALL_RECT, "small"));
        PlotApplet applet = open("a.fcs");
        // Cancel runs first, so rDisplayed stays true. OK then applies the cleared box, giving
        // false.
        for (String button : new String[] {"Cancel", "OK"}) {
            Gui.clickLater(Gui.button(applet, "Regions..."));
            Dialog d = Gui.dialog("Show/Hide Gates");
            JTable table = (JTable) Gui.find(d, JTable.class);
            Gui.edt(() -> {
                table.getModel().setValueAt(Boolean.FALSE, 0, 0);
                Gui.button(d, button).doClick();
            });
            // The empty task waits until the handler of the clicked button, which ran the modal
            // dialog, has returned.
            Gui.edt(() -> { });
            assertEquals(button.equals("Cancel"), applet.plot.rDisplayed.elementAt(0));
        }
    }

    @Test
    public void deletingARegionKeepsTheLocksOfTheOthers() throws Exception {
        saveRegions(new Region(SMALL_RECT, "one"), new Region(new double[] {Region.RECT, 0, 1, 500, 400, 200, 200}, "two"));
        PlotApplet applet = open("a.fcs");
        assertEquals(Arrays.asList(true, true), applet.plot.rLocked);
        applet.plot.rLocked.setElementAt(Boolean.FALSE, 0);
        // With region one unlocked, the click at (80,270) falls inside its pixels, about x 54 to
        // 113 and y 247 to 305, and makes it the region being edited, index 0.
        mouse(applet.plot, MouseEvent.MOUSE_CLICKED, 80, 270, 1, false);
        assertEquals(0, applet.plot.regionEditing);
        Gui.edt(() -> applet.plot.getActionMap().get("delete").actionPerformed(null));
        assertEquals(1, applet.regions.size());
        // After the delete, the one lock left belongs to region two and is still true.
        assertEquals(Arrays.asList(true), applet.plot.rLocked);
    }

    @Test
    public void plotKeyShowsTheDataAndHandsOnAChosenColour() throws Exception {
        PlotApplet applet = open("a.fcs;b.fcs");
        // The plot's data action opens a modal dialog, so it is run later.
        SwingUtilities.invokeLater(() -> applet.plot.actionPerformed(new ActionEvent(applet.plot, 0, "data")));
        Dialog dd = Gui.dialog("Choose Data...");
        Gui.edt(() -> {
            ((JList) Gui.find(dd, JList.class)).setSelectedIndex(1);
            Gui.button(dd, "-->").doClick();
            Gui.button(dd, "OK").doClick();
        });
        Dialog key = Gui.dialog("Plot Key");
        assertTrue(key.getWidth() > 30 && key.getHeight() > 30);
        PlotKey pk = applet.pk;
        int h = pk.fm.getHeight();
        // With h the font's line height, the click sits at 3 + h/2 across and 2 + (h + 2) + h/2
        // down, one step of h + 2 below the first entry's centre.
        SwingUtilities.invokeLater(() -> pk.dispatchEvent(new MouseEvent(pk, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 3 + h / 2, 2 + (h + 2) + h / 2, 1, false, MouseEvent.BUTTON1)));
        Dialog cd = Gui.dialog("Choose Display Color");
        Gui.edt(() -> {
            ((JColorChooser) Gui.find(cd, JColorChooser.class)).setColor(Color.blue);
            Gui.button(cd, "OK").doClick();
        });
        // Waits up to 5 s, polling every 100 ms, for the repaint in the chosen blue.
        for (int t = 0; t < 50 && count(applet.plot.bi, 0, 300, 0, 0, true) < 50; t++) {
            Thread.sleep(100);
        }
        assertTrue(count(applet.plot.bi, 0, 300, 0, 0, true) >= 50);
    }

    @Test
    public void rangeDrawnLeftwardOnADotPlotCanBeSelected() throws Exception {
        PlotApplet applet = open("a.fcs");
        // Dragging from x 200 back to x 100 draws the range leftward, and a click at 150 must
        // still select it.
        drawRegion(applet, "1D Range", 200, 150, 100, 150, "OK");
        Gui.edt(() -> { });
        mouse(applet.plot, MouseEvent.MOUSE_CLICKED, 150, 150, 1, false);
        assertEquals(0, applet.plot.regionEditing);
    }

    @Test
    public void removingADataSetLeavesTheGatesOfTheOneAfterIt() throws Exception {
        saveRegions(new Region(SMALL_RECT, "small"));
        PlotApplet applet = open("a.fcs;b.fcs");
        SwingUtilities.invokeLater(() -> applet.plot.actionPerformed(new ActionEvent(applet.plot, 0, "data")));
        DataDialog dd = (DataDialog) Gui.dialog("Choose Data...");
        Gui.edt(() -> {
            dd.list.setSelectedIndex(1);
            Gui.button(dd, "-->").doClick();
            dd.listSel.setSelectedIndex(0);
            dd.listGates.setSelectedIndex(0); // gate a.fcs by "small", then take a.fcs off the plot
            Gui.button(dd, "<--").doClick();
            Gui.button(dd, "OK").doClick();
        });
        Gui.edt(() -> { });
        // b.fcs, now first, was given no gate, so the gate at index 0 must hold no data and must
        // not carry a.fcs's.
        assertEquals(0, ((Gate) applet.plot.gates.elementAt(0)).data.length);
    }
}
