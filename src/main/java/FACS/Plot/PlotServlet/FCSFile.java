/*
 * Pairs a file with a comp flag, and bases equality and hashing on both, so the same file with and
 * without comp gives two distinct keys.
 */
package FACS.Plot.PlotServlet;

import java.io.File;
import java.io.Serializable;

public class FCSFile implements Serializable {

	public File file;
	public boolean comp;
	
	public FCSFile(File file, boolean comp) {
		this.file = file;
		this.comp = comp;
	}
	
	public boolean isInDirectory(File directory) {
		// The file must have a parent path; File.equals compares path names, not resolved
		// locations.
		if (file.getParentFile().equals(directory))
			return true;
		else
			return false;
	}
	public String toString() {
		return file.getName() + " (comp=" + comp +")";
	}
	
	public boolean equals(Object o) {
		if (o instanceof FCSFile) {
			FCSFile other = (FCSFile) o;
			if (other.file.equals(this.file) && other.comp == this.comp)
				return true;
		}
		return false;
	}
	
	public int hashCode() {
		return file.hashCode() + Boolean.hashCode(comp);
	}
}
