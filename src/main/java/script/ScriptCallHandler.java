package script;

import KGame.Debug;
import game2.GameMain;

import java.util.Vector;

public final class ScriptCallHandler implements CommandHandler {
	public static Vector callStack;

	public ScriptCallHandler() {
		callStack = new Vector();
	}

	public final void onCommand(Animator arg, String command) {
		Debug.print(command);
		if (command.equals("callScript")) {
			// The caller stays paused until returnScript pops this frame, and the frame acts as
			// the callee's handler.
			String script = arg.popString();

			arg.setRunning(false);

			ScriptFrame callframe = new ScriptFrame();
			callframe.caller = arg;
			callframe.callee = GameMain.openScriptOwned(script, callframe);
			callStack.addElement(callframe);
			callframe.callee.runProcedure("main");
		} else if (command.equals("returnScript")) {
			// Pops the newest frame and resumes its caller; an empty stack does nothing.
			int callerSlot = callStack.size();
			ScriptFrame temp = null;
			if (callerSlot < 1) {
				temp = null;
			} else {
				Debug.print(new StringBuffer().append("Temp length :").append(callerSlot).toString());
				ScriptFrame tempFrame = (ScriptFrame) callStack.elementAt(callerSlot - 1);
				callStack.removeElementAt(callerSlot - 1);
				temp = tempFrame;
			}

			if (temp != null)
				temp.caller.setRunning(true);

		}
	}
}
