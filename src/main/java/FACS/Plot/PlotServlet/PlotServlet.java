/*
 * Serves plot images of FCS data files and accepts uploaded gating regions over HTTP. Each request
 * resolves a directory under the configured root. On first use it loads that directory's
 * regions.xml and comp.xml into static caches guarded by one read/write lock; on later requests it
 * re-checks comp.xml and drops cached file data when the matrix changed. Mode "regions" stores a
 * serialized region list and can save it back to XML with a per-file change log. Mode "plot" reads
 * each requested file through readFile, filters its events with gate, and renders a JPEG through
 * paintPlot.
 */
package FACS.Plot.PlotServlet;

import FACS.FACSData;
import FACS.FCSTools;
import FACS.FParameter;
import FACS.Plot.Headerlet;
import FACS.Plot.RVector;
import FACS.Plot.Region;
import FACS.ReadException;
import FACS.XMLFiles;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlotServlet extends HttpServlet{
    /**
     * Root that request directories resolve against, looked up from JNDI by the constructor; it is
     * static, so every construction overwrites it.
     */
    private static String ROOT;
	/**
	 * Read only in the constructor, so changing it later does not affect a dataCache that already
	 * exists.
	 */
	public static int CACHE_SIZE = 20;
	/**
	 * Shared by every XMLDecoder and XMLEncoder here; it only prints the stack trace of any
	 * exception they report.
	 */
	public static final ExceptionListener el = new ExceptionListener(){
		public void exceptionThrown(Exception exception) {
			exception.printStackTrace();
		}
	};
	/**
	 * Guards the three caches and the XML files written in getRegions. ReentrantReadWriteLock
	 * cannot upgrade a read lock, so each upgrade below releases the read lock before taking the
	 * write lock; asking for the write lock while still holding the read lock would deadlock the
	 * thread.
	 */
	private ReentrantReadWriteLock rw = new ReentrantReadWriteLock();
    
    /**
     * Plot kinds chosen by the "pmode" request parameter; the last four render on a 256x256 grid,
     * DOTPLOT on 300x300.
     */
    static final int    DOTPLOT = 1,
                        HIST = 2,
                        SM_HIST = 3,
                        DENSITY = 4,
                        CONTOUR = 5;
    /**
     * Shape codes found in element 0 of a region's value array. getShape builds shapes only for
     * ELLIPSE, RECT, POLY and RANGE; NONE and QUAD give a null shape, which gate ignores like a
     * gate that does not apply to the file.
     */
    static final int    NONE = 0,
						ELLIPSE = 1,
                        RECT = 2,
                        POLY = 3,
                        QUAD = 4,
						RANGE = 5;

	/**
	 * regionsCache maps a directory File to its RVector, compCache maps a directory to its
	 * double[][] matrix, dataCache maps an FCSFile key to parsed FACSData. They are static but
	 * rebuilt by each constructor call.
	 */
	public static TimedConcurrentHashMap regionsCache, compCache, dataCache;

	/**
	 * If the JNDI lookup fails, ROOT becomes the empty string and requests still proceed against
	 * it.
	 */
	public PlotServlet() {
	    try{   		        	
            Context c = new InitialContext();
	    	ROOT=(String)c.lookup("java:comp/env/fcsroot");
	    } catch (NamingException ne) {
	    	ne.printStackTrace();
	    	ROOT = "";
		}
		
		regionsCache = new TimedConcurrentHashMap(20);
		compCache = new TimedConcurrentHashMap(20);
		dataCache = new TimedConcurrentHashMap(CACHE_SIZE);
	}

	/**
	 * GET requests are handled exactly like POST.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException,java.io.IOException
	{
		doPost(request,response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException,java.io.IOException
	{
		// Built from the raw parameter, so ".." segments are possible; the isInside check right
		// after is what keeps it under ROOT.
		File directory = new File(ROOT,request.getParameter("directory"));
		// the directory must resolve to ROOT or a path below it
		if (!Headerlet.isInside(new File(ROOT, ""), directory)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
        // FCS files are read from this linked directory, while regions.xml and comp.xml stay in
        // directory; both Files come from the same parameter.
        File filedirectory = new File(ROOT,XMLFiles.getFileLink(ROOT, request.getParameter("directory")));
		
		// File.equals compares path strings, so the same folder written two different ways gets
		// two separate cache entries.
		rw.readLock().lock();
		
		if (regionsCache.get(directory) == null) {
			// We don't have it, so we need to update.
			rw.readLock().unlock(); // We need to get a writelock
			rw.writeLock().lock(); // Grab the writelock
				// Checked again because another thread may have loaded the directory between the
				// read-lock release and the write-lock acquisition.
				if (regionsCache.get(directory) == null) {
					// Maybe someone else already did this.
					initialize(directory);
				}
			rw.writeLock().unlock(); // We done.
			rw.readLock().lock(); // Back to what we were at. 
		} else {
			// Every later request re-reads comp.xml. isNewCompMatrix also stores the freshly read
			// matrix in compCache, so the readFile calls that follow use it.
			if(isNewCompMatrix(directory)) {
				// check to make sure there's not a new - if so, clear cache.
				rw.readLock().unlock(); // grab writelock.
				rw.writeLock().lock();
				// Only parsed file data is dropped; regions and the new matrix stay cached.
				clearCache(directory);
				rw.writeLock().unlock(); // back to what we were at
				rw.readLock().lock();
			}
		}
		rw.readLock().unlock();

		// Only "regions" and "plot" produce any work; any other mode returns with an empty
		// response.
		String mode =request.getParameter("mode");
		if(mode.equals("regions")) {
			getRegions(request, directory);
		} else if (mode.equals("plot")) {
			doPlot(request, response, directory, filedirectory);
		}
	}

	/**
	 * Replaces the cached regions for the directory with an RVector deserialized from the request
	 * body. When "save" is "true", it also diffs each region against the saved one of the same
	 * name, adds changed file names to rchanged.xml, and rewrites regions.xml. Both phases run
	 * under the write lock, but the lock is released between them.
	 */
	public void getRegions(HttpServletRequest request, File directory) throws ServletException, IOException {
		RVector regions = new RVector();
		rw.writeLock().lock();
		try {
            BufferedInputStream is = new BufferedInputStream(request.getInputStream());
            // Restricts deserialization to classes accepted by isRegionClass, and refuses dynamic
            // proxies, so the body can only rebuild region-related objects.
            ObjectInputStream ois = new ObjectInputStream(is) {
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isRegionClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "unexpected class in region data");
                    }
                    return super.resolveClass(desc);
                }

                protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("proxy classes are not accepted in region data");
                }
            };

            try{
                regions = (RVector)ois.readObject();
                ois.close();
            } catch (ClassNotFoundException cnfe) {
            	cnfe.printStackTrace();
            	return;
            }

			regionsCache.put(directory, regions);
		} finally {
			rw.writeLock().unlock();
		}
		
        // The cache update above happens whether or not the regions are saved.
        if(! request.getParameter("save").equalsIgnoreCase("true")) return;

		rw.writeLock().lock();
		try {
			// the saved regions, since every edit has already replaced the cached ones
			RVector oldRegions = readRegions(new File(directory, "regions.xml"));

			/* first time useage - initialize rChanged */

			Hashtable rchanged;
			// rchanged maps a region name to the HashSet of file names whose gate values differed
			// in some save; sets grow across saves and are never trimmed here.
			try{
				File xml=new File(directory,"rchanged.xml");
				XMLDecoder d = new XMLDecoder(new BufferedInputStream(new FileInputStream(xml)));
				d.setExceptionListener(el);
                rchanged = (Hashtable)d.readObject();
                d.close();
            } catch (FileNotFoundException nfe) {
            	rchanged = new Hashtable();
			}

			/** end first time use initialization */

			/* now we add in everything that has changed,
			 * comparing each new region with the old one of the same name.*/

			for(int i = 0; i < regions.size(); i++) {
				Region newR = (Region)regions.elementAt(i);
				Region oldR = getRegionByName(oldRegions, newR.getName());
				// A region absent from the saved file has nothing to compare against, so brand-new
				// regions never appear in rchanged.
				if (oldR == null) continue; // new region - nothing old to copare.
				HashSet diff = getDifferences(newR, oldR);

				if(diff.size() == 0) continue; // skip to next one

                // Merging with the earlier set keeps the union; for example {"a.fcs"} plus
                // {"b.fcs"} becomes {"a.fcs","b.fcs"}.
                if (rchanged.containsKey(newR.getName())) {
					((HashSet)(rchanged.get(newR.getName()))).addAll(diff);
                } else {
					rchanged.put(newR.getName(), diff);
                }
			}

			File xml=new File(directory,"rchanged.xml");
			// The old file is deleted before writing and is rewritten only when the table has
			// entries, so an empty table leaves no rchanged.xml on disk.
			xml.delete();
			if (! rchanged.isEmpty()) {
				FileOutputStream fos = new FileOutputStream(xml);
	            XMLEncoder xenc	= new XMLEncoder (
	                        new BufferedOutputStream (
	                        new FileOutputStream (xml)));
				xenc.setExceptionListener(el);
				xenc.writeObject(rchanged);
	            xenc.flush();
	            xenc.close();
	            fos.close();
			}

			// Regions are written as a sequence of top-level objects, not as one vector;
			// readRegions reads them back one object at a time until the decoder runs out.
			xml=new File(directory,"regions.xml");
			xml.delete();
			FileOutputStream fos = new FileOutputStream(xml);
            XMLEncoder xenc = new XMLEncoder(
                        new BufferedOutputStream (
                        new FileOutputStream (xml)));
			xenc.setExceptionListener(el);

    		for(int i = 0; i < regions.size(); i++) {
				xenc.writeObject(regions.elementAt(i));  // write as we go along
        	    xenc.flush();
        	}

            xenc.close();
            fos.close();
		} finally {
			rw.writeLock().unlock();
		}
	}

	/**
	 * Accepts a serialized class name only if its element type is in package FACS, or is a class
	 * directly in java.lang or java.util. For "[LFACS.Region;", the brackets are stripped, then
	 * the "L...;" wrapper, leaving "FACS.Region", which passes. "java.util.concurrent.X" fails,
	 * because the patterns allow only letters after the package prefix.
	 */
	private static boolean isRegionClass(String name) {
		String n = name;
		while (n.startsWith("[")) n = n.substring(1);
		// A single letter left after stripping brackets is an array of a primitive type; it passes
		// only if that letter is one of the listed codes.
		if (n.length() == 1 && n.length() != name.length()) return "ZBCSIJFD".indexOf(n.charAt(0)) >= 0;
		if (n.length() != name.length()) {
			// Any other array element type must have the "L...;" object-descriptor form; otherwise
			// the name is rejected.
			if (!(n.startsWith("L") && n.endsWith(";"))) return false;
			n = n.substring(1, n.length() - 1);
		}
		return n.startsWith("FACS.")
			|| n.matches("java\\.lang\\.[A-Za-z]+")
			|| n.matches("java\\.util\\.[A-Za-z]+");
	}

	/**
	 * Linear search returning the first region with an equal name, or null when none matches.
	 * Every element must be a Region, or the cast throws.
	 */
	public Region getRegionByName(Vector regions, String name) {
		for (int j = 0; j < regions.size(); j++) {
			if(((Region)(regions.elementAt(j))).getName().equals(name)) return (Region)regions.elementAt(j);
		}
		return null;
	}

	/**
	 * Returns the file names whose gate arrays differ between the two regions, checked over the
	 * union of both regions' keys. Arrays.equals needs the same length and the same value at each
	 * position, and treats two nulls as equal.
	 */
	public HashSet getDifferences(Region one, Region two) {
		HashSet out = new HashSet();
		HashSet totalKeys = new HashSet(one.getValues().keySet());
		totalKeys.addAll(two.getValues().keySet());

		Iterator i = totalKeys.iterator();
		while(i.hasNext()) {
			String file = (String)i.next();

			double[] oneV = one.getVals(file);
			double[] twoV = two.getVals(file);

			if(! Arrays.equals(oneV,twoV)) {
				// different! add it to the list...
				out.add(file);
			}
		}
		return out;
	}
    
    /**
     * Reads each requested file, or takes it from dataCache, then gates the events, draws them,
     * and streams the picture as a JPEG with an exact Content-Length.
     */
    public void doPlot(HttpServletRequest request, HttpServletResponse response, File directory, File filedirectory) throws ServletException,java.io.IOException
    {
    	// Compensation defaults to on when "comp" is absent; any value other than "true" turns it
    	// off.
    	boolean comp; int nEvents = -1;
    	if(request.getParameter("comp") != null) {
    		if (request.getParameter("comp").equals("true")) {
    			comp = true;
    		} else comp = false;
    	} else comp = true;
		File xml = new File(directory, "comp.xml");
		// Without comp.xml in the directory, compensation is off whatever the request asked for.
		if (!xml.exists()) comp = false;
		if (request.getParameter("nevents") != null) {
			// -1 means no cap; readFile keeps all events in that case.
			nEvents = new Integer(request.getParameter("nevents")).intValue();
		}

        // Several files are separated by ';'. Each is drawn as its own data set, in list order.
        String[] files = request.getParameter("file").split(";");
        Vector fData = new Vector();
        for(int i = 0; i < files.length; i++) {
            // the file must lie within the data root
            if (!Headerlet.isInside(new File(ROOT, ""), new File(filedirectory, files[i]))) {
                // One file outside the root aborts the whole request with 403, even after other
                // files were already loaded.
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // get the data from the file
        	FCSFile hashkey = new FCSFile(new File(directory, files[i]), comp);
			// Same read-then-upgrade pattern as in doPost, with the cache checked again under the
			// write lock.
			rw.readLock().lock();
			FACSData fd = (FACSData)dataCache.get(hashkey);
            if (fd == null) {
				rw.readLock().unlock();
				rw.writeLock().lock();
				fd = (FACSData)dataCache.get(hashkey);
				if (fd == null) {
		            File f = new File(filedirectory,files[i]);
		            try {
		            	// The index passed is the count of files read so far, so it matches the
		            	// data set's position in fData even when an earlier file failed.
		            	fd = readFile(fData.size(), f, nEvents, comp, (double[][])compCache.get(directory));
		        	} catch (ReadException | RuntimeException re) {
		        		// A file that fails to parse is skipped. The write lock must be released
		        		// here, because continue bypasses the unlock calls below.
		        		re.printStackTrace();
		        		rw.writeLock().unlock();
		        	    continue;   // on to the next one
		        	}
		            dataCache.put(hashkey, fd);
				}
				rw.writeLock().unlock();
				rw.readLock().lock();
            }
            fData.add(fd);
			rw.readLock().unlock();
        }

        int param1, param2, mode;
        int resX, resY;
        
        // Column indexes into each file's parameters; a param2 of -1 makes paintPlot draw a
        // histogram of param1.
        param1 = new Integer(request.getParameter("param1")).intValue();
        param2 = new Integer(request.getParameter("param2")).intValue();

        mode = new Integer(request.getParameter("pmode")).intValue();

        if(mode == DENSITY || mode == CONTOUR || mode == SM_HIST || mode == HIST) {
            // contour plots, histograms, and density plots are
            // 256x256 plots

            // all other plots are 300x300 plots

            resX = 256;
            resY = 256;
        } else {
            resX = 300;
            resY = 300;
        }

        // Boolean parsing gives true only for "true", ignoring case; a missing parameter yields
        // false.
        boolean hSecondMax = new Boolean(request.getParameter("hSecondMax")).booleanValue();
        boolean smooth = false; if (request.getParameter("smooth") != null) smooth = new Boolean(request.getParameter("smooth")).booleanValue();
        boolean cShowOutliers = false;
        if (request.getParameter("outliers") != null) cShowOutliers = new Boolean(request.getParameter("outliers")).booleanValue();
        Color[] colors = null; // the colours chosen in the plot key, as RGB values
        if (request.getParameter("colors") != null) {
            String[] cs = request.getParameter("colors").split(",");
            colors = new Color[cs.length];
            // Each entry is a decimal packed RGB value; for example "16711680" (0xFF0000) becomes
            // red. paintPlot uses these only when their count equals the number of data sets
            // drawn.
            for (int i = 0; i < cs.length; i++) colors[i] = new Color(Integer.parseInt(cs[i]));
        }
        
        // The first line is skipped. Each further line is split at tabs, and its second field is
        // passed to fromWritable before its first.
        String[] gatesS = request.getParameter("gates").split("\n");
        Vector gates = new Vector();
        for(int i = 1; i < gatesS.length; i++) {
        	String[] pcs2 = gatesS[i].split("\t");
        	gates.add(Gate.fromWritable(pcs2[1], pcs2[0])); // this should be pretty safe if everything is working... but it's worth checking.
        }
        
        //MAKEGATES!
        gate((RVector)regionsCache.get(directory), fData, gates);

        // The image is encoded into memory first, so that the content length is known before any
        // bytes are sent.
        response.setContentType("image/jpeg");
        BufferedImage bi= new BufferedImage(resX,resY, java.awt.image.BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = (Graphics2D)(bi.getGraphics());
        paintPlot(g2, fData, param1, param2, mode, resX, resY, hSecondMax, cShowOutliers, smooth, colors);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bi, "jpg", baos);
        response.setContentLength(baos.size());
        BufferedOutputStream bos = new BufferedOutputStream(response.getOutputStream());
        bos.write(baos.toByteArray());      
        bos.close();
        baos.close();

        // gate replaced every element of fData with a new FACSData, so clearing data here affects
        // only those per-request copies, not the objects held in dataCache.
        for(int i = 0; i < fData.size(); i++) {
            FACSData fd = (FACSData)fData.elementAt(i);
            fd.data = null;
			fd = null;
        }
        fData = null;
        bi = null;

        // Only requests a collection; the JVM may ignore it.
        System.gc();
    }	

	/**
	 * Caches the directory's regions and its compensation matrix. The return value says whether
	 * comp.xml was read, and doPost does not use it.
	 */
	public boolean initialize(File directory) {

			// A missing regions.xml still caches an empty RVector, so the directory counts as
			// initialized and is not loaded again.
			regionsCache.put(directory, readRegions(new File(directory, "regions.xml")));

			File xml = new File(directory, "comp.xml");
			boolean comp = true;
			if (xml.exists()) {
				try {
					XMLDecoder d = new XMLDecoder(new BufferedInputStream(new FileInputStream(xml)));
					d.setExceptionListener(el);
					try {
	        			// A ClassCastException, for content that is not a double[][], falls into
	        			// the RuntimeException branch below, leaving compCache without an entry.
	        			double[][] c = (double[][])d.readObject();
						compCache.put(directory, c);
					} finally {
	        	    	    d.close();
        			}
				} catch (IOException | RuntimeException ioe) {
					ioe.printStackTrace();
					comp = false;
				}
			} else {
				comp = false;
			}
			return comp;
	}

	/**
	 * The regions stored one after another in regions.xml; none where it does not exist.
	 */
	public RVector readRegions(File xml) {
            // Stays empty when the file does not exist or cannot be opened.
            RVector regions = new RVector();
		    if (xml.exists()) {
                try {
                    XMLDecoder d = new XMLDecoder(new BufferedInputStream(new FileInputStream(xml)));
					d.setExceptionListener(el);
                    try {
                        // XMLDecoder.readObject throws ArrayIndexOutOfBoundsException once no
                        // objects remain; that exception ends the loop and closes the decoder.
                        while(true) {
                            regions.add((Region) d.readObject());
                        }
                    } catch (ArrayIndexOutOfBoundsException aioobe) {
                            d.close();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
			return regions;
	}

    /**
     * Re-reads comp.xml and reports whether it differs from the cached matrix, storing the fresh
     * copy either way. It returns true when no matrix was cached yet, when the two differ beyond
     * arraysEqual's tolerance, or when the file vanished after a matrix was cached. A read failure
     * returns false and leaves the cache as it was.
     */
    public boolean isNewCompMatrix(File directory) {
		File xml = new File(directory, "comp.xml");
	    double[][] c = (double[][])compCache.get(directory);
	    if (xml.exists()) {
            try {
                XMLDecoder d = new XMLDecoder(new BufferedInputStream(new FileInputStream(xml)));
				d.setExceptionListener(el);
				double[][] c1;
                try {
                    c1 = (double[][])d.readObject();
				} finally {
                    d.close();
				}
				boolean out;
				if (c == null) {
					out = true;
					
				} else {
					out = !arraysEqual(c,c1);
					
				}
				
				c = c1;
				compCache.put(directory, c);
                return out;
		   	} catch (IOException | RuntimeException ioe) {
               ioe.printStackTrace();
               return false;
			}
		} else {
			if (c == null) {
				return false;   // it doesn't exist - cache is fine
			} else {
				compCache.put(directory, null); // it has disappeared - clear cache
				return true;
			}
		}
	}
	
	/**
	 * Removes every dataCache entry whose FCSFile key reports lying in this directory, so those
	 * files are parsed again with the current matrix. Entries for other directories stay.
	 */
	public void clearCache(File directory) {
        // Completely clear because the compensation matrix changed
        // Dump anything in the cache relating to this directory.

        Enumeration files = dataCache.keys();
        while(files.hasMoreElements()) {
        	FCSFile temp = (FCSFile)files.nextElement();
        	if(temp.isInDirectory(directory)) dataCache.remove(temp);
        }  	
	}

    /**
     * Compares matrices with an absolute tolerance of 0.0005 per element; for example, 0.1 and
     * 0.1004 count as equal, while 0.1 and 0.1006 do not. Only the row count and the first row's
     * length are compared for shape.
     */
    public boolean arraysEqual(double[][] a, double[][] b) {
		double MAX_ERROR = 0.0005;
		if (a.length != b.length) return false;
		if (a[0].length != b[0].length) return false;
		
		for(int i = 0; i < a.length; i++) {
			for(int j = 0; j < a[i].length; j++) {
				double error = Math.abs(a[i][j] - b[i][j]);
				if(error > MAX_ERROR) return false;
			}
		}   		
		return true;
	}

	/**
	 * Parses one FCS file into integer event rows. It reads the fixed header offsets, locates and
	 * splits the TEXT section through FCSTools, checks byte order, data type and list mode, builds
	 * an FParameter per parameter, then maps the DATA section and reads up to nEvents events. Log
	 * display and compensation are applied per event. I/O and number errors become ReadException;
	 * other runtime exceptions propagate to the caller.
	 */
	public FACSData readFile(int dataIndex, File f, int nEvents, boolean comp, double[][] c) throws ReadException {
        try{
            FileInputStream fis = new FileInputStream(f);
            byte[] six = new byte[6];
            fis.read(six);
            String s = new String(six);
            // The first six bytes must be one of the three version strings; anything else is
            // rejected.
            if (s.equals("FCS1.0")||s.equals("FCS2.0")||s.equals("FCS3.0")){
                // proceed!
            }
            else throw new ReadException("File Format Unrecognized\n(says " + s + ")");            
            // After the 6-byte version and 4 spaces come four 8-byte ASCII offsets, so 42 bytes
            // have been consumed when the last offset is read; the skips below are relative to
            // that position.
            fis.skip(4);            // skip over spaces to offset bytes
            
            byte[] eight=new byte[8];
            fis.read(eight);
            int txtStart = getInt(eight);
            fis.read(eight);
            int txtEnd = getInt(eight);
            fis.read(eight);
            int datStart = getInt(eight); 
            fis.read(eight);
            int datEnd = getInt(eight);

            // Zero TEXT offsets cannot be recovered from anywhere else, so such files are refused.
            if ((txtStart == 0) || (txtEnd == 0)){
                throw new ReadException("FCS3.0 Long Files Unsupported If TEXT Section is long");
            }

            String txt;
            
            // A zero DATA start in the header means the DATA offsets live in the TEXT keywords, so
            // TEXT is read and scanned for them.
            if(datStart == 0) {  //we're going to have to parse the text section as well
                fis.skip(txtStart - 42);           
                byte[] text = new byte[txtEnd-txtStart+1];
                fis.read(text);
                txt = new String(text);

                // The first TEXT character is the keyword delimiter. A non-letter delimiter is
                // escaped before being used as a regex, so "|" becomes "\\|".
                String del = txt.substring(0,1);
                Matcher non = Pattern.compile("[^A-Za-z]").matcher(del);
                String del1 = del;

                if(non.find()) {
                    del1 = "\\" + del;
                }
                String list[] = txt.split(del1);

                int i;
                Pattern patBegin = Pattern.compile("BEGINDATA");
                Pattern patEnd = Pattern.compile("ENDDATA");
                
                for (i = 0; i < list.length; i++) {
                    // find() matches substrings, so a "$BEGINDATA" keyword is found, and the
                    // offset is taken from the element that follows it.
                    if(patBegin.matcher(list[i]).find()) {
                        datStart = (new Integer(list[i+1].trim())).intValue();
                    } else if(patEnd.matcher(list[i]).find()) {
                        datEnd = (new Integer(list[i + 1].trim())).intValue();
                    }
                }

                if ((datStart == 0) || (datEnd == 0)){
                    throw new ReadException("Error in FCS3 Long File Data Begin/End Keys");
                }     

            } else {
                if(txtStart < datStart) { // text is before data, so we're OK --
                                            //same procedure as for FCS2

                    fis.skip(txtStart - 42);
                    // Offsets are inclusive, hence the +1; for TEXT at 58..1000, 943 bytes are
                    // read after skipping 16 from position 42.
                    byte[] text = new byte[txtEnd-txtStart+1];
                    fis.read(text);
                    txt = new String(text);     // read in the text section
                } else {          // data is before text
            
                    // From position 42, skipping datEnd-41 lands at datEnd+1, and the next skip
                    // moves on to txtStart.
                    fis.skip(datEnd - 41);
                    fis.skip(txtStart - datEnd - 1);    //skip over data.
                    byte[] text = new byte[txtEnd-txtStart+1];
                    fis.read(text);
                    txt = new String(text);     // read in the text section
                }
            }

            int i;      // general purpose counter
			
			// ************************ read TEXT section ************************** //
			
			Hashtable info = FCSTools.readText(txt);
			
			// ******************* DOUBLECHECKS ************************* //
			// First, check byte order
            int byteorder; // 1 = 4,3,2,1
                          // 2 = 1,2,3,4
                          // 3 = 3,4,1,2
                          // no support for 2,1,4,3

            if (!info.containsKey("BYTEORD")) throw new ReadException("File Format Incorrect:\nno byte order specified");
            
            // Byte orders are mapped to codes 1 to 3 that FParameter.read receives; any other
            // order is refused.
            if(info.get("BYTEORD").equals("4,3,2,1")) byteorder = 1;
            else if(info.get("BYTEORD").equals("1,2,3,4")) byteorder = 2;
            else if(info.get("BYTEORD").equals("3,4,1,2")) byteorder = 3;
            else throw new ReadException("Unknown byte order -- file likely corrupted.");
            
            

            //now, check data type
            int datatype;  // 1 = integer
                           // 2 = floating point single
                           // 3 = floating point double
                           // 4 = ASCII
            if (!info.containsKey("DATATYPE")) throw new ReadException("File Format Incorrect:\nno data type specified");

            if(info.get("DATATYPE").equals("I")) datatype = 1;
            else if(info.get("DATATYPE").equals("F")) datatype = 2;
            else if(info.get("DATATYPE").equals("D")) datatype = 3;
            else if(info.get("DATATYPE").equals("A")) datatype = 4;
            else throw new ReadException("File Format Incorrect:\ndata type unrecognized");
            
            
            // now, check storage mode
            int mode; // 1 = list mode
            		  // 2 = correlated 2D data - not supported
            		  // 3 = uncorrelated 2D data - not supported
            if (!info.containsKey("MODE")) throw new ReadException("File Format Incorrect:\nstorage mode not specified");
            if(info.get("MODE").equals("L")) mode = 1;
            else if(info.get("MODE").equals("C")) mode = 2;
            else if(info.get("MODE").equals("U")) mode = 3;
            else throw new ReadException("File Format Incorrect:\nmode unrecognized");

            // Only list-mode storage is read; correlated and uncorrelated modes are recognized and
            // then refused here.
            if (mode != 1) throw new ReadException("Only list data supported.");
            // ************************ END DOUBLECHECKS ******************** //
            
            // now, create all the parameters
            if (!info.containsKey("PAR")) throw new ReadException("File Format Incorrect:\nparameters unspecified");
            Integer num = new Integer((String)info.get("PAR"));
            int nParam = num.intValue();
            FParameter[] params = new FParameter[nParam];
            int lenSum=0;       // total length of a single event (that is, sum of bytes in each param)

            double[] logscale = new double[params.length];
            double[] logscale2 = new double[params.length];

            // FCS parameter keywords are numbered from 1, while params is indexed from 0.
            for (i = 1; i <= params.length; i++) {
            	if (!info.containsKey("P"+i+"B")) throw new ReadException("File Format Incorrect:\nparameter " + i + " incomplete");
                num = new Integer((String)info.get("P"+i+"B"));
                int pb = num.intValue();
                // Widths must be whole bytes; for example, 16 bits becomes 2 bytes, and three such
                // parameters make 6 bytes per event in lenSum.
                if(pb % 8 != 0) throw new ReadException("Only byte-justified data supported");  // we only deal with byte-justified
                pb /= 8;
                lenSum += pb;

            	if (!info.containsKey("P"+i+"R")) throw new ReadException("File Format Incorrect:\nparameter " + i + " incomplete");
                num = new Integer((String)info.get("P"+i+"R"));
                int pr = num.intValue();

            	// A missing amplification keyword is treated as "0,0"; for example, "4,1" gives
            	// pe1 = 4 and pe2 = 1.0.
            	if (!info.containsKey("P"+i+"E")) info.put("P"+i+"E", "0,0");
                int comma = ((String)info.get("P"+i+"E")).indexOf(',');
                String Spe1 = ((String)info.get("P"+i+"E")).substring(0, comma);
                String Spe2 = ((String)info.get("P"+i+"E")).substring(comma+1);
                Double d = new Double(Spe1);
                int pe1 = d.intValue();
                d = new Double(Spe2);
                double pe2 = d.doubleValue();

                String ps;

				if(info.containsKey("P"+i+"S")) ps = (String)info.get("P"+i+"S");
                else ps = "";

                String pn;
                if(info.containsKey("P"+i+"N")) pn = (String)info.get("P"+i+"N");
                else pn = "P" + i;

            	params[i-1]=new FParameter(pb, pr, pe1, pe2, ps, pn);
            }
            
            // set all params to an equal max value, which is the max of all the original max values
            int paramRange = 0;

            // Every parameter is given the largest range so all axes share one scale; ranges 1024
            // and 262144 both become 262144.
            for(i = 0; i < params.length; i++) {
                if(params[i].range > paramRange) {
                    paramRange = params[i].range;
                }
            }
            
            for(i = 0; i < params.length; i++) {
                params[i].range = paramRange;
            }  

            // check to see which ones should be displayed on a log scale.
            for(i = 0; i < params.length; i++) {
                // A display keyword of "log" marks the parameter for log display with amp1 set to
                // ceil(log10(range)); for range 262144 that is 6 decades.
                if (info.containsKey("P"+(i+1)+"DISPLAY")) {
                    String islog = (String) info.get("P"+(i+1)+"DISPLAY");
                    if(islog.equalsIgnoreCase("log")) { 
                        params[i].log = true;
                        params[i].amp1 = (int)Math.ceil(Math.log10(params[i].range));
                    }
                }
                // For a value log-scaled here, logscale spreads the decades over the full range:
                // 262144 / 6 ≈ 43690.7, so a reading of 1000 maps to 3 × 43690.7 ≈ 131072.
                if ((params[i].isLog!=true) && (params[i].log == true)) {
                    // auto-logscale the rest as well...
                    // calculate this log scale factor...
                    logscale[i] = params[i].range / Math.ceil(Math.log10(params[i].range));
                    logscale2[i] = logscale[i];
                } else if (params[i].isLog == true) {
                    // For a parameter whose isLog flag is set, logscale turns a channel into
                    // decades with amp1 as the parameter holds it; with amp1 4 and range 1024,
                    // channel 512 gives 10^2 = 100 in linear units.
                    logscale[i] = ((double)params[i].amp1) / ((double)params[i].range);
                    logscale2[i] = params[i].range / Math.ceil(Math.log10(params[i].range));
                }
            }

			int calcDataLen = 0;
			for(int p = 0; p < params.length; p++) {
				calcDataLen += params[p].len;
			}

			// A missing TOT keyword makes parseInt throw NumberFormatException, which is reported
			// as a corrupted file.
			calcDataLen = calcDataLen * Integer.parseInt((String)info.get("TOT"));

			// When the stated DATA segment is shorter than TOT events need, datEnd is extended as
			// long as the file is long enough to hold them; otherwise the file is refused.
			if(datEnd + 1 - datStart < calcDataLen) {
				if (datStart + calcDataLen > f.length()) throw new ReadException("File size does not match expected value!");
				datEnd = datStart + calcDataLen - 1;
			}

            // read in the data - map it for speed
            FileChannel fc = fis.getChannel();

            MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, datStart, datEnd - datStart + 1);
            ByteBuffer bb = mbb.asReadOnlyBuffer();
            
            // Events are counted from the segment length; for example, 60000 bytes at 6 bytes per
            // event give 10000 events, and a nevents of 500 cuts that to 500.
            int nCells = (datEnd + 1 - datStart)/lenSum;
            if(nEvents != -1 && nEvents < nCells) {
            	nCells = nEvents;
        	}            
            int cells[][] = new int[nCells][nParam];
            
            i = 0;

			double[] lin;
            // Reading also stops if the buffer runs out first; rows never reached stay all zero
            // from the array allocation.
            while (bb.hasRemaining() && i < nCells) {
                cells[i] = new int[nParam];
				lin = new double[nParam];
                    // from byteBuffer to linear array - hoping there's no
                    // overhead in creating the references, etc.
                    for(int j = 0; j < nParam; j++) {
                        cells[i][j] = params[j].read(bb, byteorder, datatype);

						// puts it on a log scale
                    	if ((params[j].isLog!=true) && (params[j].log == true)) { 
                        	// lin keeps the linear reading for compensation, while cells holds the
                        	// value actually plotted.
                        	lin[j] = cells[i][j];
                        	cells[i][j] = (int)(Math.log10(cells[i][j]) * logscale[j]);
                    	} else if (params[j].isLog == true) {
							// these log values are log base 10
                    		lin[j] = Math.pow(10, cells[i][j] * logscale[j]); // return to linear...
                    	} else { // no log on this one.
							lin[j] = cells[i][j]; // doesn't matter.
						}

                    }
                    // The matrix acts on linear values; log-displayed parameters are then
                    // re-logged with logscale2, and a non-positive compensated value is stored as
                    // 0.
                    if (comp) {
						lin = multiply(c, lin);

						for(int p = 0; p < params.length; p++) {
	            	   		// log scale these after matrix multiplication...
    	                	if (((params[p].isLog!=true) && (params[p].log == true)) || params[p].isLog == true) {  // if it's going to be logged
        	                	if (lin[p] <= 0) {
            	               		cells[i][p] = 0;
            		           	} else cells[i][p] = (int)(Math.log10(lin[p]) * logscale2[p]);
	        	            } else { // not a logged value...
	            	            cells[i][p] = (int)lin[p];
	            	        }
						}
                    }
                i++;
            }
            fis.close();
            
            // dataIndex ties the result to its position among the files of one request.
            return new FACSData(dataIndex, f, null, info, params, cells, comp);
        } catch (IOException ioe) {
        	throw new ReadException(ioe.toString());
        } catch (NumberFormatException nfe) {
        	nfe.printStackTrace();
        	throw new ReadException("File Corrupted - numbers unreadable");
        }
    }

	/**
	 * Returns the matrix-vector product, row i times cell for each output i; for
	 * [[1,-0.1],[-0.2,1]] and [100,50] that is [95,30]. If the matrix's width differs from the
	 * vector's length, the input is returned unchanged.
	 */
	public double[] multiply(double[][] comp, double[] cell) {
		if(comp[0].length != cell.length) return cell;

		double[] out = new double[cell.length];

		for(int i = 0; i < cell.length; i++) {
			out[i] = dotProd(comp[i], cell);
		}

		return out;
	}

	/**
	 * Sums over one's length, so two must be at least that long.
	 */
	public double dotProd(double[] one, double[] two) {
		double out = 0;
		for(int i = 0; i < one.length; i++) {
			out += one[i] * two[i];
		}

		return out;
	}

    /**
     * Parses an ASCII decimal field after trimming its padding; "     256" gives 256, and a blank
     * field throws NumberFormatException.
     */
    public int getInt (byte[] b) throws NumberFormatException {
        String s=new String (b);
        Integer i= new Integer(s.trim());
        return (i).intValue();
    }	
    
	/**
	 * Fills the image white, then draws each data set whose parameter count matches the first
	 * set's, in its own colour. Histogram, density and contour modes first turn the events into
	 * binned points in grid units. Density and contour modes stop after the first data set.
	 */
	public void paintPlot(java.awt.Graphics2D g2, Vector fGated, int param1, int param2, int mode, int resX, int resY, boolean hSecondMax, boolean cShowOutliers, boolean smooth, Color[] chosen){
        int [][][] data = new int[fGated.size()][][];
        FParameter[][] params = new FParameter[fGated.size()][];

		for(int i = 0; i < fGated.size(); i++) {
			data[i] = ((FACSData)fGated.elementAt(i)).data;
			params[i] = ((FACSData)fGated.elementAt(i)).params;
		}

        Color[] colors = new Color[fGated.size()];
		// Default colours are black for the first set and evenly spaced hues for the rest; for
		// three sets that is black, then hues 1/3 and 2/3.
		colors[0] = Color.black;
		for(int i = 1; i < fGated.size(); i++) {
			colors[i] = Color.getHSBColor((float)i / (float)(fGated.size()), 1f, 1f);
		} 
		if (chosen != null && chosen.length == colors.length) colors = chosen;
        
        g2.setColor(Color.white);
        g2.fillRect(0,0,resX,resY);

        // if param2 is -1, then it's a histogram.

		int p1 = param1, p2 = param2; // a histogram below replaces them with its own columns
		// param1 and param2 are reset on each pass because histogram, density and contour setup
		// switch them to the binned arrays' columns 0 and 1.
		for(int d = 0; d < data.length; d++) {
			param1 = p1; param2 = p2; // every data set starts from the requested parameters
			if(params[d].length != params[0].length) continue;  //data not compatible
            // density and contour plots only show the first data set
            if((mode != DOTPLOT && mode != HIST && mode != SM_HIST) && d > 0) break;

			int[][] pts = data[d];

        // Axis maxima come from the first data set's parameters, which readFile made equal for all
        // columns of a file.
        float max1 = params[0][param1].range;   // if it is a histogram, this is the max x value
        float max2; // max y, if applicable

        if(param2 != -1) {
            max2 = params[0][param2].range;
        } else {
            // The histogram becomes resX rows of (bin, count), so x runs to resX and y to the
            // largest count from getMax.
            pts = genHistogram(data[d], param1, params, resX);
            max2 = getMax(pts, hSecondMax);
            param1 = 0;
            param2 = 1; // use the new 2-d array thing... of the smoothed histogram
            max1 = resX;
        }

        int[][] twoHist = null; // used by 2D density and contour plots.
        int dMax = 0;   // must declare outside

        if (mode == DENSITY || mode == CONTOUR) {
            twoHist = gen2DHist(params, param1, param2, data[d], resX, 1);  // get 2d histogram at same res
            dMax = get2DMax(twoHist);
            
			if(mode == CONTOUR) {
                // get contour level values... (or rather, a few values...)
                // increase each level by 3 -- based on log base 3

                int nLevels = (int)(Math.log((double)dMax) / Math.log(3.0)) + 1;
                int[] levels = new int[nLevels];

                for(int i = 0; i < nLevels; i++) {
                    levels[i] = (int)Math.pow(3, i);
                }
                
                pts = ContourPlotter.getContourPoints(twoHist, levels, cShowOutliers);
			} else if(mode == DENSITY) {
				if (smooth) twoHist = ContourPlotter.blur(twoHist);
				
			    // A null pts marks density mode, where the loop below visits every grid cell
			    // instead of a point list.
			    pts = null;
			}
            param1 = 0;
            param2 = 1; // switch to that
            max1 = resX;
            max2 = resY;
        }

        g2.setColor(colors[d]);

        float lastX = 0, lastY = 0;
        int n_pts = 0;

        if (pts == null) { //density
            n_pts = resX * resY;
        } else if(mode == CONTOUR) {
			n_pts = pts.length;
		} else {
			n_pts = pts.length;
        }
        
        for(int i = 0; i < n_pts; i++) {
            int x_pos, y_pos;

            if (pts == null) {
                // The cell index splits into x = i % resY and y = i / resY; density grids are
                // square, so either dimension works.
                x_pos = (i % resY);
                y_pos = (i - x_pos) / resY;
            } else {
                x_pos = pts[i][param1];
                y_pos = pts[i][param2];
            }
                
            // Scales grid or data units to pixels. y is flipped so 0 lands at the bottom row and
            // max2 at the top.
            float x = ((float)x_pos / max1) * resX;
            // graphics org is 0,0 = top left so so invert y axis
            float y = ((max2 - y_pos)/ max2) * resY;

			if(mode == DOTPLOT) {
				g2.draw(new Line2D.Float(x, y, x, y));
			} else if (mode == HIST) {
				g2.draw(new Line2D.Float(lastX, lastY, x, y));
				lastX = x; lastY = y;
			} else if (mode == SM_HIST) {
				g2.draw(new Line2D.Float(lastX, lastY, x, y));
				lastX = x; lastY = y;
				// At resX 256, this adds 4 to i, so only every fifth bin is joined.
				i += resX / 64; // speed up - skip some points
			} else if (mode == DENSITY) {
				int den = twoHist[x_pos][y_pos];

				if(den != 0) {
					// Counts at or above dMax are capped at ratio 1; dMax leaves out the border
					// cells, so a border cell can exceed it.
					float ratio = (den < dMax) ? (float)(den) / dMax : 1;
					Color c = Color.getHSBColor(.375f + ratio, 1.0f, 1.0f);
					g2.setColor(c);
					g2.draw(new Line2D.Float(x,y,x,y));
				}
			} else if (mode == CONTOUR) {
				g2.draw(new Line2D.Float(x, y, x, y));
			}
        }
		}
	}
    
    /**
     * Counts events of one column into resX equal bins of width range/resX; with range 1024 and
     * resX 256, the width is 4, so a value of 10 falls in bin 2. Values outside the range, as
     * compensation can produce, are clamped into the first or last bin.
     */
    public  int[][] genHistogram(int[][] data, int param, FParameter[][] params, int resX) {
        int i, val1; 	//looping parameter
        
        int[][] h = new int[resX][2];
        int smooth = params[0][param].range / resX;

        for(i = 0; i < resX; i++) {
            h[i][0] = i;		//real x value
            h[i][1] = 0;
        }

        for(i = 0; i < data.length; i++) {    // look in events.
            val1 = data[i][param] / smooth;
            if(val1 < 0) val1 = 0;
            if(val1 >= resX) val1 = resX - 1;	   // values at or above the range, as after compensation
            h[val1][1]++;
        }
        
        return h;
    }

    /**
     * With hSecondMax, the five bins at each end are left out, so a pile-up of clamped or
     * saturated events does not set the y scale.
     */
    public int getMax(int[][] data, boolean hSecondMax) {
        int i;
        int max = 0;
        int start = 0;
        if (hSecondMax) start += 5;
        int end = data.length;
        if (hSecondMax) end -= 5;        
        
        for(i = start; i < end; i++) {
            if(data[i][1] > max) max = data[i][1];
        }
        return max;
    }    


    // experimental - densityPlot

    public int[][] ones(FParameter[][] params, int param1, int param2, int smooth) {
        // Lists every grid cell pair; with range 1024 and a smooth of 4, that is 256 × 256 = 65536
        // rows of (i, j).
        int[][] a = new int[params[0][param1].range / smooth * params[0][param2].range / smooth][2];

        int n = 0;

        for(int i = 0; i < (params[0][param1].range/smooth); i++) {
            for(int j = 0; j < (params[0][param2].range / smooth); j++) {
                a[n][0] = i;    // pos 1
                a[n][1] = j;    // pos 2
                n++;
            }
        }
        return a;
    }

    /**
     * Bins two columns into a res × res count grid, with smooth2 × smooth2 cells per event;
     * paintPlot passes 1, giving one cell per event.
     */
    public int[][] gen2DHist(FParameter[][] params, int param1, int param2, int[][] data, int res, int smooth2) {
        int smooth_x = params[0][param1].range / res;
        int smooth_y = params[0][param2].range / res; 

        int[][] h = new int[res][res];
        for(int i = 0; i < res ; i++) {
            for(int j = 0; j < res; j++) {
                h[i][j] = 0;
            }
        }
				                    
        for(int i = 0; i < data.length; i++) {
            // Cell indexes are clamped into res/smooth2 blocks, so the block written below stays
            // inside the grid when res is a multiple of smooth2.
            int val1 = (data[i][param1] / smooth_x) * 1 /smooth2;
            if (val1 < 0) val1 = 0;
            if (val1 >= res / smooth2) val1 = res / smooth2 - 1; // at or above the range, as after compensation
            int val2 = (data[i][param2] / smooth_y) * 1 / smooth2;
            if(val2 < 0) val2 = 0;
            if (val2 >= res / smooth2) val2 = res / smooth2 - 1;

            
            for(int j = 0; j < smooth2; j++) {
                for(int k = 0; k < smooth2; k++) {
                    h[val1 * smooth2 + j][val2 * smooth2 + k]++;
                }
            }
        }
            
        return h;
    }

    /**
     * Skips a five-cell border on every side, so edge pile-ups from clamped values do not set the
     * colour and contour scale; a grid of 10 or fewer rows returns 0.
     */
    public int get2DMax(int[][] data) {
        int max = 0;
        int border = 5;

        for(int i = border; i < data.length - border ; i++) {
            for(int j = border; j < data[i].length - border; j++) {
                if(data[i][j] > max) max = data[i][j];
            }
        }

        return max;
    }

	/**
	 * Replaces each data set in fData with a copy holding only the events that lie inside every
	 * gate applying to that file. A gate applies when its data list names the file.
	 */
	public void gate(RVector regions, Vector fData, Vector gates) {
		for(int d = 0; d < fData.size(); d++) {
			Vector shapes = new Vector();
			Vector params = new Vector();
			FACSData f = (FACSData)fData.elementAt(d);
			// get all the shapes and parameters out
			for(int i = 0; i < gates.size(); i++) {
				Gate g = (Gate)gates.elementAt(i);
				// g.region indexes the regions vector. The file's value array holds the shape code
				// in element 0, the x and y column indexes in elements 1 and 2, and coordinates
				// from element 3 on.
				double[] gate = ((Region)regions.elementAt(g.region)).getVals(f.filename);
                
                Shape s = null;
                
                // For a gate that does not list this file, the shape stays null and is skipped in
                // the event loop.
                if(PlotServlet.arrayContains(g.data, f.filename)) {
					s = getShape(gate, f.params);
                }
                
                shapes.add(s);
                double[] gparams = {gate[1], gate[2]};
				params.add(gparams);
			}

			// shapes gets one entry per gate, nulls included, so this branch runs only when no
			// gates were sent; the data set is still replaced by an equal copy.
			if(shapes.size() == 0) {
				fData.setElementAt(new FACSData(f.index, f.f, f.name, f.text, f.params, f.data, f.comp), d); 
				continue;
			} // no gates to check...

			Vector filtered = new Vector();
			for(int i = 0; i < f.data.length; i++) {
				boolean okay = true;
				for(int g = 0; g < shapes.size(); g++) {
					Shape s  = (Shape)shapes.elementAt(g);
					double[] gparams = (double[])params.elementAt(g);
					
					if(s == null) continue; // not included in this file
					
					// a 1D range has no second parameter (-1); its shape spans every y from 0
					double y = (gparams[1] < 0) ? 0 : f.data[i][(int)gparams[1]];
					// A y column index below 0 means a 1D range gate, tested at y = 0, which its
					// band covers.
					if(! s.contains(f.data[i][(int)gparams[0]], y)) {
						okay = false;
						break;
					}
				}

				if(okay) {
					filtered.add(f.data[i]);
				}
			}
			// Kept rows are the same int arrays as the source rows, not copies.
			fData.setElementAt(new FACSData(f.index, f.f, f.name, f.text, f.params, makeArray(filtered, f.params.length), f.comp) , d); // reset it
		} 
	}

	public static boolean arrayContains(String[] array, String item) {
		for(int i = 0; i < array.length; i++) {
			if(array[i].equals(item)) return true;
		}
		return false;
	}

	/**
	 * The preallocated rows are replaced by the vector's own arrays, so out shares rows with the
	 * vector.
	 */
	public int[][] makeArray(Vector in, int nParams) {
		int[][] out = new int[in.size()][nParams];
		for(int i = 0; i < in.size(); i++) {
			out[i] = (int[])in.elementAt(i);
		}
		return out;
	}

	/**
	 * Every element must be an Integer, or the cast throws.
	 */
	public static int[] makeArray(Vector in) {
		int[] out = new int[in.size()];
		for(int i = 0; i < in.size(); i++) {
			out[i] = ((Integer)in.elementAt(i)).intValue();
		}
		return out;
	}

    /**
     * Builds the drawing-space shape for one gate array. RECT reads x, y, width and height from
     * elements 3 to 6. POLY reads x,y pairs from element 3 on, truncated to int; a length of 9
     * gives 3 vertices. Any other code gives null.
     */
    public Shape getShape(double[]  gate, FParameter[] params) {
        Shape s = null;

        if((int)gate[0] == RECT) {
            s = new Rectangle2D.Double(gate[3], gate[4], gate[5], gate[6]);
        }
        else if((int)gate[0] == ELLIPSE) {
        	// The ellipse is built with its left edge on x = 0 and centred on y = 0. After the
        	// transform, it rotates by -gate[7] about its left-middle point, placed at (gate[3],
        	// gate[4] + gate[6]/2). For gate[4] = 50 and height 20, that point is at y = 60 and
        	// the unrotated ellipse spans y 50 to 70.
        	Ellipse2D.Double el = new Ellipse2D.Double(0d, -gate[6]/2, gate[5], gate[6]);
        	AffineTransform atEl = AffineTransform.getTranslateInstance (gate[3], gate[4]+gate[6]/2);
        	atEl.rotate(-gate[7]);
        	s = atEl.createTransformedShape(el);        	        }
        else if((int)gate[0] == RANGE) {
            // The slope of the segment from (gate[3], gate[4]) to (gate[5], gate[6]) chooses the
            // band. A segment within ±36° of horizontal, or a gate with no y column, gives a
            // vertical band of full height between the two x values; otherwise the band is
            // horizontal. A zero x difference makes atan return ±π/2, which gives the horizontal
            // band.
            double theta = Math.atan((gate[6] - gate[4]) / (gate[5] - gate[3]));
            if(theta < Math.PI / 5d && theta > - Math.PI/5d || gate[2] == -1) {
                // vertical line... problems with atan.
                s = new Rectangle2D.Double(gate[3], 0d, gate[5] - gate[3], params[(int)gate[1]].range);
            } else {
                s = new Rectangle2D.Double(0d, gate[6], params[(int)gate[2]].range, gate[4] - gate[6]);
            }
        }
        else if((int)gate[0] == POLY) {
            int[] xp = new int[(gate.length - 3) / 2];
            int[] yp = new int[(gate.length - 3) / 2];
            int n = 0;
            for(int p = 3; p < gate.length; p++) {
                xp[n] = (int)gate[p]; p++;
                yp[n] = (int)gate[p];
                n++;
            }
            // Polygon.contains uses the even-odd rule, so in a self-crossing outline the doubly
            // covered areas count as outside.
            s = new Polygon(xp, yp, (gate.length - 3)/2);
        }
        
        return s;
    }
}
