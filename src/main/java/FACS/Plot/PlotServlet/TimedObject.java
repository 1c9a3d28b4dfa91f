/*
 * Wraps a value with the time it was created or last read. getObject refreshes the time but
 * getTime does not, so age checks themselves don't count as use.
 */
package FACS.Plot.PlotServlet;

import java.io.Serializable;

class TimedObject implements Serializable {

	private Object o;

	private long time;

	public TimedObject(Object o) {
		this.o = o;
		this.time = System.currentTimeMillis();
	}

	public Object getObject() {
		time = System.currentTimeMillis();
		return o;
	}

	public long getTime() {
		return time;
	}

}
