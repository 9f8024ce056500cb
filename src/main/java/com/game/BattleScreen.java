/*
 * Runs a turn-based battle between heroes and monsters as a state machine on the static state and
 * subState codes: 17 loads assets, 1 waits briefly, 2 shows the hero about to act, 3 the ring menu
 * and its panels, 4 target picking, 5 the action animation, 7 messages and the reward or defeat
 * sequence, and 18 a special attack. The host calls setup, runs update while loadResources follows
 * GameScreen.loadProgress, then calls start, and handleKey feeds input. render also advances the
 * battle, because in states 5 and 18 it calls the animation steps that apply damage and move
 * battleStep. Shared scratch fields such as battleStep, selected and the floating-number arrays
 * link these steps.
 */
package com.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    /**
     * Shared dialog box taken from GameScreen.dialogBox at load step 30. start and every result
     * message draw through it, so start must not run before that step. resetBattle drops the
     * reference.
     */
    private DialogBox messageBox;
    /**
     * Party members in the fight, set by setup. Their order must match GameData.party, because
     * skillCounts is filled by party index but read with the index that findActiveIndex returns
     * for this array.
     */
    private Role[] heroes;
    /**
     * Every monster of the fight, dead ones included. The methods skip dead ones with isDead, and
     * each monster's spot comes from monsterPosition by its index in this array.
     */
    private Player2[] monsters;
    /**
     * Candidates for the target cursor: living monsters for attacks and skills, living heroes for
     * items. Rebuilt each time an action is chosen.
     */
    private Actor[] pool;
    /**
     * Targets of the current action. Slots start null and are filled by confirm presses, and
     * update leaves state 4 once slot 0 is set. For whole-group actions it is the same array as
     * pool or aliveHeroes, so writes to its slots change that array too.
     */
    private Actor[] selected;
    /**
     * Targets under the cursor, drawn with markers and hp numbers until confirmed. It has one
     * entry per slot of selected.
     */
    private Actor[] previewTargets;
    /**
     * Length of pool when it was built; the attack and item cursors wrap within it.
     */
    private int poolSize;
    /**
     * Index into pool of the first previewed target.
     */
    private int targetCursor;
    private int cursor;
    /**
     * roleId of the hero whose turn it is, chosen by collectRemainingHeroes. findActiveIndex maps
     * it back to an index in heroes.
     */
    private int activeId;
    private Role activeHero;
    /**
     * How many living heroes have not yet acted this round. State 2 draws the turn marker only
     * while it is above zero.
     */
    private byte activeCount;
    /**
     * Number in the background file name /bg<id>.png loaded at step 70. setup replaces the
     * default.
     */
    private int backgroundId = 2;
    /**
     * True while monsters act. State 5 then runs runEnemyTurn, and drawBattleField paints monsters
     * after the heroes so the attacking monster overlaps them.
     */
    private boolean enemyTurn;
    /**
     * Choice made in the menu. State 4 uses these flags to pick the key handling and state 5 to
     * pick the animation. Both are cleared on every key in state 3 and set again by the skill or
     * item confirm.
     */
    private boolean usingItem;
    private boolean usingSkill;
    private Skill skill;
    private Item item;
    /**
     * Highlighted entry of the six-entry ring menu, 0 at the top and moving round to 5. The wrap
     * keys keep it within 0..5.
     */
    private int menuIndex;
    /**
     * Selected row in the skill list. update scrolls the list in pages of three rows based on it.
     */
    private int skillIndex;
    /**
     * Number of non-empty skill slots per party member, indexed like GameData.party. Zero makes
     * the skill list show nothing and ignore confirm for that hero.
     */
    private byte[] skillCounts;
    private int itemIndex;
    /**
     * Compact copies of the non-empty bag slots made by buildItemList: the ids, their stack
     * counts, and how many entries are in use.
     */
    private byte[] itemIds;
    private byte[] itemCounts;
    private byte itemCount;
    private int roundCount;
    /**
     * Set when the chosen skill costs more MP than the hero has. State 7 then waits for confirm
     * and returns to the skill list instead of running the reward sequence.
     */
    private boolean noEnergy;

    private Skill enemySkill;
    private String[] menuNames;
    private Image[] heroFaces;
    private Image backgroundImage;
    private Sprite xsSprite;
    private Sprite attackSprite;
    private Image[] uiImages;
    private Image[] transitionImages;
    private Image numberLarge;
    private Image numberSmall;
    private Sprite hitSprite;
    private Image[] effectImages;
    private int textOffset;
    private Sprite poetSprite;
    private Sprite strikeSprite;
    /**
     * Current screen of the battle. Values handled here: 1 delay, 2 hero banner, 3 menu, 4 target
     * choice, 5 action, 6 result text, 7 messages and results, 17 loading, 18 special attack.
     */
    public static byte state;
    /**
     * Screen within state 3: 1 ring menu, 2 skill list, 3 item list, 4 event panel, 6 drinking
     * transition. It is static so that goBack can change it.
     */
    private static byte subState;
    /**
     * Passed in by setup. Zero shows a different text in state 6 and, after a defeat, opens the
     * shop offer and lets the party retry instead of leaving the battle.
     */
    private int stageLevel;
    /**
     * Tutorial script. Entries k of stateSeq, subStateSeq and introTexts are applied together when
     * the confirm key moves introStep past k.
     */
    private byte[] stateSeq;
    private byte[] subStateSeq;
    private String[] introTexts;
    /**
     * While isIntro is true, handleKey only reacts to confirm keys and render draws the tutorial
     * text over the battle.
     */
    private boolean isIntro;
    private byte introStep;
    private boolean needRefresh;
    /**
     * Step of the result sequence in state 7: 0 to 10 after a victory and 0 to 2 after a defeat.
     * Confirm moves it on, and steps with nothing to show move on by themselves.
     */
    public static int resultIndex;
    /**
     * Drops rolled by checkBattleEnd: slot 0 is a bag item, slots 1 and 2 are equipment. Zero
     * means no drop in that slot.
     */
    private int[] rewardIds;
    private int rewardGold;
    private int rewardExp;
    private int rewardPrestige;
    /**
     * Text of the message being shown in state 7, null when there is none. runSkillAnim waits for
     * it to be null before ending the turn.
     */
    public static String resultMessage = null;
    /**
     * Arms one showing of the current message. update shows the overlay and clears this flag, and
     * a confirm press sets it again, so each reward step and its inventory change run once per
     * press rather than every tick.
     */
    private boolean showMessage;
    /**
     * While true, update in state 7 only shows the pending message and skips the victory and
     * defeat sequences.
     */
    public static boolean inputLocked = false;
    private boolean pendingEnd;
    /**
     * Frames counted in state 1. At 10, setState moves to state 2 and resets the count.
     */
    private int loadTicks;
    private String introCaption;
    /**
     * Flash state for drawBattleField: while blinkOn the background is not drawn. steadyFlash
     * keeps it hidden for 15 frames, flickerFlash for 15 frames with a gap every fifth frame, and
     * blinkTimer counts those frames.
     */
    private boolean blinkOn;
    private int blinkTimer;
    private boolean flickerFlash;
    private boolean steadyFlash;
    /**
     * Two-value counter for the bobbing markers. update reduces it modulo 2 in states 2 and 4, and
     * render and drawTargetMarkers increment it.
     */
    private int animFrame;
    /**
     * Centre of the ring menu and the offsets of its six entries: the top and bottom entries sit
     * menuTipOffsetY above and below, the four side entries menuSideOffsetX across and
     * menuSideOffsetY up or down.
     */
    private int panelX;
    private int panelY;
    private int menuTipOffsetY;
    private int menuSideOffsetY;
    private int menuSideOffsetX;
    /**
     * Scratch width of the panel corner image, recomputed by each drawPanel call.
     */
    private int borderWidth;
    private Skill previewSkill;
    /**
     * Top-left corner of the skill and item list boxes. skillRowY and itemRowY hold the scrolled y
     * of row 0.
     */
    private int boxX;
    private int boxY;
    private int skillRowY;
    /**
     * Bounce offset 0..5 of the scroll arrows, advanced once per drawn panel frame.
     */
    private byte scrollFrame;
    private int itemRowY;
    /**
     * Cycles 0..3 to blink the tutorial highlight every two frames.
     */
    private byte blinkFrame;
    /**
     * Drinking contest flow: transitionFrame counts 30 frames of the slide-in, then transitionDone
     * lets drawTransition roll drinkWon and apply the result.
     */
    private boolean transitionDone;
    private boolean drinkWon;
    private boolean drinkContest;
    private int transitionFrame;
    /**
     * Screen shake: shakeTime counts up to shakeMax, shakeAmp shrinks by shakeDecay, and
     * shakeOffset is the vertical offset drawBattleField adds to the background.
     */
    private int shakeTime;
    private int shakeMax;
    private int shakeAmp;
    private int shakeDecay;
    private int shakeOffset;
    /**
     * Sub-step of runEffectSequence and of the double-hit blow in runEnemyTurn. Both reset it to 0
     * when they finish.
     */
    private int effectStep;
    /**
     * Sub-step of runAttackAnim. firstFrame makes that method capture reflecting and the anchor
     * point once per attack.
     */
    private int effectPhase;
    private int reflectDamage;
    private boolean reflecting;
    private boolean firstFrame;
    private int anchorX;
    private int anchorY;
    /**
     * Set true after a hero's plain attack reaches its number display, so runAttackAnim kills a
     * target whose hp is at or below the damage. A monster strike sets it false.
     */
    private boolean heroStriking;
    /**
     * Step counter reused by every action animation and by the victory sequence. Each owner resets
     * it to 0 when it finishes.
     */
    private int battleStep;
    private int totalDamage;
    /**
     * Stacks rolled after skill hits and shown along the top of the screen. Each drunk stack adds
     * 5% to skill damage, and meditation stacks multiply the crit bonus.
     */
    private byte yuqiStacks;
    private byte meditationStacks;
    private byte drunkStacks;
    /**
     * Scratch count of floating numbers still showing, rebuilt and cleared on each updateEffects
     * call.
     */
    private int pendingHits;
    /**
     * Up to five floating numbers, one per slot: position, value and type (0 drifts left, 1 drifts
     * right, 2 rises). effectCount is the number of slots in use and effectFrames the age of each
     * slot.
     */
    private int[] effectX;
    private int[] effectY;
    private boolean effectActive;
    private Image effectImage;
    private int[] damageValues;
    private int[] damageTypes;
    /**
     * Per-frame steps of the drift paths. They hold 11 entries because a slot moves on frames 0
     * through 10 before it stops.
     */
    private int[] effectDx;
    private int[] effectDy;
    private int[] effectFrames;
    private int maxEffectFrames;
    private int effectCount;
    private byte specialStep;
    /**
     * Index into activeMonsters of the monster acting now in the enemy turn.
     */
    private int monsterTurnIndex;
    /**
     * Index into aliveHeroes of the hero that a monster strike aims at.
     */
    private int targetHeroIndex;
    /**
     * Damage of the current plain attack or monster strike, computed before the animation and
     * applied at its end.
     */
    private int damageRoll;
    /**
     * True when the next monster strike must choose its target and damage. It is cleared once they
     * are chosen and set again after each monster acts.
     */
    private boolean needPickTarget;
    private boolean monsterUsingSkill;
    private boolean monsterStriking;
    /**
     * Set when a monster strike becomes a double hit. Both blows are then applied inside the
     * double-hit steps, so the usual damage step skips its own.
     */
    private boolean doubleHit;
    /**
     * Attack value used for the second blow of a double hit.
     */
    private int skillDamage;
    private String battleResult;
    /**
     * Kill markers at positions where a target has just dropped to 0 hp; a zero coordinate marks
     * an empty slot. They are shown until the marker sprite reaches its last frame.
     */
    private boolean showHitMarkers;
    private int[] hitX;
    private int[] hitY;

    /**
     * Skill damage terms for the current hero action, set by prepareSkillAction and runSkillAnim.
     * critDamage holds only the bonus part, so a hero critDamage of 150 is kept as 50.
     */
    private int baseDamage;
    private int attackValue;
    private int critChance;
    private int critDamage;

    /**
     * Bonus effects of the chosen skill. prepareSkillAction sets at most one of them from the
     * skill's bonusType. The chance values are percentages rolled after the hit.
     */
    private byte yuqiChance;
    private byte mpRestoreChance;
    private byte hpRestoreChance;
    private byte meditationChance;
    private byte drunkChance;
    private int turnDamageBonus;
    private int hateTransfer;

    /**
     * Caches rebuilt by collectAliveMonsters, collectAliveHeroes and collectRemainingHeroes. Each
     * call replaces the array, so indices such as monsterTurnIndex refer to the latest build.
     */
    private Player2[] activeMonsters;
    private Role[] aliveHeroes;
    private Role[] remainingHeroes;

    /**
     * Sets layout constants and the tutorial script. The battle arrays and images stay null until
     * setup and loadResources fill them.
     */
    public BattleScreen() {
        noEnergy = false;
        // Labels shown above the ring menu, indexed by menuIndex.
        menuNames = new String[]{"\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1", "\u9632\u5fa1", "\u9152\u6597",
                "\u5546\u5e97", "\u9003\u8dd1", "\u5176\u4ed6"};
        // Tutorial script by introStep: the state and sub-state applied at each step. Step 3
        // selects subState 6, which handleKey uses to start the drinking contest.
        stateSeq = new byte[]{3, 3, 3, 3, 5, 2, 2};
        subStateSeq = new byte[]{1, 1, 7, 6, 7, 7, 7};
        introTexts = new String[]{
            "\u6559\u5b66\u6a21\u5f0f",
            "\u6bcf\u4e00\u6b21\u6218\u6597\u91cc\uff0c\u4f60\u90fd\u53ef\u4ee5\u4e0e\u654c\u4eba\u8fdb\u884c\u4e00\u6b21\u62fc\u9152\u3002",
            "\u5982\u679c\u80dc\u5229\uff0c\u654c\u4eba\u7684\u751f\u547d\u5c06\u964d\u4f4e\u4e00\u534a\uff0c\u5931\u8d25\u7684\u8bdd\uff0c\u4f60\u7684\u6c14\u91cf\u4f1a\u53d8\u6210\u96f6\u3002",
            "\u6559\u5b66333",
            "\u4f60\u7684\u9152\u91cf\u7b49\u7ea7\u8d8a\u9ad8\u5c31\u8d8a\u5bb9\u6613\u83b7\u80dc\uff0c\u53ef\u4ee5\u5728\u975e\u6218\u6597\u7684\u60c5\u51b5\u4e0b\u4ece\u72b6\u6001\u680f\u4e0a\u7684\u79f0\u53f7\u4e2d\u770b\u51fa\u3002\u73b0\u5728\u654c\u4eba\u53d8\u5f31\u4e86\uff0c\u5c3d\u60c5\u6218\u6597\u5427\u3002",
            "\u8bf7\u968f\u65f6\u6ce8\u610f\u4e0b\u9762\u7684\u4ec7\u6068\u503c\uff0c\u602a\u7269\u4f1a\u4f18\u5148\u653b\u51fb\u4ec7\u6068\u9ad8\u7684\u5355\u4f4d\uff01",
            "\u6559\u5b6666"
        };
        isIntro = false;
        introStep = 0;
        showMessage = true;
        introCaption = "\u64ad\u653e\u6218\u6597\u5f00\u573a\u52a8\u753b";
        blinkOn = false;
        flickerFlash = false;
        steadyFlash = false;
        animFrame = 0;
        panelX = 110;
        panelY = 177;
        menuTipOffsetY = 33;
        menuSideOffsetY = 17;
        menuSideOffsetX = 27;
        boxX = 45;
        boxY = 105;
        skillRowY = boxY + 25;
        itemRowY = boxY + 25;
        blinkFrame = 0;
        transitionDone = false;
        drinkWon = false;
        drinkContest = false;
        transitionFrame = 0;
        firstFrame = true;
        effectActive = false;
        // Drift path of a floating number: 3 px sideways and the listed vertical step on each of
        // frames 0..10. Over the whole path a number moves 33 px sideways and ends 15 px above
        // where it started, since the vertical steps sum to -15.
        effectDx = new int[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
        effectDy = new int[]{-12, -9, -5, 0, 5, 9, 12, -9, -5, -1, 0};
        // Five slots for floating numbers and kill markers, matching the five positions that
        // monsterPosition provides.
        effectFrames = new int[5];
        maxEffectFrames = 10;
        specialStep = 0;
        needPickTarget = true;
        monsterUsingSkill = false;
        monsterStriking = false;
        doubleHit = false;
        battleResult = null;
        showHitMarkers = false;
        hitX = new int[5];
        hitY = new int[5];
    }

    /**
     * Begins the tutorial. It shows text 0, applies step 0 of the script (the ring menu) and
     * highlights entry 4, whose confirm starts the drinking contest. It needs messageBox, so
     * loadResources must have passed step 30.
     */
    public final void start() {
        isIntro = true;
        introStep = 1;
        subState = subStateSeq[0];
        state = stateSeq[0];
        messageBox.showOverlay(introTexts[0], false);
        menuIndex = 4;
    }

    /**
     * Paints one frame. State 1 shows the caption plus the tick count, 17 a blank screen, and
     * anything else shows the field, floating numbers and kill markers, then the state's own
     * layer, then the tutorial overlay on top. In states 5 and 18 the animation methods called
     * here also change hp, battleStep and state, so skipping frames pauses the battle.
     */
    public final void render(Graphics graphics) {
        if (state == 1) {
            BaseCanvas.fillScreen(graphics, 0);
            graphics.setColor(255, 255, 255);
            GraphicsUtil.drawBitmapText(graphics, introCaption + loadTicks, GameData.screenWidth >> 1, GameData.screenHeight >> 1, 17);
            return;
        }
        if (state == 17) {
            BaseCanvas.fillScreen(graphics, 0);
            return;
        } else {
            BaseCanvas.fillScreen(graphics, 0);
        }

        drawBattleField(graphics);
        updateEffects(graphics);
        drawHitMarkers(graphics);

        switch (state) {
            case 2:
                // Centres the name. The subtraction is done before the shift, so with a 240 px
                // screen and a 40 px name x is (240 - 40) >> 1 = 100.
                GraphicsUtil.drawBitmapText(graphics, this.activeHero.name, GameData.screenWidth - GameData.font.stringWidth(this.activeHero.name) >> 1, 25, 36);
                if (this.activeCount > 0) {
                    // Turn marker above the active hero, moved by 2 px between the two animFrame
                    // values so it bobs.
                    if (this.animFrame == 0) {
                        graphics.drawImage(this.uiImages[0], this.activeHero.posX - 10, this.activeHero.posY - 70, 0);
                    } else {
                        graphics.drawImage(this.uiImages[0], this.activeHero.posX - 10, this.activeHero.posY - 68, 0);
                    }
                }
                this.animFrame++;
                break;
            case 3:
                switch (subState) {
                    case 1:
                        // Ring menu: the base image is centred on the panel (anchor 3 is
                        // HCENTER|VCENTER), then the highlight goes under the current entry, then
                        // the six icons at the same offsets: 0 top, 1 upper left, 2 lower left, 3
                        // bottom, 4 lower right, 5 upper right.
                        graphics.drawImage(this.uiImages[21], this.panelX, this.panelY, 3);
                        switch (this.menuIndex) {
                            case 0:
                                graphics.drawImage(this.uiImages[22], this.panelX, this.panelY - this.menuTipOffsetY, 3);
                                break;
                            case 1:
                                graphics.drawImage(this.uiImages[22], this.panelX - this.menuSideOffsetX, this.panelY - this.menuSideOffsetY, 3);
                                break;
                            case 2:
                                graphics.drawImage(this.uiImages[22], this.panelX - this.menuSideOffsetX, this.panelY + this.menuSideOffsetY, 3);
                                break;
                            case 3:
                                graphics.drawImage(this.uiImages[22], this.panelX, this.panelY + this.menuTipOffsetY, 3);
                                break;
                            case 4:
                                graphics.drawImage(this.uiImages[22], this.panelX + this.menuSideOffsetX, this.panelY + this.menuSideOffsetY, 3);
                                break;
                            case 5:
                                graphics.drawImage(this.uiImages[22], this.panelX + this.menuSideOffsetX, this.panelY - this.menuSideOffsetY, 3);
                                break;
                        }
                        graphics.drawImage(this.uiImages[3], this.panelX, this.panelY - this.menuTipOffsetY, 3);
                        graphics.drawImage(this.uiImages[4], this.panelX - this.menuSideOffsetX, this.panelY - this.menuSideOffsetY, 3);
                        graphics.drawImage(this.uiImages[5], this.panelX - this.menuSideOffsetX, this.panelY + this.menuSideOffsetY, 3);
                        graphics.drawImage(this.uiImages[6], this.panelX, this.panelY + this.menuTipOffsetY, 3);
                        graphics.drawImage(this.uiImages[7], this.panelX + this.menuSideOffsetX, this.panelY + this.menuSideOffsetY, 3);
                        graphics.drawImage(this.uiImages[8], this.panelX + this.menuSideOffsetX, this.panelY - this.menuSideOffsetY, 3);
                        // Label of the highlighted entry, centred along the top.
                        GraphicsUtil.drawBitmapText(graphics, this.menuNames[this.menuIndex], GameData.screenWidth - graphics.getFont().stringWidth(this.menuNames[this.menuIndex]) >> 1, 8, 0);
                        break;
                    case 2:
                        this.drawSkillPanel(graphics);
                        break;
                    case 3:
                        this.drawItemPanel(graphics);
                        break;
                    case 4:
                        GameData.eventPanel.render(graphics);
                        break;
                    case 6:
                        this.drawTransition(graphics);
                        break;
                }
                break;
            case 4:
                this.drawTargetMarkers(graphics);
                break;
            case 5:
                // The shake advances once per frame of an action, whichever animation runs.
                this.updateShake();
                // Order matters: enemyTurn wins over hero flags left from the last hero action,
                // then item, skill and drinking contest are checked, and a plain attack runs when
                // none is set.
                if (this.enemyTurn) {
                    this.runEnemyTurn(graphics);
                } else if (this.usingItem) {
                    this.runHealAnim(graphics);
                } else if (this.usingSkill) {
                    this.runSkillAnim(graphics);
                } else if (this.drinkContest) {
                    this.drawTransition(graphics);
                } else {
                    this.runHeroAttackAnim(graphics);
                }
                break;
            case 6:
                graphics.setColor(255);
                GraphicsUtil.drawBitmapText(graphics, this.battleResult, GameData.screenWidth >> 1, GameData.screenHeight >> 1, 17);
                // With stageLevel 0 the shown text is replaced and pushed to the overlay on every
                // frame of state 6.
                if (this.stageLevel == 0) {
                    this.battleResult = "\u6218\u6597\u5931\u8d25";
                    this.messageBox.showOverlay(this.battleResult, false);
                }
                break;
            case 7:
                if (resultMessage != null) {
                    this.messageBox.paintOverlay(graphics);
                }
                break;
            case 18:
                this.runSpecialAnim(graphics);
                break;
        }
        // Tutorial layer, drawn last so it covers the battle. Steps 0 and 4 show no text.
        if (this.isIntro) {
            graphics.setFont(GameData.font);
            switch (this.introStep) {
                case 0:
                    return;
                case 1:
                    this.messageBox.paintOverlay(graphics);
                    return;
                case 2:
                    this.messageBox.paintOverlay(graphics);
                    return;
                case 3:
                    this.messageBox.paintOverlay(graphics);
                    return;
                case 4:
                    return;
                case 5:
                    this.messageBox.paintOverlay(graphics);
                    return;
                case 6:
                    // blinkFrame runs 0,1,2,3. Divided by 2 it gives 0 for two frames and 1 for
                    // the next two, so the two rectangles alternate every two frames.
                    if (this.blinkFrame < 3) {
                        ++this.blinkFrame;
                    } else {
                        this.blinkFrame = 0;
                    }
                    if (this.blinkFrame / 2 == 0) {
                        graphics.setColor(16728128);
                        graphics.drawRect(45, 300, 45, 14);
                    } else {
                        graphics.setColor(255);
                        graphics.drawRect(47, 302, 41, 10);
                    }
                    this.messageBox.paintOverlay(graphics);
                    return;
                case 7:
                    this.messageBox.paintOverlay(graphics);
                    return;
                case 8:
                    this.messageBox.paintOverlay(graphics);
                    break;
            }
        }
    }

    /**
     * Per-tick logic that needs no drawing: the load countdown, menu scrolling, leaving target
     * selection, the state 7 result sequences and asset loading in state 17. The action animations
     * are not run here; render runs them.
     */
    public final void update() {
        switch (state) {
            case 1:
                // Counts one frame. setState(-1) moves on to state 2 once the count reaches 10.
                ++this.loadTicks;
                this.setState((byte) -1);
                break;
            case 2:
                this.animFrame %= 2;
                break;
            case 3:
                if (this.needRefresh) {
                    this.needRefresh = false;
                }
                switch (this.menuIndex) {
                    case 1:
                        // Rows are 19 px apart, so a page of three is 57 px. For example,
                        // skillIndex 4 gives page 1 and skillRowY = 105 + 25 - 57 = 73.
                        this.skillRowY = this.boxY + 25 - this.skillIndex / 3 * 57;
                        break;
                    case 2:
                        this.itemRowY = this.boxY + 25 - this.itemIndex / 3 * 57;
                        break;
                }
                break;
            case 4:
                this.animFrame %= 2;
                // Waits for the confirm key to fill slot 0, then starts the action and resets the
                // menu so the next hero opens on entry 0.
                if (this.selected[0] == null) break;
                this.setState((byte) 5);
                this.skillIndex = 0;
                subState = 1;
                this.itemIndex = 0;
                this.cursor = 0;
                this.targetCursor = 0;
                this.menuIndex = 0;
                break;
            case 5:
                break;
            case 7:
                if (!inputLocked) {
                    // All monsters down: play the victory pose, then step through the rewards
                    if (this.activeMonsters.length == 0) {
                        // battleStep 0 starts the victory action 6 on every party sprite, 1 waits
                        // for the first member's animation, and 2 runs the reward list.
                        switch (this.battleStep) {
                            case 0:
                                for (int i = 0; i < GameData.party.length; ++i) {
                                    GameData.party[i].sprite.setAction(6);
                                }
                                ++this.battleStep;
                                return;
                            case 1:
                                if (GameData.party[0].isAnimationDone()) {
                                    for (int i = 0; i < GameData.party.length; ++i) {
                                        GameData.party[i].sprite.setAction(0);
                                    }
                                    resultMessage = null;
                                    ++this.battleStep;
                                }
                                return;
                            case 2:
                                // A key press sets showMessage, so each reward step, and the
                                // inventory change in it, runs once per press instead of every
                                // tick.
                                if (!this.showMessage) {
                                    return;
                                }
                                // resultIndex steps: 0 bag drop, 1 and 2 equipment drops, 3 gold,
                                // 4 experience, 5 to 7 level-ups of party members 0 to 2, 8
                                // prestige, 9 win or loss text, 10 leave. A step with nothing to
                                // show increments resultIndex itself, so the next tick shows the
                                // next step without a key.
                                switch (resultIndex) {
                                    case 0:
                                        if (this.rewardIds[resultIndex] != 0) {
                                            resultMessage = GameData.items.getItem(this.rewardIds[resultIndex]).name;
                                            GameData.party[0].inventory.addPotion(this.rewardIds[resultIndex]);
                                            if (this.showMessage) {
                                                this.messageBox.showOverlay(new StringBuffer("\u5f97\u5230:").append(resultMessage).toString(), false);
                                            }
                                            this.showMessage = false;
                                            return;
                                        }
                                        resultMessage = null;
                                        ++resultIndex;
                                        return;
                                    case 1:
                                        if (this.rewardIds[resultIndex] != 0) {
                                            resultMessage = GameData.equipTable.getItem(this.rewardIds[resultIndex]).name;
                                            GameData.party[0].inventory.addToStash(this.rewardIds[resultIndex]);
                                            if (this.showMessage) {
                                                this.messageBox.showOverlay(new StringBuffer("\u5f97\u5230:").append(resultMessage).toString(), false);
                                            }
                                            this.showMessage = false;
                                            return;
                                        }
                                        resultMessage = null;
                                        ++resultIndex;
                                        return;
                                    case 2:
                                        if (this.rewardIds[resultIndex] != 0) {
                                            resultMessage = GameData.equipTable.getItem(this.rewardIds[resultIndex]).name;
                                            GameData.party[0].inventory.addToStash(this.rewardIds[resultIndex]);
                                            if (this.showMessage) {
                                                this.messageBox.showOverlay(new StringBuffer("\u5f97\u5230:").append(resultMessage).toString(), false);
                                            }
                                            this.showMessage = false;
                                            return;
                                        }
                                        resultMessage = null;
                                        ++resultIndex;
                                        return;
                                    case 3:
                                        resultMessage = new StringBuffer("\u83b7\u5f97\u91d1\u94b1\uff1a").append(this.rewardGold).toString();
                                        if (this.showMessage) {
                                            this.messageBox.showOverlay(resultMessage, false);
                                        }
                                        this.showMessage = false;
                                        return;
                                    case 4:
                                        resultMessage = new StringBuffer("\u83b7\u5f97\u7ecf\u9a8c\uff1a").append(this.rewardExp).toString();
                                        if (this.showMessage) {
                                            this.messageBox.showOverlay(resultMessage, false);
                                        }
                                        this.showMessage = false;
                                        return;
                                    case 5:
                                        // exp is set to 0 after the level rises, so at most one
                                        // level is gained per member here and any surplus is not
                                        // kept. The break reaches the shared showMessage = false
                                        // below the switch.
                                        if (GameData.party[0].nextLevelExp <= GameData.party[0].exp) {
                                            GameData.party[0].level++;
                                            resultMessage = new StringBuffer(String.valueOf(GameData.party[0].name))
                                                    .append("\u5230\u8fbe").append(GameData.party[0].level)
                                                    .append("\u7ea7").toString();
                                            GameData.party[0].exp = 0;
                                            if (this.showMessage) {
                                                this.messageBox.showOverlay(resultMessage, false);
                                            }
                                            GameData.party[0].levelUp();
                                            break;
                                        }
                                        ++resultIndex;
                                        return;
                                    case 6:
                                        // Skipped when the party has fewer than two members, so
                                        // party[1] is only read when it exists.
                                        if (GameData.party.length >= 2 && GameData.party[1].nextLevelExp <= GameData.party[1].exp) {
                                            GameData.party[1].level++;
                                            resultMessage = new StringBuffer(String.valueOf(GameData.party[1].name))
                                                    .append("\u5230\u8fbe").append(GameData.party[1].level)
                                                    .append("\u7ea7").toString();
                                            GameData.party[1].exp = 0;
                                            if (this.showMessage) {
                                                this.messageBox.showOverlay(resultMessage, false);
                                            }
                                            GameData.party[1].levelUp();
                                            break;
                                        }
                                        ++resultIndex;
                                        return;
                                    case 7:
                                        if (GameData.party.length >= 3 && GameData.party[2].nextLevelExp <= GameData.party[2].exp) {
                                            GameData.party[2].level++;
                                            resultMessage = new StringBuffer(String.valueOf(GameData.party[2].name))
                                                    .append("\u5230\u8fbe").append(GameData.party[2].level)
                                                    .append("\u7ea7").toString();
                                            if (this.showMessage) {
                                                this.messageBox.showOverlay(resultMessage, false);
                                            }
                                            GameData.party[2].levelUp();
                                            GameData.party[2].exp = 0;
                                            break;
                                        }
                                        ++resultIndex;
                                        return;
                                    case 8:
                                        if (this.rewardPrestige > 0) {
                                            resultMessage = new StringBuffer("\u83b7\u5f97\u5a01\u671b:").append(this.rewardPrestige).toString();
                                            if (this.showMessage) {
                                                this.messageBox.showOverlay(resultMessage, false);
                                            }
                                            this.showMessage = false;
                                            return;
                                        }
                                        ++resultIndex;
                                        return;
                                    case 9:
                                        // The text depends on aliveHeroes as built by the last
                                        // collectAliveHeroes call.
                                        if (this.aliveHeroes.length == 0) {
                                            resultMessage = "\u6218\u6597\u5931\u8d25!!";
                                        } else {
                                            resultMessage = "\u6218\u6597\u80dc\u5229!!";
                                        }
                                        if (this.showMessage) {
                                            this.messageBox.showOverlay(resultMessage, false);
                                        }
                                        this.showMessage = false;
                                        return;
                                    case 10:
                                        // Last step: resetBattle returns to the map, and both
                                        // counters go back to 0 for the next battle.
                                        resultMessage = null;
                                        this.resetBattle();
                                        resultIndex = 0;
                                        this.battleStep = 0;
                                        return;
                                    default:
                                        return;
                                }
                                this.showMessage = false;
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                    // Whole party down: defeat message, then either retry or leave the battle
                    if (this.aliveHeroes.length == 0) {
                        // Defeat: step 0 shows the message and a key moves to step 1. Step 1
                        // either leaves through resetBattle or, for stageLevel 0, opens the shop
                        // offer. Step 2 revives everyone and restarts the round.
                        switch (resultIndex) {
                            case 0:
                                resultMessage = "\u6218\u6597\u5931\u8d25";
                                if (this.showMessage) {
                                    this.messageBox.showOverlay(resultMessage, false);
                                }
                                this.showMessage = false;
                                return;
                            case 1:
                                // For stageLevel 0, heroes are refilled and resultIndex is set to
                                // 2 before the shop screen opens, so when state 7 runs again step
                                // 2 restarts the fight at state 2.
                                if (this.stageLevel == 0) {
                                    resultIndex = 0;
                                    this.battleStep = 0;
                                    GameScreen.screenState = 12;
                                    for (int i = 0; i < this.heroes.length; ++i) {
                                        this.heroes[i].hp = this.heroes[i].maxHp;
                                        this.heroes[i].mp = this.heroes[i].maxMp;
                                        this.heroes[i].sprite.setAction(0);
                                    }
                                    this.cursor = 0;
                                    this.skillIndex = 0;
                                    this.menuIndex = 0;
                                    this.battleStep = 0;
                                    resultIndex = 2;
                                    // Prepares shop entry 7 for the panel: its count is zeroed,
                                    // the subtitle and title strings are built from counts and
                                    // tiers, and showPanel gets its name, description and tier.
                                    ShopCatalog shop = GameScreen.shopCatalog;
                                    ShopCatalog.selected = 7;
                                    shop.counts[ShopCatalog.selected] = 0;
                                    shop.subtitle = new StringBuffer(String.valueOf(shop.counts[ShopCatalog.selected])).append("\u6761").toString();
                                    shop.title = new StringBuffer(String.valueOf(shop.tiers[ShopCatalog.selected])).append("\u6761").toString();
                                    GameScreen.midlet.showPanel(shop.itemNames[ShopCatalog.selected], shop.itemDescriptions[ShopCatalog.selected], shop.tiers[ShopCatalog.selected]);
                                    return;
                                }
                                this.resetBattle();
                                resultIndex = 0;
                                this.battleStep = 0;
                                return;
                            case 2:
                                // Full restore and new round: hp and mp go to maximum, acted is
                                // cleared so every hero can act, and the fight resumes at state 2
                                // with the enemy turn off.
                                for (int i = 0; i < this.heroes.length; ++i) {
                                    this.heroes[i].hp = this.heroes[i].maxHp;
                                    this.heroes[i].mp = this.heroes[i].maxMp;
                                    this.heroes[i].acted = false;
                                    this.heroes[i].sprite.setAction(0);
                                }
                                resultMessage = null;
                                this.cursor = 0;
                                this.skillIndex = 0;
                                this.menuIndex = 0;
                                this.battleStep = 0;
                                this.enemyTurn = false;
                                state = 2;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    return;
                }
                // Reached while inputLocked is set, for example after the not-enough-MP message.
                // The pending message is shown once and nothing else happens until handleKey
                // clears the lock.
                if (!this.noEnergy && this.aliveHeroes.length != 0 && this.activeMonsters.length != 0) {
                    if (resultMessage != null && this.showMessage) {
                        this.messageBox.showOverlay(resultMessage, false);
                    }
                    this.showMessage = false;
                    return;
                }
                if (resultMessage != null && this.showMessage) {
                    this.messageBox.showOverlay(resultMessage, false);
                }
                this.showMessage = false;
                break;
            case 17:
                // Loads one chunk per tick. GameScreen must step loadProgress through the values
                // that loadResources handles.
                this.loadResources();
                break;
        }
    }

    /**
     * Stores the fight's parameters and prepares two tip texts wrapped at 160 px: a random one and
     * the last entry. It must run before loadResources, whose steps read heroes, monsters and
     * backgroundId.
     */
    public final void setup(int backgroundId, Role[] heroes, Player2[] monsters, int stageLevel) {
        GameScreen.tipLines = GraphicsUtil.wrapTextByFont(GameScreen.tips[GraphicsUtil.nextRandom(GameScreen.tips.length)], 160, GameData.font);
        GameScreen.tipFooter = GraphicsUtil.wrapTextByFont(GameScreen.tips[GameScreen.tips.length - 1], 160, GameData.font);
        this.backgroundId = backgroundId;
        this.stageLevel = stageLevel;
        this.heroes = heroes;
        this.monsters = monsters;
    }

    /**
     * Does only the part of loading that matches GameScreen.loadProgress and nothing for other
     * values. Steps depend on earlier ones: 25 needs heroes from setup, 35 adds to the zeroed
     * counts made at 25, and 50 fills the arrays made at 45. The sprites at step 15 are created
     * only when null, so running the step again keeps those already present.
     */
    public final void loadResources() {
        switch (GameScreen.loadProgress) {
            case 15:
                if (this.xsSprite == null) {
                    this.xsSprite = new Sprite("/xs.sprite", "/xs.png");
                }
                if (GameData.statusSprite == null) {
                    GameData.statusSprite = new Sprite("/zhuangtai.sprite", "/zhuangtai.png");
                }
                if (GameData.bossSprite == null) {
                    GameData.bossSprite = new Sprite("/spx/boss.sprite", "/spx/boss.png");
                }
                if (this.poetSprite == null) {
                    this.poetSprite = new Sprite("/spx/libai.sprite", "/spx/libai.png");
                }
                if (this.strikeSprite == null) {
                    this.strikeSprite = new Sprite("/spx/bd.sprite", "/spx/bd.png");
                }
                if (this.attackSprite == null) {
                    this.attackSprite = new Sprite("/spx/yanhui.sprite", "/spx/yanhui.png");
                }
                this.textOffset = GameData.textOffset;
                break;
            case 25:
                // Counts for up to four party members. The buildItemList call here also needs
                // heroes[0].
                this.skillCounts = new byte[4];
                this.buildItemList();
                this.effectX = new int[5];
                this.effectY = new int[5];
                this.damageValues = new int[5];
                this.damageTypes = new int[5];
                break;
            case 30:
                this.messageBox = GameScreen.dialogBox;
                break;
            case 35:
                // Counts only non-zero skill ids; for example, ids {3, 0, 7, 0} give 2.
                for (int i = 0; i < GameData.party.length; ++i) {
                    for (int j = 0; j < GameData.party[i].skillIds.length; ++j) {
                        if (GameData.party[i].skillIds[j] == 0) continue;
                        ++this.skillCounts[i];
                    }
                }
                break;
            case 45:
                this.uiImages = new Image[43];
                this.effectImages = new Image[7];
                this.heroFaces = new Image[3];
                break;
            case 50:
                for (int i = 0; i < this.heroFaces.length; ++i) {
                    this.heroFaces[i] = GraphicsUtil.loadImage(new StringBuffer("/ui/xt_").append(i + 1).append(".png").toString());
                }
                // Loads u0..u42 by index, then slots 41 and 42 are overwritten with u96 and u97.
                for (int i = 0; i < this.uiImages.length; ++i) {
                    this.uiImages[i] = GraphicsUtil.loadImage(new StringBuffer("/ui/u").append(i).append(".png").toString());
                }
                this.uiImages[41] = GraphicsUtil.loadImage("/ui/u96.png");
                this.uiImages[42] = GraphicsUtil.loadImage("/ui/u97.png");
                break;
            case 55:
                this.transitionImages = new Image[3];
                for (int i = 0; i < this.transitionImages.length; ++i) {
                    this.transitionImages[i] = GraphicsUtil.loadImage(new StringBuffer("/ui/p_").append(i).append(".png").toString());
                }
                break;
            case 65:
                for (int i = 0; i < 7; ++i) {
                    this.effectImages[i] = GraphicsUtil.loadImage(new StringBuffer("/pp").append(i + 1).append(".png").toString());
                }
                break;
            case 70:
                this.backgroundImage = GraphicsUtil.loadImage(new StringBuffer("/bg").append(this.backgroundId).append(".png").toString());
                this.numberLarge = GraphicsUtil.loadImage("/num02.png");
                this.numberSmall = GraphicsUtil.loadImage("/num03.png");
                this.hitSprite = new Sprite("/re.sprite", "/re.png");
                break;
            case 75:
                if (GameScreen.mapLoaded) {
                    GameScreen.mapLoaded = false;
                }
                // Places each monster by its index among all monsters, dead or alive, so positions
                // stay fixed as monsters fall.
                for (int i = 0; i < this.monsters.length; ++i) {
                    Point pos = BattleScreen.monsterPosition(this.monsters.length, i);
                    this.monsters[i].setPosition(pos.x, pos.y);
                }
                break;
            case 80:
                // Places heroes on the right-hand side, flags them as in battle and puts their
                // sprites in standing action 0.
                for (int i = 0; i < this.heroes.length; ++i) {
                    Point pos = BattleScreen.heroPosition(this.heroes.length, i);
                    this.heroes[i].posX = pos.x;
                    this.heroes[i].posY = pos.y;
                    this.heroes[i].inBattle = true;
                    this.heroes[i].sprite.setPosition(pos.x, pos.y);
                    this.heroes[i].sprite.setAction(0);
                }
                break;
            case 85:
                // Recounts skills from zero, because the counting at step 35 only adds.
                for (int i = 0; i < GameData.party.length; ++i) {
                    this.skillCounts[i] = 0;
                    for (int j = 0; j < GameData.party[i].skillIds.length; ++j) {
                        if (GameData.party[i].skillIds[j] == 0) continue;
                        ++this.skillCounts[i];
                    }
                }
                break;
            case 90:
                Effect.getInstance();
                break;
            case 95:
                // Chooses the first hero to act and sets activeHero, which render and handleKey
                // read in state 2.
                this.collectRemainingHeroes();
                break;
        }
    }

    /**
     * Compacts row 0 of hero 0's bag. Non-zero slot ids and their counts are copied in order to
     * the front of itemIds and itemCounts, so slots {0, 5, 0, 9} give ids {5, 9, 0, 0} and
     * itemCount 2. The trailing zeros let drawItemPanel treat id 0 as an empty list.
     */
    private void buildItemList() {
        this.itemCount = 0;
        this.itemIds = new byte[this.heroes[0].inventory.slotIds[0].length];
        this.itemCounts = new byte[this.heroes[0].inventory.slotIds[0].length];
        for (int i = 0; i < this.heroes[0].inventory.slotIds[0].length; ++i) {
            if (this.heroes[0].inventory.slotIds[0][i] == 0) continue;
            this.itemIds[this.itemCount] = this.heroes[0].inventory.slotIds[0][i];
            this.itemCounts[this.itemCount] = this.heroes[0].inventory.counts[0][i];
            ++this.itemCount;
        }
    }

    /**
     * -1 advances along the chain 1 to 2 (only once loadTicks reaches 10), 2 to 3, 3 to 4, 4 to 5
     * and 5 to 6, and leaves any other state as it is. Any other value is stored directly.
     */
    private void setState(byte newState) {
        if (newState == -1) {
            switch (state) {
                case 17: {
                    break;
                }
                case 1: {
                    if (this.loadTicks == 10) {
                        this.loadTicks = 0;
                        state = 2;
                    }
                    break;
                }
                case 2: {
                    state = 3;
                    break;
                }
                case 3: {
                    state = 4;
                    break;
                }
                case 4: {
                    state = 5;
                    break;
                }
                case 5: {
                    state = 6;
                    break;
                }
            }
        } else {
            state = newState;
        }
    }

    /**
     * Back key: from the ring menu to the hero banner, from any panel of state 3 to the ring menu,
     * and from target choice to the menu. It is static because it only touches the static state
     * fields.
     */
    public static void goBack() {
        switch (state) {
            case 3: {
                switch (subState) {
                    case 1: {
                        state = 2;
                        break;
                    }
                    default: {
                        subState = 1;
                        break;
                    }
                }
                break;
            }
            case 4: {
                state = 3;
                break;
            }
        }
    }

    /**
     * Routes a key by state. Confirm is -5 or 53 (KEY_NUM5), and -6 also confirms in the ring menu
     * and the tutorial. -1 and 50 move back in lists, -2 and 56 move forward, and -7 goes back.
     * During the tutorial only confirm keys count, and each one plays the next script step.
     */
    public final void handleKey(int key) {
        if (!this.isIntro) {
            switch (state) {
                case 2:
                    switch (key) {
                        case -5:
                        case 53: {
                            // setState(-1) turns state 2 into state 3, and the ring menu opens on
                            // its root.
                            this.setState((byte) -1);
                            subState = 1;
                            this.animFrame = 0;
                            break;
                        }
                        // Recomputes the remaining heroes while the sprite is nudged;
                        // collectRemainingHeroes makes the first hero that has not acted the
                        // active one.
                        case -2:
                        case 56: {
                            this.activeHero.sprite.setPosition(this.activeHero.posX + 10, this.activeHero.posY + 10);
                            this.collectRemainingHeroes();
                            this.activeHero.sprite.setPosition(this.activeHero.posX - 10, this.activeHero.posY - 10);
                            break;
                        }
                        case -1:
                        case 50: {
                            this.activeHero.sprite.setPosition(this.activeHero.posX + 10, this.activeHero.posY + 10);
                            this.activeHero.sprite.setPosition(this.activeHero.posX - 10, this.activeHero.posY - 10);
                            break;
                        }
                        // Key 57 (KEY_NUM9) sets the first living monster's hp to 0, prints its
                        // name and checks whether the battle is over.
                        case 57: {
                            for (int i = 0; i < this.monsters.length; ++i) {
                                if (this.monsters[i].isDead()) continue;
                                this.monsters[i].hp = 0;
                                System.out.println(new StringBuffer(String.valueOf(this.monsters[i].name)).append("\u6b7b\u4ea1").toString());
                                this.checkBattleEnd();
                                break;
                            }
                            break;
                        }
                    }
                    break;
                case 3:
                    // Cleared on every key here so the flags only describe an action chosen from
                    // this menu; the skill and item confirms set them again.
                    this.usingSkill = false;
                    this.usingItem = false;
                    switch (subState) {
                        case 1:
                            switch (key) {
                                case -6:
                                case -5:
                                case 53: {
                                    switch (this.menuIndex) {
                                        case 0:
                                            // Plain attack: the targets are the living monsters
                                            // and the first is previewed. pool[0] exists because a
                                            // battle with no living monster has already ended.
                                            // setState(-1) moves to target choice.
                                            this.pool = this.collectAliveMonsters();
                                            this.selected = new Actor[1];
                                            this.previewTargets = new Actor[1];
                                            this.previewTargets[0] = this.pool[0];
                                            this.poolSize = this.pool.length;
                                            this.setState((byte) -1);
                                            break;
                                        case 1:
                                            subState = 2;
                                            break;
                                        case 2:
                                            this.buildItemList();
                                            subState = 3;
                                            break;
                                        // Defend: the hero gives up the action, and defending
                                        // raises their block in the monster damage formula until
                                        // the enemy turn ends. Then the results, the next hero or
                                        // an enemy turn follows.
                                        case 3:
                                            this.activeHero.defending = true;
                                            this.activeHero.acted = true;
                                            this.animFrame = 0;
                                            ++this.roundCount;
                                            this.cursor = 0;
                                            this.skillIndex = 0;
                                            this.menuIndex = 0;
                                            if (!this.checkBattleEnd()) {
                                                if (this.collectRemainingHeroes().length == 0) {
                                                    this.enemyTurn = true;
                                                    this.setState((byte) 5);
                                                    break;
                                                }
                                                this.setState((byte) 2);
                                                break;
                                            }
                                            state = 7;
                                            break;
                                        case 4:
                                            // Only for roleId 1 and while a drinking chance
                                            // remains; drawTransition uses one up.
                                            if (GameData.drinkChances > 0 && this.activeHero.roleId == 1) {
                                                subState = 6;
                                                this.prepareDrinkTargets();
                                                this.drinkContest = true;
                                            }
                                            break;
                                        case 5:
                                            // The event panel takes the keys while subState 4 is
                                            // active.
                                            GameData.eventPanel.open(4, 0);
                                            subState = 4;
                                            break;
                                        case 7:
                                            subState = 7;
                                            break;
                                    }
                                    break;
                                }
                                case -4:
                                case -1:
                                case 50:
                                case 54: {
                                    // The ring wraps: moving back from 0 goes to 5, and moving
                                    // forward from 5 goes to 0.
                                    if (this.menuIndex > 0) {
                                        --this.menuIndex;
                                        break;
                                    }
                                    this.menuIndex = 5;
                                    break;
                                }
                                case -3:
                                case -2:
                                case 52:
                                case 56: {
                                    if (this.menuIndex < 5) {
                                        ++this.menuIndex;
                                        break;
                                    }
                                    this.menuIndex = 0;
                                    break;
                                }
                            }
                            break;
                        case 2: {
                            switch (key) {
                                case -5:
                                case 53: {
                                    // With no skills, confirm does nothing. Otherwise the skill in
                                    // the highlighted slot is used if the hero has enough MP. If
                                    // not, the not-enough-MP message goes to state 7 with the lock
                                    // set, and the next confirm returns here.
                                    if (this.skillCounts[this.findActiveIndex()] == 0) break;
                                    this.noEnergy = false;
                                    inputLocked = false;
                                    this.skill = GameData.skillTable.get(this.activeHero.skillIds[this.skillIndex]);
                                    if (this.activeHero.mp >= this.skill.cost) {
                                        this.usingSkill = true;
                                        this.prepareSkillAction();
                                        break;
                                    }
                                    resultMessage = "\u6ca1\u6709\u8db3\u591f\u7684\u6c14\u91cf\uff01";
                                    this.noEnergy = true;
                                    inputLocked = true;
                                    this.showMessage = true;
                                    state = 7;
                                    break;
                                }
                                case -2:
                                case 56: {
                                    this.noEnergy = false;
                                    inputLocked = false;
                                    // Moves forward and wraps to the first skill. The preview is
                                    // looked up only when the hero has any skills.
                                    if (this.skillIndex < this.skillCounts[this.findActiveIndex()] - 1) {
                                        ++this.skillIndex;
                                    } else {
                                        this.skillIndex = 0;
                                    }
                                    if (this.skillCounts[this.findActiveIndex()] == 0) break;
                                    this.previewSkill = GameData.skillTable.get(this.activeHero.skillIds[this.skillIndex]);
                                    new StringBuffer(String.valueOf(this.previewSkill.cost)).append("\u70b9").toString();
                                    subState = 2;
                                    break;
                                }
                                case -1:
                                case 50: {
                                    this.noEnergy = false;
                                    inputLocked = false;
                                    // Moves back and wraps to the last skill; for example, from 0
                                    // with 3 skills it goes to 2.
                                    if (this.skillIndex > 0) {
                                        --this.skillIndex;
                                    } else if (this.skillCounts[this.findActiveIndex()] != 0) {
                                        this.skillIndex = this.skillCounts[this.findActiveIndex()] - 1;
                                    }
                                    if (this.skillCounts[this.findActiveIndex()] == 0) break;
                                    this.previewSkill = GameData.skillTable.get(this.activeHero.skillIds[this.skillIndex]);
                                    new StringBuffer(String.valueOf(this.previewSkill.cost)).append("\u70b9").toString();
                                    subState = 2;
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            switch (key) {
                                case -5:
                                case 53: {
                                    // Ignored when the bag is empty.
                                    if (this.itemCount == 0) break;
                                    this.usingItem = true;
                                    this.prepareItemAction();
                                    break;
                                }
                                case -2:
                                case 56: {
                                    // Forward and back wrap within the itemCount entries in use.
                                    if (this.itemIndex < this.itemCount - 1) {
                                        ++this.itemIndex;
                                        break;
                                    }
                                    this.itemIndex = 0;
                                    break;
                                }
                                case -1:
                                case 50: {
                                    if (this.itemIndex > 0) {
                                        --this.itemIndex;
                                        break;
                                    }
                                    if (this.itemCount == 0) break;
                                    this.itemIndex = this.itemCount - 1;
                                    break;
                                }
                            }
                            break;
                        }
                        case 4: {
                            GameData.eventPanel.handleKey(key);
                            break;
                        }
                        case 5: {
                            switch (key) {
                                case -5:
                                case 53: {
                                    // Ends the hero's action without doing anything else, through
                                    // the same sequence that defending uses.
                                    this.pendingEnd = false;
                                    resultMessage = null;
                                    this.activeHero.acted = true;
                                    this.animFrame = 0;
                                    ++this.roundCount;
                                    this.cursor = 0;
                                    this.skillIndex = 0;
                                    this.menuIndex = 0;
                                    this.battleStep = 0;
                                    if (this.checkBattleEnd()) break;
                                    if (this.collectRemainingHeroes().length == 0) {
                                        this.enemyTurn = true;
                                        this.setState((byte) 5);
                                        break;
                                    }
                                    this.setState((byte) 2);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                case 4:
                    // Skill targeting: confirm fills selected from its last slot towards slot 0,
                    // one slot per press, and update starts the action once slot 0 is filled.
                    if (this.usingSkill) {
                        switch (key) {
                            case -5:
                            case 53: {
                                if (this.selected[this.selected.length - 1] == null) {
                                    this.selected[this.selected.length - 1] = this.previewTargets[this.selected.length - 1];
                                    break;
                                }
                                if (this.selected.length == 3 && this.selected[1] == null) {
                                    this.selected[1] = this.previewTargets[2];
                                    break;
                                }
                                if (this.selected[0] == null) {
                                    this.selected[0] = this.previewTargets[0];
                                }
                                break;
                            }
                            case -2:
                            case 56: {
                                // Moves the cursor forward with wrap and previews a window of
                                // consecutive targets starting at it, wrapping round pool. With 4
                                // targets, 3 slots and cursor 2, the window is pool[2], pool[3],
                                // pool[0].
                                if (this.targetCursor < this.pool.length - 1) {
                                    ++this.targetCursor;
                                } else {
                                    this.targetCursor = 0;
                                }
                                if (this.selected.length == 1) {
                                    this.previewTargets[0] = this.pool[this.targetCursor];
                                    break;
                                }
                                if (this.selected.length == 2) {
                                    if (this.targetCursor < this.pool.length - 1) {
                                        this.previewTargets[0] = this.pool[this.targetCursor];
                                        this.previewTargets[1] = this.pool[this.targetCursor + 1];
                                        break;
                                    }
                                    this.previewTargets[0] = this.pool[this.targetCursor];
                                    this.previewTargets[1] = this.pool[0];
                                    break;
                                }
                                if (this.selected.length != 3) break;
                                if (this.targetCursor + 1 < this.pool.length - 1) {
                                    this.previewTargets[0] = this.pool[this.targetCursor];
                                    this.previewTargets[1] = this.pool[this.targetCursor + 1];
                                    this.previewTargets[2] = this.pool[this.targetCursor + 2];
                                    break;
                                }
                                if (this.targetCursor < this.pool.length - 1) {
                                    this.previewTargets[0] = this.pool[this.targetCursor];
                                    this.previewTargets[1] = this.pool[this.targetCursor + 1];
                                    this.previewTargets[2] = this.pool[0];
                                    break;
                                }
                                this.previewTargets[0] = this.pool[this.targetCursor];
                                this.previewTargets[1] = this.pool[0];
                                this.previewTargets[2] = this.pool[1];
                                break;
                            }
                            case -1:
                            case 50: {
                                // Mirror of the forward case: the window runs backwards from the
                                // cursor. With 4 targets, 3 slots and cursor 1, it is pool[1],
                                // pool[0], pool[3].
                                if (this.targetCursor > 0) {
                                    --this.targetCursor;
                                } else {
                                    this.targetCursor = this.pool.length - 1;
                                }
                                if (this.selected.length == 1) {
                                    this.previewTargets[0] = this.pool[this.targetCursor];
                                    break;
                                }
                                if (this.selected.length == 2) {
                                    if (this.targetCursor > 0) {
                                        this.previewTargets[0] = this.pool[this.targetCursor];
                                        this.previewTargets[1] = this.pool[this.targetCursor - 1];
                                        break;
                                    }
                                    this.previewTargets[0] = this.pool[this.targetCursor];
                                    this.previewTargets[1] = this.pool[this.pool.length - 1];
                                    break;
                                }
                                if (this.selected.length != 3) break;
                                if (this.targetCursor - 1 > 0) {
                                    this.previewTargets[0] = this.pool[this.targetCursor];
                                    this.previewTargets[1] = this.pool[this.targetCursor - 1];
                                    this.previewTargets[2] = this.pool[this.targetCursor - 2];
                                    break;
                                }
                                if (this.targetCursor > 0) {
                                    this.previewTargets[0] = this.pool[this.targetCursor];
                                    this.previewTargets[1] = this.pool[this.targetCursor - 1];
                                    this.previewTargets[2] = this.pool[this.pool.length - 1];
                                    break;
                                }
                                this.previewTargets[0] = this.pool[this.targetCursor];
                                this.previewTargets[1] = this.pool[this.pool.length - 1];
                                this.previewTargets[2] = this.pool[this.pool.length - 2];
                                break;
                            }
                        }
                    } else if (this.usingItem) {
                        // Items and plain attacks choose a single target: confirm takes the target
                        // under the cursor.
                        switch (key) {
                            case -5:
                            case 53: {
                                this.selected[0] = this.pool[this.targetCursor];
                                break;
                            }
                            case -2:
                            case 56: {
                                if (this.targetCursor < this.poolSize - 1) {
                                    ++this.targetCursor;
                                } else {
                                    this.targetCursor = 0;
                                }
                                this.previewTargets[0] = this.pool[this.targetCursor];
                                break;
                            }
                            case -1:
                            case 50: {
                                if (this.targetCursor > 0) {
                                    --this.targetCursor;
                                } else {
                                    this.targetCursor = this.poolSize - 1;
                                }
                                this.previewTargets[0] = this.pool[this.targetCursor];
                                break;
                            }
                        }
                    } else {
                        switch (key) {
                            case -5:
                            case 53: {
                                this.selected[0] = this.pool[this.targetCursor];
                                break;
                            }
                            case -2:
                            case 56: {
                                if (this.targetCursor < this.poolSize - 1) {
                                    ++this.targetCursor;
                                } else {
                                    this.targetCursor = 0;
                                }
                                this.previewTargets[0] = this.pool[this.targetCursor];
                                break;
                            }
                            case -1:
                            case 50: {
                                if (this.targetCursor > 0) {
                                    --this.targetCursor;
                                } else {
                                    this.targetCursor = this.poolSize - 1;
                                }
                                this.previewTargets[0] = this.pool[this.targetCursor];
                                break;
                            }
                        }
                    }
                    break;
                case 5:
                    // In state 5 only the drinking contest takes keys, and only once its result
                    // has been applied (battleStep 2). Confirm then ends the hero's action.
                    if (this.transitionDone) {
                        switch (key) {
                            case -5:
                            case 53: {
                                if (this.battleStep == 2) {
                                    this.drinkContest = false;
                                    this.transitionDone = false;
                                    this.activeHero.acted = true;
                                    this.animFrame = 0;
                                    ++this.roundCount;
                                    this.cursor = 0;
                                    this.skillIndex = 0;
                                    this.menuIndex = 0;
                                    this.battleStep = 0;
                                    if (this.checkBattleEnd()) break;
                                    if (this.collectRemainingHeroes().length == 0) {
                                        this.enemyTurn = true;
                                        state = 5;
                                        break;
                                    }
                                    state = 2;
                                }
                                break;
                            }
                        }
                    }
                    break;
                case 6: {
                    switch (key) {
                        case -5:
                        case 53: {
                            this.setState((byte) -1);
                            break;
                        }
                    }
                    break;
                }
                case 7:
                    // Result sequence: each confirm shows the next step until resultIndex reaches
                    // 10. When battleStep is 7 the message came from a skill action instead, and
                    // confirm goes back to state 5 at step 8, the end of that action.
                    if (!this.noEnergy) {
                        if (this.battleStep != 7) {
                            switch (key) {
                                case -5:
                                case 53: {
                                    if (resultIndex < 10) {
                                        ++resultIndex;
                                        this.showMessage = true;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        switch (key) {
                            case -5:
                            case 53: {
                                GameScreen.screenState = 7;
                                inputLocked = false;
                                resultMessage = null;
                                this.showMessage = true;
                                this.battleStep = 8;
                                state = 5;
                                break;
                            }
                        }
                        break;
                    }
                    // After the not-enough-MP message, confirm goes back to the skill list.
                    switch (key) {
                        case -5:
                        case 53: {
                            GameScreen.screenState = 7;
                            resultMessage = null;
                            inputLocked = false;
                            this.noEnergy = false;
                            this.showMessage = true;
                            state = 3;
                            subState = 2;
                            break;
                        }
                    }
                    break;
            }
            // Back key in any state except while the event panel (subState 4) handles keys itself.
            // The skill row is reset and needRefresh is set.
            if (key == -7 && subState != 4) {
                BattleScreen.goBack();
                this.skillIndex = 0;
                this.needRefresh = true;
                return;
            }
        } else if (key == -6 || key == 53 || key == -5) {
            // Step 4 waits until the drinking contest has applied its result (battleStep 2). Every
            // other step advances at once, applying that step's state, sub-state and text.
            if (this.introStep != 4 || this.battleStep == 2) {
                state = this.stateSeq[this.introStep];
                subState = this.subStateSeq[this.introStep];
                this.messageBox.showOverlay(this.introTexts[this.introStep], false);
                ++this.introStep;
            }
            // Highlights entry 4, whose confirm starts the drinking contest.
            if (state == 3) {
                this.menuIndex = 4;
            }
            // Script step 3 starts the drinking contest with the first monsters as fixed targets
            // and drinkLevel 10, the level with the highest chance in drawTransition.
            if (subState == 6) {
                this.prepareDrinkTargets();
                for (int i = 0; i < this.selected.length; ++i) {
                    this.selected[i] = this.monsters[i];
                }
                this.heroes[0].drinkLevel = 10;
                this.drinkContest = true;
            }
            // After the last script step the tutorial ends and its changes are undone: drinkLevel
            // goes back to 1, one drinking chance is set, and a normal round starts at state 2.
            if (this.introStep > 6) {
                this.introStep = 0;
                this.isIntro = false;
                this.drinkContest = false;
                this.transitionDone = false;
                this.heroes[0].drinkLevel = 1;
                state = 2;
                subState = 0;
                this.battleStep = 0;
                GameData.drinkChances = 1;
            }
        }
    }

    // Releases the battle resources and rebuilds the map sprites before returning to the map
    private void resetBattle() {
        // The rewards were already added by checkBattleEnd and shown; here they only go back to
        // zero.
        this.rewardGold = 0;
        this.rewardExp = 0;
        resultMessage = null;
        this.rewardIds = null;
        // The party returns to the map positions stored in GameData.savedX and savedY.
        for (int i = 0; i < GameData.party.length; ++i) {
            GameData.party[i].moveTo(GameData.savedX[i], GameData.savedY[i]);
        }
        for (int i = 0; i < GameData.party.length; ++i) {
            GameData.party[i].acted = false;
            GameData.party[i].hate = 0;
            // A member at 0 hp leaves with 1 hp, and all battle status is cleared.
            if (GameData.party[i].hp == 0) {
                GameData.party[i].hp = 1;
            }
            GameData.party[i].effectTurns = 0;
            GameData.party[i].stunTurns = 0;
            GameData.party[i].effectLevel = 0;
            GameData.party[i].drunk = false;
        }
        GameData.enemies = new Player2[0];
        this.cursor = 0;
        this.targetCursor = 0;
        this.animFrame = 0;
        this.menuIndex = 0;
        this.skillIndex = 0;
        this.itemIndex = 0;
        this.firstFrame = true;
        this.heroes = null;
        // These sprites are released without a null check, so they must have been created at load
        // step 15 before this runs.
        this.poetSprite.release();
        this.poetSprite = null;
        this.strikeSprite.release();
        this.strikeSprite = null;
        if (this.attackSprite != null) {
            this.attackSprite.release();
        }
        this.attackSprite = null;
        GameData.statusSprite.release();
        GameData.statusSprite = null;
        GameData.bossSprite.release();
        GameData.bossSprite = null;
        this.xsSprite.release();
        this.xsSprite = null;
        this.messageBox = null;
        this.pool = null;
        this.selected = null;
        this.previewTargets = null;
        this.skillCounts = null;
        this.itemIds = null;
        this.itemCounts = null;
        this.itemCount = 0;
        this.effectX = null;
        this.effectY = null;
        this.damageValues = null;
        this.effectFrames = null;
        this.damageTypes = null;
        this.rewardIds = null;
        this.effectDx = null;
        this.numberLarge = null;
        this.numberSmall = null;
        this.hitX = null;
        this.hitY = null;
        this.effectImages = null;
        this.backgroundImage = null;
        GameData.drinkChances = 1;
        // Battle sprites are released, and each member gets its map sprite /spx/h<roleId> instead.
        for (int i = 0; i < GameData.party.length; ++i) {
            if (GameData.party[i].sprite != null) {
                GameData.party[i].sprite.release();
            }
            GameData.party[i].sprite = null;
            GameData.party[i].roleSprite = new Sprite(new StringBuffer("/spx/h").append(GameData.party[i].roleId).append(".sprite").toString(), new StringBuffer("/spx/h").append(GameData.party[i].roleId).append(".png").toString());
        }
        // NPCs with the same sprite id share one loaded sprite
        byte[][] npcCache = new byte[GameData.npcs.length][2];
        // Each cache row holds a kind and the index of the first NPC loaded for it. With kinds {3,
        // 5, 3}, NPC 0 loads n3 and stores (3, 0), NPC 1 loads n5, and NPC 2 finds kind 3 and
        // shares NPC 0's sprite. A new sprite is loaded only when sprite is still null after the
        // search.
        for (int i = 0; i < GameData.npcs.length; ++i) {
            for (int j = 0; j < npcCache.length; ++j) {
                if (GameData.npcs[i].kind == npcCache[j][0]) {
                    GameData.npcs[i].sprite = GameData.npcs[npcCache[j][1]].sprite;
                    GameData.npcs[i].sprite.setAction(GameData.npcs[i].index);
                }
            }
            if (GameData.npcs[i].sprite == null) {
                GameData.npcs[i].sprite = new Sprite(new StringBuffer("/spx/n").append(GameData.npcs[i].kind).append(".sprite").toString(), new StringBuffer("/spx/n").append(GameData.npcs[i].kind).append(".png").toString());
                GameData.npcs[i].sprite.setAction(GameData.npcs[i].index);
                npcCache[i][1] = (byte) i;
                npcCache[i][0] = (byte) GameData.npcs[i].kind;
            }
        }
        for (int i = 0; i < npcCache.length; ++i) {
            npcCache[i] = null;
        }
        // The same sharing applies to map monsters by typeId, without setting an action.
        byte[][] objectCache = new byte[GameData.monsters.length][2];
        for (int i = 0; i < GameData.monsters.length; ++i) {
            for (int j = 0; j < objectCache.length; ++j) {
                if (GameData.monsters[i].typeId == objectCache[j][0]) {
                    GameData.monsters[i].sprite = GameData.monsters[objectCache[j][1]].sprite;
                }
            }
            if (GameData.monsters[i].sprite == null) {
                GameData.monsters[i].sprite = new Sprite(new StringBuffer("/spx/n").append(GameData.monsters[i].typeId).append(".sprite").toString(), new StringBuffer("/spx/n").append(GameData.monsters[i].typeId).append(".png").toString());
                objectCache[i][1] = (byte) i;
                objectCache[i][0] = GameData.monsters[i].typeId;
            }
        }
        for (int i = 0; i < objectCache.length; ++i) {
            objectCache[i] = null;
        }
        // Reloads the current map file and hands control back to the map screen.
        GameData.map.loadMap(new StringBuffer(String.valueOf(GameData.mapPath)).append(GameData.map.mapId).append(".map").toString());
        System.gc();
        GameScreen.playStageMusic();
        GameScreen.controlMode = 0;
        GameScreen.screenState = 6;
        GameScreen.subState = 1;
    }

    /**
     * Paints the background, monsters, status panels, heroes and stack counters. It also advances
     * the flash timers, so the blink state changes on each frame it is called.
     */
    private void drawBattleField(Graphics graphics) {
        // While blinkOn is set the background is skipped, leaving the black fill from render
        // visible.
        if (!this.blinkOn) {
            if (this.backgroundImage != null) {
                graphics.drawImage(this.backgroundImage, 0, 35 + this.shakeOffset, 20);
            }
            graphics.setColor(5847464);
        }
        // Each flash clears the shared state only when the other flash is not running, so a steady
        // flash and a flicker flash can overlap without cutting each other short.
        if (this.steadyFlash && this.blinkTimer < 15) {
            ++this.blinkTimer;
            this.blinkOn = true;
        } else if (!this.flickerFlash) {
            this.blinkTimer = 0;
            this.blinkOn = false;
            this.steadyFlash = false;
        }
        // Flicker: during 15 frames the background is hidden except when blinkTimer is a multiple
        // of 5, so frames 5, 10 and 15 show it.
        if (this.flickerFlash && this.blinkTimer < 15) {
            ++this.blinkTimer;
            this.blinkOn = true;
            if (this.blinkTimer % 5 == 0) {
                this.blinkOn = false;
            } else {
                this.blinkOn = true;
            }
        } else if (!this.steadyFlash) {
            this.blinkTimer = 0;
            this.blinkOn = false;
            this.flickerFlash = false;
        }
        // Outside the enemy turn monsters are drawn first and the heroes over them; during the
        // enemy turn the order flips further down.
        if (!this.enemyTurn) {
            for (int i = 0; i < this.monsters.length; ++i) {
                if (!this.monsters[i].isDead()) {
                    this.monsters[i].render(graphics);
                }
            }
            this.drawPanel(graphics, 0, 0, GameData.screenWidth, 35, 18, 12569031, 7116181);
            this.drawPanel(graphics, 0, 254, GameData.screenWidth, 66, 18, 12569031, 7116181);
            graphics.drawImage(this.uiImages[10], 9, 264, 0);
            graphics.drawImage(this.uiImages[10], 89, 264, 0);
            graphics.drawImage(this.uiImages[10], 169, 264, 0);
            // activeMonsters is built on the first frame that finds it null.
            if (this.activeMonsters == null) {
                this.collectAliveMonsters();
            }
            if (this.activeMonsters.length != 0) {
                // The stat columns are drawn only when activeId matches a hero. Each hero gets an
                // 80 px column with face, hp/maxHp, mp/maxMp and hate.
                for (int i = 0; i < this.heroes.length; ++i) {
                    if (this.heroes[i].roleId == this.activeId) {
                        for (int j = 0; j < this.heroes.length; ++j) {
                            graphics.drawImage(GameScreen.uiTheme.images[42], 48 + j * 80, 275, 0);
                            graphics.drawImage(GameScreen.uiTheme.images[43], 48 + j * 80, 290, 0);
                            graphics.drawImage(GameScreen.uiTheme.images[44], 48 + j * 80, 305, 0);
                            graphics.drawImage(this.heroFaces[this.heroes[j].roleId - 1], 12 + j * 80, GameData.screenHeight, 36);
                            GraphicsUtil.drawNumber(graphics, this.heroes[j].hp, 48 + j * 80, 272, GameScreen.uiTheme.images[72], 6, 7, 36);
                            GraphicsUtil.drawNumber(graphics, this.heroes[j].maxHp, 57 + j * 80, 280, GameScreen.uiTheme.images[72], 6, 7, 36);
                            GraphicsUtil.drawNumber(graphics, this.heroes[j].mp, 48 + j * 80, 287, GameScreen.uiTheme.images[72], 6, 7, 36);
                            GraphicsUtil.drawNumber(graphics, this.heroes[j].maxMp, 57 + j * 80, 295, GameScreen.uiTheme.images[72], 6, 7, 36);
                            GraphicsUtil.drawNumber(graphics, this.heroes[j].hate, 48 + j * 80, 302, GameScreen.uiTheme.images[72], 6, 7, 36);
                        }
                    }
                }
            }
        }
        graphics.setFont(GameData.font);
        for (int i = 0; i < this.heroes.length; ++i) {
            this.heroes[i].draw(graphics, 0, 0);
        }
        if (this.enemyTurn) {
            for (int i = 0; i < this.monsters.length; ++i) {
                if (!this.monsters[i].isDead()) {
                    this.monsters[i].render(graphics);
                }
            }
        }
        // Stack counters along the top, each shown only while above zero.
        graphics.setColor(16728128);
        if (this.yuqiStacks > 0) {
            graphics.drawImage(this.uiImages[9], 90, 30, 0);
            GraphicsUtil.drawBitmapText(graphics, new StringBuffer("\u5fa1\u6c14:").append(this.yuqiStacks).toString(), 110, 33, 17);
        }
        if (this.meditationStacks > 0) {
            graphics.drawImage(this.uiImages[9], 140, 30, 0);
            GraphicsUtil.drawBitmapText(graphics, new StringBuffer("\u7985\u601d:").append(this.meditationStacks).toString(), 160, 33, 17);
        }
        if (this.drunkStacks > 0) {
            graphics.drawImage(this.uiImages[9], 190, 30, 0);
            GraphicsUtil.drawBitmapText(graphics, new StringBuffer("\u9189\u9152:").append(this.drunkStacks).toString(), 210, 33, 17);
        }
    }

    /**
     * Fills the box and puts the corner image in all four corners, flipping it with drawRegion (2
     * mirror, 1 mirror plus 180 degrees, 3 rotate 180 degrees). Then it draws a two-pixel border
     * between them, inset by the corner width minus 2 so the lines meet the corners.
     */
    private void drawPanel(Graphics graphics, int x, int y, int width, int height, int radius, int borderColor, int fillColor) {
        this.borderWidth = this.uiImages[18].getWidth();
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.drawImage(this.uiImages[18], x, y, 20);
        graphics.drawRegion(this.uiImages[18], 0, 0, this.uiImages[18].getWidth(), this.uiImages[18].getHeight(), 2, x + width - this.borderWidth, y, 20);
        graphics.drawRegion(this.uiImages[18], 0, 0, this.uiImages[18].getWidth(), this.uiImages[18].getHeight(), 1, x, y + height - this.borderWidth, 20);
        graphics.drawRegion(this.uiImages[18], 0, 0, this.uiImages[18].getWidth(), this.uiImages[18].getHeight(), 3, x + width - this.borderWidth, y + height - this.borderWidth, 20);
        graphics.setColor(borderColor);
        this.borderWidth -= 2;
        int i = 0;
        while (i < 2) {
            graphics.drawLine(x + this.borderWidth, y + height - 1, x + width - this.borderWidth, y + height - 1);
            graphics.drawLine(x + this.borderWidth, y, x + width - this.borderWidth, y);
            graphics.drawLine(x, y + this.borderWidth, x, y + height - this.borderWidth);
            graphics.drawLine(x + width - 1, y + this.borderWidth, x + width - 1, y + height - this.borderWidth);
            ++i;
        }
        graphics.drawLine(x + this.borderWidth, y + height - 2, x + width - this.borderWidth, y + height - 2);
        graphics.drawLine(x + this.borderWidth, y + 1, x + width - this.borderWidth, y + 1);
        graphics.drawLine(x + 1, y + this.borderWidth, x + 1, y + height - this.borderWidth);
        graphics.drawLine(x + width - 2, y + this.borderWidth, x + width - 2, y + height - this.borderWidth);
    }

    /**
     * Index in heroes of the hero with roleId activeId, or -1. Callers use the result as an array
     * index, so activeId must belong to a hero.
     */
    private int findActiveIndex() {
        for (int j = 0; j < this.heroes.length; ++j) {
            if (this.heroes[j].roleId == this.activeId) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Draws the skill list: a centred 150 by 110 panel, bouncing scroll arrows, column headers,
     * then the rows clipped to the list area. The highlighted row is drawn again in white over its
     * plain copy. The clip is reset before the level and cost, which lie outside the list area.
     * With no skills it returns before the rows.
     */
    private void drawSkillPanel(Graphics graphics) {
        this.drawPanel(graphics, GameData.screenWidth - 150 >> 1, GameData.screenHeight - 110 >> 1, 150, 110, 18, 12569031, 7116181);
        graphics.drawImage(this.uiImages[12], (GameData.screenWidth - 150) / 2 + 150 - 2 - this.uiImages[12].getWidth(), (GameData.screenHeight - 110) / 2 + 2, 0);
        graphics.drawImage(this.uiImages[9], 46, 78, 0);
        graphics.drawImage(this.uiImages[33], 50, 84, 0);
        // scrollFrame 0..4 moves the two arrows apart by 1 px a frame; at 5 it resets and skips
        // one frame.
        if (this.scrollFrame < 5) {
            graphics.drawImage(this.uiImages[35], this.boxX + 2, this.boxY + 15 + this.scrollFrame, 0);
            graphics.drawRegion(this.uiImages[35], 0, 0, this.uiImages[35].getWidth(), this.uiImages[35].getHeight(), 3, this.boxX + 2, this.boxY + 80 - this.scrollFrame, 0);
            ++this.scrollFrame;
        } else {
            this.scrollFrame = 0;
        }

        graphics.setColor(16107356);
        GraphicsUtil.drawBitmapText(graphics, "\u540d\u79f0", this.boxX + 22, this.boxY + 10, 0);
        GraphicsUtil.drawBitmapText(graphics, "\u7b49\u7ea7", this.boxX + 100, this.boxY + 10, 0);
        graphics.drawImage(this.uiImages[38], this.boxX + 5, this.boxY + 93, 0);
        graphics.drawImage(this.uiImages[39], this.boxX + 150 - this.uiImages[39].getWidth() - 5, this.boxY + 93, 0);
        graphics.setColor(8402486);
        graphics.setClip(32, 127, 100, 60);
        if (this.skillCounts[this.findActiveIndex()] == 0) {
            return;
        }
        this.previewSkill = GameData.skillTable.get(this.activeHero.skillIds[this.skillIndex]);
        int i = 0;
        while (i < this.skillCounts[this.findActiveIndex()]) {
            GraphicsUtil.drawBitmapText(graphics, GameData.skillTable.get(this.activeHero.skillIds[i]).name, this.boxX + 20, this.skillRowY + i * 19, 0);
            ++i;
        }
        graphics.setColor(16777215);
        GraphicsUtil.drawBitmapText(graphics, this.previewSkill.name, this.boxX + 20, this.skillRowY + this.skillIndex * 19, 0);
        GraphicsUtil.drawScrollingText(graphics, this.previewSkill.description, 3, 25, 6, 200, 30);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        // Levels are stored from 0, so the shown level adds 1.
        GraphicsUtil.drawBitmapText(graphics, new StringBuffer(String.valueOf(this.activeHero.skillLevels[this.skillIndex] + 1)).append("\u7ea7").toString(), this.boxX + 100, this.skillRowY + this.skillIndex * 19, 0);
        GraphicsUtil.drawBitmapText(graphics, new StringBuffer(String.valueOf(this.previewSkill.cost)).append("\u70b9").toString(), 112, 195, 0);
    }

    /**
     * Same layout as the skill panel, with counts instead of levels. An empty bag shows as
     * itemIds[itemIndex] == 0, thanks to the zero padding from buildItemList.
     */
    private void drawItemPanel(Graphics graphics) {
        this.drawPanel(graphics, GameData.screenWidth - 150 >> 1, GameData.screenHeight - 110 >> 1, 150, 110, 18, 12569031, 7116181);
        graphics.drawImage(this.uiImages[12], (GameData.screenWidth - 150) / 2 + 150 - 2 - this.uiImages[12].getWidth(), (GameData.screenHeight - 110) / 2 + 2, 0);
        graphics.drawImage(this.uiImages[9], 46, 78, 0);
        graphics.drawImage(this.uiImages[33], 50, 84, 0);
        if (this.scrollFrame < 5) {
            graphics.drawImage(this.uiImages[35], this.boxX + 2, this.boxY + 15 + this.scrollFrame, 0);
            graphics.drawRegion(this.uiImages[35], 0, 0, this.uiImages[35].getWidth(), this.uiImages[35].getHeight(), 3, this.boxX + 2, this.boxY + 80 - this.scrollFrame, 0);
            ++this.scrollFrame;
        } else {
            this.scrollFrame = 0;
        }
        graphics.setColor(16107356);
        GraphicsUtil.drawBitmapText(graphics, "\u540d\u79f0", this.boxX + 22, this.boxY + 10, 0);
        GraphicsUtil.drawBitmapText(graphics, "\u6570\u91cf", this.boxX + 100, this.boxY + 10, 0);
        graphics.drawImage(this.uiImages[38], this.boxX + 5, this.boxY + 93, 0);
        graphics.drawImage(this.uiImages[39], this.boxX + 150 - this.uiImages[39].getWidth() - 5, this.boxY + 93, 0);
        graphics.setColor(8402486);
        graphics.setClip(32, 127, 105, 60);
        if (this.itemIds[this.itemIndex] == 0) {
            return;
        }
        int i = 0;
        while (i < this.itemCount) {
            GraphicsUtil.drawBitmapText(graphics, GameData.items.getItem(this.itemIds[i]).name, this.boxX + 20, this.itemRowY + i * 19, 0);
            GraphicsUtil.drawBitmapText(graphics, String.valueOf(this.itemCounts[i]), this.textOffset + 105, this.itemRowY + i * 19, 0);
            ++i;
        }
        graphics.setColor(16777215);
        GraphicsUtil.drawBitmapText(graphics, GameData.items.getItem(this.itemIds[this.itemIndex]).name, this.boxX + 20, this.itemRowY + this.itemIndex * 19, 0);
        GraphicsUtil.drawBitmapText(graphics, String.valueOf(this.itemCounts[this.itemIndex]), this.textOffset + 105, this.itemRowY + this.itemIndex * 19, 0);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        GraphicsUtil.drawScrollingText(graphics, GameData.items.getItem(this.itemIds[this.itemIndex]).description, 4, 25, 5, 200, 20);
    }

    // Drinking contest: slide-in transition, then roll the result by drink level
    private void drawTransition(Graphics graphics) {
        // 30 frames of slide-in. The strip of 48 tiles, 5 px apart, switches between two images
        // each frame, and image 0 moves right 3 px a frame, from x 0 to 87. Anchor 6 is
        // VCENTER|LEFT.
        if (!this.transitionDone) {
            if (this.transitionFrame < 30) {
                if (this.transitionFrame % 2 == 0) {
                    int i = 0;
                    while (i < 48) {
                        graphics.drawImage(this.transitionImages[1], 0 + i * 5, GameData.screenHeight >> 1, 6);
                        ++i;
                    }
                } else {
                    int i = 0;
                    while (i < 48) {
                        graphics.drawImage(this.transitionImages[2], 0 + i * 5, GameData.screenHeight >> 1, 6);
                        ++i;
                    }
                }
                graphics.drawImage(this.transitionImages[0], this.transitionFrame * 3, GameData.screenHeight / 2 - 30, 6);
                ++this.transitionFrame;
            } else {
                this.transitionFrame = 0;
                this.transitionDone = true;
            }
            return;
        }
        // After the slide-in, one step per frame: 0 rolls the win, 1 applies it, and 2 keeps
        // showing the result until handleKey ends the action.
        switch (this.battleStep) {
            case 0: {
                // The win chance grows with party[0].drinkLevel, from 50 at level 1 to 100 at
                // level 10. Other levels leave drinkWon as it was.
                switch (GameData.party[0].drinkLevel) {
                    case 1: {
                        this.drinkWon = GraphicsUtil.chance(50);
                        break;
                    }
                    case 2: {
                        this.drinkWon = GraphicsUtil.chance(55);
                        break;
                    }
                    case 3: {
                        this.drinkWon = GraphicsUtil.chance(55);
                        break;
                    }
                    case 4: {
                        this.drinkWon = GraphicsUtil.chance(60);
                        break;
                    }
                    case 5: {
                        this.drinkWon = GraphicsUtil.chance(65);
                        break;
                    }
                    case 6: {
                        this.drinkWon = GraphicsUtil.chance(65);
                        break;
                    }
                    case 7: {
                        this.drinkWon = GraphicsUtil.chance(70);
                        break;
                    }
                    case 8: {
                        this.drinkWon = GraphicsUtil.chance(75);
                        break;
                    }
                    case 9: {
                        this.drinkWon = GraphicsUtil.chance(80);
                        break;
                    }
                    case 10: {
                        this.drinkWon = GraphicsUtil.chance(100);
                        break;
                    }
                }
                this.battleStep = 1;
                break;
            }
            case 1: {
                // A win halves the hp of each chosen target and marks it drunk; for example, 75
                // becomes 37. A loss empties party[0]'s mp and marks that hero drunk. Either way
                // one drinking chance is used.
                if (this.drinkWon) {
                    int i = 0;
                    while (i < this.selected.length) {
                        if (this.selected[i] != null) {
                            this.selected[i].drunk = true;
                            this.selected[i].hp = this.selected[i].hp * 50 / 100;
                        } else if (this.selected[i] != null) {
                            this.selected[i].hp = this.selected[i].hp * 50 / 100;
                        }
                        ++i;
                    }
                } else {
                    GameData.party[0].mp = 0;
                    GameData.party[0].drunk = true;
                }
                GameData.drinkChances--;
                this.battleStep = 2;
                break;
            }
            case 2: {
                if (this.drinkWon) {
                    // Hit sprite action 1 for a win and 0 for a loss, painted at the screen
                    // centre.
                    this.hitSprite.setAction(1);
                    this.hitSprite.paint(graphics, GameData.screenWidth >> 1, GameData.screenHeight >> 1);
                    this.hitSprite.nextFrame();
                    break;
                }
                this.hitSprite.setAction(0);
                this.hitSprite.paint(graphics, GameData.screenWidth >> 1, GameData.screenHeight >> 1);
                this.hitSprite.nextFrame();
            }
        }
    }

    /**
     * Bar icon and hp/maxHp numbers above a target being chosen.
     */
    private static void drawTargetStats(Graphics graphics, Actor target) {
        graphics.drawImage(GameScreen.uiTheme.images[43], target.posX - 20, target.posY - 60, 0);
        GraphicsUtil.drawNumber(graphics, target.hp, target.posX - 20, target.posY - 63, GameScreen.uiTheme.images[72], 6, 7, 36);
        GraphicsUtil.drawNumber(graphics, target.maxHp, target.posX - 10, target.posY - 55, GameScreen.uiTheme.images[72], 6, 7, 36);
    }

    /**
     * Markers over the previewed targets. One not yet confirmed bobs by 1 px while animFrame is
     * non-zero; a confirmed one stays put.
     */
    private void drawTargetMarkers(Graphics graphics) {
        for (int i = 0; i < this.previewTargets.length; ++i) {
            if (this.selected[i] == null && this.animFrame != 0) {
                graphics.drawImage(this.uiImages[0], this.previewTargets[i].posX - 10, this.previewTargets[i].posY - 69, 0);
                BattleScreen.drawTargetStats(graphics, this.previewTargets[i]);
                continue;
            }
            graphics.drawImage(this.uiImages[0], this.previewTargets[i].posX - 10, this.previewTargets[i].posY - 70, 0);
            BattleScreen.drawTargetStats(graphics, this.previewTargets[i]);
        }
        ++this.animFrame;
    }

    /**
     * Restarts the shake at amplitude 10 with decay 3 for 20 frames.
     */
    private void startShake(int strength) {
        this.shakeTime = 0;
        this.shakeMax = 20;
        this.shakeAmp = 10;
        this.shakeDecay = 3;
    }

    /**
     * On odd frames the offset is -amp, and on even frames -2 × amp, after which amp drops by
     * decay and decay drops by 1 down to 1. From amp 10 and decay 3 the offsets are -10, -20, -7,
     * -14, -5, -10, -4, and amp reaches 0 at frame 14. After shakeMax frames both the offset and
     * shakeMax become 0, so it stays still until startShake.
     */
    private void updateShake() {
        if (this.shakeTime < this.shakeMax) {
            if (++this.shakeTime % 2 == 0) {
                this.shakeOffset = -this.shakeAmp << 1;
                if (this.shakeAmp > 0) {
                    this.shakeAmp -= this.shakeDecay;
                }
                if (this.shakeDecay > 1) {
                    --this.shakeDecay;
                }
            } else if (this.shakeTime % 2 == 1) {
                this.shakeOffset = -this.shakeAmp;
            }
        } else {
            this.shakeOffset = this.shakeMax = 0;
        }
    }

    /**
     * Ends a hero action. With effectTurns left, the active hero plays effect activeId and gets a
     * zero-valued number that updateEffects ends at once; then everyone returns home and one
     * effect turn is used. Without effect turns, everyone just returns home. Either way the
     * caller's battleStep goes up by one when done.
     */
    private void runEffectSequence(Graphics graphics) {
        if (this.activeHero.effectTurns > 0) {
            switch (this.effectStep) {
                case 0: {
                    if (this.activeHero.hp > 0) {
                        Role role = this.activeHero;
                        role.hp = role.hp;
                    } else {
                        // A hero at 0 hp is brought back to 1 before the effect plays.
                        this.activeHero.hp = 1;
                    }
                    this.effectStep = 1;
                    return;
                }
                case 1: {
                    Effect.getInstance().draw(graphics, this.activeId, 2, this.activeHero.posX, this.activeHero.posY);
                    GraphicsUtil.drawImageIfRecent(graphics, this.effectImages[3], this.activeHero.posX, this.activeHero.posY - 40, System.currentTimeMillis());
                    if (!this.effectActive && Effect.getInstance().isFinished()) {
                        this.effectStep = 2;
                        this.effectX[0] = this.activeHero.posX;
                        this.effectY[0] = this.activeHero.posY;
                        // Value 0 is never drawn, and with no non-zero value updateEffects clears
                        // effectActive on its next call, so step 2 passes quickly.
                        this.damageValues[0] = 0;
                        this.damageTypes[0] = 1;
                        this.effectCount = 1;
                        this.setEffects(this.numberLarge, this.damageValues, this.effectX, this.effectY, this.damageTypes);
                        return;
                    }
                    return;
                }
                case 2: {
                    if (!this.effectActive) {
                        this.effectStep = 3;
                        return;
                    }
                    return;
                }
                case 3: {
                    for (int i = 0; i < this.heroes.length; ++i) {
                        Point pos = BattleScreen.heroPosition(this.heroes.length, i);
                        this.heroes[i].moveTo(pos.x, pos.y);
                        this.heroes[i].resetPose();
                    }
                    --this.activeHero.effectTurns;
                    this.effectStep = 0;
                    ++this.battleStep;
                    break;
                }
            }
            return;
        }
        for (int i = 0; i < this.heroes.length; ++i) {
            Point pos = BattleScreen.heroPosition(this.heroes.length, i);
            this.heroes[i].moveTo(pos.x, pos.y);
            this.heroes[i].resetPose();
        }
        ++this.battleStep;
    }

    /**
     * Shows the hit of a plain attack and handles reflection. Damage to the target is applied by
     * the caller's next step, except that a hero strike with heroStriking set kills a target whose
     * hp is at or below the damage. When done it resets positions and poses and raises battleStep
     * by one.
     */
    private void runAttackAnim(Graphics graphics, Actor attacker, Actor target, int damage) {
        // Captured once per attack; the final phase sets firstFrame again for the next attack.
        if (this.firstFrame) {
            this.reflecting = target.canReflect();
            this.anchorX = attacker.posX;
            this.anchorY = attacker.posY - 20;
            this.firstFrame = false;
        }
        // Reflection happens only if the target can reflect, survives the hit and the damage is
        // positive.
        if (this.reflecting && target.hp - damage > 0 && damage > 0) {
            switch (this.effectPhase) {
                case 0: {
                    // Reflected share: 80 damage at reflectPercent 25 gives 20. It never takes the
                    // attacker below 1 hp.
                    this.reflectDamage = damage * target.reflectPercent / 100;
                    if (attacker.hp > this.reflectDamage) {
                        attacker.hp -= this.reflectDamage;
                    } else {
                        attacker.hp = 1;
                    }
                    this.effectX[1] = this.anchorX;
                    this.effectY[1] = this.anchorY;
                    this.damageValues[1] = this.reflectDamage;
                    // Slot 1 takes the opposite drift direction from slot 0, so the two numbers
                    // separate.
                    if (this.damageTypes[0] == 0) {
                        this.damageTypes[1] = 1;
                    } else {
                        this.damageTypes[1] = 0;
                    }
                    this.effectCount = 2;
                    this.effectPhase = 1;
                    break;
                }
                case 1: {
                    Effect.getInstance().draw(graphics, 4, 1, this.anchorX, this.anchorY - 20);
                    GraphicsUtil.drawImageIfRecent(graphics, this.effectImages[2], this.anchorX, this.anchorY - 20, System.currentTimeMillis());
                    attacker.sprite.setAction(2);
                    target.sprite.setAction(2);
                    if (!Effect.getInstance().isFinished()) break;
                    this.effectPhase = 2;
                    this.setEffects(this.numberLarge, this.damageValues, this.effectX, this.effectY, this.damageTypes);
                    break;
                }
                case 2: {
                    if (this.effectActive) break;
                    this.effectPhase = 3;
                    break;
                }
                case 3: {
                    for (int i = 0; i < this.heroes.length; i++) {
                        Point pos = BattleScreen.heroPosition(this.heroes.length, i);
                        this.heroes[i].moveTo(pos.x, pos.y);
                        this.heroes[i].resetPose();
                    }
                    for (int i = 0; i < this.monsters.length; i++) {
                        Point pos = BattleScreen.monsterPosition(this.monsters.length, i);
                        this.monsters[i].setPosition(pos.x, pos.y);
                        this.monsters[i].sprite.setAction(0);
                    }
                    this.reflecting = false;
                    this.firstFrame = true;
                    this.effectPhase = 0;
                    ++this.battleStep;
                    break;
                }
            }
        } else {
            switch (this.effectPhase) {
                case 0: {
                    this.effectCount = 1;
                    this.setEffects(this.numberLarge, this.damageValues, this.effectX, this.effectY, this.damageTypes);
                    // With heroStriking set, a lethal hero strike zeroes hp here and places the
                    // kill marker.
                    if (this.heroStriking && this.selected[0].hp <= damage) {
                        this.hitX[0] = this.selected[0].posX;
                        this.hitY[0] = this.selected[0].posY;
                        this.setHitPositions(this.hitX, this.hitY);
                        this.setEffects(this.numberLarge, this.damageValues, this.effectX, this.effectY, this.damageTypes);
                        this.selected[0].hp = 0;
                    }
                    this.effectPhase = 1;
                    break;
                }
                case 1: {
                    for (int i = 0; i < this.heroes.length; i++) {
                        Point pos = BattleScreen.heroPosition(this.heroes.length, i);
                        this.heroes[i].moveTo(pos.x, pos.y);
                        this.heroes[i].resetPose();
                    }
                    for (int i = 0; i < this.monsters.length; i++) {
                        Point pos = BattleScreen.monsterPosition(this.monsters.length, i);
                        this.monsters[i].setPosition(pos.x, pos.y);
                        this.monsters[i].sprite.setAction(0);
                    }
                    if (this.effectActive) break;
                    this.effectPhase = 2;
                    break;
                }
                case 2: {
                    this.reflecting = false;
                    this.firstFrame = true;
                    this.effectPhase = 0;
                    ++this.battleStep;
                }
            }
        }
    }

    /**
     * Item use: records number positions over the targets, waits for the user's animation, plays
     * effect 14 on the first target, applies the item, waits for the numbers, removes one item
     * from the bag, then ends the hero's action like the other animations do.
     */
    private void runHealAnim(Graphics graphics) {
        switch (this.battleStep) {
            case 0: {
                for (int i = 0; i < this.selected.length; ++i) {
                    this.effectX[i] = this.selected[i].posX + 5;
                    this.effectY[i] = this.selected[i].posY - 60;
                }
                this.activeHero.sprite.setAction(0);
                this.battleStep = 1;
                break;
            }
            case 1: {
                if (!this.activeHero.isAnimationDone()) break;
                this.battleStep = 2;
                break;
            }
            case 2: {
                this.activeHero.resetPose();
                Effect.getInstance().draw(graphics, 14, 1, this.selected[0].posX, this.selected[0].posY);
                if (!Effect.getInstance().isFinished()) break;
                this.battleStep = 3;
                break;
            }
            case 3: {
                // Types 1 and 2 restore percent of maxHp, and types 3 and 4 restore amount percent
                // of maxMp, capped at the maximum. With maxHp 300 and percent 30 the gain is 90;
                // at hp 250 the result is capped at 300 while the number still shows 90.
                switch (this.item.effectType) {
                    case 1:
                    case 2: {
                        for (int i = 0; i < this.selected.length; ++i) {
                            GraphicsUtil.drawBitmapText(graphics, "+HP", this.selected[i].posX - 15, this.selected[i].posY - 60, 0);
                            this.damageValues[i] = this.item.percent * this.selected[i].maxHp / 100;
                            this.damageTypes[i] = 2;
                            this.effectCount = this.selected.length;
                            if (this.selected[i].hp + this.damageValues[i] <= this.selected[i].maxHp) {
                                this.selected[i].hp += this.damageValues[i];
                                continue;
                            }
                            this.selected[i].hp = this.selected[i].maxHp;
                        }
                        this.setEffects(this.numberSmall, this.damageValues, this.effectX, this.effectY, this.damageTypes);
                        break;
                    }
                    case 3:
                    case 4: {
                        for (int i = 0; i < this.selected.length; ++i) {
                            GraphicsUtil.drawBitmapText(graphics, "+MP", this.selected[i].posX - 15, this.selected[i].posY - 60, 0);
                            this.damageValues[i] = this.item.amount * this.selected[i].maxMp / 100;
                            this.damageTypes[i] = 2;
                            this.effectCount = this.selected.length;
                            if (this.selected[i].mp + this.damageValues[i] <= this.selected[i].maxMp) {
                                this.selected[i].mp += this.damageValues[i];
                                continue;
                            }
                            this.selected[i].mp = this.selected[i].maxMp;
                        }
                        this.setEffects(this.numberSmall, this.damageValues, this.effectX, this.effectY, this.damageTypes);
                    }
                }
                this.battleStep = 4;
                break;
            }
            case 4: {
                if (this.effectActive) break;
                // The bag changes only after the numbers finish, and the list is rebuilt so the
                // item panel shows the new counts.
                GameData.party[0].inventory.removeFromBag(this.item.id);
                this.buildItemList();
                this.battleStep = 5;
                break;
            }
            case 5: {
                this.runEffectSequence(graphics);
                break;
            }
            case 6: {
                this.activeHero.acted = true;
                this.animFrame = 0;
                this.skillIndex = 0;
                this.menuIndex = 0;
                ++this.roundCount;
                this.cursor = 0;
                this.targetCursor = 0;
                this.battleStep = 0;
                // With no hero left to act the enemy turn starts; otherwise the next hero's banner
                // shows.
                if (this.collectRemainingHeroes().length == 0) {
                    this.enemyTurn = true;
                    state = 5;
                    break;
                }
                state = 2;
            }
        }
    }

    /**
     * Skill action in steps: move (roleId 1 only), pose and skill experience, cast animation and
     * screen effect, effect on the targets, damage, bonus restores and hate transfer, the
     * effect-turn sequence, skill level checks, then the end of the action.
     */
    private void runSkillAnim(Graphics graphics) {
        switch (this.battleStep) {
            case 0:
                // roleId 1 walks to the target, or to a fixed spot in front of the monsters for an
                // all-target skill. Other heroes cast from where they stand.
                if (this.activeHero.roleId == 1) {
                    if (this.skill.targetType != 2) {
                        this.activeHero.moveTo(this.selected[0].posX + GameData.attackOffset, this.selected[0].posY);
                    } else {
                        this.activeHero.moveTo(40 + GameData.attackOffset, 195);
                    }
                    this.battleStep = 1;
                }
                this.battleStep = 1;
                break;
            case 1:
                // roleId 1 has a sprite action per effectId; other heroes use action 5.
                if (this.activeHero.roleId != 1) {
                    this.activeHero.sprite.setAction(5);
                } else {
                    if (this.skill.effectId == 1) {
                        this.activeHero.sprite.setAction(4);
                    } else if (this.skill.effectId == 2) {
                        this.activeHero.sprite.setAction(5);
                    } else if (this.skill.effectId == 3) {
                        this.activeHero.sprite.setAction(9);
                    } else if (this.skill.effectId == 4) {
                        this.activeHero.sprite.setAction(10);
                    } else if (this.skill.effectId == 5) {
                        this.activeHero.sprite.setAction(11);
                    } else if (this.skill.effectId == 6) {
                        this.activeHero.sprite.setAction(12);
                    }
                }
                for (int i = 0; i < this.selected.length; ++i) {
                    this.selected[i].sprite.setAction(2);
                }
                Role role = this.activeHero;
                byte skillId = this.skill.id;
                // Finds the hero's slot for this skill; if the id appears twice, the last matching
                // slot wins.
                for (int i = 0; i < role.skillIds.length; ++i) {
                    if (role.skillIds[i] != skillId) continue;
                    role.currentSkill = i;
                }
                // Skill experience gained per use depends on the skill level
                switch (role.skillLevels[role.currentSkill]) {
                    // Experience per use is 10 at level 0 and one less per level down to 6 at
                    // level 4; higher levels gain none.
                    case 0: {
                        role.skillExp[role.currentSkill] += 10;
                        break;
                    }
                    case 1: {
                        role.skillExp[role.currentSkill] += 9;
                        break;
                    }
                    case 2: {
                        role.skillExp[role.currentSkill] += 8;
                        break;
                    }
                    case 3: {
                        role.skillExp[role.currentSkill] += 7;
                        break;
                    }
                    case 4: {
                        role.skillExp[role.currentSkill] += 6;
                    }
                }
                // Skill damage base: attack plus power times the hero's skillMultiplier, for
                // example 120 + 40 × 2 = 200. This replaces the value set in prepareSkillAction.
                this.baseDamage = this.activeHero.getAttack() + this.skill.power * this.activeHero.skillMultiplier;
                this.attackSprite.setAction(0);
                this.attackSprite.setFrame(0);
                this.attackSprite.setPosition(this.activeHero.posX + 10, this.activeHero.posY);
                this.battleStep = 2;
                break;
            case 2:
                // The cast sprite plays first; the hero's own animation keeps running and is
                // waited for only afterwards.
                if (!this.attackSprite.isFinished()) {
                    this.attackSprite.paint(graphics);
                    this.attackSprite.nextFrame();
                    return;
                }
                if (this.activeHero.roleId == 1 && this.activeHero.sprite.getFrame() > 8) {
                    for (int i = 0; i < this.selected.length; ++i) {
                        this.strikeSprite.paint(graphics, this.selected[i].posX + 5, this.selected[i].posY - 30);
                        this.strikeSprite.nextFrame();
                    }
                }
                if (!this.activeHero.isAnimationDone()) break;
                // Screen effect of the skill: 1 shake, 2 flicker flash, 3 steady flash.
                if (this.skill.screenEffect == 1) {
                    this.startShake(20);
                } else if (this.skill.screenEffect == 2) {
                    this.flickerFlash = true;
                } else if (this.skill.screenEffect == 3) {
                    this.steadyFlash = true;
                }
                this.activeHero.sprite.setFrame(0);
                this.activeHero.sprite.setAction(0);
                this.strikeSprite.setAction(0);
                this.strikeSprite.setFrame(0);
                // roleId 1 skips the separate effect step.
                if (this.activeHero.roleId == 1) {
                    this.battleStep = 4;
                    break;
                }
                this.battleStep = 3;
                break;
            case 3:
                for (int i = 0; i < this.selected.length; ++i) {
                    Effect.getInstance().draw(graphics, this.skill.effectId, 1, this.selected[i].posX, this.selected[i].posY);
                }
                // For other heroes the strike sprite is overlaid once the effect passes frame 12.
                if (this.activeHero.roleId != 1 && Effect.getInstance().sprite.getFrame() > 12) {
                    for (int i = 0; i < this.selected.length; ++i) {
                        this.strikeSprite.paint(graphics, this.selected[i].posX + 5, this.selected[i].posY - 30);
                        this.strikeSprite.nextFrame();
                    }
                }
                if (!Effect.getInstance().isFinished()) break;
                this.battleStep = 4;
                break;
            case 4:
                for (int i = 0; i < this.selected.length; ++i) {
                    this.selected[i].sprite.setAction(0);
                }
                // Stack rolls happen once per action, before damage, so a stack gained now already
                // counts for this hit.
                if (this.yuqiChance > 0 && GraphicsUtil.chance(this.yuqiChance)) {
                    ++this.yuqiStacks;
                }
                if (this.meditationChance > 0 && GraphicsUtil.chance(this.meditationChance)) {
                    ++this.meditationStacks;
                }
                if (this.drunkChance > 0 && GraphicsUtil.chance(this.drunkChance)) {
                    ++this.drunkStacks;
                }
                // Each drunk stack adds 5%: 200 with 3 stacks gains 200 × 15 / 100 = 30, giving
                // 230.
                this.baseDamage += this.baseDamage * (5 * this.drunkStacks) / 100;
                this.effectCount = this.selected.length;
                for (int i = 0; i < this.selected.length; ++i) {
                    this.effectX[i] = this.selected[i].posX;
                    this.effectY[i] = this.selected[i].posY - 20;
                    // Each target rolls its own crit. With base 230, bonus 50, 2 meditation stacks
                    // and turnDamageBonus 10, a crit gives 230 × (100 + 50 × 3) / 100 = 575, then
                    // 110 × 575 / 100 = 632. Without a crit it is 110 × 230 / 100 = 253. All
                    // division is integer.
                    if (GraphicsUtil.chance(this.critChance)) {
                        this.steadyFlash = true;
                        if (this.meditationStacks > 0) {
                            this.totalDamage = (100 + this.turnDamageBonus) * (this.baseDamage * (100 + this.critDamage * (1 + this.meditationStacks)) / 100) / 100;
                        } else {
                            this.totalDamage = (100 + this.turnDamageBonus) * (this.baseDamage * (100 + this.critDamage) / 100) / 100;
                        }
                        GraphicsUtil.drawImageIfRecent(graphics, this.effectImages[0], this.activeHero.posX - 10, this.activeHero.posY - 70, System.currentTimeMillis());
                    } else {
                        this.totalDamage = (100 + this.turnDamageBonus) * this.baseDamage / 100;
                    }
                    // A lethal hit sets hp to 0 and records the kill marker at the target's slot.
                    if (this.selected[i].hp > this.totalDamage) {
                        this.selected[i].hp -= this.totalDamage;
                    } else {
                        this.selected[i].hp = 0;
                        this.hitX[i] = this.selected[i].posX;
                        this.hitY[i] = this.selected[i].posY;
                    }
                    this.setHitPositions(this.hitX, this.hitY);
                    this.damageValues[i] = this.totalDamage;
                    this.damageTypes[i] = 0;
                }
                // Hate and MP cost are paid after the damage, once per action.
                this.activeHero.hate += this.skill.hate;
                this.activeHero.mp -= this.skill.cost;
                this.setEffects(this.numberLarge, this.damageValues, this.effectX, this.effectY, this.damageTypes);
                this.battleStep = 5;
                break;
            case 5:
                // Waits for the damage numbers, then rolls the bonus effects.
                if (this.effectActive) break;
                int i;
                if (this.mpRestoreChance > 0 && GraphicsUtil.chance(this.mpRestoreChance)) {
                    System.out.println("\u7075\u795e");
                    this.collectAliveHeroes();
                    i = 0;
                    while (i < this.aliveHeroes.length) {
                        // MP restore: 60 to every living hero, capped at maxMp; the number shows
                        // 60 in every case.
                        if (this.aliveHeroes[i].mp + 60 < this.aliveHeroes[i].maxMp) {
                            this.aliveHeroes[i].mp += 60;
                        } else {
                            this.aliveHeroes[i].mp = this.aliveHeroes[i].maxMp;
                        }
                        this.effectX[i] = this.aliveHeroes[i].posX + 5;
                        this.effectY[i] = this.aliveHeroes[i].posY - 60;
                        this.damageValues[i] = 60;
                        this.damageTypes[i] = 2;
                        this.effectCount = this.aliveHeroes.length;
                        ++i;
                    }
                    this.setEffects(this.numberSmall, this.damageValues, this.effectX, this.effectY, this.damageTypes);
                }
                // Moves hate from the active hero to heroes[0]. With 120 hate and a transfer of
                // 50, the active hero keeps 70 and heroes[0] gains 50. The transfer is used once
                // and cleared.
                if (this.hateTransfer > 0) {
                    System.out.println(new StringBuffer("\u8f6c\u79fb\u4ec7\u6068\uff1a").append(this.hateTransfer).toString());
                    if (this.activeHero.hate > this.hateTransfer) {
                        this.activeHero.hate -= this.hateTransfer;
                    } else {
                        this.activeHero.hate = 0;
                    }
                    this.heroes[0].hate += this.hateTransfer;
                    this.hateTransfer = 0;
                }
                if (this.hpRestoreChance > 0 && GraphicsUtil.chance(this.hpRestoreChance)) {
                    this.collectAliveHeroes();
                    i = 0;
                    while (i < this.aliveHeroes.length) {
                        System.out.println(new StringBuffer(String.valueOf(this.aliveHeroes[i].name)).append("\u6e05\u5fc3").toString());
                        // Heal of 20% of each living hero's maxHp, capped at maxHp; for example 45
                        // for maxHp 225.
                        if (this.aliveHeroes[i].hp + this.aliveHeroes[i].maxHp * 20 / 100 < this.aliveHeroes[i].maxHp) {
                            this.aliveHeroes[i].hp += this.aliveHeroes[i].maxHp * 20 / 100;
                        } else {
                            this.aliveHeroes[i].hp = this.aliveHeroes[i].maxHp;
                        }
                        this.effectX[i] = this.aliveHeroes[i].posX + 5;
                        this.effectY[i] = this.aliveHeroes[i].posY - 60;
                        this.damageValues[i] = this.aliveHeroes[i].maxHp * 20 / 100;
                        this.damageTypes[i] = 2;
                        this.effectCount = this.aliveHeroes.length;
                        ++i;
                    }
                    this.setEffects(this.numberSmall, this.damageValues, this.effectX, this.effectY, this.damageTypes);
                }
                this.battleStep = 6;
                break;
            case 6:
                if (this.effectActive) break;
                this.runEffectSequence(graphics);
                break;
            // Skill levels are checked on every hero. The action ends only once no message is
            // pending, and confirming that message in state 7 also moves on to step 8.
            case 7: {
                for (int j = 0; j < this.heroes.length; j++) {
                    this.heroes[j].levelUpSkills();
                }
                if (resultMessage != null) break;
                inputLocked = false;
                this.battleStep = 8;
                break;
            }
            case 8: {
                this.activeHero.acted = true;
                this.animFrame = 0;
                this.skillIndex = 0;
                this.skillIndex = 0;
                this.menuIndex = 0;
                ++this.roundCount;
                this.cursor = 0;
                this.targetCursor = 0;
                this.battleStep = 0;
                if (!this.checkBattleEnd()) {
                    if (this.collectRemainingHeroes().length == 0) {
                        this.enemyTurn = true;
                        state = 5;
                        return;
                    }
                    state = 2;
                }
            }
        }
    }

    // Moves the floating damage numbers and stops once all of them have expired
    private void updateEffects(Graphics graphics) {
        if (!this.effectActive) {
            return;
        }
        for (int i = 0; i < this.effectCount; ++i) {
            if (this.damageValues[i] == 0) continue;
            ++this.pendingHits;
        }
        // The assignment inside the condition resets pendingHits to 0 and compares 0 with 0. So
        // finished is false whenever any slot still has a value and true when none does.
        boolean finished = this.pendingHits > 0 ? (this.pendingHits = 0) != 0 : true;
        if (!finished) {
            for (int i = 0; i < this.effectCount; ++i) {
                if (this.damageValues[i] != 0) {
                    GraphicsUtil.drawNumber(graphics, this.damageValues[i], this.effectX[i], this.effectY[i], this.effectImage, 13, 13, 20);
                }
                // Type 0 drifts left along the arc, type 1 mirrors it to the right, and other
                // types rise 2 px a frame. A slot moves on frames 0 to 10, and then its value is
                // set to 0, which ends it.
                if (this.damageTypes[i] == 0) {
                    this.maxEffectFrames = 10;
                    this.effectX[i] = this.effectX[i] - this.effectDx[this.effectFrames[i]];
                    this.effectY[i] = this.effectY[i] + this.effectDy[this.effectFrames[i]];
                    if (this.effectFrames[i] < this.maxEffectFrames) {
                        ++this.effectFrames[i];
                        continue;
                    }
                    this.damageValues[i] = 0;
                    continue;
                }
                if (this.damageTypes[i] == 1) {
                    this.maxEffectFrames = 10;
                    this.effectX[i] = this.effectX[i] + this.effectDx[this.effectFrames[i]];
                    this.effectY[i] = this.effectY[i] + this.effectDy[this.effectFrames[i]];
                    if (this.effectFrames[i] < this.maxEffectFrames) {
                        ++this.effectFrames[i];
                        continue;
                    }
                    this.damageValues[i] = 0;
                    continue;
                }
                this.maxEffectFrames = 10;
                this.effectY[i] = this.effectY[i] - 2;
                if (this.effectFrames[i] < this.maxEffectFrames) {
                    ++this.effectFrames[i];
                    continue;
                }
                this.damageValues[i] = 0;
            }
            return;
        }
        // All slots are done: positions are parked off-screen, ages cleared, and effectActive
        // turned off, which the animation steps wait for.
        for (int i = 0; i < 5; ++i) {
            this.effectX[i] = -10;
            this.effectY[i] = -10;
            this.effectFrames[i] = 0;
        }
        this.effectCount = 0;
        this.effectActive = false;
    }

    /**
     * Starts the floating numbers from the given arrays, which are kept by reference; callers pass
     * the fields themselves. Values and effectCount must be filled before the call.
     */
    private void setEffects(Image image, int[] values, int[] xs, int[] ys, int[] types) {
        this.effectImage = image;
        this.damageValues = values;
        this.effectX = xs;
        this.effectY = ys;
        this.effectActive = true;
        this.damageTypes = types;
    }

    /**
     * Plain hero attack: wind-up, dash to the target, damage roll, strike animation, number
     * display, damage, then the end of the hero's action.
     */
    private void runHeroAttackAnim(Graphics graphics) {
        switch (this.battleStep) {
            case 0: {
                this.activeHero.sprite.setAction(1);
                this.damageRoll = 0;
                if (!this.effectActive) {
                    this.effectX[0] = this.selected[0].posX - 20;
                    this.effectY[0] = this.selected[0].posY - 20;
                }
                this.battleStep = 1;
                break;
            }
            case 1: {
                if (!this.activeHero.isAnimationDone()) break;
                this.battleStep = 2;
                break;
            }
            case 2: {
                this.activeHero.moveTo(this.selected[0].posX + GameData.attackOffset, this.selected[0].posY);
                this.attackSprite.setAction(0);
                this.attackSprite.setFrame(0);
                this.attackSprite.setPosition(this.activeHero.posX + 10, this.activeHero.posY);
                this.activeHero.sprite.setAction(3);
                this.selected[0].setPose(2);
                // Damage is (100 - defense + damageBonus) percent of attack; for example, attack
                // 120, defense 20 and bonus 5 give 85 × 120 / 100 = 102.
                this.damageRoll = (100 - this.selected[0].defense + this.activeHero.damageBonus) * this.activeHero.getAttack() / 100;
                System.out.println(new StringBuffer("name:").append(this.selected[0].name).append("DEFENSE:").append(this.selected[0].defense).toString());
                // A crit adds critDamage - 100 percent: 102 at critDamage 150 gains 51 and becomes
                // 153.
                if (GraphicsUtil.chance(this.activeHero.critRate)) {
                    System.out.println(new StringBuffer("\u4f1a\u5fc3\uff1a").append(this.activeHero.critRate).append("\u4f1a\u4f24").append(this.activeHero.critDamage).append("attack1:").append(this.damageRoll).toString());
                    this.steadyFlash = true;
                    this.damageRoll += this.damageRoll * (this.activeHero.critDamage - 100) / 100;
                }
                this.strikeSprite.setAction(0);
                this.strikeSprite.setFrame(0);
                this.strikeSprite.setPosition(this.selected[0].posX + 5, this.selected[0].posY - 30);
                // Each plain attack adds 50 hate, which monsters use to choose their target.
                this.activeHero.hate += 50;
                this.battleStep = 3;
                break;
            }
            case 3: {
                // The dash sprite plays first, then the strike sprite until the hero's animation
                // ends.
                if (!this.attackSprite.isFinished()) {
                    this.attackSprite.paint(graphics);
                    this.attackSprite.nextFrame();
                    return;
                }
                this.strikeSprite.paint(graphics);
                this.strikeSprite.nextFrame();
                if (this.activeHero.isAnimationDone()) {
                    this.battleStep = 4;
                    this.effectX[0] = this.selected[0].posX - 20;
                    this.effectY[0] = this.selected[0].posY - 20;
                    this.damageValues[0] = this.damageRoll;
                    this.damageTypes[0] = 0;
                    this.effectCount = 1;
                    this.setEffects(this.numberLarge, this.damageValues, this.effectX, this.effectY, this.damageTypes);
                    this.activeHero.sprite.setAction(0);
                    this.selected[0].setPose(0);
                    this.heroStriking = true;
                    break;
                }
                break;
            }
            case 4: {
                // Damage lands only after the number has finished; the action then jumps to step
                // 8.
                if (this.effectActive) break;
                if (this.selected[0].hp > this.damageRoll) {
                    this.selected[0].hp -= this.damageRoll;
                } else {
                    this.selected[0].hp = 0;
                    this.hitX[0] = this.selected[0].posX;
                    this.hitY[0] = this.selected[0].posY;
                    this.setHitPositions(this.hitX, this.hitY);
                }
                this.damageRoll = 0;
                this.battleStep = 8;
                break;
            }
            case 5: {
                this.runAttackAnim(graphics, this.activeHero, this.selected[0], this.damageRoll);
                break;
            }
            case 6: {
                if (this.effectActive) break;
                if (this.selected[0].hp > this.damageRoll) {
                    this.selected[0].hp -= this.damageRoll;
                } else {
                    this.selected[0].hp = 0;
                    this.hitX[0] = this.selected[0].posX;
                    this.hitY[0] = this.selected[0].posY;
                    this.setHitPositions(this.hitX, this.hitY);
                }
                this.battleStep = 7;
                break;
            }
            case 7: {
                this.runEffectSequence(graphics);
                break;
            }
            case 8: {
                for (int i = 0; i < this.heroes.length; i++) {
                    Point pos = BattleScreen.heroPosition(this.heroes.length, i);
                    this.heroes[i].moveTo(pos.x, pos.y);
                    this.heroes[i].resetPose();
                }
                for (int i = 0; i < this.monsters.length; i++) {
                    Point pos = BattleScreen.monsterPosition(this.monsters.length, i);
                    this.monsters[i].setPosition(pos.x, pos.y);
                    this.monsters[i].sprite.setAction(0);
                }
                this.activeHero.acted = true;
                this.animFrame = 0;
                ++this.roundCount;
                this.cursor = 0;
                this.skillIndex = 0;
                this.menuIndex = 0;
                this.battleStep = 0;
                if (!this.checkBattleEnd()) {
                    if (this.collectRemainingHeroes().length == 0) {
                        // Once every hero has acted, a special attack may replace the enemy turn.
                        // The chance is specialChanceBase plus drinkLevel times
                        // specialChancePerLevel.
                        if (GraphicsUtil.chance(GameData.specialChanceBase + GameData.party[0].drinkLevel * GameData.specialChancePerLevel)) {
                            state = 18;
                            return;
                        }
                        this.enemyTurn = true;
                        this.setState((byte) 5);
                        return;
                    }
                    this.setState((byte) 2);
                    return;
                }
                state = 7;
            }
        }
    }

    // Special attack that hits every living monster
    private void runSpecialAnim(Graphics graphics) {
        this.updateShake();
        switch (this.specialStep) {
            // Places the attack sprite and puts every monster in the hurt pose.
            case 0: {
                this.poetSprite.setPosition(100, 190);
                this.poetSprite.setAction(0);
                this.poetSprite.setFrame(0);
                for (int i = 0; i < this.monsters.length; ++i) {
                    this.monsters[i].sprite.setAction(2);
                }
                ++this.specialStep;
                return;
            }
            case 1: {
                if (!this.poetSprite.isFinished()) {
                    this.poetSprite.paint(graphics);
                    this.poetSprite.nextFrame();
                    // The shake starts at frame 10. Effect 12 plays from frame 17 and keeps being
                    // drawn after the sprite ends, until the effect finishes.
                    if (this.poetSprite.getFrame() == 10) {
                        this.startShake(20);
                    }
                    if (this.poetSprite.getFrame() == 17) {
                        Effect.getInstance().draw(graphics, 12, 1, 50, 200);
                        return;
                    }
                    if (this.poetSprite.getFrame() >= 17) {
                        Effect.getInstance().draw(graphics, 12, 1, 50, 200);
                        return;
                    }
                    break;
                }
                if (!Effect.getInstance().isFinished()) {
                    Effect.getInstance().draw(graphics, 12, 1, 50, 200);
                    return;
                }
                ++this.specialStep;
                return;
            }
            case 2: {
                for (int i = 0; i < this.monsters.length; ++i) {
                    this.monsters[i].sprite.setAction(0);
                }
                this.effectCount = 0;
                for (int i = 0; i < this.monsters.length; ++i) {
                    if (this.monsters[i].isDead()) continue;
                    // Damage is drinkLevel × 50, for example 150 at level 3, to every living
                    // monster, floored at 0 with a kill marker. Slots are indexed by monster
                    // index, which fits the five slots.
                    this.monsters[i].hp -= GameData.party[0].drinkLevel * 50;
                    this.effectX[i] = this.monsters[i].posX - 20;
                    this.effectY[i] = this.monsters[i].posY - 20;
                    this.damageValues[i] = GameData.party[0].drinkLevel * 50;
                    this.damageTypes[i] = 0;
                    ++this.effectCount;
                    if (this.monsters[i].hp <= 0) {
                        this.monsters[i].hp = 0;
                        this.hitX[i] = this.monsters[i].posX;
                        this.hitY[i] = this.monsters[i].posY;
                    }
                }
                this.setEffects(this.numberLarge, this.damageValues, this.effectX, this.effectY, this.damageTypes);
                this.setHitPositions(this.hitX, this.hitY);
                ++this.specialStep;
                return;
            }
            case 3: {
                // After the numbers, either the results or the enemy turn follows.
                if (!this.effectActive) {
                    if (!this.checkBattleEnd()) {
                        this.specialStep = 0;
                        this.enemyTurn = true;
                        this.setState((byte) 5);
                        return;
                    }
                    state = 7;
                }
                break;
            }
        }
    }

    // Monster turns: each living monster either uses its skill on the whole party or attacks the hero with the most hate
    private void runEnemyTurn(Graphics graphics) {
        // aliveHeroes is refreshed only between monster actions, so an action in progress keeps
        // its indices.
        if (!this.monsterStriking && !this.monsterUsingSkill) {
            this.collectAliveHeroes();
        }
        if (this.monsterTurnIndex < this.activeMonsters.length && this.aliveHeroes.length > 0) {
            // A stunned monster plays effect 3, loses one stun turn and passes.
            if (this.activeMonsters[this.monsterTurnIndex].stunTurns > 0) {
                Effect.getInstance().draw(graphics, 3, 1, this.activeMonsters[this.monsterTurnIndex].posX, this.activeMonsters[this.monsterTurnIndex].posY);
                GraphicsUtil.drawImageIfRecent(graphics, this.effectImages[1], this.activeMonsters[this.monsterTurnIndex].posX, this.activeMonsters[this.monsterTurnIndex].posY - 40, System.currentTimeMillis());
                if (Effect.getInstance().isFinished()) {
                    --this.activeMonsters[this.monsterTurnIndex].stunTurns;
                    this.needPickTarget = true;
                    this.animFrame = 0;
                    this.cursor = 0;
                    this.targetCursor = 0;
                    this.battleStep = 0;
                    ++this.monsterTurnIndex;
                    return;
                }
            } else {
                if (!this.monsterStriking && !this.monsterUsingSkill) {
                    Player2 mon = this.activeMonsters[this.monsterTurnIndex];
                    // A skill needs both a roll under skillRate and a sprite with more than 5
                    // actions, since the skill pose is action 5; otherwise the monster strikes.
                    if (!(GraphicsUtil.nextRandom(100) < mon.skillRate && mon.sprite.getActionCount() > 5)) {
                        this.monsterStriking = true;
                    } else {
                        this.monsterUsingSkill = true;
                    }
                }
                if (this.monsterUsingSkill) {
                    switch (this.battleStep) {
                        case 0: {
                            this.enemySkill = GameData.skillTable.get(this.collectAliveMonsters()[this.monsterTurnIndex].skillId);
                            // The skill hits every living hero; selected now is the aliveHeroes
                            // array itself.
                            this.selected = this.aliveHeroes;
                            this.activeMonsters[this.monsterTurnIndex].setPose(5);
                            this.battleStep = 1;
                            break;
                        }
                        case 1: {
                            if (this.activeMonsters[this.monsterTurnIndex].isAnimationDone()) {
                                this.attackValue = this.activeMonsters[this.monsterTurnIndex].getAttack() + this.enemySkill.power;
                                this.battleStep = 2;
                            }
                            break;
                        }
                        case 2: {
                            // attackValue is reset for each hero so one target's reduction does
                            // not carry over to the next. Attack 140, defense 30 and bonus 0 give
                            // 70 × 140 / 100 = 98, and a crit at critDamage 150 makes it 147.
                            int baseValue = this.attackValue;
                            for (int i = 0; i < this.selected.length; ++i) {
                                this.attackValue = baseValue;
                                if (GraphicsUtil.chance(this.activeMonsters[this.monsterTurnIndex].critRate)) {
                                    this.attackValue = (100 - this.selected[i].defense + this.activeMonsters[this.monsterTurnIndex].damageBonus) * this.attackValue / 100 * this.activeMonsters[this.monsterTurnIndex].critDamage / 100;
                                } else {
                                    this.attackValue = (100 - this.selected[i].defense + this.activeMonsters[this.monsterTurnIndex].damageBonus) * this.attackValue / 100;
                                }
                                // Damage is applied at once; the number then shows over the skill
                                // effect.
                                if (this.attackValue > this.selected[i].hp) {
                                    this.selected[i].sprite.setAction(8);
                                    this.selected[i].hp = 0;
                                } else {
                                    this.selected[i].hp -= this.attackValue;
                                }
                                this.effectX[i] = this.selected[i].posX;
                                this.effectY[i] = this.selected[i].posY;
                                this.damageValues[i] = this.attackValue;
                                this.damageTypes[i] = 1;
                                this.selected[i].sprite.setAction(2);
                            }
                            this.activeMonsters[this.monsterTurnIndex].setPose(0);
                            this.effectCount = this.selected.length;
                            this.setEffects(this.numberLarge, this.damageValues, this.effectX, this.effectY, this.damageTypes);
                            this.battleStep = 3;
                            break;
                        }
                        case 3: {
                            for (int i = 0; i < this.selected.length; ++i) {
                                Effect.getInstance().draw(graphics, 4, this.enemySkill.effectId, this.selected[i].posX, this.selected[i].posY);
                                if (Effect.getInstance().isFinished()) {
                                    this.battleStep = 4;
                                }
                            }
                            break;
                        }
                        case 4: {
                            if (!this.effectActive) {
                                this.battleStep = 6;
                            }
                            break;
                        }
                        case 6: {
                            // Poses after the skill: action 8 at 0 hp, 7 below 50 hp, otherwise 0.
                            // The slots are then nulled, which clears the aliveHeroes entries too
                            // until the next rebuild.
                            for (int i = 0; i < this.selected.length; ++i) {
                                if (this.selected[i].hp == 0) {
                                    this.selected[i].sprite.setAction(8);
                                } else if (this.selected[i].hp > 0 && this.selected[i].hp < 50) {
                                    this.selected[i].sprite.setAction(7);
                                } else {
                                    this.selected[i].sprite.setAction(0);
                                }
                                this.selected[i] = null;
                            }
                            this.monsterUsingSkill = false;
                            this.animFrame = 0;
                            this.targetHeroIndex = 0;
                            this.cursor = 0;
                            this.targetCursor = 0;
                            this.battleStep = 0;
                            ++this.monsterTurnIndex;
                            break;
                        }
                    }
                }
                if (this.monsterStriking) {
                    if (this.needPickTarget) {
                        this.collectAliveHeroes();
                        // The target is the living hero with the most hate. The strict comparison
                        // keeps the earliest hero on ties, so hates {40, 90, 90} pick index 1.
                        for (int i = 0; i < this.aliveHeroes.length; ++i) {
                            if (this.aliveHeroes[this.targetHeroIndex].hate < this.aliveHeroes[i].hate) {
                                this.targetHeroIndex = i;
                            }
                        }
                        if (this.targetHeroIndex < this.aliveHeroes.length) {
                            Role target = this.aliveHeroes[this.targetHeroIndex];
                            // Damage is attack reduced by the block percent, and the block is
                            // multiplied by (1 + defendMultiplier) while defending. Attack 100,
                            // blockRate 10 and multiplier 2 while defending give 100 × 70 / 100 =
                            // 70. The damage is at least 1.
                            this.damageRoll = this.collectAliveMonsters()[this.monsterTurnIndex].getAttack() * (100 - (target.defending ? target.blockRate + target.blockRate * target.defendMultiplier : target.blockRate)) / 100;
                        } else {
                            this.damageRoll = 0;
                        }
                        if (this.damageRoll <= 0) {
                            this.damageRoll = 1;
                        }
                        this.needPickTarget = false;
                    }
                    switch (this.battleStep) {
                        case 0: {
                            // Moves the monster next to the target and starts its attack and the
                            // strike sprite.
                            this.activeMonsters[this.monsterTurnIndex].sprite.setAction(3);
                            this.activeMonsters[this.monsterTurnIndex].setPosition(this.aliveHeroes[this.targetHeroIndex].posX - GameData.monsterAttackOffset, this.aliveHeroes[this.targetHeroIndex].posY);
                            this.aliveHeroes[this.targetHeroIndex].sprite.setAction(2);
                            this.strikeSprite.setAction(0);
                            this.strikeSprite.setFrame(0);
                            this.strikeSprite.setPosition(this.aliveHeroes[this.targetHeroIndex].posX + 5, this.aliveHeroes[this.targetHeroIndex].posY - 30);
                            this.battleStep = 1;
                            return;
                        }
                        case 1: {
                            this.strikeSprite.paint(graphics);
                            this.strikeSprite.nextFrame();
                            // One frame before the last, the sprite is put back at the monster's
                            // posX and posY.
                            if (this.activeMonsters[this.monsterTurnIndex].sprite.getFrame() == this.activeMonsters[this.monsterTurnIndex].sprite.getFrameCount() - 1 - 1) {
                                this.activeMonsters[this.monsterTurnIndex].sprite.setPosition(this.activeMonsters[this.monsterTurnIndex].posX, this.activeMonsters[this.monsterTurnIndex].posY);
                            }
                            if (this.activeMonsters[this.monsterTurnIndex].isAnimationDone()) {
                                this.battleStep = 2;
                                return;
                            }
                            break;
                        }
                        case 2: {
                            this.battleStep = 3;
                            return;
                        }
                        case 3: {
                            graphics.setColor(255, 0, 0);
                            // A roll below 90 from nextRandom(100) hits. Among hits, a second roll
                            // below 5 doubles the damage. A miss sets the damage to 0.
                            int hitRoll = GraphicsUtil.nextRandom(100);
                            if (hitRoll > -1 && hitRoll < 90) {
                                int critRollValue = GraphicsUtil.nextRandom(100);
                                if (critRollValue > -1 && critRollValue < 5) {
                                    GraphicsUtil.drawImageIfRecent(graphics, this.effectImages[0], this.collectAliveHeroes()[this.targetHeroIndex].posX - 15, this.collectAliveHeroes()[this.targetHeroIndex].posY - 40, System.currentTimeMillis());
                                    this.damageRoll <<= 1;
                                } else if (GraphicsUtil.chance(0)) {
                                    GraphicsUtil.drawImageIfRecent(graphics, this.effectImages[4], this.collectAliveHeroes()[this.targetHeroIndex].posX - 15, this.collectAliveHeroes()[this.targetHeroIndex].posY - 40, System.currentTimeMillis());
                                    this.doubleHit = true;
                                }
                            } else {
                                this.damageRoll = 0;
                                GraphicsUtil.drawImageIfRecent(graphics, this.effectImages[6], this.collectAliveHeroes()[this.targetHeroIndex].posX - 15, this.collectAliveHeroes()[this.targetHeroIndex].posY - 40, System.currentTimeMillis());
                                this.aliveHeroes[this.targetHeroIndex].resetPose();
                            }
                            this.effectX[0] = this.aliveHeroes[this.targetHeroIndex].posX;
                            this.effectY[0] = this.aliveHeroes[this.targetHeroIndex].posY - 20;
                            this.damageValues[0] = this.damageRoll;
                            this.damageTypes[0] = 1;
                            this.effectCount = 1;
                            // heroStriking is turned off so runAttackAnim does not apply its
                            // lethal shortcut to this hit.
                            this.heroStriking = false;
                            this.battleStep = 4;
                            return;
                        }
                        case 4: {
                            // Double hit: both blows land here. The first cannot drop the hero
                            // below 1 hp. The second is attack minus (blockRate - damageBonus)
                            // percent, for example 100 - 10 × 100 / 100 = 90, and it can kill.
                            if (this.doubleHit) {
                                switch (this.effectStep) {
                                    case 0:
                                        graphics.setFont(GameData.font);
                                        this.activeMonsters[this.monsterTurnIndex].setPose(4);
                                        this.collectAliveHeroes()[this.targetHeroIndex].sprite.setAction(2);
                                        GraphicsUtil.drawImageIfRecent(graphics, this.effectImages[4], 100, 60, System.currentTimeMillis());
                                        this.setEffects(this.numberLarge, this.damageValues, this.effectX, this.effectY, this.damageTypes);
                                        this.strikeSprite.setAction(0);
                                        this.strikeSprite.setFrame(0);
                                        this.strikeSprite.setPosition(this.aliveHeroes[this.targetHeroIndex].posX + 5, this.aliveHeroes[this.targetHeroIndex].posY - 30);
                                        this.effectStep = 1;
                                        return;
                                    case 1:
                                        this.strikeSprite.paint(graphics);
                                        this.strikeSprite.nextFrame();
                                        GraphicsUtil.drawImageIfRecent(graphics, this.effectImages[4], 100, 60, System.currentTimeMillis());
                                        if (this.activeMonsters[this.monsterTurnIndex].isAnimationDone()) {
                                            this.effectStep = 2;
                                            this.skillDamage = this.activeMonsters[this.monsterTurnIndex].getAttack();
                                            this.damageValues[1] = this.skillDamage - (this.aliveHeroes[this.targetHeroIndex].blockRate - this.activeMonsters[this.monsterTurnIndex].damageBonus) * this.skillDamage / 100;
                                            this.effectX[1] = this.aliveHeroes[this.targetHeroIndex].posX - 20;
                                            this.effectY[1] = this.aliveHeroes[this.targetHeroIndex].posY - 20;
                                            this.damageTypes[1] = 1;
                                            this.effectCount = 2;
                                            this.setEffects(this.numberLarge, this.damageValues, this.effectX, this.effectY, this.damageTypes);
                                            if (this.aliveHeroes[this.targetHeroIndex].hp > this.damageValues[0]) {
                                                this.aliveHeroes[this.targetHeroIndex].hp -= this.damageValues[0];
                                                this.aliveHeroes[this.targetHeroIndex].resetPose();
                                            } else {
                                                this.aliveHeroes[this.targetHeroIndex].hp = 1;
                                                this.aliveHeroes[this.targetHeroIndex].sprite.setAction(8);
                                            }
                                            if (this.aliveHeroes[this.targetHeroIndex].hp > this.damageValues[1]) {
                                                this.aliveHeroes[this.targetHeroIndex].hp -= this.damageValues[1];
                                                this.aliveHeroes[this.targetHeroIndex].resetPose();
                                                return;
                                            }
                                            this.aliveHeroes[this.targetHeroIndex].sprite.setAction(8);
                                            this.aliveHeroes[this.targetHeroIndex].hp = 0;
                                            return;
                                        }
                                        return;
                                    case 2:
                                        this.activeMonsters[this.monsterTurnIndex].sprite.setAction(0);
                                        this.effectStep = 3;
                                        return;
                                    case 3:
                                        for (int i = 0; i < this.monsters.length; i++) {
                                            Point pos = BattleScreen.monsterPosition(this.monsters.length, i);
                                            this.monsters[i].setPosition(pos.x, pos.y);
                                            this.monsters[i].sprite.setAction(0);
                                        }
                                        this.effectStep = 0;
                                        this.battleStep = 8;
                                        return;
                                    default:
                                        return;
                                }
                            }
                            this.activeMonsters[this.monsterTurnIndex].setPosition(this.activeMonsters[this.monsterTurnIndex].posX, this.activeMonsters[this.monsterTurnIndex].posY);
                            this.battleStep = 5;
                            return;
                        }
                        case 5: {
                            // runAttackAnim shows the number and any reflection, then moves
                            // battleStep to 6.
                            this.runAttackAnim(graphics, this.activeMonsters[this.monsterTurnIndex], this.collectAliveHeroes()[this.targetHeroIndex], this.damageRoll);
                            return;
                        }
                        case 6: {
                            // The strike's damage lands here unless the double hit already applied
                            // it.
                            if (!this.doubleHit) {
                                if (this.aliveHeroes[this.targetHeroIndex].hp > this.damageRoll) {
                                    this.aliveHeroes[this.targetHeroIndex].hp -= this.damageRoll;
                                    this.aliveHeroes[this.targetHeroIndex].resetPose();
                                } else {
                                    this.aliveHeroes[this.targetHeroIndex].sprite.setAction(8);
                                    this.aliveHeroes[this.targetHeroIndex].hp = 0;
                                }
                            }
                            this.battleStep = 8;
                            return;
                        }
                        case 8: {
                            this.doubleHit = false;
                            this.monsterStriking = false;
                            this.needPickTarget = true;
                            this.animFrame = 0;
                            this.targetHeroIndex = 0;
                            this.cursor = 0;
                            this.targetCursor = 0;
                            this.battleStep = 0;
                            ++this.monsterTurnIndex;
                            break;
                        }
                    }
                    return;
                }
            }
        } else {
            // Round over: stuns drop by one, living heroes may act again, the next active hero is
            // chosen and defending ends. If every living hero is still stunned,
            // collectRemainingHeroes turns straight back to another enemy turn.
            if (!this.checkBattleEnd()) {
                for (int i = 0; i < this.heroes.length; ++i) {
                    if (this.heroes[i].stunTurns > 0) {
                        --this.heroes[i].stunTurns;
                    }
                }
                this.enemyTurn = false;
                this.monsterTurnIndex = 0;
                this.setState((byte) 2);
                for (int i = 0; i < this.aliveHeroes.length; ++i) {
                    this.aliveHeroes[i].acted = false;
                    this.aliveHeroes[i].roundCounter = 0;
                }
                this.collectRemainingHeroes();
                for (int i = 0; i < this.heroes.length; ++i) {
                    this.heroes[i].defending = false;
                }
                return;
            }
            state = 7;
        }
    }

    /**
     * Shows kill markers at the given positions and restarts the marker sprite from frame 0.
     */
    private void setHitPositions(int[] xs, int[] ys) {
        this.hitX = xs;
        this.hitY = ys;
        this.xsSprite.setAction(0);
        this.xsSprite.setFrame(0);
        this.showHitMarkers = true;
    }

    /**
     * When the marker sprite reaches its last frame, the markers are hidden and their positions
     * zeroed. Until then every slot with non-zero coordinates is painted, and the sprite advances
     * once per frame.
     */
    private void drawHitMarkers(Graphics graphics) {
        if (this.xsSprite.getFrameCount() == this.xsSprite.getFrame() + 1) {
            this.showHitMarkers = false;
            for (int i = 0; i < this.hitX.length; ++i) {
                this.hitX[i] = 0;
                this.hitY[i] = 0;
            }
        }
        if (this.showHitMarkers) {
            for (int i = 0; i < this.hitX.length; ++i) {
                if (this.hitX[i] == 0 || this.hitY[i] == 0) continue;
                this.xsSprite.setPosition(this.hitX[i], this.hitY[i]);
                this.xsSprite.paint(graphics);
            }
            this.xsSprite.nextFrame();
        }
    }

    // Returns true when one side is wiped out; on victory the drops, gold, experience and prestige are computed
    private boolean checkBattleEnd() {
        // Defeat: defending is cleared, monsters are sent home, and the state becomes 7.
        if (this.collectAliveHeroes().length == 0) {
            for (int i = 0; i < this.heroes.length; ++i) {
                this.heroes[i].defending = false;
            }
            for (int i = 0; i < this.monsters.length; ++i) {
                Point pos = BattleScreen.monsterPosition(this.monsters.length, i);
                this.monsters[i].setPosition(pos.x, pos.y);
                this.monsters[i].sprite.setAction(0);
            }
            state = 7;
            return true;
        }
        if (this.collectAliveMonsters().length == 0) {
            for (int i = 0; i < this.heroes.length; ++i) {
                this.heroes[i].defending = false;
                this.heroes[i].levelUpSkills();
            }
            // Drops are rolled once, from the first monster in monsters.
            Player2 mon = this.monsters[0];
            int[] drops = new int[3];
            if (GraphicsUtil.nextRandom(100) < mon.dropItemRate) {
                drops[0] = mon.dropItem;
            }
            if (GraphicsUtil.nextRandom(100) < mon.dropEquip1Rate) {
                drops[1] = mon.dropEquip1;
            }
            if (GraphicsUtil.nextRandom(100) < mon.dropEquip2Rate) {
                drops[2] = mon.dropEquip2;
            }
            this.rewardIds = drops;
            for (int i = 0; i < this.monsters.length; ++i) {
                Player2 goldSource = this.monsters[i];
                int goldRate = 0;
                // Gold share by level gap to party[0]: 100% at equal or higher level, 60 - 10 ×
                // gap for a gap of 1 to 3, otherwise 0. For example, 80 gold two levels below
                // gives 80 × 40 / 100 = 32.
                if (goldSource.level >= GameData.party[0].level) {
                    goldRate = 100;
                } else if (goldSource.level < GameData.party[0].level && GameData.party[0].level - goldSource.level <= 3) {
                    goldRate = 60 - 10 * (GameData.party[0].level - goldSource.level);
                } else if (GameData.party[0].level - goldSource.level > 3) {
                    goldRate = 0;
                }
                this.rewardGold += goldSource.gold * goldRate / 100;
                Player2 expSource = this.monsters[i];
                int expPenalty = 0;
                // The experience penalty grows by tier of level gap: exp 100 three levels below
                // gives 10 × 2 + 50 = 70, so 30 is gained. The result is floored at 0, and a gap
                // over 30 matches no tier and leaves the penalty at 0.
                if (expSource.level >= GameData.party[0].level) {
                    expPenalty = 0;
                } else if (GameData.party[0].level - expSource.level <= 7) {
                    expPenalty = 10 * (GameData.party[0].level - expSource.level - 1) + expSource.exp / 2;
                } else if (GameData.party[0].level - expSource.level <= 15) {
                    expPenalty = 50 * (GameData.party[0].level - expSource.level - 1) + expSource.exp / 2;
                } else if (GameData.party[0].level - expSource.level <= 23) {
                    expPenalty = 100 * (GameData.party[0].level - expSource.level - 1) + expSource.exp / 2;
                } else if (GameData.party[0].level - expSource.level <= 30) {
                    expPenalty = 200 * (GameData.party[0].level - expSource.level - 1) + expSource.exp / 2;
                }
                int gainedExp = expSource.exp - expPenalty;
                if (gainedExp < 0) {
                    gainedExp = 0;
                }
                this.rewardExp += gainedExp;
                Actor prestigeSource = this.monsters[i];
                this.rewardPrestige += GraphicsUtil.chance(prestigeSource.prestigeChance) ? prestigeSource.prestige : 0;
            }
            // Gold goes to party[0], and the experience total is added in full to every hero.
            GameData.party[0].gold += this.rewardGold;
            GameData.achievement += 20;
            GameData.prestige += this.rewardPrestige;
            for (int i = 0; i < this.heroes.length; ++i) {
                this.heroes[i].exp += this.rewardExp;
            }
            state = 7;
            return true;
        }
        return false;
    }

    /**
     * Fixed hero spots on the right, slanting outward down the screen. Counts or indices outside
     * the table give (0, 0).
     */
    private static Point heroPosition(int count, int index) {
        if (count == 1) {
            if (index == 0) {
                return new Point(180, 195);
            }
            return new Point(0, 0);
        }
        if (count == 2) {
            if (index == 0) {
                return new Point(170, 160);
            }
            if (index == 1) {
                return new Point(190, 235);
            }
            return new Point(0, 0);
        }
        if (count == 3) {
            if (index == 0) {
                return new Point(170, 160);
            }
            if (index == 1) {
                return new Point(180, 195);
            }
            if (index == 2) {
                return new Point(190, 235);
            }
            return new Point(0, 0);
        }
        return new Point(0, 0);
    }

    // Chooses the skill targets and applies the skill's bonus effect to this turn's modifiers
    private void prepareSkillAction() {
        if (!this.enemyTurn) {
            this.baseDamage = this.activeHero.getAttack();
            // Target types 1 and 3 pick one living monster in state 4; type 2 hits all living
            // monsters and starts the action at once in state 5.
            if (this.skill.targetType == 1 || this.skill.targetType == 3) {
                this.pool = this.collectAliveMonsters();
                this.selected = new Actor[1];
                this.previewTargets = new Actor[1];
                this.poolSize = this.pool.length;
                for (int i = 0; i < this.previewTargets.length; ++i) {
                    this.previewTargets[i] = this.pool[i];
                }
                this.setState((byte) 4);
            } else if (this.skill.targetType == 2) {
                this.pool = this.collectAliveMonsters();
                this.selected = this.pool;
                this.setState((byte) 5);
            }
            // Turn modifiers start from the hero's own values; crit damage is kept as the part
            // above 100.
            this.critChance = (byte) this.activeHero.critRate;
            this.critDamage = this.activeHero.critDamage - 100;
            this.yuqiChance = 0;
            this.mpRestoreChance = 0;
            this.hpRestoreChance = 0;
            this.meditationChance = 0;
            this.drunkChance = 0;
            this.turnDamageBonus = this.activeHero.damageBonus;
            // bonusType picks one modifier: 1 to 5 set roll chances, 6 adds to the damage bonus, 7
            // to the crit chance, 8 sets a hate transfer as a percent of current hate (40% of 200
            // is 80), and 9 adds to crit damage.
            switch (this.skill.bonusType) {
                case 1:
                    this.yuqiChance = this.skill.bonusValue;
                    return;
                case 2:
                    this.mpRestoreChance = this.skill.bonusValue;
                    return;
                case 3:
                    this.hpRestoreChance = this.skill.bonusValue;
                    return;
                case 4:
                    this.meditationChance = this.skill.bonusValue;
                    return;
                case 5:
                    this.drunkChance = this.skill.bonusValue;
                    return;
                case 6:
                    this.turnDamageBonus = this.skill.bonusValue + this.activeHero.damageBonus;
                    return;
                case 7:
                    this.critChance = this.skill.bonusValue + this.activeHero.critRate;
                    return;
                case 8:
                    this.hateTransfer = this.skill.bonusValue * this.activeHero.hate / 100;
                    return;
                case 9:
                    this.critDamage = this.skill.bonusValue + this.activeHero.critDamage - 100;
                    System.out.println(new StringBuffer("\u66b4\u51fb\u6570").append(this.critDamage).toString());
                    break;
            }
        }
    }

    // Drinking contest targets: more enemies can be picked at higher drink levels
    private void prepareDrinkTargets() {
        switch (GameData.party[0].drinkLevel) {
            case 1:
            case 2: {
                this.pool = this.collectAliveMonsters();
                this.selected = new Actor[1];
                this.previewTargets = new Actor[1];
                this.poolSize = this.pool.length;
                for (int i = 0; i < this.previewTargets.length; ++i) {
                    this.previewTargets[i] = this.pool[i];
                }
                this.setState((byte) 4);
                break;
            }
            case 3:
            case 4: {
                this.pool = this.collectAliveMonsters();
                // With three or more living monsters, two are chosen in state 4; otherwise all of
                // them are taken and the contest starts in state 5.
                if (this.pool.length > 2) {
                    this.selected = new Actor[2];
                    this.previewTargets = new Actor[2];
                    this.poolSize = this.pool.length;
                    for (int i = 0; i < this.previewTargets.length; ++i) {
                        this.previewTargets[i] = this.pool[i];
                    }
                    this.setState((byte) 4);
                    return;
                }
                this.selected = this.pool;
                this.setState((byte) 5);
                break;
            }
            case 5:
            case 6:
            case 7: {
                this.pool = this.collectAliveMonsters();
                // With four or more living monsters, three are chosen in state 4; otherwise all
                // are taken.
                if (this.pool.length > 3) {
                    this.selected = new Actor[3];
                    this.previewTargets = new Actor[3];
                    this.poolSize = this.pool.length;
                    for (int i = 0; i < this.previewTargets.length; ++i) {
                        this.previewTargets[i] = this.pool[i];
                    }
                    this.setState((byte) 4);
                    return;
                }
                this.selected = this.pool;
                this.setState((byte) 5);
                break;
            }
            // Levels 8 and 9 take every living monster. Levels outside 1 to 9 leave targets and
            // state unchanged.
            case 8:
            case 9: {
                this.pool = this.collectAliveMonsters();
                this.selected = this.pool;
                this.setState((byte) 5);
            }
        }
    }

    /**
     * Looks up the highlighted item. Types 1 and 3 pick one living hero in state 4, and types 2
     * and 4 apply to all living heroes in state 5.
     */
    private void prepareItemAction() {
        if (!this.enemyTurn) {
            this.item = GameData.items.getItem(this.itemIds[this.itemIndex]);
            if (this.item.effectType == 1 || this.item.effectType == 3) {
                this.pool = this.collectAliveHeroes();
                this.selected = new Actor[1];
                this.previewTargets = new Actor[1];
                for (int i = 0; i < this.previewTargets.length; ++i) {
                    this.previewTargets[i] = this.pool[i];
                }
                this.poolSize = this.pool.length;
                this.setState((byte) 4);
            } else if (this.item.effectType == 2 || this.item.effectType == 4) {
                this.pool = this.collectAliveHeroes();
                this.selected = this.pool;
                this.setState((byte) 5);
            }
        }
    }

    /**
     * Rebuilds activeMonsters from the monsters that are not dead, in their order, and returns it.
     * Each call replaces the array, so callers indexing it get the current set.
     */
    private Player2[] collectAliveMonsters() {
        Vector vector = new Vector();
        for (int i = 0; i < this.monsters.length; ++i) {
            if (this.monsters[i].isDead()) continue;
            vector.addElement(this.monsters[i]);
        }
        vector.trimToSize();
        this.activeMonsters = new Player2[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            this.activeMonsters[i] = (Player2) vector.elementAt(i);
        }
        vector.removeAllElements();
        return this.activeMonsters;
    }

    /**
     * Rebuilds aliveHeroes with the heroes whose hp is above 0, in order, and returns it.
     */
    private Role[] collectAliveHeroes() {
        Vector vector = new Vector();
        for (int i = 0; i < this.heroes.length; ++i) {
            if (this.heroes[i].hp > 0) {
                vector.addElement(this.heroes[i]);
            }
        }
        vector.trimToSize();
        this.aliveHeroes = new Role[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            this.aliveHeroes[i] = (Role) vector.elementAt(i);
        }
        vector.removeAllElements();
        return this.aliveHeroes;
    }

    /**
     * Marks living stunned heroes as acted, then collects the living heroes that have not acted.
     * If none remain it switches to the enemy turn in state 5; otherwise the first becomes the
     * active hero and activeCount holds how many remain.
     */
    private Role[] collectRemainingHeroes() {
        Vector vector = new Vector();
        for (int i = 0; i < this.collectAliveHeroes().length; ++i) {
            if (this.collectAliveHeroes()[i].stunTurns > 0) {
                this.collectAliveHeroes()[i].acted = true;
            }
            if (this.collectAliveHeroes()[i].acted) continue;
            vector.addElement(this.collectAliveHeroes()[i]);
        }
        vector.trimToSize();
        this.remainingHeroes = new Role[vector.size()];
        for (int i = 0; i < this.remainingHeroes.length; ++i) {
            this.remainingHeroes[i] = (Role) vector.elementAt(i);
        }
        vector.removeAllElements();
        if (this.remainingHeroes.length == 0) {
            this.enemyTurn = true;
            this.setState((byte) 5);
        } else {
            this.activeId = this.remainingHeroes[0].roleId;
            this.activeHero = this.heroes[this.findActiveIndex()];
            this.activeCount = (byte) this.remainingHeroes.length;
        }
        return this.remainingHeroes;
    }

    /**
     * Monster spots on the left: up to three in a slanted column, with a fourth and fifth in a
     * second column further right. Anything else gives (0, 0).
     */
    private static Point monsterPosition(int count, int index) {
        if (count == 1) {
            if (index == 0) {
                return new Point(40, 195);
            }
            return new Point(0, 0);
        }
        if (count == 2) {
            if (index == 0) {
                return new Point(30, 160);
            }
            if (index == 1) {
                return new Point(40, 235);
            }
            return new Point(0, 0);
        }
        if (count == 3) {
            if (index == 0) {
                return new Point(50, 160);
            }
            if (index == 1) {
                return new Point(40, 195);
            }
            if (index == 2) {
                return new Point(30, 235);
            }
            return new Point(0, 0);
        }
        if (count == 4) {
            if (index == 0) {
                return new Point(50, 160);
            }
            if (index == 1) {
                return new Point(40, 195);
            }
            if (index == 2) {
                return new Point(30, 235);
            }
            if (index == 3) {
                return new Point(90, 160);
            }
            return new Point(0, 0);
        }
        if (count == 5) {
            if (index == 0) {
                return new Point(50, 160);
            }
            if (index == 1) {
                return new Point(40, 195);
            }
            if (index == 2) {
                return new Point(30, 235);
            }
            if (index == 3) {
                return new Point(90, 160);
            }
            if (index == 4) {
                return new Point(80, 200);
            }
            return new Point(0, 0);
        }
        return new Point(0, 0);
    }
}
