/*
 * Probes GameData.map with rectangles (x, y, width, height) through collide, collideFlying,
 * talkSpotAt and findTriggerEntry, expecting the spot ids and trigger labels of the map that
 * newGameOnce loads. The second test walks the hero onto the stele trigger and shows that it runs
 * again only after the hero steps off and back on.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import unnamed.TileMap;

/** Rules of map collision, talk spots and triggers on the shipped /map/1.map, and a trigger firing once per touch. */
public class TileMapTest extends GameHarness {

    @Test
    public void collisionTalkAndTriggerLookups() throws Exception {
        newGameOnce();
        TileMap map = GameData.map;
        assertEquals("inside the house", 104, map.collide(40, 100, 20, 13).id);
        assertNull("touching the house's east edge is no hit", map.collide(128, 100, 20, 13));
        assertEquals("老黑's spot blocks", 5, map.collide(190, 225, 20, 13).id);
        assertEquals("the stele trigger blocks too", 105, map.collide(150, 280, 10, 5).id);
        assertNull("walls do not block flying", map.collideFlying(40, 100, 20, 13));

        // y 231 is in reach and y 237 is not, which brackets how far below 老黑's spot a box can be
        // and still talk.
        assertEquals("facing up from under 老黑 (5 px margin)", 5, map.talkSpotAt(186, 231, 20, 13).id);
        assertNull("out of reach", map.talkSpotAt(186, 237, 20, 13));
        assertNull("a wall is not talkable", map.talkSpotAt(40, 100, 20, 13));
        assertNull("a trigger is not talkable", map.talkSpotAt(150, 280, 10, 5));

        assertEquals("28", map.findTriggerEntry(150, 280, 10, 5).labels[0]);
        assertEquals("2", map.findTriggerEntry(290, 5, 20, 13).labels[0]);
        assertNull("a wall is no trigger", map.findTriggerEntry(40, 100, 20, 13));
        assertNull("an NPC is no trigger", map.findTriggerEntry(190, 225, 20, 13));
    }

    @Test
    public void triggerFiresOncePerTouch() throws Exception {
        newGameOnce();
        // resumeEntry 2 selects the stele's later script, which shows only the inscription instead
        // of the cutscene.
        GameScreen.resumeEntry = 2;                   // after the tutorial: the stele only shows its inscription
        placeHero(160, 320, 1);
        hold(UP, 500);
        waitFor("the inscription", () -> GameScreen.subState == 6);
        playUntilControl();
        // Holding UP again while still on the trigger must not rerun it. Stepping DOWN ends the
        // touch, so the next UP fires it again.
        hold(UP, 400);
        assertEquals("still touching: no second run", 1, GameScreen.subState);
        assertEquals(1, GameScreen.controlMode);
        hold(DOWN, 200);
        hold(UP, 400);
        waitFor("the inscription after stepping back", () -> GameScreen.subState == 6);
        assertEquals("石碑：长安城，天下酒乡。", String.join("", (String[]) field(DialogBox.class, "fullTexts")));
        playUntilControl();
    }
}
