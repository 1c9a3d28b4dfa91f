/*
 * Holds the settings of one parameter in a data record: byte length, range, two amplification
 * values and names. read decodes one value of exactly len bytes into an int using a byte-order
 * code and a data-type code.
 */
package FACS.Plot.PlotApplet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FParameter {
	int len;
	int range;
	int amp1;
	double amp2;
	boolean log;
	String lname;
	String sname;
	/**
	 * Set from amp1 alone, while log is true if either amp value is nonzero; e.g. amp1 0 and amp2
	 * 1.0 give isLog false and log true.
	 */
	boolean isLog;

	public FParameter(int len, int range, int amp1, double amp2, String lname, String sname) {
		this.len = len;
		this.range = range;
		this.amp1 = amp1;
		if (amp1 == 0) {
			isLog = false;
		} else {
			isLog = true;
		}
		this.amp2 = amp2;
		this.lname = lname;
		this.sname = sname;
		// An empty long name falls back to the short name.
		if (lname.equals("")) {
			this.lname = sname;
		}
		if (amp1 == 0 && amp2 == 0.0) {
			this.log = false;
		} else {
			this.log = true;
		}
	}

	public int read(byte[] bytes, int byteorder, int datatype) throws ReadException {

		if (bytes.length != len)
			throw new ReadException("Data incorrectly formatted.");

		ByteOrder order;

		if (byteorder == 1) {
			order = ByteOrder.BIG_ENDIAN;
		} else if (byteorder == 2) {
			order = ByteOrder.LITTLE_ENDIAN;
		} else
			throw new ReadException("3,4,1,2 Byte Order not Supported");

		// Integer data supports only len 2 or 4; other lengths reach the exception at the end.
		if (datatype == 1) {
			if (len == 2) {
				short shortValue = ByteBuffer.wrap(bytes).order(order).getShort();

				// fold signed shorts into [0, range)
				int b = shortValue % this.range;
				// e.g. range 1024 and short -1: -1 % 1024 is -1, plus 1024 gives 1023.
				if (b < 0)
					b = b + range;

				return b;

			} else if (len == 4) {
				// Four-byte integers are returned without folding into range.
				return ByteBuffer.wrap(bytes).order(order).getInt();
			}
		} else if (datatype == 2) {
			if (len == 4) {
				// The cast truncates toward zero, e.g. 3.9 gives 3 and -3.9 gives -3.
				return (int) ByteBuffer.wrap(bytes).order(order).getFloat();
			}
		} else if (datatype == 3) {
			if (len == 8) {
				return (int) ByteBuffer.wrap(bytes).order(order).getDouble();
			}
		} else {
			// Text that does not parse throws NumberFormatException rather than ReadException.
			return (int) Double.parseDouble(new String(bytes).trim()); // padded, fractions truncated
		}
		throw new ReadException("Unreadable data type");
	}
}
