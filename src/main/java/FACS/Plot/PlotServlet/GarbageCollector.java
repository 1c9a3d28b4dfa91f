/*
 * Background task that holds timed objects and drops each one once it is older than delay
 * milliseconds, clearing the data field of FACSData values. It loops while running is set and
 * there are either pending objects or counted maps, which addHashMap and removeHashMap track. Each
 * pass ends with System.gc() and a sleep of 0.3 s when objects remain, 10 s otherwise.
 */
package FACS.Plot.PlotServlet;

import FACS.FACSData;

import java.io.Serializable;
import java.util.Vector;

class GarbageCollector implements Runnable, Serializable {

	private long delay;

	private Vector objects;
	
	boolean running;
	
	private int hashmaps;
	
	public GarbageCollector(long delay) {
		this.delay = delay;
		this.objects = new Vector();
		this.hashmaps = 0;
	}
	
	public synchronized void addHashMap() {
		this.hashmaps++;
	}
	
	public synchronized void removeHashMap() {
		this.hashmaps--;
	}
	
	public synchronized void startRunning() {
		this.running = true;
	}
	
	public synchronized boolean isRunning() {
		return this.running;
	}

	public void run() {
		while (running && (objects.size() != 0 || hashmaps != 0)) {
			for (int i = 0; i < objects.size(); i++) {

				TimedObject o = (TimedObject) objects.elementAt(i);

				// Age is measured from the object's creation or its last getObject call.
				if (System.currentTimeMillis() - o.getTime() > delay) {
					objects.remove(o);
					// Removal shifts later elements down one place, so the index steps back to
					// revisit the same slot.
					i--;
					Object temp = o.getObject();
					if (temp instanceof FACSData) {
						FACSData fd = (FACSData)temp;
						fd.data = null;
						fd = null;
					}else {
						temp = null;
					}
				}
			}
			try {
				System.gc();
				if (objects.size() > 0)
					Thread.sleep(300);
				else
					Thread.sleep(10000);
			} catch (InterruptedException e) {

			}
		}
		// Clearing the flag on exit lets isRunning report false, so a new map constructor will
		// start another thread.
		running = false;
	}
	
	public synchronized void stopRunning() {
		running = false;
	}


	public synchronized void addObject(TimedObject o) {
		objects.add(o);
		notifyAll();
	}

}
