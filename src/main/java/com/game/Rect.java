/*
 * Rectangle with a strict overlap test: touching edges don't count, e.g. x 0 width 10 against x 10
 * gives 10 < 10, false.
 */
package com.game;

public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
    }

    public static boolean intersects(Rect left, Rect right) {
        return left.x < right.x + right.width &&
                right.x < left.x + left.width &&
                left.y < right.y + right.height &&
                right.y < left.y + left.height;
    }
}
