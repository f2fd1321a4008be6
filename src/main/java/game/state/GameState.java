/*
 * Holds global script state in static tables sized from /config.ini: main labels, box flags,
 * integer and string slots, role names and an eight-entry palette. The static initializer and
 * loadConfig build the same tables, so calling loadConfig replaces every table with fresh arrays
 * of zeros, false and null but keeps mainEventNum. Scripts read and write the tables through
 * onCommand, which exchanges values with the Animator's stack, while the static getters read them
 * directly.
 */
package game.state;

import KGame.Graphics;
import KGame.IniConfig;
import KGame.ResourceLoader;
import script.Animator;
import script.CommandHandler;

public final class GameState implements CommandHandler {
    public static boolean[] boxLabels;
    private static int[] paletteColors;
    public static int[] mainLabels;
    private static int mainEventNum;
    private static int[] intTable;
    private static String[] stringTable;
    private static String[] roleTable;

    static {
        String[] cfgFile = new String[]{"/config.ini"};
        // 读取失败时使用空数据，各表长度取默认值
        byte[][] data = new byte[1][0];
        byte[][] loaded = ResourceLoader.loadBytes(cfgFile);
        if (loaded != null) {
            data = loaded;
        }

        IniConfig map = new IniConfig(cfgFile[0], data[0]);
        stringTable = new String[map.getInt("STRING_SIZE", 10)];
        intTable = new int[map.getInt("INT_SIZE", 100)];
        roleTable = new String[map.getInt("ROLE_SIZE", 20)];
        // Role slot 0 is always filled, so ROLE_SIZE must be at least 1 or this line throws.
        roleTable[0] = "卫道";
        mainLabels = new int[map.getInt("MAIN_LABEL_SIZE", 200)];
        boxLabels = new boolean[map.getInt("BOX_LABEL_SIZE", 1000)];
        // The palette table always has exactly 8 entries, holding palette colours 0 to 7, whatever
        // the config says.
        paletteColors = new int[8];
        paletteColors[0] = Graphics.PALETTE_COLOR_0;
        paletteColors[1] = Graphics.PALETTE_COLOR_1;
        paletteColors[2] = Graphics.PALETTE_COLOR_2;
        paletteColors[3] = Graphics.PALETTE_COLOR_3;
        paletteColors[4] = Graphics.PALETTE_COLOR_4;
        paletteColors[5] = Graphics.PALETTE_COLOR_5;
        paletteColors[6] = Graphics.PALETTE_COLOR_6;
        paletteColors[7] = Graphics.PALETTE_COLOR_7;
        mainEventNum = 0;
    }

    public GameState() {
    }

    public static void loadConfig() {
        String[] cfgFile = new String[]{"/config.ini"};
        byte[][] data = new byte[1][0];
        byte[][] loaded = ResourceLoader.loadBytes(cfgFile);
        if (loaded != null) {
            data = loaded;
        }

        IniConfig map = new IniConfig(cfgFile[0], data[0]);
        stringTable = new String[map.getInt("STRING_SIZE", 10)];
        intTable = new int[map.getInt("INT_SIZE", 100)];
        roleTable = new String[map.getInt("ROLE_SIZE", 20)];
        roleTable[0] = "卫道";
        mainLabels = new int[map.getInt("MAIN_LABEL_SIZE", 200)];
        boxLabels = new boolean[map.getInt("BOX_LABEL_SIZE", 1000)];
        paletteColors = new int[8];
        paletteColors[0] = Graphics.PALETTE_COLOR_0;
        paletteColors[1] = Graphics.PALETTE_COLOR_1;
        paletteColors[2] = Graphics.PALETTE_COLOR_2;
        paletteColors[3] = Graphics.PALETTE_COLOR_3;
        paletteColors[4] = Graphics.PALETTE_COLOR_4;
        paletteColors[5] = Graphics.PALETTE_COLOR_5;
        paletteColors[6] = Graphics.PALETTE_COLOR_6;
        paletteColors[7] = Graphics.PALETTE_COLOR_7;
    }

    /**
     * The script commands getMainEventNum and setMainEventNum use the same field, so each path
     * sees the other's writes.
     */
    public static void setMainEventNum(int num) {
        mainEventNum = num;
    }

    public static int getMainEventNum() {
        return mainEventNum;
    }

    /**
     * The getters do no bounds checking: an index outside the configured size throws
     * ArrayIndexOutOfBoundsException, and palette indices are valid only from 0 to 7.
     */
    public static String getString(int index) {
        return stringTable[index];
    }

    public static int getIntValue(int index) {
        return intTable[index];
    }

    public static String getRoleName(int index) {
        return roleTable[index];
    }

    public static int getPaletteColor(int index) {
        return paletteColors[index];
    }

    /**
     * Commands are matched by exact name, and unknown names are ignored. Getters pop an index and
     * push the value. Setters pop the value first, so a script pushes the index and then the
     * value: pushing 5 and then 42 before setMainLabel stores 42 in mainLabels[5].
     */
    public final void onCommand(Animator handler, String command) {
        if (command.equals("getMainEventNum")) {
            handler.pushInt(mainEventNum);
        } else if (command.equals("setMainEventNum")) {
            // The new event number is taken straight from the stack with no range check.
            mainEventNum = handler.popInt();
        } else if (command.equals("getMainLabel")) {
            int index = handler.popInt();
            handler.pushInt(mainLabels[index]);
        } else if (command.equals("setMainLabel")) {
            int value = handler.popInt();
            int index = handler.popInt();
            mainLabels[index] = value;
        } else if (command.equals("getMainLabel")) {
            int index = handler.popInt();
            handler.pushInt(mainLabels[index]);
        } else if (command.equals("getBoxLabel")) {
            int index = handler.popInt();
            handler.pushBoolean(boxLabels[index]);
        } else if (command.equals("setBoxLabel")) {
            // Box flags pop their value with popBoolean but their index with popInt, so the script
            // must push an int index and then a boolean.
            boolean value = handler.popBoolean();
            int index = handler.popInt();
            boxLabels[index] = value;
        } else if (command.equals("getIntInformation")) {
            int index = handler.popInt();
            handler.pushInt(intTable[index]);
        } else if (command.equals("setIntInformation")) {
            int value = handler.popInt();
            int index = handler.popInt();
            intTable[index] = value;
        }

    }
}
