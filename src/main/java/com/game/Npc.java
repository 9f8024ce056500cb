/*
 * Holds a placed non-player character with a sprite, a foot-anchored position and a small hit box,
 * and draws it only when it overlaps the camera.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class Npc implements Drawable {
    public int index;
    public int id;
    public int spotId;
    public int kind;
    public int posX;
    public int posY;
    public int hitX;
    public int hitY;
    public int hitW;
    public int hitH;
    public Sprite sprite;
    public boolean enabled;

    /**
     * Kind 30 always uses the h4 sprite. Other kinds copy the sprite of the last matching
     * GameData.npcs entry, or load /spx/n<kind> if none matches. Every NPC starts with enabled
     * false.
     */
    public Npc(int id, int kind, int posX, int posY, int spotId) {
        this.id = id;
        this.spotId = spotId;
        this.posX = posX;
        this.posY = posY;
        this.kind = kind;
        this.hitX = posX - 10;
        this.hitY = posY - 10;
        this.hitW = 20;
        this.hitH = 15;
        this.enabled = false;
        if (kind != 30) {
            int idx;
            for(idx = 0; idx < GameData.npcs.length; ++idx) {
                if (GameData.npcs[idx].kind == kind) {
                    this.sprite = new Sprite(GameData.npcs[idx].sprite);
                }
            }

            if (this.sprite == null) {
                this.sprite = new Sprite(new StringBuffer("/spx/n").append(kind).append(".sprite").toString(), new StringBuffer("/spx/n").append(kind).append(".png").toString());
            }
        } else {
            this.sprite = new Sprite("/spx/h4.sprite", "/spx/h4.png");
        }

    }

    public final void draw(Graphics graphics, int camX, int camY) {
        if (GraphicsUtil.rectsIntersect(this.posX, this.posY - this.sprite.getHeight(), this.sprite.getWidth(), this.sprite.getHeight(), camX, camY, GameData.screenWidth, GameData.screenHeight)) {
            // Only kinds below 43 get a ground shadow.
            if (this.kind < 43) {
                graphics.drawImage(GameScreen.shadowImage, this.posX - 10 - camX, this.posY - 5 - camY, 0);
            }

            this.sprite.setPosition(this.posX - camX, this.posY - camY);
            this.sprite.paint(graphics);
            this.sprite.nextFrame();
            // When enabled, gantImage is drawn 65 pixels above the foot point and 5 pixels to its
            // left.
            if (this.enabled) {
                graphics.drawImage(GameScreen.gantImage, this.posX - 5 - camX, this.posY - 65 - camY, 0);
            }

            // The hit box is refreshed only here, during a visible draw, so after move it lags
            // behind until the NPC is next drawn on screen.
            this.hitX = this.posX - 10;
            this.hitY = this.posY - 10;
        }
    }

    public final void move(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }
}
