package game2;

/**
 * Build switches.
 */
public final class Settings {
	/**
	 * true reads scripts from .rc archives through KGame.ResPack; the shipped game reads plain
	 * /name.s files.
	 */
	public static boolean useArchive = false;
}
