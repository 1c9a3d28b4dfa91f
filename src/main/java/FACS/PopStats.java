/*
 * Holds the statistics for one population in one file: per-parameter mean, median and CV arrays, a
 * percentage, an event count, and any further named per-parameter arrays in a table. setStat and
 * getStat send the five built-in names to fields and all other names to the table. getHTML lays
 * out the built-in values as a table with one column per parameter.
 */
package FACS;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PopStats implements Serializable {
	private static final long serialVersionUID = 1L;
	private String file;
	private String pop;
	private double[] mean;
	private double[] median;
	private double[] cv;
	private double pct;
	private double num;
	private Hashtable stats;
	private boolean comp;
	/**
	 * This flag holds the TRUE (1) or FALSE (0) constants below rather than a boolean.
	 */
	private int global;
	public static final int TRUE = 1;
	public static final int FALSE = 0;

	public PopStats() {
		file = "";
		pop = "";
		mean = new double[0];
		median = new double[0];
		cv = new double[0];
		stats = new Hashtable();
		pct = 0;
		comp = false;
		global = TRUE;
	}

	/**
	 * The arrays are left unset here; call setSize or the array setters before getSize, the
	 * indexed setters or getHTML.
	 */
	public PopStats(String file, String pop, boolean comp, boolean global) {
		this.file=file;
		this.pop=pop;
		this.comp=comp;
		if (global) { this.global=TRUE; } else { this.global=FALSE; }
		stats = new Hashtable();
	}

	/**
	 * Replaces any existing values with fresh zero-filled arrays of length i.
	 */
	public void setSize(int i) {
		mean=new double[i];
		median=new double[i];
		cv=new double[i];
	}

	/**
	 * The parameter count is taken from the length of the mean array.
	 */
	public int getSize() {
		return mean.length;
	}

	public void setFile(String file) {
		this.file=file;
	}
	public void setPop(String pop) {
		this.pop=pop;
	}
	public void setComp(boolean comp) {
		this.comp=comp;
	}
	public void setGlobal(int global) {
		this.global=global;
	}
	public void setMean(double[] mean) {
		this.mean = mean;
	}
	/**
	 * Needs setSize or setMean(double[]) first so that the index is in range.
	 */
	public void setMean(int i, double mean) {
		this.mean[i]=mean;
	}

	public void setMedian(double[] median) {
		this.median = median;
	}
	public void setMedian(int i, double median) {
		this.median[i]=median;
	}

	public void setCV(double[] cv) {
		this.cv = cv;
	}
	public void setCV(int i, double cv) {
		this.cv[i]=cv;
	}

	public void setPct(double pct) {
		this.pct = pct;
	}

	public void setNum(double num) {
		this.num = num;
	}

	public void setStats(Hashtable stats) {
		this.stats = stats;
	}

	public void setStat(String stat, double[] value) {
		if (stat.equals("Mean")) {
			mean=value;
		}
		else if (stat.equals("Median")) {
			median=value;
		}
		else if (stat.equals("CV")) {
			cv=value;
		}
		else if (stat.equals("Percent")) {
			// Percent and Number are scalars, so only the first element of the array is kept.
			pct=value[0];
		}
		else if (stat.equals("Number")) {
			num=value[0];
		}
		else {
			stats.put(stat, value);
		}
	}

	public String getFile() {
		return file;
	}

	public String getPop() {
		return pop;
	}
	public double[] getMean() {
		return mean;
	}
	public double[] getMedian() {
		return median;
	}
	public double[] getCV() {
		return cv;
	}

	public double getPct() {
		return pct;
	}

	public double getNum() {
		return num;
	}

	public boolean isComp() {
		return comp;
	}

	public int getGlobal() {
		return global;
	}

	public Hashtable getStats() {
		return stats;
	}

	/**
	 * An unknown name returns the table's entry, or null if the table has none.
	 */
	public double[] getStat(String stat) {
		if (stat.equals("Mean")) {
			return mean;
		}
		else if (stat.equals("Median")) {
			return median;
		}
		else if (stat.equals("CV")) {
			return cv;
		}
		else if (stat.equals("Percent")) {
			// Scalars come back wrapped in one-element arrays, matching setStat.
			return new double[]{pct};
		}
		else if (stat.equals("Number")) {
			return new double[]{num};
		}
		else { return (double[]) stats.get(stat); }
	}

	/**
	 * Lists the table's names first, then the five built-in names.
	 */
	public Enumeration getStatNames() {
		Vector v=new Vector(stats.keySet());
		v.add("Mean");
		v.add("Median");
		v.add("CV");
		v.add("Percent");
		v.add("Number");
		return v.elements();
	}

	public String getHTML() {
		StringBuffer out = new StringBuffer();
		out.append("<table>");
		out.append("<tr>");
		// The percentage is rounded to one decimal and followed by "%", while the count is printed
		// unrounded, for example "(1500.0)".
		out.append("<td colspan=2><b>" + file + "</b></td><td colspan=2><b>" + pop + "</b></td><td>" + round(pct, 1) + "% (" + num + ")</td>");
		out.append("</tr>");
		out.append("<tr><td>&nbsp;</td>");
		// Column headers P1, P2 and so on follow the length of the mean array.
		for (int i=0; i<mean.length; i++) {
			out.append("<td>P" + (i+1) + "</td>");
		}
		out.append("</tr>");
		out.append("<tr><td>Mean</td>");
		for (int i=0; i<mean.length; i++) {
			out.append("<td>" + round(mean[i], 2) + "</td>");
		}
		out.append("</tr>");
		out.append("<tr><td>Median</td>");
		for (int i=0; i<median.length; i++) {
			out.append("<td>" + round(median[i], 2) + "</td>");
		}
		out.append("</tr>");
		out.append("<tr><td>CV</td>");
		for (int i=0; i<cv.length; i++) {
			out.append("<td>" + round(cv[i], 2) + "</td>");
		}
		out.append("</tr>");
		out.append("</table>");
		return out.toString();
	}

	/**
	 * Rounds the same way as Cluster.round: 12.345 with dec 1 gives 123.45, then 123, then "12.3".
	 */
	public String round(double in, int dec) {
		in = in*Math.pow(10,dec);
		double out = Math.round(in)/Math.pow(10,dec);
		return Double.toString(out);
	}

}
