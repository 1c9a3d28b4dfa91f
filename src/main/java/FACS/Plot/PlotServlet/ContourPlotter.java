/*
 * Finds histogram cells that lie on contour lines. The histogram is smoothed with a 5x5 box blur,
 * then each cell whose 3x3 neighbourhood straddles any of the given levels is collected as an {i,
 * j} point. With outliers set, cells that were non-empty in the raw histogram but fall below the
 * first level after blurring are added too. Points come back as an n-by-2 array in row-major scan
 * order, and a cell matching both tests appears twice.
 */
package FACS.Plot.PlotServlet;

import java.util.Vector;

public class ContourPlotter {

	public static final int[] start = { -1, -1 };

	public static int[][] getContourPoints(int[][] hist, int[] levels,
			boolean outliers) {

		// The raw histogram is kept before blurring because the outlier test needs the unsmoothed
		// counts.
		int[][] oldhist = null;
		if (outliers)
			oldhist = hist;

		hist = blur(hist);

		Vector c = new Vector();

		for (int i = 0; i < hist.length; i++) {
			for (int j = 0; j < hist[i].length; j++) {
				if (outliers && oldhist[i][j] > 0 && hist[i][j] < levels[0]) {
					int[] p = { i, j };
					c.add(p);
				}
				if (atLevel(hist, i, j, levels)) {
					int[] p = { i, j };
					c.add(p);
				}
			}

		}

		int[][] a = new int[c.size()][2];

		for (int i = 0; i < c.size(); i++) {
			int[] p = (int[]) c.elementAt(i);
			a[i][0] = p[0];
			a[i][1] = p[1];
		}

		return a;

	}

	public static int[][] blur(int[][] in) {
		// The output has the input's size, but the loops skip a border of blurSize (2) cells,
		// which stays zero. Example: the window is 5x5, so divby is 25; a window summing to 60
		// gives 2.4, truncated to 2.
		int[][] out = new int[in.length][in[0].length];
		int blurSize = 2;
		double divby = (2 * blurSize + 1) * (2 * blurSize + 1);
		for (int i = blurSize; i < in.length - blurSize; i++) {
			for (int j = blurSize; j < in[i].length - blurSize; j++) {
				double sum = 0;
				for (int a = (i - blurSize); a <= i + blurSize; a++) {
					for (int b = (j - blurSize); b <= j + blurSize; b++) {
						sum += in[a][b];
					}
				}
				sum = sum / divby;
				out[i][j] = (int) sum;
			}
		}
		return out;
	}

	public static boolean inList(Vector v, int[] p) {
		for (int i = 0; i < v.size(); i++) {
			int[] vi = (int[]) v.elementAt(i);
			if (vi[0] == p[0] && vi[1] == p[1])
				return true;
		}
		return false;
	}

	public static int[] pIsect(int[][] hist, int i, int j, int level) {
		// Returns the first neighbour, checked up, down, the four diagonals, left, right, whose
		// value lies strictly on the other side of level from cell (i, j); it returns null if none
		// does. Cells equal to level never count.
		if (i != 0
				&& ((hist[i][j] > level && hist[i - 1][j] < level) || (hist[i][j] < level && hist[i - 1][j] > level))) {
			int[] p = { i - 1, j };
			return p;
		}
		if (i != hist.length - 1
				&& ((hist[i][j] > level && hist[i + 1][j] < level) || (hist[i][j] < level && hist[i + 1][j] > level))) {
			int[] p = { i + 1, j };
			return p;
		}
		if (j != 0
				&& i != 0
				&& ((hist[i][j] > level && hist[i - 1][j - 1] < level) || (hist[i][j] < level && hist[i - 1][j - 1] > level))) {
			int[] p = { i - 1, j - 1 };
			return p;
		}
		if (j != hist[0].length - 1
				&& i != 0
				&& ((hist[i][j] > level && hist[i - 1][j + 1] < level) || (hist[i][j] < level && hist[i - 1][j + 1] > level))) {
			int[] p = { i - 1, j + 1 };
			return p;
		}
		if (i != hist.length - 1
				&& j != 0
				&& ((hist[i][j] > level && hist[i + 1][j - 1] < level) || (hist[i][j] < level && hist[i + 1][j - 1] > level))) {
			int[] p = { i + 1, j - 1 };
			return p;
		}
		if (j != hist[0].length - 1
				&& i != hist.length - 1
				&& ((hist[i][j] > level && hist[i + 1][j + 1] < level) || (hist[i][j] < level && hist[i + 1][j + 1] > level))) {
			int[] p = { i + 1, j + 1 };
			return p;
		}
		if (j != 0
				&& ((hist[i][j] > level && hist[i][j - 1] < level) || (hist[i][j] < level && hist[i][j - 1] > level))) {
			int[] p = { i, j - 1 };
			return p;
		}
		if (j != hist[0].length - 1
				&& ((hist[i][j] > level && hist[i][j + 1] < level) || (hist[i][j] < level && hist[i][j + 1] > level))) {
			int[] p = { i, j + 1 };
			return p;
		}
		return null;
	}

	public static boolean isIsect(int[][] hist, int i, int j, int level) {

		// Edge cells return false because their 3x3 window would leave the array.
		if (i == 0 || j == 0 || i == hist.length - 1
				|| j == hist[0].length - 1)
			return false;

		int less = 0, greater = 0, equal = 0;
		for (int a = i - 1; a <= i + 1; a++)
			for (int b = j - 1; b <= j + 1; b++) {
				if (hist[a][b] < level) {
					less++;
				} else if (hist[a][b] > level) {
					greater++;
				} else {
					equal++;
				}

			}

		// The cell is on the contour when its 3x3 window is not all below, all above or all equal
		// to level. Example: 8 cells below and 1 above gives true; 9 below gives false.
		if (less < 9 && greater < 9 && equal < 9) {
			return true;
		}
		return false;

	}

	public static boolean atLevel(int[][] hist, int i, int j, int[] levels) {
		// A match at any one level is enough; the order of levels only decides when the loop
		// stops.
		for (int l = 0; l < levels.length; l++) {
			if (isIsect(hist, i, j, levels[l])) {
				return true;
			}

		}
		return false;
	}

}
