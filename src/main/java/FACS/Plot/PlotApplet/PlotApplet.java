/*
 * Serves as the plot page's applet, either hosted by a browser or built with a Hashtable that
 * stands in for its parameters and code base. init sets the three static servlet paths, then
 * establishConnection fills regions from the region servlet and data with one FACSData header per
 * file, and only then does createGUI build the toolbar and Plot, because the GUI reads both. The
 * plot image itself comes from the plot servlet through getPlot, which sends the current gates
 * text and settings. Region edits flow back through updatePlots and updateServerRegions. regions
 * holds the server's form, and plot.regions holds the translated copy that Plot draws.
 */
package FACS.Plot.PlotApplet;

import FACS.FACSData;
import FACS.Plot.RVector;
import FACS.Plot.Region;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class PlotApplet extends JApplet implements ActionListener {
    /**
     * Relative paths resolved against getCodeBase(); init sets them from parameters or defaults,
     * and being static they are shared by every instance loaded by the same class loader.
     */
    public static String PLOTSERVLET_URL;
    public static String HEADERLET_URL;
    public static String REGIONLET_URL;

    /**
     * When non-null this table replaces the applet's own parameters and code base, and createGUI
     * then does not add the plot to the panel.
     */
    Hashtable params = null;

    JPanel p;
    Plot plot;
    RVector regions;
    /**
     * FACSData headers in the order of the semicolon-separated "file" parameter; each one's index
     * field is set to its loop position when it is read.
     */
    Vector data;
    /**
     * Text built by gate(): the file names joined by "|" on the first line, then one
     * "name<TAB>writable" line per gate. gatesChanged marks it as new until the next getPlot
     * request carries it.
     */
    String gates;
    boolean gatesChanged;

    boolean comp;
    /**
     * Event count sent to the plot servlet as "nevents"; -1 when the parameter is absent.
     */
    int nEvents;

    boolean saveOnExit;
    PlotKey pk;

    public PlotApplet() {
    }

    public PlotApplet(Hashtable h) {
        this.params = h;
    }

    /**
     * With a table, only String values are returned; any other type, such as the "codebase" URL,
     * makes the cast fail and yields null.
     */
    public String getParameter(String p) {
        if (params == null) {
            return super.getParameter(p);
        }

        try {
            return (String) params.get(p);
        } catch (ClassCastException cce) {
            return null;
        }
    }

    public URL getCodeBase() {
        if (params == null) {
            return super.getCodeBase();
        }

        // The table must map "codebase" to a URL, since every servlet URL is built relative to
        // this value.
        return (URL) params.get("codebase");
    }

    public void paintPlot(Graphics g) {
        plot.paintComponent(g);
    }

    /**
     * The order matters: the URLs must be set before establishConnection uses them, and regions
     * and data must be filled before createGUI reads them.
     */
    public void init() {
        PLOTSERVLET_URL = "servlets/PlotServlet";
        if (getParameter("plotservlet") != null) {
            PLOTSERVLET_URL = getParameter("plotservlet");
        }
        HEADERLET_URL = "servlets/Headerlet";
        if (getParameter("headerlet") != null) {
            HEADERLET_URL = getParameter("headerlet");
        }
        REGIONLET_URL = "servlets/Regionlet";
        if (getParameter("regionlet") != null) {
            REGIONLET_URL = getParameter("regionlet");
        }

        // FACSData -------------------------------------------------
        // establish connection
        regions = new RVector();
        data = new Vector();
        gates = "";
        gatesChanged = false;
        saveOnExit = false;

        // Only the exact string "false" turns compensation off; an absent or any other value
        // leaves it on.
        if ((getParameter("comp") != null) && (getParameter("comp").equals("false"))) {
            comp = false;
        } else {
            comp = true;
        }

        if (getParameter("nEvents") != null) {
            // A non-numeric value throws NumberFormatException out of init.
            nEvents = (new Integer(getParameter("nEvents"))).intValue();
        } else {
            nEvents = -1;
        }

        pk = null;

        establishConnection();

        // GUI ------------------------------------------------------
        createGUI();
    }

    public void establishConnection() {
        try {
            // The first request posts the directory to the region servlet and reads back a
            // serialized RVector that replaces the empty one set in init.
            URL servletURL = new URL(getCodeBase(), REGIONLET_URL);
            URLConnection servlet = servletURL.openConnection();
            servlet.setDoInput(true);
            servlet.setDoOutput(true);
            servlet.setUseCaches(false);
            servlet.setDefaultUseCaches(false);

            // write stream
            PrintStream out = new PrintStream(servlet.getOutputStream());
            out.print("directory=" + getParameter("directory"));
            // Closing the output stream finishes the request body before the response is read.
            out.close();

            // get readline input-stream back
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(servlet.getInputStream()));
            try {
                regions = (RVector) ois.readObject();
            } catch (ClassNotFoundException cnfe) {
                cnfe.printStackTrace();
            }

            ois.close();

            // iterate over files
            servletURL = new URL(getCodeBase(), HEADERLET_URL);
            // Each file gets its own header request; an IOException stops all remaining ones and
            // is only printed, so regions or data may be left partly filled.
            String[] files = getParameter("file").split(";");

            for (int i = 0; i < files.length; i++) {
                servlet = servletURL.openConnection();
                servlet.setDoInput(true);
                servlet.setDoOutput(true);
                servlet.setUseCaches(false);
                servlet.setDefaultUseCaches(false);

                // write stream
                out = new PrintStream(servlet.getOutputStream());
                out.print("directory=" + URLEncoder.encode(getParameter("directory"), "UTF-8"));
                out.print("&file=" + URLEncoder.encode(files[i], "UTF-8"));
                out.close();

                // get readline input-stream back
                ois = new ObjectInputStream(new BufferedInputStream(servlet.getInputStream()));

                try {
                    FACSData fd = (FACSData) ois.readObject();
                    // The index records the file's position in the "file" list, which getFDatas
                    // and getPlot use to pick files by number.
                    fd.index = i;
                    data.addElement(fd);
                } catch (ClassNotFoundException cnfe) {
                    cnfe.printStackTrace();
                }
                ois.close();
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Each toolbar button uses a GIF from the class's resources when found, otherwise text. Its
     * action command is one of the strings that actionPerformed dispatches on.
     */
    public void createGUI() {
        // SET UP COMPONENTS
        setBackground(Color.white);

        p = new JPanel();
        p.setBackground(Color.white);

        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        JToolBar tb = new JToolBar();
        tb.setFloatable(false);

        JButton bRegions = new JButton();
        URL urlP = PlotApplet.class.getResource("regions.gif");

        if (urlP != null) {
            bRegions.setIcon(new ImageIcon(urlP, "Regions..."));
        } else {
            bRegions.setText("Regions...");
        }
        bRegions.setToolTipText("Regions...");
        bRegions.setActionCommand("regions");
        bRegions.addActionListener(this);
        tb.add(bRegions);

        JButton bUnlock = new JButton();
        urlP = PlotApplet.class.getResource("unlock.gif");
        if (urlP != null) {
            bUnlock.setIcon(new ImageIcon(urlP, "Unlock All"));
        } else {
            bUnlock.setText("Unlock All");
        }
        bUnlock.setToolTipText("Unlock All");
        bUnlock.setActionCommand("unlock");
        bUnlock.addActionListener(this);
        tb.add(bUnlock);

        JButton bEllipse = new JButton();
        urlP = PlotApplet.class.getResource("ellipse.gif");
        if (urlP != null) {
            bEllipse.setIcon(new ImageIcon(urlP, "Ellipse Region"));
        } else {
            bEllipse.setText("Ellipse Region");
        }
        bEllipse.setToolTipText("Ellipse Region");
        bEllipse.setActionCommand("ellipse");
        bEllipse.addActionListener(this);
        tb.add(bEllipse);

        JButton bRect = new JButton();
        urlP = PlotApplet.class.getResource("rect.gif");
        if (urlP != null) {
            bRect.setIcon(new ImageIcon(urlP, "Rectangle Region"));
        } else {
            bRect.setText("Rectangle Region");
        }
        bRect.setToolTipText("Rectangle Region");
        bRect.setActionCommand("rect");
        bRect.addActionListener(this);
        tb.add(bRect);

        JButton bPoly = new JButton();
        urlP = PlotApplet.class.getResource("poly.gif");
        if (urlP != null) {
            bPoly.setIcon(new ImageIcon(urlP, "Polygon Region"));
        } else {
            bPoly.setText("Polygon Region");
        }
        bPoly.setToolTipText("Polygon Region");
        bPoly.setActionCommand("poly");
        bPoly.addActionListener(this);
        tb.add(bPoly);

        JButton bQuad = new JButton();
        urlP = PlotApplet.class.getResource("quad.gif");
        if (urlP != null) {
            bQuad.setIcon(new ImageIcon(urlP, "Quadrants"));
        } else {
            bQuad.setText("Quadrants");
        }
        bQuad.setToolTipText("Quadrants");
        bQuad.setActionCommand("quad");
        bQuad.addActionListener(this);
        tb.add(bQuad);

        JButton bRange = new JButton();
        urlP = PlotApplet.class.getResource("range.gif");
        if (urlP != null) {
            bRange.setIcon(new ImageIcon(urlP, "1D Range"));
        } else {
            bRange.setText("1D Range");
        }
        bRange.setToolTipText("1D Range");
        bRange.setActionCommand("range");
        bRange.addActionListener(this);
        tb.add(bRange);

        // The toolbar and the Save & Close button are shown only when "compact" is absent or
        // exactly "false".
        if ((getParameter("compact") == null) || (getParameter("compact").equals("false"))) {
            getContentPane().add(tb, "First");
        }

        // PLOT(S) ---------------------------------------------------
        plot = new Plot(this);
        plot.setSize(Plot.getPSize());
        if (params == null) {
            p.add(plot);
        }
        int p1;
        if (getParameter("param1") != null) {
            p1 = (new Integer(getParameter("param1"))).intValue();
        } else {
            p1 = -1;
        }
        int p2;
        if (getParameter("param2") != null) {
            p2 = (new Integer(getParameter("param2"))).intValue();
        } else {
            p2 = -1;
        }
        int m;
        if (getParameter("mode") != null) {
            m = (new Integer(getParameter("mode"))).intValue();
        } else {
            m = 1;
        }

        if (getParameter("smooth") != null) {
            plot.smooth = (new Boolean(getParameter("smooth"))).booleanValue();
        }

        // A fresh int[1] holds {0}, so the plot shows the first file only.
        int[] indices = new int[1];

        Vector gates = new Vector();

        // Every comma-separated gate name is compared with every region name, and each match adds
        // a Gate holding that region's position. Two regions sharing a name therefore give two
        // gates.
        if ((getParameter("gates") != null) && (!getParameter("gates").equals(""))) {
            String[] gpcs = getParameter("gates").split(",");
            for (int g = 0; g < gpcs.length; g++) {
                for (int i = 0; i < regions.size(); i++) {
                    String rname = ((Region) (regions.elementAt(i))).getName();
                    if (rname.equals(gpcs[g])) {
                        gates.add(new Gate(this.getFDataNames(indices), i, rname));
                    }
                }
            }
        }
        plot.gates = gates;

        // gate() rebuilds the gates text and sets gatesChanged before setPlot runs, so the first
        // image request carries the gate list.
        plot.setPlot(indices, gate(indices, getFDatas(indices), gates), p1, p2, m);

        if ((getParameter("region") != null) && (!getParameter("region").equals(""))) {
            plot.setRegion(getParameter("region"));
        }

        if ((getParameter("region") != null) && (!getParameter("region").equals(""))) {
            plot.region = Plot.RECT;
        }

        JButton bOk = new JButton("Save & Close");
        bOk.setActionCommand("okay");
        bOk.addActionListener(this);
        if ((getParameter("compact") == null) || (getParameter("compact").equals("false"))) {
            p.add(bOk);
        }

        getContentPane().add(p);
        getContentPane().validate();

        // The regions must be translated after setPlot, so Plot draws them against the plot it now
        // holds.
        plot.regions = plot.translate(regions);
        plot.repaint();
    }

    /**
     * The five drawing commands reset regionEditing to -1, so the next mouse action draws a new
     * region of the chosen kind instead of changing the one being edited.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("okay")) {
            saveOnExit = true;
            // Save & Close posts the regions with save=true and then asks the browser to run
            // closeWindow(); a malformed URL there is ignored.
            updateServerRegions(true);
            try {
                getAppletContext().showDocument(new URL("javascript:closeWindow()"));
            } catch (MalformedURLException e1) {
            }
        } else if (e.getActionCommand().equals("ellipse")) {
            plot.regionEditing = -1; // not editing now
            plot.region = Plot.ELLIPSE;
        } else if (e.getActionCommand().equals("rect")) {
            plot.regionEditing = -1;
            plot.region = Plot.RECT;
        } else if (e.getActionCommand().equals("poly")) {
            plot.regionEditing = -1;
            plot.region = Plot.POLY;
        } else if (e.getActionCommand().equals("quad")) {
            plot.regionEditing = -1;
            plot.region = Plot.QUAD;
        } else if (e.getActionCommand().equals("range")) {
            plot.regionEditing = -1;
            plot.region = Plot.RANGE;
        } else if (e.getActionCommand().equals("regions")) {
            // The dialog is modal, so it returns only after OK or Cancel. Its edited display and
            // lock vectors are adopted only on OK.
            RegionsDialog rd = new RegionsDialog(true, plot.fData[0].filename, plot.regions, plot.rDisplayed,
                    plot.rLocked, plot.fData[0].params);
            if (rd.okay == true) {
                plot.rDisplayed = rd.rDisplayed;
                plot.rLocked = rd.rLocked;
            }
            plot.setVisibilities();

            // The plot's regions are copied back into server form before updatePlots, because
            // updatePlots re-translates from regions and posts them.
            regions = plot.unTranslateAll(plot.regions);
            updatePlots(0, true);
        } else if (e.getActionCommand().equals("unlock")) {
            plot.unlockAll();
        }
    }

    /**
     * Returns the file names of the selected headers in the same order as the given indices.
     */
    public String[] getFDataNames(int[] in) {
        FACSData[] fds = this.getFDatas(in);
        String[] out = new String[in.length];
        for (int i = 0; i < fds.length; i++) {
            out[i] = fds[i].filename;
        }
        return out;
    }

    /**
     * The call compares regions with plot.regions to tell an added region from a removed one. It
     * keeps the per-region display and lock lists aligned, then refreshes Plot's copy and posts to
     * the server without saving.
     */
    public void updatePlots(int gateNum, boolean regionExists) {
        // This must be computed before plot.regions is replaced below; it is true when regions
        // holds more entries than Plot's translated copy.
        boolean newRegion = regions.size() > plot.regions.size();

        // When a region is removed, its entries go, and regionEditing shifts to follow: editing
        // the removed index stops editing, and editing a later one moves down by one, e.g.
        // removing 1 while editing 3 leaves 2.
        if (!regionExists) {
            plot.rDisplayed.removeElementAt(gateNum);
            plot.rLocked.removeElementAt(gateNum);
            if (plot.regionEditing == gateNum) {
                plot.regionEditing = -1;
            } else if (plot.regionEditing > gateNum) {
                plot.regionEditing -= 1;
            }
        } else if (newRegion) {
            plot.rDisplayed.add(new Boolean(false));
        }

        plot.regions = plot.translate(regions);
        updateServerRegions(false);
    }

    public void updateServerRegions(boolean save) {
        // contact servelet
        try {
            // The directory, mode and save flag travel in the query string, because the request
            // body carries the serialized RVector.
            String location = PLOTSERVLET_URL + "?" + "directory=" + URLEncoder.encode(getParameter("directory"), "UTF-8")
                    + "&mode=regions" + "&save=" + Boolean.toString(save);

            URL servletURL = new URL(getCodeBase(), location);
            URLConnection servlet = servletURL.openConnection();
            servlet.setDoInput(true);
            servlet.setDoOutput(true);
            servlet.setUseCaches(false);
            servlet.setDefaultUseCaches(false);

            // set object input type
            servlet.setRequestProperty("Content-Type", "application/octet-stream");

            // post data
            BufferedOutputStream os = new BufferedOutputStream(servlet.getOutputStream());
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(regions);
            oos.flush();
            oos.close();
            os.close();

            // Asking for the input stream makes the connection send the buffered request; one byte
            // is read and the rest ignored.
            InputStream is = servlet.getInputStream();
            is.read(); // clear the stream
            is.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * The in array is returned as given. The call's effect is to rebuild the gates text from the
     * headers at indices and set gatesChanged. For example, file "a.fcs" with gate "R1" gives
     * "a.fcs\nR1\t" plus that gate's writable form and a newline.
     */
    public FACSData[] gate(int[] indices, FACSData[] in, Vector gates) {
        StringBuffer b = new StringBuffer();
        FACSData[] fds = this.getFDatas(indices);
        for (int i = 0; i < fds.length; i++) {
            if (i != 0) {
                b.append("|");
            }
            b.append(fds[i].filename);
        }
        b.append("\n");
        for (int i = 0; i < gates.size(); i++) {
            b.append(
                    ((Gate) gates.elementAt(i)).name + "\t" + ((Gate) gates.elementAt(i)).getWritable()
                            + "\n");
        }

        this.gates = b.toString();
        gatesChanged = true;

        return in;
    }

    /**
     * Each index must be within data's size, or elementAt throws ArrayIndexOutOfBoundsException.
     */
    public FACSData[] getFDatas(int[] indices) {
        FACSData[] f = new FACSData[indices.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = (FACSData) data.elementAt(indices[i]);
        }
        return f;
    }

    /**
     * The call posts every plot setting form-encoded to the plot servlet and decodes the whole
     * response as an image. On IOException it returns a blank 300x300 ABGR image, which is fully
     * transparent.
     */
    public BufferedImage getPlot(int[] indices, int param1, int param2, int mode) {
        try {
            URL servletURL = new URL(getCodeBase(), PLOTSERVLET_URL);
            URLConnection servlet = servletURL.openConnection();
            servlet.setDoInput(true);
            servlet.setDoOutput(true);
            servlet.setUseCaches(false);
            servlet.setDefaultUseCaches(false);

            // write stream
            PrintStream out = new PrintStream(servlet.getOutputStream());
            out.print("directory=" + URLEncoder.encode(getParameter("directory"), "UTF-8"));
            out.print("&mode=plot");

            // At least one index is needed because fds[0] is read; several files are joined with
            // ";", the same separator init splits "file" on.
            FACSData[] fds = this.getFDatas(indices);
            String files = fds[0].filename;
            for (int i = 1; i < fds.length; i++) {
                files += ";" + fds[i].filename;
            }
            out.print("&file=" + URLEncoder.encode(files, "UTF-8"));

            if (comp) {
                out.print("&comp=" + "true");
            } else {
                out.print("&comp=" + "false");
            }
            out.print("&param1=" + param1);
            out.print("&param2=" + param2);
            out.print("&pmode=" + mode);
            out.print("&hSecondMax=" + Boolean.toString(plot.hSecondMax));
            out.print("&outliers=" + Boolean.toString(plot.cShowOutliers));
            out.print("&smooth=" + Boolean.toString(plot.smooth));
            out.print("&gates=" + URLEncoder.encode(gates, "UTF-8"));
            out.print("&gatesChanged=" + Boolean.toString(gatesChanged));
            out.print("&nevents=" + nEvents);
            String colors = "";
            for (int i = 0; i < plot.colors.length; i++) {
                // The mask drops the alpha byte, so each color travels as a decimal RGB value;
                // Color.red, 0xFFFF0000, is sent as 16711680.
                colors += ((i == 0) ? "" : ",") + (plot.colors[i].getRGB() & 0xffffff);
            }
            out.print("&colors=" + colors);
            // The flag is cleared once the request carries the gates, so later plots report them
            // unchanged until gate() runs again.
            gatesChanged = false;
            out.close();

            // get an image
            BufferedInputStream input = new BufferedInputStream(servlet.getInputStream());
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int len = 0;
            // to the end of the stream, whether or not its length was announced
            while ((len = input.read(buf)) != -1) {
                image.write(buf, 0, len);
            }
            input.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(image.toByteArray());
            // ImageIO.read returns null when no installed reader recognizes the bytes, and that
            // null is returned as is.
            BufferedImage bi = ImageIO.read(bais);
            return bi;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return new BufferedImage(300, 300, BufferedImage.TYPE_4BYTE_ABGR);
    }

    public double gateQuads(int r, int num, FACSData f) {
        return 0;
    }

    public void start() {
    }

    public void stop() {
    }

    public void destroy() {
    }

}
