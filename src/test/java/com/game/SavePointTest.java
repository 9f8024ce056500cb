/*
 * Sets party HP to 1 and MP to 0, heals through the save stone's menu, then saves through it and
 * reads the stored record back.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 12: the save stone's menu heals the whole party or saves the game. */
public class SavePointTest extends GameHarness {

    /**
     * Places the hero by the stone and talks: the first FIRE shows its message, the second opens
     * the menu.
     */
    private static void talkToSaveStone() {
        placeHero(52, 318, 1);
        press(FIRE);
        waitFor("the stone's message", () -> GameScreen.subState == 6);
        press(FIRE);
        waitFor("the save menu", () -> GameScreen.subState == 13);
    }

    @Test
    public void healsThePartyAndSaves() throws Exception {
        newGame();
        heiJoins();
        for (Role role : GameData.party) {
            role.hp = 1;
            role.mp = 0;
        }

        talkToSaveStone();
        press(DOWN, FIRE); // heal all
        assertEquals(1, GameScreen.subState);
        for (Role role : GameData.party) {
            assertEquals(role.maxHp, role.hp);
            assertEquals(role.maxMp, role.mp);
        }

        // No record exists yet, so the save below is what creates the store opened next.
        assertFalse(MenuScreen.hasRecord(GameData.recordStore, GameData.recordName));
        talkToSaveStone();
        press(FIRE); // save
        RecordStore rs = RecordStore.openRecordStore(GameData.recordName, false);
        // The first byte of record 2 holds the stage id.
        assertEquals("saved on stage 1", 1, rs.getRecord(2)[0]);
        rs.closeRecordStore();
        press(FIRE);
        assertEquals("the player walks again", 1, GameScreen.subState);
        assertTrue(GameScreen.controlMode == 1);
    }
}
