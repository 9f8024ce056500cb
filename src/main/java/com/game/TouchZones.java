/*
 * Maps a touch point in the bottom strip to a key code for one of four 60-pixel buttons, or -100
 * when no button is hit.
 */
package com.game;

public final class TouchZones {
    protected final int buttonAt(int px, int py) {
        int code = -100;
        if (inZone(px, py, 60, 280, 60, 40)) {
            code = 55;
        } else if (inZone(px, py, 120, 280, 60, 40)) {
            code = 57;
        } else if (inZone(px, py, 0, 280, 60, 40)) {
            code = -6;
        } else if (inZone(px, py, 180, 280, 60, 40)) {
            code = -7;
        }
        return code;
    }

    private static boolean inZone(int x, int y, int zx, int zy, int zw, int zh) {
        // The bounds are strict on both sides, so a point on a shared edge such as x 60 matches no
        // zone.
        return x > zx && x < zx + 60 && y > 280 && y < 320;
    }
}
