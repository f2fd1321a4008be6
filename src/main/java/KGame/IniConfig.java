package KGame;

import java.util.Hashtable;

/**
 * KEY=VALUE settings from UTF-8 text. Lines are trimmed; blank lines, '#' or ';' comments and
 * [section] lines are skipped.
 */
public final class IniConfig {
    private final Hashtable values = new Hashtable();

    /** name is used in messages only; empty data gives no keys. */
    public IniConfig(String name, byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            System.out.println("IniConfig: cannot read " + name);
            return;
        }
        String[] lines = Utils.split(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int eq = line.indexOf('=');
            if (line.length() == 0 || line.charAt(0) == '#' || line.charAt(0) == ';'
                    || line.charAt(0) == '[' || eq == -1) {
                continue;
            }
            values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }

    /** The value of key, or def if the key is missing or not a number. */
    public int getInt(String key, int def) {
        String value = (String) values.get(key);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
