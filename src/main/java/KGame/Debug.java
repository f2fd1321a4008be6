package KGame;

/**
 * Debug output to the console.
 */
public final class Debug {

    public static void print(String message) {
        System.out.println(message);
    }
}
