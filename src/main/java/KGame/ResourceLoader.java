package KGame;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads class-path resources into byte arrays.
 */
public final class ResourceLoader {

    /**
     * Reads every path in full; result[i] holds paths[i]. Returns null if any resource is missing
     * or cannot be read.
     */
    public static byte[][] loadBytes(String[] paths) {
        byte[][] result = new byte[paths.length][];
        try {
            for (int i = 0; i < paths.length; i++) {
                InputStream is = ResourceLoader.class.getResourceAsStream(paths[i]);
                if (is == null) {
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = is.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                is.close();
                result[i] = out.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }
}
