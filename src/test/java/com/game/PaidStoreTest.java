/*
 * Opens the paid store from the map, walks one offer through its SMS form answered with OK and
 * another backed out of, then checks that gold, level and both inventory rows match the values
 * taken at the start.
 */
package com.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import unnamed.ServiceForm;

/** Job 14: the paid store (right soft on the map): offers, SMS form answered unpaid, detail and result pages. */
public class PaidStoreTest extends GameHarness {

    /**
     * The store keeps its page index in shopCatalog.gold: 0 is the offers list, 1 the detail page,
     * 2 the result page.
     */
    private static int page() {
        return GameScreen.shopCatalog.gold;
    }

    @Test
    public void unpaidOffersGrantNothing() throws Exception {
        newGame();
        Role hero = GameData.roles[0];
        int gold = hero.gold, level = hero.level;
        // Rows are cloned so later changes to the live arrays cannot alter the snapshot.
        byte[][] bag = {hero.inventory.slotIds[0].clone(), hero.inventory.slotIds[1].clone()};

        press(RIGHT_SOFT);
        assertEquals("the store", 12, GameScreen.screenState);
        assertEquals("the offers list", 0, page());
        draw();
        press(DOWN, DOWN, DOWN); // 防御套装
        press(FIRE);
        waitFor("the SMS form", () -> shown() instanceof ServiceForm);
        assertEquals("防御套装", shown().getTitle());
        // OK on the form returns to the game on the detail page, and the purchase still ends as a
        // failure.
        pressFormCommand(Command.OK);
        waitFor("the game again", () -> shown() == game);
        assertEquals("the detail page", 1, page());
        draw();
        press(FIRE);
        assertEquals("the result page", 2, page());
        assertFalse("操作失败", (Boolean) field(game, "purchaseSucceeded"));
        draw();
        press(FIRE, RIGHT_SOFT);
        assertEquals(0, page());

        press(UP, UP, UP); // 金钱购买, the form's back command
        press(FIRE);
        waitFor("the SMS form", () -> shown() instanceof ServiceForm);
        // BACK on the form skips the detail and result pages and leaves the offers list showing.
        pressFormCommand(Command.BACK);
        waitFor("the game again", () -> shown() == game);
        assertEquals(0, page());
        press(RIGHT_SOFT);
        assertEquals("back on the map", 6, GameScreen.screenState);

        assertEquals(gold, hero.gold);
        assertEquals(level, hero.level);
        assertArrayEquals(bag[0], hero.inventory.slotIds[0]);
        assertArrayEquals(bag[1], hero.inventory.slotIds[1]);
        assertSame(hero, GameData.roles[0]);
    }
}
