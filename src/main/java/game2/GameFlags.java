/*
 * Holds two global flags: active is a public field with a getter, and paused has a getter and a
 * setter.
 */
package game2;

public final class GameFlags {
    public static boolean active = false;

    public static boolean isActive() {
        return active;
    }

    private static boolean paused;

    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean paused) {
        GameFlags.paused = paused;
    }
}
