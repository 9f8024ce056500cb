/*
 * Taps points on the new game's map and checks subState and screenState after each; at y 300 the
 * tap's x picks the zone. tap presses and releases on the UI thread with 150 ms pauses, so each
 * event is handled before the next one arrives.
 */
package com.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 19: a tap on the bottom strip acts as the key of its zone: left soft | 7 | 9 | right soft. */
public class TouchTest extends GameHarness {

    @Test
    public void bottomStripZonesActAsKeys() throws Exception {
        newGame();
        tap(120, 150);
        assertEquals("a tap above the strip does nothing", 1, GameScreen.subState);
        assertEquals(6, GameScreen.screenState);

        tap(90, 300);
        assertEquals("zone 2 = key 7: the world map", 16, GameScreen.subState);
        tap(90, 300);
        assertEquals(1, GameScreen.subState);

        tap(30, 300);
        assertEquals("zone 1 = left soft: the field menu", 3, GameScreen.subState);
        tap(210, 300);
        assertEquals("zone 4 = right soft closes it", 1, GameScreen.subState);

        tap(210, 300);
        // Right soft on the plain map opens screenState 12, and a second tap returns to 6 with the
        // hero still at his start.
        assertEquals("right soft on the map: the store", 12, GameScreen.screenState);
        tap(210, 300);
        assertEquals(6, GameScreen.screenState);
        assertEquals(160, GameData.roles[0].posX);
        assertEquals(340, GameData.roles[0].posY);
    }

    private static void tap(int x, int y) {
        onUiThread(() -> game.pointerPressed(x, y));
        sleep(150);
        onUiThread(() -> game.pointerReleased(x, y));
        sleep(150);
    }
}
