package KGame;

import java.util.Random;

/**
 * Random numbers from one shared generator.
 */
public final class RandomUtil {
    private static final Random random = new Random();

    /** Uniform in [0, n). */
    public static int nextInt(int n) {
        return random.nextInt(n);
    }

    /** Uniform in [min, max], both ends included; min when max is not above min. */
    public static int range(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }
}
