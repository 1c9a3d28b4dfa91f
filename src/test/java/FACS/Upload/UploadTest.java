/*
 * Drives the upload applet end to end against the embedded webapp: each test starts with a
 * password file holding one user, an empty folder for that user and an UploadClient opened with
 * matching credentials. Files are picked through the chooser, dropped onto the file list or added
 * to its model directly, then sent with the Upload button. Results are checked on disk and in the
 * applet's label and lists, and one test also posts to the upload servlet by hand to check a body
 * that ends short.
 */
package FACS.Upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import FACS.FcsFiles;
import FACS.Gui;
import FACS.TestWebApp;

import java.awt.Dialog;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.ListModel;
import javax.swing.TransferHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    TestWebApp app;
    UploadClient client;

    @Before
    public void start() throws Exception {
        // A tab-separated user and password line; the applet below is opened with the same pair,
        // and the wrong-password test relies on "guess" not matching it.
        FileWriter pass = new FileWriter(new File(tmp.getRoot(), "pass.txt"));
        pass.write("alice\tsecret\n");
        pass.close();
        tmp.newFolder("alice");
        app = new TestWebApp(tmp.getRoot());
        client = (UploadClient) app.open("FACS.Upload.UploadClient", "user", "alice", "pass", "secret");
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void uploadsChosenAndDroppedFilesIntoANewExperiment() throws Exception {
        File local = tmp.newFolder("local");
        final File a = FcsFiles.write(new File(local, "a.fcs"), "A", 300, 1, false);
        final File b = FcsFiles.write(new File(local, "b.fcs"), "B", 200, 2, false);

        // It uses clickLater rather than a direct click, because the chooser dialog that Browse
        // opens blocks the clicking thread until it is closed, and this thread must find that
        // dialog and drive it.
        Gui.clickLater(Gui.button(client, "Browse..."));
        Dialog d = Gui.dialog("Open");
        final JFileChooser fc = (JFileChooser) Gui.find(d, JFileChooser.class);
        Gui.edt(() -> {
            fc.setSelectedFiles(new File[] {a});
            fc.approveSelection();
        });
        // A drop is simulated by calling the list's TransferHandler with a file-list Transferable
        // holding only b, so a arrives through the chooser and b by drag and drop.
        Gui.edt(() -> {
            Transferable dropped = new Transferable() {
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[] {DataFlavor.javaFileListFlavor};
                }

                public boolean isDataFlavorSupported(DataFlavor f) {
                    return DataFlavor.javaFileListFlavor.equals(f);
                }

                public Object getTransferData(DataFlavor f) {
                    return Arrays.asList(b);
                }
            };
            client.dlFiles.getTransferHandler().importData(new TransferHandler.TransferSupport(client.dlFiles, dropped));
            // The experiment name exp2 is new, so the upload must create alice/exp2.
            client.tfExpt.setText("exp2");
            Gui.button(client, "Upload").doClick();
        });

        File expt = new File(tmp.getRoot(), "alice/exp2");
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(expt, "a.fcs").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(expt, "b.fcs").toPath()));
        // Both queued files are counted in the status, and the experiment list then holds one
        // entry, the new experiment.
        assertEquals("Upload successful (2/2 files)", ((JLabel) Gui.find(client.p, JLabel.class)).getText());
        assertEquals(1, client.lsDirs.getModel().getSize());
        Gui.edt(() -> client.lsDirs.setSelectedValue("exp2", false));
        ListModel files = client.lsFiles.getModel();
        // The order of the listed files is not assumed, hence contains on both names.
        List names = Arrays.asList(files.getElementAt(0), files.getElementAt(1));
        assertEquals(2, files.getSize());
        assertEquals(true, names.contains("a.fcs") && names.contains("b.fcs"));
    }

    @Test
    public void uploadWithoutAnExperimentNameSendsNothing() throws Exception {
        final File a = FcsFiles.write(tmp.newFile("a.fcs"), "A", 30, 1, false);
        Gui.edt(() -> {
            ((javax.swing.DefaultListModel) client.dlFiles.getModel()).addElement(a.getAbsolutePath());
            Gui.button(client, "Upload").doClick();
        });
        // With the experiment field empty, nothing is sent: alice's folder stays empty and the
        // applet still shows its Upload form.
        assertEquals(0, new File(tmp.getRoot(), "alice").list().length);
        assertNotNull(Gui.button(client, "Upload"));
        assertEquals("Experiment: ", ((JLabel) Gui.find(client.p, JLabel.class)).getText());
    }

    @Test
    public void refusesAWrongPasswordAndAFileCutShort() throws Exception {
        final File a = FcsFiles.write(tmp.newFile("a.fcs"), "A", 30, 1, false);
        // A second applet with a bad password; TestWebApp.stop disposes its frame too.
        final UploadClient wrong = (UploadClient) app.open("FACS.Upload.UploadClient", "user", "alice", "pass", "guess");
        Gui.edt(() -> {
            ((javax.swing.DefaultListModel) wrong.dlFiles.getModel()).addElement(a.getAbsolutePath());
            wrong.tfExpt.setText("exp2");
            Gui.button(wrong, "Upload").doClick();
        });
        assertEquals("Upload failed", ((JLabel) Gui.find(wrong.p, JLabel.class)).getText());
        assertEquals(false, new File(tmp.getRoot(), "alice/exp2/a.fcs").exists());

        // the body ends before the size the client announced: refused at once, nothing kept
        HttpURLConnection c = (HttpURLConnection) new URL(app.base,
                "servlets/UploadServlet?user=alice&pass=secret&expt=exp3&file=b.fcs&size=100").openConnection();
        // setDoOutput makes HttpURLConnection send a POST with the written bytes as its body.
        c.setDoOutput(true);
        // Bounds the wait for a reply, so a server still waiting for the other 91 bytes fails the
        // test instead of hanging it.
        c.setReadTimeout(10000);
        c.getOutputStream().write(new byte[9]);
        assertEquals(400, c.getResponseCode());
        assertEquals(false, new File(tmp.getRoot(), "alice/exp3/b.fcs").exists());
    }
}
