/*
 * Drives the AnnotatorClient applet through TestWebApp on eight generated FCS files in a temporary
 * alice/exp1 directory. The tests check placing files on plates, saving to plates.xml and
 * annos.xml, moving cells within a plate, creating, overflowing and renaming plates, sorting by an
 * annotation, and the servlet's directory check. Swing state is touched inside Gui.edt. Buttons
 * that open modal dialogs are clicked with Gui.clickLater so that the test thread can find the
 * dialog and answer it.
 */
package FACS.Annotator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import FACS.FcsFiles;
import FACS.Gui;
import FACS.TestWebApp;

import java.awt.Dialog;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnnotatorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    TestWebApp app;
    File dir;

    @Before
    public void start() throws Exception {
        // Files f1 to f8 get sample names S1 to S8, 30 events each, and their own index as random
        // seed.
        dir = tmp.newFolder("alice", "exp1");
        for (int i = 1; i <= 8; i++) {
            FcsFiles.write(new File(dir, "f" + i + ".fcs"), "S" + i, 30, i, false);
        }
        app = new TestWebApp(tmp.getRoot());
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    AnnotatorClient open() throws Exception {
        // Applet parameters go as name/value pairs: directory is alice/exp1 and away is done.html.
        return (AnnotatorClient) app.open("FACS.Annotator.AnnotatorClient", "directory", "alice/exp1", "away", "done.html");
    }

    /** Selects plate i and puts the named unassigned files on it with "<-". */
    static void place(AnnotatorClient ac, int i, String... files) throws Exception {
        Gui.edt(() -> {
            ac.lsPlates.setSelectedIndex(i);
            // Files are selected by their position in the unassigned list. A name not in the list
            // gives -1, which setSelectedIndices ignores.
            int[] sel = new int[files.length];
            for (int f = 0; f < files.length; f++) {
                sel[f] = ((DefaultListModel) ac.lsFiles.getModel()).indexOf(files[f]);
            }
            ac.lsFiles.setSelectedIndices(sel);
            Gui.button(ac, "<-").doClick();
        });
    }

    /** Adds a plate through New Plate with this name and size. */
    static void newPlate(AnnotatorClient ac, String name, String rows, String cols) throws Exception {
        Gui.clickLater(Gui.button(ac, "New Plate"));
        // The dialog shows only once the later click has run, so Gui.dialog polls for it for up to
        // 10 s.
        Dialog d = Gui.dialog("Resize Plate...");
        Gui.edt(() -> {
            Vector fields = new Vector();
            // The first three text fields found in the dialog are taken as name, rows and columns.
            collect(d, fields);
            ((JTextField) fields.elementAt(0)).setText(name);
            ((JTextField) fields.elementAt(1)).setText(rows);
            ((JTextField) fields.elementAt(2)).setText(cols);
            Gui.button(d, "OK").doClick();
        });
        Gui.edt(() -> { }); // New Plate has finished
    }

    /**
     * Depth-first, in child order, so the fields come in the order the dialog holds them.
     */
    static void collect(java.awt.Container c, Vector fields) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            if (c.getComponent(i) instanceof JTextField) {
                fields.add(c.getComponent(i));
            } else if (c.getComponent(i) instanceof java.awt.Container) {
                collect((java.awt.Container) c.getComponent(i), fields);
            }
        }
    }

    /**
     * Collects the filename of every non-null well that has one, across all plates. Being a set,
     * it checks neither order nor duplicates.
     */
    static HashSet plateFiles(AnnotatorClient ac) {
        HashSet out = new HashSet();
        for (int p = 0; p < ac.lsPlates.getModel().getSize(); p++) {
            Vector data = ((Plate) ac.lsPlates.getModel().getElementAt(p)).getData();
            for (int i = 0; i < data.size(); i++) {
                if (data.elementAt(i) != null && ((Hashtable) data.elementAt(i)).get("filename") != null) {
                    out.add(((Hashtable) data.elementAt(i)).get("filename"));
                }
            }
        }
        return out;
    }

    static HashSet unassigned(AnnotatorClient ac) {
        return new HashSet(Collections.list(((DefaultListModel) ac.lsFiles.getModel()).elements()));
    }

    @Test
    public void filesPlacedAndAnnotatedAreSavedAndShownAgain() throws Exception {
        AnnotatorClient ac = open();
        // Annotations are read from each file's header, so f1.fcs carries SAMPLE ID S1.
        assertEquals("S1", ((Hashtable) ac.annos.get("f1.fcs")).get("SAMPLE ID"));
        // Plate 0 is the first starting plate, named Controls 1. f1 and f2 take its first two
        // wells.
        place(ac, 0, "f1.fcs", "f2.fcs");
        Gui.edt(() -> {
            ac.cbProp.setSelectedItem("dose");
            // Row 0, column 1 is the well holding f2.fcs, so setCellValue writes dose 10 to f2.
            ac.plate.changeSelection(0, 1, false, false);
            ac.tfCell.setText("10");
            ac.setCellValue();
            Gui.button(ac, "Save Plates").doClick();
        });

        AnnotatorClient again = open();
        Plate controls = (Plate) again.lsPlates.getModel().getElementAt(0);
        assertEquals("Controls 1", controls.getFullName());
        assertEquals("f1.fcs", ((Hashtable) controls.getData().elementAt(0)).get("filename"));
        assertEquals("10", ((Hashtable) controls.getData().elementAt(1)).get("dose"));
        assertEquals(new HashSet(Arrays.asList("f3.fcs", "f4.fcs", "f5.fcs", "f6.fcs", "f7.fcs", "f8.fcs")), unassigned(again));
        // plates.xml keeps each well as its file name alone. annos.xml keeps one table with the
        // annotations of all eight files.
        assertEquals(Arrays.asList("f1.fcs", "f2.fcs"), ((Plate) TestWebApp.readXML(new File(dir, "plates.xml")).elementAt(0)).getData());
        Hashtable annos = (Hashtable) TestWebApp.readXML(new File(dir, "annos.xml")).elementAt(0);
        assertEquals(8, annos.size());
        assertEquals("10", ((Hashtable) annos.get("f2.fcs")).get("dose"));
    }

    @Test
    public void aFillDownDragAcrossColumnsAndRemovalLoseNoFile() throws Exception {
        AnnotatorClient ac = open();
        // The client starts with two plates, so this 2 by 3 plate is index 2.
        newPlate(ac, "Small", "2", "3");
        place(ac, 2, "f1.fcs", "f2.fcs", "f3.fcs", "f4.fcs", "f5.fcs");
        Gui.edt(() -> ac.transposePlate());
        // a move of the first two columns to the third, as a drag within the table does
        Gui.edt(() -> {
            TableTransferHandler th = (TableTransferHandler) ac.plate.getTransferHandler();
            // The second call extends the selection to (1,1): two rows by two columns, four cells,
            // hence four tab-separated values.
            ac.plate.changeSelection(0, 0, false, false);
            ac.plate.changeSelection(1, 1, false, true);
            String moved = th.exportString(ac.plate);
            assertEquals(4, moved.split("\t").length);
            // The paste starts at column 2, the last column of the 2 by 3 plate. The set check
            // below shows that all five files are still on a plate after import and cleanup.
            ac.plate.changeSelection(0, 2, false, false);
            assertTrue(th.importString(ac.plate, moved));
            // Passing true removes the moved cells from their source, as exportDone does after a
            // MOVE.
            th.cleanup(ac.plate, true);
        });
        HashSet five = new HashSet(Arrays.asList("f1.fcs", "f2.fcs", "f3.fcs", "f4.fcs", "f5.fcs"));
        assertEquals(five, plateFiles(ac));

        // "->" on a column of the fill-down plate gives its files back
        Gui.edt(() -> {
            ac.clearTableSelection();
            // Removing column 0 of the 2-row plate takes two files off it. With f6 to f8 never
            // placed, plate and list still account for all eight files.
            ac.selectCol(0);
            Gui.button(ac, "->").doClick();
        });
        assertEquals(3, plateFiles(ac).size());
        assertEquals(five.size() + 3, plateFiles(ac).size() + unassigned(ac).size());
    }

    @Test
    public void removingARowWithEmptyWellsAndBlanksGivesBackItsFilesOnly() throws Exception {
        AnnotatorClient ac = open();
        place(ac, 0, "f1.fcs", "f2.fcs");
        Gui.edt(() -> {
            ac.plate.changeSelection(0, 0, false, false);
            // Insert Space at the first well puts a blank before f1 and f2. Removing row 0 then
            // empties the plate's data and gives back only the two files, with no null entry in
            // the list.
            Gui.button(ac, "Insert Space").doClick();
            ac.clearTableSelection();
            ac.selectRow(0);
            Gui.button(ac, "->").doClick();
        });
        assertEquals(0, ((Plate) ac.lsPlates.getModel().getElementAt(0)).getData().size());
        assertEquals(8, unassigned(ac).size());
        assertTrue(!unassigned(ac).contains(null));
        Gui.edt(() -> Gui.button(ac, "Save Plates").doClick());
        assertTrue(new File(dir, "annos.xml").exists());
    }

    @Test
    public void aPlateThatOverflowsGetsATabAndCanBeSelectedAndMoved() throws Exception {
        AnnotatorClient ac = open();
        newPlate(ac, "Small", "2", "3");
        place(ac, 2, "f1.fcs", "f2.fcs", "f3.fcs", "f4.fcs", "f5.fcs", "f6.fcs", "f7.fcs", "f8.fcs");
        // Eight files on a six-well plate overflow into a second plate of the same size, named
        // Small 2, which gets a tab of its own.
        assertEquals(4, ac.lsPlates.getModel().getSize());
        assertEquals(4, ac.tabPlates.getTabCount());
        assertEquals("Small 2", ac.tabPlates.getTitleAt(3));
        Gui.edt(() -> {
            ac.lsPlates.setSelectedIndex(3);
            // Move Up moves the plate one place up. The tab follows it and stays selected, and the
            // shown table has the plate's two rows.
            Gui.button(ac, "Move Up").doClick();
        });
        assertEquals("Small 2", ac.tabPlates.getTitleAt(2));
        assertEquals(2, ac.tabPlates.getSelectedIndex());
        assertEquals(2, ((JTable) ac.plate).getModel().getRowCount());
    }

    @Test
    public void plateDialogKeepsItsNameAndSizesAndRenamesTheTab() throws Exception {
        AnnotatorClient ac = open();
        Gui.clickLater(Gui.button(ac, "New Plate"));
        Dialog d = Gui.dialog("Resize Plate...");
        // Closing the dialog by its window still adds a plate under the default name Plate 1.
        Gui.edt(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
        Gui.edt(() -> { }); // the button that opened the dialog has finished
        assertEquals("Plate 1", ac.lsPlates.getModel().getElementAt(2).toString());
        // Zero rows and -1 columns are not kept: the plate gets 8 by 12, and the name counter
        // moves to 2.
        newPlate(ac, "Plate", "0", "-1");
        Plate second = (Plate) ac.lsPlates.getModel().getElementAt(3);
        assertEquals("Plate 2", second.getFullName());
        assertEquals(8, second.getRows());
        assertEquals(12, second.getCols());

        // A double click on plate 3's list entry reopens the dialog for it. The new name keeps the
        // plate's number, giving Renamed 2.
        java.awt.Rectangle cell = ac.lsPlates.getCellBounds(3, 3);
        SwingUtilities.invokeLater(() -> ac.lsPlates.dispatchEvent(new MouseEvent(ac.lsPlates, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 2, false, MouseEvent.BUTTON1)));
        Dialog r = Gui.dialog("Resize Plate...");
        Gui.edt(() -> {
            ((JTextField) Gui.find(r, JTextField.class)).setText("Renamed");
            Gui.button(r, "OK").doClick();
        });
        Gui.edt(() -> { }); // the button that opened the dialog has finished
        assertEquals("Renamed 2", ac.tabPlates.getTitleAt(3));
    }

    @Test
    public void sortByAnAnnotationThatSomeFilesLack() {
        Hashtable annos = new Hashtable();
        Object[] names = new Object[64];
        Random rnd = new Random(7);
        // The fixed seed makes the run repeatable. Each of the 64 files has an even chance of a
        // dose from 0 to 9, and the rest have none.
        for (int i = 0; i < 64; i++) {
            names[i] = "f" + i;
            Hashtable a = new Hashtable();
            if (rnd.nextBoolean()) {
                a.put("dose", "" + rnd.nextInt(10));
            }
            annos.put(names[i], a);
        }
        Arrays.sort(names, new FileComparator(annos, "dose"));
        boolean missing = false;
        String last = "";
        // Walks the sorted names. Present doses must not decrease, and once a file without a dose
        // appears, no file with one may follow, so files lacking the key sort last.
        for (int i = 0; i < 64; i++) {
            String v = (String) ((Hashtable) annos.get(names[i])).get("dose");
            assertTrue(v == null || (!missing && v.compareTo(last) >= 0));
            missing |= v == null;
            last = (v == null) ? last : v;
        }
    }

    @Test
    public void servletRefusesADirectoryOutsideTheRoot() throws Exception {
        // Both the get and send modes answer 403 for a directory that climbs above the data root
        // with "..".
        for (String mode : new String[] {"get", "send"}) {
            HttpURLConnection c = (HttpURLConnection) new URL(app.base,
                    "servlets/AnnotatorServlet?mode=" + mode + "&directory=alice/../../none").openConnection();
            assertEquals(403, c.getResponseCode());
        }
    }

    @Test
    public void fillAcrossRowsAreExportedApartAndPastedValuesMayBeEmpty() throws Exception {
        AnnotatorClient ac = open();
        newPlate(ac, "Small", "2", "3");
        place(ac, 2, "f1.fcs", "f2.fcs", "f3.fcs", "f4.fcs", "f5.fcs");
        Gui.edt(() -> {
            TableTransferHandler th = new TableTransferHandler(ac.annos);
            assertEquals(false, th.importString(ac.plate, "f6.fcs")); // nothing exported by it yet
            ac.clearTableSelection();
            // Rows 0 and 1 of the 2 by 3 plate export in reading order. The empty sixth well
            // appears as the text null.
            ac.selectRow(0);
            ac.selectRow(1);
            assertEquals(Arrays.asList("f1.fcs", "f2.fcs", "f3.fcs", "f4.fcs", "f5.fcs", "null"),
                    Arrays.asList(th.exportString(ac.plate).split("\t")));

            PlateTableModel model = (PlateTableModel) ac.plate.getModel();
            // With dose as the only key, a cell's values are written as key|value| pairs.
            // setValuesAt reads dose 5 back, and an empty value, as for conc, comes back as the
            // empty string.
            model.setKeys(new String[] {"dose"});
            assertEquals("dose|", model.getValuesAt(0, 0));
            model.setValuesAt("dose|5|conc|", 0, 1);
            assertEquals("5", model.getFDAt(0, 1).get("dose"));
            assertEquals("", model.getFDAt(0, 1).get("conc"));
        });
    }

    @Test
    public void savePlatesThatFailsStaysAndSaysSo() throws Exception {
        AnnotatorClient ac = open();
        // Moving the directory away makes the save fail. The test passes once the dialog titled
        // Message appears and is dismissed.
        assertTrue(dir.renameTo(new File(dir.getParentFile(), "moved")));
        Gui.clickLater(Gui.button(ac, "Save Plates"));
        Dialog d = Gui.dialog("Message");
        Gui.edt(() -> Gui.button(d, "OK").doClick());
    }
}
