/*
 * Receives a named command together with the Animator that issued it.
 */
package script;

public interface CommandHandler {
	void onCommand(Animator animator, String command);
}
