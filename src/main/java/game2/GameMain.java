package game2;

import KGame.GameCanvas;
import KGame.KApp;

/**
 * The game's MIDlet and hub: it owns the stores, the shared art and the screens, and drives them each frame.
 */
public class GameMain extends KApp implements script.CommandHandler, KGame.EventListener {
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
    public static String headerStoreName = "hdr";
    public static String rmsName = "slot";
    public static String roleSaveName = "";
    /** When the play-time count last started. */
    public static long gameTime;

    /** Music volume 0-100; musicOn true means sound is on (a loaded slot restores its volume). */
    public static int volume = 50;
    public static boolean musicOn = true;
    private static String currentMusic;

    /** The fight's loading step (it runs update() until past 20, then tick()), and whether it was won. */
    public int introStep;
    public boolean fightWon;
    /** Multipliers of a fight's experience and gold (a boss fight forces 1). */
    public static int expMultiple = 1;
    public static int moneyMultiple = 1;
    /** The running fight (the last one after it ends; null until the first fight). */
    private battle2.BattleManager battle;

    /** The canvas with the game loop. */
    public static GameLoop gameEngine;
    /** The script a running transition has paused, and true while the transition runs. */
    public static script.Animator currentScript;
    public static boolean transitionActive;
    private static boolean flashBackground;
    /** Runs the transition (drawn over everything); the timed message box; the start-up sequence (mode 7). */
    private static game.effect.SceneManager sceneManager = new game.effect.SceneManager();
    private ScrollText scrollText;
    private game.state.EventQueue startUp;
    private static final int MODE_START = 7;

    /** What update and paint drive: the title menu, or play on the map. */
    private static final int MODE_TITLE = 0;
    private static final int MODE_MAP = 1;
    private static final int MODE_NOTE = 2;
    /** The note screen (SMS pages, the level-limit dialog, the revive offer), over the map in mode 2. */
    public NoteScene noteMenu;
    /** The heroes' level limit (0: none); reloadSettings stores it and puts it in force. */
    public static int staticLevelLimit = game.data.BattleRole.levelLimit;
    /** The in-game menu over the map (made on its first opening, when the party exists). */
    private static final int MODE_MENU = 3;
    private GameMenu gameMenu;
    private static final int MODE_BATTLE = 4;
    /** The shop over the map; its animator is the map script it paused. */
    private static final int MODE_SHOP = 5;
    private ShopMenu shop;
    /** The task giver's list over the map; its navigator is the task giver's script. */
    private static final int MODE_TASK = 6;
    private TaskMenuScreen taskMenu;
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
    public static String loadMap() {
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
            GameFlags.setPaused(false);
            script.ScriptManager.getInstance().resume();
            MidiPlayer.getInstance().setVolume(0);
            setVolume(volume);
        }
    }

    protected void pauseApp() {
        GameFlags.setPaused(true);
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
        setVolume(volume);
        mapScene = new tilemap.MapScene(this);
        title = new MenuScreen(this, "/title.s");
        shop = new ShopMenu(this);
        taskMenu = new TaskMenuScreen();
        // The note screen's page view lists its map pages; an entry's id is the page the note script shows.
        noteMenu = new NoteScene(this, "/note.s");
        noteMenu.pageView = new app.menu.MenuScreen();
        noteMenu.pageView.setListener(noteMenu);
        ui.Animator pageFrame = new ui.Animator();
        pageFrame.setPainter(menuWindow, GameCanvas.getScreenWidth() / 2 - 15, 6, 210, 29);
        String[] pageNames = { "开通等级", "资费说明", "游戏帮助" };
        int[] pages = { 1, 6, 7 };
        for (int i = 0; i < pages.length; i++) {
            ui.ImageWidget page = new ui.ImageWidget();
            page.setText(pageNames[i]);
            page.setTint(0xFFFFF712, 0xFF749EDD);
            page.setId(pages[i]);
            page.setPosition(GameCanvas.getScreenWidth() / 2, 70 + 30 * i);
            page.setAnchors(17, 0);
            page.setAnimator(pageFrame);
            noteMenu.pageView.addChild(page);
        }
        noteMenu.pageView.relinkItems();
        // The level limit a paid send stored (setSendNoteCount) stays in force after a restart.
        KGame.SaveStream limit = new KGame.SaveStream();
        if (limit.open(LIMIT_STORE, 1)) {
            try {
                staticLevelLimit = limit.readInt();
                game.data.BattleRole.levelLimit = staticLevelLimit;
            } catch (java.io.IOException e) {
            }
        }
        scrollText = new ScrollText();
        // Before the title: a logo on white for 1.5 s, then an animation on black played five times.
        startUp = new game.state.EventQueue();
        startUp.addItem("/logo/logo.png", 1500, GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2);
        startUp.addMedia("/logo/star.sprite", "/logo/star.png", GameCanvas.getScreenWidth() / 2,
                GameCanvas.getScreenHeight() / 2, 5);
        startUp.setBackgroundColor(255, 255, 255);
        startUp.setBackgroundColor(0, 0, 0);
        startUp.setListener(this);
        mode = MODE_START;
    }

    /** The start-up sequence has ended (told again each frame until the mode changes): on to the title. */
    public void onEvent(int state, int type, int a, int b) {
        startUp.release();
        startUp = null;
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
        defaultFont = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
                javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);
    }

    /** One frame: the screen of the current mode, then the scripts. */
    public void update() {
        if (GameFlags.isPaused()) {
            return;
        }
        switch (mode) {
        case MODE_START:
            startUp.update();
            break;
        case MODE_TITLE:
            title.update();
            break;
        case MODE_MAP:
            if (mapLoader == null) {
                if (!transitionActive) {
                    // The menu opens with the keys that close it (left soft, right soft, 1); 7 opens its task
                    // page alone, which back then closes.
                    if (GameCanvas.isKeyPressed(0xC0104)) {
                        if (gameMenu == null) {
                            gameMenu = new GameMenu();
                        }
                        gameMenu.open();
                        if (GameCanvas.isKeyPressed(0x100)) {
                            gameMenu.closeOnBack = true;
                            gameMenu.openTasks();
                        }
                        mode = MODE_MENU;
                    } else if (GameCanvas.isKeyPressed(0x10)) {
                        // 3 opens the note screen's page view, whose own 3 closes it again.
                        noteMenu.reset();
                        mode = MODE_NOTE;
                    } else {
                        mapScene.update();
                    }
                }
            } else if (mapLoader.data != null) {
                mapName = mapLoader.data;
                mapLoader = null;
                mapScene.start();
            }
            break;
        case MODE_MENU:
            gameMenu.update();
            break;
        case MODE_NOTE:
            noteMenu.update();
            break;
        case MODE_TASK:
            taskMenu.update();
            break;
        case MODE_BATTLE:
            if (introStep <= 20) {
                battle.update();
            } else {
                battle.tick();
            }
            break;
        case MODE_SHOP:
            // The main menu, a box, or the list takes the keys; back leaves the list for the main menu, and the
            // main menu for the map (as its third entry does: ShopMenu only sets mode 3 for it).
            if (shop.mode == ShopMenu.M_MODE_MAIN && !GameCanvas.isKeyPressed(0x80000)) {
                shop.menuPanel.handleKeys();
            } else if (shop.mode == ShopMenu.M_MODE_MAIN) {
                shop.mode = ShopMenu.M_MODE_EXC;
            } else if (shop.dialog != null) {
                shop.dialog.handleKeys();
            } else if (GameCanvas.isKeyPressed(0x80000)) {
                shop.buildMenu();
            } else {
                shop.itemList.handleKeys();
            }
            if (GameCanvas.isReleased()) {
                shop.leftArrowActive = shop.leftArrow1;
                shop.rightArrowActive = shop.rightArrow1;
            }
            if (shop.mode == ShopMenu.M_MODE_EXC) {
                shop.reset();
                shop.animator.setRunning(true);
                exitToMap();
            }
            break;
        }
        // The timed message closes after its time and its script goes on.
        if (scrollText.active && System.currentTimeMillis() - scrollText.startTime > scrollText.duration) {
            scrollText.active = false;
            scrollText.source.setRunning(true);
        }
        sceneManager.update();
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
        case MODE_START:
            startUp.render(g);
            break;
        case MODE_TITLE:
            title.paint(g);
            break;
        case MODE_MAP:
            if (mapLoader == null) {
                mapScene.paint(g);
            }
            break;
        case MODE_MENU:
            if (gameMenu.getState() == 0) {
                mapScene.paint(g);
            }
            gameMenu.paint(g);
            break;
        case MODE_NOTE:
            mapScene.paint(g);
            noteMenu.paint(g);
            break;
        case MODE_TASK:
            taskMenu.render(g);
            break;
        case MODE_BATTLE:
            if (introStep > 20) {
                battle.draw(g);
            }
            break;
        case MODE_SHOP:
            if (shop.mode == ShopMenu.M_MODE_MAIN) {
                mapScene.paint(g);
                shop.menuPanel.paint(g);
            } else {
                shop.drawScreen(g);
            }
            break;
        }
        scrollText.paint(g);
        sceneManager.draw(g);
    }

    /** New game from the title: the party of three heroes, empty stores and no gold, then the first map. */
    public void onStart() {
        int[] ids = { game.data.BattleRole.heroIdA, game.data.BattleRole.heroIdB, game.data.BattleRole.heroIdC };
        roles = new game.data.BattleRole[3];
        for (int i = 0; i < roles.length; i++) {
            roles[i] = new game.data.BattleRole();
            roles[i].setupRole(ids[i]);
            roles[i].setSlot(i);
        }
        itemStore.clear();
        equipStore.clear();
        taskManager.reset();
        game.data.BattleRole.gold = 0;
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
            playMusic(run.popString());
        } else if (command.equals("transition")) {
            // transition(kind, width, height, type, speed, count, slideMode): kind 0 slide, 1 stripes, 2 bars;
            // the script waits until it ends.
            int slideMode = run.popInt();
            int count = run.popInt();
            int speed = run.popInt();
            int type = run.popInt();
            int h = run.popInt();
            int w = run.popInt();
            int kind = run.popInt();
            game.effect.BarScene s = kind == 0 ? new game.effect.SlideTransition()
                    : kind == 1 ? new game.effect.StripeScene() : new game.effect.BarScene();
            s.configure(w, h, type);
            s.setSpeed(speed);
            s.setCount(count);
            if (kind == 0) {
                ((game.effect.SlideTransition) s).setMode(slideMode);
            }
            sceneManager.setScene(s);
            sceneManager.setEnabled(true);
            currentScript = run;
            run.setRunning(false);
            transitionActive = true;
        } else if (command.equals("startScroll")) {
            // startScroll(text, seconds, dir): the script waits until the message closes.
            int dir = run.popInt();
            int seconds = run.popInt();
            scrollText.source = run;
            run.setRunning(false);
            scrollText.startScroll(run.popString(), seconds, dir);
        } else if (command.equals("randomFight")) {
            // randomFight(count, minId, maxId): enemies of role.db ids minId..maxId.
            int maxId = run.popInt();
            int minId = run.popInt();
            startFight(run).setupRandom(run.popInt(), minId, maxId);
        } else if (command.equals("presetFight")) {
            // presetFight(id1, place1, ..., idN, placeN, N, outcome): place -1 = by order; outcome 3 = no boss,
            // 1 = a loss goes on.
            int outcome = run.popInt();
            int[] ids = new int[run.popInt()];
            int[] places = new int[ids.length];
            for (int i = ids.length - 1; i >= 0; i--) {
                places[i] = run.popInt();
                ids[i] = run.popInt();
            }
            startFight(run).setupPreset(ids.length, ids, places);
            battle.setOutcome(outcome);
        } else if (command.equals("setMultiple")) {
            moneyMultiple = run.popInt();
            expMultiple = run.popInt();
        } else if (command.equals("getFightWon")) {
            run.pushBoolean(fightWon);
        } else if (command.equals("openShop")) {
            // openShop(category, min, max): ShopMenu.loadItems' catalogue; the script waits until the shop closes.
            int max = run.popInt();
            int min = run.popInt();
            shop.loadItems(run.popInt(), min, max);
            shop.buildMenu();
            shop.loadArrows();
            shop.animator = run;
            run.setRunning(false);
            mode = MODE_SHOP;
        } else if (command.equals("openTaskMenu")) {
            // openTaskMenu(script, id1, name1, ..., idN, nameN, N): the task giver's list; /script.s answers the
            // screen's choices in its procedure main (its commands go to the screen).
            String[] names = new String[run.popInt()];
            int[] ids = new int[names.length];
            for (int i = names.length - 1; i >= 0; i--) {
                names[i] = run.popString();
                ids[i] = run.popInt();
            }
            taskMenu.navigator = openScript("/" + run.popString() + ".s", taskMenu);
            taskMenu.initTaskList(ids, names);
            mode = MODE_TASK;
        } else if (command.equals("openNotePage")) {
            // openNotePage(page): the note screen's page 1, 6 or 7 straight from the map; back returns to the map.
            int page = run.popInt();
            if (page == 1) {
                noteMenu.enterPage1();
            } else if (page == 6) {
                noteMenu.enterPage6();
            } else {
                noteMenu.enterPage7();
            }
            mode = MODE_NOTE;
        }
    }

    /** Pauses script run and opens a fight over the map (the art is loaded before the first one). */
    private battle2.BattleManager startFight(script.Animator run) {
        if (battle == null) {
            battle2.BattleManager.loadImages();
            battle2.Enemy.loadSprites();
            game.data.BattleRole.loadImages();
        }
        run.setRunning(false);
        battle = new battle2.BattleManager();
        battle.setSnapshot(run);
        mode = MODE_BATTLE;
        return battle;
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
    public void exitToTitle() {
        mode = MODE_TITLE;
        title.enterMenu();
    }

    /** The record store that keeps the level limit. */
    private static final String LIMIT_STORE = "limit";

    /** Stores staticLevelLimit and makes it the heroes' level limit (BattleRole.levelLimit). */
    public static void reloadSettings() {
        KGame.SaveStream.delete(LIMIT_STORE);
        KGame.SaveStream save = new KGame.SaveStream();
        save.open(LIMIT_STORE, 6);
        try {
            save.writeInt(staticLevelLimit);
            save.close();
        } catch (java.io.IOException e) {
        }
        game.data.BattleRole.levelLimit = staticLevelLimit;
    }

    /** A screen (menu, battle, shop, task or note screen, or the title's load) closes: back to the map. */
    public static void exitToMap() {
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
    public static void playMusic(String path) {
        currentMusic = path;
        playSound(path);
    }

    /** The song last given to playMusic. */
    public static String getCurrentMusic() {
        return currentMusic;
    }

    /** Sets the music volume; coming up from 0 the remembered song starts again. */
    public static void setVolume(int v) {
        boolean wasMuted = MidiPlayer.getInstance().getVolume() == 0;
        volume = v;
        MidiPlayer.getInstance().setVolume(v);
        if (wasMuted) {
            playSound(currentMusic);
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
