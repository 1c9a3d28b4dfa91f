/*
 * Builds synthetic FCS test files. A seeded Gaussian sample of events around two fixed centres is
 * packed as 16-bit values. A TEXT segment of keywords is built whose BEGINDATA and ENDDATA point
 * at that data. HEADER, TEXT and DATA are then written either TEXT-first or DATA-first.
 */
package FACS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Writes small list-mode FCS 2.0 files of four 16-bit linear parameters for the tests. Every
 * third event (i % 3 == 0) falls in the small population, the rest in the large one.
 */
public class FcsFiles {
    public static final int[] SMALL = {200, 150, 300, 700}, LARGE = {600, 500, 700, 200};

    public static File write(File f, String sample, int n, long seed, boolean textAfterData) throws IOException {
        Random rnd = new Random(seed);
        ByteBuffer data = ByteBuffer.allocate(8 * n);
        for (int i = 0; i < n; i++) {
            int[] c = (i % 3 == 0) ? SMALL : LARGE;
            for (int p = 0; p < 4; p++) {
                // Values are clamped to 0 to 1023 to stay inside the $PnR range of 1024.
                // ByteBuffer's default big-endian order matches byte order 4,3,2,1.
                data.putShort((short) Math.max(0, Math.min(1023, (int) Math.round(c[p] + 20 * rnd.nextGaussian()))));
            }
        }
        String kw = "/$BYTEORD/4,3,2,1/$DATATYPE/I/$MODE/L/$NEXTDATA/0/$PAR/4/$TOT/" + n + "/SAMPLE ID/" + sample;
        String[] names = {"FSC-H", "SSC-H", "FL1-H", "FL2-H"};
        for (int p = 1; p <= 4; p++) {
            kw += "/$P" + p + "B/16/$P" + p + "E/0,0/$P" + p + "N/" + names[p - 1] + "/$P" + p + "R/1024";
        }
        int dStart = 58, tStart = 58 + 8 * n;
        String text = "";
        // The header is 58 characters: 10 plus six 8-wide fields. With TEXT first, DATA starts
        // right after TEXT, but TEXT's length depends on the digits of that same offset, so TEXT
        // is rebuilt until the offset settles.
        for (int k = 0; k < 3; k++) {
            if (!textAfterData) {
                dStart = 58 + text.length();
                tStart = 58;
            }
            text = kw + "/$BEGINDATA/" + dStart + "/$ENDDATA/" + (dStart + 8 * n - 1) + "/";
        }
        int tEnd = tStart + text.length() - 1;
        String header = String.format("FCS2.0    %8d%8d%8d%8d%8d%8d", tStart, tEnd, dStart, dStart + 8 * n - 1, 0, 0);
        FileOutputStream out = new FileOutputStream(f);
        out.write(header.getBytes());
        if (textAfterData) {
            out.write(data.array());
            out.write(text.getBytes());
        } else {
            out.write(text.getBytes());
            out.write(data.array());
        }
        out.close();
        return f;
    }
}
