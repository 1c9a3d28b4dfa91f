/*
 * Caps a concurrent map at a fixed capacity and wraps each value in a TimedObject that records its
 * last access. When a new key would exceed capacity, put evicts the entry with the oldest access
 * time and hands it to a shared static GarbageCollector, which drops entries after 500 ms. get
 * unwraps the value and refreshes its time. Unbinding from an HTTP session hands every entry to
 * the collector and decrements its map count.
 */
package FACS.Plot.PlotServlet;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class TimedConcurrentHashMap extends ConcurrentHashMap implements HttpSessionBindingListener {

	private int capacity;

	private static GarbageCollector gc;

	public TimedConcurrentHashMap(int capacity) {
		super(capacity);
		this.capacity = capacity;
		// The class-level lock keeps concurrent constructions from creating two collectors. The
		// first map creates the collector without calling addHashMap; later maps increment the
		// count.
		synchronized (TimedConcurrentHashMap.class) {
			if (gc == null) {
				gc = new GarbageCollector(500);
			} else
				gc.addHashMap();
			if (!gc.isRunning()) {
				gc.startRunning();
				(new Thread(gc)).start();
			}
		}
	}

	public int getCapacity() {
		return capacity;
	}

	public synchronized Object put(Object key, Object value) {
		TimedObject to = new TimedObject(value);
		// when full, hand the least recently used entry to the collector, unless the key replaces its own
		if (super.size() == capacity && !super.containsKey(key)) {
			// Linear scan of all keys.
			Enumeration e = super.keys();
			// At this point size equals capacity, so with a positive capacity there is a first key
			// to start the scan from.
			Object removeKey = e.nextElement();

			// super.get returns the raw TimedObject; this.get would unwrap it and reset its time.
			long removeTime = ((TimedObject) super.get(removeKey)).getTime();
			while (e.hasMoreElements()) {
				Object tkey = e.nextElement();
				long time = ((TimedObject) super.get(tkey)).getTime();
				if (time < removeTime) {
					removeKey = tkey;
					removeTime = time;
				}
			}
			gc.addObject((TimedObject) super.remove(removeKey));
		}
		super.put(key, to);
		// Returns the new value, not the previous one that Map.put would return.
		return value;
	}

	public Object get(Object key) {
		TimedObject to = (TimedObject) super.get(key);
		// getObject refreshes the timestamp, so each read counts as use when put picks an entry to
		// evict.
		if (to != null)
			return to.getObject();
		else
			return null;
	}

	public void valueBound(HttpSessionBindingEvent hsbe) {

	}

	public void valueUnbound(HttpSessionBindingEvent hsbe) {
		this.finalize();
	}

	public void finalize() {
		Enumeration e = super.keys();
		while (e.hasMoreElements()) {
			gc.addObject((TimedObject) super.remove(e.nextElement()));
		}
		gc.removeHashMap();
	}

}
