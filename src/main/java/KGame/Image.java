package KGame;

/**
 * An image: a thin wrapper over one MIDP Image, and the one image loader.
 */
public final class Image {

    final javax.microedition.lcdui.Image img;

    private Image(javax.microedition.lcdui.Image img) {
        this.img = img;
    }

    /** The image at a resource path. */
    public static Image load(String path) {
        return load(path, null);
    }

    /**
     * The image decoded from data, or read from the resource name when data is null. Most callers draw
     * without a null check, so a missing or broken image gives a blank (transparent 1x1) image.
     */
    public static Image load(String name, byte[] data) {
        try {
            if (data != null) {
                return new Image(javax.microedition.lcdui.Image.createImage(data, 0, data.length));
            }
            return new Image(javax.microedition.lcdui.Image.createImage(name));
        } catch (Exception e) {
            return new Image(javax.microedition.lcdui.Image.createRGBImage(new int[1], 1, 1, true));
        }
    }

    /** A blank mutable image to draw into (the map view's buffer). */
    public static Image create(int width, int height) {
        return new Image(javax.microedition.lcdui.Image.createImage(width, height));
    }

    /** A graphics context drawing into this mutable image. */
    public Graphics getGraphics() {
        return new Graphics(img.getGraphics());
    }

    public int getWidth() {
        return img.getWidth();
    }

    public int getHeight() {
        return img.getHeight();
    }
}
