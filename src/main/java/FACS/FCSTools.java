/*
 * Reads the header and TEXT section of FCS files. getFCSHeader checks the version string and loads
 * the file's leading bytes up to the TEXT end offset. readHeader parses that buffer: it finds TEXT
 * from the header offsets, turns it into a keyword table with readText, and builds one FParameter
 * per parameter before wrapping everything in a FACSData. getInt parses the space-padded decimal
 * offset fields, and every format or input problem surfaces as a ReadException.
 */
package FACS;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FCSTools {

    public static byte[] getFCSHeader(File f) throws ReadException {
        try {
            FileInputStream fis = new FileInputStream(f);
            // Only "FCS1.0", "FCS2.0" and "FCS3.0" are accepted.
            byte[] six = new byte[6];
            fis.read(six);
            String s = new String(six);
            if (!s.equals("FCS1.0") && !s.equals("FCS2.0") && !s.equals("FCS3.0")) {
                fis.close();
                throw new ReadException("Not an FCS File!");
            }
            fis.skip(4);
            byte[] eight = new byte[8];
            // The first 8-byte field, the TEXT start, is read and then overwritten; only the
            // second field, the TEXT end, is kept.
            fis.read(eight);
            fis.read(eight);
            int txtEnd = getInt(eight);
            fis.close();
            if (txtEnd < 0 || txtEnd > f.length()) {
                throw new ReadException("File Corrupted - TEXT offsets out of range");
            }
            // A fresh stream reads again from offset 0, so the returned buffer holds the header as
            // well as TEXT, and readHeader can parse both.
            fis = new FileInputStream(f);
            // Holds exactly txtEnd bytes, covering offsets 0 through txtEnd-1.
            byte[] out = new byte[txtEnd];
            fis.read(out);
            fis.close();
            return out;
        } catch (IOException ioe) {
            throw new ReadException(ioe.toString());
        }
    }

    public static FACSData readHeader(int dataIndex, String file, byte[] f) throws ReadException {
        try {
            ByteArrayInputStream fis = new ByteArrayInputStream(f);
            byte[] six = new byte[6];
            fis.read(six);
            String s = new String(six);
            if (!s.equals("FCS1.0") && !s.equals("FCS2.0") && !s.equals("FCS3.0")) {
                throw new ReadException("File Format Unrecognized\n(says " + s + ")");
            }
            // Skips the four bytes after the version string. After the four 8-byte offset fields
            // below, the stream sits at offset 42.
            fis.skip(4);
            byte[] eight = new byte[8];
            fis.read(eight);
            int txtStart = getInt(eight);
            fis.read(eight);
            int txtEnd = getInt(eight);
            fis.read(eight);
            int datStart = getInt(eight);
            fis.read(eight);
            int datEnd = getInt(eight);
            String txt;
            // If either TEXT offset is zero, the final else rejects the file.
            if (txtStart != 0 && txtEnd != 0) {
                if (txtStart < 0 || txtEnd < txtStart || txtEnd - txtStart + 1 > f.length) {
                    throw new ReadException("File Corrupted - TEXT offsets out of range");
                }
                // A zero data start means the data offsets have to be taken from the BEGINDATA and
                // ENDDATA keywords inside TEXT.
                if (datStart == 0) {
                    // The stream is at offset 42, so skipping txtStart-42 lands on the TEXT start
                    // (txtStart 58 skips 16 bytes). The end offset is inclusive, which is why the
                    // length adds 1.
                    fis.skip(txtStart - 42);
                    byte[] text = new byte[txtEnd - txtStart + 1];
                    fis.read(text);
                    txt = new String(text);
                    // The first TEXT byte is the delimiter; a non-letter is escaped so that split
                    // treats it literally.
                    String del = txt.substring(0, 1);
                    Matcher non = Pattern.compile("[^A-Za-z]").matcher(del);
                    if (non.find()) {
                        del = "\\" + del;
                    }
                    String[] list = txt.split(del);
                    Pattern patBegin = Pattern.compile("BEGINDATA");
                    Matcher m;
                    Pattern patEnd = Pattern.compile("ENDDATA");
                    // find matches anywhere in a token, so "$BEGINDATA" counts, and the value is
                    // taken from the next token.
                    for (int i = 0; i < list.length; i++) {
                        m = patBegin.matcher(list[i]);
                        if (m.find()) {
                            datStart = new Integer(list[i + 1].trim());
                        } else {
                            m = patEnd.matcher(list[i]);
                            if (m.find()) {
                                datEnd = new Integer(list[i + 1].trim());
                            }
                        }
                    }
                    if (datStart == 0 || datEnd == 0) {
                        throw new ReadException("Error in FCS3 Long File Data Begin/End Keys");
                    }
                } else if (txtStart < datStart) {
                    fis.skip(txtStart - 42);
                    byte[] text = new byte[txtEnd - txtStart + 1];
                    fis.read(text);
                    txt = new String(text);
                    fis.skip(datStart - txtEnd - 1);
                } else {
                    // Here TEXT comes after DATA. From offset 42, skipping datEnd-41 reaches
                    // datEnd+1, and the next skip moves on to txtStart.
                    fis.skip(datEnd - 41);
                    fis.skip(txtStart - datEnd - 1);
                    byte[] text = new byte[txtEnd - txtStart + 1];
                    fis.read(text);
                    txt = new String(text);
                }

                Hashtable info = readText(txt);
                if (!info.containsKey("MODE")) {
                    throw new ReadException("File Format Incorrect:\nstorage mode not specified");
                }
                int mode;
                // MODE "L", "C" and "U" map to 1, 2 and 3; only 1 passes the check below.
                if (info.get("MODE").equals("L")) {
                    mode = 1;
                } else if (info.get("MODE").equals("C")) {
                    mode = 2;
                } else if (info.get("MODE").equals("U")) {
                    mode = 3;
                } else {
                    throw new ReadException("File Format Incorrect:\nmode unrecognized");
                }
                if (mode != 1) {
                    throw new ReadException("Only list data supported.");
                }

                if (!info.containsKey("PAR")) {
                    throw new ReadException("File Format Incorrect:\nparameters unspecified");
                }
                int nParam = Integer.parseInt((String) info.get("PAR"));
                FParameter[] params = new FParameter[nParam];
                for (int i = 1; i <= params.length; i++) {
                    if (!info.containsKey("P" + i + "B")) {
                        throw new ReadException("File Format Incorrect:\nparameter " + i + " incomplete");
                    }
                    // PnB is given in bits and must be whole bytes, so 16 becomes 2.
                    int pb = Integer.parseInt((String) info.get("P" + i + "B"));
                    if (pb % 8 != 0) {
                        throw new ReadException("Only byte-justified data supported");
                    }
                    pb /= 8;
                    if (!info.containsKey("P" + i + "R")) {
                        throw new ReadException("File Format Incorrect:\nparameter " + i + " incomplete");
                    }
                    int pr = Integer.parseInt((String) info.get("P" + i + "R"));
                    if (!info.containsKey("P" + i + "E")) {
                        // A missing PnE defaults to "0,0", which leaves both of the parameter's
                        // log flags false.
                        info.put("P" + i + "E", "0,0");
                    }
                    // The part before the comma is parsed as a double and truncated, so "4.0"
                    // gives 4. A value with no comma makes indexOf return -1, substring then
                    // throws StringIndexOutOfBoundsException, and the file is reported as
                    // corrupted.
                    int comma = ((String) info.get("P" + i + "E")).indexOf(",");
                    String Spe1 = ((String) info.get("P" + i + "E")).substring(0, comma);
                    String Spe2 = ((String) info.get("P" + i + "E")).substring(comma + 1);
                    int pe1 = new Double(Spe1).intValue();
                    double pe2 = new Double(Spe2).doubleValue();
                    String ps;
                    if (info.containsKey("P" + i + "S")) {
                        ps = (String) info.get("P" + i + "S");
                    } else {
                        ps = "";
                    }
                    String pn;
                    if (info.containsKey("P" + i + "N")) {
                        pn = (String) info.get("P" + i + "N");
                    } else {
                        pn = "P" + i;
                    }
                    // PnS becomes the long label and PnN the short one; the short label defaults
                    // to "P"+i.
                    params[i - 1] = new FParameter(pb, pr, pe1, pe2, ps, pn);
                    if (info.containsKey("P" + i + "DISPLAY")) {
                        String islog = (String) info.get("P" + i + "DISPLAY");
                        if (islog.equalsIgnoreCase("log")) {
                            params[i - 1].log = true;
                            // amp1 becomes the number of decades that cover the range: for range
                            // 1024, log10 is about 3.01, so amp1 is 4.
                            params[i - 1].amp1 = (int)Math.ceil(Math.log(params[i-1].range)/Math.log(10));
                        }
                    }
                }
                // Every parameter's range is raised to the largest one, while int_range keeps each
                // original value so FParameter.read can rescale. For example, ranges 1024 and
                // 262144 both become 262144.
                int paramRange = 0;
                for (int i = 0; i < params.length; i++) {
                    if (params[i].range > paramRange) {
                        paramRange = params[i].range;
                    }
                }
                for (int i = 0; i < params.length; i++) {
                    params[i].range = paramRange;
                }
                // The name is passed as null so that FACSData resolves it from the keywords.
                return new FACSData(dataIndex, file, null, info, params);
            } else {
                throw new ReadException("FCS3.0 Long Files Unsupported If TEXT Section is long");
            }
        } catch (IOException ioe) {
            throw new ReadException(ioe.toString());
        } catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
            throw new ReadException("File Corrupted - numbers unreadable: " + nfe.toString());
        }
    }

    /**
     * Header fields are space-padded ASCII digits; an all-blank field throws
     * NumberFormatException.
     */
    public static int getInt(byte[] b) throws NumberFormatException {
        String s = new String(b);
        Integer i = new Integer(s.trim());
        return i.intValue();
    }

    /**
     * Splits TEXT into alternating keyword and value tokens. A key loses its leading "$", and each
     * value is trimmed.
     */
    public static Hashtable readText(String txt) {

        String del = txt.substring(0, 1);

        // non-letter delimiters are escaped for use as a regex
        Matcher non = Pattern.compile("[^A-Za-z]").matcher(del);
        String del1 = del;
        if (non.find()) {
            del1 = "\\" + del;
        }
        String[] list = txt.split(del1);
        Hashtable hash = new Hashtable();
        String key = "";
        for (int i = 0; i < list.length; i++) {
            // When the text opens with the delimiter, the first token is empty and is skipped.
            if (i == 0 && list[i].equals("")) {
                i++;
            }
            // An empty token comes from a doubled delimiter, which stands for a literal delimiter
            // inside a value. The delimiter and the next token are appended to the last key's
            // value: "/$COM/a//b/" splits into "", "$COM", "a", "", "b" and gives COM = "a/b".
            if (list[i].equals("")) {
                if (i >= list.length) {
                    return hash;
                }
                String t = (String) hash.get(key);
                i++;
                hash.put(key, t + del + list[i].trim());
            } else {
                if (i >= list.length) {
                    return hash;
                }
                if (list[i].startsWith("$")) {
                    key = list[i].substring(1);
                } else {
                    key = list[i];
                }
                i++;
                // A keyword with no value after it ends the parsing.
                if (i >= list.length) {
                    return hash;
                }
                hash.put(key, list[i].trim());
            }
        }
        return hash;
    }
}
