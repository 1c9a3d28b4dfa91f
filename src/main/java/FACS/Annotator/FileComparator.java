/*
 * Orders filenames by the string that each file's annotation Hashtable holds under one key; names
 * with no value under that key sort after all the others.
 */
package FACS.Annotator;

import java.util.Comparator;
import java.util.Hashtable;

class FileComparator implements Comparator {
    Hashtable annos;
    String key;

    public FileComparator(Hashtable annos, String key) {
        this.annos = annos;
        this.key = key;
    }

    public int compare(Object o1, Object o2) {
            String s1 = (String)o1;
            String s2 = (String)o2;

            String val1, val2;

            try {
                // A name missing from annos causes a NullPointerException, which is rethrown as
                // ClassCastException, the exception Comparator uses for arguments it cannot
                // compare.
                val1 = (String)((Hashtable)annos.get(s1)).get(key);
                val2 = (String)((Hashtable)annos.get(s2)).get(key);
            }
            catch (NullPointerException npe) {
                throw new ClassCastException();
            }

            // files without the value sort after the others
            return val1 == null || val2 == null ? (val1 == null ? 1 : 0) - (val2 == null ? 1 : 0) : val1.compareTo(val2);
    }

    public boolean equals(Object obj) {
        // Only the key is compared; two comparators over different annotation tables count as
        // equal.
        if (obj instanceof FileComparator && ((FileComparator)obj).key.equals(key))
            return true;
        else
            return false;
    }
}
