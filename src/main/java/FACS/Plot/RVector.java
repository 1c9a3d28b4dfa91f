/*
 * Vector of Region objects whose clone copies each element with Region.clone, so regions in the
 * copy can be renamed or reassigned on their own.
 */
package FACS.Plot;

import java.util.Vector;

public class RVector extends Vector{
	
	public RVector(){
		//NOOP
	}
	
	public Object clone(){
		RVector out = new RVector();
		for (int i = 0; i < size(); i++){
			out.add(((Region)elementAt(i)).clone());
		}
		return out;
	}
}
