/*
 * Walks the hero into the stele, then polls the game's fields every 20 ms while screenState stays
 * 6, recording each cutscene stage the first time it shows. A LinkedHashSet keeps the stages in
 * first-seen order, so the final string check fixes both which stages ran and their order. Bubbles
 * are answered with FIRE as they appear. After the cutscene, FIRE is pressed through the tutorial
 * battle until the map state returns. The elder's closing line and resumeEntry 2 confirm that the
 * story moved on.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Job 6: walking into the stele runs its cutscene (letterbox, bubbles, camera pan, portrait, the elder walks, tasks side
 * by side, chapter page, strip animation) and the tutorial battle against 野狼; after the win the story moves on.
 */
public class SteleTest extends GameHarness {

    @Test
    public void steleCutsceneAndTutorialBattle() throws Exception {
        newGame();
        Npc elder = GameData.npcs[0];
        assertEquals(1, elder.spotId);
        Set<String> seen = new LinkedHashSet<>();
        // UP is held until the script takes control (controlMode leaves 1), and only then
        // released, before the cutscene polling starts.
        onUiThread(() -> game.keyPressed(UP));
        waitFor("the stele's script", () -> GameScreen.controlMode != 1);
        onUiThread(() -> game.keyReleased(UP));
        // A single 60 s deadline covers the whole cutscene loop, and the failure message lists the
        // stages seen so far, showing where it stalled.
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.screenState == 6) {
            assertTrue("timed out in the cutscene, seen " + seen, System.currentTimeMillis() < end);
            if ((Boolean) field(game, "letterbox")) {
                seen.add("letterbox");
            }
            if ((Boolean) field(game, "portraitShown") && field(game, "portraitImage") != null) {
                seen.add("portrait");
            }
            // Only the exact row 240 counts here, so the elder passing through it between two
            // polls would go unrecorded.
            if (elder.posY == 240) {
                seen.add("elder walked down");
            }
            TextPage page = (TextPage) field(game, "textPage");
            switch (GameScreen.subState) {
                case 2:
                    seen.add("bubble " + field(GameScreen.dialogBox, "name"));
                    // FIRE is pressed on every poll that finds a bubble, but the set keeps one
                    // entry per speaker name, so repeated bubbles from the same speaker are
                    // recorded once.
                    press(FIRE);
                    break;
                case 7:
                    seen.add("camera pan");
                    break;
                case 11:
                    seen.add("tasks");
                    break;
                case 14:
                    // The chapter page counts only once its image is set, and its text becomes
                    // part of the entry, so the expected string also fixes the chapter title.
                    if (page.image != null) {
                        seen.add("chapter " + page.text);
                    }
                    break;
                case 17:
                    if (field(game, "animImage") != null) {
                        seen.add("strip animation");
                    }
                    break;
                default:
                    break;
            }
            sleep(20);
        }
        assertEquals("[letterbox, bubble 萧远, camera pan, portrait, bubble 村长, elder walked down, tasks, chapter 第一章  长安酒事, "
                + "strip animation]", seen.toString());
        // The elder starts at x 96 and the hero at 160. Equal distances mean, for example, elder
        // at 124 gives hero at 132.
        assertTrue("the elder went right 28 (+ a step)", elder.posX >= 96 + 28);
        assertEquals("the hero went left as far, side by side", elder.posX - 96, 160 - GameData.roles[0].posX);
        assertTrue("the letterbox is off for the battle", !(Boolean) field(game, "letterbox"));
        waitFor("the tutorial battle", () -> GameScreen.screenState == 7);
        assertEquals(1, GameData.enemies.length);
        assertEquals("野狼", GameData.enemies[0].name);
        // The battle gets its own 90 s deadline, and FIRE is pressed repeatedly until screenState
        // is back at 6.
        long until = System.currentTimeMillis() + 90000;
        while (GameScreen.screenState != 6) {
            assertTrue("timed out in the tutorial battle", System.currentTimeMillis() < until);
            press(FIRE);
        }
        waitFor("the elder after the win", () -> GameScreen.subState == 2);
        assertEquals("不错！去北门外看看吧。", String.join("", (String[]) field(DialogBox.class, "lines")));
        playUntilControl();
        assertEquals("the story moves on", 2, GameScreen.resumeEntry);
    }
}
