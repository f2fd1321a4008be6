package KGame;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The base of the game's MIDlet: gives static access to the running one and a way to end it.
 */
public abstract class KApp extends MIDlet {

    private static KApp instance;

    protected KApp() {
        instance = this;
    }

    /** The running MIDlet. */
    public static KApp getInstance() {
        return instance;
    }

    /** Ends the application: destroyApp(true), then notifyDestroyed(). */
    public static void exit() {
        try {
            instance.destroyApp(true);
        } catch (MIDletStateChangeException e) {
        }
        instance.notifyDestroyed();
    }
}
