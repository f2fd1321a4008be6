/*
 * Drives the game through GameDriver key taps and frame steps, and reads private state by
 * reflection, to check paging, the status rows, equipping, item use, saving and loading, the task
 * shortcut, wrapped text and volume. The helpers chain: open() leaves the bar showing, page(n)
 * walks right n times and enters, closeFromPage() goes back out, and saveInSlot0() builds on
 * page(). A new driver and a new game are set up in start() before each test and stopped in
 * stop(). Several tests set static game state such as gold or the stores directly before tapping
 * keys.
 */
package game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.menu.InfoPanel;
import focus.NavNode;
import game.data.BattleRole;
import testutil.GameDriver;

/**
 * The in-game menu, opened on the map of a new game as a player opens it. Its bar: status, equipment,
 * skills, items, tasks, system; the system page's tabs: save, load, settings.
 */
public class GameMenuTest {

    private GameDriver d;

    @Before
    public void start() throws Exception {
        d = new GameDriver();
        d.newGame();
    }

    @After
    public void stop() throws Exception {
        d.stop();
    }

    private GameMenu menu() throws Exception {
        // gameMenu is private to GameMain, so it is read by reflection from the running game.
        return (GameMenu) GameDriver.field(GameMain.class, d.game, "gameMenu");
    }

    /** Opens the menu from the map and waits for its bar to slide in. */
    private void open() throws Exception {
        // The right soft key on the map opens the menu, and the tests expect mode 3 while it is
        // up.
        d.tap(GameDriver.RIGHT_SOFT);
        assertEquals(3, d.mode());
        d.frames(20);
    }

    /** From the bar: the page at position n. */
    private void page(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            d.tap(GameDriver.RIGHT);
        }
        d.tap(GameDriver.FIRE);
        // Menu states are one more than the bar position: page(0) expects state 1 and page(5), the
        // system page, expects state 6.
        assertEquals(n + 1, menu().getState());
    }

    /** Back on the bar, then the bar slides out to the map. */
    private void closeFromPage() throws Exception {
        // The first back press only returns to the bar (state 0). The second starts the slide out,
        // so mode 1 is checked only after twenty frames.
        d.tap(GameDriver.RIGHT_SOFT);
        assertEquals(0, menu().getState());
        d.tap(GameDriver.RIGHT_SOFT);
        d.frames(20);
        assertEquals(1, d.mode());
    }

    private String label(InfoPanel panel, int i, String name) throws Exception {
        // Rows of an InfoPanel are TextLabels with private text fields, and name picks one of
        // them, such as text or digitText.
        return (String) GameDriver.field(ui.TextLabel.class, panel.getItem(i), name);
    }

    /** Saves the game in slot 0 from the system page, then leaves it for the bar. */
    private void saveInSlot0() throws Exception {
        // The save tab comes first, so fire picks slot 0 at once. As in the load steps, the
        // confirm choice sits under cancel, hence down before the second fire.
        page(5);
        d.tap(GameDriver.FIRE);
        d.tap(GameDriver.DOWN);
        d.tap(GameDriver.FIRE);
        d.tap(GameDriver.RIGHT_SOFT);
    }

    @Test
    public void menuPagesThroughItsSixScreensAndCloses() throws Exception {
        // Each pass enters the page under the cursor, expects state n+1, backs out to state 0 and
        // moves right, so all six pages are visited in bar order.
        open();
        for (int n = 0; n < 6; n++) {
            d.tap(GameDriver.FIRE);
            assertEquals(n + 1, menu().getState());
            d.tap(GameDriver.RIGHT_SOFT);
            assertEquals(0, menu().getState());
            d.tap(GameDriver.RIGHT);
        }
        d.tap(GameDriver.RIGHT_SOFT);
        d.frames(20);
        assertEquals(1, d.mode());
    }

    @Test
    public void statusShowsEachHeroesRoleDbStats() throws Exception {
        open();
        page(0);
        // heroSlots holds the first hero's status rows: row 0 is the name, and rows 3, 4 and 6
        // hold the digit texts compared here.
        InfoPanel status = (InfoPanel) GameDriver.field(GameMenu.class, menu(), "heroSlots");
        assertEquals("卫道", label(status, 0, "text"));
        assertEquals("120/120", label(status, 3, "digitText"));
        assertEquals("30/30", label(status, 4, "digitText"));
        assertEquals("20", label(status, 6, "digitText"));
        // Every row has its box, the last one too (filled in the painter's colour).
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
        // The whole game is painted onto a 240 by 320 image. One pixel is then read 180 right and
        // 6 down from the last row's origin to see whether that row's box was drawn.
        d.game.paint(new KGame.Graphics(screen.getGraphics()));
        int[] rgb = new int[1];
        int last = status.size() - 1;
        screen.getRGB(rgb, 0, 1, status.getItem(last).getX() + 180, status.getItem(last).getY() + 6, 1, 1);
        // The mask drops the alpha byte that getRGB returns.
        assertEquals(0x2277A7, rgb[0] & 0xFFFFFF);
        // Right switches to the next hero and refills the same panel, so the same rows are read
        // again.
        d.tap(GameDriver.RIGHT);
        assertEquals("青萍", label(status, 0, "text"));
        assertEquals("90/90", label(status, 3, "digitText"));
        assertEquals("60/60", label(status, 4, "digitText"));
    }

    @Test
    public void equipAndUnequipChangeStatsAndBag() throws Exception {
        // One sword (equip 20) goes into the bag before the menu opens, so the equipment list has
        // a row for it.
        GameMain.equipStore.add(20, 1);
        BattleRole hero = d.game.getRoleArray()[0];
        open();
        page(1);
        // The weapon slot, then the sword (the row under "unequip").
        d.tap(GameDriver.FIRE);
        d.tap(GameDriver.DOWN);
        d.tap(GameDriver.FIRE);
        // Equipping moves the sword from the bag into slot 0 and raises attack from 20 to 25, as
        // the unequip below shows.
        assertEquals(20, hero.getEquippedIds()[0]);
        assertEquals(25, hero.getAttack());
        assertEquals(0, GameMain.equipStore.getCount(20));
        // Fire on the weapon slot again, then fire on the top row, which is unequip.
        d.tap(GameDriver.FIRE);
        d.tap(GameDriver.FIRE);
        // -1 marks an empty slot, and the sword's bag count goes back to 1.
        assertEquals(-1, hero.getEquippedIds()[0]);
        assertEquals(20, hero.getAttack());
        assertEquals(1, GameMain.equipStore.getCount(20));
    }

    @Test
    public void potionHealsTheChosenHero() throws Exception {
        // Two of item 1 go into the sorted store, and using one must leave one.
        GameMain.itemStore.addSorted(1, 2);
        BattleRole hero = d.game.getRoleArray()[1];
        // The second hero drops to 20 HP so the heal shows: 20 plus the 50 the potion restores
        // gives the 70 checked below.
        hero.setHp(20);
        open();
        // On the items page, fire picks the potion, down moves to the second hero (the one hurt
        // above), and fire uses it.
        page(3);
        d.tap(GameDriver.FIRE);
        d.tap(GameDriver.DOWN);
        d.tap(GameDriver.FIRE);
        assertEquals(70, hero.getHp());
        assertEquals(1, GameMain.itemStore.getSortedCount(1));
    }

    @Test
    public void key7ShowsTheTaskListAndBackReturnsToTheMap() throws Exception {
        // Key 7 on the map goes straight to the task page, state 5, which is checked without
        // stepping any frames.
        d.tap('7');
        assertEquals(3, d.mode());
        assertEquals(5, menu().getState());
        app.menu.MenuScreen list = (app.menu.MenuScreen) GameDriver.field(GameMenu.class, menu(), "activeList");
        // activeList must hold one child per task in the task manager, with the first titled like
        // task 0.
        assertEquals(GameMain.taskManager.taskCount(), list.childCount());
        assertEquals(GameMain.taskManager.findTask(0).getTitle(), list.getChild(0).getText());
        d.tap(GameDriver.RIGHT_SOFT);
        // Back from the shortcut returns to the map (mode 1) directly, not to the bar.
        assertEquals(1, d.mode());
    }

    @Test
    public void loadingASlotRestoresWhatWasSaved() throws Exception {
        // Every value the save should capture is set first: the first hero's HP, two of item 1, 77
        // gold and the task count. The hero object is kept to show later that loading builds new
        // roles.
        BattleRole hero = d.game.getRoleArray()[0];
        hero.setHp(60);
        GameMain.itemStore.addSorted(1, 2);
        BattleRole.gold = 77;
        int tasks = GameMain.taskManager.taskCount();
        open();
        saveInSlot0();
        // After saving, each saved value is changed: the party walks two tiles, the items and gold
        // are taken and task 5 is added. Each assertion after the load can then pass only if the
        // slot restored it.
        d.tap(GameDriver.RIGHT_SOFT);
        d.frames(20);
        d.walk(GameDriver.RIGHT, 2);
        GameMain.itemStore.subtractSorted(1, 2);
        BattleRole.gold = 5;
        quest.Task task = new quest.Task();
        task.setTaskId(5);
        GameMain.taskManager.putTask(task);
        open();
        page(5);
        // The load tab, slot 0, load (under cancel).
        d.tap(GameDriver.RIGHT);
        d.tap(GameDriver.FIRE);
        d.tap(GameDriver.DOWN);
        d.tap(GameDriver.FIRE);
        assertEquals(1, d.mode());
        // x 2 is where the party stood at saving, before the two-tile walk.
        assertEquals(2, d.hero().getTileX());
        assertEquals(2, GameMain.itemStore.getSortedCount(1));
        assertEquals(60, d.game.getRoleArray()[0].getHp());
        assertEquals(77, BattleRole.gold);
        assertEquals(tasks, GameMain.taskManager.taskCount());
        // Loading replaces the role objects, so the reference kept from before differs.
        assertTrue(hero != d.game.getRoleArray()[0]);
        // The map name and its music are restored with the rest.
        assertEquals("/music/town.mid", GameMain.getCurrentMusic());
        assertEquals("town", GameMain.mapName);
    }

    @Test
    public void aPartyOfTwoIsSavedAndLoaded() throws Exception {
        // A party of two, without the hero whose level heads the slot.
        d.game.roles[0] = null;
        open();
        saveInSlot0();
        // The bar is still on the system page: its load tab, slot 0, load.
        d.tap(GameDriver.FIRE);
        // After the load the role array is compacted: two roles, with the second hero's id at
        // index 0.
        d.tap(GameDriver.RIGHT);
        d.tap(GameDriver.FIRE);
        d.tap(GameDriver.DOWN);
        d.tap(GameDriver.FIRE);
        assertEquals(2, d.game.getRoleArray().length);
        assertEquals(BattleRole.heroIdB, d.game.roles[0].getRoleId());
    }

    @Test
    public void theTitleLoadsASlotSavedInTheGame() throws Exception {
        // The party saves at (4,2), so a load from the title can be told apart from a new game at
        // (2,2).
        d.walk(GameDriver.RIGHT, 2);
        open();
        saveInSlot0();
        // The bar is still on the system page. Its system tab: quit, leave.
        d.tap(GameDriver.FIRE);
        d.tap(GameDriver.RIGHT);
        d.tap(GameDriver.RIGHT);
        d.tap(GameDriver.UP);
        d.tap(GameDriver.FIRE);
        d.tap(GameDriver.DOWN);
        d.tap(GameDriver.FIRE);
        // Quitting ends in mode 0, with the title's private MenuScreen in state 1.
        assertEquals(0, d.mode());
        assertEquals(1, ((Integer) GameDriver.field(MenuScreen.class,
                GameDriver.field(GameMain.class, d.game, "title"), "state")).intValue());
        // Down and fire on the title open the slot list, and slot 0's hint is the map name saved
        // with it.
        d.tap(GameDriver.DOWN);
        d.tap(GameDriver.FIRE);
        app.menu.MenuScreen slots = (app.menu.MenuScreen) GameDriver.field(MenuScreen.class,
                GameDriver.field(GameMain.class, d.game, "title"), "menu");
        assertEquals("town", GameDriver.field(ui.Widget.class, slots.getChild(0), "hint"));
        // Fire on slot 0, down to load, fire: the game returns to the map at the saved tile.
        d.tap(GameDriver.FIRE);
        d.tap(GameDriver.DOWN);
        d.tap(GameDriver.FIRE);
        assertEquals(1, d.mode());
        assertEquals(4, d.hero().getTileX());
        assertEquals(2, d.hero().getTileY());
    }

    /** The pixels of text drawn by TextUtil.drawWrappedText, as the menu's pages draw descriptions. */
    private static int[] wrapped(String text) {
        // Draws at (10,10) with wrap width 180 on a fresh 240 by 320 image and returns every
        // pixel, so two texts can be compared by what they draw.
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
        TextUtil.drawWrappedText(new KGame.Graphics(img.getGraphics()), text, 10, 10, 180, 0);
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    @Test
    public void wrappedTextBreaksAtEveryLineBreakMarker() throws Exception {
        // Two markers in a row leave an empty line, and one at the very end draws nothing.
        assertArrayEquals(wrapped("ab/n /ncd"), wrapped("ab/n/ncd"));
        assertArrayEquals(wrapped("ab"), wrapped("ab/n"));
    }

    @Test
    public void volumeGoesDownToSilenceAndUpAgain() throws Exception {
        open();
        page(5);
        // Two rights reach the settings tab, and fire selects the volume control.
        d.tap(GameDriver.RIGHT);
        d.tap(GameDriver.RIGHT);
        d.tap(GameDriver.FIRE);
        d.tap(GameDriver.LEFT);
        // One left lowers the volume by one, from 50 to 49, in both GameMain.volume and the MIDI
        // player.
        assertEquals(49, GameMain.volume);
        assertEquals(49, MidiPlayer.getInstance().getVolume());
        // Left is held across sixty frames and then let go. The volume stops at 0 rather than
        // going below.
        d.key(GameDriver.LEFT, false);
        d.frames(60);
        d.key(GameDriver.LEFT, true);
        assertEquals(0, GameMain.volume);
        assertEquals(0, MidiPlayer.getInstance().getVolume());
        d.tap(GameDriver.RIGHT);
        d.tap(GameDriver.RIGHT);
        // Two rights from 0 give 2, so each step up adds one.
        assertEquals(2, MidiPlayer.getInstance().getVolume());
        // The town music stays current through silence and back.
        assertEquals("/music/town.mid", GameMain.getCurrentMusic());
    }
}
