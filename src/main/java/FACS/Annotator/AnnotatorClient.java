/*
 * Loads a directory's file annotations and saved plate layouts from a servlet, lets the user place
 * files into the wells of one or more plates, and sends the result back. init sets the servlet
 * path, then establishConnection reads two serialized objects: a Hashtable of annotations keyed by
 * file name, and a Vector of plates. It builds the unassigned-file list and the plate list from
 * them, and createGUI then lays out widgets around those lists, so the two calls must run in that
 * order. The plate list, the tab strip and the one shared JTable are kept in step by index.
 * save_plates serializes every plate plus the annotations of files still unassigned.
 */
package FACS.Annotator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;

/**
 * Acts as its own listener for buttons and combo boxes (ActionListener), plate-list selection
 * (ListSelectionListener) and tab switches (ChangeListener), so most user actions arrive in
 * actionPerformed keyed by the action command strings set in createGUI.
 */
public class AnnotatorClient extends JApplet implements ActionListener, ListSelectionListener, ChangeListener {
    
    // global stuff

    public static String SERVLET_URL;
    /**
     * Sorted names of every annotated file as first loaded; unlike lsFiles it never shrinks, so
     * replaceFDs and populateCB test and scan against the full set.
     */
    Vector files;
    /**
     * File name to that file's annotation table (property name to value), as read from the
     * servlet; populateCB casts each value to Hashtable.
     */
    Hashtable annos;
    /**
     * Given the annotation map at load time; the cbSort choice tells it which property to show
     * next to each file name.
     */
    FileRenderer fileRenderer;
    /**
     * lsFiles lists only unassigned file names: names leave it when placed on a plate and come
     * back when removed from one.
     */
    JList lsPlates, lsFiles;
    /**
     * Holds one tab per plate, at the same index as that plate in lsPlates; each tab holds an
     * empty NullComponent because all plates share the single plate table.
     */
    JTabbedPane tabPlates;
    /**
     * Text for the selected wells; pressing Enter writes it into every selected cell through
     * setCellValue.
     */
    JTextField tfCell;
    /**
     * The single table reused for whichever plate is selected; valueChanged swaps in a new
     * PlateTableModel each time.
     */
    JTable plate;
    JScrollPane spPlate;
    /**
     * Row labels beside the plate table, installed as the scroll pane's row header in
     * valueChanged.
     */
    JList rowHeader;
    /**
     * Editable property chooser; its current item is the key the plate cells display, and typing
     * an unknown name creates that property.
     */
    JComboBox cbProp;
    /**
     * True only while updateCBSel changes cbProp from code, so the "prop" handler knows not to
     * move the properties table selection back.
     */
    boolean isInternalChange;
    JComboBox cbSort;
    /**
     * Shows the properties of the last clicked or written cell through a PropertiesTableModel.
     */
    JTable props;
    /**
     * Tracks which resize mode the "fit" button last set, so the next press switches to the other
     * one.
     */
    boolean isPlateFitToScreen;
   
    /**
     * The applet parameter "servlet" overrides the default servlet path; establishConnection must
     * come before createGUI, which uses lsPlates, lsFiles, files and annos.
     */
    public void init() {
        SERVLET_URL = "servlets/AnnotatorServlet";
        if (getParameter("servlet") != null) SERVLET_URL = getParameter("servlet");
        establishConnection();
        createGUI();
    }
    
    /**
     * Sends directory=...&mode=get as the request body, then reads two objects from the serialized
     * response in a fixed order: the annotation Hashtable, then the Vector of saved plates.
     */
    public void establishConnection() {
        try {
            // Resolved against the applet's code base, so a relative servlet path points back to
            // the host that served the applet.
            URL servletURL = new URL(getCodeBase(), SERVLET_URL);
            URLConnection servlet = servletURL.openConnection();
            servlet.setDoInput(true);
            servlet.setDoOutput(true);
            servlet.setUseCaches(false);
            servlet.setDefaultUseCaches(false);
            // The body must be fully written and closed before getInputStream is called, since
            // reading the response is what completes the exchange.
            PrintStream out = new PrintStream(servlet.getOutputStream());
            out.print("directory=" + URLEncoder.encode(getParameter("directory"), "UTF-8"));
            out.print("&mode=get");
            out.close();
            
            // The second readObject call further down reads the same stream, so this read must
            // stay first.
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(servlet.getInputStream()));
            try { annos = (Hashtable) ois.readObject(); }
            catch (ClassNotFoundException cnfe) { cnfe.printStackTrace();
		// If the class cannot be resolved, an empty table lets the rest of the lists still be
		// built.
		annos = new Hashtable(); }
            
            // Collections.sort needs the keys to be mutually comparable, in practice String file
            // names.
            files = new Vector(annos.keySet());
            Collections.sort(files);
            lsFiles = new JList();
            fileRenderer = new FileRenderer(annos);
            lsFiles.setModel(new DefaultListModel()); // model needs to be set first
            lsFiles.setCellRenderer(fileRenderer);
            // Every file starts as unassigned; replaceFDs then removes the ones already placed on
            // loaded plates.
            for (int f = 0; f < files.size(); f++) ((DefaultListModel)lsFiles.getModel()).addElement(files.elementAt(f));
            
            // PLATE STUFF
            
            lsPlates = new JList();
            tabPlates = new JTabbedPane();
            lsPlates.setModel(new DefaultListModel());
            lsPlates.setCellRenderer(new PlateRenderer());
            
            // read in pre-existing plates
            Vector plates = new Vector();
            // If this class cannot be resolved, plates stays empty and the two default plates
            // below are created instead.
            try { plates = (Vector) ois.readObject(); }
            catch (ClassNotFoundException cnfe) { cnfe.printStackTrace(); }
            
            // if no existing plates, add set up empty Control and Sample plates
            if (plates.size() == 0) {
                Plate p1 = new Plate(lsPlates, "Controls", 1);
                ((DefaultListModel)lsPlates.getModel()).addElement(p1);
                tabPlates.addTab(p1.getFullName(), new NullComponent());
                
                Plate p2 = new Plate(lsPlates, 1);
                ((DefaultListModel)lsPlates.getModel()).addElement(p2);
                tabPlates.addTab(p2.getFullName(),  new NullComponent());
            }
            
            // populate plates
            for (int i = 0; i < plates.size(); i++) {
                Plate p = (Plate)plates.elementAt(i);
                // Each loaded plate is relinked to this applet's plate list before its stored
                // names are turned into annotation tables and it is shown.
                p.setListenerList();
                p.pl = lsPlates; // for listener events
                // Saved plates hold file names rather than annotation tables; replaceFDs swaps
                // them in place.
                replaceFDs(p);
                ((DefaultListModel)lsPlates.getModel()).addElement(p);
                // Adding the tab right after the list entry keeps tab index equal to list index.
                tabPlates.addTab(p.getFullName(), new NullComponent());
            }
            ois.close();
        } catch (UnknownHostException e) { System.err.println(e.toString());
        } catch (IOException ioe) { ioe.printStackTrace(); }
	// The tab strip is only a row of plate selectors, so it is given a short fixed preferred
	// height.
	tabPlates.setPreferredSize(new Dimension(100,30));
    }

    //----------------------------------------------------------------------
    // Replaces the file names stored in a plate with their annotations;
    // names without a matching file become empty entries.
    //----------------------------------------------------------------------
    public void replaceFDs(Plate p) {
        // Walks the plate's data by index and replaces each entry in place, so well positions are
        // kept. Example: data [a, gone] where only a was loaded becomes [annos(a), empty
        // Hashtable], and a is removed from the unassigned list. Each entry must be a String name,
        // and lsFiles must already be filled.
        for (int f = 0; f < p.getData().size(); f++) {
            String fname = (String)p.getData().elementAt(f);
            // Checked against the full files vector, not the unassigned list, so a name on two
            // plates gets the same annotation object in both wells.
            if (!files.contains(fname)) {
                p.getData().setElementAt(new Hashtable(), f);
	    }
            else {
                p.getData().setElementAt(annos.get(fname), f);
                ((DefaultListModel)lsFiles.getModel()).removeElement(fname);
            }
        }
    }
    
    // GUI stuff
    
    public void createGUI() {
        // Builds a BorderLayout: top controls to the NORTH, tabs, plate table and properties table
        // in the CENTER, and the plate list, arrow buttons and unassigned files to the SOUTH.
        setBackground(Color.white);
        JPanel p = new JPanel();
        p.setBackground(Color.white);
        p.setLayout(new BorderLayout());
        
		// BOTTOM PANEL
        
        JPanel pRight = new JPanel();
        JPanel pWest = new JPanel(); // plate list and its buttons
        pWest.setLayout(new BoxLayout(pWest, BoxLayout.Y_AXIS));
        
        // --- New ---
        
        JPanel pButs = new JPanel();
        pButs.setLayout(new GridLayout(1,2));
        JButton bNewP = new JButton("New Plate");
        bNewP.setActionCommand("newp");
        bNewP.addActionListener(this);
        pButs.add(bNewP);
        
        JButton bDelP = new JButton("Remove Plate");
        bDelP.setActionCommand("delp");
        bDelP.addActionListener(this);
        pButs.add(bDelP);
        
	pWest.add(pButs);
        
        // -----------
        
        lsPlates.setVisibleRowCount(-1); // this takes up lots of space
        // Selecting a plate fires valueChanged, which loads that plate into the shared table.
        lsPlates.addListSelectionListener(this);

        // A double click resizes that plate and retitles the tab at the same index, since its full
        // name is read again afterwards.
        lsPlates.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                if (me.getClickCount() > 1) { // double click
                    int i = lsPlates.locationToIndex(me.getPoint());
                    // locationToIndex gives -1 only when the list is empty.
                    if (i == -1) return; // no plates
                    Plate p = (Plate)lsPlates.getModel().getElementAt(i);
                    p.resizePlate();
                    tabPlates.setTitleAt(i, p.getFullName());
                }
            }
        });
        
        // ----- Delete -----
        
        lsPlates.addKeyListener(new KeyAdapter() {
        	// Only empty plates are removed; deleteSelectedPlate shows an error otherwise.
        	public void keyReleased(KeyEvent ke) { // delete/backspace
        		if (ke.getKeyCode() == KeyEvent.VK_DELETE || ke.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
        			deleteSelectedPlate();
        			ke.consume();
        	} } });
        
        // ------------------
        
        JScrollPane spPlates = new JScrollPane(lsPlates);
        spPlates.setPreferredSize(new Dimension(190, 200));
        pWest.add(spPlates);
        
        pWest.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Plates"));
        
        // --- Move Up/Dn ---
        
        JPanel pMButs = new JPanel();
        pMButs.setLayout(new GridLayout(1,2));
        
        JButton bMvUp = new JButton("Move Up");
        bMvUp.setActionCommand("mv_up");
        bMvUp.addActionListener(this);
        pMButs.add(bMvUp);
        
        JButton bMvDn = new JButton("Move Down");
        bMvDn.setActionCommand("mv_dn");
        bMvDn.addActionListener(this);
        pMButs.add(bMvDn);
        
	pWest.add(pMButs);
        
        // ------------------
        
        pRight.add(pWest);
        
        // --- Arrows -----------------
        
        JPanel pArrows = new JPanel();
        pArrows.setLayout(new GridLayout(2,1));
        
        // "<-" moves the selected unassigned files into the selected plate; "->" removes the files
        // in the selected wells and lists them as unassigned again.
        JButton bAdd = new JButton("<-");
        bAdd.setActionCommand("add_file");
        bAdd.addActionListener(this);
        pArrows.add(bAdd);
        
        JButton bRem = new JButton("->");
        bRem.setActionCommand("rem_file");
        bRem.addActionListener(this);
        pArrows.add(bRem);
        
        // ----------------------------
        
        pRight.add(pArrows);
        
        JPanel pEast = new JPanel(); // Files
        JPanel pFiles = new JPanel();
        pFiles.setLayout(new BoxLayout(pFiles, BoxLayout.Y_AXIS));
        pFiles.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Unassigned Files"));
        
        // --- Sort ---
        
        JPanel pSort = new JPanel();
        
        // Choosing a key here changes the label shown beside each file ("files_anno"); the Sort
        // button then orders the list by that key.
        cbSort = new JComboBox();
        cbSort.addActionListener(this);
        cbSort.setActionCommand("files_anno");
        pSort.add(cbSort);
        
        JButton bSort = new JButton("Sort");
        bSort.setActionCommand("sort");
        bSort.addActionListener(this);
        pSort.add(bSort);
        
        pFiles.add(pSort);
        
        // ------------
        
        lsFiles.setVisibleRowCount(-1); // This takes up lots of space
        JScrollPane spFiles = new JScrollPane(lsFiles);
        spFiles.setPreferredSize(new Dimension(370,190));
	pFiles.add(spFiles);
        
        pEast.add(pFiles);
        pRight.add(pEast);
        p.add(pRight, BorderLayout.SOUTH);
        
        // CENTER PANEL (plates)
        
        JPanel pPlate = new JPanel();
        pPlate.setLayout(new BorderLayout());
        pPlate.add(tabPlates, BorderLayout.NORTH);
        // Switching tabs selects the same index in lsPlates, which fires valueChanged. The reverse
        // path stops after one round because the index is already set and no change event fires
        // again.
        tabPlates.addChangeListener(this);
        JPanel pPTop = new JPanel(); // top controls
        
        // --- Okay ---
        
        JButton bOk = new JButton("Save Plates");
        bOk.setActionCommand("okay");
        bOk.addActionListener(this);
        pPTop.add(bOk);
        
        // ------------
        
	// --- Custom Props Combo ---
        
        JPanel pCB = new JPanel();
        pCB.setLayout(new GridLayout(2,1));
        // Being editable lets the user type a new property name, which the "prop" handler adds to
        // the list.
        cbProp = new JComboBox();
        cbProp.setEditable(true);
        cbProp.addActionListener(this);
        cbProp.setActionCommand("prop");
        // Fills both cbProp and cbSort, so it must run after cbSort is created above.
        populateCB();
        pCB.add(cbProp);
	pPTop.add(pCB);
        
        // ----------------------
        
        // --- Plate Cell ---
        
        JPanel pTFCell = new JPanel();
        pTFCell.setLayout(new GridLayout(2,1));
        tfCell = new JTextField(40);
        
        // ----- Enter ------
        
        tfCell.addKeyListener(new KeyAdapter() {
        	public void keyReleased(KeyEvent ke) { // enter
        		// Writes the field's text into every selected cell.
        		if (ke.getKeyCode() == KeyEvent.VK_ENTER) setCellValue();
        	} } );
        
        // ------------------
        
        pTFCell.add(tfCell);
        pTFCell.add(new JLabel("")); // kludge
        pPTop.add(pTFCell);
        
        // ------------------
        
        // --- Top Right Corner ---
        
        JPanel pTopRight = new JPanel();
        pTopRight.setLayout(new GridLayout(2,1));
        
        // The same action is bound to Ctrl+T on the plate table in valueChanged.
        JButton bTrans = new JButton("Transpose Plate");
        bTrans.setActionCommand("trans");
        bTrans.addActionListener(this);
        pTopRight.add(bTrans);
        
        // Inserts an empty Hashtable at the selected cell, leaving a blank well.
        JButton bBlank = new JButton("Insert Space");
        bBlank.setActionCommand("blank");
        bBlank.addActionListener(this);
        pTopRight.add(bBlank);
        
        pPTop.add(pTopRight);
        
        // Toggles between fixed column widths with scrolling and columns squeezed to the viewport
        // width.
        JButton bFit = new JButton("Fit to Screen");
        bFit.setActionCommand("fit");
        bFit.addActionListener(this);
        
        pPTop.add(bFit);
        
        // ---------------------
        
        p.add(pPTop, BorderLayout.NORTH);
        
        // --- Table etc. ---
        
        plate = new JTable();
        // Header clicks switch the table into whole-row or whole-column selection; releasing the
        // mouse inside the table calls setCellSelectable to return to cell selection.
        plate.setCellSelectionEnabled(true); // allow individual cell selection
        // Columns keep their width and the scroll pane scrolls horizontally, unless "Fit to
        // Screen" switches modes.
        plate.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	isPlateFitToScreen = false;
        // View column indices are passed straight to the model (getValueAt, getFDAt), so
        // reordering columns would make them point at the wrong wells.
        plate.getTableHeader().setReorderingAllowed(false);
        // A plain press clears the table selection and starts a new column selection; a Ctrl press
        // toggles one column and keeps the rest. The mousedown flag limits clearing to the first
        // press after a release.
        plate.getTableHeader().addMouseListener(new MouseAdapter() {
            boolean mousedown = false;
            public void mousePressed(MouseEvent me) {
                if (!mousedown && !me.isControlDown()) clearTableSelection();
                mousedown = true;
                JTableHeader th = (JTableHeader)me.getSource();
                if (me.isControlDown()) selectColOR(th.columnAtPoint(me.getPoint()));
                else selectCol(th.columnAtPoint(me.getPoint()));
            }
            public void mouseReleased(MouseEvent me) {
                mousedown = false;
            } });
        
	// Dragging across headers adds each column passed over to the selection.
	plate.getTableHeader().addMouseMotionListener(new MouseMotionAdapter() {
        	public void mouseDragged(MouseEvent me) {
            		JTableHeader th = (JTableHeader)me.getSource();
            		selectCol(th.columnAtPoint(me.getPoint()));
        	} });
        
        // Same row logic as the column header: a plain press clears and selects, Ctrl toggles, and
        // dragging adds each row passed over.
        rowHeader = new JList();
        rowHeader.addMouseListener(new MouseAdapter() {
            boolean mousedown = false;
            public void mousePressed(MouseEvent me) {
                if (!mousedown && !me.isControlDown()) clearTableSelection();
                mousedown = true;
                JList th = (JList)me.getSource();
                if (me.isControlDown()) selectRowOR(th.locationToIndex(me.getPoint()));
                else selectRow(th.locationToIndex(me.getPoint()));
            }
            public void mouseReleased(MouseEvent me) {
                mousedown = false;
            } });
        
        rowHeader.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent me) {
                JList th = (JList)me.getSource();
                selectRow(th.locationToIndex(me.getPoint()));
            } });
        
        // Returns to cell selection and shows the released-on cell in tfCell and the properties
        // table.
        plate.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent me) { // what is selected?
                setCellSelectable();
                displayCell(me.getPoint());
            } });
        
        // ----- Delete -----
        
        plate.addKeyListener(new KeyAdapter() {
        	// In file mode this removes the files from the selected wells; otherwise it only
        	// blanks the displayed property (deleteCellValue(false)).
        	public void keyReleased(KeyEvent ke) { // delete/backspace
        		if (ke.getKeyCode() == KeyEvent.VK_DELETE || ke.getKeyCode() == KeyEvent.VK_BACK_SPACE) 
        			deleteCellValue(false);
        	} } );
        
        // ------------------
        
        spPlate = new JScrollPane(plate);
        pPlate.add(spPlate, BorderLayout.CENTER);
        
        JPanel pProps = new JPanel();
        // The model is given this applet; displayCell and the "prop" handler feed it the
        // annotation table of one cell.
        props = new JTable(new PropertiesTableModel(this)); // table puts data on right
        props.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                JTable table = (JTable)me.getSource();
                int row = table.rowAtPoint(me.getPoint());
                int column = table.columnAtPoint(me.getPoint());
                // Clicking the value column starts editing it; clicking a key selects that row
                // (Ctrl adds to the selection). Either way the combo box is synced to the clicked
                // key.
                if (column == 1) { // edit the value
                    table.editCellAt(row, column);
                    table.setEditingRow(row);
                    table.setEditingColumn(column);
                }
                else table.changeSelection(row,0,me.isControlDown(),true);
                updateCBSel(row);
                table.repaint();
            } });
        
        // Without a transfer handler the table's built-in copy does nothing, so Ctrl+C is handled
        // only by the listener below, which copies the plate selection.
        props.setTransferHandler(null);
        
       // ----- Copy -----
       
        props.addKeyListener(new KeyAdapter() {
        	public void keyReleased(KeyEvent ke) {
        		if (ke.getKeyCode() == KeyEvent.VK_C && ke.isControlDown()) { // copy
        			transferCopy();
        			ke.consume();
        	} } } );
       
       // ----------------
        
        JScrollPane spProps = new JScrollPane(props);
        spProps.setPreferredSize(new Dimension(200, 180));
        // Drops the column header so the titled border alone labels the table.
        spProps.setColumnHeader(null);
        
        spProps.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Selected Cell:"));
        pProps.add(spProps);
        pPlate.add(pProps, BorderLayout.EAST);
        
        // --------------------
        
        p.add(pPlate, BorderLayout.CENTER);
        getContentPane().add(p);
        getContentPane().validate();
        // The plate scroll pane's size is set after the first layout pass and the container is
        // laid out again so the new size takes effect.
        spPlate.setPreferredSize(new Dimension(500,160));
        getContentPane().validate();
    }
    
    public void transferCopy() {
    	// Uses the plate table's handler, which valueChanged sets to a TableTransferHandler once a
    	// plate has been selected.
    	plate.getTransferHandler().exportToClipboard(plate, getToolkit().getSystemClipboard(), TransferHandler.COPY);
    }
    
    // ----- Delete -----
    
    public void deleteSelectedPlate() {
    	// Empty plates only. The list entry and the tab at the same index are removed together so
    	// indices stay aligned; selecting index 0 afterwards does nothing if no plate remains.
    	Plate p = (Plate)lsPlates.getSelectedValue();
    	int i = lsPlates.getSelectedIndex();
    	
    	if (p == null) return; // no plate selected
    	if (p.getData().size() == 0) {
    		((DefaultListModel)lsPlates.getModel()).remove(i);
    		tabPlates.removeTabAt(i);
    		lsPlates.setSelectedIndex(0);
    	}
    	else
    		JOptionPane.showMessageDialog( null, "Error: Plate is not Empty!" );
    }
    
    // ------------------
    
    public void selectCol(int col) {
        // Column mode turns off row selection so whole columns highlight; add rather than set lets
        // a drag accumulate columns.
        plate.setColumnSelectionAllowed(true);
        plate.setRowSelectionAllowed(false);
        plate.addColumnSelectionInterval(col, col);
    }
    
    /**
     * The Ctrl variant toggles the clicked column on or off without disturbing the other selected
     * columns.
     */
    public void selectColOR(int col) {
        plate.setColumnSelectionAllowed(true);
        plate.setRowSelectionAllowed(false);
        if (plate.isColumnSelected(col)) plate.removeColumnSelectionInterval(col, col);
        else plate.addColumnSelectionInterval(col,col); }
    
    public void selectRow(int row) {
        // Mirrors selectCol for rows: row mode, and the row is added to any rows already selected.
        plate.setRowSelectionAllowed(true);
        plate.setColumnSelectionAllowed(false);
        plate.addRowSelectionInterval(row, row);
    }
    
    public void selectRowOR(int row) {
        plate.setRowSelectionAllowed(true);
        plate.setColumnSelectionAllowed(false);
        if (plate.isRowSelected(row)) plate.removeRowSelectionInterval(row, row);
        else plate.addRowSelectionInterval(row, row);
    }
    
    public void clearTableSelection() {
        plate.clearSelection();
    }
    
    public void setCellSelectable() {
        plate.setCellSelectionEnabled(true);
    }
    
    public void displayCell(Point p) {
        // The properties table is reloaded for the clicked cell, so its selected property rows are
        // saved first and reapplied after. If none were selected, the row of the cbProp key is
        // selected and those keys are passed to the plate model.
        Vector sel = saveSelection(props);
        int row = plate.rowAtPoint(p);
        int col = plate.columnAtPoint(p);
        tfCell.setText((String)((PlateTableModel)plate.getModel()).getValueAt(row, col));
        tfCell.setEditable(((PlateTableModel)plate.getModel()).isCellEditable(row, col));
        Hashtable fd = ((PlateTableModel)plate.getModel()).getFDAt(row, col);
        ((PropertiesTableModel)props.getModel()).setFD(fd);
        // Looked up before the selection is restored so it can be used when nothing ends up
        // selected.
        int r = ((PropertiesTableModel)props.getModel()).getRow((String)cbProp.getSelectedItem());
        restoreSelection(sel, props);
        if (props.getSelectedRows().length == 0) { // nothing selected, select the current property
            props.changeSelection(r, 0, false, false);
            ((PlateTableModel)plate.getModel()).setKeys(((PropertiesTableModel)props.getModel()).getKeys(props.getSelectedRows()));
        }
    }
    
    public Vector saveSelection(JTable table) {
        // Returns a two-element Vector [rows, cols]. In row mode with no columns reported, every
        // column from incrementArray is stored, and likewise every row in column mode, so
        // restoreSelection reselects whole rows or columns.
        Vector out = new Vector();
        int [] rows = table.getSelectedRows();
        int [] cols = table.getSelectedColumns();
        if (cols.length == 0 && table.getRowSelectionAllowed())
            cols = TableTransferHandler.incrementArray(table.getColumnCount());
        if (rows.length == 0 && table.getColumnSelectionAllowed())
            rows = TableTransferHandler.incrementArray(table.getRowCount());
        out.add(rows);
        out.add(cols);
        return out;
    }
    
    public void restoreSelection(Vector out, JTable table) {
        // Clears first, then adds each saved row and column one at a time; the expected input is a
        // Vector built by saveSelection.
        table.clearSelection();
        int [] rows = (int [])out.elementAt(0);
        int [] cols = (int [])out.elementAt(1);
        for (int i = 0; i < rows.length; i++) table.addRowSelectionInterval(rows[i], rows[i]);
        for (int i = 0; i < cols.length; i++) table.addColumnSelectionInterval(cols[i], cols[i]);
    }
    
    public void setCellValue() {
        PlateTableModel ptm = (PlateTableModel)plate.getModel();
        int [] rows = plate.getSelectedRows();
        int [] cols = plate.getSelectedColumns();
        // In fill-across mode, missing columns expand to every column of the selected rows;
        // otherwise missing rows expand to every row of the selected columns. Example: row B
        // selected on a 12-column plate in fill-across mode gives 12 writes.
        if (ptm.isFillAcross()) {
            if (cols.length == 0) cols = TableTransferHandler.incrementArray(plate.getColumnCount());
        }
        else {
            if (rows.length == 0) rows = TableTransferHandler.incrementArray(plate.getRowCount());
        }
        for (int i = 0; i < rows.length; i++)
            for (int j = 0; j < cols.length; j++)
                ptm.setValueAt(tfCell.getText(), rows[i], cols[j]);
        if (rows.length == 0 || cols.length == 0) return; // no cell selected
        // The properties table then shows the last written cell, the bottom-right of the
        // selection.
        Hashtable fd = ((PlateTableModel)plate.getModel()).getFDAt(rows[rows.length-1],cols[cols.length-1]);
        ((PropertiesTableModel)props.getModel()).setFD(fd);
    }
    
    public void updateCBSel(int row) {
        // setSelectedItem fires the "prop" action right away, so the flag has to be set around
        // that call and cleared after it.
        isInternalChange = true;
        cbProp.setSelectedItem(props.getValueAt(row, 0));
        isInternalChange = false;
    }
   
    public void deleteCellValue(boolean removeFile) {
        // The selection expands exactly as in setCellValue. When in file mode, or when called from
        // the "->" button, files are taken out of the wells and their names go back to the
        // unassigned list; otherwise only the displayed property is blanked with "".
        PlateTableModel model = (PlateTableModel) plate.getModel();
        int [] rows = plate.getSelectedRows();
        int [] cols = plate.getSelectedColumns();
        if (model.isFillAcross()) {
            if (cols.length == 0) cols = TableTransferHandler.incrementArray(plate.getColumnCount());
        }
        else {
            if (rows.length == 0) rows = TableTransferHandler.incrementArray(plate.getRowCount());
        }
        if (model.isFileMode() || removeFile) {
            Vector fds = model.remove(rows, cols, 0, 0);
            for (int i = 0; i < fds.size(); i++) {
                Hashtable fd = (Hashtable)fds.elementAt(i);
                if (fd != null && fd.get("filename") != null) // empty wells and blanks hold no file
                    ((DefaultListModel)lsFiles.getModel()).addElement(fd.get("filename"));
            }
        }
        else {
            for (int i = 0; i < rows.length; i++)
                for (int j = 0; j < cols.length; j++)
                    model.setValueAt("", rows[i], cols[j]);
        }
    }
    
    public void populateCB() {
        // Collects the union of property keys across all annotated files, sorts them, and loads
        // the same list into both combos. "filename" is preselected; if no file has that key,
        // cbSort keeps its first item while the editable cbProp still takes the text.
        Vector s = new Vector();
        for (int i = 0; i < files.size(); i++) {
            if (files.elementAt(i) != null) {
                // get keys of anno for file
                Set keys = ((Hashtable)annos.get(files.elementAt(i))).keySet();
                Iterator ik = keys.iterator();
                while (ik.hasNext()) {
                    Object o = ik.next();
                    if (!s.contains(o)) s.addElement(o);
                }
            }
        }
        cbProp.removeAllItems();
        cbSort.removeAllItems();
        Collections.sort(s);
        Iterator it = s.iterator();
        while (it.hasNext()) {
            Object key = it.next();
            cbProp.addItem(key);
            cbSort.addItem(key);
        }
        cbProp.setSelectedItem("filename");
        cbSort.setSelectedItem("filename");
    }
    
    /**
     * Commands are checked one after another rather than with else-if. "prop" returns early, and
     * the add, move and delete branches can return on an empty selection.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("trans")) transposePlate();
        if (e.getActionCommand().equals("add_file")) {
            Plate p = (Plate)lsPlates.getSelectedValue();
            if (p == null) return; // no plate selected
            Object [] sel_files = lsFiles.getSelectedValues();
            // Looks up each selected name's annotation table and adds them to the plate. The plate
            // may add overflow plates to lsPlates, so tabs are then added until the tab count
            // matches the list size.
            LinkedList ll = TableTransferHandler.getFDsFromName(annos, sel_files);
            p.add(ll);
            while (tabPlates.getTabCount() < lsPlates.getModel().getSize()) // plates that p overflowed into
                tabPlates.addTab(lsPlates.getModel().getElementAt(tabPlates.getTabCount()).toString(), new NullComponent());
            for (int i = 0; i < sel_files.length; i++)
                ((DefaultListModel)lsFiles.getModel()).removeElement(sel_files[i]);
        }
        if (e.getActionCommand().equals("rem_file")) deleteCellValue(true);
        if (e.getActionCommand().equals("prop")) {
            // Applies the chosen or typed property as the displayed key and adds a typed name to
            // the combo. Unless the change came from updateCBSel, it selects that key in the
            // properties table. Finally it passes the selected keys to the plate model and
            // restores the plate selection and tfCell.
            try {
                Vector sel = saveSelection(plate);
                ((PlateTableModel)plate.getModel()).setKey((String)cbProp.getSelectedItem());
                boolean newProp = false;
                // getIndexOf gives -1 only for text typed into the editable combo.
                if (((DefaultComboBoxModel)cbProp.getModel()).getIndexOf(cbProp.getSelectedItem()) == -1) {
                    // item not on list, add
                    cbProp.addItem(cbProp.getSelectedItem());
                    newProp  = true;
                }
                int r = ((PropertiesTableModel)props.getModel()).getRow((String)cbProp.getSelectedItem());
                if (!isInternalChange) {
                    props.changeSelection(r, 0, false, false);
                    if (newProp) {
                        // A new key gets an empty value in the shown cell's table, which is
                        // reloaded so the key has a row that can then be selected.
                        props.clearSelection();
                        Hashtable h = ((PropertiesTableModel)props.getModel()).getFD();
                        h.put((String)cbProp.getSelectedItem(), "");
                        ((PropertiesTableModel)props.getModel()).setFD(h);
                        props.changeSelection(((PropertiesTableModel)props.getModel()).getRow((String)cbProp.getSelectedItem()), 0, false, false);
                    }
                }
                ((PlateTableModel)plate.getModel()).setKeys(((PropertiesTableModel)props.getModel()).getKeys(props.getSelectedRows()));
                restoreSelection(sel, plate);
                // The text field is refreshed for the first selected cell under the newly
                // displayed key.
                tfCell.setText((String)((PlateTableModel)plate.getModel()).getValueAt(plate.getSelectedRow(), plate.getSelectedColumn()));
                tfCell.setEditable(((PlateTableModel)plate.getModel()).isCellEditable(plate.getSelectedRow(), plate.getSelectedColumn()));
            }
            catch (NullPointerException npe) { }
            catch (ClassCastException cce) { }
            return;
        }
        if (e.getActionCommand().equals("files_anno")) {
            fileRenderer.setKey((String)cbSort.getSelectedItem());
            lsFiles.repaint();
        }
        if (e.getActionCommand().equals("sort")) {
            // Sorts the current unassigned names by the chosen property with FileComparator and
            // refills the model in that order.
            DefaultListModel lm = (DefaultListModel)lsFiles.getModel();
            Object [] list = lm.toArray();
            Arrays.sort(list, new FileComparator(annos, (String)cbSort.getSelectedItem()));
            lm.removeAllElements();
            for (int i = 0; i < list.length; i++) lm.addElement(list[i]);
        }
        if (e.getActionCommand().equals("okay")) {
            // Leaves for the "away" page only after a successful save.
            try {
                if (save_plates())
                    getAppletContext().showDocument(new URL(getCodeBase(),getParameter("away")));
                else // stay, so that the plates are not lost
                    JOptionPane.showMessageDialog( null, "Error: Plates could not be saved!" );
            }
            catch (MalformedURLException murle) { System.out.println(murle.toString()); stop(); }
        }
        if (e.getActionCommand().equals("blank")) {
            // Only acts in cell-selection mode, at the first selected row and column.
            if (plate.getCellSelectionEnabled()) 
                ((PlateTableModel)plate.getModel()).insert(new Hashtable(), plate.getSelectedRow(), plate.getSelectedColumn());
        }
        if (e.getActionCommand().equals("newp")) {
            // The number is one more than the highest number among existing plates with the same
            // name, or 1 if none. Example: plates "Plate" 1 and 3 give a new plate numbered 4.
            PlateDialog pd = new PlateDialog(8,12,"Plate");
            Enumeration plates = ((DefaultListModel)lsPlates.getModel()).elements();
            int i = 1;
            while (plates.hasMoreElements()) {
                Plate p = (Plate) plates.nextElement();
		if (p.getName().equals(pd.name)) {
                    int p_num = p.getNum();
                    if (p_num >= i) i = p_num + 1;
	        }
            }
            Plate newP = new Plate(lsPlates, pd.name, i);
            newP.setSize(pd.rows, pd.cols);
            ((DefaultListModel)lsPlates.getModel()).addElement(newP);
            tabPlates.addTab(newP.getFullName(), new NullComponent());
	    tabPlates.setPreferredSize(new Dimension(100,30));
        }
        
        if (e.getActionCommand().equals("delp")) deleteSelectedPlate();
        
        if (e.getActionCommand().equals("mv_up")) {
	    // The plate and its tab are moved together to keep indices aligned; reselecting the plate
	    // reloads it into the table.
	    DefaultListModel dlm = ((DefaultListModel)lsPlates.getModel());
	    int i = lsPlates.getSelectedIndex();
            if (i <= 0) return;
            Plate p = (Plate)dlm.remove(i);
            dlm.insertElementAt(p, i-1);
            tabPlates.remove(i);
            tabPlates.insertTab(p.getFullName(), null, new NullComponent(), null, i-1);
	    lsPlates.setSelectedIndex(i-1);
	}
        
        if (e.getActionCommand().equals("mv_dn")) {
	    DefaultListModel dlm = ((DefaultListModel)lsPlates.getModel());
	    int i = lsPlates.getSelectedIndex();
            // Nothing to do with no selection or when the plate is already last.
            if (i == -1 || i == dlm.size() - 1) return;
            Plate p = (Plate)dlm.remove(i);
            dlm.insertElementAt(p, i+1);
            tabPlates.remove(i);
            tabPlates.insertTab(p.getFullName(), null, new NullComponent(), null, i+1);
	    lsPlates.setSelectedIndex(i+1);
	}
        
	if (e.getActionCommand().equals("fit")) {
	    // doLayout applies the new resize mode at once instead of on the next layout pass.
	    if(!isPlateFitToScreen) {
		plate.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		plate.doLayout();
		isPlateFitToScreen = true;
	    }
	    else {
		plate.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		plate.doLayout();
		isPlateFitToScreen = false;
	    }
	}
    }
    
    public void valueChanged(ListSelectionEvent lse) {
        // Skips intermediate events and the moment a removal leaves nothing selected.
        if (lse.getValueIsAdjusting()) return;
        if (lsPlates.getSelectedValue() == null) return; // removing plates
        // change tab
        tabPlates.setSelectedIndex(lsPlates.getSelectedIndex());
        // A new model is built on each selection; the row-header model listens to it so the labels
        // follow row-count changes such as a transpose.
        PlateTableModel ptm = new PlateTableModel((Plate)lsPlates.getSelectedValue());
        
        AlphabetListModel lmRowH = new AlphabetListModel(ptm.getRowCount());
        ptm.addTableModelListener(lmRowH);
        plate.setModel(ptm);
        ((PlateTableModel)plate.getModel()).setKey((String)cbProp.getSelectedItem());
        ((PlateTableModel)plate.getModel()).setKeys(((PropertiesTableModel)props.getModel()).getKeys(props.getSelectedRows()));
        rowHeader.setModel(lmRowH);
        rowHeader.setFixedCellWidth(50);
        // Matching the table's row height keeps each label level with its row.
        rowHeader.setFixedCellHeight(plate.getRowHeight());
        rowHeader.setCellRenderer(new RowHeaderRenderer(plate));
        spPlate.setRowHeaderView(rowHeader);
        // Ctrl+T transposes the plate while the table has focus.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK, false);
        Action aTrans = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                transposePlate(); }};
        plate.getInputMap(JComponent.WHEN_FOCUSED).put(ks, "c-T");
        plate.getActionMap().put("c-T", aTrans);
        plate.setDragEnabled(true);
        // The transfer handler gets the annotation map so dragged or copied cells can be resolved
        // against the loaded annotations.
        plate.setTransferHandler(new TableTransferHandler(annos));
    }

    public void stateChanged(ChangeEvent e) {
        // Keeps the list selection on the same index as the tab.
        lsPlates.setSelectedIndex(tabPlates.getSelectedIndex());
    }
    
    public void transposePlate() {
        ((PlateTableModel)plate.getModel()).transpose();
    }
    
    /**
     * Applet lifecycle hooks with no work; stop is also called when the "away" URL is malformed.
     */
    public void start() {
    }
    
    public void stop() {
    }
    
    public boolean save_plates() {
        // Sends one Vector: every Plate in list order, followed by the annotation table of each
        // unassigned file. The directory and mode=send go in the query string, and the object
        // stream is the body. Any IOException returns false so the caller stays on the page.
        try {
            Vector plates = new Vector();
            Enumeration e = ((DefaultListModel)lsPlates.getModel()).elements();
            while (e.hasMoreElements()) plates.add(e.nextElement());
            e = ((DefaultListModel)lsFiles.getModel()).elements();
            while (e.hasMoreElements()) plates.add(annos.get(e.nextElement()));
            
            String location = SERVLET_URL;
	    // Unlike the get request, the directory is sent in the query string because the body
	    // carries the serialized plates.
	    location += "?directory=" + URLEncoder.encode(getParameter("directory"), "UTF-8");
	    location += "&mode=" + "send";
            URL servletURL = new URL(getCodeBase(), location);
            URLConnection servlet = servletURL.openConnection();
            servlet.setDoOutput(true);
            servlet.setUseCaches(false);
            servlet.setDefaultUseCaches(false);
            servlet.setRequestProperty("Content-Type", "application/octet-stream");
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(servlet.getOutputStream()));
            oos.writeObject(plates);
            oos.flush();
            oos.close();
            InputStream is = servlet.getInputStream(); // important
            // Requesting the response is what completes the upload; the byte read is ignored.
            is.read();
            is.close();
            return true;
        }
        catch (IOException ioe) { ioe.printStackTrace(); }
        return false;
    }
    
    public void destroy() {
    }
}
