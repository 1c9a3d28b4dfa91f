/*
 * Checks Cluster's leaf distance, the HTML of a merged cluster, and average linkage on small
 * two-dimensional vectors.
 */
package FACS;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClusterTest {
    @Test
    public void twoLeavesGiveTheirCosineAndAnHtmlTree() {
        Cluster a = new Cluster("a", new double[] {1, 0});
        Cluster b = new Cluster("b", new double[] {1, 1});
        // For (1,0) and (1,1) the cosine is 1 divided by sqrt(2), which is sqrt(0.5).
        assertEquals(Math.sqrt(0.5), Cluster.dist(a, b), 1e-9);
        Cluster ab = new Cluster(a, b);
        assertEquals(1, a.getDepth());
        assertEquals("<ul><li><table><tr><td width=100%>a</td><td>1.0</td><td>0.0</td></tr></table></li>"
                + "<li><table><tr><td width=100%>b</td><td>1.0</td><td>1.0</td></tr></table></li></ul>", ab.toString());
        // average linkage over every pair of leaves
        Cluster c = new Cluster("c", new double[] {0, 1});
        // c=(0,1) gives sqrt(0.5) against (1,1) and 0 against (1,0). Their average, about 0.354,
        // is the expected linkage.
        assertEquals((Math.sqrt(0.5) + 0) / 2, Cluster.d(c, new Cluster(new Cluster("x", new double[] {1, 1}),
                new Cluster("y", new double[] {1, 0}))), 1e-9);
    }
}
