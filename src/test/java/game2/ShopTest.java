package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import game.data.BattleRole;
import testutil.GameDriver;

/**
 * The shop of the map "town", event 4 at (8,12), as a player meets it: its counters come one after the other,
 * potions (physic.db 1, 2, 9-13 at 10, 20, 1, 1, 3, 1, 2 gold), then equipment (equip.db 20 at 50, 21 at 40),
 * then quest items (task.db 20 at 5). The party starts on (2,2).
 */
public class ShopTest {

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

    private ShopMenu shop() throws Exception {
        return (ShopMenu) GameDriver.field(GameMain.class, d.game, "shop");
    }

    private void walkToShop() throws Exception {
        d.walk(GameDriver.DOWN, 10);
        d.walk(GameDriver.RIGHT, 6);
    }

    /** In the shop's list: count of the current row up n times, then fire, yes, and fire on the message. */
    private void takeAndConfirm(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            d.tap(GameDriver.RIGHT);
        }
        d.tap(GameDriver.FIRE);
        d.tap(GameDriver.FIRE);
        d.tap(GameDriver.FIRE);
        assertNull(shop().dialog);
    }

    @Test
    public void steppingOnTheShopTileOpensItsMainMenu() throws Exception {
        walkToShop();
        assertEquals(8, d.hero().getTileX());
        assertEquals(12, d.hero().getTileY());
        assertEquals(5, d.mode());
        assertEquals(ShopMenu.M_MODE_MAIN, shop().mode);
        d.tap(GameDriver.FIRE);
        assertEquals(ShopMenu.M_MODE_LIST, shop().mode);
        assertEquals(7, shop().itemList.childCount());
        assertEquals("止血草", shop().itemList.getChild(0).getText());
    }

    @Test
    public void buyingTwoPotionsAndASwordTakesTheGoldOnConfirm() throws Exception {
        // The gold won fights would have paid.
        BattleRole.gold = 200;
        walkToShop();
        d.tap(GameDriver.FIRE);
        d.tap(GameDriver.RIGHT);
        d.tap(GameDriver.RIGHT);
        d.tap(GameDriver.FIRE);
        assertEquals(200, BattleRole.gold);
        d.tap(GameDriver.FIRE);
        assertEquals(180, BattleRole.gold);
        assertEquals(2, GameMain.itemStore.getSortedCount(1));
        d.tap(GameDriver.FIRE);
        // Back to the main menu, back to the map: the script opens the equipment counter.
        d.tap(GameDriver.RIGHT_SOFT);
        d.tap(GameDriver.RIGHT_SOFT);
        assertEquals(5, d.mode());
        d.tap(GameDriver.FIRE);
        assertEquals("青铜剑", shop().itemList.getChild(0).getText());
        takeAndConfirm(1);
        assertEquals(130, BattleRole.gold);
        assertEquals(1, GameMain.equipStore.getCount(20));
        // Out of the shop (the quest counter comes last), the menu's items page lists the potions.
        for (int i = 0; i < 3; i++) {
            d.tap(GameDriver.RIGHT_SOFT);
        }
        assertEquals(1, d.mode());
        d.tap(GameDriver.RIGHT_SOFT);
        d.frames(20);
        for (int i = 0; i < 3; i++) {
            d.tap(GameDriver.RIGHT);
        }
        d.tap(GameDriver.FIRE);
        app.menu.MenuScreen bag = (app.menu.MenuScreen) GameDriver.field(GameMenu.class,
                GameDriver.field(GameMain.class, d.game, "gameMenu"), "activeList");
        assertEquals("止血草", bag.getChild(0).getText());
    }

    @Test
    public void sellingAPotionBackPaysHalfItsPrice() throws Exception {
        BattleRole.gold = 200;
        walkToShop();
        d.tap(GameDriver.FIRE);
        takeAndConfirm(2);
        d.tap(GameDriver.RIGHT_SOFT);
        d.tap(GameDriver.DOWN);
        d.tap(GameDriver.FIRE);
        assertEquals(2, shop().mode);
        assertEquals("止血草", shop().itemList.getChild(0).getText());
        takeAndConfirm(1);
        assertEquals(185, BattleRole.gold);
        assertEquals(1, GameMain.itemStore.getSortedCount(1));
    }

    @Test
    public void withTooLittleGoldTheCountStaysAndNothingIsBought() throws Exception {
        BattleRole.gold = 15;
        walkToShop();
        d.tap(GameDriver.FIRE);
        d.tap(GameDriver.DOWN);
        // 20 for one of potion 2, and 9 of them (left from 0) cost 180.
        d.tap(GameDriver.RIGHT);
        d.tap(GameDriver.LEFT);
        d.tap(GameDriver.FIRE);
        assertNull(shop().dialog);
        assertEquals(15, BattleRole.gold);
        assertEquals(0, GameMain.itemStore.getSortedCount(2));
    }

    @Test
    public void aCounterWithNothingInItsPriceRangeOpensAnEmptyList() throws Exception {
        walkToShop();
        // As openShop(0, 1000, 2000) builds it: no potion costs that much.
        shop().loadItems(0, 1000, 2000);
        d.tap(GameDriver.FIRE);
        assertEquals(ShopMenu.M_MODE_LIST, shop().mode);
        assertEquals(0, shop().itemList.childCount());
        d.tap(GameDriver.FIRE);
        d.tap(GameDriver.RIGHT_SOFT);
        assertEquals(ShopMenu.M_MODE_MAIN, shop().mode);
    }

    @Test
    public void backLeavesEachCounterAndTheLastReturnsToTheMap() throws Exception {
        walkToShop();
        d.tap(GameDriver.FIRE);
        d.tap(GameDriver.RIGHT_SOFT);
        assertEquals(ShopMenu.M_MODE_MAIN, shop().mode);
        for (int i = 0; i < 3; i++) {
            assertEquals(5, d.mode());
            d.tap(GameDriver.RIGHT_SOFT);
        }
        assertEquals(1, d.mode());
        assertNull(shop().leftArrow1);
        d.walk(GameDriver.UP, 1);
        assertEquals(11, d.hero().getTileY());
    }
}
