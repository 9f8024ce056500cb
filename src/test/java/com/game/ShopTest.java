package com.game;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 13: the shopkeeper's shops (ShopPanel, opened by his script): goods, equipment, prestige, brewery. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameHarness {

    /** Talks to 老板 and picks a row of his menu: 0 物品, 1 装备, 2 威望, 3 酿酒. */
    private static void openShop(int row) {
        // Stands the hero at the shopkeeper's talk spot, so the presses below open his talk.
        placeHero(236, 137, 1);
        okUntil(10); // his bubble, then his menu
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        okUntil(12); // his answer, then the shop
    }

    /**
     * Gives up after 20 OKs, so a wrong sub-state fails the assertion instead of looping forever.
     */
    private static void okUntil(int subState) {
        for (int i = 0; i < 20 && GameScreen.subState != subState; i++) {
            press(FIRE);
        }
        assertEquals(subState, GameScreen.subState);
    }

    private static void closeShop() {
        // Right soft leaves the shop; playUntilControl then lets his closing script run until the
        // hero moves again.
        press(RIGHT_SOFT);
        playUntilControl();
    }

    @Test
    public void a_buyAndSellGoods() throws Exception {
        newGame();
        openChest();
        Role hero = GameData.roles[0];

        openShop(0);
        // Two 米酒 at 100 each take the chest's 1000 gold to 800, and the chest's three become five.
        press(FIRE, FIRE, RIGHT, RIGHT, FIRE, FIRE); // 买 -> 米酒 -> two -> pay
        assertEquals(800, hero.gold);
        assertEquals(5, hero.inventory.counts[0][0]);
        closeShop();

        openShop(0);
        press(DOWN, FIRE, FIRE, RIGHT, FIRE); // 卖 -> 米酒 -> one
        // Selling one 米酒 gives back 50, which is half of its price of 100.
        assertEquals("half the price back", 850, hero.gold);
        assertEquals(4, hero.inventory.counts[0][0]);
        closeShop();
    }

    /**
     * There is no newGame here: this test starts from a_'s 850 gold and bag, which is why the
     * class runs its tests in name order.
     */
    @Test
    public void b_buyAndSellEquipment() throws Exception {
        Role hero = GameData.roles[0];
        openShop(1);
        press(FIRE);
        press(DOWN, DOWN, DOWN, DOWN, DOWN); // 皮甲, 300两
        press(FIRE, RIGHT, FIRE, FIRE);
        // The 皮甲 costs 300 of the 850, leaving 550, and lands in the second equipment slot.
        assertEquals(550, hero.gold);
        assertEquals(6, hero.inventory.slotIds[1][1]);
        closeShop();

        openShop(1);
        press(DOWN, FIRE, DOWN, DOWN, FIRE, RIGHT, FIRE); // 卖 -> 布衣 (after 米酒, 竹叶青)
        assertEquals(600, hero.gold);
        // Selling 布衣 gives 50 (600) and leaves id 0 in the first equipment slot.
        assertEquals(0, hero.inventory.slotIds[1][0]);
        closeShop();
    }

    @Test
    public void c_prestigeShop() throws Exception {
        GameData.prestige = 25;
        openShop(2);
        // Three cost 30 prestige against 25, so nothing is bought and the counter stays open for
        // LEFT.
        press(FIRE, FIRE, RIGHT, RIGHT, RIGHT, FIRE); // three at 10 each: too dear
        assertEquals(25, GameData.prestige);
        press(LEFT, LEFT, FIRE, FIRE); // one
        assertEquals(15, GameData.prestige);
        assertEquals(29, GameData.roles[0].inventory.slotIds[1][0]);
        // The prestige shop costs no gold: it is still the 600 left from b_.
        assertEquals(600, GameData.roles[0].gold);
        closeShop();
    }

    @Test
    public void d_brewery() throws Exception {
        Inventory bag = GameData.roles[0].inventory;
        assertEquals("the chest's four 普通酒曲", 4, bag.counts[2][0]);
        openShop(3);
        // Uses all four 普通酒曲 for one 米酒, so the count goes from 4 to 0 and 米酒 from 4 to 5.
        press(FIRE, FIRE); // 米酒 needs 4 普通酒曲
        assertEquals("酿酒成功", 2, ((Number) field(GameData.eventPanel, "subState")).intValue());
        assertEquals(0, bag.counts[2][0]);
        assertEquals(5, bag.counts[0][0]);
        // A second brew with no 普通酒曲 must give the shortage state, 3.
        press(FIRE, FIRE, FIRE);
        assertEquals("材料不足", 3, ((Number) field(GameData.eventPanel, "subState")).intValue());
        press(FIRE);
        closeShop();
    }
}
