/*
 * Runs nested script calls: callScript pauses the caller, opens the named script with a fresh
 * frame and starts its main procedure; returnScript pops the newest frame and resumes its caller.
 */
package script;

import KGame.Debug;
import game2.GameMain;

import java.util.Vector;

public final class ScriptCallHandler implements CommandHandler {
	/**
	 * Static and replaced by each constructor call, so a new handler discards frames still
	 * pending.
	 */
	public static Vector callStack;

	public ScriptCallHandler() {
		callStack = new Vector();
	}

	public final void onCommand(Animator caller, String command) {
		Debug.print(command);
		if (command.equals("callScript")) {
			String script = caller.popString();

			caller.setRunning(false);

			ScriptFrame callframe = new ScriptFrame();
			callframe.caller = caller;
			callframe.callee = GameMain.openScriptOwned(script, callframe);
			callStack.addElement(callframe);
			callframe.callee.runProcedure("main");
		} else if (command.equals("returnScript")) {
			int depth = callStack.size();
			ScriptFrame frame = null;
			// An empty stack resumes nothing.
			if (depth < 1) {
				frame = null;
			} else {
				Debug.print(new StringBuffer().append("Temp length :").append(depth).toString());
				frame = (ScriptFrame) callStack.elementAt(depth - 1);
				callStack.removeElementAt(depth - 1);
			}

			if (frame != null)
				frame.caller.setRunning(true);

		}
	}
}
