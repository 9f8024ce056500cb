/*
 * Models a party member. The constructor reads starting values from the /role<id>.bin resource,
 * then applies fixed skills, gear and level for each role. refresh, recalcBaseStats,
 * recalcEquipStats and levelUp then rebuild the derived combat stats on fields inherited from
 * Actor. recalcBaseStats must run before recalcEquipStats, because the attack range there is built
 * on levelAttack. draw switches between the field sprite and the battle sprite, and together with
 * levelUpSkills it writes shared state in GameScreen and BattleScreen. The per-role numbers sit in
 * if-chains on roleId 1 to 3 (1 to 4 in recalcBaseStats), and other ids keep the values read from
 * the file.
 */
package com.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Role extends Actor implements Drawable {
    /**
     * The sprite shown on the field map. The inherited sprite is drawn in battle instead (see
     * draw).
     */
    public Sprite roleSprite;
    public int baseAttack;
    public int nextLevelExp;
    private int levelAttack;
    public int energy;
    public int rage;
    public int mana;
    public int defendMultiplier;
    public int hate;
    public int currentSkill;
    public boolean acted;
    public int roundCounter;
    public int blockRate;
    public int drinkLevel;
    public int affinity;
    public boolean defending;
    public boolean inBattle;
    public boolean leftParty;
    public int effectTurns;
    public int effectLevel;
    public byte weaponId;
    public byte helmId;
    public byte armorId;
    public byte bootsId;
    public byte accessoryId;
    /**
     * Parallel arrays of ten slots holding the skill id, its level (raised by levelUpSkills up to
     * 3) and the experience toward the next level. Id 0 marks an empty slot.
     */
    public byte[] skillIds;
    public byte[] skillLevels;
    public short[] skillExp;
    public boolean visible;
    public boolean useFixedRange;
    Inventory inventory;
    public Sprite marker;
    public boolean attacking;
    /**
     * Holds the table entries for weaponId, helmId, armorId, bootsId and accessoryId, in that
     * order. recalcEquipStats rebuilds it and leaves null for an id of 0.
     */
    public Item2[] equipment;
    public int lastAttackTime;

    /**
     * These start as the values read from the role file; baseHp and baseMp are later recomputed
     * from level for roles 1 to 3.
     */
    private int baseHp;
    private int baseMp;
    private int baseDamageBonus;
    private int baseDefense;
    private int baseCritDamage;
    private byte baseCritRate;
    private byte baseBlockRate;
    public boolean useBattleSprite;
    public boolean idle;
    int animFrame;
    /**
     * bounds reuses this object, so no Rect is allocated per call.
     */
    private Rect hitBox;
    /**
     * Equipment totals, already multiplied by 10. recalcEquipStats zeroes them and sums them again
     * on every call.
     */
    private int equipHpBonus;
    private int equipMpBonus;
    private int equipDefBonus;
    private int equipCritDamage;
    private int equipAttackMin;
    private int equipAttackMax;
    private int equipDamageBonus;
    private byte equipBlockRate;
    private byte equipCritRate;
    /**
     * The percentage that canReflect adds to reflectChance unless useFixedRange is set.
     */
    public byte reflectBonusPercent;
    private boolean changed;

    public Role(int id, int initialX, int initialY) {
        this.useBattleSprite = false;
        this.visible = true;
        this.idle = true;
        this.reflectBonusPercent = 30;
        this.changed = false;
        this.roleId = (byte) id;
        this.posX = initialX;
        this.posY = initialY;
        if (roleSprite == null) {
            roleSprite = new Sprite((new StringBuffer("/spx/h")).append(id).append(".sprite").toString(), (new StringBuffer("/spx/h")).append(id).append(".png").toString());
        }

        if (this.marker == null) {
            this.marker = new Sprite("/spx/b.sprite", "/spx/b.png");
        }

        this.skillIds = new byte[10];
        this.skillLevels = new byte[10];
        this.skillExp = new short[10];
        this.inventory = new Inventory();
        this.equipment = new Item2[5];
        // The resource is named from the id passed in. The id byte read from it then replaces
        // roleId, and the per-role branches below test that read value.
        InputStream stream = this.getClass().getResourceAsStream((new StringBuffer("/role")).append(this.roleId).append(".bin").toString());
        DataInputStream data = new DataInputStream(stream);

        // The file holds, in order: an id byte, a UTF name, int hp, int mp, int attack, int level
        // attack, bytes for damage bonus, block rate and defense, int crit damage, a byte crit
        // rate, then five equipment id bytes. An IOException stops the reads, leaves the later
        // fields at their defaults and is only printed.
        try {
            this.roleId = data.readByte();
            this.name = data.readUTF();
            this.baseHp = data.readInt();
            this.baseMp = data.readInt();
            this.baseAttack = data.readInt();
            this.levelAttack = data.readInt();
            this.baseDamageBonus = data.readByte();
            this.baseBlockRate = data.readByte();
            this.baseDefense = data.readByte();
            this.baseCritDamage = data.readInt();
            this.baseCritRate = data.readByte();
            this.weaponId = data.readByte();
            this.helmId = data.readByte();
            this.armorId = data.readByte();
            this.bootsId = data.readByte();
            this.accessoryId = data.readByte();
            // starting skills, equipment and level per role
            if (this.roleId == 1) {
                this.skillIds[0] = 1;
                this.skillIds[1] = 4;
                this.weaponId = 2;
                this.armorId = 10;
                this.level = 1;
            }

            if (this.roleId == 2) {
                this.skillIds[0] = 19;
                this.skillIds[1] = 22;
                this.skillIds[2] = 25;
                this.skillIds[3] = 28;
                this.weaponId = 3;
                this.armorId = 12;
                this.level = 10;
            }

            if (this.roleId == 3) {
                this.skillIds[0] = 37;
                this.skillIds[1] = 40;
                this.skillIds[2] = 43;
                this.weaponId = 1;
                this.armorId = 9;
                this.level = 5;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // hp and mp are not set here; refresh fills them and the derived stats.
        this.useFixedRange = false;
        this.skillMultiplier = 1;
        this.defendMultiplier = 1;
        this.drinkLevel = 1;
    }

    /**
     * Ignores an id already held, and otherwise stores it in the first empty slot. For example,
     * addSkill(7) on {1, 4, 0, ...} gives {1, 4, 7, ...}. With all ten slots used the id is
     * dropped, and an id of 0 changes nothing.
     */
    public final void addSkill(int skillId) {
        int i;
        for (i = 0; i < this.skillIds.length; ++i) {
            if (this.skillIds[i] == skillId) {
                skillId = 0;
            }
        }

        for (i = 0; i < this.skillIds.length; ++i) {
            if (this.skillIds[i] == 0 && skillId != 0) {
                this.skillIds[i] = (byte) skillId;
                skillId = 0;
            }
        }
    }

    /**
     * A skill levels up once its experience reaches 100 and its level is below 3. Its level and id
     * each rise by one, and experience restarts at 0, discarding any excess (120 becomes 0). The
     * message names the skill by its new id and shows level plus one, so going from 0 to 1 reads
     * as level 2. Each level-up overwrites BattleScreen.resultMessage, so only the last one in a
     * pass remains.
     */
    public final void levelUpSkills() {
        for (int i = 0; i < this.skillIds.length; ++i) {
            if (this.skillIds[i] != 0 && this.skillExp[i] >= 100 && this.skillLevels[i] < 3) {
                ++this.skillLevels[i];
                ++this.skillIds[i];
                this.skillExp[i] = 0;
                BattleScreen.resultMessage = (new StringBuffer(String.valueOf(GameData.skillTable.get(this.skillIds[i]).name))).append("升至").append(this.skillLevels[i] + 1).append("级").toString();
                BattleScreen.inputLocked = true;
                BattleScreen.state = 7;
            }
        }
    }

    /**
     * Returns a 20 by 13 box whose top-left sits 10 pixels left of and above the position. At (50,
     * 80) it spans x 40 to 60 and y 70 to 83. The same Rect comes back on every call, so a caller
     * that keeps it sees it move on the next call.
     */
    public final Rect bounds() {
        if (this.hitBox == null) {
            this.hitBox = new Rect(this.posX - 10, this.posY - 10, 20, 13);
        } else {
            this.hitBox.x = this.posX - 10;
            this.hitBox.y = this.posY - 10;
            this.hitBox.height = 13;
            this.hitBox.width = 20;
        }

        return this.hitBox;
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

    /**
     * Outside screen state 7, and without useBattleSprite, it draws the field sprite at the
     * position minus the offset, or nothing when the role is invisible. Otherwise it draws the
     * battle sprite. When a non-idle action has played to its end, it returns to action 0, marks
     * the role idle and sets GameScreen.controlMode to 0.
     */
    public final void draw(Graphics g, int offsetX, int offsetY) {
        if (GameScreen.screenState != 7 && !this.useBattleSprite) {
            if (!this.visible) {
                return;
            }

            this.roleSprite.visible = true;
            // Anchor 33 is HCENTER | BOTTOM, so the shadow is centred horizontally with its bottom
            // edge 5 pixels below the position.
            g.drawImage(GameScreen.shadowImage, this.posX - offsetX, this.posY - offsetY + 5, 33);
            this.roleSprite.setPosition(this.posX - offsetX, this.posY - offsetY);
            this.roleSprite.paint(g);
            this.roleSprite.nextFrame();
        } else {
            // Actions 3, 4 and 5 are drawn without a shadow.
            if (this.sprite.getAction() != 3 && this.sprite.getAction() != 4 && this.sprite.getAction() != 5) {
                g.drawImage(GameScreen.shadowImage, this.posX - offsetX, this.posY - offsetY + 5, 33);
            }

            this.sprite.setPosition(this.posX - offsetX, this.posY - offsetY);
            this.sprite.paint(g);
            this.sprite.nextFrame();
            if (!this.idle && this.isAnimationDone()) {
                this.sprite.setAction(0);
                this.idle = true;
                GameScreen.controlMode = 0;
            }

            // The drunk marker uses the shared GameData.statusSprite, placed one sprite height
            // above the position.
            if (this.drunk) {
                GameData.statusSprite.setAction(0);
                GameData.statusSprite.paint(g, this.posX, this.posY - this.sprite.getHeight());
                GameData.statusSprite.nextFrame();
                return;
            }
        }

    }

    /**
     * Sets hp and mp to the level-based base values, then rebuilds the stats. For role 1 at level
     * 5, hp is 250 + 4 * 90 = 610 and mp is 100 + 4 * 5 = 120. Because hp then equals baseHp,
     * recalcEquipStats lifts it to maxHp, so a refreshed role ends at full health including
     * equipment bonuses.
     */
    public final void refresh() {
        if (this.roleId == 1) {
            this.baseHp = 250 + (this.level - 1) * 90;
            this.baseMp = 100 + (this.level - 1) * 5;
        } else if (this.roleId == 2) {
            this.baseHp = 200 + (this.level - 1) * 50;
            this.baseMp = 60 + (this.level - 1) * 3;
        } else if (this.roleId == 3) {
            this.baseHp = 220 + (this.level - 1) * 30;
            this.baseMp = 150 + (this.level - 1) * 10;
        }

        this.hp = this.baseHp;
        this.mp = this.baseMp;
        this.recalcBaseStats();
        this.recalcEquipStats();
    }

    /**
     * Sets levelAttack, and nextLevelExp = 15 * level + 5 (155 at level 10), for roles 1 to 4.
     * Role 2 also gets defense 4 + level, and role 3 gets crit damage 145 + 5 * level. Other ids
     * keep their values.
     */
    public final void recalcBaseStats() {
        if (this.roleId == 1) {
            this.levelAttack = 80 + this.level * 20;
            this.nextLevelExp = 15 * this.level + 5;
        } else if (this.roleId == 2) {
            this.levelAttack = 95 + (this.level - 1) * 25;
            this.nextLevelExp = 15 * this.level + 5;
            this.baseDefense = 4 + this.level;
        } else if (this.roleId == 3) {
            this.levelAttack = 53 + this.level * 12;
            this.nextLevelExp = 15 * this.level + 5;
            this.baseCritDamage = 145 + this.level * 5;
        } else if (this.roleId == 4) {
            this.levelAttack = 73 + (this.level - 1) * 15;
            this.nextLevelExp = 15 * this.level + 5;
        }
    }

    /**
     * Never changes level itself; recalcBaseStats and the skill grants below read its current
     * value. hp and mp are refilled to the raised maxima.
     */
    public final void levelUp() {
        if (this.roleId == 1) {
            this.maxHp += 90;
            this.maxMp += 5;
        } else if (this.roleId == 2) {
            this.maxHp += 50;
            this.maxMp += 3;
        } else if (this.roleId == 3) {
            this.maxHp += 30;
            this.maxMp += 10;
        }

        this.hp = this.maxHp;
        this.mp = this.maxMp;
        if (this.roleId == 1) {
            this.attackMin += 15;
            this.attackMax += 20;
            this.nextLevelExp += 15;
        } else if (this.roleId == 2) {
            this.attackMin += 10;
            this.attackMax += 15;
            this.nextLevelExp += 15;
            ++this.defense;
        } else if (this.roleId == 3) {
            this.attackMin += 10;
            this.attackMax += 10;
            this.critDamage += 5;
            this.nextLevelExp += 15;
        }

        this.recalcBaseStats();
        // With no equipped attack, the range is levelAttack to levelAttack + 10. Role 1 at level 3
        // has levelAttack 80 + 60 = 140, so the range is 140 to 150.
        if (this.equipAttackMin > 0) {
            this.attackMin = this.levelAttack + this.equipAttackMin;
            this.attackMax = this.levelAttack + this.equipAttackMax;
        } else {
            this.attackMin = this.levelAttack;
            this.attackMax = this.levelAttack + 10;
        }

        // Skills are granted only when level equals the listed value exactly. Role 1 gets 7, 10,
        // 13 and 16 at levels 3, 5, 10 and 12; role 2 gets 34 at 12; role 3 gets 46, 49 and 52 at
        // 7, 10 and 12.
        if (this.roleId == 1 && this.level == 3) {
            this.addSkill(7);
        } else if (this.roleId == 1 && this.level == 5) {
            this.addSkill(10);
        } else if (this.roleId == 1 && this.level == 10) {
            this.addSkill(13);
        } else if (this.roleId == 1 && this.level == 12) {
            this.addSkill(16);
        }

        if (this.roleId == 2 && this.level == 12) {
            this.addSkill(34);
        }

        if (this.roleId == 3 && this.level == 7) {
            this.addSkill(46);
        } else if (this.roleId == 3 && this.level == 10) {
            this.addSkill(49);
        } else if (this.roleId == 3 && this.level == 12) {
            this.addSkill(52);
        }
    }

    /**
     * Reads the five equipment ids into equipment and sums their bonuses again from zero. It then
     * rebuilds the maxima and combat stats on top of the base values, using the levelAttack that
     * recalcBaseStats leaves.
     */
    public final void recalcEquipStats() {
        if (this.weaponId != 0) {
            this.equipment[0] = GameData.equipTable.getItem(this.weaponId);
        } else {
            this.equipment[0] = null;
        }

        if (this.helmId != 0) {
            this.equipment[1] = GameData.equipTable.getItem(this.helmId);
        } else {
            this.equipment[1] = null;
        }

        if (this.armorId != 0) {
            this.equipment[2] = GameData.equipTable.getItem(this.armorId);
        } else {
            this.equipment[2] = null;
        }

        if (this.bootsId != 0) {
            this.equipment[3] = GameData.equipTable.getItem(this.bootsId);
        } else {
            this.equipment[3] = null;
        }

        if (this.accessoryId != 0) {
            this.equipment[4] = GameData.equipTable.getItem(this.accessoryId);
        } else {
            this.equipment[4] = null;
        }

        // The totals are zeroed first so that repeated calls do not accumulate.
        this.equipHpBonus = 0;
        this.equipMpBonus = 0;
        this.equipAttackMin = 0;
        this.equipAttackMax = 0;
        this.equipDefBonus = 0;
        this.equipCritDamage = 0;
        this.equipBlockRate = 0;
        this.equipDamageBonus = 0;
        this.equipCritRate = 0;
        this.addEquipStats(this.weaponId);
        this.addEquipStats(this.helmId);
        this.addEquipStats(this.armorId);
        this.addEquipStats(this.bootsId);
        this.addEquipStats(this.accessoryId);
        if (this.roleId == 1) {
            this.baseHp = 250 + (this.level - 1) * 90;
            this.baseMp = 100 + (this.level - 1) * 5;
        } else if (this.roleId == 2) {
            this.baseHp = 200 + (this.level - 1) * 50;
            this.baseMp = 60 + (this.level - 1) * 3;
        } else if (this.roleId == 3) {
            this.baseHp = 220 + (this.level - 1) * 30;
            this.baseMp = 150 + (this.level - 1) * 10;
        }

        this.maxHp = this.baseHp + this.equipHpBonus;
        this.maxMp = this.baseMp + this.equipMpBonus;
        // hp is raised to the new maximum only when it is at least the base value, so a wounded
        // role keeps its hp. For role 1 at level 1 with +50 hp from gear, maxHp is 300: hp 250
        // becomes 300, but hp 200 stays 200. mp follows the same rule.
        if (this.hp >= this.baseHp) {
            this.hp = this.maxHp;
        }

        if (this.mp >= this.baseMp) {
            this.mp = this.maxMp;
        }

        this.damageBonus = this.baseDamageBonus + this.equipDamageBonus;
        this.defense = this.baseDefense + this.equipDefBonus;
        this.critDamage = this.baseCritDamage + this.equipCritDamage;
        this.critRate = (byte) (this.baseCritRate + this.equipCritRate);
        // Any equipped attack replaces the default spread. A weapon with attackMin 3 and attackMax
        // 5 (stored as 30 and 50) on levelAttack 100 gives a range of 130 to 150.
        if (this.equipAttackMin > 0 || this.equipAttackMax > 0) {
            this.attackMin = this.levelAttack + this.equipAttackMin;
            this.attackMax = this.levelAttack + this.equipAttackMax;
        } else {
            this.attackMin = this.levelAttack;
            this.attackMax = this.levelAttack + 10;
        }

        this.blockRate = (byte) (this.baseBlockRate + this.equipBlockRate);
    }

    /**
     * Adds every stat of the table entry, scaled by 10, to the running totals. Ids of 0 or below
     * add nothing.
     */
    private void addEquipStats(byte equipId) {
        if (equipId > 0) {
            this.equipAttackMin += GameData.equipTable.getItem(equipId).attackMin * 10;
            this.equipAttackMax += GameData.equipTable.getItem(equipId).attackMax * 10;
            this.equipDefBonus += GameData.equipTable.getItem(equipId).defenseBonus * 10;
            this.equipCritDamage += GameData.equipTable.getItem(equipId).critDamageBonus * 10;
            this.equipBlockRate += GameData.equipTable.getItem(equipId).blockRate * 10;
            this.equipDamageBonus += GameData.equipTable.getItem(equipId).damageBonus * 10;
            this.equipHpBonus += GameData.equipTable.getItem(equipId).hpBonus * 10;
            this.equipMpBonus += GameData.equipTable.getItem(equipId).mpBonus * 10;
            this.equipCritRate += GameData.equipTable.getItem(equipId).critRate * 10;
        }

    }

    /**
     * Picks the battle pose from hp: action 8 at exactly 0, action 7 from 1 to 49, and action 0
     * otherwise.
     */
    public final void resetPose() {
        if (this.hp == 0) {
            this.sprite.setAction(8);
        } else if (this.hp > 0 && this.hp < 50) {
            this.sprite.setAction(7);
        } else {
            this.sprite.setAction(0);
        }
    }

    public final int getAttack() {
        // Adds attackMin to GraphicsUtil.nextRandom of the spread attackMax - attackMin.
        return GraphicsUtil.nextRandom(this.attackMax - this.attackMin) + this.attackMin;
    }

    /**
     * True once the battle sprite's frame index is one past lastFrame; draw uses this to leave a
     * finished action.
     */
    public final boolean isAnimationDone() {
        if (this.sprite.getFrame() == this.sprite.lastFrame + 1) {
            return true;
        }

        return false;
    }

    /**
     * Changes the field sprite's action only, not the battle sprite's.
     */
    public final void playAnimation(int anim) {
        this.roleSprite.setAction(anim);
    }

    public final void moveTo(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Rolls GraphicsUtil.chance on reflectChance, raised by reflectBonusPercent percent unless
     * useFixedRange is set. The arithmetic is integer: reflectChance 20 with the default 30
     * percent gives 20 + 600 / 100 = 26, and 15 gives 15 + 4 = 19.
     */
    public final boolean canReflect() {
        if (this.useFixedRange) {
            if (GraphicsUtil.chance(this.reflectChance)) {
                return true;
            }

            return false;
        } else if (GraphicsUtil.chance(this.reflectChance + this.reflectChance * this.reflectBonusPercent / 100)) {
            return true;
        } else {
            return false;
        }
    }
}
