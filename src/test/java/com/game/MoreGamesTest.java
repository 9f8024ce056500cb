/*
 * Selects the third title-menu row and checks that the emulator logs a platform request for
 * GameData.platformUrl and that the MIDlet ends destroyed with its canvas cleared.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Job 2: "more games" asks the device to open the platform URL and quits. */
public class MoreGamesTest extends GameHarness {

    @Test
    public void moreGamesOpensThePlatformUrlAndQuits() throws Exception {
        List<String> messages = new ArrayList<>();
        // The listener goes in before any key press so the request's message cannot be logged
        // unseen.
        Message.addListener((level, title, text, thrown) -> messages.add(text));
        toTitleMenu();
        GameMIDlet midlet = (GameMIDlet) field(game, "midlet");
        press(DOWN, DOWN, FIRE);
        waitFor("the platform request", () -> !messages.isEmpty());
        assertEquals("MIDlet requests that the device handle the following URL: " + GameData.platformUrl, messages.get(0));
        assertNull(GameMIDlet.gameCanvas);
        assertTrue((Boolean) field(midlet, "destroyed"));
    }
}
