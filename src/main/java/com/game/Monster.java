/*
 * Drives a roaming map enemy that idles, walks in random bursts, chases the first role when close,
 * and draws itself over a shadow. update is the per-tick step: it may steer toward
 * GameData.roles[0], moves one speed step in moveDir unless a probe box hits a given rect, and
 * advances the walk animation. pickDirection is a small timer machine, and every path into it
 * shares the timer, duration, stepCount and stepsTaken fields. moveDir 1 to 4 means up, down, left
 * and right, and 0 means standing.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class Monster implements Drawable {
    public int posX;
    public int posY;
    public int animRow;
    public int animFrame;
    public int spotId;
    public int hitX;
    public int hitY;
    public int hitW;
    public int hitH;
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    public Sprite sprite;
    private byte moveDir;
    private byte lastPick;
    private int stepCount;
    private int stepsTaken;
    private boolean blocked;
    public boolean active;
    byte typeId;
    private byte speed = 5;
    private boolean chasing;
    private int timer;
    private int duration;

    /**
     * The sprite is copied from the last GameData.monsters entry with a matching typeId, because
     * the loop does not stop at the first match. If no entry matches, the sprite is loaded from
     * /spx/n<typeId>. The hit box set here is replaced by posX-10, posY-10 on the first update.
     */
    public Monster(int spotId, int typeId, int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
        this.spotId = spotId;
        this.hitX = posX - 2;
        this.hitY = posY - 5;
        this.hitW = 18;
        this.hitH = 15;
        this.typeId = (byte)typeId;
        this.pickDirection();
        this.active = true;

        int i;
        for(i = 0; i < GameData.monsters.length; ++i) {
            if (GameData.monsters[i].typeId == typeId) {
                this.sprite = new Sprite(GameData.monsters[i].sprite);
            }
        }

        if (this.sprite == null) {
            this.sprite = new Sprite(new StringBuffer("/spx/n").append(typeId).append(".sprite").toString(), new StringBuffer("/spx/n").append(typeId).append(".png").toString());
        }
    }

    public final void update(Rect[] rects) {
        int i;
        Rect neighbor;
        if (this.isNearPlayer()) {
            // The vertical checks run after the horizontal ones and overwrite moveDir, so when the
            // player is off on both axes the monster closes the vertical gap first. If both gaps
            // are within speed, moveDir is left as it was.
            if (this.posX < GameData.roles[0].posX - this.speed) {
                this.moveDir = 4;
            } else if (this.posX > GameData.roles[0].posX + this.speed) {
                this.moveDir = 3;
            }

            if (this.posY < GameData.roles[0].posY - this.speed) {
                this.moveDir = 2;
            } else if (this.posY > GameData.roles[0].posY + this.speed) {
                this.moveDir = 1;
            }

            this.chasing = true;
        } else if (this.chasing) {
            // Leaving chase range resets the walk state, so pickDirection starts a fresh idle
            // period with moveDir 0 instead of keeping the chase direction.
            this.timer = 0;
            this.stepsTaken = 0;
            this.pickDirection();
            this.chasing = false;
        }

        switch (this.moveDir) {
            case 1:
                if (this.animRow != 3) {
                    this.setAnimRow(3);
                }

                // The probe is the hit box moved one step up. blocked ends true only if some rect
                // intersects it, and an empty rects array leaves its previous value. While the
                // monster is near the player, it takes the step even when blocked. The other three
                // directions work the same way.
                neighbor = new Rect(this.hitX, this.hitY - this.speed, this.hitW, this.hitH);

                for(i = 0; i < rects.length; ++i) {
                    if (Rect.intersects(rects[i], neighbor)) {
                        this.blocked = true;
                        break;
                    }

                    this.blocked = false;
                }

                if (!this.blocked || this.isNearPlayer()) {
                    this.posY -= this.speed;
                }

                ++this.stepsTaken;
                // After stepCount steps, pickDirection runs with timer 0, which stops the monster
                // and starts a new idle wait.
                if (this.stepsTaken == this.stepCount) {
                    this.pickDirection();
                }
                break;
            case 2:
                if (this.animRow != 1) {
                    this.setAnimRow(1);
                }

                neighbor = new Rect(this.hitX, this.hitY + this.speed, this.hitW, this.hitH);

                for(i = 0; i < rects.length; ++i) {
                    if (Rect.intersects(rects[i], neighbor)) {
                        this.blocked = true;
                        break;
                    }

                    this.blocked = false;
                }

                if (!this.blocked || this.isNearPlayer()) {
                    this.posY += this.speed;
                }

                ++this.stepsTaken;
                if (this.stepsTaken == this.stepCount) {
                    this.pickDirection();
                }
                break;
            case 3:
                if (this.animRow != 5) {
                    this.setAnimRow(5);
                }

                neighbor = new Rect(this.hitX - this.speed, this.hitY, this.hitW, this.hitH);

                for(i = 0; i < rects.length; ++i) {
                    if (Rect.intersects(rects[i], neighbor)) {
                        this.blocked = true;
                        break;
                    }

                    this.blocked = false;
                }

                if (!this.blocked || this.isNearPlayer()) {
                    this.posX -= this.speed;
                }

                ++this.stepsTaken;
                if (this.stepsTaken == this.stepCount) {
                    this.pickDirection();
                }
                break;
            case 4:
                if (this.animRow != 7) {
                    this.setAnimRow(7);
                }

                neighbor = new Rect(this.hitX + this.speed, this.hitY, this.hitW, this.hitH);

                for(i = 0; i < rects.length; ++i) {
                    if (Rect.intersects(rects[i], neighbor)) {
                        this.blocked = true;
                        break;
                    }

                    this.blocked = false;
                }

                if (!this.blocked || this.isNearPlayer()) {
                    this.posX += this.speed;
                }

                ++this.stepsTaken;
                if (this.stepsTaken == this.stepCount) {
                    this.pickDirection();
                }
                break;
            case 0:
                // Switch the walking row to the matching standing row
                switch (this.animRow) {
                    case 1:
                        this.setAnimRow(0);
                        break;
                    case 3:
                        this.setAnimRow(2);
                        break;
                    case 5:
                        this.setAnimRow(4);
                        break;
                    case 7:
                        this.setAnimRow(6);
                }

                this.pickDirection();
        }

        // The hit box follows the position on every update, while hitW and hitH stay 18 by 15.
        this.hitX = this.posX - 10;
        this.hitY = this.posY - 10;
        // Frames advance only while moving. With 4 frames, animFrame cycles 0, 1, 2, 3, 0.
        if (this.moveDir != 0) {
            this.sprite.setAction(this.animRow);
            this.sprite.setFrame(this.animFrame);
            this.animFrame = (this.animFrame + 1) % this.sprite.getFrameCount();
        }

    }

    /**
     * Nothing is drawn when the monster is inactive or when its sprite box, with its bottom at
     * posY, misses the screen-sized camera rect. The shadow sits 10 pixels left of and 5 pixels
     * above the foot point.
     */
    public final void draw(Graphics graphics, int camX, int camY) {
        if (GraphicsUtil.rectsIntersect(this.posX, this.posY - this.sprite.getHeight(), this.sprite.getWidth(), this.sprite.getHeight(), camX, camY, GameData.screenWidth, GameData.screenHeight) && this.active) {
            graphics.drawImage(GameScreen.shadowImage, this.posX - 10 - camX, this.posY - 5 - camY, 0);
            this.sprite.setAction(this.animRow);
            this.sprite.setFrame(this.animFrame);
            this.sprite.setPosition(this.posX - camX, this.posY - camY);
            this.sprite.paint(graphics);
            this.sprite.nextFrame();
        }
    }

    public final boolean inView(int camX, int camY) {
        return GraphicsUtil.rectsIntersect(this.posX, this.posY - this.sprite.getHeight(), this.sprite.getWidth(), this.sprite.getHeight(), camX, camY, GameData.screenWidth, GameData.screenHeight);
    }

    /**
     * Tests an 80 by 80 square centered on the first role against a boxW by boxH box centered on
     * the monster.
     */
    public final boolean isNearPlayer() {
        return GraphicsUtil.rectsIntersect(GameData.roles[0].posX - 40, GameData.roles[0].posY - 40, 80, 80, this.posX - this.boxW / 2, this.posY - this.boxH / 2, this.boxW, this.boxH);
    }

    /**
     * With timer 0 the monster stops and waits duration ticks. Because + binds before <<, a
     * nextRandom(5) result of 2 gives (2+1)<<2 = 12. Each later call counts one tick, and at
     * duration the method sets moveDir to nextRandom(4)+1 and stepCount to nextRandom(9)+1.
     */
    private void pickDirection() {
        if (this.timer == 0) {
            this.moveDir = 0;
            this.duration = GraphicsUtil.nextRandom(5) + 1 << 2;
        }

        ++this.timer;
        if (this.timer == this.duration) {
            int dir;
            // Never pick the same direction twice in a row
            if ((dir = GraphicsUtil.nextRandom(4) + 1) == this.lastPick) {
                // On a repeat, the nested call sees timer already at duration and only bumps it
                // past that value; timer is then reset to 0. The monster therefore waits a whole
                // new idle period before trying again.
                this.pickDirection();
                this.timer = 0;
            } else {
                this.lastPick = (byte)dir;
                this.moveDir = (byte)dir;
                this.stepCount = GraphicsUtil.nextRandom(9) + 1;
                this.stepsTaken = 0;
                this.timer = 0;
            }
        }

    }

    /**
     * Restarting at frame 0 keeps a frame index from the previous row from carrying into the new
     * one.
     */
    private void setAnimRow(int row) {
        this.animRow = row;
        this.animFrame = 0;
    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }
}
