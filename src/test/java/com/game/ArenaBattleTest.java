package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Job 8: 擂主's 切磋 starts a battle from the script: wipe, battle load, then shop, attack, item, defend, drink duel and
 * skill against 山贼 with an enemy turn after each act, victory with drops, gold, exp and the level-up, back to the map.
 */
public class ArenaBattleTest extends GameHarness {

    /**
     * State 2 is a hero's turn again, so this returns only after the enemy has acted.
     */
    private static void nextTurn() {
        waitFor("the enemy's turn and the next hero turn", () -> BattleScreen.state == 2);
    }

    @Test
    public void scriptedBattleToVictoryAndBackToTheMap() throws Exception {
        newGame();
        Role hero = GameData.party[0];
        GameScreen.addItem(1); // 米酒 for the item command
        GameScreen.addMoney(500); // for the battle shop
        fixRolls(15); // no critical hits, 山贼 uses his skill (51 damage), the drink duel is won, every drop falls
        talkAndPick(272, 278, 0); // 擂主 -> 切磋
        // OK is pressed only while a bubble waits (subState 2), so no stray press reaches the
        // loading screen.
        waitFor("the wipe and the battle load", () -> {
            if (GameScreen.subState == 2) {
                press(FIRE);
            }
            return GameScreen.screenState == 5;
        });
        waitFor("the battle", () -> GameScreen.screenState == 7);
        Player2 enemy = GameData.enemies[0];
        assertEquals("山贼", enemy.name);
        assertNull("the map is released for the battle", field(GameData.map, "tiles"));
        hero.hp = 150; // wounded, for the item's heal
        // hp is read after the wound, so the later sums start from 150.
        int hp = hero.hp;

        battleCommand(5); // shop: one 米酒 for 100, then back; the turn goes on
        press(FIRE, RIGHT, FIRE, FIRE, RIGHT_SOFT);
        // 500 gold minus one 米酒 at 100 leaves 400, and the bag's 米酒 goes from 1 to 2.
        assertEquals(400, hero.gold);
        assertEquals(2, hero.inventory.counts[0][0]);

        battleCommand(0); // attack: (100 - 5 defense + 5 bonus)% of 125
        press(FIRE);
        nextTurn();
        assertEquals(300 - 125, enemy.hp);
        assertEquals(50, hero.hate);
        assertEquals("山贼's skill", hp - 51, hero.hp);

        battleCommand(2); // item: 米酒 on the hero, 30% of 280
        press(FIRE, FIRE);
        nextTurn();
        // Worked: 150 - 51 + 84 (30% of 280) - 51 = 132.
        assertEquals(hp - 51 + 84 - 51, hero.hp);
        assertEquals(1, hero.inventory.counts[0][0]);

        battleCommand(3); // defend
        assertTrue(hero.defending);
        nextTurn();

        battleCommand(4); // drink duel, won: the enemy's HP halves
        press(FIRE);
        // The duel takes an unknown number of OKs, so this presses at most 30 times and stops at
        // the next hero turn.
        for (int i = 0; i < 30 && BattleScreen.state != 2; i++) {
            press(FIRE);
        }
        // 175 / 2 is 87 in integer division, the HP that 醉剑 must then exceed.
        assertEquals(175 / 2, enemy.hp);
        assertTrue(enemy.drunk);
        assertEquals(0, GameData.drinkChances);

        battleCommand(1); // skill 醉剑: (125 + 60) + 5%, more than the 87 left
        String description = GameData.skillTable.get(1).description;
        assertEquals("its short description is centred in the box from 25 to 225",
                25 + ((200 - BitmapFont.getInstance().stringWidth(description)) >> 1), field(GraphicsUtil.class, "scrollPos"));
        press(FIRE, FIRE);
        waitFor("the victory", () -> BattleScreen.state == 7);
        // LinkedHashSet keeps the order the messages first showed and drops repeats while one
        // stays on screen across polls.
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < 40 && GameScreen.screenState == 7; i++) {
            String message = BattleScreen.resultMessage;
            if (message != null) { // OK only on a shown message (OK during the victory pose skips the drops)
                seen.add(message);
                press(FIRE);
            } else {
                sleep(50);
            }
        }
        assertEquals("[米酒, 木剑, 布衣, 获得金钱：200, 获得经验：30, 萧远到达2级, 获得威望:100, 战斗胜利!!]", seen.toString());
        // The battle's 200 comes on top of the 400 left after the shop.
        assertEquals("the gold shown is the gold paid", 600, hero.gold);
        assertEquals(100, GameData.prestige);
        assertEquals(2, hero.inventory.counts[0][0]);
        // copyOf keeps only the first two equipment slots.
        assertEquals("木剑 and 布衣 in the bag", "[1, 5]", java.util.Arrays.toString(java.util.Arrays.copyOf(hero.inventory.slotIds[1], 2)));
        assertEquals(2, hero.level);
        assertEquals(370, hero.maxHp);

        assertEquals("back on the map", 6, GameScreen.screenState);
        assertNotNull("the map is loaded again", field(GameData.map, "tiles"));
        assertEquals(272, hero.posX);
        assertEquals(278, hero.posY);
        assertNotNull(hero.roleSprite);
        assertNull(hero.sprite);
        for (Npc npc : GameData.npcs) {
            assertNotNull(npc.sprite);
        }
        waitFor("擂主's last words", () -> GameScreen.subState == 2);
        assertEquals("好身手！", String.join("", (String[]) field(DialogBox.class, "lines")));
        playUntilControl();
    }
}
