package KGame;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A table under /gamedb/: UTF-8 text, one row a line, fields separated by '|' with no quoting.
 * Empty lines and lines starting with '#' are skipped; column 0 is the row id. The whole table
 * is read in open.
 */
public final class DbFile {
    private Vector rows = new Vector();
    private Hashtable byId = new Hashtable();

    /** Null if the resource is missing. */
    public static DbFile open(String path) throws java.io.UnsupportedEncodingException {
        byte[][] data = ResourceLoader.loadBytes(new String[]{path});
        if (data == null) {
            return null;
        }
        DbFile db = new DbFile();
        String[] lines = Utils.split(new String(data[0], "UTF-8"), '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] row = splitFields(line);
            db.rows.addElement(row);
            // The first row with an id wins, as a top-down search would find it.
            if (!db.byId.containsKey(row[0])) {
                db.byId.put(row[0], row);
            }
        }
        return db;
    }

    public int getRowCount() {
        return rows.size();
    }

    public String[] getRow(int i) {
        return (String[]) rows.elementAt(i);
    }

    /** The row whose column 0 equals id, or null. */
    public String[] findRow(String id) {
        return (String[]) byId.get(id);
    }

    public void close() {
        rows = null;
        byId = null;
    }

    // Keeps empty fields, so n separators give n + 1 fields.
    private static String[] splitFields(String line) {
        Vector fields = new Vector();
        int start = 0;
        int end;
        while ((end = line.indexOf('|', start)) != -1) {
            fields.addElement(line.substring(start, end));
            start = end + 1;
        }
        fields.addElement(line.substring(start));
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }
}
