/*
 * Walks the title menu's exit path, with the MIDlet's destroyed flag read by reflection at each
 * step. Answering no returns to the menu, and confirming leads to the publisher page (state 7).
 * Only the right soft key on that page destroys the MIDlet.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: 退出 asks first (no goes back to the menu), then quits the MIDlet. */
public class ExitTest extends GameHarness {

    @Test
    public void exitAsksThenQuits() throws Exception {
        toTitleMenu();
        GameMIDlet midlet = (GameMIDlet) field(game, "midlet");
        press(UP, FIRE);
        assertEquals("the exit question", 6, titleState());
        press(RIGHT_SOFT);
        assertEquals("no: back to the menu", 1, titleState());
        assertFalse((Boolean) field(midlet, "destroyed"));
        // Up to this point nothing has quit, even after the prompt was opened and refused once.
        press(FIRE, FIRE);
        assertEquals(7, titleState());
        assertFalse((Boolean) field(midlet, "destroyed"));
        press(RIGHT_SOFT);
        assertTrue((Boolean) field(midlet, "destroyed"));
    }
}
