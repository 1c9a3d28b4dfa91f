/*
 * Applet that lets a user name an experiment, gather local file paths by browsing or by dropping
 * them on a list, and send each file as its own HTTP request body to the upload servlet. init
 * reads the applet parameters and builds the form only when a user parameter is given.
 * actionPerformed handles browsing and uploading, and uploadFiles streams the files one at a time.
 * After the last file, uploadFiles replaces the shared dirs table with the table the server
 * returns. The panel is then rebuilt to show the result and a directory list, and valueChanged
 * fills the file list from dirs for the selected directory.
 */
package FACS.Upload;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *  Client interaction with UploadServlet
 */
@SuppressWarnings("unchecked")
public class UploadClient extends JApplet implements ActionListener, ListSelectionListener {

    /**
     * Defaults to a relative path and can be replaced by the servlet parameter; uploadFiles
     * resolves it against the applet's code base.
     */
    public static String SERVLET_URL;
    JFileChooser fc;
    JPanel p;
    JTextField tfExpt;
    String username, password;
    /**
     * Maps experiment name to a tab-separated string of file names; its keys fill lsDirs after an
     * upload.
     */
    Hashtable dirs;
    JList lsDirs, lsFiles;
    DroppableList dlFiles;

    public void init() {
        SERVLET_URL = "servlets/UploadServlet";
        if (getParameter("servlet") != null) {
            SERVLET_URL = getParameter("servlet");
        }
        if (getParameter("user") != null) {
            username = getParameter("user");
            password = getParameter("pass");
            // Created here so that actionPerformed can read its keys even when no table comes back
            // from the server.
            dirs = new Hashtable();
            createGUI();
        }
    }

    public void createGUI() {
        this.setBackground(Color.white);

        // setup main panel
        p = new JPanel();
        p.setBackground(Color.white);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        // experiment name
        JPanel pE = new JPanel();
        tfExpt = new JTextField(12);
        pE.add(new JLabel("Experiment: "));
        pE.add(tfExpt);
        p.add(pE);

        // file chooser button
        JButton bChooser = new JButton("Browse...");
        bChooser.setActionCommand("chooser");
        bChooser.addActionListener(this);
        p.add(bChooser);

        // drag/drop list
        dlFiles = new DroppableList();
        dlFiles.setVisibleRowCount(-1);
        JScrollPane spList = new JScrollPane(dlFiles);
        spList.setPreferredSize(new Dimension(200, 200));
        spList.setBorder(BorderFactory.createTitledBorder("Files"));
        p.add(spList);

        // upload button
        JButton bOk = new JButton("Upload");
        bOk.setActionCommand("okay");
        bOk.addActionListener(this);
        p.add(bOk);

        this.getContentPane().add(p);
    }

    public void actionPerformed(ActionEvent e) {
        // file chooser
        if (e.getActionCommand().equals("chooser")) {
            // The chooser is created once and reused, so later dialogs open in the directory last
            // browsed.
            if (fc == null) {
                fc = new JFileChooser();
            }
            fc.setMultiSelectionEnabled(true);
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File[] f = fc.getSelectedFiles();
                // Paths are appended as they are, with no check for paths already in the list.
                for (int i = 0; i < f.length; i++) {
                    ((DefaultListModel) dlFiles.getModel()).addElement(f[i].getAbsolutePath());
                }
            }
        }

        // submit listed files to server
        if (e.getActionCommand().equals("okay") && tfExpt.getText().length() != 0) {
            // Reached only when the experiment field is nonempty; with it empty, pressing Upload
            // does nothing.
            Object[] f = ((DefaultListModel) dlFiles.getModel()).toArray();
            int s = uploadFiles(f);

            // change interface
            p.removeAll();
            // For example, 3 listed files with 2 sent shows "2/3 files", while an empty list shows
            // "0/0".
            if (s == -1) {
                p.add(new JLabel("Upload failed"));
            } else {
                p.add(new JLabel("Upload successful (" + s + "/" + f.length + " files)"));
            }
            JPanel pDirs = new JPanel();
            // If the last file's request failed, dirs keeps its earlier contents, which is an
            // empty table on the first upload.
            lsDirs = new JList(dirs.keySet().toArray());
            lsDirs.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            lsDirs.setVisibleRowCount(-1);
            lsDirs.addListSelectionListener(this);
            JScrollPane spDirs = new JScrollPane(lsDirs);
            spDirs.setPreferredSize(new Dimension(150, 200));
            spDirs.setBorder(BorderFactory.createTitledBorder("Directory"));
            pDirs.add(spDirs);
            lsFiles = new JList();
            lsFiles.setVisibleRowCount(-1);
            JScrollPane spFiles = new JScrollPane(lsFiles);
            spFiles.setPreferredSize(new Dimension(150, 200));
            spFiles.setBorder(BorderFactory.createTitledBorder("Files"));
            pDirs.add(spFiles);
            p.add(pDirs);
            // Needed after removeAll and add so the new components are laid out before repainting.
            this.validate();
            this.repaint();
        }
    }

    public void valueChanged(ListSelectionEvent lse) {
        // Skips the intermediate events fired while the mouse is dragging, so the file list is
        // filled once per final selection.
        if (lse.getValueIsAdjusting()) {
            return;
        }
        String files = (String) dirs.get(lsDirs.getSelectedValue());
        // split drops trailing empty strings, so "a\tb\t" gives [a, b], but an experiment with no
        // files ("") gives one empty entry.
        String[] fls = files.split("\t");
        lsFiles.setListData(fls);
    }

    /**
     * Upload the files
     * @param f	Array of file paths to upload
     * @return number of files transferred, or -1 if every transfer failed
     */
    public int uploadFiles(Object[] f) {
        // Counts files whose whole request and response finished without an IOException.
        int j = 0;
        for (int i = 0; i < f.length; i++) {
            try {
                // tack on query fields
                String fixings = "?";
                // The query is rebuilt for each file with every field URL-encoded as UTF-8; size
                // tells the server how many body bytes to expect.
                fixings += "user=" + URLEncoder.encode(username, "UTF-8");
                if (password != null) {
                    fixings += "&pass=" + URLEncoder.encode(password, "UTF-8");
                }
                fixings += "&expt=" + URLEncoder.encode(tfExpt.getText(), "UTF-8");
                File file = new File((String) f[i]);
                this.getAppletContext().showStatus("Uploading file " + file.getName());
                fixings += "&file=" + URLEncoder.encode(file.getName(), "UTF-8");
                fixings += "&size=" + file.length();

                // make connection
                URL servletURL = new URL(getCodeBase(), SERVLET_URL + fixings);
                HttpURLConnection servlet = (HttpURLConnection) servletURL.openConnection();
                // Streams the body with Content-Length set to the file length instead of buffering
                // the whole file in memory.
                servlet.setFixedLengthStreamingMode((int) file.length());
                servlet.setDoInput(true);
                // Enabling output makes HttpURLConnection send the request as a POST.
                servlet.setDoOutput(true);
                servlet.setUseCaches(false);
                servlet.setDefaultUseCaches(false);
                servlet.setRequestProperty("Content-Type", "application/octet-stream");

                // transfer buffer
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), 65536);
                BufferedOutputStream bos = new BufferedOutputStream(servlet.getOutputStream(), 65536);
                byte b[] = new byte[65536];
                int written = 0;
                try {
                    // Copies 64 KB blocks until the byte count reaches the file length, flushing
                    // each block to the connection.
                    while (written < file.length()) {
                        int l = bis.read(b);
                        bos.write(b, 0, l);
                        written += l;

                        // flush each block
                        bos.flush();
                    }
                    bos.flush();
                } finally {
                    // Closing the connection's output stream ends the request body, which must
                    // happen before the response is read.
                    bos.close();
                    bis.close();
                }

                // get dirs and files back from server
                if (i != (f.length - 1)) {
                    // For every file but the last, reading one byte waits for the server to
                    // answer. getInputStream throws an IOException for an error status such as 403
                    // or 400, so that file is not counted.
                    bis = new BufferedInputStream(servlet.getInputStream());
                    bis.read();
                    bis.close();
                } else {
                    // get all files if last item in array
                    ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(servlet.getInputStream()));
                    // Only the last file's response is deserialized into dirs. A
                    // ClassNotFoundException leaves dirs unchanged but still counts the file.
                    try {
                        dirs = (Hashtable) ois.readObject();
                    } catch (ClassNotFoundException cnfe) {
                        cnfe.printStackTrace();
                    }
                    ois.close();
                }
                j++;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        this.getAppletContext().showStatus("Transfers done.");
        // For example, 0 of 2 files sent returns -1, while an empty list returns 0.
        return (j == 0 && f.length > 0) ? -1 : j;
    }

    // unused applet methods
    public void start() {
    }

    public void stop() {
    }

    public void destroy() {
    }
}
