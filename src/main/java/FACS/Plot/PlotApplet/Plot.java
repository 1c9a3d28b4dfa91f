/*
 * Shows one plot of one or more data sets inside a Swing component and lets the user draw, select,
 * move, resize, delete and gate by regions on it. The plot image comes from the owning
 * PlotApplet's getPlot; this class paints the frame, title, axis labels, ticks and regions over
 * it. Each region exists twice: facs.regions holds it in data units, and the regions field holds a
 * pixel copy that translate builds. Both lists keep the same order, as do the rDisplayed and
 * rLocked flag vectors. The mouse handlers share the fields region, regionEditing, paramEdit and
 * rStartX/rStartY while they edit the pixel copy; when an edit ends they convert back with
 * unTranslate and call facs.updatePlots. Nothing is drawn until setPlot has run with data, because
 * it fills fData, params and rLocked.
 */
package FACS.Plot.PlotApplet;

import FACS.FACSData;
import FACS.FParameter;
import FACS.Plot.RVector;
import FACS.Plot.Region;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * Receives its own mouse and motion events, the events of its popup menu items and a keyboard
 * delete binding; the handlers coordinate through the package-visible fields below.
 */
public class Plot extends JComponent implements MouseListener,ActionListener, ItemListener, MouseMotionListener {
	//region types
	static final int NONE = 0;
	/**
	 * Codes stored in element 0 of a region's value array; translateRegion negates the code when
	 * the region is hidden in this plot, so readers either skip negative types or compare absolute
	 * values.
	 */
	static final int ELLIPSE = 1;
	static final int RECT = 2;
	static final int POLY = 3;
	static final int QUAD = 4;
	static final int RANGE = 5;

	/**
	 * False until setPlot receives at least one data set; painting and most mouse handlers return
	 * early while it is false.
	 */
	boolean draw;

	int[][][]  data;

	/**
	 * Indices into params[0] for the x and y axes; param2 = -1 means a one-parameter histogram.
	 */
	int param1, param2;
	/**
	 * One parameter array per shown data set, but scaling, ranges and labels read only params[0].
	 */
	FParameter[][] params;

	FACSData[] fData;
	/**
	 * Indices of the shown data sets in the applet's data list, passed back to getPlot, gate and
	 * getFDataNames.
	 */
	int[] dataIndices;

	/**
	 * Owning applet: it holds the data-unit region list, renders plot images, applies gates and
	 * refreshes plots after region changes.
	 */
	PlotApplet facs;
	/**
	 * Gates applied to this plot's data, and one drawing colour per shown data set.
	 */
	Vector gates; Color[] colors;

	boolean vectorOutput;

	/**
	 * Current plot mode, one of the constants below; setParams stores it and getPlot receives it.
	 */
	int mode;

	/**
	 * HIST and SM_HIST are one-parameter modes; DOTPLOT, DENSITY and CONTOUR need a second
	 * parameter.
	 */
	final int DOTPLOT = 1;
	final int HIST = 2;
	final int SM_HIST = 3;
	final int DENSITY = 4;
	final int CONTOUR = 5;

	/**
	 * Display options toggled by the popup check boxes; each change re-runs setParams so a fresh
	 * image is requested. cShowOutliers starts true while its box stays disabled until contour
	 * mode is chosen.
	 */
	boolean hSecondMax, smooth, cShowOutliers;
	int nLevels;


	int h2DSmooth,hSmooth2;
	/**
	 * Last chosen 2D and 1D modes, restored when the y axis switches between a parameter and
	 * Histogram, or when setPlot installs new data.
	 */
	int old2D, old1D;

	JCheckBoxMenuItem cbSmooth,cbDSmooth;
	JCheckBoxMenuItem cb2Max,cbOutliers;
	JRadioButtonMenuItem rbDensity,rbDot,rbContour;

	/**
	 * Copied from each axis parameter's log flag in setParams; they choose log or linear ticks,
	 * and log2 is false for histograms.
	 */
	boolean log1, log2;

	float max1, max2, min1, min2;
	/**
	 * Pixel size the plot image is assumed to have; paintComponent stretches it by w/resX and
	 * h/resY to fill the plot area.
	 */
	int resX, resY;

	/**
	 * Pixel margins: the plot area starts at x = axisBorder + frameBorder = 25 and y = frameBorder
	 * + title = 20, and spans getWidth() - 30 by getHeight() - 45, so the preferred 330 by 345
	 * size gives 300 by 300.
	 */
	final int title = 15; final int axisBorder = 20; final int frameBorder = 5;
	/**
	 * Number of linear tick intervals per axis, shared by every plot; paintComponent draws one
	 * more tick than this.
	 */
	static int xTicks = 20; static int yTicks = 20;

	/**
	 * Plot image drawn under the axes; setParams replaces it with the image from facs.getPlot.
	 */
	BufferedImage bi;
	/**
	 * Plot area size in pixels; paintComponent and mouseIn refresh it, and the mouse handlers read
	 * it for bounds tests.
	 */
	double w, h;
	/**
	 * When set, a second inner border marks this plot.
	 */
	boolean selected;
	/**
	 * Pixel-space copy of facs.regions, index for index; each Region holds one value array per
	 * data file name, and this class reads the one for fData[0].filename.
	 */
	RVector regions;
	/**
	 * One Boolean per region, true where the region is shown in this plot; the pixel copy mirrors
	 * a hidden region as a negative type.
	 */
	Vector rDisplayed;

	/**
	 * Builds an empty plot for the applet: visibility flags for the applet's current regions, the
	 * option menu items, and the mouse and Delete key wiring. Nothing is drawn until setPlot
	 * supplies data.
	 */
	public Plot(PlotApplet facs) {

		this.facs = facs; 
		gates = new Vector();
		regions = new RVector();		
		rDisplayed = null;

		bi = new BufferedImage(300,300,BufferedImage.TYPE_3BYTE_BGR);
		draw = false;
		this.selected = false;
		this.vectorOutput = false;
		this.defaultRegionName = null;


		// defaultRegionName was just set to null, and equals(null) is false, so a region starts
		// visible exactly when isCompGate rejects its name; one flag is made per region of
		// facs.regions, in the same order.
		if (rDisplayed == null) {
			rDisplayed = new Vector();
			for (int i=0; i<facs.regions.size(); ++i) {
				Region r = (Region) facs.regions.elementAt(i);
				if ((r.getName().equals(defaultRegionName)) || (!isCompGate(r.getName()))) {
					rDisplayed.add(new Boolean(true));
				} else {
					rDisplayed.add(new Boolean(false));
				}
			}
		}

		// From here until setPlot runs, regions is the applet's data-unit list itself, not a pixel
		// copy.
		this.regions = facs.regions;

		// Default modes remembered for 2D and 1D views and default option values; the check boxes
		// below start in matching states.
		old2D = DOTPLOT; old1D = HIST;

		hSecondMax = true; smooth = false; cShowOutliers = true;
		h2DSmooth = 4; hSmooth2 = 4; nLevels = 3;

		// Check boxes report through itemStateChanged, which tells them apart by action command;
		// the radio buttons go through actionPerformed.
		cbSmooth = new JCheckBoxMenuItem("Smooth");
		cbSmooth.setActionCommand("smooth");
		cbSmooth.addItemListener(this);

		cbDSmooth = new JCheckBoxMenuItem("Smooth");
		cbDSmooth.setActionCommand("dsmooth");
		cbDSmooth.addItemListener(this);

		cb2Max = new JCheckBoxMenuItem("Normalize to Second Highest");
		cb2Max.setActionCommand("second");
		cb2Max.setSelected(true);
		cb2Max.addItemListener(this);

		cbOutliers = new JCheckBoxMenuItem("Show Outliers");
		cbOutliers.setActionCommand("outliers");
		cbOutliers.setSelected(true);
		cbOutliers.setEnabled(false);
		cbOutliers.addItemListener(this);

		// One button group keeps exactly one 2D mode selected among dot, density and contour.
		ButtonGroup b2D = new ButtonGroup();
		rbDot = new JRadioButtonMenuItem("Dot Plot");
		rbDot.setActionCommand("dot");
		rbDot.setSelected(true);
		rbDot.addActionListener(this);
		b2D.add(rbDot);

		rbDensity = new JRadioButtonMenuItem("Density Plot");
		rbDensity.setActionCommand("density");
		rbDensity.addActionListener(this);
		b2D.add(rbDensity);

		rbContour = new JRadioButtonMenuItem("Contour Plot");
		rbContour.setActionCommand("contour");
		rbContour.addActionListener(this);
		b2D.add(rbContour);

		mode = DOTPLOT;

		// -1 marks that no axis is chosen yet, so the first setPlot picks defaults, and that there
		// is no drag anchor and no selected region.
		param1 = -1; param2 = -1; rStartX = -1; rStartY = -1;
		regionEditing = -1; paramEdit = 0;

		addMouseListener(this);
		addMouseMotionListener(this);

		// Delete or Backspace removes the selected region. getInputMap() without arguments is the
		// when-focused map, so the binding works only after grabFocus in the mouse handlers has
		// given this component the focus.
		Action delete = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (regionEditing != -1) {
					delete(regionEditing);
				}
			}

		};
		getInputMap().put(KeyStroke.getKeyStroke("DELETE"),"delete");
		getInputMap().put(KeyStroke.getKeyStroke("BACK_SPACE"),"delete");
		getActionMap().put("delete",delete);
	}

	/**
	 * True when the name contains a lowercase p, at most one digit, then P or N anywhere in it,
	 * e.g. "p1P" or "xpN"; the match is case sensitive.
	 */
	public boolean isCompGate(String name) {
		Pattern pAll = Pattern.compile("p\\d{0,1}[PN]");
		Matcher m = pAll.matcher(name);
		if (m.find()) return true;
		else return false;
	}	

	/**
	 * Shows only the named region in this plot, unlocks it and hides every other one, then stores
	 * the name so new regions take it and skip the naming dialog. It needs rLocked, which setPlot
	 * creates.
	 */
	public void setRegion(String region) {
		for (int i=0; i<regions.size(); ++i) {
			Region r = (Region) regions.elementAt(i);
			if (r.getName().equals(region)) {
				rDisplayed.setElementAt(new Boolean(true),i);
				rLocked.setElementAt(new Boolean(false),i);
			} else {
				rDisplayed.setElementAt(new Boolean(false),i);
			}
		}
		defaultRegionName = region;
	}


	/**
	 * Removes the region at the same index from the pixel list and the data-unit list, which share
	 * their order, notifies the applet through updatePlots and clears the selection.
	 */
	public void delete(int regionEditing) {
		regions.removeElementAt(regionEditing);
		facs.regions.removeElementAt(regionEditing);
		facs.updatePlots(regionEditing,false);
		this.regionEditing = -1;
		repaint();
	}

	/**
	 * Builds the pixel copy region by region; the index is passed on so each region's visibility
	 * flag can be applied.
	 */
	public RVector translate(RVector regions) {
		RVector out = new RVector();

		for (int i=0; i<regions.size(); ++i) {
			Region old = (Region) regions.elementAt(i);
			out.add(translateRegion(old,i));
		}
		return out;
	}

	/**
	 * Maps every data file's value array from data units to pixels. x becomes value * (width - 30)
	 * / range + 25, and y is flipped first, becoming (range - value) scaled + 20. With width 330
	 * and range 1024, x 512 maps to 175 px; with height 345, y 0 lands at 320 px, the bottom of
	 * the plot area.
	 */
	public Region translateRegion(Region old, int i) {
		Region out = (Region) old.clone();

		for(Enumeration e=old.getValues().keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			double[] facsRegion = old.getVals(key);
			double[] xyRegion = new double[facsRegion.length];

			// A hidden region keeps its shape but carries a negative type, which the paint and hit
			// tests skip.
			if(((Boolean)rDisplayed.elementAt(i)).booleanValue()) {
				xyRegion[0] = facsRegion[0];
			} else {
				xyRegion[0] = -facsRegion[0];
			}
			xyRegion[1] = facsRegion[1];
			xyRegion[2] = facsRegion[2];


			// Rectangles convert their origin as a point and their width and height as lengths.
			if((int) facsRegion[0] == RECT) {
				//left, top; width, height.
				xyRegion[3] = iScaleToParam(facsRegion[3],(int)facsRegion[1],false);
				xyRegion[4] = params[0][(int) facsRegion[2]].range - facsRegion[4]; //Y flipping
				xyRegion[4] = iScaleToParam(xyRegion[4],(int)facsRegion[2],true);
				xyRegion[3] += axisBorder+frameBorder;
				xyRegion[4] = xyRegion[4]+frameBorder+title;

				xyRegion[5] = iScaleToParam(facsRegion[5],(int)facsRegion[1],false);
				xyRegion[6] = iScaleToParam(facsRegion[6],(int)facsRegion[2],true);
				// In data units [4] is the low y edge, which after flipping is the pixel bottom,
				// so subtracting the pixel height gives the top edge that Rectangle2D expects. For
				// example, y 0 with height 512 on range 1024 gives a bottom of 320 px, a height of
				// 150 px and a top of 170 px.
				xyRegion[4] -= xyRegion[6];
			} else if ((int) facsRegion[0] == ELLIPSE) {
				//center, a and b axes, angle of a.
				xyRegion[3] = iScaleToParam(facsRegion[3],(int)facsRegion[1],false);
				xyRegion[4] = params[0][(int) facsRegion[2]].range - facsRegion[4];
				xyRegion[4] = iScaleToParam(xyRegion[4],(int)facsRegion[2],true);
				xyRegion[3] += axisBorder+frameBorder;
				xyRegion[4] = xyRegion[4]+frameBorder+title;

				xyRegion[5] = iScaleToParam(facsRegion[5],(int)facsRegion[1],false);
				xyRegion[6] = iScaleToParam(facsRegion[6],(int)facsRegion[2],true);
				xyRegion[4] -= xyRegion[6];
				// The angle is copied as is; only the axis lengths are rescaled.
				xyRegion[7] = facsRegion[7];
			} else if ((int) facsRegion[0] == RANGE) {
				//start point, end point
				xyRegion[3] = iScaleToParam(facsRegion[3],(int)facsRegion[1],false);
				// A range drawn on a histogram stores param2 = -1, so the absolute value keeps the
				// lookup index non-negative.
				xyRegion[4] = params[0][Math.abs((int) facsRegion[2])].range - facsRegion[4];
				xyRegion[4] = iScaleToParam(xyRegion[4],Math.abs((int) facsRegion[2]),true);
				xyRegion[3] += axisBorder+frameBorder;
				xyRegion[4] = xyRegion[4]+frameBorder+title;

				xyRegion[5] = iScaleToParam(facsRegion[5],(int)facsRegion[1],false);
				xyRegion[5] += axisBorder+frameBorder;				
				xyRegion[6] = params[0][Math.abs((int) facsRegion[2])].range - facsRegion[6]; 
				xyRegion[6] = iScaleToParam(xyRegion[6],Math.abs((int) facsRegion[2]),true);
				xyRegion[6] = xyRegion[6]+frameBorder+title;
			} else if ((int) facsRegion[0] == POLY) {

				// Vertices are (x, y) pairs from index 3 on; the inner ++p makes the loop advance
				// two entries per vertex.
				for (int p = 3; p < facsRegion.length; ++p) {
					xyRegion[p] = iScaleToParam(facsRegion[p],(int)facsRegion[1],false);
					xyRegion[p] += axisBorder+frameBorder;
					++p;

					xyRegion[p] = params[0][(int) facsRegion[2]].range - facsRegion[p];
					xyRegion[p] = iScaleToParam(xyRegion[p],(int)facsRegion[2],true);
					xyRegion[p] = xyRegion[p]+frameBorder+title;

				}
			} else if ((int) facsRegion[0] == QUAD) {
				// A quadrant stores only its crossing point; its two lines span the whole plot
				// area when drawn.
				xyRegion[3] = iScaleToParam(facsRegion[3],(int)facsRegion[1],false);
				xyRegion[4] = params[0][(int) facsRegion[2]].range - facsRegion[4];
				xyRegion[4] = iScaleToParam(xyRegion[4],(int)facsRegion[2],true);
				xyRegion[3] += axisBorder+frameBorder;
				xyRegion[4] = xyRegion[4]+frameBorder+title;
			}

			out.setVals(key,xyRegion);

		}
		return out;
	}

	/**
	 * Scales a data length to pixels along one axis: the value times the plot-area size, divided
	 * by the parameter's range from params[0], with no offset added.
	 */
	public double iScaleToParam(double in, int param, boolean isY) {
		int max;
		if (!isY) {
			max = getWidth();
		} else {
			max = getHeight()-title;
		}
		double out = in*(max-axisBorder-(2*frameBorder));
		out /= params[0][param].range;
		return out;
	}

	/**
	 * Converts each pixel region back with unTranslate, keeping order.
	 */
	public RVector unTranslateAll(RVector regions) {
		RVector out = new RVector();
		for (int i=0; i<regions.size(); ++i) {
			Region old = (Region) regions.elementAt(i);
			out.add(unTranslate(old));
		}
		return out;
	}

	/**
	 * Converts a pixel region back to data units for facs.regions, scaled by the region's own
	 * parameters [1] and [2] as translateRegion does. [0] is made positive, since hiding is per
	 * plot and is kept only in rDisplayed.
	 */
	public Region unTranslate(Region region) {
		Region outregion = (Region) region.clone();

		for(Enumeration e=region.getValues().keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			double[] XYregion = region.getVals(key);
			double[] out = new double[XYregion.length];

			out[0] = Math.abs(XYregion[0]);
			out[1] = XYregion[1];
			out[2] = XYregion[2];
			// The region's own axes give the ranges, not the plot's current ones; these locals
			// shadow the fields.
			int param1 = (int) out[1], param2 = (int) out[2];

			if ((int) out[0] == RECT) {
				out[3] = XYregion[3]-(axisBorder+frameBorder);
				out[3] = scaleToParam(out[3],param1,false);
				out[4] = XYregion[4]-frameBorder-title;
				// Undoes the y flip. On a 345 px plot with range 1024, pixel 320 gives (320 - 20)
				// * 1024 / 300 = 1024, and 1024 - 1024 = 0.
				out[4] = params[0][param2].range - scaleToParam(out[4],param2,true);
				out[5] = scaleToParam(XYregion[5],param1,false);
				out[6] = scaleToParam(XYregion[6],param2,true);
				// Pixel rectangles hold the top edge and data units the low y edge, so the height
				// is subtracted again.
				out[4] -= out[6];

			} else if ((int) out[0] == ELLIPSE) {
				out[3] = XYregion[3]-(axisBorder+frameBorder);
				out[3] = scaleToParam(out[3],param1,false);
				out[4] = XYregion[4]-frameBorder-title;
				out[4] = params[0][param2].range - scaleToParam(out[4],param2,true);
				out[5] = scaleToParam(XYregion[5],param1,false);
				out[6] = scaleToParam(XYregion[6],param2,true);
				out[4] -= out[6];
				out[7] = XYregion[7];

			} else if ((int) out[0] == RANGE) {
				out[3] = XYregion[3]-(axisBorder+frameBorder);
				out[3] = scaleToParam(out[3],param1,false);
				out[4] = XYregion[4]-frameBorder-title;
				out[4] = params[0][Math.abs(param2)].range - scaleToParam(out[4],Math.abs(param2),true);										

				// A range is straightened before it is stored. If its angle is within pi/5 of
				// horizontal, or its [2] is negative, only the x extent is kept and the end takes
				// the start's y; otherwise only the y extent is kept and the end takes the start's
				// x. Equal x values give atan of an infinity, plus or minus pi/2, and so count as
				// vertical; equal points give NaN, which fails both comparisons.
				double theta = Math.atan((XYregion[6]-XYregion[4])/(XYregion[5]-XYregion[3]));
				if ((theta < Math.PI/5 && theta > -Math.PI/5) || XYregion[2] < 0) {
					out[6] = out[4];
					out[5] = XYregion[5]-(axisBorder+frameBorder);
					out[5] = scaleToParam(out[5],param1,false);
				} else {				
					out[5] = out[3];
					out[6] = XYregion[6]-frameBorder-title;
					out[6] = params[0][param2].range - scaleToParam(out[6],param2,true);
				}
			} else if ((int) out[0] == POLY) {

				for (int p = 3; p < XYregion.length; ++p) {
					out[p] = XYregion[p]-(axisBorder+frameBorder);
					out[p] = scaleToParam(out[p],param1,false);
					++p;				
					out[p] = XYregion[p]-frameBorder-title;
					out[p] = params[0][param2].range - scaleToParam(out[p],param2,true);
				}

			} else if ((int) out[0] == QUAD) {

				out[3] = XYregion[3]-(axisBorder+frameBorder);
				out[3] = scaleToParam(out[3],param1,false);
				out[4] = XYregion[4]-frameBorder-title;
				out[4] = params[0][param2].range - scaleToParam(out[4],param2,true);


			}
			outregion.setVals(key,out);
		}
		return outregion;
	}

	/**
	 * Inverse of iScaleToParam: 150 px on a 330 px wide plot with range 1024 gives 150 / 300 *
	 * 1024 = 512.
	 */
	public double scaleToParam(double in, int param, boolean isY) {
		int max;
		if (!isY) {
			max = getWidth();
		} else {
			max = getHeight()-title;
		}
		double out = in / (max-axisBorder-(2*frameBorder));
		out *= params[0][param].range;
		return out;
	}

	/**
	 * Returns a centre point in whatever coordinates the array holds, with num picking a quadrant
	 * for QUAD; unknown types give (0, 0).
	 */
	public double[] getCtr(double[] region, int num) {
		double[] ctr = new double[2];
		//region[0] is the type (negative when hidden), [1] and [2] the parameters, the rest the shape
		if (Math.abs((int) region[0]) == RECT) {
			ctr[0] = region[3] + region[5]/2;
			ctr[1] = region[4] + region[6]/2;
		} else if (Math.abs((int) region[0]) == POLY) {
			ctr[0] = 0;
			ctr[1] = 0;
			for (int i = 3; i < region.length; ++i) {
				ctr[0] += region[i];
				++i;
				ctr[1] += region[i];
			}
			// The vertex count is (length - 3) / 2 in integer arithmetic, e.g. 3 for a length of
			// 9, and the coordinate sums are averaged over it.
			ctr[0] /= (region.length - 3)/2;
			ctr[1] /= (region.length - 3)/2;
			return ctr;
		} else if (Math.abs((int) region[0]) == ELLIPSE) {
			// The ellipse's centre is taken as the middle of its rotated bounding box.
			Ellipse2D.Double el = new Ellipse2D.Double(0,-region[6]/2,region[5],region[6]);
			AffineTransform atEl = AffineTransform.getTranslateInstance(region[3],region[4]+region[6]/2);
			atEl.rotate(region[7]);
			Shape s = atEl.createTransformedShape(el);
			Rectangle2D r = s.getBounds2D();
			ctr[0] = r.getX() + r.getWidth()/2;
			ctr[1] = r.getY() + r.getHeight()/2;
		} else if (Math.abs((int) region[0]) == QUAD) {
			// Quadrant 1 is upper left of the crossing, 2 upper right, 3 lower left and 4 lower
			// right, each measured out to the component's edge; any other num leaves (0, 0).
			switch(num) {
			case 1:
				ctr[0] = region[3]/2;
				ctr[1] = region[4]/2;
				break;
			case 2:
				ctr[0] = region[3] + (getWidth()-region[3])/2;
				ctr[1] = region[4]/2;
				break;
			case 3:
				ctr[0] = region[3]/2;
				ctr[1] = region[4] + (getHeight()-region[4])/2;
				break;
			case 4:
				ctr[0] = region[3] + (getWidth()-region[3])/2;
				ctr[1] = region[4] + (getHeight()-region[4])/2;
			}
		} else if (Math.abs((int) region[0]) == RANGE) {
			// A horizontal range (within pi/5 of flat, or with a negative [2]) is centred between
			// its x ends at the start y; any other range is centred between its y ends at the
			// start x.
			double theta = Math.atan((region[6]-region[4])/(region[5]-region[3]));
			if ((theta < Math.PI/5 && theta > -Math.PI/5) || region[2] < 0) {
				ctr[0] = (region[3] + region[5])/2;
				ctr[1] = region[4];
			} else {
				ctr[0] = region[3];
				ctr[1] = (region[4] + region[6])/2;
			}
		}
		return ctr;
	}

	/**
	 * Installs new data. It stores the indices and data sets, creates lock flags and colours when
	 * needed, rebuilds the pixel regions, picks default axes and the mode, then calls setParams,
	 * which fetches the image.
	 */
	public void setPlot(int[] indices, FACSData[] fData, int param1, int param2, int mode) {

		this.dataIndices = indices;
		this.fData = fData;

		// An empty selection only clears draw; params, colours and regions keep their previous
		// values.
		if (fData.length == 0) {
			this.draw = false;
			return;
		}

		// Built on the first call that has data and reused by later calls; a region is locked
		// where Region.isGlobal says so for the first data file.
		if (this.rLocked == null) {
			this.rLocked = new Vector();
			for (int i=0; i < facs.regions.size(); ++i) {
				Region r = (Region) facs.regions.elementAt(i);
				if (r.isGlobal(this.fData[0].filename)) {
					rLocked.add(new Boolean(true));
				} else {
					rLocked.add(new Boolean(false));
				}
			}
		}

		this.draw = true;

		// The colours the data sets are drawn in, as PlotServlet draws them: black, then HSB i/n.
		// PlotKey changes them and getPlot hands them on.
		if ((colors == null) || (colors.length != fData.length)) {
			colors = new Color[fData.length];
			colors[0] = Color.black;
			// With three data sets the colours are black, then hues 1/3 and 2/3 at full saturation
			// and brightness.
			for (int i = 1; i < fData.length; ++i) {
				colors[i] = Color.getHSBColor((float) i / fData.length, 1f, 1f);
			}
		}

		this.params = new FParameter[fData.length][];
		for (int i = 0; i < fData.length; ++i) {
			this.params[i] = fData[i].params;
		}

		if (rDisplayed == null) {
			rDisplayed = new Vector();
			for (int i=0; i<facs.regions.size(); ++i) {
				rDisplayed.add(new Boolean(true));
			}
		}

		// The pixel copy is rebuilt from facs.regions on every call, so it follows the first data
		// set's parameter ranges and the current component size.
		regions = this.translate(facs.regions);

		if ((param1 == -1) && (param2 == -1)) {
			//default to forward and side scatter
			param1 = 0;
			param2 = 1;
			// Later matches override earlier ones. A name containing fsc that passes the w/a
			// letter test becomes x, and one containing ssc that passes it becomes y; e.g. FSC-H
			// qualifies for x while FSC-A does not.
			for (int i=0; i<this.params[0].length;++i) {
				String n = params[0][i].lname;
				Matcher fsc = Pattern.compile("fsc",Pattern.CASE_INSENSITIVE).matcher(n);
				Matcher ssc = Pattern.compile("ssc",Pattern.CASE_INSENSITIVE).matcher(n);
				Matcher wa = Pattern.compile("[wa]",Pattern.CASE_INSENSITIVE).matcher(n);
				if (fsc.find() && !wa.find()) {
					param1 = i;
				} else if (ssc.find() && !wa.find()) {
					param2 = i;
				}
			}
		}

		// The mode argument is overridden here. A 2D plot restores old2D unless several data sets
		// are shown, which forces a dot plot, and a histogram restores old1D.
		if (param2 != -1) {
			mode = old2D;
			if (fData.length > 1) {
				mode = DOTPLOT;
			}
		} else {
			mode = old1D;
		}

		this.setParams(param1, param2, mode);		
	}

	/**
	 * Sets the axes and mode, derives the image size and log flags, fetches a new image and
	 * repaints. params must already be set and param1 must be a valid index.
	 */
	public void setParams(int param1, int param2, int mode) {
		this.param1 = param1;
		this.param2 = param2;
		this.mode = mode;

		// Histogram, density and contour images are taken as 256 by 256 and dot plots as 300 by
		// 300.
		if ((mode == DENSITY) || (mode == CONTOUR) || (mode == HIST) || (mode == SM_HIST)) {
			resX = 256;
			resY = 256;
		} else {
			resX = 300;
			resY = 300;
		}

		this.log1 = this.params[0][param1].log;

		if (param2 != -1) {
			this.log2 = this.params[0][param2].log;
		} else {
			this.log2 = false;
		}

		// The applet renders the image for the shown data sets, and paintComponent scales it on
		// the assumption that it is resX by resY.
		bi = facs.getPlot(dataIndices,param1, param2, mode);

		repaint();
	}

	/**
	 * True when the cell crosses any of the levels, as isIsect decides for each one.
	 */
	public boolean atLevel(int[][] hist, int i, int j, int[] levels) {
		for (int l = 0; l < levels.length; ++l) {  
			if (this.isIsect(hist,i,j,levels[l])) {   
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans rows, then columns, and returns as [i, j] pairs the cells that atLevel marks as lying
	 * on a level boundary; when no cell crosses, the array has length zero.
	 */
	public int[][] contour(int[][] hist, int[] levels, boolean outliers) {
		outliers = false;
		Vector c = new Vector();
		for (int i = 0; i < hist.length;++i) {
			for (int j = 0; j < hist[i].length; ++j) {
				if ((hist[i][j] > 0) && (hist[i][j] < levels[0]) && outliers) {
					int[] p = new int[2];
					p[0] = i; p[1] = j;
					c.add(p);
				} else if (this.atLevel(hist,i,j,levels)) {
					int[] p = new int[2];
					p[0] = i; p[1] = j;
					c.add(p);

				}
			}
		}

		int[][] a = new int[c.size()][2];
		for (int i = 0; i < c.size(); ++i) {
			int[] p = (int[]) c.elementAt(i);
			a[i][0] = p[0];
			a[i][1] = p[1];
		}

		return a;

	}


	/**
	 * A cell lies on a level when its value is strictly on one side and any of its up to 8
	 * neighbours is strictly on the other; edges skip the missing neighbours. With level 5, a cell
	 * of 7 beside a 3 counts, while a cell of 5 never does. Rows are assumed as long as hist[0].
	 */
	public boolean isIsect(int[][] hist, int i, int j, int level) {

		if (i != 0) {
			if (((hist[i][j] > level)&&(hist[i-1][j] < level)) ||
					((hist[i][j] < level)&&(hist[i-1][j] > level))) {
				return true;
			}
		}

		if (i != hist.length - 1) {
			if (((hist[i][j] > level)&&(hist[i+1][j] < level)) ||
					((hist[i][j] < level)&&(hist[i+1][j] > level))) {
				return true;
			}
		}

		if (j != 0 && i != 0) {
			if (((hist[i][j] > level)&&(hist[i-1][j-1] < level)) ||
					((hist[i][j] < level)&&(hist[i-1][j-1] > level))) {
				return true;
			}
		}

		if (j != hist[0].length - 1 && i != 0) {
			if (((hist[i][j] > level)&&(hist[i-1][j+1] < level)) ||
					((hist[i][j] < level)&&(hist[i-1][j+1] > level))) {
				return true;
			}
		}

		if (i != hist.length - 1 && j != 0) {
			if (((hist[i][j] > level)&&(hist[i+1][j-1] < level)) ||
					((hist[i][j] < level)&&(hist[i+1][j-1] > level))) {
				return true;
			}
		}

		if (j != hist[0].length - 1 && i != hist.length - 1) {
			if (((hist[i][j] > level)&&(hist[i+1][j+1] < level)) ||
					((hist[i][j] < level)&&(hist[i+1][j+1] > level))) {
				return true;
			}
		}

		if (j != 0) {
			if (((hist[i][j] > level)&&(hist[i][j-1] < level)) ||
					((hist[i][j] < level)&&(hist[i][j-1] > level))) {
				return true;
			}
		}

		if (j != hist[0].length - 1) {
			if (((hist[i][j] > level)&&(hist[i][j+1] < level)) ||
					((hist[i][j] < level)&&(hist[i][j+1] > level))) {
				return true;
			}
		}

		return false;

	}


	/**
	 * Linear search for an [x, y] pair by value.
	 */
	public boolean inList(Vector v, int[] p) {
		for (int i = 0; i < v.size(); ++i) {
			int[] vi = (int[]) v.elementAt(i);
			if (vi[0] == p[0] && vi[1] == p[1]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Paints the frame first, then, when there is data, the scaled plot image, title, axis labels,
	 * ticks and the regions on the current axis pair, in that order so each layer lands over the
	 * previous one.
	 */
	public void paintComponent(Graphics g) 
	{
		Graphics2D g2 = (Graphics2D) g;

		//Paint White
		g2.setColor (Color.white);
		g2.fillRect (0, 0, getWidth()-1, getHeight()-1);

		g2.setColor (Color.black);
		g2.drawRect(0,0,getWidth()-1,getHeight()-1);

		if (selected) {
			g2.drawRect(1,1,getWidth()-3,getHeight()-3);
		}

		// Without data only the blank frame and the selection border are painted.
		if (draw==false) return;

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

		// At the preferred 330 by 345 size, w = 330 - 20 - 10 = 300 and h = 345 - 20 - 10 - 15 =
		// 300.
		w = getWidth()-axisBorder-2*frameBorder; h = getHeight()-axisBorder-2*frameBorder-title;
		AffineTransform at = AffineTransform.getScaleInstance(w/resX, h/resY);
		// The image is scaled from resX by resY to w by h and placed at (25, 20); a 256 by 256
		// density image in a 300 px area is stretched by 300/256, about 1.17.
		g2.drawImage(bi,new AffineTransformOp(at,g2.getRenderingHints()),axisBorder+frameBorder,20);

		g2.setColor(Color.black);
		g2.draw(new Rectangle2D.Double(axisBorder+frameBorder-1,20,w,h));

		Font f = new Font("Serif", Font.BOLD, 13);
		g2.setFont(f);
		FontMetrics fm = g2.getFontMetrics();

		//title: as many data names as fit
		String old = ""; String stitle = "";
		boolean okay = false;
		// Names are added one at a time. Once the text plus ", ..." would be wider than the
		// component the loop stops, keeping the last text that fit, and "..." is appended when the
		// list was cut short.
		for (int i=0; i<fData.length; ++i) {
			okay = false;
			stitle += fData[i].name;
			if (i != fData.length -1) {
				stitle += ", ";
			}
			if (fm.stringWidth(stitle + ", ...") > getWidth()) break;
			okay = true;
			old = stitle;
		}
		if (!(okay) && fData.length != 1) {
			old += "...";
		}
		g2.drawString(old,getWidth()/2 - fm.stringWidth(old)/2,fm.getHeight());

		// The font starts at 20 points and shrinks one point at a time until its line height fits
		// the 20 px axis strip.
		float n = 20;
		f = new Font("Serif", Font.PLAIN, (int) n);
		fm = g2.getFontMetrics(f.deriveFont(n));
		while (fm.getHeight() > 20) {
			--n;
			fm = g2.getFontMetrics(f.deriveFont(n));
		}
		g2.setFont(f.deriveFont(n));
		fm = g2.getFontMetrics();
		String axis = params[0][param1].lname; 
		// The x label is centred under the plot area, below the tick strip.
		g2.drawString(axis,20+(int)(w/2) - fm.stringWidth(axis)/2,20+(int)h+frameBorder+title);


		if (param2 != -1) {
			axis = params[0][param2].lname;
		} else {
			axis = "Percent Max";
		}
		// A 270 degree rotation turns the x coordinate into distance up from the bottom, so the y
		// label is drawn along the left edge; in normal output the rotation is undone afterwards.
		g2.rotate(3*Math.PI/2);
		g2.drawString(axis,-getHeight()+(30+(int)(h/2) - fm.stringWidth(axis)/2),15);
		if (!vectorOutput) {
			g2.rotate(-3*Math.PI/2);
		} else {
			g2.rotate(0);
		}


		// Log axes get ten ticks per decade at log10(value) * w / decades. With amp1 = 4 and w =
		// 300, each decade spans 75 px and the tick for 100 sits 150 px right of the axis.
		if (log1) {
			int dec = params[0][param1].amp1;
			double scale = w/(dec);
			scale /= Math.log(10);
			for(int i = 1; i <= dec; ++i) {
				double prod = Math.pow(10,i);
				double delta = prod/10;
				for (int j = 1; j <= 10; ++j) {
					g2.draw(new Line2D.Double(axisBorder+frameBorder+Math.log(j*delta)*scale,h+frameBorder+title,axisBorder+frameBorder+Math.log(j*delta)*scale,h+title+10-1));
				}
			}
		} else {
			// Linear axes get xTicks + 1 evenly spaced ticks, e.g. 21 ticks 15 px apart on a 300
			// px axis.
			double delta = w/(xTicks);
			for (int i = 0; i <= xTicks; ++i) {
				g2.draw(new Line2D.Double(axisBorder+frameBorder+i*delta,h+frameBorder+title,axisBorder+frameBorder+i*delta,h+title+10-1));
			}
		}
		if (log2) {
			int dec = params[0][param2].amp1;
			double scale = h/(dec);
			scale /= Math.log(10);
			for(int i = 1; i <= dec; ++i) {
				double prod = Math.pow(10,i);
				double delta = prod/10;
				for (int j = 1; j <= 10; ++j) {
					g2.draw(new Line2D.Double(axisBorder,h+frameBorder+title-Math.log(j*delta)*scale,axisBorder+frameBorder-1,h+frameBorder+title-Math.log(j*delta)*scale));
				}
			}
		} else {
			double delta = h/yTicks;
			for (int i = 0; i <= yTicks; ++i) {
				g2.draw(new Line2D.Double(axisBorder,h+frameBorder+title-i*delta,axisBorder+frameBorder-1,h+frameBorder+title-i*delta));
			}
		}

		Stroke s = g2.getStroke();

		// Only regions on the current axis pair that are not hidden are drawn; the region being
		// edited gets a 2 px stroke and grab handles, which are the same squares getParamEdit
		// tests.
		for (int i=0; i<regions.size(); ++i) {
			double[] r = ((Region) regions.elementAt(i)).getVals(fData[0].filename);
			if (mode != DENSITY) {
				g2.setColor(Color.green);
			} else {
				g2.setColor(Color.black);
			}
			if ((r[1] != param1) || (r[2] != param2) || (r[0] < 0)) continue;
			if (regionEditing == i) { 
				g2.setStroke(new BasicStroke(2));
			} else {
				g2.setStroke(s);
			}

			if ((int) r[0] == ELLIPSE) {
				// The shape is an axis-aligned ellipse of width [5] and height [6] whose left end
				// sits at the origin. It is moved to the pivot ([3], [4] + [6]/2) and rotated by
				// [7] about it, so [3] and [4] give the pivot end of the a axis, not the centre.
				Ellipse2D.Double el = new Ellipse2D.Double(0,-r[6]/2,r[5],r[6]);
				AffineTransform atEl = AffineTransform.getTranslateInstance(r[3],r[4]+r[6]/2);
				atEl.rotate(r[7]);
				Shape sEl = atEl.createTransformedShape(el);
				g2.draw(sEl);
				g2.setColor(new Color(0,0,0,.1f));
				g2.fill(sEl);
				// Handles sit at both ends of the a axis and both ends of the b axis, matching
				// getParamEdit's codes 1 to 4.
				if (regionEditing == i) {
					g2.setColor(new Color(0,0,0,.5f));
					Rectangle2D.Double sq = new Rectangle2D.Double(-5,-5,10,10);
					Shape trans = atEl.createTransformedShape(sq);
					g2.fill(trans);
					sq = new Rectangle2D.Double(r[5]-5,-5,10,10);
					trans = atEl.createTransformedShape(sq);
					g2.fill(trans);
					sq = new Rectangle2D.Double(r[5]/2-5,-r[6]/2-5,10,10);
					trans = atEl.createTransformedShape(sq);
					g2.fill(trans);
					sq = new Rectangle2D.Double(r[5]/2-5,r[6]/2-5,10,10);
					trans = atEl.createTransformedShape(sq);
					g2.fill(trans);
				}	
			} else if ((int) r[0] == RECT) {
				Rectangle2D.Double rect = new Rectangle2D.Double(r[3],r[4],r[5],r[6]);
				g2.draw(rect);
				g2.setColor(new Color(0,0,0,.1f));
				g2.fill(rect);
				if (regionEditing == i) {
					g2.setColor(new Color(0,0,0,.5f));
					Rectangle2D.Double sq = new Rectangle2D.Double(r[3]-5,r[4]-5,10,10);
					g2.fill(sq);
					sq = new Rectangle2D.Double(r[3]-5,r[4]+r[6]-5,10,10);
					g2.fill(sq);
					sq = new Rectangle2D.Double(r[3]+r[5]-5,r[4]-5,10,10);
					g2.fill(sq);
					sq = new Rectangle2D.Double(r[3]+r[5]-5,r[4]+r[6]-5,10,10);
					g2.fill(sq);
				}
			} else if ((int) r[0] == QUAD) {
				Line2D.Double line = new Line2D.Double(r[3],axisBorder,r[3],frameBorder+h+title);
				g2.draw(line);
				line = new Line2D.Double(axisBorder+frameBorder,r[4],axisBorder+frameBorder+w,r[4]);
				g2.draw(line);
				if (regionEditing == i) {
					g2.setColor(new Color(0,0,0,.5f));
					Rectangle2D.Double sq = new Rectangle2D.Double(r[3]-5,r[4]-5,10,10);
					g2.fill(sq);
				}
			} else if ((int) r[0] == POLY) {
				// A (0, 0) vertex is the trailing placeholder of a polygon still being drawn. The
				// first vertex is drawn as a dot, and no edge is drawn to a point with a zero x or
				// y.
				double xold = 0, yold = 0;

				for (int p = 3; p < r.length; ++p) {
					double x = r[p];
					++p;
					double y = r[p];

					if (xold == 0 && yold == 0) {
						g2.draw(new Line2D.Double(x,y,x,y));
					} else if (x != 0 && y != 0) {
						g2.draw(new Line2D.Double(xold,yold,x,y));
					}
					xold = x; yold = y;

					Color old_color = g2.getColor();
					if (regionEditing == i) {
						g2.setColor(new Color(0,0,0,.5f));
						Rectangle2D.Double sq = new Rectangle2D.Double(x-5,y-5,10,10);
						g2.fill(sq);
					}
					g2.setColor(old_color);

				}

				//close the polygon unless it is still being drawn
				if (((regionEditing != i) || (region == NONE)) ) {
					g2.draw(new Line2D.Double(r[r.length-2],r[r.length-1],r[3],r[4]));
				}

				// The fill drops the last vertex when it is the (0, 0) placeholder, so only placed
				// points are shaded.
				int[] xp = new int[(r.length-3)/2];
				int[] yp = new int[(r.length-3)/2];
				int np = 0;

				for (int p = 3; p < r.length; ++p) {
					xp[np] = (int) r[p];
					++p;
					yp[np] = (int) r[p]; 
					++np;
				}

				if ((xp[np-1] == 0) && (yp[np-1] == 0)) {
					--np;
				}

				Polygon poly = new Polygon(xp,yp,np);
				g2.setColor(new Color(0,0,0,.1f));
				g2.fill(poly);

			} else if ((int) r[0] == RANGE) {
				// Uses the same orientation rule as unTranslate, except that histogram modes
				// always draw a range horizontally: a line at the start y from start x to end x,
				// with 14 px end bars.
				double theta = Math.atan((r[6]-r[4])/(r[5]-r[3]));
				if ((theta < Math.PI/5 && theta > -Math.PI/5) || mode == HIST || mode == SM_HIST) {
					g2.draw(new Line2D.Double(r[3],r[4],r[5],r[4]));
					g2.draw(new Line2D.Double(r[3],r[4]-5-2,r[3],r[4]+5+2));
					g2.draw(new Line2D.Double(r[5],r[4]-5-2,r[5],r[4]+5+2));
					if (regionEditing == i) {
						g2.setColor(new Color(0,0,0,.5f));
						Rectangle2D.Double sq = new Rectangle2D.Double(r[3]-5,r[4]-5,10,10);
						g2.fill(sq);
						sq = new Rectangle2D.Double(r[5]-5,r[4]-5,10,10);
						g2.fill(sq);
					}
				} else {
					g2.draw(new Line2D.Double(r[3],r[4],r[3],r[6]));
					g2.draw(new Line2D.Double(r[3]-5-2,r[4],r[3]+5+2,r[4]));
					g2.draw(new Line2D.Double(r[3]-5-2,r[6],r[3]+5+2,r[6]));
					if (regionEditing == i) {
						g2.setColor(new Color(0,0,0,.5f));
						Rectangle2D.Double sq = new Rectangle2D.Double(r[3]-5,r[4]-5,10,10);
						g2.fill(sq);
						sq = new Rectangle2D.Double(r[3]-5,r[6]-5,10,10);
						g2.fill(sq);
					}
				}					
			}
		}
		g2.setStroke(s);
	}

	/**
	 * Minimum, maximum and preferred size are all the fixed 330 by 345, which gives a 300 by 300
	 * plot area.
	 */
	public Dimension getMinimumSize () {

		return getPreferredSize ();

	}

	public Dimension getMaximumSize () {

		return getPreferredSize ();

	}
	/**
	 * Shared by every Plot and readable through getPSize without an instance.
	 */
	static Dimension preferredSize = new Dimension (330, 345);
	public Dimension getPreferredSize () {

		return preferredSize;
	}
	public static Dimension getPSize() {
		return Plot.preferredSize;
	}

	/**
	 * Decides whether an event concerns this plot. It does when a shape is being drawn, when the
	 * pointer is over a region, on a popup trigger (Alt or right button), and in the strip left of
	 * the plot (y-axis menu) or below it (x-axis menu). It first refreshes w and h, which the
	 * strip tests and the other handlers' bounds tests read.
	 */
	public boolean mouseIn(MouseEvent e) {
		w = getWidth()-axisBorder-2*frameBorder; h = getHeight()-axisBorder-2*frameBorder-title;
		if (region != NONE) return true;
		if (regionHere(e) != -1) return true;
		if (e.isAltDown() || e.getButton() == MouseEvent.BUTTON3) return true;
		if (e.getX() < axisBorder && e.getY() < (frameBorder+title+h)) return true;
		if (e.getY() > (2*frameBorder+title+h) && e.getX() > (axisBorder+frameBorder)) return true;
		return false;
	}

	/**
	 * Returns the lowest index of a region on the current axes whose shape holds the mouse, or -1.
	 * A hidden region carries a negative type that matches no branch, so it is never hit. Polygons
	 * are tested with every vertex, including a trailing placeholder.
	 */
	public int regionHere(MouseEvent e) {
		for (int i=0; i<regions.size(); ++i) {
			double[] r = ((Region) regions.elementAt(i)).getVals(fData[0].filename);
			if ((r[1] != param1) || (r[2] != param2)) continue;
			if ((int) r[0] == RECT) {
				Rectangle2D.Double rect = new Rectangle2D.Double(r[3],r[4],r[5],r[6]);
				if (rect.contains(e.getX(),e.getY())) return i;
			} else if ((int) r[0] == ELLIPSE) {
				Ellipse2D.Double el = new Ellipse2D.Double(0,-r[6]/2,r[5],r[6]);
				AffineTransform atEl = AffineTransform.getTranslateInstance(r[3],r[4]+r[6]/2);
				atEl.rotate(r[7]);
				Shape sEl = atEl.createTransformedShape(el);
				if (sEl.contains(e.getX(),e.getY())) return i;
			} else if ((int) r[0] == RANGE) {
				Rectangle2D.Double rect;
				double theta = Math.atan((r[6]-r[4])/(r[5]-r[3]));
				if (!(theta < Math.PI/5 && theta > -Math.PI/5) && (mode != HIST && mode != SM_HIST)) {
					rect = new Rectangle2D.Double(r[3]-5,r[4],10,r[6]-r[4]);
				} else {
					rect = new Rectangle2D.Double(r[3],r[4]-5,r[5]-r[3],10);
				}				
				if (rect.contains(e.getX(),e.getY())) return i;
			} else if ((int) r[0] == QUAD) {
				Rectangle2D.Double rect = new Rectangle2D.Double(r[3]-5,r[4]-5,10,10);
				if (rect.contains(e.getX(),e.getY())) return i;
			} else if ((int) r[0] == POLY) {
				int[] xp = new int[(r.length-3)/2];
				int[] yp = new int[(r.length-3)/2];
				int n = 0;

				for (int p = 3; p < r.length; ++p) {
					xp[n] = (int) r[p];
					++p;
					yp[n] = (int) r[p]; 
					++n;
				}

				Polygon poly = new Polygon(xp,yp,(r.length-3)/2);
				if (poly.contains((double)e.getX(),(double)e.getY())) return i;						
			}			

		}
		return -1;
	}

	/**
	 * A click outside every active spot cancels drawing and deselects. Otherwise, with no shape
	 * being drawn, a click selects an unlocked region and a double click gates by it; in polygon
	 * mode clicks add or finish vertices; and in the axis strips or on a popup trigger the
	 * matching menu is shown.
	 */
	public void mouseClicked(MouseEvent e) {
		if (!this.mouseIn(e)) {
			regionEditing = -1;
			rStartX = -1 ; rStartY = -1;
			region = NONE;
			this.repaint();		
			return; 
		}

		if (region == NONE) {
			int rEdit = this.regionHere(e);
			if (rEdit != -1) {
				// Locked regions are not selected here.
				if (!((Boolean)rLocked.elementAt(rEdit)).booleanValue()) {
					regionEditing = rEdit;
					grabFocus();
					repaint();
				}
			}
			//double click on a region gates the data by it
			if (e.getClickCount() == 2 && rEdit != -1) {
				double type = ((Region)regions.elementAt(rEdit)).getVals(fData[0].filename)[0];
				// A QUAD cannot gate by double click. Gating adds the gate, hides the region in
				// this plot and replots with the gated data.
				if (((int)type != QUAD) && (!((Boolean)rLocked.elementAt(rEdit)).booleanValue())) {
					// The Gate records the applet's names for the shown data sets, the region
					// index and the region's name; regionEditing equals rEdit here, because the
					// unlocked hit was selected just above.
					gates.add(new Gate(facs.getFDataNames(dataIndices),regionEditing,((Region)facs.regions.elementAt(regionEditing)).getName()));
					rDisplayed.setElementAt(new Boolean(false),regionEditing);
					setPlot(dataIndices,facs.gate(dataIndices,fData,gates),param1,param2,this.mode);
				}
			}
		}			
		//single clicks add polygon points, a double click finishes the polygon
		if (region == POLY) {
			// A double click arrives first as a click with count 1, which adds the final vertex,
			// then as one with count 2, which finishes the polygon.
			if (e.getClickCount() != 2) {
				rStartX = e.getX();
				rStartY = e.getY();
				// A new polygon starts as [POLY, param1, param2, 0, 0]. Each click writes the
				// mouse into the trailing pair and appends a fresh (0, 0) pair, so after a first
				// click at (40, 60) the array is [POLY, p1, p2, 40, 60, 0, 0].
				double[] r = {POLY, param1, param2, 0, 0};
				if (regionEditing==-1) {
					regionEditing = regions.size();
					regions.add(new Region(r,makeRName("G"+regionEditing)));
					rDisplayed.add(new Boolean(true));
					rLocked.add(new Boolean(false));
				} else {
					r = ((Region) regions.elementAt(regionEditing)).getVals(fData[0].filename);
				}
				r[r.length-2] = e.getX(); r[r.length-1] = e.getY();
				double[] r2 = new double[r.length+2];
				for (int i=0; i<r.length; ++i) {
					r2[i] = r[i];
				}
				r2[r.length] = 0; r2[r.length+1] = 0;
				((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r2);
				repaint();
			} else {
				// Finishing drops the trailing placeholder pair; a double click before any polygon
				// has started only leaves polygon mode.
				if (regionEditing != -1) {
					double[] r = ((Region) regions.elementAt(regionEditing)).getVals(fData[0].filename);
					double[] r2 = new double[r.length-2];
					for (int i=0; i<r.length-2; ++i) {
						r2[i] = r[i];
					}
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r2);
					// The naming dialog is skipped when setRegion fixed a default name, and
					// cancelling it keeps the generated name.
					if (this.defaultRegionName == null) {
						String name = JOptionPane.showInputDialog(null,"Name New Gate",((Region)regions.elementAt(regionEditing)).getName()); 
						if (name != null) ((Region)regions.elementAt(regionEditing)).setName(name);
					}
					// unTranslate drops the sign of the type and maps pixels back to data units.
					// When both lists had the same length, appending puts the region at
					// regionEditing, the index given to updatePlots.
					Region unT = this.unTranslate((Region) regions.elementAt(regionEditing));
					facs.regions.add(unT);
					facs.updatePlots(regionEditing,true);
				}
				rStartX = -1; rStartY = -1;
				regionEditing = -1;
				region = NONE;
				repaint();
				setCursor(null);
			}
		}
		//Y axis parameter menu
		if (e.getX() < axisBorder && e.getY() < (frameBorder+title+h)) {
			if (draw == false) return;
			JPopupMenu popChan = new JPopupMenu();

			// The Histogram entry sends Y:-1, which switches to one-parameter mode; the current
			// choice is marked with ">".
			String t = "Histogram";
			if (param2 == -1) {
				t = ">" + t;
			}

			JMenuItem hist = new JMenuItem(t);
			hist.addActionListener(this);
			hist.setActionCommand("Y:-1");
			popChan.add(hist);

			JMenuItem[] mis = new JMenuItem[this.params[0].length];
			for (int i=0; i<params[0].length; ++i) {
				t = this.params[0][i].lname;
				if (i == param2) {
					t = ">" + t;
				}
				mis[i] = new JMenuItem(t);
				mis[i].addActionListener(this);
				mis[i].setActionCommand("Y:" + i);
				popChan.add(mis[i]);
			}
			popChan.show(this,e.getX(),e.getY());
		} else if (e.getY() > (2*frameBorder+title+h) && e.getX() > (axisBorder+frameBorder)) { //X axis parameter menu
			if (draw == false) return;
			JPopupMenu popChan = new JPopupMenu();

			JMenuItem[] mis = new JMenuItem[this.params[0].length];
			for (int i=0; i<params[0].length; ++i) {
				String t = this.params[0][i].lname;
				if (i == param1) {
					t = ">" + t;
				}
				mis[i] = new JMenuItem(t);
				mis[i].addActionListener(this);
				mis[i].setActionCommand("X:" + i);
				popChan.add(mis[i]);
			}
			popChan.show(this,e.getX(),e.getY());
		} else if (e.isAltDown() || e.getButton() == MouseEvent.BUTTON3) {
			// Options menu. The shared check box and radio items are added again each time, and
			// density and contour are disabled while more than one data set is shown, matching
			// setPlot's forced dot plot.
			JPopupMenu popOpt = new JPopupMenu();

			JMenuItem miData = new JMenuItem("Choose Data...");
			miData.setActionCommand("data");
			miData.addActionListener(this);
			popOpt.add(miData);

			JMenuItem miGates = new JMenuItem("Show/Hide Gates...");
			miGates.setActionCommand("gates");
			miGates.addActionListener(this);
			if (draw == false) miGates.setEnabled(false);
			popOpt.add(miGates);

			popOpt.addSeparator();

			if (draw) {
				if(param2 == -1) {
					popOpt.add(cbSmooth);
					popOpt.add(cb2Max);
				} else {
					popOpt.add(rbDot);
					popOpt.add(rbDensity);
					popOpt.add(rbContour);
					if (fData.length != 1) {
						rbDensity.setEnabled(false);
						rbContour.setEnabled(false);
					} else {
						rbDensity.setEnabled(true);
						rbContour.setEnabled(true);
					}
					popOpt.add(new JSeparator()); 
					if (this.mode == CONTOUR) popOpt.add(cbOutliers);
					if (this.mode == DENSITY) popOpt.add(this.cbDSmooth);
				}				
			}
			popOpt.show(this,e.getX(),e.getY());
		}
		repaint();
	}

	/**
	 * Name given to every new region and the reason the naming dialogs are skipped; setRegion sets
	 * it and it starts as null.
	 */
	String defaultRegionName;

	/**
	 * Appends apostrophes until no region has the name, rescanning from the start after each
	 * change. With G3 and G3' present, "G3" becomes G3', then G3''.
	 */
	public String makeRName(String in) { 
		if (defaultRegionName != null) {
			in = defaultRegionName;
		}
		for (int i=0; i<regions.size(); ++i) {
			if (((Region) regions.elementAt(i)).getName().equals(in)) {
				in = in + "'";
				i = -1; // rescan from the first region
			}
		}
		return in;
	}

	/**
	 * Commands come from the popup items built in mouseClicked and from the constructor's radio
	 * buttons: X:i and Y:i choose axis parameters by index, density, dot and contour choose the 2D
	 * mode, data opens data selection and gates opens region visibility.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().startsWith("X:")) {
			int p = new Integer(e.getActionCommand().substring(2)).intValue();
			this.setParams(p,this.param2,this.mode);
		} else if (e.getActionCommand().startsWith("Y:")) {
			int p = new Integer(e.getActionCommand().substring(2)).intValue();
			// Choosing Y restores the last mode of the matching kind, so switching from histogram
			// to 2D and back returns to the smoothed or plain histogram last chosen.
			if (p == -1) {
				this.mode = old1D;
			} else {
				this.mode = old2D;
			}
			this.setParams(this.param1,p,this.mode);
		} else if (e.getActionCommand().equals("density")) {
			cbOutliers.setEnabled(false);
			this.setParams(this.param1,this.param2,DENSITY);
			// old2D is stored after setParams so that the next Y change or setPlot restores this
			// mode.
			this.old2D = this.mode;
		} else if (e.getActionCommand().equals("dot")) {			
			cbOutliers.setEnabled(false);
			this.setParams(this.param1,this.param2,DOTPLOT);
			this.old2D = this.mode;
		} else if (e.getActionCommand().equals("contour")) {			
			cbOutliers.setEnabled(true);
			this.setParams(this.param1,this.param2,CONTOUR);
			this.old2D = this.mode;
		} else if (e.getActionCommand().equals("data")) {

			// With no data yet, the dialog starts with an empty selection.
			FACSData[] sel;
			if (fData == null) { sel = new FACSData[0];} else { sel = fData; }

			Vector ddgates = new Vector();
			// One Gate per region, carrying the data names of the first existing gate on that
			// region, or none, for the dialog to show and edit.
			for (int i = 0; i < this.regions.size(); ++i) {
				String[] datas = new String[0];
				for (int j = 0; j < gates.size(); ++j) {
					if (((Gate)gates.elementAt(j)).region == i) {
						datas = ((Gate)gates.elementAt(j)).data;
						break;
					}
				}
				ddgates.add(new Gate(datas,i,((Region)this.facs.regions.elementAt(i)).getName()));
			}

			DataDialog dd = new DataDialog(this, sel, this.facs.data,ddgates);
			// Only an accepted dialog that added data causes a replot; regions that now gate data
			// are hidden, since their effect is in the data itself.
			if (dd.okay && (dd.added.size() > 0)) {

				int[] f = DataDialog.makeArray(dd.added);


				for (int i=0; i<dd.gates.size(); ++i) {	
					if (((Gate)dd.gates.elementAt(i)).data.length > 0) {
						rDisplayed.setElementAt(new Boolean(false),((Gate)dd.gates.elementAt(i)).region);
					}
				}

				setPlot(f,this.facs.gate(f,this.facs.getFDatas(f),dd.gates),this.param1,this.param2,this.mode);
				this.gates = dd.gates;

				boolean found = false;
				if (this.facs.pk != null) {
					found = true;
				}

				// A key is created only when none exists and more than one data set was added; an
				// existing key gets the new names and colours.
				if (dd.added.size() <= 1 && found == false) return;

				if (found==false) {
					Hashtable datas = new Hashtable();
					Vector dnames = new Vector();

					for (int i=0; i<fData.length; ++i) {
						datas.put(this.fData[i].name,this.colors[i]);					
						dnames.add(this.fData[i].name);
					}

					this.facs.pk = new PlotKey(dnames, datas, this);
					this.facs.pk.repaint();
				} else {
					Hashtable datas = new Hashtable();
					Vector dnames = new Vector();

					for (int i=0; i<fData.length; ++i) {
						datas.put(this.fData[i].name,this.colors[i]);					
						dnames.add(this.fData[i].name);
					}
					this.facs.pk.datas = datas;
					this.facs.pk.dnames = dnames;					
					this.facs.pk.repaint();
				}
			}
		} else if (e.getActionCommand().equals("gates")) {
			// RegionsDialog edits the visibility and lock flags, which are taken over only when it
			// reports okay; the signs are re-synced and the data-unit list is rebuilt from the
			// pixel copy in either case.
			RegionsDialog rd = new RegionsDialog(true,fData[0].filename,regions,rDisplayed,rLocked,fData[0].params);
			if (rd.okay == true) {
				rDisplayed = rd.rDisplayed;
				this.rLocked = rd.rLocked;
			}
			this.setVisibilities();

			// unTranslate strips the sign, so visibility stays per plot and is not written into
			// facs.regions.
			facs.regions = unTranslateAll(regions);
			facs.updatePlots(0,true);
		}
	}

	/**
	 * Re-signs each region's type in the first data file's entry: positive when shown, negative
	 * when hidden. Starting from the absolute value means repeated calls give the same result.
	 */
	public void setVisibilities() {
		for (int i=0; i<regions.size(); ++i) {
			double[] r = ((Region) regions.elementAt(i)).getVals(fData[0].filename);
			r[0] = Math.abs(r[0]);
			if (!((Boolean)rDisplayed.elementAt(i)).booleanValue()) {
				r[0] = -r[0];
			}
			((Region) regions.elementAt(i)).setVals(fData[0].filename,r);
		}
		repaint();
	}

	/**
	 * Clears every lock flag; rLocked must already exist, which setPlot ensures once data arrives.
	 */
	public void unlockAll() {
		for (int i=0; i<rLocked.size(); ++i) {
			rLocked.setElementAt(new Boolean(false),i);
		}
	}

	/**
	 * The only effect is mouseIn's refresh of w and h.
	 */
	public void mouseEntered(MouseEvent e) {
		if (!this.mouseIn(e)) return;
	}


	/**
	 * In quadrant mode, the preview quadrant that mouseMoved keeps under the pointer is discarded
	 * from all three parallel lists when the pointer leaves; it was never added to facs.regions.
	 */
	public void mouseExited( MouseEvent e ) {
		if (!this.mouseIn(e)) return;
		if (region == QUAD) {
			if (regionEditing != -1) {
				regions.removeElementAt(regionEditing);
				rDisplayed.removeElementAt(regionEditing);
				rLocked.removeElementAt(regionEditing);
				regionEditing = -1;
			}
			repaint();
		}
	}

	/**
	 * In drawing mode, a press inside the plot area starts a new zero-size region at the press
	 * point, appended with fresh visibility and lock flags. Polygons start on click and quadrants
	 * on move instead, and histograms allow only ranges. Otherwise a press on the selected region
	 * picks the handle to drag, and a press elsewhere deselects.
	 */
	public void mousePressed( MouseEvent e ) {
		if (!this.mouseIn(e) && (regionEditing == -1)) { return; }
		if (draw == false) return;

		if (region != NONE) {
			// Plot-area bounds are x in (25, 25 + w] and y in (20, 20 + h), with w and h as
			// refreshed by mouseIn.
			if ((e.getX()<=(axisBorder+frameBorder) || e.getX()>(axisBorder+frameBorder+w)) || (e.getY()<=(frameBorder+title) || e.getY()>=(frameBorder+title+h))) return;
			if (!(mode == HIST || mode == SM_HIST) && !(region == POLY) ) {
				rStartX = e.getX(); rStartY = e.getY();
				double el[];
				switch(region) {
				case ELLIPSE:
					regionEditing = regions.size();
					el = new double[]{ELLIPSE, param1, param2,  rStartX, rStartY,   0,0,0.0};
					regions.add(new Region(el,makeRName("G"+regionEditing)));
					rDisplayed.add(new Boolean(true));
					rLocked.add(new Boolean(false));
					break;
				case RECT:
					regionEditing = regions.size();
					double[] r = new double[]{RECT, param1, param2, rStartX, rStartY,   0,0};
					regions.add(new Region(r,makeRName("G"+regionEditing)));
					rDisplayed.add(new Boolean(true));
					rLocked.add(new Boolean(false));
					break;
				case RANGE:
					regionEditing = regions.size();
					r = new double[]{RANGE, param1, param2, rStartX, rStartY,   rStartX, rStartY};
					regions.add(new Region(r,makeRName("G"+regionEditing)));
					rDisplayed.add(new Boolean(true));
					rLocked.add(new Boolean(false));
					break;
				}
			} else if(region == RANGE) {
				rStartX = e.getX(); rStartY = e.getY();
				regionEditing = regions.size();
				double r[] = new double[] {RANGE, param1, param2, rStartX, rStartY, rStartX, rStartY};
				regions.add(new Region(r,makeRName("G"+regionEditing)));
				rDisplayed.add(new Boolean(true));
				rLocked.add(new Boolean(false));
			}
			repaint();
		} else {
			if (regionEditing != -1) {
				int p = getParamEdit(e,regionEditing);
				if (p == -1) {
					regionEditing = -1;
					repaint();
				} else {
					paramEdit = p;
					rStartX = e.getX(); rStartY = e.getY();            
				}
			}
		}
	}

	//which handle of the region is under the mouse: 0 the body, -1 none
	public int getParamEdit(MouseEvent e, int region) {
		// Handle codes: RECT 1 top-left, 2 bottom-left, 3 top-right, 4 bottom-right (pixel y grows
		// downward); ELLIPSE 1 pivot end and 2 far end of the a axis, 3 and 4 the b-axis ends;
		// POLY the 1-based vertex number; RANGE 1 start, 2 end; QUAD only 0, at its crossing.
		// Handles are tested before the body, so a corner wins over a move.
		double[] r = ((Region) regions.elementAt(region)).getVals(fData[0].filename);

		if ((int) r[0] == RECT) {
			Rectangle2D.Double cur = new Rectangle2D.Double(r[3]-5,r[4]-5,10,10);
			if (cur.contains(e.getX(),e.getY())) {
				return 1;
			}
			cur = new Rectangle2D.Double(r[3]-5,r[4]+r[6]-5,10,10);
			if (cur.contains(e.getX(),e.getY())) {
				return 2;
			}
			cur = new Rectangle2D.Double(r[3]+r[5]-5,r[4]-5,10,10);
			if (cur.contains(e.getX(),e.getY())) {
				return 3;
			}
			cur = new Rectangle2D.Double(r[3]+r[5]-5,r[4]+r[6]-5,10,10);
			if (cur.contains(e.getX(),e.getY())) {
				return 4;
			}
			cur = new Rectangle2D.Double(r[3],r[4],r[5],r[6]);
			if (cur.contains(e.getX(),e.getY())) {
				return 0;
			}
			return -1;
		} else if ((int) r[0] == ELLIPSE) {
			AffineTransform atEl = AffineTransform.getTranslateInstance(r[3],r[4]+r[6]/2);
			atEl.rotate(r[7]);
			Rectangle2D.Double sq = new Rectangle2D.Double(-5,-5,10,10);
			Shape cur = atEl.createTransformedShape(sq);
			if (cur.contains(e.getX(),e.getY())) {
				return 1;
			}
			sq = new Rectangle2D.Double(r[5]-5,-5,10,10);
			cur = atEl.createTransformedShape(sq);
			if (cur.contains(e.getX(),e.getY())) {
				return 2;
			}
			sq = new Rectangle2D.Double(r[5]/2-5,-r[6]/2-5,10,10);
			cur = atEl.createTransformedShape(sq);
			if (cur.contains(e.getX(),e.getY())) {
				return 3;
			}
			sq = new Rectangle2D.Double(r[5]/2-5,r[6]/2-5,10,10);
			cur = atEl.createTransformedShape(sq);
			if (cur.contains(e.getX(),e.getY())) {
				return 4;
			}
			Ellipse2D.Double el = new Ellipse2D.Double(0,-r[6]/2,r[5],r[6]);						
			cur = atEl.createTransformedShape(el);
			if (cur.contains(e.getX(),e.getY())) {
				return 0;
			}
			return -1;
		} else if ((int) r[0] == POLY) {
			int np = 0;

			for (int p = 3; p < r.length; ++p) {
				int x = (int) r[p];
				++p;
				int y = (int) r[p];
				++np;
				Rectangle2D.Double sq = new Rectangle2D.Double(x-5,y-5,10,10);
				if (sq.contains(e.getX(),e.getY())) {
					return np;
				}
			}

			int[] xp = new int[(r.length-3)/2];
			int[] yp = new int[(r.length-3)/2];
			int n = 0;

			for (int p = 3; p < r.length; ++p) {
				xp[n] = (int) r[p];
				++p;
				yp[n] = (int) r[p]; 
				++n;
			}

			Polygon poly = new Polygon(xp,yp,(r.length-3)/2);
			if (poly.contains((double)e.getX(),(double)e.getY())) {
				return 0;
			}
			return -1;					
		} else if ((int) r[0] == QUAD) {
			Rectangle2D.Double rect = new Rectangle2D.Double(r[3]-5,r[4]-5,10,10);
			if (rect.contains(e.getX(),e.getY())) {
				return 0;
			}
			return -1;
		} else if ((int) r[0] == RANGE) {
			double theta = Math.atan((r[6]-r[4])/(r[5]-r[3]));
			if ((theta < Math.PI/5 && theta > -Math.PI/5) || mode == HIST || mode == SM_HIST) {
				Rectangle2D.Double sq = new Rectangle2D.Double(r[3]-5,r[4]-5,10,10);
				if (sq.contains(e.getX(),e.getY())) {
					return 1;
				}
				sq = new Rectangle2D.Double(r[5]-5,r[4]-5,10,10);
				if (sq.contains(e.getX(),e.getY())) {
					return 2;
				}
				sq = new Rectangle2D.Double(r[3],r[4]-5,r[5]-r[3],10);
				if (sq.contains(e.getX(),e.getY())) {
					return 0;
				}
			} else {
				Rectangle2D.Double sq = new Rectangle2D.Double(r[3]-5,r[4]-5,10,10);
				if (sq.contains(e.getX(),e.getY())) {
					return 1;
				}
				sq = new Rectangle2D.Double(r[3]-5,r[6]-5,10,10);
				if (sq.contains(e.getX(),e.getY())) {
					return 2;
				}
				sq = new Rectangle2D.Double(r[3]-5,r[4],10,r[6]-r[4]);
				if (sq.contains(e.getX(),e.getY())) {
					return 0;
				}					
			}
			return -1;
		}
		return -1;
	}


	public double[] generatePctLabel(Vector regions, int regionEditing) {
		return null;
	}

	/**
	 * Ends a drawing gesture or a drag. A new shape other than a polygon is named unless a default
	 * name is set, appended to facs.regions in data units and reported through updatePlots, and
	 * drawing mode ends. After editing an existing region, the data-unit entry at the same index
	 * is overwritten.
	 */
	public void mouseReleased( MouseEvent e ) {
		if (!this.mouseIn(e) && (regionEditing == -1)) { return;}
		if (draw == false) return;

		if (region != NONE) {
			if (region != POLY) {
				rStartX=-1;
				rStartY=-1;
				// regionEditing is -1 when no region was started, for instance when the press fell
				// outside the plot area, so there is nothing to keep.
				if (regionEditing != -1) {
					if (this.defaultRegionName == null) {
						String name = JOptionPane.showInputDialog(null,"Name New Gate",((Region)regions.elementAt(regionEditing)).getName()); 
						if (name != null) ((Region)regions.elementAt(regionEditing)).setName(name);
					}
					Region unT = this.unTranslate((Region) regions.elementAt(regionEditing));
					facs.regions.add(unT);
					facs.updatePlots(regionEditing,true);
				}
				regionEditing = -1;
				region = NONE;
				repaint();
				this.setCursor(null);
			}
		} else {
			if (regionEditing != -1) {
				Region unT = this.unTranslate((Region) regions.elementAt(regionEditing));
				facs.regions.setElementAt(unT,regionEditing);
				facs.updatePlots(regionEditing,true);
			}
		}
	}

	/**
	 * Keeps a range's start point before its end point: left of it where the range lies
	 * horizontally (always on a histogram), above it otherwise. Returns whether the two points
	 * were swapped.
	 */
	boolean keepStartBeforeEnd(double[] r) {
		double theta = Math.atan((r[6]-r[4])/(r[5]-r[3]));
		boolean horiz = ((theta < Math.PI/5 && theta > -Math.PI/5) || mode == HIST || mode == SM_HIST);
		// For example, a horizontal range dragged from x 200 back to x 120 has its ends swapped so
		// that it runs from 120 to 200.
		if ((horiz && (r[5] < r[3])) || (!horiz && (r[6] < r[4]))) {
			double t1 = r[5]; double t2 = r[6];
			r[5] = r[3]; r[6] = r[4];
			r[3] = t1; r[4] = t2;
			return true;
		}
		return false;
	}

	/**
	 * Last mouse position of the current gesture. Drags apply the difference from this point and
	 * then move it, so movement is incremental; -1 means no gesture is under way.
	 */
	int rStartX, rStartY;
	/**
	 * Index of the selected or in-progress region in regions, rDisplayed and rLocked, or -1.
	 */
	int regionEditing;
	/**
	 * Handle being dragged, as returned by getParamEdit.
	 */
	int paramEdit;
	/**
	 * One Boolean per region, true where the region is locked against selection; setPlot creates
	 * it from Region.isGlobal for the first data file.
	 */
	Vector rLocked; 

	/**
	 * While drawing, a drag grows the region that mousePressed created from the press anchor;
	 * while editing, it applies the chosen handle's change to the selected region.
	 */
	public void mouseDragged(MouseEvent e) {
		if (!mouseIn(e) && (regionEditing == -1)) { return; }
		grabFocus();
		if (draw == false) return;

		if (region != NONE && rStartX != -1 && rStartY != -1) {
			if (mode == HIST || mode == SM_HIST) {

				if (region == RANGE) {
					double r[] = ((Region) regions.elementAt(regionEditing)).getVals(fData[0].filename);
					r[5] = e.getX();
					r[6] = e.getY();
					keepStartBeforeEnd(r);

					((Region)regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();
				}
			} else {
				if (region == ELLIPSE) {
					double el[] = ((Region) regions.elementAt(regionEditing)).getVals(fData[0].filename);
					// The a axis runs from the press point to the mouse and b is half of it, and
					// [4] is set so that the pivot [4] + [6]/2 lands on the press point. A drag
					// from (100, 100) to (160, 180) gives a = 100, b = 50, [4] = 75 and an angle
					// of atan2(80, 60), about 0.93 rad.
					el[5] = Point2D.distance(rStartX,rStartY,e.getX(),e.getY());
					el[6] = el[5]/2;
					el[4] = rStartY - (el[6]/2);
					el[7] = Math.atan2(e.getY()-rStartY,e.getX()-rStartX);
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,el);
				} else if (region == RECT) {
					double r[] = ((Region) regions.elementAt(regionEditing)).getVals(fData[0].filename);
					// Dragging up or left of the anchor clamps the width or height to 0 instead of
					// flipping the rectangle.
					r[5] = Math.max(e.getX()-rStartX,0);
					r[6] = Math.max(e.getY()-rStartY,0);
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
				} else if (region == RANGE) {
					double r[] = ((Region) regions.elementAt(regionEditing)).getVals(fData[0].filename);
					r[3] = rStartX; r[4] = rStartY; // the press point, as mousePressed set it
					r[5] = e.getX();
					r[6] = e.getY();
					keepStartBeforeEnd(r);
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
				}
				repaint();
			}
		} else {
			if (regionEditing == -1) return;
			double[] r = ((Region) regions.elementAt(regionEditing)).getVals(fData[0].filename);

			if ((int) r[0] == RECT) {
				// Body drag: the origin shifts by the step since the last event.
				if (paramEdit == 0) {
					int deltaX = e.getX() - rStartX;
					int deltaY = e.getY() - rStartY;
					r[3] += deltaX;
					r[4] += deltaY;
					rStartX = e.getX(); rStartY = e.getY();
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();					
				} else if (paramEdit == 1) {
					int deltaX = e.getX() - rStartX;
					int deltaY = e.getY() - rStartY;
					r[3] += deltaX;
					r[4] += deltaY;
					r[5] -= deltaX;
					r[6] -= deltaY;
					rStartX = e.getX(); rStartY = e.getY();
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();						
				} else if (paramEdit == 2) {
					int deltaX = e.getX() - rStartX;
					int deltaY = e.getY() - rStartY;
					r[3] += deltaX;
					r[5] -= deltaX;
					r[6] += deltaY;
					rStartX = e.getX(); rStartY = e.getY();
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();					
				} else if (paramEdit == 3) {
					int deltaX = e.getX() - rStartX;
					int deltaY = e.getY() - rStartY;
					r[4] += deltaY;
					r[5] += deltaX;
					r[6] -= deltaY;
					rStartX = e.getX(); rStartY = e.getY();
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();					
				} else if (paramEdit == 4) {
					int deltaX = e.getX() - rStartX;
					int deltaY = e.getY() - rStartY;
					r[5] += deltaX;
					r[6] += deltaY;
					rStartX = e.getX(); rStartY = e.getY();
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();					
				}
			} else if ((int) r[0] == ELLIPSE) {
				if (paramEdit == 0) {
					int deltaX = e.getX() - rStartX;
					int deltaY = e.getY() - rStartY;
					r[3] += deltaX;
					r[4] += deltaY;
					rStartX = e.getX(); rStartY = e.getY();
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();
				} else if (paramEdit == 1) {
					// Pivot handle: the far end of the a axis, ([3] + a cos θ, pivot y + a sin θ),
					// stays fixed while the pivot moves, and the length and angle are recomputed
					// to reach it.
					double y2 = r[4] + r[6]/2 + r[5]*Math.sin(r[7]);
					double x2 = r[3] + r[5]*Math.cos(r[7]);
					r[3] += e.getX()-rStartX; r[4] += e.getY()-rStartY;
					r[5] = Point2D.distance(r[3],r[4]+r[6]/2,x2,y2);
					r[7] = Math.atan2(y2-(r[4]+r[6]/2),x2-r[3]);
					rStartX = e.getX(); rStartY = e.getY();
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();
				} else if (paramEdit == 2) {
					// Far-end handle: the pivot stays put, and the a axis is stretched and turned
					// to point at the mouse.
					r[5] = Point2D.distance(r[3],r[4]+r[6]/2,e.getX(),e.getY());
					r[7] = Math.atan2(e.getY()-(r[4]+r[6]/2),e.getX()-r[3]);
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();
				} else if (paramEdit == 3) {
					// Maps the last and current mouse points into the ellipse's own frame (pivot
					// at the origin, a axis along x), so only motion across the a axis counts.
					// Doubling that motion changes the full b length, and shifting [4] by half of
					// it keeps the pivot y, [4] + [6]/2, unchanged.
					AffineTransform at = AffineTransform.getTranslateInstance(-r[3],-r[4]-r[6]/2);
					at.rotate(-r[7]);
					Point2D pOld = at.transform(new Point2D.Double(rStartX,rStartY),null);
					Point2D pNew = at.transform(new Point2D.Double(e.getX(),e.getY()),null);
					double delta = 2*(pNew.getY()-pOld.getY());
					r[6] -= delta;
					r[4] += delta/2;
					rStartX = e.getX(); rStartY = e.getY();
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();
				} else if (paramEdit == 4) {
					AffineTransform at = AffineTransform.getTranslateInstance(-r[3],-r[4]-r[6]/2);
					at.rotate(-r[7]);
					Point2D pOld = at.transform(new Point2D.Double(rStartX,rStartY),null);
					Point2D pNew = at.transform(new Point2D.Double(e.getX(),e.getY()),null);
					double delta = 2*(-pNew.getY()+pOld.getY());
					r[6] -= delta;
					r[4] += delta/2;
					rStartX = e.getX(); rStartY = e.getY();
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();
				}
			} else if ((int) r[0] == POLY) {
				if (paramEdit > 0) {
					// Vertex n is stored at indices 2(n-1)+3 and 2(n-1)+4, so vertex 2 uses 5 and
					// 6.
					r[(2*(paramEdit-1)) + 3] = e.getX();
					r[(2*(paramEdit-1)) + 4] = e.getY();
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();
				} else if (paramEdit == 0) {
					int deltaX = e.getX() - rStartX;
					int deltaY = e.getY() - rStartY;
					for (int i=3; i<r.length; ++i) {
						r[i] += deltaX;
						++i;
						r[i] += deltaY;
					}
					rStartX = e.getX(); rStartY = e.getY();
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();
				}
			} else if ((int) r[0] == RANGE) {
				if (paramEdit == 0) {
					int deltaX = e.getX() - rStartX;
					int deltaY = e.getY() - rStartY;
					r[3] += deltaX;
					r[4] += deltaY;
					r[5] += deltaX;
					r[6] += deltaY;
					rStartX = e.getX(); rStartY = e.getY();
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();
				} else if (paramEdit == 1) {
					// The start handle moves only along the range's direction, so a horizontal
					// range keeps its y and a vertical one keeps its x.
					double theta = Math.atan((r[6]-r[4])/(r[5]-r[3]));
					boolean horiz = ((theta < Math.PI/5 && theta > -Math.PI/5) || mode == HIST || mode == SM_HIST);
					if (horiz) {
						r[3] = e.getX();
					} else {
						r[4] = e.getY();
					}
					// If the start passes the end, the points are swapped and the drag continues
					// on the end handle; handle 2 below does the reverse.
					if (keepStartBeforeEnd(r)) {
						paramEdit = 2;
					}
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();
				} else if (paramEdit == 2) {
					r[5] = e.getX();
					r[6] = e.getY();
					if (keepStartBeforeEnd(r)) {
						paramEdit = 1;
					}
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();
				}
			} else if ((int) r[0] == QUAD) {
				if (paramEdit == 0) {
					// The crossing point follows the mouse; a quadrant has no other handles.
					r[3] = e.getX();
					r[4] = e.getY();
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();
				}
			}
		}
	}

	/**
	 * Sets the cursor and drives the live previews. In drawing mode over the plot area a crosshair
	 * is shown; a quadrant preview is created on the first move and then follows the pointer, and
	 * a polygon's trailing point tracks the mouse.
	 */
	public void mouseMoved( MouseEvent e ) {
		if (!this.mouseIn(e)) {
			this.setCursor(null);
			return;
		}

		if (draw == false) return;

		if (region != NONE) {
			if (e.getX() > (axisBorder+frameBorder) && e.getX() <= (axisBorder+frameBorder+w) && e.getY() > 20 && e.getY() < (frameBorder+title+h)) {

				// In histogram modes only ranges may be drawn, so for other shapes the cursor is
				// left unchanged.
				if ((mode == HIST || mode == SM_HIST) && !(region == RANGE)) return; 
				this.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));

				if (region == QUAD) {
					double[] r = {QUAD, param1, param2, e.getX(), e.getY()};
					if (regionEditing == -1) {
						regionEditing = regions.size();
						regions.add(new Region(r,makeRName("G"+regionEditing)));
						rDisplayed.add(new Boolean(true));
						rLocked.add(new Boolean(false));
					} else {
						((Region)regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					}
					repaint();
				} else if (region == POLY && regionEditing != -1) {
					//the last polygon point follows the mouse
					double[] r = ((Region) regions.elementAt(regionEditing)).getVals(fData[0].filename);
					r[r.length-2] = e.getX();
					r[r.length-1] = e.getY();
					((Region) regions.elementAt(regionEditing)).setVals(fData[0].filename,r);
					repaint();
				}
			} else {
				this.setCursor(null);
			}
		} else {
			this.setCursor(null);
		}
	}


	/**
	 * smooth switches between HIST and SM_HIST and remembers the result as old1D. The other three
	 * commands set their flag and re-run setParams with the same mode so that a new image is
	 * fetched.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (!(e.getSource() instanceof JCheckBoxMenuItem)) return;
		JCheckBoxMenuItem cbmi = (JCheckBoxMenuItem) e.getItemSelectable();
		if (cbmi.getActionCommand().equals("smooth")) {			
			if (e.getStateChange() == ItemEvent.SELECTED) {
				this.setParams(this.param1,this.param2,SM_HIST);
			} else {
				this.setParams(this.param1,this.param2,HIST);
			}			
			this.old1D = this.mode;
		} else if (cbmi.getActionCommand().equals("second")) {			
			if (e.getStateChange() == ItemEvent.SELECTED) {
				hSecondMax = true;
			} else {
				hSecondMax = false;
			}
			this.setParams(this.param1,this.param2,this.mode);
		} else if (cbmi.getActionCommand().equals("outliers")) {			
			if (e.getStateChange() == ItemEvent.SELECTED) {
				cShowOutliers = true;
			} else {
				cShowOutliers = false;
			}
			this.setParams(this.param1,this.param2,this.mode);
		} else if (cbmi.getActionCommand().equals("dsmooth")) {			
			if (e.getStateChange() == ItemEvent.SELECTED) {
				smooth = true;
			} else {
				smooth = false;
			}
			this.setParams(this.param1,this.param2,this.mode);
		}
	}

	/**
	 * Returns the name of the region under the mouse, read from facs.regions at the same index, or
	 * else the data set names; before any data it returns an empty string.
	 */
	public String getToolTipText (MouseEvent e) {
		if (draw == false) return "";
		int region = this.regionHere(e);
		if (region != -1) {
			return ((Region)facs.regions.elementAt(region)).getName();
		} else {
			String data = "";
			for(int i=0; i<fData.length; ++i) {
				data += fData[i].name;
				if (i != fData.length-1) {
					data += ", ";
				}
			}

			return data;
		}
	}

	/**
	 * Shape code of the region being drawn, one of the type constants; NONE (the default 0) means
	 * clicks select and edit existing regions, and every finished or cancelled drawing sets it
	 * back to NONE.
	 */
	int region;
}
