/*
 * Serves the regions stored in a directory's regions.xml as one serialized RVector. The directory
 * parameter is resolved under the fcsroot path from JNDI and refused with 403 if its canonical
 * path leads outside it. getRegions decodes each Region in the file and returns an empty vector
 * when the file does not exist.
 */
package FACS.Plot;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Regionlet extends HttpServlet {
	private static String ROOT;
	
	public Regionlet(){
		try{
			Context c = new InitialContext();
			ROOT = (String) c.lookup("java:comp/env/fcsroot");
		}catch (NamingException ne){
			ne.printStackTrace();
			ROOT = "";
		}
	}

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    	throws ServletException, IOException
	{
		doPost(request, response);
	}
    	
    public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{	
    	File directory = new File(ROOT, request.getParameter("directory"));
    	if (!isInside(new File(ROOT, ""), directory)){
    		response.sendError(HttpServletResponse.SC_FORBIDDEN);
    		return;
    	}
		File xml = new File(directory,"regions.xml");
		
		RVector regions = getRegions(xml);
		
		ObjectOutputStream oos = new ObjectOutputStream(
									new BufferedOutputStream(response.getOutputStream()));
		try{
			oos.writeObject(regions);
			oos.flush();
		}catch (IOException ioe){
			ioe.printStackTrace();
			return;
		}
		// Closing also closes the response stream; after a failed write the method has already
		// returned.
		oos.close();
	}
	
	/**
	 * XMLDecoder.readObject throws ArrayIndexOutOfBoundsException once no objects remain, which
	 * ends the loop. An element that is not a Region throws ClassCastException out of the method.
	 */
	public RVector getRegions(File xml) {
		
		RVector out = new RVector();
		
		try{
			XMLDecoder decoder = new XMLDecoder (
									new BufferedInputStream( 
										new FileInputStream(xml)));
			decoder.setExceptionListener(el);
				

			// reads regions until the decoder runs out of objects
			try{
				while (true)
					out.add((Region)decoder.readObject());
			}catch (ArrayIndexOutOfBoundsException aioobe){
				decoder.close();
			}
		
		}catch (FileNotFoundException e){
		}
		
		return out;
	}
	
	/**
	 * Same check as Headerlet.isInside: the appended separator stops a sibling directory that
	 * shares the root's name prefix from passing.
	 */
	private static boolean isInside(File base, File f) throws IOException {
		String b = base.getCanonicalPath();
		if (!b.endsWith(File.separator)) b += File.separator;
		return (f.getCanonicalPath() + File.separator).startsWith(b);
	}
	
	/**
	 * Prints each error the decoder reports.
	 */
	public static final ExceptionListener el = new ExceptionListener(){
		public void exceptionThrown(Exception e){
			e.printStackTrace();
		}
	};
}
