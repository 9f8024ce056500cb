package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ServiceForm;

/** Job 20: only a paid licence opens the ending: loading (screenState 5, phase 3), then screenState 11, then the title. */
public class EndingTest extends GameHarness {

    @Test
    public void paidLicenceLeadsToTheEnding() throws Exception {
        toLicenceCheck();
        ((ServiceForm) shown()).answer(true); // the test's own paid answer: no player can give it
        waitFor("the map again", () -> shown() == game && GameScreen.screenState == 6);
        waitFor("the pass message", () -> GameScreen.subState == 6);
        assertTrue(String.join("", (String[]) field(DialogBox.class, "fullTexts")).startsWith("验证通过"));
        press(FIRE);
        waitFor("the ending's loading", () -> GameScreen.screenState == 5);
        // loadPhase 3 marks this load as the ending's rather than a map's.
        assertEquals(3, ((Number) field(GameScreen.class, "loadPhase")).intValue());
        waitFor("the ending", () -> GameScreen.screenState == 11);
        int[] pixel = new int[1];
        // One pixel at 120,160, the centre of the 240x320 frame, stands for the whole page.
        draw().getRGB(pixel, 0, 1, 120, 160, 1, 1);
        assertEquals("a black screen", 0xFF000000, pixel[0]);
        press(FIRE);
        waitFor("the title", () -> GameScreen.screenState == 4);
    }
}
