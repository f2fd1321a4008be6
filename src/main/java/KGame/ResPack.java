package KGame;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A .rc archive: big-endian int n, then n times (UTF entry name, int length, length bytes).
 * Every entry is read in open, so getData still works after close.
 */
public final class ResPack {
    private final Hashtable entries = new Hashtable();

    /** Null if the archive is missing or cannot be read. */
    public static ResPack open(String archive) {
        InputStream is = ResPack.class.getResourceAsStream(archive);
        if (is == null) {
            return null;
        }
        ResPack pack = new ResPack();
        DataInputStream in = new DataInputStream(is);
        try {
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                String name = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                pack.entries.put(name, data);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return pack;
    }

    /** The bytes of the named entry, or null. */
    public byte[] getData(String entry) {
        return (byte[]) entries.get(entry);
    }

    /** The archive stream is already closed by open; the entries stay readable. */
    public void close() {
    }
}
