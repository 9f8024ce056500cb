package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: script effects on the party: 老黑 joins and leaves, 师父 gives exp (a level-up), levels, a skill and equipment;
 * each is there for the field menu afterwards. (Items and money from a script: the chest in TalkTest.)
 */
public class PartyEffectsTest extends GameHarness {

    /** 师父's menu: 0 修炼 (exp 30), 1 点拨 (levels +1), 2 武学 (skill 7), 3 兵器 (钢剑 and 皮甲). */
    private static void master(int row) {
        // Talks at 师父's spot, picks the row and plays on until the player has control again.
        talkAndPick(64, 178, row);
        playUntilControl();
    }

    @Test
    public void joinLeaveExpLevelsSkillAndEquipment() throws Exception {
        newGame();
        Role hero = GameData.roles[0];
        talkAndPick(200, 248, 0); // 老黑 -> 一起走
        playUntilControl();
        assertEquals(2, GameData.roles.length);
        assertEquals(2, GameData.party.length);
        Role hei = GameData.party[1];
        assertEquals("老黑", hei.name);
        assertSame(GameData.roles[1], hei);

        // The hero gets 30 exp and needs 20, so he reaches level 2 with 10 exp left over and needs
        // 35 for the next level.
        talkAndPick(64, 178, 0); // 修炼: 30 exp each; the hero needs 20 for level 2
        for (int i = 0; i < 10 && GameScreen.subState != 6; i++) {
            press(FIRE); // his bubble, then the level-up message
        }
        assertEquals("萧远到达2", String.join("", (String[]) field(DialogBox.class, "fullTexts")));
        playUntilControl();
        assertEquals(2, hero.level);
        assertEquals("the level-up heals", hero.maxHp, hero.hp);
        assertEquals("the rest is kept", 10, hero.exp);
        assertEquals(35, hero.nextLevelExp);
        // 老黑 gets the 30 as well but stays at level 10.
        assertEquals(10, hei.level);
        assertEquals(30, hei.exp);

        master(1); // 点拨
        assertEquals(3, hero.level);
        // 点拨 raises every role by one level: the hero goes from 2 to 3 and 老黑 from 10 to 11.
        assertEquals(11, hei.level);
        master(2); // 武学
        // The new skill goes to index 2, after the hero's first two skills.
        assertEquals(7, hero.skillIds[2]);
        master(3); // 兵器
        // 钢剑 (id 4) and 皮甲 (id 6) take the first two stash slots.
        assertEquals(4, hero.inventory.slotIds[1][0]);
        assertEquals(6, hero.inventory.slotIds[1][1]);

        talkAndPick(200, 248, 1); // 老黑 -> 先留下
        playUntilControl();
        assertEquals(1, GameData.party.length);
        assertSame(hero, GameData.party[0]);
        assertTrue(hei.leftParty);
        assertEquals("he stays known", 2, GameData.roles.length);

        openMenuPage(2); // skills: 醉剑, 剑气纵横 and the new 酒仙步
        // maxIndex is 0-based, so 2 means three skills.
        assertEquals(2, ((Number) field(GameScreen.uiTheme, "maxIndex")).intValue());
        press(RIGHT_SOFT, RIGHT_SOFT);
    }
}
