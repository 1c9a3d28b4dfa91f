/*
 * Shows one file's regions as a Swing table with one row per region: a Visible column (only when
 * showVis is set), then Locked, Global, Name, Type and up to two parameter names. Visible and
 * Locked come from rDisplayed and rLocked, which are indexed by the same row as regions. The other
 * columns are read from the Region's values for this file. Reads, edits and writes shift the
 * column index by one when Visible is absent, so the internal numbering 0 to 6 stays fixed.
 */
package FACS.Plot.PlotApplet;

import FACS.Plot.RVector;
import FACS.Plot.Region;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class RegionsTableModel extends AbstractTableModel {

	RVector regions;

	Vector rDisplayed, rLocked;

	FACS.FParameter[] params;

	Vector cols;
	
	boolean showVis;

	String file;

	public RegionsTableModel(boolean showVis, String file, RVector regions,
			Vector rDisplayed, Vector rLocked, FACS.FParameter[] params) {
		this.regions = regions;
		this.rDisplayed = rDisplayed;
		this.rLocked = rLocked;
		this.params = params;
		this.showVis = showVis;
		this.file = file;

		cols = new Vector();

		if (showVis)
			cols.addElement("Visible");
		cols.addElement("Locked");
		cols.addElement("Global");
		cols.addElement("Name");
		cols.addElement("Type");
		cols.addElement("Parameter 1");
		cols.addElement("Parameter 2");
	}

	public int getColumnCount() {
		return cols.size();
	}// getColumnCount

	public int getRowCount() {
		return regions.size();
	}// getRowCount

	public String getColumnName(int col) {
		return (String) cols.elementAt(col);
	}// getColumnName

	public Object getValueAt(int row, int col) {

		// With Visible hidden, table column 0 is Locked, so adding one maps it onto internal index
		// 1; table column 2 likewise becomes 3, the name.
		if (!showVis)
			col++;

		if (col == 0)
			return rDisplayed.elementAt(row);

		if (col == 1)
			return rLocked.elementAt(row);

		if (col == 2)
			return new Boolean(((Region) regions.elementAt(row))
					.isGlobal(file));

		if (col == 3)
			return ((Region) regions.elementAt(row)).getName();

		// getVals(file)[0] holds the region type code, which may be negative; getType takes its
		// absolute value before matching.
		if (col == 4)
			return getType((int) ((Region) regions.elementAt(row))
					.getVals(file)[0]);

		if (col == 5)
			return getParam(((Region) regions.elementAt(row)).getVals(file), 1);

		if (col == 6)
			return getParam(((Region) regions.elementAt(row)).getVals(file), 2);

		return "";
	}

	// get a String representing the first or second parameter names for a gate
	public String getParam(double[] gate, int num) {
		// anything but a range (negative when hidden)
		if (Math.abs((int)gate[0]) != Region.RANGE) {
			return (params[(int) gate[num]].lname);
		} else {
			// a range has a single parameter, chosen by the slope of the range line
			double theta = Math.atan((gate[6] - gate[4]) / (gate[5] - gate[3]));
			if (theta < Math.PI / 5 && theta > -Math.PI / 5 || gate[2] == -1){
				if (num == 1)
					return (params[(int) gate[1]].lname);
				else
					return ("");
			}
			else {
				if (num == 1)
					return (params[(int) gate[2]].lname);
				else
					return ("");
			}
		}
	}// getParam

	// get the String name for an int representing a region type
	public String getType(int i) {
		i = Math.abs(i);
		if (i == Region.RECT)
			return ("Rectangle");
		else if (i == Region.ELLIPSE)
			return ("Ellipse");
		else if (i == Region.QUAD)
			return ("Quadrants");
		else if (i == Region.POLY)
			return ("Polygon");
		else if (i == Region.RANGE)
			return ("Range");
		else
			return ("error");
	}// getType

	public Class getColumnClass(int c) {
		// The class is taken from the value in row 0, so at least one region must exist; Boolean
		// columns then render as check boxes.
		return getValueAt(0, c).getClass();
	}// getColumnClass

	public boolean isCellEditable(int row, int col) {
		if (!showVis)
			col++;

		// Internal indices 0 to 3 (visible, locked, global, name) can be edited; type and
		// parameter columns are derived from the region's values and stay read-only.
		if (col < 4)
			return true;
		else
			return false;
	}// isCellEditable

	public void setValueAt(Object value, int row, int col) {
		if (!showVis)
			col++;

		if (col == 0)
			rDisplayed.setElementAt(value, row);

		if (col == 3)
			((Region) regions.elementAt(row)).setName((String) value);

		// global flag changed
		if (col == 2) {
			((Region) regions.elementAt(row))
					.setGlobal(file, ((Boolean) value).booleanValue());
			// unlock the region
			rLocked.setElementAt(new Boolean(false), row);
			// Setting the global flag also cleared the lock, so the lock cell for this row is
			// reported as changed too.
			this.fireTableCellUpdated(row, 1);
		}

		if (col == 1)
			rLocked.setElementAt(value, row);

		this.fireTableCellUpdated(row, col);
	}// setValueAt
}// class RegionsTableModel
