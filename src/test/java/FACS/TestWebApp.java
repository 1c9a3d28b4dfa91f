/*
 * Starts the webapp from src/main/webapp in an embedded Jetty server on a free port, after
 * pointing the fcsroot system property at a test's data root. Tests fetch servlet answers with
 * read, which decodes one Java-serialized object per GET, and open applets through AppletHost
 * against the same base URL. Every opened host is kept, so stop can dispose its frame before
 * stopping the server; call stop once per instance, from a finally block or @After.
 */
package FACS;

import applethost.AppletHost;

import java.applet.Applet;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The webapp in embedded Jetty, from its own web.xml and jetty-env.xml, with fcsroot set to a data
 * root, and the applets opened against it.
 */
@SuppressWarnings("removal")
public class TestWebApp {
    public final Server server;
    public final URL base;
    /**
     * Raw Vector of AppletHost instances, filled by open and walked by stop.
     */
    final Vector hosts = new Vector();

    public TestWebApp(File root) throws Exception {
        // Process-wide, and set before start(); it ends in a slash, so a root of /tmp/x becomes
        // /tmp/x/.
        System.setProperty("fcsroot", root.getAbsolutePath() + "/");
        // Port 0 asks for any free port; the real one is read back from the first connector once
        // the server has started.
        server = new Server(0);
        WebAppContext wac = new WebAppContext("src/main/webapp", "/");
        // Parent-first class loading, so classes on the test classpath win over any copies under
        // WEB-INF.
        wac.setParentLoaderPriority(true);
        wac.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(),
            new EnvConfiguration(), new PlusConfiguration()});
        server.setHandler(wac);
        server.start();
        base = new URL("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/");
    }

    /** GETs a servlet path and reads the one object it answers. */
    public Object read(String path) throws Exception {
        ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new URL(base, path).openStream()));
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }

    /** Opens an applet in the stand-in host with name, value, ... parameters. */
    public Applet open(String className, String... params) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        // Parameters come as name, value pairs; an odd count makes params[i + 1] throw.
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        AppletHost host = AppletHost.open(className, base, p);
        hosts.add(host);
        return host.getApplet();
    }

    /** The objects of an XMLEncoder file, one after another. */
    public static Vector readXML(File xml) throws Exception {
        Vector out = new Vector();
        XMLDecoder d = new XMLDecoder(new BufferedInputStream(new FileInputStream(xml)));
        try {
            // XMLDecoder signals the end of its input by throwing ArrayIndexOutOfBoundsException,
            // which ends this loop.
            while (true) {
                out.add(d.readObject());
            }
        } catch (ArrayIndexOutOfBoundsException end) {
            d.close();
        }
        return out;
    }

    public void stop() throws Exception {
        for (int i = 0; i < hosts.size(); i++) {
            ((AppletHost) hosts.elementAt(i)).getFrame().dispose();
        }
        server.stop();
    }
}
