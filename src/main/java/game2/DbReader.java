/*
 * Reads the game's database files through DbFile. readColumn opens a file, copies one field from
 * every row and closes it again. lookupField keeps one DbFile open in static state and reuses it
 * for lookups by id until a different path is asked for or closeDb releases it.
 */
package game2;

import KGame.DbFile;

public final class DbReader {
    private static String cachedName = null;
    private static DbFile cachedDb;

    /**
     * Returns one entry per row, and rows too short for fieldIndex leave a null. The result is
     * null when the file does not open; if reading throws partway, the stack trace is printed and
     * the partly filled array is returned.
     */
    public static String[] readColumn(String dbPath, int fieldIndex) {
        String[] result = null;
        try {
            DbFile reader = DbFile.open(dbPath);
            if (reader != null) {
                result = new String[reader.getRowCount()];
                for (int i = 0; i < result.length; i++) {
                    String[] row = reader.getRow(i);
                    if (fieldIndex < row.length) {
                        result[i] = row[fieldIndex];
                    }
                }
                reader.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    // Keeps the last opened database open until another path is asked for
    public static String lookupField(String dbPath, String id, int field) {
        if (id == null) {
            return null;
        }
        String[] row = null;
        try {
            if (cachedDb != null) {
                // A different path closes the cached file before opening the new one, so at most
                // one file is held open through this cache.
                if (!cachedName.equals(dbPath)) {
                    cachedDb.close();
                    cachedDb = null;
                    cachedDb = DbFile.open(dbPath);
                    cachedName = dbPath;
                }
            } else {
                cachedDb = DbFile.open(dbPath);
                cachedName = dbPath;
            }
            if (cachedDb != null) {
                row = cachedDb.findRow(id);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Null when the file did not open, no row matches id or the row is shorter than field.
        if (row != null && field < row.length) {
            return row[field];
        }
        return null;
    }

    /**
     * Releases the file held by lookupField, and the next lookup opens it again. ShopMenu.reset
     * calls this when the shop closes.
     */
    public static void closeDb() {
        if (cachedDb != null) {
            cachedDb.close();
            cachedDb = null;
        }
    }
}
