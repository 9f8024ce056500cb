/*
 * Combatant built on Actor that draws its sprite over a shadow or boss marker and answers simple
 * combat queries about attack, death, animation and reflection.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Actor {
    public byte spriteId;
    public byte skillId;
    public byte skillRate;
    public byte dropItem;
    public byte dropItemRate;
    public byte dropEquip1;
    public byte dropEquip1Rate;
    public byte dropEquip2;
    public byte stance;
    public byte dropEquip2Rate;
    public boolean special;
    public int pose;

    public Player2() {
        this.skillMultiplier = 1;
    }

    public final void render(Graphics graphics) {
        this.sprite.visible = true;
        // Actions 3, 4 and 5 get no underlay. Otherwise a normal unit gets a shadow anchored at
        // its bottom center (33 is BOTTOM | HCENTER), and a special unit gets the boss sprite 5
        // pixels above its position.
        if (this.sprite.getAction() != 3 && this.sprite.getAction() != 4 && this.sprite.getAction() != 5) {
            if (!this.special) {
                graphics.drawImage(GameScreen.shadowImage, this.posX, this.posY + 5, 33);
            } else {
                GameData.bossSprite.paint(graphics, this.posX, this.posY - 5);
                GameData.bossSprite.nextFrame();
            }
        }

        this.sprite.setPosition(this.posX, this.posY);
        if (this.pose == 37) {
            this.sprite.setPhase(2);
        }

        this.sprite.paint(graphics);
        this.sprite.nextFrame();
        // The drunk overlay is painted one sprite height above posY, at the top of the sprite.
        if (this.drunk) {
            GameData.statusSprite.setAction(0);
            GameData.statusSprite.paint(graphics, this.posX, this.posY - this.sprite.getHeight());
            GameData.statusSprite.nextFrame();
        }

    }

    public final int getAttack() {
        // Returns attackMin plus nextRandom(attackMax - attackMin). For example, with 10 and 20
        // that is 10 + nextRandom(10).
        return GraphicsUtil.nextRandom(this.attackMax - this.attackMin) + this.attackMin;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final boolean isDead() {
        // Only exactly 0 hp counts as dead.
        if (this.hp == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isAnimationDone() {
        // The animation counts as done once the frame index has moved one past lastFrame.
        if (this.sprite.getFrame() == this.sprite.lastFrame + 1) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean canReflect() {
        if (GraphicsUtil.chance(this.reflectChance)) {
            return true;
        } else {
            return false;
        }
    }
}
