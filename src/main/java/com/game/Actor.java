package com.game;

public abstract class Actor {
    public byte roleId;
    public String name;
    public int posX;
    public int posY;
    public int level;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int exp;
    public int gold;
    public int prestige;
    public int prestigeChance;
    public int attackMin;
    public int attackMax;
    public int defense;
    public int damageBonus;
    public int critRate;
    public int critDamage;
    public int hitChance;
    public int reflectPercent;
    public int skillMultiplier;
    public int stunTurns;
    public boolean drunk;
    public Sprite sprite;

    public final int getAttack() {
        int damage;
        return damage = GraphicsUtil.nextRandom(this.attackMax - this.attackMin) + this.attackMin;
    }

    public final boolean isAnimationDone() {
        if (this.sprite.getFrame() == this.sprite.lastFrame + 1) {
            return true;
        }

        return false;
    }

    public final void setPose(int pose) {
        this.sprite.setAction(pose);
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public abstract boolean canReflect();
}
