/*
 * Holds one script value read by mode as an int, a second int or text.
 */
package script;

public final class LazyText {
	int mode;
	volatile int intValue;
	volatile int boolValue;
	volatile String text;

	public final String toText() {
		String result = "";

		if (mode == 0) {
			result = new StringBuffer().append(result).append(intValue).toString();
		} else if (mode == 1) {
			result = new StringBuffer().append(result).append(boolValue).toString();
		} else if (mode == 2) {
			result = new StringBuffer().append(result).append(text).toString();
		}

		// Converting caches the string in text mode, so later calls return it unchanged.
		mode = 2;
		text = result;

		return result;
	}
}
