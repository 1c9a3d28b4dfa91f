/*
 * A modal dialog for choosing which loaded data sets belong to a plot and which gates apply to
 * each of them. Each Gate records its data sets by filename. The constructor turns this into
 * selGates, a map from data index to the indices of its gates. While the dialog is open, selecting
 * a row in the middle list saves the gate choice of the row that was shown and loads the choice of
 * the new row. OK writes the map back into each Gate's filename array. The constructor returns
 * only after OK or Cancel hides the dialog.
 */
package FACS.Plot.PlotApplet;

import FACS.FACSData;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class DataDialog extends JDialog implements ActionListener, ListSelectionListener {
	/**
	 * Set to true only by OK, so the caller can tell OK from Cancel once the constructor returns.
	 */
	boolean okay;
	FACSData[] sel;
	Vector data;
	/**
	 * Integer indices into data, one for each row of listSel and in the same order.
	 */
	Vector added;

	Vector gates;

	String[] names;

	JList list, listSel, listGates;
	DefaultListModel dlmSel;
	/**
	 * The listSel row whose gates listGates is showing, or -1 when no row is shown.
	 */
	int oldsel;
	/**
	 * Key is an Integer data index and value is a Vector of Integer gate indices; the constructor
	 * gives every data index an entry, even one with no gates.
	 */
	Hashtable selGates;

	public DataDialog(JComponent comp, FACSData[] sel, Vector data, Vector gates) {
		// No owner frame; true makes the dialog modal.
		super((Frame) null, "Choose Data...", true);

		this.setLocationRelativeTo(comp);
		this.sel = sel;
		this.data = data;
		this.okay = false;
		this.added = new Vector();
		this.gates = gates;
		selGates = new Hashtable();
		oldsel = -1;

		// Inverts gate to filenames into data to gate indices, e.g. gate 1 listing data 0's
		// filename gives selGates {0: [1], ...}.
		for (int d = 0; d < data.size(); d++) {
			Vector v = new Vector();
			for (int i = 0; i < gates.size(); i++) {
				Gate g = (Gate) gates.elementAt(i);
				FACSData fsel = (FACSData) data.elementAt(d);
				if (arrayContains(g.data, fsel.filename)) {
					v.add(new Integer(i));
				}
			}
			selGates.put(new Integer(d), v);
		}

		names = new String[data.size()];
		for (int i = 0; i < data.size(); i++) {
			FACSData f = (FACSData) data.elementAt(i);
			names[i] = f.getName();
		}

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

		JPanel pLists = new JPanel();

		// Names are in data order, so a row index in this list is also a data index, which add()
		// stores in added.
		list = new JList(names);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		list.setVisibleRowCount(-1);
		JScrollPane spList = new JScrollPane(list);
		spList.setPreferredSize(new Dimension(120, 170));
		spList.setBorder(BorderFactory.createTitledBorder("All Loaded"));
		pLists.add(spList);

		JPanel pAdd = new JPanel();
		pAdd.setLayout(new GridLayout(2, 1));

		JButton bAdd = new JButton("-->");
		bAdd.setActionCommand("add");
		bAdd.addActionListener(this);
		pAdd.add(bAdd);

		JButton bRem = new JButton("<--");
		bRem.setActionCommand("rem");
		bRem.addActionListener(this);
		pAdd.add(bRem);

		pLists.add(pAdd);

		dlmSel = new DefaultListModel();
		listSel = new JList(dlmSel);
		if (sel != null) {
			for (int i = 0; i < sel.length; i++) {
				// sel[i].index is used both as a position in data and to index names.
				this.added.add(new Integer(sel[i].index));
				dlmSel.addElement(names[sel[i].index]);
			}
		}
		listSel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listSel.setVisibleRowCount(-1);
		listSel.addListSelectionListener(this);
		JScrollPane spListSel = new JScrollPane(listSel);
		spListSel.setPreferredSize(new Dimension(120, 170));
		spListSel.setBorder(BorderFactory.createTitledBorder("This Plot"));
		pLists.add(spListSel);

		// Rows of this list are the gate indices stored in selGates.
		listGates = new JList(gates);
		listGates.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		listGates.setVisibleRowCount(-1);
		JScrollPane spListGates = new JScrollPane(listGates);
		spListGates.setPreferredSize(new Dimension(120, 170));
		spListGates.setBorder(BorderFactory.createTitledBorder("Gates"));
		pLists.add(spListGates);

		getContentPane().add(pLists);

		JPanel pBut = new JPanel();

		JButton bOk = new JButton("OK");
		bOk.setActionCommand("ok");
		bOk.addActionListener(this);
		pBut.add(bOk);

		JButton bCancel = new JButton("Cancel");
		bCancel.setActionCommand("cancel");
		bCancel.addActionListener(this);
		pBut.add(bCancel);

		getContentPane().add(pBut);

		MouseListener addOnDoubleClick = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					add();
				}
			}
		};

		list.addMouseListener(addOnDoubleClick);

		// The listener is already attached, so this loads the first row's gates; on an empty list
		// nothing is selected.
		listSel.setSelectedIndex(0);
		pack();
		// On a modal dialog this call blocks until setVisible(false).
		setVisible(true);
	}

	/**
	 * Linear search by equals that stops at the first match.
	 */
	public static boolean arrayContains(String[] array, String item) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends each selected data set to listSel unless its index is already in added, so a data
	 * set appears at most once; its gates come from the entry the constructor already made.
	 */
	public void add() {
		for (int i = 0; i < list.getSelectedIndices().length; i++) {
			if (!added.contains(new Integer(list.getSelectedIndices()[i]))) {
				added.add(new Integer(list.getSelectedIndices()[i]));
				dlmSel.addElement(list.getSelectedValues()[i]);
			}
		}
	}

	public void rem() {
		if (listSel.getSelectedIndex() == -1)
			return;
		// Row position in listSel equals position in added, so both lists are shortened together.
		// The removed row's gate choice is not saved onto the row that moves into its place.
		oldsel = -1;
		added.removeElementAt(listSel.getSelectedIndex());
		dlmSel.removeElement(listSel.getSelectedValue());
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("ok")) {
			// valueChanged saves a row's gates only when the selection moves, so the row still
			// selected is saved here.
			oldsel = listSel.getSelectedIndex();
			if (oldsel != -1) {
				selGates.put(added.elementAt(oldsel), makeVector(listGates.getSelectedIndices()));
			}
			// For each gate i, gathers the filenames of every data index whose vector holds i,
			// including data not in listSel; e.g. {0:[1], 1:[0,1]} gives gate 0 [file1] and gate 1
			// [file0, file1].
			Vector newGates = new Vector();
			for (int i = 0; i < gates.size(); i++) {
				Gate g = (Gate) gates.elementAt(i);
				Vector v = new Vector();
				for (int j = 0; j < data.size(); j++) {
					Vector d = (Vector) selGates.get(new Integer(j));
					if (d.contains(new Integer(i))) {
						v.add(((FACSData) data.elementAt(j)).filename);
					}
				}
				g.data = makeSArray(v);
				newGates.add(g);
			}
			// invert gate's selections
			gates = newGates;
			okay = true;
			this.setVisible(false);
		} else if (e.getActionCommand().equals("cancel")) {
			// Only OK writes g.data, so Cancel leaves every gate as it was.
			this.setVisible(false);
		} else if (e.getActionCommand().equals("add")) {
			add();
		} else if (e.getActionCommand().equals("rem")) {
			rem();
		}
	}

	public void valueChanged(ListSelectionEvent lse) {
		// Skips intermediate events while a selection is still being dragged.
		if (lse.getValueIsAdjusting())
			return;
		// Stores the gates chosen for the previously selected row; rem clears oldsel, so a removed
		// row's choice is not stored.
		if (oldsel != -1 && oldsel < added.size()) {
			selGates.put(added.elementAt(oldsel), makeVector(listGates.getSelectedIndices()));
		}
		oldsel = listSel.getSelectedIndex();
		Vector v = new Vector();
		if (oldsel != -1) {
			v = (Vector) selGates.get(added.elementAt(oldsel));
		}
		// An empty vector clears the gate selection.
		listGates.setSelectedIndices(makeArray(v));
	}

	public Vector makeVector(int[] indices) {
		Vector v = new Vector();
		for (int i = 0; i < indices.length; i++) {
			v.add(new Integer(indices[i]));
		}
		return v;
	}

	/**
	 * Each row is the vector's own int[], so nParams only sizes the rows that are later replaced.
	 */
	public int[][] makeArray(Vector in, int nParams) {
		int[][] out = new int[in.size()][nParams];
		for (int i = 0; i < in.size(); i++) {
			out[i] = (int[]) in.elementAt(i);
		}
		return out;
	}

	public static int[] makeArray(Vector in) {
		int[] out = new int[in.size()];
		for (int i = 0; i < in.size(); i++) {
			out[i] = ((Integer) in.elementAt(i)).intValue();
		}
		return out;
	}

	public static String[] makeSArray(Vector in) {
		String[] out = new String[in.size()];
		for (int i = 0; i < in.size(); i++) {
			out[i] = (String) in.elementAt(i);
		}
		return out;
	}
}
