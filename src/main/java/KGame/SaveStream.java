package KGame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A save in a record store: one record holding the bytes of a DataOutputStream (writeInt,
 * writeUTF). Mode 1 reads an existing store; any other mode writes, and close stores the record.
 */
public final class SaveStream {
    private String name;
    private DataInputStream in;
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;

    /** In read mode, false if the store does not exist or cannot be read. */
    public boolean open(String name, int mode) {
        this.name = name;
        if (mode == 1) {
            try {
                RecordStore rs = RecordStore.openRecordStore(name, false);
                try {
                    in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                } finally {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                return false;
            }
        } else {
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
        }
        return true;
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public String readString() throws IOException {
        return in.readUTF();
    }

    public void writeInt(int value) throws IOException {
        out.writeInt(value);
    }

    public void writeString(String value) throws IOException {
        out.writeUTF(value);
    }

    /** In write mode, stores the written bytes as the store's record. */
    public void close() throws IOException {
        if (out != null) {
            byte[] data = bytes.toByteArray();
            try {
                RecordStore rs = RecordStore.openRecordStore(name, true);
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
                throw new IOException(e.toString());
            }
            out = null;
            bytes = null;
        }
        in = null;
    }

    /** Deletes the store; a store that does not exist is ignored. */
    public static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }
}
