package FACS;

import FACS.Plot.Region;

import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A bean to handle the process of gating .fcs data files.
 * It does not print anything, but stores the results,
 * which are returned by <code>getResult()</code>.
 */
public class GaterBean implements Runnable, Serializable {

	public static final int NONE = 0x00;

	public static final int ELLIPSE = 0x01;

	public static final int RECT = 0x02;

	public static final int POLY = 0x03;

	public static final int QUAD = 0x04;

	public static final int RANGE = 0x05;

	public static final int BINS = 256;

	private Vector pops = null;

	private String dir = "";

	private String filedir = "";

	private StringBuffer out;

	private boolean started = false;
	
	private boolean running = false;

	// written by the gating thread, read by others
	private volatile double counter = 0.0;

	private volatile int time = 0;
	
	/**
	 * Creates a new <code>GaterBean</code> instance.
	 */
	public GaterBean() {

		out = new StringBuffer();

	}

	/**
	 * Sets the base directory and the output directory for the
	 * .fcs files to be gated.  Should be absolute paths.
	 * @param ROOT The base directory to read the .fcs file from
	 * @param dir The directory in the data folder to write results
	 */
	public void setDir(String ROOT, String dir) {

		this.dir = ROOT + dir;
		filedir = ROOT + XMLFiles.getFileLink(ROOT, dir);

	}

	/**
	 * Sets the list of populations to be processed.
	 * Use <code>XMLFiles.getPopulations</code> if you don't
	 * know what to use here.
	 * @param pops the list of populations from the data directory
	 */
	public void setPops(Vector pops) {

		this.pops = pops;

	}

	/**
	 * Returns the percent of gating that has been completed.
	 * Calculated as # of populations completed / # of populations.
	 * @return a number between 0 and 100.
	 */
	public synchronized int getPercent() {

		if (pops.size()>0)
			return (int) Math.rint(counter*100.0)/pops.size();
		else
			return 100;

	}

	/**
	 * Calculates an estimate of the amount of time remaining until
	 * completion, based on the average population processing time.
	 * @return the remaining milliseconds, or -1 if milliseconds per percentage
	 * of completion is not yet known.
	 */
	public synchronized int getTimeLeft() {

		if (getPercent()!=0)
			return (100*time)/getPercent()-time;
		else
			return -1;

	}

	/**
	 * Returns the amount of time processing has taken so far.
	 * @return the time processing has taken, in milliseconds
	 */
	public synchronized int getTimeElapsed() {

		return time;

	}

	/**
	 * Whether processing has actually begun.
	 * @return if <code>run()</code> has been called.
	 */
	public synchronized boolean isStarted() {

		return started;

	}

	/**
	 * Whether processing has completed.
	 * @return if every population has been processed and stats.xml written.
	 */
	public synchronized boolean isCompleted() {

		if (getPercent()==100 && !running)
			return true;
		else
			return false;

	}
	
	/**
	 * Whether the Runnable thread is currently running
	 * @return true if there is a thread of GaterBean running; false
	 * if no thread exists
	 */
	public synchronized boolean isRunning() {
		
		return running;
		
	}
	
	/**
	 * Sets the running status of the GaterBean.  Call before <code>start()</code>.
	 * Setting should be done from within the synchronized block of a <code>wait(); notify()</code>
	 * structure.
	 * @param running whether to set the running status to true or false.
	 */
	public synchronized void setRunning(boolean running) {
		
		this.running = running;
		
		if (running)
			started = true;
		
	}

	/**
	 * Gets the string result from the most recent <code>run()</code>
	 * HTML code.
	 * @return an HTML string.
	 */
	public synchronized String getResult() {

		return out.toString();

	}

	/**
	 * Reads the Regions saved in regions.xml
	 * @return a list of Regions
	 */
	public Vector readRegions() {

		File xml = new File(dir,"regions.xml");

		Vector regions = new Vector();

		if (xml.exists()) {
			try {
				XMLDecoder d = new XMLDecoder(new BufferedInputStream(
					new FileInputStream(xml)));

				try {
					while (true) {
						Region r = (Region) d.readObject();
						regions.add(r);
					}
				}
				catch (ArrayIndexOutOfBoundsException aioobe) {
					d.close();
				}
			}
			catch (FileNotFoundException fnfe) {
				out.append(fnfe);
			}
		}

		return regions;

	}

	/**
	 * Runs through all of the .fcs files and generates stats.xml.
	 * If stats.xml already exists, populations not included in
	 * the current gating run are added.
	 */

	public void run() {

		this.setRunning(true);

		Vector regions = readRegions();
		double[][] c = getComp();
		
		Vector stats = new Vector();

		for (int i=0; i<pops.size(); i++) {

			Population pop = (Population) pops.elementAt(i);

			for (int j=0; j<pop.getFiles().size(); j++) {

				long tstart = System.currentTimeMillis();

				String fname = (String) pop.getFiles().elementAt(j);
				
				boolean isComp = pop.isComp() && (c.length!=0);

				try {

					out.append("<h3>Reading " + fname + "... ");

					File f = new File(filedir,fname);
					FileInputStream fis = new FileInputStream(f);

					int[] pos = getPositions(fis);
					Hashtable info = getInfo(fis,pos[0],pos[1]);
					if (pos[2]==-1) {
						pos[2] = new Integer(((String) info.get("BEGINDATA")).trim()).intValue();
						pos[3] = new Integer(((String) info.get("ENDDATA")).trim()).intValue();
					}

					int byteorder = getByteOrder(info);
					int datatype = getDataType(info);
					FParameter[] params = getParams(info);
					double[] logscale = new double[params.length];
					double[] logscale2 = new double[params.length];
					int lenSum = 0;
					
					for (int p=1; p<=params.length; p++) {
						if (!params[p-1].isLog && params[p-1].log) {
							logscale[p-1] = (double) params[p-1].range / Math.ceil(Math.log10(params[p-1].range));
							logscale2[p-1] = logscale[p-1];
						}
						else if (params[p-1].isLog) {
							logscale[p-1] = (double) params[p-1].amp1 / params[p-1].range;
							logscale2[p-1] = (double) params[p-1].range / Math.ceil(Math.log10(params[p-1].range));
						}
						lenSum += params[p-1].len;
					}

					int calcDataLen = 0;
					for (int p=0; p<params.length; p++) {
						calcDataLen += params[p].len;
					}
					calcDataLen = calcDataLen * Integer.parseInt((String) info.get("TOT"));

					if (pos[3]+1-pos[2]<calcDataLen) {
						if (pos[2]+calcDataLen>f.length()) {
							throw new ReadException("File size does not match expected value!");
						}
						pos[3] = pos[2] + calcDataLen - 1;
					}

					Vector gates = getGatesByName(params,regions,pop.getGates(),fname);
					boolean isGlobal = getIsGlobalByName(regions,pop.getGates(),fname);

					Vector shapes = getShapes(gates,params);

					double[] sum = zeroes(params.length);
					double num = 0.0;
					double[][] hist = zeroes(params.length,BINS);

					FileChannel fc = fis.getChannel();
					MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY,pos[2],pos[3]-pos[2]+1);
					ByteBuffer bb = mbb.asReadOnlyBuffer();

					int nCells = (pos[3]-pos[2]+1) / lenSum;
					
					double[] cellLin = new double[params.length];
					double[] cellLog = new double[params.length];
					
					while (bb.hasRemaining()) {
						
						try {
							for (int p=0; p<params.length; p++) {
								
								if (!params[p].isLog && params[p].log) {
									cellLin[p] = params[p].read(bb,byteorder,datatype);
									if (cellLin[p]<=0) {
										cellLog[p] = 0;
									}
									else if (!isComp){
										cellLog[p] = Math.log10(cellLin[p]) * logscale[p];
									}
								}
								else if (params[p].isLog) {
									cellLog[p] = params[p].read(bb,byteorder,datatype);
									cellLin[p] = Math.pow(10.0,cellLog[p]*logscale[p]);
								}
								else {
									cellLin[p] = params[p].read(bb,byteorder,datatype);
									cellLog[p] = cellLin[p];
								}
								
							}
						}
						catch (ReadException re) {
							continue;
						}
						
						if (isComp) {
							
							cellLin = multiply(c,cellLin);
							
							for (int p=0; p<params.length; p++) {
								
								if ((!params[p].isLog && params[p].log) || params[p].isLog) {
									if (cellLin[p]<=0) {
										cellLog[p] = 0;
									}
									else {
										cellLog[p] = Math.log10(cellLin[p]) * logscale2[p];
									}
								}
								else {
									cellLog[p] = cellLin[p];
								}
								
							}
							
						}

						if (insideGates(cellLog,gates,shapes)) {

							addArrays(sum,cellLin);
							makeHist(hist,cellLin,cellLog,params);
							
							num++;

						}
					}

					fis.close();
					fis = null;
					System.gc();
					
					PopStats ps = new PopStats(fname,pop.getName(),isComp,isGlobal);
					getStats(ps,nCells,params,num,sum,hist);
					
					time += (int) (System.currentTimeMillis() - tstart);

					stats.add(ps);

				}
				catch (IOException | RuntimeException ioe) {
					ioe.printStackTrace();
					out.append(ioe);
				}

				counter += 1.0/pop.getFiles().size();

			}

		}

		updateStatsXML(stats);
		
		this.setRunning(false);

	}

	/**
	 * Updates the stats.xml file to include the new <code>PopStats</code>s.
	 */
	public void updateStatsXML(Vector stats) {

		Vector pops = XMLFiles.getPopulations(dir,"");

		File xml = new File(dir,"stats.xml");
		Vector total = new Vector();

		if (xml.exists()) {
			try {
				XMLDecoder d = new XMLDecoder(new BufferedInputStream(
					new FileInputStream(xml)));

				try {

					while (true) {

						PopStats ps = (PopStats) d.readObject();

						int add = -1;

						if (!populationExists(pops,ps)) {
							add = 0;
						}

						for (int i=0; i<stats.size(); i++) {
							PopStats psi = (PopStats) stats.elementAt(i);
							if (psi.getFile().equals(ps.getFile())
									&& psi.getPop().equals(ps.getPop())
									&& ps.isComp()==psi.isComp()) {
								add = i;
								break;
							}
						}

						if (add==-1) {
							total.add(ps);
						}

					}
				}
				catch (ArrayIndexOutOfBoundsException aioobe) {
					d.close();
				}

			}
			catch (FileNotFoundException fnfe) {
				;
			}
		}

		total.addAll(stats);

		xml.delete();

		try {

			FileOutputStream fos = new FileOutputStream(xml);
			XMLEncoder xenc = new XMLEncoder(fos);
			xenc.setExceptionListener(new ExceptionListener() {
				public void exceptionThrown(Exception exception) {
					exception.printStackTrace();
				}
			});

			for (int i=0; i<total.size(); i++) {

				xenc.writeObject(total.elementAt(i));
				xenc.flush();

			}

			xenc.close();
			fos.close();

		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	public boolean populationExists(Vector populations, PopStats ps) {
		for (int i=0; i<populations.size(); i++) {
			Population p = (Population) populations.elementAt(i);
			if (p.getName().equals(ps.getPop())) {
				if (p.getFiles().contains(ps.getFile())) {
					return true;
				}
				else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Gets the positions in the file where the offsets and text are located.
	 * @param fis the FileInputStream to read from
	 * @return int[] with positions { TxtBegin, TxtEnd, DataBegin, DataEnd }
	 */
	public int[] getPositions(FileInputStream fis) throws IOException {

		byte[] six = new byte[6];
		fis.read(six);
		String s = new String(six);

		if (!s.equals("FCS1.0") && !s.equals("FCS2.0") && !s.equals("FCS3.0")) {
			throw new IOException("File Format Unrecognized\n(says "+s+")");
		}

		fis.skip(4);
		int[] out = new int[4];

		byte[] eight = new byte[8];
		fis.read(eight);
		out[0] = getInt(eight);
		fis.read(eight);
		out[1] = getInt(eight);
		fis.read(eight);
		out[2] = getInt(eight);
		fis.read(eight);
		out[3] = getInt(eight);

		if (out[0]==0 || out[1]==0)
			throw new IOException("FCS3.0 Long Files Unsupported If TEXT Section is long");

		if (out[2]==0) {
			out[2] = -1;
			out[3] = -1;
		}

		return out;

	}

	/**
	 * Reads the header text off of the FileInputStream, using the positions
	 * previously determined.
	 * @param fis the FileInputStream
	 * @param start text start offset
	 * @param end text end offset
	 * @return Hashtable of textmap values
	 */
	public Hashtable getInfo(FileInputStream fis, int start, int end)
	throws IOException {

		fis.skip(start-42);
		byte[] text = new byte[end-start+1];
		fis.read(text);

		String txt = new String(text);

		return FCSTools.readText(txt);

	}

	/**
	 * Gets the byteorder of the file: 1 for 4,3,2,1, 2 for 1,2,3,4
	 * or 3 for 3,4,1,2.
	 * @param info the textmap
	 * @return the byteorder
	 */
	public int getByteOrder(Hashtable info) throws IOException {

		int byteorder;

		if (!info.containsKey("BYTEORD")) {
			throw new IOException("File Format Incorrect:\nno byte order specified");
		}
		else if (info.get("BYTEORD").equals("4,3,2,1")) {
			byteorder = 1;
		}
		else if (info.get("BYTEORD").equals("1,2,3,4")) {
			byteorder = 2;
		}
		else if (info.get("BYTEORD").equals("3,4,1,2")) {
			byteorder = 3;
		}
		else {
			throw new IOException("Unknown byte order -- file likely corrupted.");
		}

		return byteorder;

	}

	/**
	 * Gets the data type: 1 for integer, 2 for float, 3 for double
	 * or 4 for ASCII.
	 * @param info the textmap
	 * @return the datatype
	 */
	public int getDataType(Hashtable info) throws IOException {

		int datatype;

		if (!info.containsKey("DATATYPE")) {
			throw new IOException("File Format Incorrect:\nno data type specified");
		}
		else if (info.get("DATATYPE").equals("I")) {
			datatype = 1;
		}
		else if (info.get("DATATYPE").equals("F")) {
			datatype = 2;
		}
		else if (info.get("DATATYPE").equals("D")) {
			datatype = 3;
		}
		else if (info.get("DATATYPE").equals("A")) {
			datatype = 4;
		}
		else {
			throw new IOException("File Format Incorrect:\ndata type unrecognized");
		}

		return datatype;

	}

	/**
	 * Gets the parameters used in the file.  
	 * @param info the textmap
	 * @return FParameter[] for the .fcs file
	 */
	public FParameter[] getParams(Hashtable info) throws IOException {

		int mode;

		if (!info.containsKey("MODE")) {
			throw new IOException("File Format Incorrect:\nstorage mode not specified");
		}
		else if (info.get("MODE").equals("L")) {
			mode = 1;
		}
		else if (info.get("MODE").equals("C")) {
			mode = 2;
		}
		else if (info.get("MODE").equals("U")) {
			mode = 3;
		}
		else {
			throw new IOException("File Format Incorrect:\nmode unrecognized");
		}

		// only list mode (1) is supported
		if (mode!=1) {
			throw new IOException("Only list data supported.");
		}

		if (!info.containsKey("PAR")) {
			throw new IOException("File Format Incorrect:\nparameters unspecified");
		}

		int nParam = new Integer((String) info.get("PAR")).intValue();
		FParameter[] params = new FParameter[nParam];

		for (int i=1; i<=params.length; i++) {
			if (!info.containsKey("P"+i+"B")) {
				throw new IOException("File Format Incorrect:\n"
					+ "parameter "+i+" incomplete");
			}
			int pb = new Integer((String) info.get("P"+i+"B")).intValue();
			if (pb % 8 != 0) {
				throw new IOException("Only byte-justified data supported");
			}
			pb = pb / 8;

			if (!info.containsKey("P"+i+"R")) {
				throw new IOException("File Format Incorrect:\n"
					+ "parameter "+i+" incomplete");
			}
			int pr = new Integer((String) info.get("P"+i+"R")).intValue();

			if (!info.containsKey("P"+i+"E")) {
				info.put("P"+i+"E","0,0");
			}
			int comma = ((String) info.get("P"+i+"E")).indexOf(',');
			String Spe1 = ((String) info.get("P"+i+"E")).substring(0,comma);
			String Spe2 = ((String) info.get("P"+i+"E")).substring(comma+1);
			int pe1 = new Double(Spe1).intValue();
			double pe2 = new Double(Spe2).doubleValue();

			String ps;
			if (info.containsKey("P"+i+"S")) {
				ps = ((String) info.get("P"+i+"S"));
			}
			else {
				ps = "";
			}

			String pn;
			if (info.containsKey("P"+i+"N")) {
				pn = ((String) info.get("P"+i+"N"));
			}
			else {
				pn = "P"+i;
			}

			params[i-1] = new FParameter(pb,pr,pe1,pe2,ps,pn);
			
			if (info.containsKey("P"+i+"DISPLAY")) {
				String islog = (String) info.get("P"+i+"DISPLAY");
				if (islog.equalsIgnoreCase("log")) {
					params[i-1].log = true;
					params[i-1].amp1 = (int) Math.ceil(Math.log(params[i-1].range)/Math.log(10.0));
				}
			}

		}

		// Find highest range and make fitting for all
		int paramRange = 0;
		for (int i=0; i<params.length; i++) {
			if (params[i].range>paramRange)
				paramRange = params[i].range;
		}
		for (int i=0; i<params.length; i++) {
			params[i].range = paramRange;
		}

		return params;

	}

	/**
	 * Converts a byte array to an Integer
	 * @param b the byte[]
	 * @return the Integer stored by the byte data
	 */
	public int getInt(byte[] b)
	throws java.lang.NumberFormatException {

		String s = new String(b);
		Integer i = new Integer(s.trim());

		return i.intValue();

	}

	/**
	 * Returns the Vector of gates by comparing them with elements
	 * in a Vector of Regions.
	 * @return a Vector of double[] with gate[0] being the type, and
	 * the rest of the elements being parameter data for the gate
	 */
	public Vector getGatesByName(FParameter[] params, Vector regions, Vector names, String fname) {

		Vector out = new Vector();

		for (int i=0; i<names.size(); i++) {
			String name = (String) names.elementAt(i);
			for (int j=0; j<regions.size(); j++) {
				Region r = (Region) regions.elementAt(j);
				if (r.getName().equals(name)) {
					out.add(r.getVals(fname));
					break;
				}
				else if (name.startsWith(r.getName()) && isQuad(name)) {
					double[] quad = getQuad(params,name,r.getVals(fname));
					if (quad!=null)
						out.add(quad);
				}
			}
		}

		return out;

	}

	public boolean isQuad(String name) {

		if (name.endsWith("-UL"))
			return true;
		else if (name.endsWith("-UR"))
			return true;
		else if (name.endsWith("BL"))
			return true;
		else if (name.endsWith("BR"))
			return true;

		return false;

	}

	/**
	 * Gets the quad gate that should be used for comparisons.
	 */
	public double[] getQuad(FParameter[] params, String name, double[] region) {

		int num;
		
		if ((int) region[0]!=QUAD) {
			return null;
		}
		else {
			num = 0;
		}

		if (name.endsWith("-UL"))
			num = 1;
		else if (name.endsWith("-UR"))
			num = 2;
		else if (name.endsWith("-BL"))
			num = 3;
		else if (name.endsWith("-BR"))
			num = 4;

		double[] out = new double[7];

		out[0] = RECT;
		out[1] = region[1];
		out[2] = region[2];

		switch (num) {
			case 1: {
				out[3] = 0;
				out[4] = region[4];
				out[5] = region[3];
				out[6] = params[(int) region[2]].range-region[4];
				return out;
			}
			case 2: {
				out[3] = region[3];
				out[4] = region[4];
				out[5] = params[(int) region[1]].range-region[3];
				out[6] = params[(int) region[2]].range-region[4];
				return out;
			}
			case 3: {
				out[3] = 0;
				out[4] = 0;
				out[5] = region[3];
				out[6] = region[4];
				return out;
			}
			case 4: {
				out[3] = region[3];
				out[4] = 0;
				out[5] = params[(int) region[1]].range-region[3];
				out[6] = region[4];
				return out;
			}
			default: {
				return null;
			}
		}

	}

	public boolean getIsGlobalByName(Vector regions, Vector names, String fname) {

		boolean isGlobal = true;

		for (int i=0; i<names.size(); i++) {
			for (int j=0; j<regions.size(); j++) {
				String name = (String) names.elementAt(i), rname = ((Region) regions.elementAt(j)).getName();
				// a quadrant of a quad region is named after it, as in getGatesByName
				if (rname.equals(name) || (name.startsWith(rname) && isQuad(name))) {
					isGlobal = isGlobal
							&& ((Region) regions.elementAt(j)).isGlobal(fname);
				}
			}
		}

		return isGlobal;

	}

	/**
	 * Assuming that the gates array has parameter numbers that point
	 * to the FParameter[] params array, transform into flat Shape objects.
	 */
	public Vector getShapes(Vector gates, FParameter[] params) {

		Vector out = new Vector();

		for (int i=0; i<gates.size(); i++) {

			double[] gate = (double[]) gates.elementAt(i);

			Shape s = null;

			if ((int) gate[0]==RECT) {
				s = new Rectangle2D.Double(gate[3],gate[4],gate[5],gate[6]);
			}
			else if ((int) gate[0]==ELLIPSE) {
				Ellipse2D.Double el = new Ellipse2D.Double(0,-gate[6]/2.0,gate[5],gate[6]);
				AffineTransform atEl = AffineTransform.getTranslateInstance(gate[3],gate[4]+gate[6]/2.0);
				atEl.rotate(-gate[7]);
				
				s = atEl.createTransformedShape(el);
			}
			else if ((int) gate[0]==RANGE) {
				double theta = Math.atan((gate[6]-gate[4])/(gate[5]-gate[3]));
				if ((theta<Math.PI/5. && theta>-Math.PI/5.) || gate[2]==-1) {
					s = new Rectangle2D.Double(gate[3],0,gate[5]-gate[3],
							params[(int) gate[1]].range);
				}
				else {
					s = new Rectangle2D.Double(0,gate[6],
							params[(int) gate[2]].range,gate[4]-gate[6]);
				}
			}
			else if ((int) gate[0]==POLY) {
				int[] xp = new int[(gate.length-3)/2];
				int[] yp = new int[(gate.length-3)/2];
				int n = 0;
				for (int p=3; p<gate.length; p++) {
					xp[n] = (int) gate[p];
					yp[n] = (int) gate[++p];
					n++;
				}
				s = new Polygon(xp,yp,(gate.length-3)/2);
			}

			out.add(s);

		}

		return out;

	}

	/**
	 * Returns if every shape within the <code>shapes</code> Vector
	 * contains the event data in <code>cell</code>.
	 */
	public boolean insideGates(double[] cell, Vector gates, Vector shapes) {

		for (int i=0; i<gates.size(); i++) {
			Shape s = (Shape) shapes.elementAt(i);
			double[] gparams = (double[]) gates.elementAt(i);
			// a 1D range has no second parameter (-1); its shape spans every y from 0
			double y = (gparams[2] < 0) ? 0 : cell[(int) gparams[2]];
			if (s!=null && !s.contains(cell[(int) gparams[1]],y)) {
				return false;
			}
		}

		return true;

	}

	public double[] zeroes(int len) {

		double[] out = new double[len];

		for (int i=0; i<out.length; i++) {
			out[i] = 0;
		}

		return out;

	}

	public double[][] zeroes(int len1, int len2) {

		double[][] out = new double[len1][len2];

		for (int i=0; i<len1; i++) {
			out[i] = zeroes(len2);
		}

		return out;

	}

	public double[] addArrays(double[] one, double[] two) {

		for (int i=0; i<one.length; i++) {
			one[i] = one[i] + two[i];
		}

		return one;

	}

	public double[][] makeHist(double[][] hist, double[] cellLin, double[] cellLog, FParameter[] params) {

		int bins = hist[0].length;

		for (int i=0; i<params.length; i++) {

			int pos;
			if (params[i].log) {
				pos = (int) (cellLog[i]*bins / params[i].range);
			}
			else {
				pos = (int) (cellLin[i]*bins / params[i].range); 
			}

			try {
				hist[i][pos]++;
			}
			catch (ArrayIndexOutOfBoundsException e) { }

		}

		return hist;

	}

	public static double getBin(FParameter param, int bins, int i) {
		
		if (!param.log) {
			return (i+0.5)*(((double) param.range) / bins);
		}
		else {
			return Math.pow(10.0,(i+0.5)*(((double) param.amp1) / bins));
		}
		
	}
	
	public static double getDelta(FParameter param, int bins, int i) {
		
		if (!param.log) {
			return ((double) param.range) / bins;
		}
		else {
			return Math.pow(10.0, i * (((double) param.amp1) / bins)) - Math.pow(10.0, (i-1.0) * (((double) param.amp1) / bins));
		}
		
	}
	
	public static PopStats getStats(PopStats ps, int nCells, FParameter[] params,
			double num, double[] sum, double[][] hist) {

		ps.setPct(100. * num / nCells);
		ps.setNum(num);
		ps.setSize(params.length);

		for (int i=0; i<params.length; i++) {

			ps.setMean(i,sum[i]/num);

			double running = 0;
			boolean medfound = false;

			double cv = 0;

			for (int j=0; j<hist[i].length; j++) {

				double px = hist[i][j]/num;
				running += px;
				
				double x = getBin(params[i],hist[i].length,j);

				if (running>.5 && !medfound) {
					// best approximation to median
					ps.setMedian(i,(0.5 - running) / px * getDelta(params[i],hist[i].length,j) + x);
					medfound = true;
				}

				cv += Math.pow(x - ps.getMean()[i],2.)*px;

			}

			ps.setCV(i,Math.sqrt(cv)/ps.getMean()[i] * 100.);
		}

		return ps;

	}

	/**
	 * Pulls in the compensation matrix from comp.xml
	 */
	public double[][] getComp() {
		
		File xml = new File(dir,"comp.xml");
		double[][] c = new double[0][0];
		
		if (xml.exists()) {
			try {
				XMLDecoder d = new XMLDecoder(new BufferedInputStream(new
						FileInputStream(xml)));
				try {
					c = (double[][]) d.readObject();
				}
				finally {
					d.close();
				}
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		return c;
		
	}
	
	public double[] multiply(double[][] comp, double[] cell) {
		
		if (comp[0].length!=cell.length) {
			return cell;
		}
		
		double[] out = new double[cell.length];
		
		for (int i=0; i<cell.length; i++) {
			out[i] = dotProd(comp[i],cell);
		}
		
		return out;
		
	}
	
	public double dotProd(double[] one, double[] two) {
		
		double out = 0;
		
		for (int i=0; i<one.length; i++) {
			out += one[i] * two[i];
		}
		
		return out;
		
	}

}
