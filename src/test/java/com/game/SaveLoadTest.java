/*
 * Sets up a game with the chest opened, 老黑 in the party and the hero placed, saves it from the
 * field menu, then twice scrambles the state and restores it, once through the menu's load and
 * once through the title's continue, checking the same saved values each time.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 11: save from the field menu; load from the menu and "continue" on the title restore the game. */
public class SaveLoadTest extends GameHarness {

    @Test
    public void menuSaveComesBackByMenuLoadAndByContinue() throws Exception {
        newGame();
        openChest();
        heiJoins();
        assertEquals(2, GameData.party.length);
        placeHero(120, 300, 2);

        // With a single one-byte record in the store the menu save reports failure; a second
        // record is added before the next save, which then succeeds.
        RecordStore store = RecordStore.openRecordStore(GameData.recordName, true); // a save cut short: one record of two
        store.addRecord(new byte[1], 0, 1);
        openMenuPage(4);
        press(DOWN, FIRE); // 存档
        assertEquals("存档失败！", field(GameScreen.uiTheme, "message"));
        press(FIRE, RIGHT_SOFT, RIGHT_SOFT);
        store.addRecord(new byte[1], 0, 1);
        store.closeRecordStore();

        openMenuPage(4);
        press(DOWN, FIRE); // 存档
        assertEquals("存档成功！", field(GameScreen.uiTheme, "message"));
        press(FIRE, RIGHT_SOFT, RIGHT_SOFT);

        scramble();
        openMenuPage(4);
        press(DOWN, DOWN, FIRE); // 读档
        waitFor("the saved game", () -> GameScreen.screenState == 6 && GameScreen.controlMode == 1 && GameScreen.subState == 1);
        assertSaved();

        scramble();
        openMenuPage(4);
        press(UP, FIRE, FIRE); // 返回主菜单 (the last row), confirm
        waitFor("the title", () -> GameScreen.screenState == 4);
        skipTitleIntro();
        assertEquals("the title offers 继续", 1, ((Number) field(field(game, "titleScreen"), "selectedItem")).intValue());
        press(FIRE);
        waitFor("the saved game", () -> GameScreen.screenState == 6 && GameScreen.controlMode == 1 && GameScreen.subState == 1);
        assertSaved();
    }

    /** Changes everything the save holds. */
    private static void scramble() {
        // Each line changes one value that assertSaved checks, so a passing check shows that value
        // was restored rather than left alone.
        placeHero(160, 100, 1);
        GameData.roles[0].gold = 5;
        GameData.roles[0].inventory.removeFromBag(1);
        GameScreen.leaveParty(2);
        GameScreen.resumeEntry = 9;
    }

    /**
     * Expects the state at save time: stage 1, hero at 120,300, two roles both in the party with
     * role 2 second, 1000 gold, three of the first bag item, id 5 first in the stash row and
     * resume entry 1.
     */
    private static void assertSaved() {
        assertEquals(1, GameData.map.mapId);
        assertEquals(120, GameData.roles[0].posX);
        assertEquals(300, GameData.roles[0].posY);
        assertEquals(2, GameData.roles.length);
        assertEquals(2, GameData.party.length);
        assertEquals(2, GameData.party[1].roleId);
        assertEquals(1000, GameData.roles[0].gold);
        assertEquals(3, GameData.roles[0].inventory.counts[0][0]);
        assertEquals(5, GameData.roles[0].inventory.slotIds[1][0]);
        assertEquals(1, GameScreen.resumeEntry);
        assertNull("the chest stays gone", GameData.map.talkSpotAt(268, 320, 24, 13));
    }
}
