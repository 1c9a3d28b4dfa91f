/*
 * Named gate region whose coordinate array has a default under the "_global" key plus optional
 * per-file overrides keyed by file name. getVals and setVals use a file's override when it has one
 * and the default otherwise.
 */
package FACS.Plot;

import java.io.Serializable;
import java.util.Hashtable;

public class Region implements Serializable{
	private static final long serialVersionUID = 1L;
	public static final int NONE = 0,
							ELLIPSE = 1,
							RECT = 2,
							POLY = 3,
							QUAD = 4,
							RANGE = 5;
	
	
	String name;
	Hashtable values;
	
	/**
	 * Leaves values null, so setValues must be called before any other accessor.
	 */
	public Region(){
		//NOOP
	}
	
	public Region(double[] vals, String name){
		this.values = new Hashtable();
		values.put("_global",vals);
		this.name = name;
	}
	
	public void setValues(Hashtable values){
		this.values = values;
	}
	
	public void setVals(String file, double[] vals){
		if (values.containsKey(file)){
			values.put(file,vals);
		}else{
			values.put("_global",vals);
		}
	}
	
	public boolean isGlobal(String file){
		if ( values.containsKey(file)){
			return false;
		}
		return true;
	}
	
	public void setGlobal(String file, boolean g){
		if (g){
			values.remove(file);
		}else{
			// The override starts as the same array object as the global one, not a copy, until
			// setVals replaces it.
			values.put(file, values.get("_global"));
		}
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public double[] getVals(String file){
		if (values.containsKey(file)){
			return (double[])values.get(file);
		}else{
			return (double[])values.get("_global");
		}
	}
	
	public String getName(){
		return name;
	}
	
	public Hashtable getValues(){
		return values;
	}
	
	/**
	 * Copies the table but not the arrays in it, so the clone shares them with this region.
	 */
	public Object clone(){
		Region r = new Region();
		r.name = name;
		r.values = (Hashtable)values.clone();
		return r;
	}
}
