package com.game;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Actor {
    public byte animId;
    public byte frameCount;
    public byte attackPhase;
    public byte attackStep;
    public byte hitCooldown;
    public byte jumpPhase;
    public byte lookDir;
    public int score;
    public int coins;
    public byte ammo;
    public byte weaponIndex;
    public byte stance;
    public byte hpBar;
    public boolean usesTexture;

    public Player2() {
        this.moveSpeed = 1;
    }

    public final void render(Graphics graphics) {
        this.animator.visible = true;
        if (this.animator.getAnim() != 3 && this.animator.getAnim() != 4 && this.animator.getAnim() != 5) {
            if (!this.usesTexture) {
                graphics.drawImage(GameScreen.shadowImage, this.posX, this.posY + 5, 33);
            } else {
                GameData.dustSprite.draw(graphics, this.posX, this.posY - 5);
                GameData.dustSprite.endDraw();
            }
        }

        this.animator.setPosition(this.posX, this.posY);
        if (this.pose == 37) {
            this.animator.setPhase(2);
        }

        this.animator.render(graphics);
        this.animator.endRender();
        if (this.showHpBar) {
            GameData.hpBarSprite.setAnimation(0);
            GameData.hpBarSprite.draw(graphics, this.posX, this.posY - this.animator.getHeight());
            GameData.hpBarSprite.endDraw();
        }

    }

    public final int rollValue() {
        int rollRange;
        return rollRange = GraphicsUtil.nextRandom(this.rollMax - this.rollMin) + this.rollMin;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final boolean isIdle() {
        Player2 self_ = this;
        if (self_.animState == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isOnFinalStep() {
        if (this.animator.getFrame() == this.animator.lastFrame + 1) {
            return true;
        } else {
            return false;
        }
    }

    public final void setAnim(int anim) {
        this.animator.setAnim(anim);
    }

    public final boolean hasPendingAction() {
        if (GraphicsUtil.chance(this.hitChance)) {
            return true;
        } else {
            return false;
        }
    }
}
