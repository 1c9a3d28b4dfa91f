package FACS;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Vector;

/**
 * Reads the XMLEncoder files of an experiment directory.
 */
public class XMLFiles {

	/**
	 * Returns the directory, relative to ROOT, that holds the experiment's data files: the one
	 * named in the experiment's link.xml, or dir itself where there is no link.
	 */
	public static String getFileLink(String ROOT, String dir) {
		File xml = new File(new File(ROOT, dir), "link.xml");
		try {
			XMLDecoder d = new XMLDecoder(new BufferedInputStream(new FileInputStream(xml)));
			d.setExceptionListener(new StackTraceExceptionListener());
			try {
				return (String) d.readObject();
			} finally {
				d.close();
			}
		} catch (FileNotFoundException fnfe) {
			return dir;
		}
	}

	/**
	 * Returns the Population objects stored one after another in the directory's
	 * populations.xml; an empty Vector where there is none.
	 */
	public static Vector getPopulations(String ROOT, String dir) {
		Vector pops = new Vector();
		File xml = new File(new File(ROOT, dir), "populations.xml");
		try {
			XMLDecoder d = new XMLDecoder(new BufferedInputStream(new FileInputStream(xml)));
			d.setExceptionListener(new StackTraceExceptionListener());
			try {
				while (true)
					pops.add((Population) d.readObject());
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				d.close();
			}
		} catch (FileNotFoundException fnfe) {
		}
		return pops;
	}
}
