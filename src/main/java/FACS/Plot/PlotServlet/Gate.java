/*
 * Holds a region number, string data items and a display name, and converts them to and from a
 * pipe-separated line with the region first. Example: region 3 with data {"a","b"} writes "3|a|b";
 * the name is not stored in the line.
 */
package FACS.Plot.PlotServlet;

class Gate {
	
	String[] data;
	int region;
	
	String name;
	
	public Gate(String[] d, int r, String name) {
		data = d;
		region = r;
		this.name = name;
	}

	public String toString() {
		return name;
	}
	
	public String getWritable() {
		String w = region + "|";
		for (int i = 0; i < data.length; i++) {
			w += data[i] + "|";
		}
		// Drops the trailing separator added after the last item.
		w = w.substring(0, w.length() - 1);
		return w;
	}
	
	public static Gate fromWritable(String s, String name) {
		String[] pcs = s.split("\\|");
		// The first field must parse as an integer. String.split discards trailing empty strings,
		// so empty data items at the end are lost on reading.
		int region = new Integer(pcs[0]);
		String[] dataItems = new String[pcs.length - 1];
		for (int i = 1; i < pcs.length; i++)
			dataItems[i - 1] = pcs[i];
		return new Gate(dataItems, region, name);
	}
	
}
