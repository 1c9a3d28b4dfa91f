// Stand-in for the browser's Java plug-in (which cannot be had): a plain applet host, not part of the program.
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Runs an applet in a JFrame: java AppletHost CLASS CODEBASE [name=value ...]. It gives the applet
 * its code base and parameters, calls init() and start(), and prints what showDocument and
 * showStatus get.
 */
@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {
    private final URL codeBase;
    private final Map<String, String> params;
    private Applet applet;
    private JFrame frame;

    public AppletHost(URL codeBase, Map<String, String> params) {
        this.codeBase = codeBase;
        this.params = params;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        open(args[0], new URL(args[1]), params).frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    /** Creates the applet, puts it in a frame, calls init() and start() and shows the frame. */
    public static AppletHost open(String className, URL codeBase, Map<String, String> params) throws Exception {
        AppletHost host = new AppletHost(codeBase, params);
        host.applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
        host.applet.setStub(host);
        host.frame = new JFrame(className);
        host.frame.getContentPane().add(host.applet);
        host.applet.init();
        host.applet.start();
        host.frame.pack();
        host.frame.setVisible(true);
        return host;
    }

    public Applet getApplet() {
        return applet;
    }

    public JFrame getFrame() {
        return frame;
    }

    // AppletStub

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setSize(width, height);
        frame.pack();
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
        System.out.println("showDocument: " + url);
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument: " + url + " (" + target + ")");
    }

    public void showStatus(String status) {
        System.out.println("showStatus: " + status);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.<String>emptyIterator();
    }
}
