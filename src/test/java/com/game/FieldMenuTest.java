/*
 * Tests run in name order on one game, each building on the one before. The first starts the game
 * and opens the chest, and the second relies on the chest's 布衣. Each page is checked through the
 * uiTheme fields menu() reads.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 10: the field menu (left soft on the map): status, items, skills, equipment and the system page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldMenuTest extends GameHarness {

    /**
     * Reads a uiTheme field by reflection and takes any Number as an int, whatever its declared
     * type.
     */
    private static int menu(String name) throws Exception {
        return ((Number) field(GameScreen.uiTheme, name)).intValue();
    }

    private static void openPage(int row) throws Exception {
        openMenuPage(row);
        // Each page sets its own state code: row 0 gives 1, row 3 gives 22, row 4 gives 50, so a
        // wrong page fails here.
        assertEquals(new int[] {1, 2, 4, 22, 50}[row], menu("state"));
    }

    @Test
    public void a_statusItemsAndSkills() throws Exception {
        newGame();
        openChest();
        Role hero = GameData.roles[0];
        assertEquals(1, hero.inventory.slotIds[0][0]);
        assertEquals(3, hero.inventory.counts[0][0]);

        openPage(0);
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals("back on the map", 1, GameScreen.subState);

        hero.hp = 100;
        openPage(1);
        press(FIRE, FIRE, FIRE); // 米酒 -> 使用 -> on the hero
        // The heal is 30% of maxHp in integer arithmetic; with maxHp 280 it is 84, giving 184.
        assertEquals(100 + 30 * hero.maxHp / 100, hero.hp);
        assertEquals(2, hero.inventory.counts[0][0]);
        press(RIGHT_SOFT, RIGHT_SOFT);

        openPage(2);
        // A maxIndex of 1 means rows 0 and 1.
        assertEquals("both of the hero's skills are listed", 1, menu("maxIndex"));
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(1, GameScreen.subState);
    }

    @Test
    public void b_equipAndUnequipChangeTheStats() throws Exception {
        Role hero = GameData.roles[0];
        int maxHp = hero.maxHp, defense = hero.defense;
        assertEquals(10, hero.armorId); // 棉袍: def +10, HP +30
        openPage(3);
        press(DOWN, DOWN, FIRE, FIRE, FIRE); // armour slot -> 更换 -> 布衣 (def +10, HP +20)
        assertEquals(5, hero.armorId);
        // The armour goes from 棉袍's +30 HP to 布衣's +20, so 30 is lost and 20 gained, a net of
        // minus 10; defence is unchanged because both give +10.
        assertEquals(maxHp - 10, hero.maxHp);
        assertEquals(defense, hero.defense);
        assertEquals("布衣 left the bag", 0, hero.inventory.slotIds[1][0]);
        assertEquals("棉袍 went back to the bag", 10, hero.inventory.slotIds[1][1]);

        press(FIRE, DOWN, FIRE); // armour slot -> 卸下
        waitFor("the armour off", () -> hero.armorId == 0);
        // With no armour worn, 棉袍's +30 HP and +10 defence are both gone compared with the start,
        // and 布衣 is back in the first bag slot.
        assertEquals(maxHp - 30, hero.maxHp);
        assertEquals(defense - 10, hero.defense);
        assertEquals(5, hero.inventory.slotIds[1][0]);
        press(RIGHT_SOFT, RIGHT_SOFT);
    }

    @Test
    public void c_systemPage() throws Exception {
        openPage(4);
        press(FIRE); // 任务: the quest script tells where to go next
        waitFor("the quest message", () -> GameScreen.subState == 6);
        assertTrue(String.join("", (String[]) field(DialogBox.class, "fullTexts")).contains("石碑"));
        playUntilControl();

        press(LEFT_SOFT);
        assertEquals(50, menu("state"));
        press(DOWN, DOWN, DOWN, FIRE); // 声音: on, then off again
        // The 声音 row toggles musicEnabled, with 1 for on and 0 for off.
        assertEquals(1, MusicPlayer.musicEnabled);
        press(FIRE); // starting the music can hold the UI thread a while
        waitFor("the sound off", () -> MusicPlayer.musicEnabled == 0);

        press(DOWN, FIRE); // 帮助
        // The help page has state 100, and right soft returns to the system page at 50.
        assertEquals(100, menu("state"));
        press(RIGHT_SOFT);
        assertEquals(50, menu("state"));

        press(UP, UP, UP, FIRE); // 存档
        assertEquals("存档成功！", field(GameScreen.uiTheme, "message"));
        // The save is confirmed by the record itself under GameData.recordName, not only by the
        // message.
        assertTrue(MenuScreen.hasRecord(GameData.recordStore, GameData.recordName));
        press(FIRE);

        // Four DOWN presses from 存档 reach 返回主菜单, and the second FIRE confirms it; the title is
        // screenState 4.
        press(DOWN, DOWN, DOWN, DOWN, FIRE, FIRE); // 返回主菜单, confirm
        waitFor("the title", () -> GameScreen.screenState == 4);
    }
}
