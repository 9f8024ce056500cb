/*
 * Runs in name order on one shared game from newGameOnce. The first test opens the store with
 * right soft and goes through all six offers, answering each SMS form unpaid. It then checks that
 * gold, level and the bag rows are unchanged. The second test saves on stage 2, then twice walks
 * to the guard, refuses the licence and continues from the save.
 */
package com.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ServiceForm;

/** Rules under jobs 14 and 15: no store offer grants anything unpaid; the licence check refuses again after "continue". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingRulesTest extends GameHarness {

    /**
     * Waits for the SMS form and fires its OK command, which is the unpaid answer. It rethrows any
     * reflection failure unchecked, then waits until the game canvas is shown again.
     */
    private static void answerUnpaid() {
        waitFor("the SMS form", () -> shown() instanceof ServiceForm);
        try {
            pressFormCommand(Command.OK);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        waitFor("the game again", () -> shown() == game);
    }

    @Test
    public void a_noOfferGrantsAnythingUnpaid() throws Exception {
        newGameOnce();
        Role hero = GameData.roles[0];
        int gold = hero.gold, level = hero.level;
        // The rows are cloned so that the snapshot cannot change along with the live arrays;
        // compared uncloned, the assertions at the end would pass whatever happened.
        byte[][] rows = {hero.inventory.slotIds[0].clone(), hero.inventory.slotIds[1].clone(), hero.inventory.counts[0].clone()};
        press(RIGHT_SOFT);
        for (int offer = 0; offer < 6; offer++) {
            // The cursor must start at offer 0 and each DOWN must move it by exactly one row; a
            // drift fails here.
            assertEquals(offer, ShopCatalog.selected);
            press(FIRE);
            answerUnpaid();
            if (GameScreen.shopCatalog.gold == 1) {
                press(RIGHT_SOFT); // 防御套装's detail page back to the list
            }
            press(DOWN);
        }
        press(RIGHT_SOFT);
        assertEquals(6, GameScreen.screenState);
        assertEquals(gold, hero.gold);
        assertEquals(level, hero.level);
        assertArrayEquals(rows[0], hero.inventory.slotIds[0]);
        assertArrayEquals(rows[1], hero.inventory.slotIds[1]);
        assertArrayEquals(rows[2], hero.inventory.counts[0]);
    }

    @Test
    public void b_theLicenceCheckRefusesAgainAfterContinue() throws Exception {
        newGameOnce();
        walkToStageTwo();
        playUntilControl();
        openMenuPage(4);
        press(DOWN, FIRE, FIRE, RIGHT_SOFT, RIGHT_SOFT); // 存档 on stage 2
        // The second round shows that after "continue" from the save, the check refuses again
        // instead of letting the hero through.
        for (int round = 0; round < 2; round++) {
            placeHero(160, 40, 1);
            hold(UP, 600);
            for (int i = 0; i < 20 && !(shown() instanceof ServiceForm); i++) {
                press(FIRE);
            }
            answerUnpaid();
            waitFor("the title", () -> GameScreen.screenState == 4);
            // The unpaid answer leaves fullVersion false.
            assertFalse((Boolean) field(GameScreen.class, "fullVersion"));
            skipTitleIntro();
            press(FIRE); // 继续
            waitFor("stage 2 again", () -> GameScreen.screenState == 6 && GameScreen.controlMode == 1 && GameData.map.mapId == 2);
        }
    }
}
