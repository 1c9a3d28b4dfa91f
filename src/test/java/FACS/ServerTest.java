/*
 * Checks that the webapp, started over a temporary data root holding one experiment folder with a
 * single FCS file, answers the Headerlet and Regionlet servlets with serialized objects: the
 * file's header and an empty region list.
 */
package FACS;

import static org.junit.Assert.assertEquals;

import FACS.Plot.RVector;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void webappAnswersHeaderAndRegionsOfAnExperiment() throws Exception {
        File expt = tmp.newFolder("alice", "exp1");
        FcsFiles.write(new File(expt, "a.fcs"), "SampleA", 300, 1, false);
        TestWebApp app = new TestWebApp(tmp.getRoot());
        try {
            FACSData fd = (FACSData) app.read("servlets/Headerlet?directory=alice/exp1&file=a.fcs");
            assertEquals("SampleA", fd.name);
            assertEquals(4, fd.params.length);
            assertEquals("SSC-H", fd.params[1].lname);
            // The experiment has never had regions saved, so a list of size 0 is expected.
            RVector regions = (RVector) app.read("servlets/Regionlet?directory=alice/exp1");
            assertEquals(0, regions.size());
        } finally {
            app.stop();
        }
    }
}
