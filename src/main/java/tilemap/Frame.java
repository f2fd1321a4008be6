package tilemap;

/**
 * One frame record of a tile pack: two values and an optional part list (null when it has none).
 */
public final class Frame {

    int first;
    int second;
    int[] parts;

    Frame(int first, int second, int[] parts) {
        this.first = first;
        this.second = second;
        this.parts = parts;
    }
}
