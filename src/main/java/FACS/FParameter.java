/*
 * Describes one measured parameter and decodes its event values. The constructor stores the byte
 * length, range and amplification pair read from the file. read takes one value from a buffer
 * according to byte order and data type, then rescales it from the parameter's own range
 * (int_range) to the shared range.
 */
package FACS;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	public int len;
	public int range;
	public int amp1;
	public int int_range;
	public double amp2;
	public boolean log;
	public String lname;
	public String sname;
	public boolean isLog;

	public FParameter(int len, int range, int amp1, double amp2, String lname, String sname) {
		this.len=len;
		this.range=range;
		this.int_range=range;
		this.amp1=amp1;
		// isLog depends on amp1 alone, while log is set when either amplification value is
		// nonzero.
		if (amp1==0) { isLog=false; } else { isLog=true; }
		this.amp2=amp2;
		this.lname=lname;
		this.sname=sname;
		if (lname.trim().equals("")) {
			this.lname=sname;
		}
		if (amp1==0&&amp2==0.0) { log=false; } else { log=true; }
	}

	public int read(ByteBuffer bb, int byteorder, int datatype) throws ReadException {

		ByteOrder order;
		// 1 means big-endian and 2 little-endian; any other value is rejected.
		if (byteorder==1) {
			order=ByteOrder.BIG_ENDIAN;
		}
		else if (byteorder==2) {
			order=ByteOrder.LITTLE_ENDIAN;
		}
		else {
			throw new ReadException("3,4,1,2 Byte Order not Supported");
		}

		if (datatype==1) {
			if (len==2) {
				short a = bb.order(order).getShort();
				// Wraps the value into 0..range-1, so -1 with range 1024 becomes 1023. It is then
				// scaled: with range 262144 and int_range 1024, 1023 becomes 261888.
				int b = a % range;
				if (b < 0) { b += range; }
				return (b*range)/int_range;
			}
			else if (len==4) {
				return (bb.order(order).getInt())*(range/int_range);
			}
		}
		else if (datatype==2) {
			if (len==4) {
				return ((int) bb.order(order).getFloat())*(range/int_range);
			}
		}
		else if (datatype==3) {
			if (len==8) {
				return ((int) bb.order(order).getDouble())*(range/int_range);
			}
		}

		else {
			byte[] b = new byte[len];
			bb.get(b);
			return (new Integer(new String(b)).intValue())*(range/int_range);
			}
		// Reached when a numeric data type has an unsupported length.
		throw new ReadException("Unreadable data type");
	}
}
