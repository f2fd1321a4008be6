package script;

import java.util.Vector;

/**
 * Runs one script's procedures on the game thread with one operand stack. Each chunk of a
 * procedure is one instruction: byte 0 is the opcode, then each operand is a big-endian int.
 */
public final class Animator {
	/** Pushes the int operand. */
	public static final int PUSH_INT = 0x01;
	/** Pushes strings[operand]. */
	public static final int PUSH_STR = 0x03;
	/** Pushes values[operand], a script variable. */
	public static final int LOAD = 0x10;
	/** Pops a value into values[operand]. */
	public static final int STORE = 0x11;
	/** Pops b, a; pushes a == b (as strings if either is a string). */
	public static final int EQ = 0x28;
	/** Pops b, a; pushes a < b. */
	public static final int LT = 0x2A;
	/** Jumps to chunk operand. */
	public static final int JMP = 0x30;
	/** Pops a condition; jumps to chunk operand if it is false. */
	public static final int JMP_FALSE = 0x31;
	/** Pops a condition; jumps to chunk operand if it is true. */
	public static final int JMP_TRUE = 0x32;
	/** Sends command strings[operand] to this Animator's handler. */
	public static final int CMD = 0x40;
	/** Sends command strings[operand 2] to the handler registered as strings[operand 1]. */
	public static final int CMD_EXT = 0x41;
	/** Calls the procedure named strings[operand] in the same script. */
	public static final int CALL = 0x48;
	/** Returns from a procedure; the script ends when no caller is left. */
	public static final int RET = 0x4F;
	/** Pops z, y, x into the target fields. */
	public static final int MOVE = 0x51;
	/** Pauses until cur equals target (ScriptManager.updateEntities wakes it). */
	public static final int WAIT = 0x52;

	public int programCounter;
	public int scriptSlot;
	public boolean waiting;
	public int curX, curY, curZ;
	public int targetX, targetY, targetZ;
	public final Object lock = new Object();

	private CommandHandler handler;
	private int index;
	private Vector stack = new Vector();
	/** Call frames, each an int[] {procedure, programCounter}. */
	private Vector frames = new Vector();
	private int procedure = -1;
	private boolean running;
	private boolean executing;

	public Animator(CommandHandler handler) {
		this.handler = handler;
	}

	public final void reset() {
		stack.removeAllElements();
		frames.removeAllElements();
		procedure = -1;
		programCounter = 0;
		running = false;
		waiting = false;
		curX = curY = curZ = 0;
		targetX = targetY = targetZ = 0;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Called each frame: steps cur one unit toward target, then continues a resumed script.
	 */
	public final void update() {
		curX += targetX > curX ? 1 : (targetX < curX ? -1 : 0);
		curY += targetY > curY ? 1 : (targetY < curY ? -1 : 0);
		curZ += targetZ > curZ ? 1 : (targetZ < curZ ? -1 : 0);
		if (running && !waiting)
			execute();
	}

	/** The flag is ignored. */
	public final void call(String name, boolean flag) {
		runProcedure(name);
	}

	/**
	 * Starts the named procedure afresh, even from a paused state, and runs it until it pauses
	 * or ends.
	 */
	public final void runProcedure(String name) {
		ScriptFile file = scriptSlot == -1 ? null : ScriptManager.scripts[scriptSlot];
		stack.removeAllElements();
		frames.removeAllElements();
		procedure = file == null || file.procedures == null ? -1 : file.findProcedure(name);
		programCounter = 0;
		waiting = false;
		running = procedure != -1;
		execute();
	}

	/**
	 * false pauses after the current instruction; true resumes at the next update, or at once
	 * if the script is executing now.
	 */
	public final void setRunning(boolean running) {
		this.running = running;
	}

	private void execute() {
		if (executing)
			return;
		executing = true;
		while (running && !waiting)
			step();
		executing = false;
	}

	private void step() {
		ScriptFile file = ScriptManager.scripts[scriptSlot];
		if (procedure == -1) {
			running = false;
			return;
		}
		byte[][] chunks = file.procedures[procedure].chunks;
		if (programCounter >= chunks.length) {
			ret();
			return;
		}
		byte[] c = chunks[programCounter++];
		switch (c[0]) {
		case PUSH_INT:
			pushInt(operand(c, 0));
			break;
		case PUSH_STR:
			pushString(file.strings[operand(c, 0)]);
			break;
		case LOAD: {
			LazyText v = file.values[operand(c, 0)];
			if (v.mode == 0)
				pushInt(v.intValue);
			else if (v.mode == 1)
				pushBoolean(v.boolValue != 0);
			else
				pushString(v.text);
			break;
		}
		case STORE: {
			LazyText v = file.values[operand(c, 0)];
			Object o = pop();
			if (o instanceof String) {
				v.mode = 2;
				v.text = (String) o;
			} else if (o instanceof Boolean) {
				v.mode = 1;
				v.boolValue = ((Boolean) o).booleanValue() ? 1 : 0;
			} else {
				v.mode = 0;
				v.intValue = o == null ? 0 : ((Integer) o).intValue();
			}
			break;
		}
		case EQ: {
			Object b = pop();
			Object a = pop();
			if (a instanceof String || b instanceof String)
				pushBoolean(String.valueOf(a).equals(String.valueOf(b)));
			else
				pushBoolean(toInt(a) == toInt(b));
			break;
		}
		case LT: {
			int b = popInt();
			pushBoolean(popInt() < b);
			break;
		}
		case JMP:
			programCounter = operand(c, 0);
			break;
		case JMP_FALSE:
			if (!popBoolean())
				programCounter = operand(c, 0);
			break;
		case JMP_TRUE:
			if (popBoolean())
				programCounter = operand(c, 0);
			break;
		case CMD:
			if (handler != null)
				handler.onCommand(this, file.strings[operand(c, 0)]);
			break;
		case CMD_EXT:
			ScriptManager.getInstance().dispatch(this, file.strings[operand(c, 0)], file.strings[operand(c, 1)]);
			break;
		case CALL: {
			int target = file.findProcedure(file.strings[operand(c, 0)]);
			if (target != -1) {
				frames.addElement(new int[] { procedure, programCounter });
				procedure = target;
				programCounter = 0;
			}
			break;
		}
		case RET:
			ret();
			break;
		case MOVE:
			targetZ = popInt();
			targetY = popInt();
			targetX = popInt();
			break;
		case WAIT:
			waiting = curX != targetX || curY != targetY || curZ != targetZ;
			break;
		default:
			System.out.println("Unknown opcode " + c[0]);
			running = false;
		}
	}

	private void ret() {
		int n = frames.size();
		if (n == 0) {
			procedure = -1;
			running = false;
			return;
		}
		int[] frame = (int[]) frames.elementAt(n - 1);
		frames.removeElementAt(n - 1);
		procedure = frame[0];
		programCounter = frame[1];
	}

	private static int operand(byte[] c, int n) {
		int i = 1 + 4 * n;
		return (c[i] & 0xff) << 24 | (c[i + 1] & 0xff) << 16 | (c[i + 2] & 0xff) << 8 | (c[i + 3] & 0xff);
	}

	private Object pop() {
		int n = stack.size();
		if (n == 0)
			return null;
		Object o = stack.elementAt(n - 1);
		stack.removeElementAt(n - 1);
		return o;
	}

	private static int toInt(Object o) {
		if (o instanceof Integer)
			return ((Integer) o).intValue();
		if (o instanceof Boolean)
			return ((Boolean) o).booleanValue() ? 1 : 0;
		if (o instanceof String) {
			try {
				return Integer.parseInt((String) o);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/** An empty stack gives 0; strings are parsed. */
	public final int popInt() {
		return toInt(pop());
	}

	/** Integers are true when non-zero. */
	public final boolean popBoolean() {
		return toInt(pop()) != 0;
	}

	/** An empty stack gives "". */
	public final String popString() {
		Object o = pop();
		return o == null ? "" : o.toString();
	}

	public final void pushInt(int value) {
		stack.addElement(new Integer(value));
	}

	public final void pushBoolean(boolean value) {
		stack.addElement(value ? Boolean.TRUE : Boolean.FALSE);
	}

	public final void pushString(String value) {
		stack.addElement(value);
	}
}
