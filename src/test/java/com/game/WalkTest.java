/*
 * Moves the hero with single presses and timed holds, using placeHero to start each case from a
 * fixed point. It checks the hero's position, the camera, the NPC faced and the marker's
 * animation.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: arrows move the hero, walls and NPCs block, the camera follows, the marker bounces over the NPC faced. */
public class WalkTest extends GameHarness {

    @Test
    public void walkBlockFollowAndMark() throws Exception {
        newGame();
        Role hero = GameData.roles[0];
        press(RIGHT);
        int x = hero.posX;
        assertTrue("right moves east", x > 160);
        press(LEFT);
        assertTrue("left moves west", hero.posX < x);
        assertEquals(340, hero.posY);

        placeHero(240, 340, 1);
        int cameraY = GameData.map.getCameraY();
        hold(UP, 1500);
        assertTrue("the hero walked north", hero.posY < 200);
        assertTrue("the camera followed", GameData.map.getCameraY() < cameraY);
        int screenY = hero.posY - GameData.map.getCameraY();
        assertTrue("the hero stays mid-screen", screenY > 100 && screenY < 220);

        placeHero(110, 180, 1);
        hold(UP, 800);
        // In both blocking cases the hero stops 10 px below the bottom edge named in the message:
        // 128 gives 138, and 235 gives 245.
        assertEquals("the house wall (bottom y 128) stops him", 138, hero.posY);

        placeHero(200, 262, 1);
        hold(UP, 800);
        assertEquals("老黑's box (bottom y 235) stops him", 245, hero.posY);
        Npc hei = (Npc) field(game, "facingNpc");
        assertSame(GameData.npcs[4], hei);
        assertEquals(5, hei.spotId);
        Sprite marker = (Sprite) field(game, "markerSprite");
        // The frame is taken before the wait, so a change proves the marker is animating.
        int frame = marker.getFrame();
        waitFor("the marker to bounce", () -> marker.getFrame() != frame);
        press(RIGHT);
        assertNotEquals("a step away drops the marker", hei, field(game, "facingNpc"));
    }
}
