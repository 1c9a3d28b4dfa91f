package FACS;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.net.URL;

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
 * root.
 */
public class TestWebApp {
    public final Server server;
    public final URL base;

    public TestWebApp(File root) throws Exception {
        System.setProperty("fcsroot", root.getAbsolutePath() + "/");
        server = new Server(0);
        WebAppContext wac = new WebAppContext("src/main/webapp", "/");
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

    public void stop() throws Exception {
        server.stop();
    }
}
