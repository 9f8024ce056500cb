package com.game;

public final class Point {
    public int x;
    public int y;

    public Point(int i, int j) {
        x = i;
        y = j;
    }
}
