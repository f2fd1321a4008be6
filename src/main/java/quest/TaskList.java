/*
 * Keeps the quest list as a Vector of Task objects and acts as a script command handler. onCommand
 * pops arguments from the Animator's stack and adds, deletes, flags or fills in tasks. A root task
 * with id 0 is inserted on construction and by reset, and removeTask refuses id 0, so that entry
 * stays in the list. Lookups are linear scans by id. The update commands do nothing when no task
 * has the given id.
 */
package quest;

import script.Animator;
import script.CommandHandler;

import java.util.Vector;

public final class TaskList implements CommandHandler {

    /**
     * Holds only Task objects; putTask keeps at most one per id as long as elements are added
     * through it.
     */
    private Vector tasks = new Vector();

    public TaskList() {
        Task task = new Task();
        task.setTaskId(0);
        task.setTitle("诛仙");
        putTask(task);
    }

    /**
     * A task whose id is already present replaces that element in place, keeping its position;
     * otherwise it is appended. Putting id 3 twice leaves one entry holding the second object.
     */
    public final void putTask(Task task) {
        for (int i = 0; i < tasks.size(); i++) {
            Task existing = (Task) tasks.elementAt(i);
            if (existing.getTaskId() == task.getTaskId()) {
                tasks.setElementAt(task, i);
                return;
            }
        }
        tasks.addElement(task);
    }

    /**
     * Returns the first task with the id, or null when none matches; each compared id is printed
     * to standard out along the way.
     */
    public final Task findTask(int taskId) {
        System.out.println("get   " + taskId);
        for (int i = 0; i < tasks.size(); i++) {
            Task t = (Task) tasks.elementAt(i);
            System.out.println("ta  " + t.getTaskId());
            if (t.getTaskId() == taskId) {
                return t;
            }
        }
        return null;
    }

    public final Task[] getTasks() {
        Task[] arr = new Task[tasks.size()];
        // Copies into a fresh array, so reordering it leaves the list alone, though the Task
        // objects themselves are shared.
        tasks.copyInto(arr);
        return arr;
    }

    public final void removeTask(int taskId) {
        // Id 0 is the root entry that the constructor and reset create, so it cannot be deleted
        // here.
        if (taskId == 0) return;
        System.out.println("   " + taskId);
        for (int i = 0; i < tasks.size(); i++) {
            Task t = (Task) tasks.elementAt(i);
            if (t.getTaskId() == taskId) {
                tasks.removeElementAt(i);
                return;
            }
        }
    }

    public final int taskCount() {
        return tasks.size();
    }

    public final void reset() {
        Task root = new Task();
        root.setTaskId(0);
        root.setTitle("诛仙");
        // Clearing before re-adding leaves exactly one task, the root with id 0.
        tasks.removeAllElements();
        putTask(root);
    }

    public final void onCommand(Animator animator, String cmd) {
        if (cmd.equals("addTask")) {
            // Arguments come off the stack in reverse of push order: a script pushing the id and
            // then the title gets the title popped first.
            String title = animator.popString();
            int taskId = animator.popInt();
            Task t = new Task();
            t.setTaskId(taskId);
            t.setTitle(title);
            putTask(t);
            return;
        }

        if (cmd.equals("delectTask")) {
            int taskId = animator.popInt();
            removeTask(taskId);
            return;
        }

        if (cmd.equals("setIsFinish")) {
            boolean finished = animator.popBoolean();
            int taskId = animator.popInt();
            // The size is read once before the loop, and each pass builds a new array through
            // getTasks and takes element i.
            int len = tasks.size();
            for (int i = 0; i < len; i++) {
                Task t = getTasks()[i];
                if (t.getTaskId() == taskId) {
                    t.setFinished(finished);
                    return;
                }
            }
            return;
        }

        if (cmd.equals("getIsFinish")) {
            int taskId = animator.popInt();
            int len = tasks.size();
            for (int i = 0; i < len; i++) {
                Task t = getTasks()[i];
                if (t.getTaskId() == taskId) {
                    animator.pushBoolean(t.isFinished());
                    return;
                }
            }
            // When no task matches, nothing is pushed, so the script receives no result for this
            // call.
            return;
        }

        if (cmd.equals("setTaskNeed")) {
            String rewardText = animator.popString();
            int needCount = animator.popInt();
            // This is the packed type*100+id value that Task.setNeed splits.
            int needValue = animator.popInt();
            String needText = animator.popString();
            int taskId = animator.popInt();
            int len = tasks.size();
            for (int i = 0; i < len; i++) {
                Task t = getTasks()[i];
                if (t.getTaskId() == taskId) {
                    t.setNeed(needText, needValue, needCount, rewardText);
                    return;
                }
            }
            return;
        }

        if (cmd.equals("setInfo")) {
            String desc = animator.popString();
            String obj = animator.popString();
            String npc = animator.popString();
            int taskId = animator.popInt();
            int len = tasks.size();
            for (int i = 0; i < len; i++) {
                Task t = getTasks()[i];
                if (t.getTaskId() == taskId) {
                    t.setInfo(npc, obj, desc);
                    return;
                }
            }
            return;
        }

        if (cmd.equals("setTaskAim")) {
            // The count sits above the ids on the stack. Filling from the last index backwards
            // keeps push order: pushes 5, 10, 11, 12, 3 give aims [10, 11, 12] for task 5.
            int aimLen = animator.popInt();
            int[] aims = new int[aimLen];
            for (int i = aimLen - 1; i >= 0; i--) {
                aims[i] = animator.popInt();
            }
            int taskId = animator.popInt();
            int len = tasks.size();
            for (int i = 0; i < len; i++) {
                Task t = getTasks()[i];
                if (t.getTaskId() == taskId) {
                    // The new array replaces any earlier aim list rather than merging with it.
                    t.setAim(aims);
                    return;
                }
            }
            return;
        }
    }
}
