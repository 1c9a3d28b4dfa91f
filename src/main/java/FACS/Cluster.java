/*
 * Builds a binary tree for hierarchical clustering: leaves hold a name and a value vector, and
 * inner nodes only join two subtrees. Joining two clusters with the two-argument constructor adds
 * one to the depth of every leaf beneath them. The static d averages dist, a cosine similarity
 * built from dotProd and norm, over every pair of leaves that getAllChildren collects from two
 * clusters. toString renders the tree as nested HTML lists, with leaf rows built by printVals.
 */
package FACS;

import java.io.Serializable;
import java.util.Vector;

public class Cluster implements Serializable {

    Cluster child1;
    Cluster child2;
    String name;
    double[] vals;
    /**
     * Only leaves change this value: it starts at 0 and grows by one for each merge above the
     * leaf.
     */
    int depth;

    public Cluster(String name, double[] vals) {
        child1 = null;
        child2 = null;
        this.name = name;
        this.vals = vals;
        depth = 0;
    }

    /**
     * On an inner node depth stays at its default 0, while every leaf below each child moves one
     * level deeper.
     */
    public Cluster(Cluster child1, Cluster child2) {
        this.child1 = child1;
        child1.incrementDepth();
        this.child2 = child2;
        child2.incrementDepth();
        name = null;
        vals = null;
    }

    public Cluster getChild1() {
        return child1;
    }

    public Cluster getChild2() {
        return child2;
    }

    public int getDepth() {
        return depth;
    }

    public String getName() {
        return name;
    }

    public double[] getVals() {
        return vals;
    }

    public void setChild1(Cluster c) {
        child1 = c;
    }

    public void setChild2(Cluster c) {
        child2 = c;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVals(double[] v) {
        vals = v;
    }

    public void setDepth(int d) {
        depth = d;
    }

    /**
     * A node counts as a leaf only because child1 is null; child2 is not checked.
     */
    public boolean isEnd() {
        if (child1 == null) {
            return true;
        }
        return false;
    }

    public void incrementDepth() {
        if (isEnd()) {
            depth++;
        } else {
            child1.incrementDepth();
            child2.incrementDepth();
        }
    }

    /**
     * Appends leaves left to right to the caller's vector and returns that same vector, so one
     * vector can gather leaves from several trees.
     */
    public Vector getAllChildren(Vector children) {
        if (isEnd()) {
            children.add(this);
        } else {
            child1.getAllChildren(children);
            child2.getAllChildren(children);
        }
        return children;
    }

    public String toString() {
        if (isEnd()) {
            return "<table><tr><td width=100%>" + name + "</td>" + printVals() + "</tr></table>";
        }
        return "<ul><li>" + child1.toString() + "</li><li>" + child2.toString() + "</li></ul>";
    }

    public String printVals() {
        if (!isEnd()) {
            return "";
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < vals.length; i++) {
            b.append("<td>" + round(vals[i], 2) + "</td>");
        }
        return b.toString();
    }

    /**
     * Scales, rounds to a whole number and scales back: 3.14159 with dec 2 gives 314.159, then
     * 314, then "3.14".
     */
    public String round(double in, int dec) {
        in *= Math.pow(10.0, dec);
        double out = Math.round(in) / Math.pow(10.0, dec);
        return Double.toString(out);
    }

    /**
     * Returns the cosine of the angle between two leaf vectors. An inner node gives NaN, and a
     * zero vector gives 0/0, which is also NaN.
     */
    public static double dist(Cluster n1, Cluster n2) {
        if (n1.isEnd() && n2.isEnd()) {
            return dotProd(n1.getVals(), n2.getVals()) / (norm(n1.getVals()) * norm(n2.getVals()));
        }
        return Double.NaN;
    }

    public static double dotProd(double[] one, double[] two) {
        // Vectors of different lengths give NaN, and that NaN carries through dist and d.
        if (one.length != two.length) {
            return Double.NaN;
        }
        double sum = 0;
        for (int i = 0; i < one.length; i++) {
            sum += one[i] * two[i];
        }
        return sum;
    }

    public static double norm(double[] v) {
        return Math.sqrt(dotProd(v, v));
    }

    /**
     * Average linkage: with 2 leaves under c1 and 3 under c2, the 6 pairwise similarities are
     * summed and divided by 6. One NaN pair makes the whole result NaN.
     */
    public static double d(Cluster c1, Cluster c2) {
        Vector children1 = new Vector();
        c1.getAllChildren(children1);
        Vector children2 = new Vector();
        c2.getAllChildren(children2);
        double sum = 0;
        for (int i = 0; i < children1.size(); i++) {
            for (int j = 0; j < children2.size(); j++) {
                Cluster n1 = (Cluster) children1.elementAt(i);
                Cluster n2 = (Cluster) children2.elementAt(j);
                sum += Cluster.dist(n1, n2);
            }
        }
        sum = sum / (children1.size() * children2.size());
        return sum;
    }

}
