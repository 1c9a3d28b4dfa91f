/*
 * A gate holds a region number and the filenames of the data sets it applies to. getWritable and
 * fromWritable convert it to and from a pipe-separated string with the region first; the name is
 * not included.
 */
package FACS.Plot.PlotApplet;

class Gate {
	String[] data;
	int region;
	String name;

	public Gate(String[] data, int region, String name) {
		this.data = data;
		this.region = region;
		this.name = name;
	}

	public String toString() {
		return name;
	}

	public String getWritable() {
		String w = region + "|";

		for (int i = 0; i < data.length; i++)
			w += data[i] + "|";
		// Drops the trailing pipe, so empty data gives just the region, e.g. "5".
		return w.substring(0, w.length() - 1);
	}

	public static Gate fromWritable(String writable, String name) {
		// split drops trailing empty strings, so "5" gives region 5 and no data.
		String[] pcs = writable.split("\\|");
		int region = new Integer(pcs[0]);
		String[] dataItems = new String[pcs.length - 1];
		for (int i = 1; i < pcs.length; i++) {
			dataItems[i - 1] = pcs[i];
		}

		return new Gate(dataItems, region, name);
	}
}
