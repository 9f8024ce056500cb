package com.game;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules under job 8, in battles against 山贼 (HP 300, attack 25~35, defense 5, level 1, skill 重击 power 30 at 20%,
 * critical 10% x120%) with GraphicsUtil's rolls fixed: the hero's damage and critical hit, the enemy's hit, miss,
 * critical and skill, defending, the enemy picking the most hated hero, rewards by level gap, and the battle level-up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest extends GameHarness {

    /**
     * Set by arena(), so each test reads the 山贼 of its own battle.
     */
    private static Player2 enemy;

    private static void arena() {
        talkAndPick(272, 278, 0); // 擂主 -> 切磋
        waitFor("the battle", () -> {
            if (GameScreen.subState == 2) {
                press(FIRE);
            }
            // Waits past the load to the first hero turn, so act() can start at once.
            return GameScreen.screenState == 7 && BattleScreen.state == 2;
        });
        enemy = GameData.enemies[0];
    }

    /** Plays one hero command (0 attack on the enemy, 3 defend), then waits for the enemy's turn to end if it comes. */
    private static void act(int command) throws Exception {
        battleCommand(command);
        if (command == 0) {
            press(FIRE);
        }
        // State 7 also ends the wait, since a killing blow gives no enemy turn.
        waitFor("the turn to end", () -> BattleScreen.state == 2 || BattleScreen.state == 7);
    }

    private static void victory() {
        waitFor("the victory", () -> BattleScreen.state == 7);
        // OK is pressed only on a shown message; pressed during the victory pose, it would skip
        // the drops.
        while (GameScreen.screenState == 7) {
            if (BattleScreen.resultMessage != null) {
                press(FIRE);
            } else {
                sleep(50);
            }
        }
        playUntilControl();
    }

    @Test
    public void a_damageHitMissCriticalAndDefence() throws Exception {
        // The methods run in name order and share this game, so b reads the gold, level and exp
        // left by a's win.
        newGameOnce();
        Role hero = GameData.party[0]; // level 1: HP 280 of 280, attack 120~130, bonus 5, defense 15, block 5, crit 5% x150%
        arena();
        int hp = hero.hp;

        fixRolls(50); // attack roll +0, no critical; 山贼 attacks 25, hits, no critical
        act(0);
        assertEquals("(100 - 5 + 5)% of 120", 300 - 120, enemy.hp);
        // hp -= keeps a running total, so each later check is against the HP after the previous
        // hits.
        assertEquals("25 less 5% block", hp -= 23, hero.hp);

        fixRolls(95);
        act(3);
        assertEquals("a roll of 90 or more misses", hp, hero.hp);

        fixRolls(2); // below 20: 山贼 uses 重击; below 10: critical
        act(3);
        // Worked: 85 * 57 / 100 = 48, then 48 * 120 / 100 = 57.
        assertEquals("((25 + 2) + 30) less 15% defense, x120%; defending is no help", hp -= 85 * 57 / 100 * 120 / 100, hero.hp);

        enemy.skillRate = 0;
        act(3);
        // Worked: 27 * 90 / 100 = 24, doubled to 48.
        assertEquals("27 less twice the block (defending), doubled by a roll below 5", hp -= 27 * 90 / 100 * 2, hero.hp);

        fixRolls(50);
        hero.critRate = 100;
        act(0);
        // Only a critical finishes the 180 HP left: 120 at 150% is exactly 180.
        assertEquals("critical: 120 + 50%, the rest of 山贼's HP", 0, enemy.hp);
        assertEquals(hp, hero.hp);
        victory();
    }

    @Test
    public void b_theMostHatedIsHitAndRewardsShrinkWithTheLevelGap() throws Exception {
        Role hero = GameData.party[0];
        assertEquals("the first win: same level, full rewards", 200, hero.gold);
        assertEquals("level 2 at 30 of 20 exp; the rest is dropped in battle", 2, hero.level);
        assertEquals(0, hero.exp);
        assertEquals(35, hero.nextLevelExp);
        assertEquals(370, hero.hp);
        assertEquals(370, hero.maxHp);

        talkAndPick(64, 178, 0); // 师父 -> 修炼: 30 exp, short of 35
        playUntilControl();
        talkAndPick(200, 248, 0); // 老黑 joins
        playUntilControl();
        Role hei = GameData.party[1];
        arena();

        fixRolls(50);
        // Hate 100 makes 老黑 the most hated, so the enemy's hit lands on him and the hero's HP
        // stays.
        hei.hate = 100;
        int heroHp = hero.hp, heiHp = hei.hp;
        act(3);
        act(3);
        assertEquals(heroHp, hero.hp);
        assertEquals("老黑 has the most hate", heiHp - 25 * (100 - 2 * hei.blockRate) / 100, hei.hp);
        act(0);
        act(0);
        victory();
        assertEquals("level 2 against level 1: half the gold", 200 + 100, hero.gold);
        assertEquals("exp 30 - (30 / 2): 30 + 15 makes 45 of 35", 3, hero.level);
        assertEquals(0, hero.exp);
        assertEquals(7, hero.skillIds[2]); // 酒仙步 at level 3
        assertEquals(460, hero.maxHp);
        assertEquals("attack at level 3: 80 + 3 x 20, and the sword's 20~30", 160, hero.attackMin);
        assertEquals("each hero gets the exp", 15, hei.exp);
    }

    @Test
    public void c_skillBonusesForCriticalDamageAndDrunkStacks() throws Exception {
        Role hero = GameData.party[0];
        Skill sword = GameData.skillTable.get(1); // 醉剑: power 60
        arena();
        // HP 5000 keeps 山贼 alive through both skills, so each hit's damage can be read off.
        enemy.hp = 5000;

        sword.bonusType = 9; // critical damage +50%
        sword.bonusValue = 50;
        hero.critRate = 100; // a critical hit
        fixRolls(2); // attack roll +2
        battleCommand(1);
        press(FIRE, FIRE);
        waitFor("老黑's turn", () -> BattleScreen.state == 2);
        // attackMin plus the roll of 2 plus 醉剑's power 60; the critical at 150% + 50% doubles it.
        int base = hero.attackMin + 2 + 60;
        assertEquals("x(150 + 50)%", 5000 - (100 + hero.damageBonus) * (base * 2) / 100, enemy.hp);
        act(3);

        sword.bonusType = 5; // a drunk stack at 100%: +5% damage
        sword.bonusValue = 100;
        hero.critRate = 0;
        fixRolls(50);
        int hp = enemy.hp;
        battleCommand(1);
        press(FIRE, FIRE);
        waitFor("老黑's turn", () -> BattleScreen.state == 2);
        base = hero.attackMin + 60;
        assertEquals(hp - (100 + hero.damageBonus) * (base + base * 5 / 100) / 100, enemy.hp);
        // The bonus is reset so it does not carry into later battles of this game.
        sword.bonusType = 0;
        sword.bonusValue = 0;
    }
}
