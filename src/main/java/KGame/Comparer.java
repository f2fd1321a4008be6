package KGame;

/**
 * Orders two objects for Utils.sort under a sort key; reverse flips the order.
 */
public interface Comparer {
    int compare(Object a, Object b, int key, boolean reverse);
}
