package game2;

/**
 * Fetches the save name on a background thread.
 */
public final class MapLoader implements Runnable {

	volatile String data;
	volatile boolean loaded;
	private Thread loaderThread;

	static String mapPath;
	private static String mapName;

	/**
	 * Starts the worker at once; run stores the save name in data, clears both static paths, then sets loaded.
	 */
	public MapLoader(String mapName, String mapPath) {
		MapLoader.mapName = mapName;
		MapLoader.mapPath = mapPath;
		this.data = null;
		this.loaded = false;
		this.loaderThread = new Thread(this);
		this.loaderThread.start();
	}

	public final void run() {
		this.data = GameMain.loadMap();
		mapPath = null;
		mapName = null;
		this.loaded = true;
	}
}
