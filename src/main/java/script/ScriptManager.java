/*
 * Keeps a single registry of 50 ScriptFile slots and 200 Animator slots, each pool paired with a
 * used-flag array, plus a map from module name to CommandHandler. findOrLoadScript loads each path
 * once, spawn and spawnOrReuse instantiate a script into an entity slot, and updateEntities
 * advances used entities and wakes threads waiting for one to reach its target. The static arrays
 * are built by the constructor, so getInstance must run before the static lookups.
 */
package script;

import java.util.Hashtable;

public final class ScriptManager {
	private static ScriptManager instance;

	private static int scriptCapacity = 50;
	public static ScriptFile[] scripts;
	public static boolean[] scriptUsed;

	private static int entityCapacity = 200;
	public static Animator[] entities;
	public static boolean[] entityUsed;
	private Hashtable handlers;
	private boolean paused = false;

	private ScriptManager() {

		scripts = new ScriptFile[scriptCapacity];
		scriptUsed = new boolean[scriptCapacity];

		for (int i = 0; i < scriptCapacity; i++) {
			scripts[i] = new ScriptFile();
		}

		entities = new Animator[entityCapacity];
		entityUsed = new boolean[entityCapacity];
		for (int i = 0; i < entityCapacity; i++) {
			entityUsed[i] = false;
			entities[i] = null;
		}

		handlers = new Hashtable();
	}

	public static ScriptManager getInstance() {
		if (ScriptManager.instance == null)
			instance = new ScriptManager();
		return ScriptManager.instance;
	}

	/**
	 * A second handler for the same module replaces the first; dispatch ignores modules with none.
	 */
	public final void registerHandler(CommandHandler handler, String module) {
		handlers.put(module, handler);
	}

	public final void dispatch(Animator animator, String module, String command) {
		CommandHandler h = (CommandHandler) handlers.get(module);
		if (h != null)
			h.onCommand(animator, command);
	}

	public final Animator spawn(String path, CommandHandler handler) {
		int scriptSlot = findOrLoadScript(path);
		int allocatedSlot = -1;
		
		for (int i = 0; i < entityCapacity; i++)
		{
			if (!entityUsed[i])
			{
				allocatedSlot = i ;
				break;
			}
		}
		
		return createEntity(scriptSlot, allocatedSlot, handler);
	}

	/**
	 * Takes the first slot that either holds an Animator of the same script or is unused, and
	 * replaces it. With slot 0 free and slot 3 running the same script, slot 0 is filled and slot
	 * 3 keeps running.
	 */
	public final Animator spawnOrReuse(String path, CommandHandler handler) {
		int scriptSlot = findOrLoadScript(path);
		int allocatedSlot = -1;

		for (int i = 0; i < entityCapacity; i++)
		{
			if (scriptSlot != -1 && entities[i] != null && entities[i].scriptSlot == scriptSlot)
			{
				allocatedSlot = i;
				entityUsed[allocatedSlot] = false;
				break;
			}
			if (!entityUsed[i])
			{
				allocatedSlot = i ;
				break;
			}
		}

		return createEntity(scriptSlot, allocatedSlot, handler);
	}
	
	public final void resume()
	{
		paused = false;
	}

	public final void pause() {
		paused = true;
	}

	public final void updateEntities() {
		if (paused)
			return;

		for (int i = 0; i < ScriptManager.entityCapacity; i++)
		{
			if (!entityUsed[i])
			{
				continue;
			}

			if (entities[i] == null)
				continue;

			entities[i].update();
			// Wakes only when the entity is waiting and its current position equals the target on
			// all three axes.
			if (!entities[i].waiting || entities[i].curX != entities[i].targetX
					|| entities[i].curY != entities[i].targetY
					|| entities[i].curZ != entities[i].targetZ)
				continue;

			// 等待的条件已满足，唤醒等待中的线程
			entities[i].waiting = false;
			// waiting is cleared first so the next update does not notify again; notifyAll needs
			// the lock held.
			synchronized (entities[i].lock) {
				entities[i].lock.notifyAll();
			}
		}
	}

	/**
	 * Returns the slot whose path matches, otherwise loads into the first unused slot, or -1 when
	 * all are used.
	 */
	public static int findOrLoadScript(String path) {
		boolean found = false;
		for (int i = 0;; i++) {
			if (i >= scriptCapacity) {
				break;
			}
			if (scripts[i] != null && scripts[i].path != null
					&& scripts[i].path.equals(path)) {
				found = true;
				break;
			}
		}
		if (found) {
			for (int i = 0; i < scriptCapacity; i++) {
				if (scripts[i] != null && scripts[i].path.equals(path)) {
					return i;
				}
			}
		}

		int freeSlot = -1;
		for (int i = 0;; i++) {
			if (i >= scriptCapacity) {
				break;
			}
			if (!scriptUsed[i]) {
				freeSlot = i;
				break;
			}
		}

		if (freeSlot == -1)
			return -1;

		// The slot is marked used before load, so scripts loaded from within load take other
		// slots; a failed load keeps its slot and path, so asking again returns it without
		// reloading.
		scripts[freeSlot] = new ScriptFile();
		scripts[freeSlot].slot = freeSlot;
		scriptUsed[freeSlot] = true;
		scripts[freeSlot].load(path);

		return freeSlot;
	}

	/**
	 * A name such as town is looked up as /town.s among used slots only.
	 */
	public static int findScriptIndex(String name) {
		String path = new StringBuffer().append("/").append(name).append(".s").toString();
		for (int i = 0; i < scriptCapacity; i++) {
			if (scriptUsed[i])
				if (scripts[i].path.equals(path)) {
					return i;
				}
		}
		return -1;
	}

	private static Animator createEntity(int scriptSlot, int entitySlot, CommandHandler handler) {
		// With no free script or entity slot the Animator gets script slot -1 and, like one whose
		// script failed to load, runs nothing.
		if (scriptSlot == -1 || entitySlot == -1) {
			Animator none = new Animator(handler);
			none.scriptSlot = -1;
			return none;
		}
		entityUsed[entitySlot] = true;
		entities[entitySlot] = scripts[scriptSlot].instantiate(handler);
		entities[entitySlot].setIndex(entitySlot);
		entities[entitySlot].scriptSlot = scriptSlot;
		
		return entities[entitySlot];
	}
}
