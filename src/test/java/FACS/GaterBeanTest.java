/*
 * Runs GaterBean on a thread against FCS files from FcsFiles and checks the stats.xml it writes.
 * The tests cover counts and means per population, how a later run merges into or drops earlier
 * entries, and that one unreadable file leaves the others' results.
 */
package FACS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import FACS.Plot.Region;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GaterBeanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void writeAll(File xml, Object[] beans) throws Exception {
        XMLEncoder enc = new XMLEncoder(new FileOutputStream(xml));
        for (int i = 0; i < beans.length; i++) {
            enc.writeObject(beans[i]);
        }
        enc.close();
    }

    static Population pop(String name, String file) {
        // Each helper population names one gate equal to its own name and one file, so a test
        // pairs it with the region of that name.
        return new Population(name, new Vector(Arrays.asList(name)), new Vector(Arrays.asList(file)), false);
    }

    static Vector readStats(File dir) throws Exception {
        return TestWebApp.readXML(new File(dir, "stats.xml"));
    }

    static GaterBean run(String root, Vector pops) throws Exception {
        GaterBean gater = new GaterBean();
        gater.setDir(root, "alice/exp1");
        gater.setPops(pops);
        Thread t = new Thread(gater);
        t.start();
        // join waits at most 10 s, so a gating run that never completes fails the assertion
        // instead of hanging the test.
        t.join(10000);
        assertTrue(gater.isCompleted());
        return gater;
    }

    @Test
    public void gatesByRectangleAndHistogramRangeAndMergesStatsXml() throws Exception {
        File dir = tmp.newFolder("alice", "exp1");
        String root = tmp.getRoot().getAbsolutePath() + "/";
        FcsFiles.write(new File(dir, "a.fcs"), "A", 300, 1, false);
        // Both regions hold the small population. The rectangle spans x 100 to 300 and y 50 to 250
        // around (200,150). The range on a histogram (param -1) starts at 100 and reaches past 200
        // but not to the large population's 600.
        writeAll(new File(dir, "regions.xml"), new Object[] {
            new Region(new double[] {Region.RECT, 0, 1, 100, 50, 200, 200}, "rect"),
            new Region(new double[] {Region.RANGE, 0, -1, 100, 0, 300, 0}, "range")});
        writeAll(new File(dir, "populations.xml"), new Object[] {pop("rect", "a.fcs"), pop("range", "a.fcs")});

        run(root, XMLFiles.getPopulations(root, "alice/exp1"));
        Vector stats = readStats(dir);
        assertEquals(2, stats.size());
        for (int i = 0; i < 2; i++) {
            PopStats ps = (PopStats) stats.elementAt(i);
            // 300 events with every third one small gives 100 gated events, a third of the file.
            assertEquals(100, ps.getNum(), 0);
            assertEquals(100 / 3.0, ps.getPct(), 0.01);
            assertEquals(200, ps.getMean()[0], 5);
            assertEquals(150, ps.getMean()[1], 5);
        }

        // a run of one population replaces its stats and keeps the other's
        run(root, new Vector(Arrays.asList(pop("rect", "a.fcs"))));
        stats = readStats(dir);
        assertEquals(2, stats.size());
        assertEquals("range", ((PopStats) stats.elementAt(0)).getPop());
        assertEquals("rect", ((PopStats) stats.elementAt(1)).getPop());

        // stats of a population no longer in populations.xml are dropped
        writeAll(new File(dir, "populations.xml"), new Object[] {pop("rect", "a.fcs")});
        run(root, XMLFiles.getPopulations(root, "alice/exp1"));
        stats = readStats(dir);
        assertEquals(1, stats.size());
        assertEquals("rect", ((PopStats) stats.elementAt(0)).getPop());
    }

    @Test
    public void fileWithAnUnreadableHeaderLeavesTheOtherResults() throws Exception {
        File dir = tmp.newFolder("alice", "exp1");
        String root = tmp.getRoot().getAbsolutePath() + "/";
        FcsFiles.write(new File(dir, "a.fcs"), "A", 300, 1, false);
        File bad = FcsFiles.write(new File(dir, "bad.fcs"), "B", 300, 2, false);
        byte[] b = java.nio.file.Files.readAllBytes(bad.toPath());
        // Changing $TOT makes the event count unparseable. ISO-8859-1 maps each byte to one char
        // and back, so the binary data survives the trip through a String.
        String text = new String(b, "ISO-8859-1").replace("$TOT/300/", "$TOT/3x0/");
        java.nio.file.Files.write(bad.toPath(), text.getBytes("ISO-8859-1"));
        writeAll(new File(dir, "regions.xml"), new Object[] {new Region(new double[] {Region.RECT, 0, 1, 100, 50, 200, 200}, "rect")});

        // The bad file comes first, so the result shows that gating goes on after its failure.
        run(root, new Vector(Arrays.asList(pop("rect", "bad.fcs"), pop("rect", "a.fcs"))));
        Vector stats = readStats(dir);
        assertEquals(1, stats.size());
        PopStats ps = (PopStats) stats.elementAt(0);
        assertEquals("a.fcs", ps.getFile());
        assertEquals(100, ps.getNum(), 0);
    }
}
