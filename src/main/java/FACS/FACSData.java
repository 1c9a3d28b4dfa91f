/*
 * Holds one FCS sample: its TEXT keywords, parameter descriptions, event matrix and an editable
 * annotation table. The constructors first resolve a display name, then seed the annotations from
 * chosen TEXT keywords plus one "P<n>" label per parameter. setAnnotations later writes those
 * labels back into the parameters and renames the sample. A name comes from the first keyword
 * present in a fixed priority order, or else from the file name.
 */
package FACS;

import java.io.File;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Set;

public class FACSData implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Table of keywords to values, as parsed from the file's TEXT section.
	 */
	public Hashtable text;
	public int[][] data;
	public FParameter[] params;
	public String name;
	public String filename;
	public File f;
	public int index;
	public Hashtable annotations;
	public boolean comp;

	public FACSData(int index, String filename, String name, Hashtable text, FParameter[] params) {
		this.index=index;
		this.filename=filename;
		this.name=name;
		this.text=text;
		this.params=params;
		// If the name passed in is null, annotations are still unset at this point, so the name is
		// taken from the TEXT keywords.
		this.name=getName();
		annotations=getDefaultAnnotations();
		comp=false;
		// This object holds no events; the matrix is 0 by 0.
		data=new int[0][0];
	}
	
	public FACSData(int index, File f, String name, Hashtable text, FParameter[] params, int[][] data, boolean comp) {
		this.index=index;
		this.f=f;
		this.name=name;
		// The file name is taken from the File, so getName's fallback always has a value here.
		filename=f.getName();
		this.text=text;
		this.data=data;
		this.params=params;
		this.comp=comp;
		this.name=getName();
		annotations=getDefaultAnnotations();
	}
	
	public void setAnnotations(Hashtable annotations) {
		if (annotations==null) return;
		this.annotations=annotations;
		// Keys "P1", "P2" and so on map to parameters 0, 1 and so on; a missing key leaves that
		// parameter's label unchanged.
		for (int i=0; i<params.length; i++) {
			if (annotations.containsKey("P"+(i+1))) {
				params[i].lname=(String) annotations.get("P"+(i+1));
			}
		}
		name=getName(annotations);
	}
	/**
	 * Sets only the index; every other field keeps its default value.
	 */
	public FACSData(int index) {
		this.index = index;
	}
	
	public String getName() {
		if (name!=null) {
			return name;
		}
		else if (annotations!=null) {
			return getName(annotations);
		}
		else {
			return getName(text);
		}
	}
	
	/**
	 * Keys are tried in this fixed order and the first one present wins. The "filename" annotation
	 * entry is never read; the fallback uses the field.
	 */
	public String getName(Hashtable annos) {
		if (annos.containsKey("SAMPLE ID")) {
			return (String) annos.get("SAMPLE ID");
		}
		else if (annos.containsKey("CELLS")) {
			return (String) annos.get("CELLS");
		}
		else if (annos.containsKey("TUBE NAME")) {
			return(String) annos.get("TUBE NAME");
		}
		else if (annos.containsKey("COM")) {
			return(String) annos.get("COM");
		}
		else if (annos.containsKey("SMNO")) {
			return(String) annos.get("SMNO");
		}
		else if (annos.containsKey("SRC")) {
			return(String) annos.get("SRC");
		}
		else if (annos.containsKey("EXPERIMENT NAME")) {
			return(String) annos.get("EXPERIMENT NAME");
		}
		else if (annos.containsKey("PROJ")) {
			return(String) annos.get("PROJ");
		}
		else {
			return filename;
		}
	}
	
	public Hashtable getDefaultAnnotations() {
		Hashtable h=new Hashtable();
		h.put("filename", filename);
		if (text.containsKey("SAMPLE ID")) {
			h.put("SAMPLE ID", text.get("SAMPLE ID"));
		}
		if (text.containsKey("CELLS")) {
			h.put("CELLS", text.get("CELLS"));
		}
		if (text.containsKey("COM")) {
			h.put("COM", text.get("COM"));
		}
		if (text.containsKey("SMNO")) {
			h.put("SMNO", text.get("SMNO"));
		}
		if (text.containsKey("SRC")) {
			h.put("SRC", text.get("SRC"));
		}
		if (text.containsKey("PROJ")) {
			h.put("PROJ", text.get("PROJ"));
		}
		if (text.containsKey("TUBE NAME")) {
			h.put("TUBE NAME", text.get("TUBE NAME"));
		}
		if (text.containsKey("EXPERIMENT NAME")) {
			h.put("EXPERIMENT NAME", text.get("EXPERIMENT NAME"));
		}
		// Stores each parameter's label under "P"+(i+1), so the first parameter goes under "P1".
		for (int i=0; i<params.length; i++) {
			h.put("P"+(i+1), params[i].lname);
		}
		return h;
	}
	
	public void setAnnotation(String key, Object value) {
		annotations.put(key, value);
	}
	
	/**
	 * A missing key gives an empty string rather than null.
	 */
	public Object getAnnotation(String key) {
		if (annotations.containsKey(key)) {
			return annotations.get(key);
		}
		return "";
	}

	/**
	 * Returns the table's live key view.
	 */
	public Set getAnnotations() {
		return annotations.keySet();
	}

        public String toString() {
            return this.filename;
        } 
}
