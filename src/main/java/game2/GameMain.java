package game2;

import KGame.GameCanvas;
import KGame.KApp;

/**
 * The game's MIDlet and hub: it owns the stores, the shared art and the screens, and drives them each frame.
 */
public class GameMain extends KApp implements script.CommandHandler {
    /** Potions and physic items (sorted keys) and task items (plain keys). */
    public static game.data.Histogram itemStore = new game.data.Histogram();
    public static game.data.ItemBag equipStore = new game.data.ItemBag();

    /** Shared frame painters: menu windows and the message box. */
    public static ui.ButtonPainter menuWindow;
    public static ui.ButtonPainter menuBox;
    /** Label strips: 25x13 short labels, 49x13 long labels, the info panel and title labels. */
    public static KGame.Image menuLabels;
    public static KGame.Image longLabels;
    public static KGame.Image panelSheet;
    public static KGame.Image titleSheet;
    /** 7x9 digit strip: 0-9, then '/' and '-'. */
    public static KGame.Image digitFont;
    /** Row boxes, the panel background, and the full-screen menu background. */
    public static ui.ButtonPainter menuDialogBox;
    public static ui.ButtonPainter shopWindowBg;
    public static ui.ButtonPainter menuBoxOutline;
    /** The menu bar's six 13x25 icons, and the shop's buy/sell labels (25x13 rows). */
    public static KGame.Image launchIcons;
    public static KGame.Image shopLabels;
    /** The soft-key labels, drawn bottom left and bottom right. */
    public static KGame.Image leftSoftIcon;
    public static KGame.Image rightSoftIcon;
    /** Scroll arrows: up and down images, left and right animated sprites. */
    public static KGame.Image upArrow;
    public static KGame.Image downArrow;
    public static KGame.Sprite leftArrow;
    public static KGame.Sprite rightArrow;
    /** HP and MP gauge fills (4 px tall) and their frame; the battle's bottom bar. */
    public static KGame.Image hpGauge;
    public static KGame.Image mpGauge;
    public static KGame.Image gaugeFrame;
    public static KGame.Image hudFrameImage;
    public static javax.microedition.lcdui.Font defaultFont;

    /** The save slots, the task list, and the party (its non-null entries, main hero first). */
    public static game.data.SaveManager playerStore;
    public static quest.TaskList taskManager;
    public game.data.BattleRole[] roles = new game.data.BattleRole[3];
    /** Record stores: the save slots' header, and the prefix of slot n's store (rmsName + n). */
    public static String tollGateName = "hdr";
    public static String rmsName = "slot";
    public static String roleSaveName = "";
    /** When the play-time count last started. */
    public static long gameTime;

    /** Music volume 0-100; musicMuted true means sound is on (a loaded slot restores its volume). */
    public static int volume = 50;
    public static boolean musicMuted = true;
    private static String lastMessage;

    /** The fight's loading step (it runs update() until past 20, then tick()), and whether it was won. */
    public int introStep;
    public boolean fightWon;
    /** Multipliers of a fight's experience and gold (a boss fight forces 1). */
    public static int expMultiple = 1;
    public static int moneyMultiple = 1;

    /** The canvas with the game loop. */
    public static GameLoop gameEngine;
    /** The script a running transition has paused, and true while the transition runs. */
    public static script.Animator currentScript;
    public static boolean dialogueActive;
    private static boolean flashBackground;

    /** What update and paint drive: the title menu, or play on the map. */
    private static final int MODE_TITLE = 0;
    private static final int MODE_MAP = 1;
    private static final int MODE_NOTE = 2;
    private static int mode;
    private MenuScreen title;

    /**
     * Opens the script "/name.s" in a new entity for Script.callScript.
     */
    public static script.Animator openScriptOwned(String name, script.CommandHandler frame) {
        return script.ScriptManager.getInstance().spawn("/" + name + ".s", frame);
    }

    /** The current map's name; a save slot takes it as its name. */
    public static String mapName;
    /** The map engine; its command handler answers the map scripts' commands. */
    private tilemap.MapScene mapScene;
    /** The map being loaded on MapLoader's thread; the map is not driven until it is done. */
    private MapLoader mapLoader;

    public static String getMapName() {
        return mapName;
    }

    /**
     * Runs on MapLoader's thread: loads the map MapLoader.mapPath names and returns its name, which becomes
     * MapLoader.data (the level's save name).
     */
    public static String getTollGateSaveName() {
        return getInstance().mapScene.load(MapLoader.mapPath);
    }

    public tilemap.MapScene getMapScene() {
        return mapScene;
    }

    public static GameMain getInstance() {
        return (GameMain) KApp.getInstance();
    }

    /** First start: the canvas, the hub, the title and the loop; after a pause: scripts and music go on. */
    protected void startApp() {
        if (gameEngine == null) {
            gameEngine = new GameLoop();
            init();
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(gameEngine);
            gameEngine.start();
        } else {
            // After pauseApp: the scripts go on and the song starts again from its beginning.
            script.ScriptManager.getInstance().resume();
            MidiPlayer.getInstance().setVolume(0);
            setVolume(volume);
        }
    }

    protected void pauseApp() {
        onPause();
    }

    protected void destroyApp(boolean unconditional) {
        gameEngine.stop();
        MidiPlayer.getInstance().stop();
    }

    /** Boot: scripts and their handlers, art, stores, music, then the title screen. */
    private void init() {
        script.ScriptManager manager = script.ScriptManager.getInstance();
        manager.registerHandler(new game.state.GameState(), "GameState");
        taskManager = new quest.TaskList();
        manager.registerHandler(taskManager, "Task");
        manager.registerHandler(new script.ScriptCallHandler(), "Script");
        loadArt();
        playerStore = new game.data.SaveManager(this);
        if (musicMuted) {
            setVolume(volume);
        }
        mapScene = new tilemap.MapScene(this);
        title = new MenuScreen(this, "/title.s");
        mode = MODE_TITLE;
    }

    /** The shared painters, label strips, icons and arrows (placeholder art of the sizes the code cuts). */
    private static void loadArt() {
        menuWindow = new ui.ButtonPainter();
        menuBox = new ui.ButtonPainter();
        menuDialogBox = new ui.ButtonPainter();
        shopWindowBg = new ui.ButtonPainter();
        menuBoxOutline = new ui.ButtonPainter();
        menuBoxOutline.setColors(0xFF10204A, 0xFF55B4E5, 0xFFFFF712);
        menuLabels = KGame.Image.load("/ui/menuLabels.png");
        longLabels = KGame.Image.load("/ui/longLabels.png");
        panelSheet = KGame.Image.load("/ui/panelSheet.png");
        titleSheet = KGame.Image.load("/ui/titleSheet.png");
        digitFont = KGame.Image.load("/ui/digitFont.png");
        launchIcons = KGame.Image.load("/ui/launchIcons.png");
        shopLabels = KGame.Image.load("/ui/shopLabels.png");
        leftSoftIcon = KGame.Image.load("/ui/softLeft.png");
        rightSoftIcon = KGame.Image.load("/ui/softRight.png");
        upArrow = KGame.Image.load("/ui/arrowUp.png");
        downArrow = KGame.Image.load("/ui/arrowDown.png");
        hpGauge = KGame.Image.load("/ui/hpGauge.png");
        mpGauge = KGame.Image.load("/ui/mpGauge.png");
        gaugeFrame = KGame.Image.load("/ui/gaugeFrame.png");
        hudFrameImage = KGame.Image.load("/ui/hudFrame.png");
        leftArrow = new KGame.Sprite("/ui/arrowLeft.sprite", "/ui/arrowLeft.png", null, null);
        rightArrow = new KGame.Sprite("/ui/arrowRight.sprite", "/ui/arrowRight.png", null, null);
        defaultFont = javax.microedition.lcdui.Font.getFont(0, 0, 8);
    }

    /** One frame: the screen of the current mode, then the scripts. */
    public void update() {
        switch (mode) {
        case MODE_TITLE:
            title.update();
            break;
        case MODE_MAP:
            if (mapLoader == null) {
                mapScene.update();
            } else if (mapLoader.data != null) {
                mapName = mapLoader.data;
                mapLoader = null;
                mapScene.start();
            }
            break;
        }
        script.ScriptManager.getInstance().updateEntities();
    }

    /** Draws the current mode; while flashBackground is set the screen stays covered. */
    public void paint(KGame.Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        if (flashBackground) {
            return;
        }
        switch (mode) {
        case MODE_TITLE:
            title.paint(g);
            break;
        case MODE_MAP:
            if (mapLoader == null) {
                mapScene.paint(g);
            }
            break;
        }
    }

    /** New game from the title: the party of three heroes, empty stores, then the first map. */
    public void onStart() {
        int[] ids = { game.data.BattleRole.itemSlotA, game.data.BattleRole.itemSlotB, game.data.BattleRole.itemSlotC };
        roles = new game.data.BattleRole[3];
        for (int i = 0; i < roles.length; i++) {
            roles[i] = new game.data.BattleRole();
            roles[i].loadRoleData(ids[i]);
            roles[i].setSlot(i);
        }
        itemStore.clear();
        equipStore.clear();
        taskManager.reset();
        mapScene.setParty(roles.length);
        mapLoader = new MapLoader("town", "town");
        mode = MODE_MAP;
    }

    /**
     * The map scripts' own commands: setPlace(x, y) puts the party on a tile, changeMap(name) loads another
     * map, playMusic(path) plays its song.
     */
    public void onCommand(script.Animator run, String command) {
        if (command.equals("setPlace")) {
            int y = run.popInt();
            mapScene.placeParty(run.popInt(), y);
        } else if (command.equals("changeMap")) {
            String name = run.popString();
            mapLoader = new MapLoader(name, name);
        } else if (command.equals("playMusic")) {
            setMessage(run.popString());
        }
    }

    /** Stops the music and freezes the scripts. */
    public void onPause() {
        MidiPlayer.getInstance().stop();
        script.ScriptManager.getInstance().pause();
    }

    /** Ends the MIDlet. */
    public void onStop() {
        KApp.exit();
    }

    /** Leaves the running game for the title menu. */
    public void onResume() {
        mode = MODE_TITLE;
        title.enterMenu();
    }

    /** A screen (menu, battle, shop, task or note screen, or the title's load) closes: back to the map. */
    public static void exitToMenu() {
        mode = MODE_MAP;
    }

    /** After a battle: the note screen (noteMenu) takes over, e.g. for the level-limit dialog. */
    public static void showNoteScreen() {
        mode = MODE_NOTE;
    }

    /** The heroes: the non-null entries of roles, read anew each call (loading a slot replaces roles). */
    public game.data.BattleRole[] getRoleArray() {
        int n = 0;
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] != null) {
                n++;
            }
        }
        game.data.BattleRole[] heroes = new game.data.BattleRole[n];
        n = 0;
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] != null) {
                heroes[n++] = roles[i];
            }
        }
        return heroes;
    }

    /** Plays a song, looping, and remembers it. */
    public static void setMessage(String path) {
        lastMessage = path;
        MidiPlayer.getInstance().play(path, -1);
    }

    /** The song last given to setMessage. */
    public static String getLastMessage() {
        return lastMessage;
    }

    /** Sets the music volume; coming up from 0 the remembered song starts again. */
    public static void setVolume(int v) {
        boolean wasMuted = MidiPlayer.getInstance().getVolume() == 0;
        volume = v;
        MidiPlayer.getInstance().setVolume(v);
        if (wasMuted) {
            playSound(lastMessage);
        }
    }

    public static void playSound(String song) {
        MidiPlayer.getInstance().play(song, -1);
    }

    /** The script at url for handler h, in the entity already running it if there is one. */
    public static script.Animator openScript(String url, script.CommandHandler h) {
        return script.ScriptManager.getInstance().spawnOrReuse(url, h);
    }

    /** Stops every script but keep (callers pass null: all), before a load or leaving the game. */
    public static void clearScript(script.Animator keep) {
        for (int i = 0; i < script.ScriptManager.entities.length; i++) {
            if (script.ScriptManager.entities[i] != keep) {
                script.ScriptManager.entities[i] = null;
                script.ScriptManager.entityUsed[i] = false;
            }
        }
        script.ScriptCallHandler.callStack.removeAllElements();
        currentScript = null;
    }

    /** True after a closing transition has covered the screen, until the opening one starts. */
    public static void setFlashBackground(boolean b) {
        flashBackground = b;
    }
}
