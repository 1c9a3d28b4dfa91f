package FACS.Upload;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UploadServlet extends HttpServlet {

	Hashtable hpass;
	private static String ROOT;

	// locate the data root and load the known users
	public UploadServlet() {
		try {
			Context c = new InitialContext();
			ROOT = (String) c.lookup("java:comp/env/fcsroot");
		} catch (NamingException ne) {
			ne.printStackTrace();
			ROOT = "";
		}
		readPass();
	}

	/**
	 * Load known users and passwords (tab separated) from pass.txt
	 */
	public void readPass() {
		// filled aside, so that a request never sees a half-read table
		Hashtable h = new Hashtable();
		try {
			RandomAccessFile raf = new RandomAccessFile(new File(ROOT, "pass.txt"), "r");
			try {
				String line = "";
				while ((line = raf.readLine()) != null) {
					String[] pair = line.split("\t");
					h.put(pair[0], pair[1]);
				}
			} finally {
				raf.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		hpass = h;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * Handle the file transfers from the applet
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// check username and password against pass.txt, read again for users added since
		readPass();
		String user = request.getParameter("user");
		if (!hpass.containsKey(user) || !hpass.get(user).equals(request.getParameter("pass"))) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// location to write file
		File d = new File(ROOT, user);
		File f = new File(d, request.getParameter("expt"));
		// experiment must be a direct subdirectory of the user's directory
		if (!d.getCanonicalFile().equals(f.getCanonicalFile().getParentFile())) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		if (!f.exists() && !f.mkdir()) {
			System.out.println("error - cannot make directory " + f.getName());
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		f = new File(f, request.getParameter("file"));
		// file must lie directly inside the experiment directory
		if (!d.getCanonicalFile().equals(f.getCanonicalFile().getParentFile().getParentFile())) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// don't overwrite or save files with same name
		if (f.exists()) {
			listDirectory(d, response);
			return;
		}

		// save file; transfer in 64kb buffer
		int l = 0, written = 0, total = new Integer(request.getParameter("size")).intValue();
		BufferedInputStream bis = new BufferedInputStream(request.getInputStream(), 65536);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f), 65536);
		byte b[] = new byte[65536];
		try {
			// read blocks until something is available; -1 means the client stopped sending
			while (written < total && (l = bis.read(b)) != -1) {
				bos.write(b, 0, l);
				written += l;
			}
		} finally {
			bos.close();
			// keep no part of a file that did not come whole
			if (written < total) {
				f.delete();
			}
		}
		if (written < total) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// list the user's experiments and files
		listDirectory(d, response);
	}

	/**
	 * Send the experiments of a user directory and their files to the client
	 * as a serialized table (experiment name to tab separated file names).
	 */
	private void listDirectory(File d, HttpServletResponse response) throws IOException {
		// create hashtable with experiments and files
		Hashtable dirs = new Hashtable();
		String[] expts = d.list();
		for (int i = 0; i < expts.length; i++) {
			String contents = "";
			File expt = new File(d, expts[i]);
			String[] files = expt.list();
			for (int j = 0; j < files.length; j++) {
				contents += files[j] + "\t";
			}
			dirs.put(expts[i], contents);
		}

		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(response.getOutputStream()));
		try {
			oos.writeObject(dirs);
			oos.flush();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return;
		}
		oos.close();
	}
}
