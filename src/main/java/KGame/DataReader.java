package KGame;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Big-endian reads from a tile pack stream. The order argument has no effect: the pack is
 * big-endian throughout. Each read throws EOFException at the end of the data.
 */
public final class DataReader {

    /** 4 bytes. */
    public static int readInt(InputStream in, int order) throws IOException {
        return (readByte(in) << 24) | (readByte(in) << 16) | (readByte(in) << 8) | readByte(in);
    }

    /** 2 bytes, signed. */
    public static int readShort(InputStream in) throws IOException {
        return (short) ((readByte(in) << 8) | readByte(in));
    }

    /** 2 bytes, unsigned. */
    public static int readSize(InputStream in, int order) throws IOException {
        return (readByte(in) << 8) | readByte(in);
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException();
        }
        return b;
    }
}
