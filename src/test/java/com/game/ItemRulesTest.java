package com.game;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules under jobs 10 and 13: potion effects and caps, equipment stats and level needs, shop money limits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemRulesTest extends GameHarness {

    @Test
    public void a_potionsHealUpToTheMaximum() throws Exception {
        // newGameOnce and the name order (a_, b_, c_) run these methods one after another, so each
        // ends with RIGHT_SOFT presses to close its menus and leave the next on the map.
        newGameOnce();
        heiJoins();
        Role hero = GameData.party[0], hei = GameData.party[1];
        GameScreen.addItem(1); // 米酒: one hero, 30% HP
        GameScreen.addItem(3); // 竹叶青: one hero, 30 MP
        GameScreen.addItem(4); // 女儿红: the party, 30% HP

        // One below the maximum, so a 30% heal would overshoot and must stop at maxHp.
        hero.hp = hero.maxHp - 1;
        openMenuPage(1);
        press(FIRE, FIRE, FIRE);
        assertEquals("HP stops at the maximum", hero.maxHp, hero.hp);
        // 米酒 was added once, so using it empties slot 0 (id 0 marks a free slot).
        assertEquals("the last one leaves the bag", 0, hero.inventory.slotIds[0][0]);

        hero.mp = hero.maxMp - 10;
        press(FIRE, FIRE, FIRE); // 竹叶青 is first now
        assertEquals(hero.maxMp, hero.mp);

        hero.hp = 1;
        hei.hp = 1;
        press(FIRE, FIRE); // 女儿红, a party potion, asks for no target
        // Integer division: with maxHp 105, 30 * 105 / 100 = 31, so HP goes from 1 to 32.
        assertEquals(1 + 30 * hero.maxHp / 100, hero.hp);
        assertEquals(1 + 30 * hei.maxHp / 100, hei.hp);
        press(RIGHT_SOFT, RIGHT_SOFT);
    }

    @Test
    public void b_equipmentNeedsItsLevelAndEmptySlotsGiveNothing() throws Exception {
        newGameOnce();
        Role hero = GameData.roles[0];
        GameScreen.addEquipment(4); // 钢剑: attack 40~60, needs level 3 (铁剑 20~30)
        int attackMin = hero.attackMin, attackMax = hero.attackMax;
        openMenuPage(3);
        press(FIRE, FIRE, FIRE); // weapon slot -> 更换 -> 钢剑 at level 1
        // Phase 3 is the 等级不够! message; the weapon stays 2 (铁剑).
        assertEquals("等级不够!", 3, ((Number) field(GameScreen.uiTheme, "phase")).intValue());
        assertEquals(2, hero.weaponId);
        press(FIRE);

        // Level 1 + 2 = 3, which meets 钢剑's need.
        GameScreen.addLevels(2);
        press(FIRE, FIRE, FIRE);
        assertEquals(4, hero.weaponId);
        // 钢剑 40~60 over 铁剑 20~30 gives +20 on the minimum and +30 on the maximum.
        assertEquals(attackMin + 20, hero.attackMin);
        assertEquals(attackMax + 30, hero.attackMax);
        assertEquals("钢剑 left the bag", 0, hero.inventory.slotIds[1][0]);
        assertEquals("铁剑 back in the bag", 2, hero.inventory.slotIds[1][1]);

        press(DOWN, FIRE, DOWN, FIRE); // helmet slot is empty: 卸下
        // Gives the 卸下 action time to finish before the phase is read.
        sleep(300);
        assertEquals("卸下 done", 0, ((Number) field(GameScreen.uiTheme, "phase")).intValue());
        assertEquals(0, hero.helmId);
        // An empty slot puts no id-0 item into the stash.
        assertEquals("nothing came off", 0, hero.inventory.slotIds[1][0]);
        assertEquals(0, hero.inventory.slotIds[1][2]);
        press(RIGHT_SOFT, RIGHT_SOFT);
    }

    @Test
    public void c_theShopSellsOnlyWhatMoneyPaysAndBuysOnlyWhatIsOwned() throws Exception {
        newGameOnce();
        Role hero = GameData.roles[0];
        // 250 pays for two 米酒 at 100 each but not three.
        hero.gold = 250;
        GameScreen.addItem(1);
        GameScreen.addItem(1);
        placeHero(236, 137, 1);
        // Bounded to 20 presses, stopping as soon as the shop (subState 12) is open.
        for (int i = 0; i < 20 && GameScreen.subState != 12; i++) {
            press(FIRE); // 老板 -> 物品 -> the goods shop
        }
        press(FIRE, FIRE, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE); // 米酒 x3 = 300 > 250
        assertEquals(250, hero.gold);
        press(LEFT, FIRE, FIRE); // x2
        assertEquals(50, hero.gold);
        // The 2 added earlier and the 2 bought stack in slot 0.
        assertEquals(4, hero.inventory.counts[0][0]);
        press(RIGHT_SOFT);
        playUntilControl();

        for (int i = 0; i < 20 && GameScreen.subState != 12; i++) {
            press(FIRE);
        }
        // The six RIGHTs ask for more than the 4 owned.
        press(DOWN, FIRE, FIRE, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE); // sell: at most the 4 owned
        // 4 sold at 50 each: 50 + 200 = 250.
        assertEquals(50 + 4 * 50, hero.gold);
        assertEquals(0, hero.inventory.slotIds[0][0]);
        press(RIGHT_SOFT);
        playUntilControl();
    }
}
