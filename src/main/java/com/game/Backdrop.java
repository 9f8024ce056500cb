/*
 * Animates a fixed set of decorative flowers that drift upward and to the right. The constructor
 * gives each flower a random position and frame and loads one shared sprite. Each update call
 * moves every flower by a random step, respawns any flower that leaves the area, and picks a new
 * random frame for it from that sprite.
 */
package com.game;

import java.util.Random;

public final class Backdrop {
    int count = 10;
    /**
     * These arrays are sized from count when the object is built, so changing count later does not
     * resize them.
     */
    int[] flowerY = new int[this.count];
    int[] flowerX = new int[this.count];
    private int windX = 8;
    private int riseSpeed = 5;
    int[] flowerFrame = new int[this.count];
    private Random random = new Random();
    Sprite flowerSprite;

    public Backdrop() {
        this.initialize();
    }

    private void initialize() {
        int i;
        for(i = 0; i < this.flowerX.length; ++i) {
            this.flowerX[i] = -200 + Math.abs(this.random.nextInt() % 301);
        }

        for(i = 0; i < this.flowerY.length; ++i) {
            this.flowerY[i] = 100 + Math.abs(this.random.nextInt() % 141);
        }

        for(i = 0; i < this.count; ++i) {
            this.flowerFrame[i] = Math.abs(this.random.nextInt() % 4);
        }

        this.flowerSprite = new Sprite("/spx/hua.sprite", "/spx/hua.png");
        this.flowerSprite.setAction(0);
    }

    public final void update() {
        int i;
        for(i = 0; i < this.flowerY.length; ++i) {
            // With riseSpeed 5, abs(rand % 7) is 0..6, so the subtracted step is -1..5: a flower
            // usually rises up to 5 pixels and sometimes sinks by 1. A flower that passes the top
            // respawns at y 140..240.
            this.flowerY[i] -= -1 + Math.abs(this.random.nextInt() % (this.riseSpeed + 1 + 1));
            if (this.flowerY[i] < 0) {
                this.flowerY[i] = 140 + Math.abs(this.random.nextInt() % 101);
            }
        }

        for(i = 0; i < this.flowerX.length; ++i) {
            // With windX 8 the step is -1..8 pixels. A flower past x 320 respawns at x -200..100.
            this.flowerX[i] += -1 + Math.abs(this.random.nextInt() % (this.windX + 1 + 1));
            if (this.flowerX[i] > 320) {
                this.flowerX[i] = -200 + Math.abs(this.random.nextInt() % 301);
            }
        }

        for(i = 0; i < this.count; ++i) {
            this.flowerFrame[i] = Math.abs(this.random.nextInt() % this.flowerSprite.getFrameCount());
        }

    }
}
