/*
 * Runs small assembled scripts through the script engine and checks what they change. Each test
 * writes its scripts to the class path with ScriptAssembler, spawns an Animator from the
 * ScriptManager singleton, calls procedures by name and reads the results from GameState's static
 * arrays, the shared TaskList or a Recorder. Handlers, slots and GameState are shared by every
 * test in the JVM, so a test that changes Settings.useArchive, System.out or the slot arrays puts
 * them back in a finally block.
 */
package script;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import game.state.GameState;
import game2.Settings;
import quest.Task;
import quest.TaskList;

public class AnimatorTest {
    /**
     * The TaskList that answers the "Task" module, kept so tests can look up the tasks a script
     * adds.
     */
    static TaskList tasks;

    /**
     * Runs once per class; the manager is a singleton, so these handlers serve every test.
     */
    @BeforeClass
    public static void registerHandlers() {
        // As GameMain registers them: one handler per module name.
        ScriptManager manager = ScriptManager.getInstance();
        tasks = new TaskList();
        manager.registerHandler(new GameState(), "GameState");
        manager.registerHandler(tasks, "Task");
        manager.registerHandler(new ScriptCallHandler(), "Script");
    }

    /** Records the commands sent to an Animator's own handler. */
    static class Recorder implements CommandHandler {
        /**
         * Command names in the order they arrive; onCommand takes nothing off the Animator's
         * stack.
         */
        Vector commands = new Vector();

        public void onCommand(Animator a, String command) {
            commands.addElement(command);
        }
    }

    @Test
    public void commandsPopTheirArgumentsAndScriptsBranchOnResults() throws Exception {
        // Arguments are pushed in call order, so "PUSH_INT 5", "PUSH_INT 42" followed by
        // setMainLabel means setMainLabel(5, 42).
        ScriptAssembler.install("commands", String.join("\n",
                "var done",
                "proc init",
                // setMainLabel(index, value), addTask(taskId, title), setTaskAim(taskId, aims.., n)
                "PUSH_INT 5", "PUSH_INT 42", "CMD_EXT GameState setMainLabel",
                "PUSH_INT 7", "PUSH_STR \"Feathers\"", "CMD_EXT Task addTask",
                "PUSH_INT 7", "PUSH_INT 3", "PUSH_INT 4", "PUSH_INT 2", "CMD_EXT Task setTaskAim",
                "proc main",
                "PUSH_INT 7", "CMD_EXT Task getIsFinish", "STORE done",
                "LOAD done", "JMP_TRUE finished",
                "PUSH_INT 5", "CMD_EXT GameState getMainLabel", "PUSH_INT 42", "EQ", "JMP_FALSE end",
                "CALL mark",
                "end:", "RET",
                "finished:", "PUSH_INT 6", "PUSH_INT 99", "CMD_EXT GameState setMainLabel",
                "proc mark",
                "PUSH_INT 6", "PUSH_INT 1", "CMD_EXT GameState setMainLabel",
                "PUSH_INT 7", "PUSH_INT 1", "CMD_EXT Task setIsFinish"));
        // A null handler is enough because this script sends only CMD_EXT commands, which go to
        // the registered modules.
        Animator a = ScriptManager.getInstance().spawn("/commands.s", null);

        a.call("init", false);
        // First run of main: getIsFinish(7) is false, so JMP_TRUE falls through; label 5 holds 42,
        // EQ pushes true, JMP_FALSE falls through, and CALL mark sets label 6 to 1 and finishes
        // task 7.
        a.call("main", false);

        assertEquals(42, GameState.mainLabels[5]);
        assertEquals(1, GameState.mainLabels[6]);
        Task t = tasks.findTask(7);
        assertEquals("Feathers", t.getTitle());
        assertArrayEquals(new int[] {3, 4}, t.getAim());
        assertTrue(t.isFinished());
        assertEquals(1, ScriptManager.scripts[a.scriptSlot].values[0].mode); // a boolean variable

        // getIsFinish is now true, so the other branch runs.
        a.call("main", false);
        assertEquals(99, GameState.mainLabels[6]);
    }

    @Test
    public void callScriptPausesTheCallerUntilReturnScript() throws Exception {
        ScriptAssembler.install("caller", String.join("\n",
                "proc main",
                "PUSH_STR \"callee\"", "CMD_EXT Script callScript",
                "PUSH_INT 1", "PUSH_INT 10", "CMD_EXT GameState setIntInformation"));
        ScriptAssembler.install("callee", String.join("\n",
                "proc main",
                "PUSH_INT 1", "PUSH_INT 3", "CMD_EXT GameState setIntInformation",
                "proc back",
                "CMD_EXT Script returnScript"));
        Animator caller = ScriptManager.getInstance().spawn("/caller.s", null);

        caller.call("main", false);
        assertEquals(3, GameState.getIntValue(1)); // the callee ran, the caller is paused
        // An update alone does not resume the caller while the callee's frame is on the call
        // stack.
        ScriptManager.getInstance().updateEntities();
        assertEquals(3, GameState.getIntValue(1));

        ScriptFrame frame = (ScriptFrame) ScriptCallHandler.callStack.lastElement();
        // The callee's back procedure runs returnScript; the next update resumes the caller after
        // its callScript, which sets information 1 to 10 and empties the stack.
        frame.callee.runProcedure("back");
        ScriptManager.getInstance().updateEntities();
        assertEquals(10, GameState.getIntValue(1));
        assertTrue(ScriptCallHandler.callStack.isEmpty());
    }

    @Test
    public void waitResumesWhenUpdateEntitiesReachesTheTarget() throws Exception {
        ScriptAssembler.install("walk", String.join("\n",
                "proc main",
                "PUSH_INT 2", "PUSH_INT -1", "PUSH_INT 0", "MOVE", "WAIT",
                "CMD arrived"));
        Recorder handler = new Recorder();
        Animator a = ScriptManager.getInstance().spawn("/walk.s", handler);

        // MOVE takes the target (2, -1, 0) off the stack and WAIT pauses the procedure, so call
        // returns with waiting set and CMD arrived not yet run.
        a.call("main", false);
        assertTrue(a.waiting);
        ScriptManager.getInstance().updateEntities();
        ScriptManager.getInstance().updateEntities(); // cur reaches (2,-1,0); waiting is cleared
        assertFalse(a.waiting);
        assertTrue(handler.commands.isEmpty());
        // The paused procedure goes on only on the update after waiting clears; this one runs CMD
        // arrived.
        ScriptManager.getInstance().updateEntities();
        assertEquals(2, a.curX);
        assertEquals(-1, a.curY);
        assertEquals("arrived", handler.commands.elementAt(0));
    }

    @Test
    public void scriptsLoadFromAnArchive() throws Exception {
        byte[] script = ScriptAssembler.assemble("proc main\nCMD \"fromArchive\"");
        // The archive holds an entry count, then per entry its path in UTF, its byte length and
        // the assembled bytes.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(ScriptAssembler.classRoot(), "ss.rc")));
        out.writeInt(1);
        out.writeUTF("/packed.s");
        out.writeInt(script.length);
        out.write(script);
        out.close();
        Recorder handler = new Recorder();

        // With useArchive set, spawn reads "/packed.s" out of ss.rc at the class path root.
        Settings.useArchive = true;
        try {
            ScriptManager.getInstance().spawn("/packed.s", handler).call("main", false);
        } finally {
            Settings.useArchive = false;
        }
        assertEquals("fromArchive", handler.commands.elementAt(0));
    }

    @Test
    public void missingOrTruncatedScriptsLoadAsScriptsThatRunNothing() throws Exception {
        byte[] script = ScriptAssembler.assemble("proc main\nCMD ran\nproc other\nCMD ran");
        // head.s stops inside the 4-byte imports count, and the cut.rc entry declares only the
        // same 2 bytes.
        ScriptAssembler.write(new File(ScriptAssembler.classRoot(), "head.s"), Arrays.copyOf(script, 2));
        ScriptAssembler.write(new File(ScriptAssembler.classRoot(), "tail.s"), Arrays.copyOf(script, script.length - 20));
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(ScriptAssembler.classRoot(), "cut.rc")));
        out.writeInt(1);
        out.writeUTF("/cut/part.s");
        out.writeInt(2);
        out.write(script, 0, 2);
        out.close();
        Recorder handler = new Recorder();
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captured so the messages printed while loading can be searched below; restored in
        // finally.
        System.setOut(new PrintStream(printed, true));
        try {
            // Loose files: missing, cut in the header, cut in the last procedure; then archives:
            // /gone.rc is missing, /cut.rc holds a cut entry.
            String[] paths = {"/absent.s", "/head.s", "/tail.s", "/gone/part.s", "/cut/part.s"};
            for (int i = 0; i < paths.length; i++) {
                // The first three paths load as loose files, the last two through archives.
                Settings.useArchive = i >= 3;
                Animator a = ScriptManager.getInstance().spawn(paths[i], handler);
                // Both procedures are called each time; the 20 bytes cut from tail.s fall inside
                // other, so main is whole there, yet none of the five may run a command.
                a.call("main", false);
                a.call("other", false);
            }
        } finally {
            Settings.useArchive = false;
            System.setOut(stdout);
        }
        assertTrue(handler.commands.isEmpty());
        // The not-found message names a missing script.
        assertTrue(printed.toString().contains("/absent.s"));
        assertTrue(printed.toString().contains("/gone/part.s"));
    }

    @Test
    public void spawningWithNoFreeSlotGivesAnAnimatorThatRunsNothing() throws Exception {
        ScriptAssembler.install("full", "proc main\nCMD ran");
        Recorder handler = new Recorder();
        // Copies written back in finally, so later tests still find free script and entity slots.
        boolean[] scriptsUsed = (boolean[]) ScriptManager.scriptUsed.clone();
        boolean[] entitiesUsed = (boolean[]) ScriptManager.entityUsed.clone();
        try {
            // With every entity slot taken, spawn still returns an Animator, but calling main on
            // it runs nothing.
            Arrays.fill(ScriptManager.entityUsed, true);
            ScriptManager.getInstance().spawn("/full.s", handler).call("main", false);
            System.arraycopy(entitiesUsed, 0, ScriptManager.entityUsed, 0, entitiesUsed.length);
            // Then, with entity slots back and every script slot taken, spawnOrReuse is tried the
            // same way.
            Arrays.fill(ScriptManager.scriptUsed, true);
            ScriptManager.getInstance().spawnOrReuse("/fuller.s", handler).call("main", false);
        } finally {
            System.arraycopy(scriptsUsed, 0, ScriptManager.scriptUsed, 0, scriptsUsed.length);
            System.arraycopy(entitiesUsed, 0, ScriptManager.entityUsed, 0, entitiesUsed.length);
        }
        assertTrue(handler.commands.isEmpty());
    }
}
