package com.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules under job 11: GameScreen.save then load, and TileMap.serialize then deserialize, give back the same state. */
public class SaveRoundTripTest extends GameHarness {

    @Test
    public void saveThenLoadGivesBackTheSameState() throws Exception {
        newGame();
        GameScreen.addItem(1);
        GameScreen.addItem(1);
        GameScreen.addMoney(1000);
        GameData.map.removeEntry(1, 3); // the chest's spot and figure gone, as scripts do
        GameScreen.removeNpc(3);
        GameData.map.setEntryText(1, 1, 4); // the elder talks from another section
        GameScreen.addRole(2, 1000, 0);
        GameScreen.joinParty(2);
        GameScreen.addConsumable(2);
        GameScreen.addEquipment(6);
        GameScreen.addSkill(1, 7);
        GameScreen.setSlot(5, 6, (byte) 7, (byte) 1);
        GameScreen.setBonusMode((byte) 1);
        GameScreen.setNpcEnabled((byte) 5, (byte) 1);
        GameData.prestige = 33;
        GameData.achievement = 44;
        GameScreen.resumeEntry = 2;
        GameData.roles[1].weaponId = 15;
        GameData.roles[1].recalcEquipStats();
        placeHero(120, 300, 2);
        // Camera and scriptEntry are set the way a load leaves them, so the bytes saved after the
        // load can match these.
        GameData.map.setCamera(0, 0); // on the hero, as after a load
        GameScreen.scriptEntry = 0; // the entry of the stage script, as after a load

        byte[] map = GameData.map.serialize();
        byte[] saved = GameScreen.save(GameData.roles);
        // Everything is changed after saving, so equal bytes later show that the load restored it.
        placeHero(40, 40, 1); // then change what was saved
        GameData.roles[0].gold = 0;
        GameData.roles[0].inventory.removeFromBag(1);
        GameScreen.leaveParty(2);
        GameScreen.clearSlots();
        GameScreen.setBonusMode((byte) 0);
        GameData.prestige = GameData.achievement = 0;
        GameScreen.resumeEntry = 9;
        GameData.map.setEntryText(1, 1, 99);

        press(LEFT_SOFT); // with the field menu open the game thread leaves the roles alone, as when the menu loads
        GameData.map.deserialize(map);
        GameScreen.loadingSave = true;
        GameScreen.load(saved);
        waitFor("the loaded stage", () -> GameScreen.screenState == 6 && GameScreen.controlMode == 1 && GameScreen.subState == 1);
        // Byte equality compares the whole serialized state, not single fields.
        assertArrayEquals("the map's spots", map, GameData.map.serialize());
        assertArrayEquals("the game", saved, GameScreen.save(GameData.roles));
        assertNull("the chest stays gone", GameData.map.talkSpotAt(268, 320, 24, 13));
        // The section is 4, as set before saving, not the 99 set afterwards.
        assertEquals("4", GameData.map.talkSpotAt(86, 190, 20, 13).labels[0]);
    }
}
