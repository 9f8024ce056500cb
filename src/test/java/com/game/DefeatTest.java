package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ServiceForm;

/**
 * Job 9: a lost story battle (the tutorial at the stele) returns to the map; the lost 天下第一 challenge offers the paid
 * revive (screenState 12), which the billing stand-in answers unpaid: back to the title, nothing granted.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DefeatTest extends GameHarness {

    /** The hero, at 1 HP, defends; the enemy's hit (rolls fixed at 50: a plain hit) ends the battle. */
    private static void loseTheBattle() throws Exception {
        fixRolls(50);
        // At 1 HP, the enemy's plain hit at roll 50 is enough to end the battle.
        GameData.party[0].hp = 1;
        battleCommand(3);
        waitFor("the defeat message", () -> "战斗失败".equals(BattleScreen.resultMessage));
        press(FIRE);
    }

    /** From the start of stage 1, into the stele: its cutscene ends in the tutorial battle. */
    private static void intoTheStele() {
        // UP is held until the stele's script takes control, not for a fixed time.
        onUiThread(() -> game.keyPressed(UP));
        waitFor("the stele's script", () -> GameScreen.controlMode != 1);
        onUiThread(() -> game.keyReleased(UP));
        // The cutscene's length varies, so this presses OK up to 100 times until the battle opens.
        for (int i = 0; i < 100 && GameScreen.screenState != 7; i++) {
            press(FIRE);
        }
        assertEquals("the battle opens", 7, GameScreen.screenState);
    }

    /** The tutorial's pages and its drink duel, then the lost battle: back to the map with 1 HP. */
    private static void loseTheSteleBattle() throws Exception {
        // The tutorial's intro pages take OK until isIntro clears; only then can a command be
        // given.
        while ((Boolean) field(field(game, "battleScreen"), "isIntro")) {
            press(FIRE);
        }
        loseTheBattle();
        waitFor("the map", () -> GameScreen.screenState == 6);
        assertEquals(1, GameData.map.mapId);
        assertEquals("the hero gets up with 1 HP", 1, GameData.party[0].hp);
    }

    /** Picks a row of 擂主's menu (0 切磋, 1 挑战天下第一) and goes through his bubble into the battle. */
    private static void fightAtTheRing(int row) {
        talkAndPick(272, 278, row);
        waitFor("the battle", () -> {
            if (GameScreen.subState == 2) {
                press(FIRE);
            }
            return GameScreen.screenState == 7;
        });
    }

    /** 擂主 -> 挑战天下第一, lost: the revive offer, refused with OK (unpaid): back to the title. */
    private static void loseTheChallengeAndRefuseTheRevive() throws Exception {
        fightAtTheRing(1);
        assertEquals("天下第一", GameData.enemies[0].name);
        loseTheBattle();
        waitFor("the revive offer", () -> GameScreen.screenState == 12 && shown() instanceof ServiceForm);
        assertEquals("全体复活", shown().getTitle());
        pressFormCommand(Command.OK);
        waitFor("the title", () -> GameScreen.screenState == 4 && shown() == game);
    }

    @Test
    public void a_lostStoryBattleReturnsToTheMap() throws Exception {
        newGame();
        intoTheStele();
        loseTheSteleBattle();
        playUntilControl();
        assertEquals("the story goes on", 2, GameScreen.resumeEntry);
    }

    @Test
    public void b_lostChallengeOffersThePaidReviveAndUnpaidGoesToTheTitle() throws Exception {
        loseTheChallengeAndRefuseTheRevive();
        // Item 10 must not be in the first bag row after an unpaid answer.
        for (byte id : GameData.roles[0].inventory.slotIds[0]) {
            assertTrue("no 10 granted unpaid", id != 10);
        }
    }

    /** The refused revive leaves the battle without its own end; the next battle must open and be lost as a fresh one. */
    @Test
    public void c_theNextBattleAfterTheRefusedReviveOpensAndIsLostAsAFreshOne() throws Exception {
        // Starts from the title that b left; the methods run in name order on one game.
        skipTitleIntro();
        newGameFromMenu();
        intoTheStele();
        loseTheSteleBattle();
        playUntilControl();
    }

    /** Saved, lost and refused again, then 继续: the next battle holds none of the lost battle's monsters. */
    @Test
    public void d_aBattleAfterContinueHoldsNoneOfTheLostOnesMonsters() throws Exception {
        openMenuPage(4);
        // Saves first, so 继续 has a save to load after the refusal.
        press(DOWN, FIRE, FIRE, RIGHT_SOFT, RIGHT_SOFT); // 存档
        loseTheChallengeAndRefuseTheRevive();
        skipTitleIntro();
        press(FIRE); // 继续
        waitFor("the saved game", () -> GameScreen.screenState == 6 && GameScreen.controlMode == 1 && GameScreen.subState == 1);
        fightAtTheRing(0); // 切磋
        // Checks every enemy slot, not only the first.
        for (int i = 0; i < GameData.enemies.length; i++) {
            assertTrue("no 天下第一 left over", !"天下第一".equals(GameData.enemies[i].name));
        }
    }
}
