/*
 * Holds the stats that battle participants and map figures share, in public fields that other code
 * reads and writes directly. Subclasses supply the attack value, the animation check and whether a
 * reflect applies.
 */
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
    public int reflectChance;
    public int reflectPercent;
    public int skillMultiplier;
    public int stunTurns;
    public boolean drunk;
    public Sprite sprite;

    public abstract int getAttack();

    public abstract boolean isAnimationDone();

    /**
     * Forwards the pose to the sprite, so sprite must be set first or this throws
     * NullPointerException.
     */
    public final void setPose(int pose) {
        this.sprite.setAction(pose);
    }

    public abstract boolean canReflect();
}
