// Runs the gating of one experiment as a page would: java -cp target/classes examples/GateExample.java ROOT/ user/experiment
import FACS.GaterBean;
import FACS.PopStats;
import FACS.XMLFiles;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class GateExample {
    public static void main(String[] args) throws Exception {
        String root = args[0], dir = args[1];
        GaterBean gater = new GaterBean();
        gater.setDir(root, dir);
        gater.setPops(XMLFiles.getPopulations(root, dir));
        Thread t = new Thread(gater);
        t.start();
        while (!gater.isCompleted()) {
            System.out.println(gater.getPercent() + "% done");
            Thread.sleep(200);
        }
        t.join(); // stats.xml is written after the last population
        System.out.println(gater.getResult());
        XMLDecoder d = new XMLDecoder(new BufferedInputStream(new FileInputStream(new File(root + dir, "stats.xml"))));
        try {
            while (true) {
                System.out.println(((PopStats) d.readObject()).getHTML());
            }
        } catch (ArrayIndexOutOfBoundsException end) {
            d.close();
        }
    }
}
