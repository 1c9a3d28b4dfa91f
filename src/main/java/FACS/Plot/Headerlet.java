/*
 * Serves the parsed header of one FCS file as a serialized FACSData object with that file's
 * annotations attached. Both the directory and file parameters are resolved under the fcsroot
 * path, and either is refused with 403 if it leads outside it. Annotations come from each
 * directory's annos.xml, which initialize decodes. They are kept in the shared annosCache keyed by
 * directory and guarded by the read-write lock rw. A cached entry is reloaded once annos.xml's
 * modification time passes its stored annosModified value.
 */
package FACS.Plot;

import FACS.FACSData;
import FACS.FCSTools;
import FACS.Plot.PlotServlet.TimedConcurrentHashMap;
import FACS.XMLFiles;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Headerlet extends HttpServlet {
	/**
	 * Read from JNDI on each construction; set to empty when the lookup fails.
	 */
	private static String ROOT;
	private static ReentrantReadWriteLock rw = new ReentrantReadWriteLock();
	public static TimedConcurrentHashMap annosCache;
	
	public Headerlet(){
		try{
			Context c = new InitialContext();
			ROOT = (String) c.lookup("java:comp/env/fcsroot");
		}catch (NamingException ne){
			ne.printStackTrace();
			ROOT = "";
		}
		
		// Each new instance replaces the static cache with a fresh one.
		annosCache = new TimedConcurrentHashMap(20);
	}

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    	throws ServletException, IOException
	{
		doPost(request, response);
	}
    	
    public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{	
    	File base = new File(ROOT, "");
    	File directory = new File(ROOT, request.getParameter("directory"));
    	if (!isInside(base, directory)){
    		response.sendError(HttpServletResponse.SC_FORBIDDEN);
    		return;
    	}
    	File filedirectory = new File(ROOT, XMLFiles.getFileLink(ROOT, request.getParameter("directory")));

    	Hashtable annos;
    	
    	// A ReentrantReadWriteLock cannot upgrade a read lock, so the read lock is dropped before
    	// the write lock is taken. The cache is checked again because another thread may have
    	// loaded it in between, and the read lock is retaken so the unlock below stays balanced.
    	rw.readLock().lock();

    	if ((annos = (Hashtable)annosCache.get(directory)) == null){
    		rw.readLock().unlock();
    		rw.writeLock().lock();
    		try{
    			if ((annos = (Hashtable)annosCache.get(directory)) == null){
    				annos = initialize(directory);
    				annosCache.put(directory, annos);
    			}
    		}finally{
    			rw.writeLock().unlock();
    		}
    		rw.readLock().lock();
    	}else if (wasModified(directory, (Long)annos.get("annosModified"))){
    		rw.readLock().unlock();
    		rw.writeLock().lock();
    		try{
    			annos = initialize(directory);
    			annosCache.put(directory, annos);
    		}finally{
    			rw.writeLock().unlock();
    		}
    		rw.readLock().lock();
    	}
    	rw.readLock().unlock();
    	
    	// The file is resolved under the directory returned by XMLFiles.getFileLink, but checked
    	// against the root just as the directory was.
    	File f = new File(filedirectory, request.getParameter("file"));
    	if (!isInside(base, f)){
    		response.sendError(HttpServletResponse.SC_FORBIDDEN);
    		return;
    	}
    	byte[] header = FCSTools.getFCSHeader(f);
    	
    	FACSData fd = FCSTools.readHeader(0, request.getParameter("file"), header);
    	// annos maps file names to their annotation tables; a name with no entry gives null.
    	fd.setAnnotations((Hashtable)annos.get(fd.filename));
    	
    	ObjectOutputStream oos = new ObjectOutputStream(
				 						new BufferedOutputStream(response.getOutputStream()));

    	try{
	    	oos.writeObject(fd);
        	oos.flush();
    	}catch (IOException ioe){
    		ioe.printStackTrace();
    	}
	}
	
	/**
	 * A missing annos.xml gives an empty table with annosModified 0, since File.lastModified
	 * returns 0 for a missing file. wasModified therefore reports a change only once the file
	 * appears.
	 */
	public Hashtable initialize(File directory) {
		
		Hashtable annos = new Hashtable();
		
		File xml = new File(directory,"annos.xml");
		
		try{
			XMLDecoder decoder = new XMLDecoder (
									new BufferedInputStream( 
										new FileInputStream(xml)));
			decoder.setExceptionListener(el);
			
			try{
				annos = (Hashtable)decoder.readObject();
				annos.put("annosModified", new Long(xml.lastModified()));
			}finally{
				decoder.close();
			}
		}catch (FileNotFoundException e){
			annos.put("annosModified", new Long(xml.lastModified()));
		}
		
		return annos;
	}
	
	/**
	 * The separator appended to both paths stops a sibling such as /data/fcs2 from matching the
	 * base /data/fcs, while the base itself still counts as inside.
	 */
	public static boolean isInside(File base, File f) throws IOException {
		String b = base.getCanonicalPath();
		if (!b.endsWith(File.separator)) b += File.separator;
		return (f.getCanonicalPath() + File.separator).startsWith(b);
	}
	
	/**
	 * Returns true if annos.xml was modified after the annosModified parameter
	 */
	public boolean wasModified(File directory, long annosModified) {
		File xml = new File(directory,"annos.xml");
		
		if ( annosModified < xml.lastModified()) return true;
		return false;
	}
	
	/**
	 * Prints each error that XMLDecoder reports while decoding.
	 */
	public static final ExceptionListener el = new ExceptionListener(){
		public void exceptionThrown(Exception e){
			e.printStackTrace();
		}
	};
}
