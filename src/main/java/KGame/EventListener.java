package KGame;

/**
 * Told when something it waits for has finished (EventQueue passes its state, type 2 and two zeros).
 */
public interface EventListener {

    void onEvent(int state, int type, int a, int b);
}
