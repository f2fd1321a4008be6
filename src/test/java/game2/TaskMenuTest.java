package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testutil.GameDriver;

/**
 * The task giver of the map "town", event 5 at (8,13), as a player meets him on a new game (the party
 * starts on (2,2)): his list has two tasks; one is shown, accepted, and then listed on the in-game menu's
 * task page.
 */
public class TaskMenuTest {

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

    private Object task(String name) throws Exception {
        return GameDriver.field(TaskMenuScreen.class, GameDriver.field(GameMain.class, d.game, "taskMenu"), name);
    }

    @Test
    public void theTaskGiverListsShowsAndAcceptsATaskThatTheMenuThenLists() throws Exception {
        d.walk(GameDriver.DOWN, 11);
        d.walk(GameDriver.RIGHT, 6);
        assertEquals(6, d.mode());
        app.menu.MenuScreen list = (app.menu.MenuScreen) task("taskList");
        assertEquals(2, list.childCount());
        assertEquals("收集狼牙", list.getChild(0).getText());
        d.tap(GameDriver.FIRE);
        assertEquals(2, ((Integer) task("state")).intValue());
        assertEquals("猎户老张", GameMain.taskManager.findTask(1).getNpcName());
        d.tap(GameDriver.LEFT_SOFT);
        assertEquals(1, d.mode());
        assertNotNull(GameMain.taskManager.findTask(1));
        d.tap('7');
        GameMenu menu = (GameMenu) GameDriver.field(GameMain.class, d.game, "gameMenu");
        assertEquals(5, menu.getState());
        app.menu.MenuScreen page = (app.menu.MenuScreen) GameDriver.field(GameMenu.class, menu, "activeList");
        assertEquals("收集狼牙", page.getChild(1).getText());
    }
}
