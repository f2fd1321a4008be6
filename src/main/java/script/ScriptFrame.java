/*
 * Holds the caller and callee Animators of one nested script call.
 */
package script;

public final class ScriptFrame implements CommandHandler {
	public Animator caller;
	public Animator callee;

	public final void onCommand(Animator animator, String command) {
	}
}
