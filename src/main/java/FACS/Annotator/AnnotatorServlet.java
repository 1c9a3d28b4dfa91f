/*
 * Serves a directory's annotations to a client as Java-serialized objects and stores what the
 * client sends back. Each request names a directory, which must lie under ROOT, and a mode. "get"
 * answers with one Hashtable built from annos.xml plus default annotations read from FCS file
 * headers, then one Vector of plates read from plates.xml. "send" reads one Vector of plates and
 * hashtables, flattens each plate with saveFCS, rewrites plates.xml and annos.xml in the same
 * formats, and replies with a single zero byte. ROOT is a static field that every instance sets
 * when it is constructed.
 */
package FACS.Annotator;

import FACS.FCSTools;
import FACS.Plot.Headerlet;
import FACS.ReadException;
import FACS.XMLFiles;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** An annotator server.
 *
 */
public class AnnotatorServlet extends HttpServlet {
    /**
     * Shared by every XMLDecoder and XMLEncoder here; errors reported to it are only printed.
     */
    public static final ExceptionListener el = new ExceptionListener() {
        public void exceptionThrown(Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * Filesystem root for all directory parameters; it is set from the environment entry and falls
     * back to the empty string if the lookup fails.
     */
    public static String ROOT;

    /** Classes that may appear in the annotations sent by the client. */
    private static final Set ANNO_CLASSES = new HashSet(Arrays.asList(new String[] {
        "java.util.Vector",
        "java.util.Hashtable",
        "FACS.Annotator.Plate",
        "java.lang.String",
        "java.lang.Number",
        "java.lang.Integer",
        "java.lang.Long",
        "java.lang.Short",
        "java.lang.Byte",
        "java.lang.Double",
        "java.lang.Float",
        "java.lang.Boolean",
        "java.lang.Character",
        "[Ljava.lang.Object;"
    }));

    //get the root parameter
    public AnnotatorServlet() {
        try {
            final Context c = new InitialContext();
            // Needs a String bound under java:comp/env/fcsroot in the web application's
            // environment.
            ROOT = (String)c.lookup("java:comp/env/fcsroot");
        }
        catch (NamingException ne) {
            ne.printStackTrace();
            ROOT = "";
        }
    }

    /** Passed to doPost */
    public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
        doPost(req,res);
    }

    /** main communication pipe
     *
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
        final String directory = req.getParameter("directory");
        final String mode = req.getParameter("mode");
        // the directory must resolve to ROOT or a path below it
        if (!Headerlet.isInside(new File(ROOT,""), new File(ROOT,directory))) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Any other mode writes nothing and leaves the response empty.
        if (mode.equals("get")) {
            sendAnnos(directory,res);
        }
        else if (mode.equals("send")) {
            getAnnos(directory,req);
            // Written only after both XML files have been rewritten, so the byte tells the client
            // the save finished.
            res.getOutputStream().write(0);
        }
    }

    /** Sends the annotations.  Sends a hashtable first, and then a vector of
     * plates.
     */
    public void sendAnnos(String directory, HttpServletResponse res)
      throws ServletException, IOException {
        final File dir = new File(ROOT,directory);
        // A missing directory returns without writing, so the client receives an empty body
        // instead of the two objects.
        if (!dir.exists() || !dir.isDirectory())
            return;

        //send a hashtable containing everything that is in the annos.xml
        //file.
        Hashtable hash = new Hashtable();
        // annos.xml holds one Hashtable from filename to that file's annotation Hashtable, in the
        // form getAnnos writes.
        File xml = new File(dir,"annos.xml");
        if (xml.exists() ) {
            try {
                final XMLDecoder d = new XMLDecoder(new BufferedInputStream(
                        new FileInputStream(xml)));
                d.setExceptionListener(el);
                try {
                    // The decoder throws ArrayIndexOutOfBoundsException when no object is left, so
                    // an empty file leaves hash empty.
                    hash = (Hashtable)d.readObject();
                }
                catch (java.lang.ArrayIndexOutOfBoundsException aioobe) {
                    //do nothing
                }
                finally {
                    d.close();
                }
            }
            catch (java.io.FileNotFoundException fnfe) {
            }


        }

        //get a list of all of the files in the linked directory
        final File filedir = new File(ROOT,XMLFiles.getFileLink(ROOT,directory));
        // Lists the directory named by XMLFiles.getFileLink, resolved under ROOT; if that is not a
        // directory, no defaults are added.
        final String[] fileNames = filedir.isDirectory() ? filedir.list() : new String[0];

        //add all default annotations from fcs files in the directory
        //except those that are already in the hash
        for (int i = 0; i<fileNames.length; i++) {
            // Annotations saved in annos.xml take precedence; header defaults fill in only the
            // files that have no saved entry.
            if (!hash.containsKey(fileNames[i])) {
                try {
                    final File file = new File(filedir,fileNames[i]);
                    // The loop index i, the file's position in the listing, is passed to
                    // readHeader along with the name.
                    byte[] header = FCSTools.getFCSHeader(file);
                    hash.put(fileNames[i],
                        FCSTools.readHeader(i,fileNames[i],header)
                            .getDefaultAnnotations());
                }
                catch (ReadException re) {
                    // Files rejected as "Not an FCS..." are skipped quietly; other read errors are
                    // printed and the file gets no entry.
                    if (!re.toString().startsWith("Not an FCS"))
                        System.out.println(re);
                }
            }
        }

        // The client must read the hashtable first and then the plate vector, the order in which
        // they are written.
        final ObjectOutputStream oos = new ObjectOutputStream(
                new BufferedOutputStream(res.getOutputStream()));

        try {
            oos.writeObject(hash);
            oos.flush();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            // A failed write returns here without sending the plates.
            return;
        }

        //Send the plate xml file
        Vector data = new Vector();
        // plates.xml holds a sequence of Plate objects written one at a time.
        xml = new File(dir,"plates.xml");
        if (xml.exists() ) {
            try {
                final XMLDecoder d = new XMLDecoder(new BufferedInputStream(
                        new FileInputStream(xml)));
                d.setExceptionListener(el);


                try {
                    // Reads plates until the decoder signals the end by throwing
                    // ArrayIndexOutOfBoundsException.
                    while (true)
                        data.add((Plate)d.readObject());

                }
                catch (java.lang.ArrayIndexOutOfBoundsException aioobe) {
                    d.close();
                }
            }
            catch (java.io.FileNotFoundException fnfe) {
            }


        }

        try {
            oos.writeObject(data);
            oos.flush();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        oos.close();
    }

    /** Receives the annotations from the client (one hashtable and one vector of plates).
     */
    public void getAnnos(String directory, HttpServletRequest req)
      throws ServletException, IOException {

        //get rid of the xml file
        final File dir = new File(ROOT,directory);
        File xml = new File(dir,"plates.xml");
        // The old plates file is removed before the request is read; the new one is created
        // further down.
        xml.delete();

        // Collects filename-to-annotation entries from loose hashtables and from the plates
        // flattened by saveFCS.
        Hashtable data = new Hashtable();

        //get all of the plates and save them to xml file
        Vector received = new Vector();
        final ObjectInputStream ois = new ObjectInputStream(
                new BufferedInputStream(req.getInputStream())) {
            // Refuses any class name not in ANNO_CLASSES with InvalidClassException before an
            // object of that class is created.
            protected Class resolveClass(ObjectStreamClass desc)
              throws IOException, ClassNotFoundException {
                if (!ANNO_CLASSES.contains(desc.getName()))
                    throw new InvalidClassException(desc.getName(),
                        "Unexpected class in annotation data");
                return super.resolveClass(desc);
            }
        };
        try {
            // If a class cannot be found, received stays empty and both XML files are rewritten
            // with no entries.
            received = (Vector)ois.readObject();
        }
        catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }

        XMLEncoder xenc = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(xml)));
        xenc.setExceptionListener(el);

        // Each element is either a Plate or a filename-keyed Hashtable. A plate is flattened
        // before it is encoded, so plates.xml holds only filenames and annos.xml holds the full
        // hashtables.
        for (int i = 0; i<received.size(); i++)
            if (received.elementAt(i) instanceof Plate) {
                final Plate p = (Plate)received.elementAt(i);
                saveFCS(p, data);

                xenc.writeObject(p);
                xenc.flush();
            }
            else {
                Hashtable fd = (Hashtable)received.elementAt(i);
                // Loose entries are keyed by their own "filename" value; a later entry with the
                // same name replaces an earlier one.
                data.put(fd.get("filename"),fd);
            }
        xenc.close();


        xml = new File(dir,"annos.xml");
        xml.delete();
        xenc = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(xml)));
        xenc.setExceptionListener(el);

        // Writes a single Hashtable, the form sendAnnos reads back.
        xenc.writeObject(data);
        xenc.close();
    }

    /** This takes a plate p and saves all of the data in it to the hashtable.
    * Then it sets the vector of data to contain <em>just the filenames</em>.
    */
    public void saveFCS(Plate p, Hashtable hash) {
        // Works in place, keeping the vector's length and each entry's position. For example
        // [{filename=a.fcs,...}, null] becomes ["a.fcs", ""], and hash gains a.fcs mapped to its
        // hashtable.
        for (int i = 0; i<p.getData().size(); i++) {

            Hashtable fd = (Hashtable)p.getData().elementAt(i);
            if (fd != null && fd.containsKey("filename")) {
                hash.put(fd.get("filename"),fd);
                p.getData().setElementAt(fd.get("filename"),i);
            }
            else { //this is a blank value
                // Nulls and entries without a "filename" key become empty strings, so the plate
                // keeps an empty well at that position.
                p.getData().setElementAt("",i);
            }
        }


    }

}
