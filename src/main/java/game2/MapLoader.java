package game2;

/**
 * Fetches the save name on a background thread.
 */
public final class MapLoader implements Runnable {

	String data;
	boolean loaded;
	private Thread loaderThread;

	static String mapPath;
	private static String mapName;

	/**
	 * Starts the worker at once; run stores the save name in data, then clears both static paths.
	 */
	public MapLoader(String mapName, String mapPath) {
		MapLoader.mapName = mapName;
		MapLoader.mapPath = mapPath;
		this.data = null;
		this.loaded = true;
		this.loaderThread = new Thread(this);
		this.loaderThread.start();
	}

	public final void run() {
		this.data = GameMain.getTollGateSaveName();
		mapPath = null;
		mapName = null;
	}
}
