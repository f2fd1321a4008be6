package script;

public interface CommandHandler {
	/**
	 * Receives the running Animator and a command string from a script.
	 */
	void onCommand(Animator arg1, String arg2);
}
