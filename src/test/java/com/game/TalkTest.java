/*
 * Checks dialogue and the chest on a game created by newGameOnce. The first test talks to the
 * elder twice: once taking the 是的 branch and once, with DOWN, the 不是 branch, reading the bubble's
 * name, lines and portrait fields at each step. The second test opens the chest, checks gold and
 * item counts, then shows that a second FIRE runs nothing and that the chest's talk spot is gone.
 * count and bubbleName wrap checked exceptions so they can be used inside waitFor lambdas.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: talking to the elder (bubbles with portraits, typed text, OK advances, a menu picks a branch); the chest gives once. */
public class TalkTest extends GameHarness {
    @Test
    public void elderTalksAndTheMenuPicksABranch() throws Exception {
        newGameOnce();
        placeHero(96, 215, 1);
        press(FIRE);
        waitFor("the elder's bubble", () -> GameScreen.subState == 2);
        assertEquals("村长", field(GameScreen.dialogBox, "name"));
        assertEquals("年轻人，你是来长安城找酒喝的吗？", String.join("", (String[]) field(DialogBox.class, "lines")));
        assertNotNull("portrait /p5.png", field(GameScreen.dialogBox, "headImage"));
        // The snapshot lets the wait see count grow, so the next FIRE arrives while the text is
        // still typing; the assertion expects that press to leave subState at 2.
        int typed = count();
        waitFor("the text to type on", () -> count() > typed);
        press(FIRE);
        assertEquals("the first OK only hurries the typing", 2, GameScreen.subState);
        press(FIRE);
        waitFor("the menu", () -> GameScreen.subState == 10);
        press(FIRE);
        waitFor("the 是的 branch", () -> GameScreen.subState == 2);
        assertTrue(bubbleText().startsWith("哈哈"));
        press(FIRE, FIRE);
        waitFor("the hero's answer", () -> "萧远".equals(bubbleName()));
        assertTrue("the hero's portrait is /p1.sprite", (Boolean) field(GameScreen.dialogBox, "hasSprite"));
        playUntilControl();

        // The second talk needs two FIREs to reach the menu, as the first talk did; DOWN then
        // picks the menu's second row.
        press(FIRE);
        waitFor("the elder's bubble again", () -> GameScreen.subState == 2);
        press(FIRE, FIRE);
        waitFor("the menu again", () -> GameScreen.subState == 10);
        press(DOWN, FIRE);
        waitFor("the 不是 branch", () -> GameScreen.subState == 2);
        assertTrue(bubbleText().startsWith("那就四处走走吧"));
        playUntilControl();
    }

    @Test
    public void chestGivesItsGoodsOnce() throws Exception {
        newGameOnce();
        Inventory bag = GameData.roles[0].inventory;
        int gold = GameData.roles[0].gold;
        // From this spot, facing direction 4, the chest is in reach; opening it adds 1000 gold,
        // three of category 0 id 1, and one each of category 0 id 3 and category 1 id 5.
        placeHero(258, 328, 4);
        press(FIRE);
        waitFor("the chest's message", () -> GameScreen.subState == 6);
        playUntilControl();
        assertEquals(gold + 1000, GameData.roles[0].gold);
        assertEquals(3, countOf(bag, 0, 1));
        assertEquals(1, countOf(bag, 0, 3));
        assertEquals(1, countOf(bag, 1, 5));

        // The 300 ms sleep gives a second run time to start. subState 1 and unchanged totals
        // afterwards show that none did.
        press(FIRE);
        sleep(300);
        assertEquals("the chest is gone: nothing runs", 1, GameScreen.subState);
        assertEquals(gold + 1000, GameData.roles[0].gold);
        assertEquals(3, countOf(bag, 0, 1));
        // Probing the hero's bounds widened by 4 px and getting null shows the chest's talk spot
        // was removed, not merely skipped.
        Rect box = GameData.roles[0].bounds();
        assertNull(GameData.map.talkSpotAt(box.x, box.y, box.width + 4, box.height));
    }

    /**
     * Scans one category's slots and returns the count of the first slot holding id, or 0 when no
     * slot does.
     */
    private static int countOf(Inventory bag, int category, int id) {
        for (int i = 0; i < bag.slotIds[category].length; i++) {
            if (bag.slotIds[category][i] == id) {
                return bag.counts[category][i];
            }
        }
        return 0;
    }

    private static int count() {
        try {
            return (Integer) field(GameScreen.dialogBox, "count");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String bubbleName() {
        try {
            return (String) field(GameScreen.dialogBox, "name");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String bubbleText() throws Exception {
        return String.join("", (String[]) field(DialogBox.class, "lines"));
    }
}
