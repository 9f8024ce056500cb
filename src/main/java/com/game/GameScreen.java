/*
 * Runs the game from one canvas: a thread started in the constructor loops at a fixed frame time,
 * updating by screenState and repainting, while paint and the key callbacks switch on the same
 * value. In the field, subState selects the overlay or scripted action, and controlMode selects
 * the driver: 0 lets the script runner execute one opcode per frame, 1 gives the player the
 * leader, and 2 steps an action set up by a public command until that action returns control.
 * Loading raises loadProgress by 5 per frame and does loadPhase-specific work at fixed values.
 * save and load must keep one field order.
 */
package com.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Hotspot;
import unnamed.StageMap;

/**
 * Its run method is the frame loop that the constructor starts on a new thread. The static members
 * below are read and written by the static command methods as well as by this instance.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    /**
     * NPC matched by id in the last moveNpc, turnNpc or setNpcAction call; stepNpc moves it. It is
     * never set back to null here, so a lookup that finds no id leaves the earlier NPC selected.
     */
    private Npc activeNpc;
    static GameMIDlet midlet;
    private StageMap stageMap;
    private Task[] tasks;
    static MenuScreen uiTheme;
    static DialogBox dialogBox;
    private TextPage textPage;
    public static TouchZones touchZones;
    private static Backdrop effects;
    static MusicPlayer music;
    private Menu menu;
    private LogoScreen logoScreen;
    private Loader loader;
    private TitleScreen titleScreen;
    private static ScriptRunner script;
    private BattleScreen battleScreen;
    public static boolean stripesVisible;
    /**
     * Pixels the leader moves per frame in moveActor. keyPressed sets it to 7, or to
     * GameData.flySpeed while flying; keyReleased sets it to 0; scripted walks set it to their
     * speed.
     */
    private int moveStep;
    public static Image shadowImage;
    public static Image gantImage;
    private Image[] popupImages;
    /**
     * Top-level mode: 1 to 3 logo, 4 title, 5 staged loading, 6 field, 7 battle, 8 rebuild the
     * title, 9 sound prompt, 11 black ending screen, 12 shop; at 0, paint only requests garbage
     * collection.
     */
    public static byte screenState;
    /**
     * Field sub-mode: 0 idle during transitions, 1 free roam, 2 bubble or role icon, 3 menu, 6
     * overlay message, 7 camera pan, 8 role walk, 9 NPC move, 10 choice menu, 11 task batch, 12
     * event panel, 13 save menu, 14 text page, 16 stage map, 17 frame animation, 18 rank popup.
     */
    public static byte subState;
    /**
     * Heading code shared by the leader and scripted walks. Even values 0, 2, 4 and 6 are standing
     * down, up, left and right. Odd values 1, 3, 5 and 7 are moving down, up, left and right. The
     * sprite action is direction + swimOffset.
     */
    private static int direction = 0;
    /**
     * 0 runs the script every frame, 1 is player control, and 2 is a scripted action in progress.
     * Field keys are delivered only while it is not 0.
     */
    public static byte controlMode;
    /**
     * Script entry to seek to. Every seek casts it to byte, and save writes it as a byte, so it
     * must stay within 0 to 127; 130, for example, would become -126.
     */
    public static int scriptEntry;
    private boolean shaking = false;
    private boolean tasksRunning = false;
    public static boolean active = true;
    private byte mapScrollDir;
    public static String[] tips;
    private Image stageBanner;
    private int[] bannerPixels;
    private Sprite markerSprite;
    private Image[] progressImages;
    /**
     * Added to every facing before it is used as a sprite action. It is 0 on land and 8 while
     * swimming, so swim actions run from 8 to 15.
     */
    private static int swimOffset;
    /**
     * Set by moveCamera. When the pan in subState 7 finishes, true gives control back to the
     * script (0) instead of to the player (1).
     */
    private boolean resumeScript;
    /**
     * True while a saved game is being restored. It changes which script is loaded during startup,
     * and it makes loadStageStep apply the saved NPC flags.
     */
    public static boolean loadingSave = false;
    private StripeAnimation stripes;
    public static boolean savePermitted = false;
    private int menuIndex;
    /**
     * True after a successful save in the save menu, which then shows the success box instead of
     * the two entries.
     */
    private boolean saved = false;
    static boolean mapLoaded = false;
    /**
     * Shared loading counter. It climbs by 5 per frame in state 5 and is reset to 0 when each
     * phase completes.
     */
    static int loadProgress;
    /**
     * Selects the loading work: 0 startup, 1 stage, 2 battle, 3 ending.
     */
    private static byte loadPhase;
    private static boolean running;
    /**
     * NPC owning the spot the leader last bumped into. Paint draws a marker above it in free roam,
     * and any key press clears it.
     */
    private Npc facingNpc;
    /**
     * Key code produced by the last touch, kept for the matching release; 9999 means none.
     */
    private int pressedKey = 9999;
    private String[] menuOptions;
    private String[] menuValues;
    private byte popupType = 0;
    /**
     * State interrupted by the rank popup. updateRankPopup restores it when the popup closes.
     */
    private byte savedSubState;
    private byte savedControlMode;
    /**
     * Rank titles indexed by drinkLevel - 1 in the popup, so drinkLevel 1 to 9 each have a name.
     */
    private String[] rankNames = {"\u4e0d\u80dc\u9152\u529b", "\u5c71\u91ce\u5c0f\u9152", "\u914c\u9152\u4e00\u676f",
            "\u5170\u9675\u9152\u5ba2", "\u8c6a\u996e\u4e4b\u58eb", "\u5343\u676f\u4e0d\u9189",
            "\u9152\u56fd\u65e0\u53cc", "\u9152\u9053\u81f3\u5723", "\u5c06\u8fdb\u9152"};
    private byte popupTimer = 0;
    /**
     * Three 1-based slots written by setSlot and persisted by save and load. slotCount tells how
     * many to store.
     */
    private static int[] slotValuesA;
    private static int[] slotValuesB;
    private static byte[] slotTypes;
    private static byte slotCount;
    private static boolean backdropActive = false;
    /**
     * Camera target for the subState 7 pan, already clamped to the map by moveCamera.
     */
    private int cameraTargetX;
    private int cameraTargetY;
    private int cameraSpeed;
    private int taskCount = 0;
    /**
     * Shake state stepped in run: frame counter, length in frames, current amplitude and its
     * per-pair reduction.
     */
    private int shakeFrame;
    private int shakeDuration;
    private int shakeAmount;
    private int shakeDecay;
    /**
     * Scripted role walk: walkTo uses the target; walk, walkPath2 and walkPath3 use the legs;
     * walkProgress counts pixels of the current leg.
     */
    private int walkTargetX;
    private int walkTargetY;
    private int walkMode;
    private int walkDir3;
    private int walkDistance3;
    private int walkDistance2;
    private int walkDir2;
    private static int actorId;
    private int walkDir;
    private int walkDistance;
    private int walkSpeed;
    private int walkFaceDir;
    private int walkProgress;
    /**
     * Scripted NPC move, mirroring the role walk fields: legs, follow flag, speed, progress and
     * final facing.
     */
    private int npcDir3;
    private int npcDistance3;
    private int npcFollowCamera;
    private int npcDir2;
    private int npcDistance2;
    private int npcMoveMode;
    private int npcProgress;
    private byte npcFacing;
    private int npcSpeed;
    private int npcId;
    private int npcFaceDir;
    private int npcDistance;
    private boolean cameraFollowsNpc = false;
    private boolean tasksDone = false;
    private static boolean flying = false;
    /**
     * Scratch spot reused by movement, talking, trigger detection and spawnMonster. Each user
     * overwrites it before reading it.
     */
    private Hotspot hitSpot;
    /**
     * Last kind-2 trigger the leader stood in, so that standing in it again does not re-run it.
     */
    private Hotspot lastTrigger;
    private Rect bounds;
    /**
     * Blocks every trigger from firing again until the leader is clear of all triggers.
     */
    private boolean triggerFired = false;
    private Rect spotRect;
    private int iconRoleId;
    private int iconFrame;
    static boolean showIcon = false;
    private static boolean dialogVisible = false;
    private boolean blackout = false;
    private boolean flashing = false;
    private int flashFrame;
    private int battleBackgroundId;
    private int battleStageLevel;
    private boolean battlePending = false;
    /**
     * Per-monster list of rectangles that monster must avoid, rebuilt by setMonsterBox and passed
     * to Monster.update.
     */
    private static Rect[][] obstacles;
    private static Rect[] edges;
    private static Rect obstacleRect;
    private static Hotspot[] mapSpots;
    private int drawCount;
    private int roleCount;
    private int npcCount;
    private int monsterCount;
    private int objectCount;
    private int sortPos;
    private int sortIndex;
    private Drawable sortItem;
    /**
     * Reusable depth-sorted list for drawMap; only its first drawCount entries are valid after a
     * paint.
     */
    private Drawable[] drawList;
    private int leaderIndex;
    private int skipped;
    /**
     * Frame counter shared by the battle wipe and the fade-in.
     */
    private static int transitionFrame;
    private static boolean battleTransition = false;
    private static boolean fadeIn;
    /**
     * Time the current stage appeared; drawMap shows the name banner for 1700 ms after it.
     */
    private static long stageShownAt;
    private boolean letterbox;
    private Image portraitImage;
    private Sprite portraitSprite;
    private boolean portraitShown;
    private boolean portraitAnimated;
    private boolean portraitFromRight;
    private int portraitX;
    /**
     * Stage script entry saved by runSideScript and restored by returnFromSideScript.
     */
    private static int savedScriptEntry;
    /**
     * True once a stage map is live. It gates field drawing, and whether loadStageStep loads the
     * stage script.
     */
    private static boolean mapActive = false;
    private static String stageName;
    public static byte resumeEntry;
    public static int stageId;
    public static String[] tipLines;
    public static String[] tipFooter;
    /**
     * NPC spot ids and enabled flags read from a save. They are applied once the stage is rebuilt.
     */
    private static boolean[] savedNpcFlags;
    private static int[] savedNpcIds;
    private Image animImage;
    private int animX;
    private int animY;
    private byte animFrames;
    private byte animFrameSize;
    private byte animDelay;
    private byte pausedTrack;
    private boolean paused = false;
    private static int tickCount = 0;
    private String billingMessage;
    static boolean purchaseSucceeded;
    public static ShopCatalog shopCatalog;
    /**
     * Set only by a successful purchase at point 7; checkLicense opens the shop while it is false.
     */
    private static boolean fullVersion;

    /**
     * Chooses the first screen. With the logo enabled it creates the music player and logo and
     * starts at state 1. Otherwise it enters loading state 5 and calls the Loader's run directly
     * on the calling thread, so that work finishes before the game thread is started.
     */
    public GameScreen(GameMIDlet gameMidlet) {
        midlet = gameMidlet;
        setFullScreenMode(true);
        running = true;
        touchZones = new TouchZones();
        shopCatalog = new ShopCatalog();
        if (GameData.logoEnabled) {
            music = new MusicPlayer();
            logoScreen = new LogoScreen();
            screenState = 1;
        } else {
            screenState = 5;
            loader = new Loader(gameMidlet, this);
            loader.run();
        }
        new Thread(this).start();
    }

    /**
     * Opens the save menu overlay. keyPressed and paint handle it, and closeSaveMenu returns to
     * free roam.
     */
    public static void openSaveMenu() {
        subState = 13;
        savePermitted = true;
    }

    /**
     * Mode 1 selects the field sprite; any other value selects the battle sprite. setRoleAction
     * reads the flag to choose which sprite gets an action. roleId is 1-based, matching the order
     * of the roles array used throughout.
     */
    public static void setSpriteMode(int roleId, int mode) {
        if (mode == 1) {
            GameData.roles[roleId - 1].useBattleSprite = false;
            return;
        }
        GameData.roles[roleId - 1].useBattleSprite = true;
    }

    /**
     * Resets the save menu so it reopens on the first entry without the success box, then returns
     * to free roam.
     */
    private void closeSaveMenu() {
        saved = false;
        menuIndex = 0;
        subState = 1;
    }

    /**
     * destroyApp(true) lets the MIDlet release its resources before notifyDestroyed tells the
     * platform it has exited. A MIDletStateChangeException from destroyApp propagates to the
     * caller.
     */
    public static void exitGame(boolean flag) throws MIDletStateChangeException {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Draws the loading bar: a frame image at x 35, a second image on even progress values, one
     * segment per 2 percent spaced 2 px apart, and a head image at progress + 94. At 40 percent
     * the segments sit at x 95, 97 … 133 and the head at 134. Progress moves in steps of 5, so the
     * even-only image shows on every other step.
     */
    private void drawProgress(Graphics g, int x, int y, int progress) {
        g.drawImage(progressImages[2], 35, y, 20);
        if (progress % 2 == 0) {
            g.drawImage(progressImages[3], 79, y + 24, 20);
        }
        for (int i = 0; i < progress / 2; i++) {
            g.drawImage(progressImages[0], 95 + (i << 1), y + 47, 20);
        }
        g.drawImage(progressImages[1], progress + 94, y + 47, 20);
    }

    /**
     * Stops the current music, then picks track 1, 2 or 4 by map id for the listed groups. Any
     * other id leaves the music stopped.
     */
    public static void playStageMusic() {
        music.stopPlayback();
        switch (GameData.map.mapId) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 15:
            case 16:
            case 17:
            case 23:
                music.playTrack(1);
                return;
            case 3:
            case 9:
            case 10:
            case 13:
            case 14:
            case 18:
                music.playTrack(2);
                return;
            case 11:
            case 12:
            case 19:
            case 20:
            case 21:
            case 22:
                music.playTrack(4);
                break;
            default:
                break;
        }
    }

    /**
     * A new game loads the resume script file, seeks to scriptEntry and goes straight to the field
     * with the script in control. A saved game marks the map active and hands the reading over to
     * MenuScreen.loadGame.
     */
    public static void startGame() {
        if (!loadingSave) {
            flying = false;
            resumeEntry = 1;
            mapActive = false;
            script.loadScript(GameData.resumeScriptFile);
            script.seekTo((byte) scriptEntry);
            screenState = 6;
            subState = 1;
            controlMode = 0;
            return;
        }
        mapActive = true;
        MenuScreen.loadGame(GameData.recordStore, GameData.recordName, GameData.map);
    }

    /**
     * Frame loop: one update chosen by screenState, then a repaint, then a sleep for whatever
     * remains of GameData.frameMillis. With 50 ms frames and 20 ms of work it sleeps 30 ms. A
     * frame over budget starts the next one without sleeping. The loop ends only when running
     * turns false.
     */
    public final void run() {
        while (running) {
            try {
                long startTime = System.currentTimeMillis();
                // While paused the switch is on 0, which no case matches, so nothing updates but
                // repaint still draws the pause screen.
                switch (paused ? 0 : screenState) {
                    case 4:
                        titleScreen.update();
                        if (backdropActive) {
                            effects.update();
                        }
                        break;
                    case 5:
                        // Progress starts at 0, so every case label below is a multiple of 5 and
                        // is reached once per phase. Twenty frames take it to 100, where it stops
                        // climbing.
                        if (loadProgress < 100) {
                            loadProgress += 5;
                        }
                        // Phase 0 is startup, 1 a stage, 2 a battle and 3 the ending. The sound
                        // prompt, loadStage, drawBattleTransition and enterEnding set it.
                        switch (loadPhase) {
                            case 0:
                                // Startup work is spread over progress values so that no single
                                // frame does all of it. Later steps use earlier results: step 45
                                // builds the banner from pixels filled at 40, and step 75 uses the
                                // script runner created at 70.
                                switch (loadProgress) {
                                    case 15:
                                        GameData.initGame();
                                        stripes = new StripeAnimation(10, 10, GameData.screenWidth, GameData.screenHeight, true);
                                        music = new MusicPlayer();
                                        break;
                                    case 20:
                                        logoScreen = new LogoScreen();
                                        titleScreen = new TitleScreen();
                                        textPage = new TextPage();
                                        BitmapFont.getInstance().load("font");
                                        break;
                                    case 30:
                                        progressImages = new Image[4];
                                        for (int i = 0; i < progressImages.length; i++) {
                                            progressImages[i] = GraphicsUtil.loadImage(new StringBuffer("/ui/shui_").append(i)
                                                    .append(".png").toString());
                                        }
                                        break;
                                    case 35:
                                        tips = new String[]{"\u654c\u4eba\u603b\u662f\u4f1a\u9009\u62e9\u653b\u51fb\u5f53\u524d\u4ec7\u6068\u503c\u9ad8\u7684\u89d2\u8272",
                                                "\u6bcf\u4e00\u6b21\u6218\u6597\u90fd\u6709\u4e00\u6b21\u4e0e\u654c\u4eba\u62fc\u9152\u7684\u673a\u4f1a\uff0c\u80dc\u5229\u4e86\u53ef\u4ee5\u4f7f\u654c\u4eba\u7684\u751f\u547d\u964d\u4f4e\u4e00\u534a\u3002",
                                                "\u5728\u6709\u674e\u592a\u767d\u5e2e\u52a9\u7684\u65f6\u95f4\u6bb5\u91cc\uff0c\u4ed6\u7684\u51fa\u573a\u51e0\u7387\u4e0e\u4f60\u5f53\u524d\u7684\u9152\u91cf\u79f0\u53f7\u6709\u5173\u3002 ",
                                                "\u9152\u91cf\u79f0\u53f7\u8d8a\u9ad8\uff0c\u4e0e\u654c\u4eba\u62fc\u9152\u83b7\u80dc\u7684\u6982\u7387\u8d8a\u5927\u3002",
                                                "\u6e38\u620f\u7684\u4e16\u754c\u9690\u85cf\u7740\u8bb8\u591a\u5947\u4eba\uff0c\u591a\u4e0e\u8fd9\u4e9b\u539f\u4f4f\u6c11\u4ea4\u6d41\uff0c\u4f1a\u6536\u83b7\u4e00\u4e9b\u610f\u60f3\u4e0d\u5230\u7684\u5956\u52b1\u3002",
                                                "\u5a01\u671b\u548c\u6210\u5c31\u79ef\u5206\u5206\u522b\u53ef\u4ee5\u4ece\u4e24\u5904\u5730\u5740\u83b7\u5f97\u6781\u54c1\u88c5\u5907\uff0c\u5177\u4f53\u4f4d\u7f6e\u4e0d\u8be6\u3002",
                                                "\u89d2\u8272\u7684\u88c5\u5907\u642d\u914d\u662f\u6709\u6280\u5de7\u7684\uff0c\u9700\u8981\u5927\u867e\u4eec\u597d\u597d\u7814\u7a76\u3002",
                                                "\u9152\u91cf\u7684\u63d0\u5347\u8981\u770b\u673a\u7f18\u3002",
                                                "\u2014\u2014\u51fa\u81ea\u201c\u65e0\u6240\u4e0d\u77e5\u201d\u7684n\u300a\u5927\u5510\u5212\u6c34\u5f55\u300b"};
                                        // Pixel buffer for the 90 by 25 stage banner (90 × 25 =
                                        // 2250), filled at step 40 and turned into an image at
                                        // step 45.
                                        bannerPixels = new int[2250];
                                        break;
                                    case 40:
                                        for (int i = 0; i < bannerPixels.length; i++) {
                                            // Every pixel gets the same constant ARGB value. The
                                            // image at step 45 is created with processAlpha true,
                                            // so its alpha byte takes effect.
                                            bannerPixels[i] = -1440998372;
                                        }
                                        break;
                                    case 45:
                                        stageBanner = Image.createRGBImage(bannerPixels, 90, 25, true);
                                        moveStep = 7;
                                        break;
                                    case 50:
                                        shadowImage = GraphicsUtil.loadImage("/yinying1.png");
                                        gantImage = GraphicsUtil.loadImage("/gant.png");
                                        break;
                                    case 55:
                                        markerSprite = new Sprite("/spx/b.sprite", "/spx/b.png");
                                        break;
                                    case 65:
                                        slotValuesA = new int[3];
                                        slotValuesB = new int[3];
                                        slotTypes = new byte[3];
                                        drawList = new Drawable[0];
                                        break;
                                    case 70:
                                        dialogBox = new DialogBox();
                                        script = new ScriptRunner();
                                        break;
                                    case 75:
                                        // Only a new game loads and positions the opening script
                                        // at this step.
                                        if (!loadingSave) {
                                            script.loadScript(GameData.scriptFile);
                                            script.seekTo((byte) scriptEntry);
                                        }
                                        break;
                                    case 80:
                                        tasks = new Task[10];
                                        break;
                                    case 85:
                                        uiTheme = new MenuScreen();
                                        break;
                                    case 90:
                                        // Every role is refreshed after all startup resources
                                        // exist.
                                        for (int i = 0; i < GameData.roles.length; i++) {
                                            GameData.roles[i].refresh();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // At 100 a new game moves to the title with track 0. A saved game
                                // is read through MenuScreen.loadGame, and savedNpcFlags is copied
                                // onto the NPCs by array position, so it must be at least as long
                                // as GameData.npcs. Progress restarts at 0 for whichever phase
                                // runs next.
                                if (loadProgress >= 100) {
                                    if (!loadingSave) {
                                        loadProgress = 0;
                                        screenState = 4;
                                        music.stopPlayback();
                                        music.playTrack(0);
                                    } else {
                                        MenuScreen.loadGame(GameData.recordStore, GameData.recordName, GameData.map);
                                        for (int i = 0; i < GameData.npcs.length; i++) {
                                            GameData.npcs[i].enabled = savedNpcFlags[i];
                                        }
                                        loadProgress = 0;
                                    }
                                }
                                break;
                            case 1:
                                loadStageStep();
                                if (loadProgress >= 100) {
                                    loadProgress = 0;
                                    // Records when the stage appeared so drawMap can show the name
                                    // banner for 1700 ms.
                                    stageShownAt = System.currentTimeMillis();
                                    screenState = 6;
                                    subState = 1;
                                    playStageMusic();
                                    // A new game gives the first field frame to the stage script.
                                    // A restored save gives control to the player and leaves
                                    // loading-save mode.
                                    if (!loadingSave) {
                                        controlMode = 0;
                                    } else {
                                        controlMode = 1;
                                        loadingSave = false;
                                    }
                                }
                                break;
                            case 2:
                                // Battle loading. At 5 the music stops and the battle screen is
                                // created. At 10 field sprites are swapped for battle sprites and
                                // the map is released. loadResources runs on every frame of this
                                // phase, including the one that reaches 100.
                                if (loadProgress == 5) {
                                    music.stopPlayback();
                                    battleScreen = new BattleScreen();
                                }
                                if (loadProgress == 10) {
                                    // Each party member gets its battle sprite /spx/bh plus
                                    // roleId; the field sprite is released and nulled first.
                                    for (int i = 0; i < GameData.party.length; i++) {
                                        GameData.party[i].roleSprite.release();
                                        GameData.party[i].roleSprite = null;
                                        GameData.party[i].sprite = new Sprite(new StringBuffer("/spx/bh").append(GameData.party[i].roleId)
                                                .append(".sprite").toString(),
                                                new StringBuffer("/spx/bh").append(GameData.party[i].roleId).append(".png")
                                                .toString());
                                    }
                                    for (int i = 0; i < GameData.npcs.length; i++) {
                                        // Each NPC's current action is stored in index before its
                                        // sprite is released.
                                        GameData.npcs[i].index = (byte) GameData.npcs[i].sprite.getAction();
                                        GameData.npcs[i].sprite.release();
                                        GameData.npcs[i].sprite = null;
                                    }
                                    for (int i = 0; i < GameData.monsters.length; i++) {
                                        GameData.monsters[i].sprite.release();
                                        GameData.monsters[i].sprite = null;
                                    }
                                    GameData.map.release();
                                    battleScreen.setup(battleBackgroundId, GameData.party, GameData.enemies, battleStageLevel);
                                }
                                battleScreen.loadResources();
                                // At 100: battle state 2, a scripted battle started once through
                                // battlePending, battle track 3, and screenState 7 hands the
                                // updates to the battle screen.
                                if (loadProgress >= 100) {
                                    loadProgress = 0;
                                    BattleScreen.state = 2;
                                    if (battlePending) {
                                        battleScreen.start();
                                        battlePending = false;
                                    }
                                    music.stopPlayback();
                                    music.playTrack(3);
                                    screenState = 7;
                                }
                                break;
                            case 3:
                                // The ending phase only counts frames; at 100 it shows black
                                // screen 11, where any key leads back to the title.
                                if (loadProgress >= 100) {
                                    loadProgress = 0;
                                    screenState = 11;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        // Odd frames scroll by -shakeAmount and even frames scroll back by
                        // +shakeAmount, then shrink the amount by shakeDecay, which itself drops
                        // to 1. Starting from shake(), frames 1–2 move 10, frames 3–4 move 7,
                        // frames 5–6 move 5, then 4, 3, 2 and 1, after which the amount stays 0.
                        if (shaking) {
                            if (shakeFrame < shakeDuration) {
                                shakeFrame++;
                                if (shakeFrame % 2 == 0) {
                                    GameData.map.scroll(0, shakeAmount);
                                    if (shakeAmount > 0) {
                                        shakeAmount -= shakeDecay;
                                    }
                                    if (shakeDecay > 1) {
                                        shakeDecay--;
                                    }
                                } else if (shakeFrame % 2 == 1) {
                                    GameData.map.scroll(0, -shakeAmount);
                                }
                            } else {
                                shaking = false;
                                shakeDuration = 0;
                            }
                        }
                        if (backdropActive) {
                            effects.update();
                        }
                        // Updates for the active subState. Several of them end by setting
                        // controlMode 0, and the script check after this switch then runs an
                        // opcode in the same frame.
                        switch (subState) {
                            case 0:
                                // Idle state used during transitions and loading; each frame only
                                // requests garbage collection.
                                System.gc();
                                break;
                            case 1:
                                // Free roam. The leader (actorId 1) moves and the monsters in view
                                // update only under player control.
                                if (controlMode == 1) {
                                    actorId = 1;
                                    if (GameData.roles.length >= 1) {
                                        moveActor();
                                        updateMonsters();
                                    }
                                }
                                break;
                            case 7:
                                // Pans toward the clamped target, one axis per frame with X first.
                                // Each step is at most cameraSpeed, and the last step is the exact
                                // remainder. Camera X 0, target 25, speed 10 moves 10, 10, then 5,
                                // and Y is then handled the same way.
                                if (controlMode == 2) {
                                    if (GameData.map.getCameraX() > cameraTargetX) {
                                        if (GameData.map.getCameraX() - cameraTargetX >= cameraSpeed) {
                                            GameData.map.scroll(-cameraSpeed, 0);
                                            break;
                                        }
                                        GameData.map.scroll(-(GameData.map.getCameraX() - cameraTargetX), 0);
                                        break;
                                    }
                                    if (GameData.map.getCameraX() < cameraTargetX) {
                                        if (cameraTargetX - GameData.map.getCameraX() >= cameraSpeed) {
                                            GameData.map.scroll(cameraSpeed, 0);
                                            break;
                                        }
                                        GameData.map.scroll(cameraTargetX - GameData.map.getCameraX(), 0);
                                        break;
                                    }
                                    if (GameData.map.getCameraY() > cameraTargetY) {
                                        if (GameData.map.getCameraY() - cameraTargetY >= cameraSpeed) {
                                            GameData.map.scroll(0, -cameraSpeed);
                                            break;
                                        }
                                        GameData.map.scroll(0, -(GameData.map.getCameraY() - cameraTargetY));
                                        break;
                                    }
                                    if (GameData.map.getCameraY() < cameraTargetY) {
                                        if (cameraTargetY - GameData.map.getCameraY() >= cameraSpeed) {
                                            GameData.map.scroll(0, cameraSpeed);
                                            break;
                                        }
                                        GameData.map.scroll(0, cameraTargetY - GameData.map.getCameraY());
                                        break;
                                    }
                                    // Target reached: back to free roam, with the script resuming
                                    // when resumeScript is set.
                                    subState = 1;
                                    if (resumeScript) {
                                        controlMode = 0;
                                        break;
                                    }
                                    controlMode = 1;
                                }
                                break;
                            case 8:
                                if (controlMode == 2) {
                                    // walkTo mode moves only along an axis the actor already
                                    // shares with the target. When both coordinates match, or
                                    // neither does, the walk ends: the actor faces walkFaceDir and
                                    // the script resumes.
                                    switch (walkMode) {
                                        case 0:
                                            if (GameData.roles[actorId - 1].posX == walkTargetX && GameData.roles[actorId - 1].posY > walkTargetY) {
                                                moveStep = walkSpeed;
                                                direction = 3;
                                                hitSpot = null;
                                                moveActor();
                                                break;
                                            }
                                            if (GameData.roles[actorId - 1].posX == walkTargetX && GameData.roles[actorId - 1].posY < walkTargetY) {
                                                moveStep = walkSpeed;
                                                direction = 1;
                                                hitSpot = null;
                                                moveActor();
                                                break;
                                            }
                                            if (GameData.roles[actorId - 1].posX > walkTargetX && GameData.roles[actorId - 1].posY == walkTargetY) {
                                                moveStep = walkSpeed;
                                                direction = 5;
                                                hitSpot = null;
                                                moveActor();
                                                break;
                                            }
                                            if (GameData.roles[actorId - 1].posX < walkTargetX && GameData.roles[actorId - 1].posY == walkTargetY) {
                                                moveStep = walkSpeed;
                                                direction = 7;
                                                hitSpot = null;
                                                moveActor();
                                                break;
                                            }
                                            moveStep = 0;
                                            faceRole(actorId, walkFaceDir);
                                            subState = 1;
                                            controlMode = 0;
                                            break;
                                        case 1:
                                            stepWalk();
                                            break;
                                        case 2:
                                            // A multi-leg walk steps the current leg while its
                                            // progress is below distance + speed. Otherwise it
                                            // hands the stored next legs to walk or walkPath2.
                                            if (walkProgress < walkDistance + walkSpeed) {
                                                stepWalk();
                                                break;
                                            }
                                            walk(actorId, walkDir2, walkDistance2, walkSpeed, walkFaceDir);
                                            break;
                                        case 3:
                                            if (walkProgress < walkDistance + walkSpeed) {
                                                stepWalk();
                                                break;
                                            }
                                            walkPath2(actorId, walkDir2, walkDistance2, walkDir3, walkDistance3, walkSpeed, walkFaceDir);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 9:
                                if (controlMode == 2) {
                                    // NPC movement mirrors the role walk. Mode 0 from setNpcAction
                                    // returns control at once, mode 1 steps one leg, and modes 2
                                    // and 3 chain the stored next legs.
                                    switch (npcMoveMode) {
                                        case 0:
                                            if (activeNpc != null) {
                                                controlMode = 0;
                                                subState = 1;
                                            }
                                            break;
                                        case 1:
                                            stepNpc();
                                            break;
                                        case 2:
                                            if (npcProgress < npcDistance + npcSpeed) {
                                                stepNpc();
                                                break;
                                            }
                                            moveNpc(npcId, npcDir2, npcDistance2, npcFollowCamera, npcSpeed, npcFaceDir);
                                            break;
                                        case 3:
                                            if (npcProgress < npcDistance + npcSpeed) {
                                                stepNpc();
                                                break;
                                            }
                                            moveNpcPath2(npcId, npcDir2, npcDistance2, npcDir3, npcDistance3, npcFollowCamera, npcSpeed, npcFaceDir);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 11:
                                if (controlMode == 2) {
                                    // The task batch advances only while a scripted action holds
                                    // control.
                                    updateTasks();
                                }
                                break;
                            case 12:
                                GameData.eventPanel.update();
                                break;
                            case 14:
                                // The text page stays for GameData.fps + 1 frames. Then its image
                                // and text are dropped and the script resumes.
                                if (textPage.timer < GameData.fps) {
                                    textPage.timer++;
                                    break;
                                }
                                textPage.timer = 0;
                                textPage.image = null;
                                textPage.text = null;
                                controlMode = 0;
                                subState = 1;
                                break;
                            case 16:
                                // Scrolls the stage map by 6 per frame while a direction key is
                                // held; keyReleased sets mapScrollDir back to 0.
                                if (mapScrollDir != 0) {
                                    stageMap.scroll(mapScrollDir, 6);
                                }
                                break;
                            case 18:
                                updateRankPopup();
                                break;
                            default:
                                break;
                        }
                        // Runs one script opcode per frame whenever nothing else holds control.
                        // The opcode may call back into this screen to start an action, which sets
                        // controlMode to 2.
                        if (controlMode == 0) {
                            script.runOpcode(this);
                        }
                        break;
                    case 7:
                        battleScreen.update();
                        break;
                    case 8:
                        // State 8 stops map drawing and builds a fresh title screen.
                        mapActive = false;
                        titleScreen = new TitleScreen();
                        screenState = 4;
                        break;
                    default:
                        break;
                }
                repaint();
                long elapsed;
                if ((elapsed = System.currentTimeMillis() - startTime) < GameData.frameMillis) {
                    Thread.sleep(GameData.frameMillis - elapsed);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the frame for the current screenState. In the field it also advances the portrait
     * slide and the flash, so those run at the repaint rate rather than in the update loop.
     */
    protected final void paint(Graphics g) {
        if (paused) {
            g.setColor(0);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.setColor(16777215);
            // Anchor 33 is BOTTOM|HCENTER, so the text ends just above the screen centre.
            g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", GameData.screenWidth >> 1, GameData.screenHeight >> 1, 33);
            return;
        }
        switch (screenState) {
            case 0:
                System.gc();
                return;
            case 1:
                logoScreen.render(g, 1);
                return;
            case 2:
                logoScreen.render(g, 2);
                return;
            case 3:
                logoScreen.render(g, 3);
                return;
            case 4:
                titleScreen.paint(g);
                drawBackdrop(g);
                return;
            case 5:
                g.setFont(GameData.font);
                BaseCanvas.fillScreen(g, 0);
                switch (loadPhase) {
                    case 0:
                        g.setColor(16777215);
                        // Startup loading shows only the numeric progress at a fixed position.
                        g.drawString(new StringBuffer(String.valueOf(loadProgress)).append(" tester01 BT")
                                .toString(), 115, 300, 0);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        // Stage, battle and ending loading draw the bar along the bottom edge,
                        // placed using the frame image's height.
                        drawProgress(g, 35, GameData.screenHeight - progressImages[2].getHeight(), loadProgress);
                        break;
                    default:
                        break;
                }
                g.setColor(16777215);
                if (tipLines != null) {
                    // Tip lines are spaced 17 px apart from y 20. The footer lines continue below
                    // them, right-aligned to the screen edge by anchor 24 (TOP|RIGHT).
                    for (int i = 0; i < tipLines.length; i++) {
                        GraphicsUtil.drawBitmapText(g, tipLines[i], 10, 20 + i * 17, 0);
                    }
                    for (int i = 0; i < tipFooter.length; i++) {
                        GraphicsUtil.drawBitmapText(g, tipFooter[i], GameData.screenWidth, 20 + tipLines.length * 17 + i * 17, 24);
                    }
                }
                return;
            case 6:
                // The field scene is drawn only once a map is active: map, depth-sorted actors,
                // backdrop, stripes and the battle wipe. With no map object, the 240 by 320 area
                // is cleared instead.
                if (mapActive) {
                    if (GameData.map != null) {
                        GameData.map.paint(g);
                    } else {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                    }
                    drawMap(g);
                    drawBackdrop(g);
                    if (stripesVisible && stripes != null) {
                        stripes.onTimer(g, 0);
                    }
                    if (battleTransition) {
                        drawBattleTransition(g);
                    }
                }
                // The letterbox bars cover the top and bottom 75 px of a 240 by 320 screen,
                // leaving the band from 75 to 245.
                if (letterbox) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 75);
                    g.fillRect(0, 245, 240, 75);
                }
                if (fadeIn) {
                    drawFadeIn(g);
                }
                if (blackout) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                }
                // Portrait slide, advanced on every paint. From the left it starts at -60 and
                // moves 10 px until 50, 2 px from 50 to 80, then 10 px until past 240, where it is
                // freed and the script resumes. From -60 it reaches 50 in 11 paints, 80 in 15 more
                // and 250 in 17 more.
                if (portraitShown) {
                    if (!portraitAnimated) {
                        // Anchor 36 (BOTTOM|LEFT) puts the portrait's lower-left corner at
                        // portraitX, 75 px above the bottom edge.
                        g.drawImage(portraitImage, portraitX, GameData.screenHeight - 75, 36);
                    } else {
                        portraitSprite.paint(g, portraitX, GameData.screenHeight - 75);
                    }
                    if (!portraitFromRight) {
                        if (portraitX < 50) {
                            portraitX += 10;
                        } else if (portraitX >= 50 && portraitX < 80) {
                            portraitX += 2;
                        } else if (portraitX >= 80 && portraitX <= 240) {
                            portraitX += 10;
                        } else if (portraitX > 240) {
                            if (portraitAnimated) {
                                portraitSprite.release();
                                portraitSprite = null;
                            } else {
                                portraitImage = null;
                            }
                            portraitShown = false;
                            controlMode = 0;
                        }
                    } else if (portraitX > 100) {
                        portraitX -= 10;
                    } else if (portraitX >= 80 && portraitX <= 100) {
                        portraitX -= 2;
                    } else if (portraitX >= -60 && portraitX <= 80) {
                        portraitX -= 10;
                    } else if (portraitX < -60) {
                        if (portraitAnimated) {
                            portraitSprite.release();
                            portraitSprite = null;
                        } else {
                            portraitImage = null;
                        }
                        portraitShown = false;
                        controlMode = 0;
                    }
                }
                // Blackout is off when flashFrame is a multiple of 4 and on otherwise, for 11
                // paints, then the flash resets. Paints 0, 4 and 8 show the scene; paints 1–3, 5–7
                // and 9–10 are black.
                if (flashing) {
                    if (flashFrame < 11) {
                        if (flashFrame % 4 == 0) {
                            blackout = false;
                        } else {
                            blackout = true;
                        }
                        flashFrame++;
                    } else {
                        flashFrame = 0;
                        flashing = false;
                        blackout = false;
                    }
                }
                switch (subState) {
                    case 0:
                        System.gc();
                        return;
                    case 1:
                        // In free roam a marker animates 50 px above the NPC the leader last
                        // bumped into, except for NPC kinds 1, 27, 35 and 2.
                        if (facingNpc != null && facingNpc.kind != 1 && facingNpc.kind != 27 && facingNpc.kind != 35 && facingNpc.kind != 2) {
                            markerSprite.setAction(0);
                            markerSprite.paint(g, facingNpc.posX - GameData.map.getCameraX(), facingNpc.posY - 50 - GameData.map.getCameraY());
                            markerSprite.nextFrame();
                            return;
                        }
                        return;
                    case 2:
                        if (dialogVisible) {
                            dialogBox.paintBubble(g);
                        }
                        if (showIcon) {
                            // The one marker sprite is attached to the role, given iconFrame, and
                            // placed 3 px above the top of the role sprite in screen coordinates.
                            GameData.roles[iconRoleId - 1].marker = markerSprite;
                            GameData.roles[iconRoleId - 1].marker.setAction(iconFrame);
                            GameData.roles[iconRoleId - 1].marker
                                    .setPosition(GameData.roles[iconRoleId - 1].posX - GameData.map.getCameraX(),
                                    GameData.roles[iconRoleId - 1].posY - GameData.roles[iconRoleId - 1].roleSprite.getHeight() - 3 - GameData.map.getCameraY());
                            GameData.roles[iconRoleId - 1].marker.paint(g);
                            GameData.roles[iconRoleId - 1].marker.nextFrame();
                            return;
                        }
                        return;
                    case 3:
                        uiTheme.render(g);
                        return;
                    case 5:
                        return;
                    case 6:
                        dialogBox.paintOverlay(g);
                        return;
                    case 10:
                        menu.paintMenu(g);
                        return;
                    case 11:
                        return;
                    case 12:
                        GameData.eventPanel.render(g);
                        return;
                    case 13:
                        g.setFont(GameData.font);
                        if (!saved) {
                            g.setColor(4596546);
                            // Centred 96 by 44 menu box. Minus binds tighter than >>, so this is
                            // (width - 96) / 2. On 240 by 320 the box sits at 72, 138, and the
                            // highlight bar for entry 1 at y 162.
                            g.fillRect(GameData.screenWidth - 96 >> 1, GameData.screenHeight - 44 >> 1, 96, 44);
                            g.setColor(5847464);
                            g.fillRect((GameData.screenWidth - 96) / 2, menuIndex * 18 + (GameData.screenHeight - 44) / 2 + 6, 96, 18);
                            GraphicsUtil.drawBitmapText(g, "\u4fdd\u5b58\u6e38\u620f", GameData.screenWidth >> 1, (GameData.screenHeight >> 1) - 15, 17);
                            GraphicsUtil.drawBitmapText(g, "\u5168\u4f53\u56de\u590d", GameData.screenWidth >> 1, GameData.screenHeight >> 1, 17);
                            return;
                        }
                        g.setColor(4596546);
                        // After a successful save, a 90 by 20 success box replaces the menu until
                        // the next confirm key.
                        g.fillRect(GameData.screenWidth - 90 >> 1, GameData.screenHeight - 20 >> 1, 90, 20);
                        GraphicsUtil.drawBitmapText(g, "\u5b58\u6863\u6210\u529f",
                                GameData.screenWidth - GameData.font.stringWidth("\u5b58\u6863\u6210\u529f") >> 1, GameData.screenHeight - 16 >> 1, 17);
                        return;
                    case 14:
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                        // Text page: black screen, the page image centred at y 100, and scrolling
                        // text below it sized from the image.
                        g.drawImage(textPage.image, (GameData.screenWidth - textPage.image.getWidth()) / 2, 100, 0);
                        g.setColor(255, 255, 255);
                        GraphicsUtil.drawScrollingText(g, textPage.text, 3, 20, 110 + textPage.image.getHeight(), textPage.image.getWidth() + 20,
                                130 + textPage.image.getHeight());
                        return;
                    case 15:
                        return;
                    case 16:
                        stageMap.paint(g, GameData.font);
                        return;
                    case 17:
                        // drawAnimFrame returns false once the strip has played. The animation
                        // state is then cleared and the script resumes.
                        if (!GraphicsUtil.drawAnimFrame(g, animImage, animX, animY, animFrames, animFrameSize, animDelay)) {
                            animImage = null;
                            animX = 0;
                            animY = 0;
                            animFrames = 0;
                            animFrameSize = 0;
                            animDelay = 0;
                            controlMode = 0;
                            subState = 1;
                            return;
                        }
                        return;
                    case 18:
                        g.setColor(16728128);
                        // Popup type 0 names the new rank from rankNames[drinkLevel - 1]. The
                        // expression 30 + height >> 1 is (30 + height) / 2, which is 175 on a 320
                        // px screen, 15 px below centre.
                        if (popupType == 0) {
                            g.drawImage(popupImages[0], GameData.screenWidth >> 1, GameData.screenHeight >> 1, 3);
                            GraphicsUtil.drawBitmapText(g, "\u9152\u91cf\u5347\u7ea7\uff01\u83b7\u5f97\u79f0\u53f7:",
                                    GameData.screenWidth + 40 >> 1, GameData.screenHeight >> 1, 3);
                            GraphicsUtil.drawBitmapText(g, rankNames[GameData.roles[0].drinkLevel - 1], GameData.screenWidth + 40 >> 1, 30 + GameData.screenHeight >> 1, 3);
                            return;
                        }
                        if (popupType == 1) {
                            g.drawImage(popupImages[0], GameData.screenWidth >> 1, GameData.screenWidth + 36 >> 1, 3);
                            GraphicsUtil.drawBitmapText(g, new StringBuffer("\u6210\u5c31\u5230\u8fbe:").append(GameData.achievement).toString(),
                                    GameData.screenWidth + 36 >> 1, GameData.screenHeight >> 1, 17);
                            GraphicsUtil.drawBitmapText(g, new StringBuffer("\u5f97\u5230:").append(GameData.items.getItem(6).name).toString(),
                                    GameData.screenWidth + 36 >> 1, GameData.screenHeight + 30 >> 1, 17);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                battleScreen.render(g);
                return;
            case 9:
                // Sound prompt: a centred line, plus two labels in the bottom corners anchored
                // BOTTOM|LEFT (36) and BOTTOM|RIGHT (40).
                BaseCanvas.fillScreen(g, 0);
                g.setFont(GameData.font);
                g.setColor(255, 255, 255);
                g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", GameData.screenWidth / 2, GameData.screenHeight / 2, 33);
                g.drawString("\u662f", 0, GameData.screenHeight, 36);
                g.drawString("\u5426", GameData.screenWidth, GameData.screenHeight, 40);
                return;
            case 11:
                BaseCanvas.fillScreen(g, 0);
                return;
            case 12: {
                // In the shop, catalog.gold holds the page: 0 the item list, 1 an item's details,
                // 2 a purchase result.
                ShopCatalog catalog = shopCatalog;
                g.setColor(5847464);
                g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                uiTheme.drawFrame(g);
                g.setFont(GameData.font);
                g.setColor(16049801);
                switch (catalog.gold) {
                    case 0:
                        g.setColor(4007289);
                        // List page: a highlight bar stepping 18 px per row under the selected
                        // entry, six centred names, and two button images at the panel's bottom
                        // corners.
                        g.fillRect(GameData.panelX + 8, GameData.panelY + 25 + ShopCatalog.selected * 18, 160, 15);
                        g.drawImage(uiTheme.images[39], GameData.panelX + 166, GameData.panelY + 188, 24);
                        g.drawImage(uiTheme.images[38], GameData.panelX + 10, GameData.panelY + 188, 0);
                        for (int i = 0; i < 6; i++) {
                            if (ShopCatalog.selected != i) {
                                g.setColor(16049801);
                                g.drawString(catalog.itemNames[i], GameData.screenWidth - GameData.font.stringWidth(catalog.itemNames[i]) >> 1,
                                        GameData.panelY + 25 + i * 18, 0);
                            } else {
                                g.setColor(16777215);
                                g.drawString(catalog.itemNames[i], GameData.screenWidth - GameData.font.stringWidth(catalog.itemNames[i]) >> 1,
                                        GameData.panelY + 25 + i * 18, 0);
                            }
                        }
                        return;
                    case 1:
                        g.drawImage(uiTheme.images[39], GameData.panelX + 166, GameData.panelY + 188, 24);
                        g.drawImage(uiTheme.images[38], GameData.panelX + 10, GameData.panelY + 188, 0);
                        // Detail page: the wrapped description and two counters, built from counts
                        // and tiers by keyPressed or checkLicense.
                        GraphicsUtil.drawWrappedText(g, catalog.itemDescriptions[ShopCatalog.selected], GameData.panelX + 8, GameData.panelY + 25, 180, 120, 16777215);
                        g.drawString("\u5df2\u53d1:", GameData.panelX + 6, GameData.panelY + 150, 0);
                        g.drawString(catalog.subtitle, GameData.panelX + 6 + GameData.font.stringWidth("\u5df2\u53d1:"), GameData.panelY + 150, 0);
                        g.drawString("\u9700\u53d1:", GameData.panelX + 80, GameData.panelY + 150, 0);
                        g.drawString(catalog.title, GameData.panelX + 90 + GameData.font.stringWidth("\u9700\u53d1:"), GameData.panelY + 150, 0);
                        return;
                    case 2:
                        g.drawImage(uiTheme.images[39], GameData.panelX + 166, GameData.panelY + 188, 24);
                        g.drawImage(uiTheme.images[38], GameData.panelX + 10, GameData.panelY + 188, 0);
                        uiTheme.drawBorder(g, GameData.screenWidth - 80 >> 1, GameData.screenHeight - GameData.font.getHeight() >> 1, 80, 20, 1);
                        // The result page shows one of two fixed strings, chosen by
                        // purchaseSucceeded as set in onPurchase.
                        if (purchaseSucceeded) {
                            g.drawString("\u64cd\u4f5c\u6210\u529f", GameData.screenWidth >> 1,
                                    GameData.screenHeight - GameData.font.getHeight() + 2 >> 1, 17);
                            return;
                        }
                        g.drawString("\u64cd\u4f5c\u5931\u8d25", GameData.screenWidth >> 1,
                                GameData.screenHeight - GameData.font.getHeight() + 2 >> 1, 17);
                        break;
                    default:
                        break;
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Turns a moving leader into the standing pose of the same heading. Odd actions are moving, so
     * subtracting 1 gives the standing one, and direction is derived again without swimOffset.
     * Swim action 15 (moving right) becomes 14, and direction becomes 6.
     */
    private static void resetWalkFrame() {
        if (GameData.roles[0].roleSprite.getAction() % 2 != 0) {
            GameData.roles[0].roleSprite.setAction(GameData.roles[0].roleSprite.getAction() - 1);
            direction = GameData.roles[0].roleSprite.getAction() - swimOffset;
        }
    }

    /**
     * Free-roam keys. Direction keys only set direction; the movement itself happens in the update
     * loop through moveActor, using the moveStep set by keyPressed. Codes -1 to -4 and keypad 2,
     * 8, 4 and 6 map to the same four directions.
     */
    private void handleFieldKey(int key) {
        if (key != 0) {
            // Any nonzero key hides the marker over the last bumped NPC.
            facingNpc = null;
        }
        switch (key) {
            case -7:
                // Key -7 leaves the field for the shop screen.
                screenState = 12;
                return;
            case -6:
                // Before the menu opens, the leader stops, and each party member's position and
                // sprite action are stored in GameData.
                resetWalkFrame();
                for (int i = 0; i < GameData.party.length; i++) {
                    GameData.savedX[i] = GameData.party[i].posX;
                    GameData.savedY[i] = GameData.party[i].posY;
                    GameData.savedFrames[i] = GameData.party[i].roleSprite.getAction();
                }
                subState = 3;
                return;
            case -5:
            case 53:
                // Talking is disabled while flying. The search box is the leader's bounds pushed
                // or grown 4 px toward the side it faces (actions 0, 2, 4 and 6 without
                // swimOffset). The first monster and the first NPC on the found spot are turned
                // toward the leader; NPC kinds 2 and 48 are left as they are.
                if (!flying) {
                    bounds = GameData.roles[0].bounds();
                    switch (GameData.roles[0].roleSprite.getAction() - swimOffset) {
                        case 0:
                            // Facing down: the box grows 4 px downward, monster row 2 is set, and
                            // the NPC gets action 2, facing up.
                            hitSpot = GameData.map.talkSpotAt(bounds.x, bounds.y, bounds.width, bounds.height + 4);
                            if (hitSpot != null) {
                                for (int i = 0; i < GameData.monsters.length; i++) {
                                    if (GameData.monsters[i].spotId == hitSpot.id) {
                                        GameData.monsters[i].animRow = 2;
                                        break;
                                    }
                                }
                                for (int i = 0; i < GameData.npcs.length; i++) {
                                    if (GameData.npcs[i].spotId == hitSpot.id && GameData.npcs[i].kind != 2 && GameData.npcs[i].kind != 48) {
                                        GameData.npcs[i].sprite.setAction(2);
                                        break;
                                    }
                                }
                            }
                            break;
                        case 2:
                            // Facing up: the box moves 4 px up and 4 px left, and the NPC gets
                            // action 0, facing down.
                            hitSpot = GameData.map.talkSpotAt(bounds.x - 4, bounds.y - 4, bounds.width, bounds.height);
                            if (hitSpot != null) {
                                for (int i = 0; i < GameData.monsters.length; i++) {
                                    if (GameData.monsters[i].spotId == hitSpot.id) {
                                        GameData.monsters[i].animRow = 0;
                                        GameData.monsters[i].animFrame = 0;
                                        break;
                                    }
                                }
                                for (int i = 0; i < GameData.npcs.length; i++) {
                                    if (GameData.npcs[i].spotId == hitSpot.id && GameData.npcs[i].kind != 2 && GameData.npcs[i].kind != 48) {
                                        GameData.npcs[i].sprite.setAction(0);
                                        break;
                                    }
                                }
                            }
                            break;
                        case 4:
                            // Facing left: the box moves 4 px left, and the NPC gets action 6,
                            // facing right.
                            hitSpot = GameData.map.talkSpotAt(bounds.x - 4, bounds.y, bounds.width, bounds.height);
                            if (hitSpot != null) {
                                for (int i = 0; i < GameData.monsters.length; i++) {
                                    if (GameData.monsters[i].spotId == hitSpot.id) {
                                        GameData.monsters[i].animRow = 6;
                                        GameData.monsters[i].animFrame = 0;
                                        break;
                                    }
                                }
                                for (int i = 0; i < GameData.npcs.length; i++) {
                                    if (GameData.npcs[i].spotId == hitSpot.id && GameData.npcs[i].kind != 2 && GameData.npcs[i].kind != 48) {
                                        GameData.npcs[i].sprite.setAction(6);
                                        break;
                                    }
                                }
                            }
                            break;
                        case 6:
                            // Facing right: the box grows 4 px to the right, and the NPC gets
                            // action 4, facing left.
                            hitSpot = GameData.map.talkSpotAt(bounds.x, bounds.y, bounds.width + 4, bounds.height);
                            if (hitSpot != null) {
                                for (int i = 0; i < GameData.monsters.length; i++) {
                                    if (GameData.monsters[i].spotId == hitSpot.id) {
                                        GameData.monsters[i].animRow = 4;
                                        GameData.monsters[i].animFrame = 0;
                                        break;
                                    }
                                }
                                for (int i = 0; i < GameData.npcs.length; i++) {
                                    if (GameData.npcs[i].spotId == hitSpot.id && GameData.npcs[i].kind != 2 && GameData.npcs[i].kind != 48) {
                                        GameData.npcs[i].sprite.setAction(4);
                                        break;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // labels[0] of the spot holds the script entry as text. Seeking there with
                    // controlMode 0 lets the script run the exchange from the next update. A
                    // non-numeric label would throw NumberFormatException.
                    if (hitSpot != null) {
                        scriptEntry = Integer.parseInt(hitSpot.labels[0]);
                        script.seekTo((byte) scriptEntry);
                        controlMode = 0;
                        return;
                    }
                }
                break;
            case -4:
            case 54:
                direction = 7;
                return;
            case -3:
            case 52:
                direction = 5;
                return;
            case -2:
            case 56:
                direction = 1;
                break;
            case -1:
            case 50:
                direction = 3;
                return;
            case 55:
                // Keypad 7 builds the stage map view for the current map and shows it in subState
                // 16.
                stageMap = new StageMap(GameData.map.mapId);
                subState = 16;
                return;
            default:
                break;
        }
    }

    /**
     * A touch is turned into a key code by touchZones and passed through keyPressed. The code is
     * kept so the release can send the matching keyReleased.
     */
    protected final void pointerPressed(int x, int y) {
        System.out.println("\u89e6\u6478\u5c4f");
        keyPressed(touchZones.buttonAt(x, y));
        pressedKey = touchZones.buttonAt(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        keyReleased(pressedKey);
        pressedKey = 9999;
    }

    /**
     * A key pressed while paused only ends the pause and restarts the stored track. Otherwise the
     * step size is reset to 7, or flySpeed while flying, before the key is dispatched by screen.
     */
    public final void keyPressed(int key) {
        if (paused) {
            paused = false;
            resumeMusic();
            return;
        }
        if (!flying) {
            moveStep = 7;
        } else {
            moveStep = GameData.flySpeed;
        }
        switch (screenState) {
            case 1:
            case 2:
            case 3:
                logoScreen.start();
                return;
            case 4:
                titleScreen.handleKey(key);
                return;
            case 6:
                // Field keys reach the active overlay only while the script is not running; with
                // controlMode 0 they are dropped.
                if (controlMode != 0) {
                    switch (subState) {
                        case 1:
                            handleFieldKey(key);
                            return;
                        case 2:
                            dialogBox.handleKey(key);
                            return;
                        case 3:
                            uiTheme.onKey(key);
                            return;
                        case 5:
                            return;
                        case 6:
                            dialogBox.handleOverlayKey(key);
                            return;
                        case 8:
                            return;
                        case 10:
                            menu.handleInput(script, scriptEntry, key);
                            return;
                        case 12:
                            GameData.eventPanel.handleKey(key);
                            return;
                        case 13:
                            // Save menu. Confirm on entry 0 saves and shows the success box.
                            // Confirm on entry 1 restores hp and mp of every role and closes.
                            // Confirm on the success box, or key -7, closes. Up and down wrap
                            // between the two entries.
                            switch (key) {
                                case -7:
                                    break;
                                case -5:
                                case 53:
                                    if (saved) {
                                        saved = false;
                                        break;
                                    }
                                    if (menuIndex == 0) {
                                        GameData.map.refreshEntries();
                                        saved = MenuScreen.saveGame();
                                        return;
                                    }
                                    for (int i = 0; i < GameData.roles.length; i++) {
                                        GameData.roles[i].hp = GameData.roles[i].maxHp;
                                        GameData.roles[i].mp = GameData.roles[i].maxMp;
                                    }
                                    break;
                                case -2:
                                case 56:
                                    if (menuIndex < 1) {
                                        menuIndex++;
                                        return;
                                    }
                                    menuIndex = 0;
                                    return;
                                case -1:
                                case 50:
                                    if (menuIndex > 0) {
                                        menuIndex--;
                                        return;
                                    }
                                    menuIndex = 1;
                                    return;
                                default:
                                    return;
                            }
                            closeSaveMenu();
                            return;
                        case 14:
                            return;
                        case 15:
                            return;
                        case 16:
                            // Stage map. The confirm keys and keypad 7 close it, and the direction
                            // keys set mapScrollDir 1 to 4 for the update loop.
                            switch (key) {
                                case -6:
                                case -5:
                                case 53:
                                case 55:
                                    subState = 1;
                                    break;
                                case -4:
                                case 54:
                                    mapScrollDir = 4;
                                    return;
                                case -3:
                                case 52:
                                    mapScrollDir = 3;
                                    return;
                                case -2:
                                case 56:
                                    mapScrollDir = 2;
                                    return;
                                case -1:
                                case 50:
                                    mapScrollDir = 1;
                                    return;
                                default:
                                    break;
                            }
                            return;
                        case 17:
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 7:
                battleScreen.handleKey(key);
                return;
            case 9:
                // Sound prompt. Keys -7 and -5 set musicEnabled to 0, key -6 sets it to 1, and
                // each starts the startup loading phase 0.
                switch (key) {
                    case -7:
                    case -5:
                        screenState = 5;
                        loadPhase = 0;
                        MusicPlayer.musicEnabled = 0;
                        break;
                    case -6:
                        screenState = 5;
                        loadPhase = 0;
                        MusicPlayer.musicEnabled = 1;
                        return;
                    default:
                        break;
                }
                return;
            case 11:
                // On the ending screen any key goes to state 8, which rebuilds the title.
                screenState = 8;
                return;
            case 12: {
                ShopCatalog catalog = shopCatalog;
                // Shop keys depend on the page in catalog.gold and on ShopCatalog.selected. List
                // navigation wraps over 0 to 5, so entries 6 and 7 come from outside the list;
                // checkLicense sets 6.
                switch (key) {
                    case -7:
                        // Key -7 backs out. The list returns to the field. The details page
                        // returns to the list, or to the title for entry 6. The result page
                        // returns to the list, returns to the battle with resultIndex 3 for entry
                        // 7, or stays put for entry 6.
                        switch (catalog.gold) {
                            case 0:
                                screenState = 6;
                                break;
                            case 1:
                                if (ShopCatalog.selected == 6) {
                                    System.out.println("\u8fd9\u91cc\u6ca1\u8fd0\u884c\u5417");
                                    screenState = 8;
                                    break;
                                }
                                catalog.gold = 0;
                                break;
                            case 2:
                                if (ShopCatalog.selected != 6) {
                                    if (ShopCatalog.selected == 7) {
                                        catalog.gold = 0;
                                        BattleScreen.resultIndex = 3;
                                        screenState = 7;
                                        break;
                                    }
                                    catalog.gold = 0;
                                    break;
                                }
                                return;
                            default:
                                break;
                        }
                        return;
                    case -6:
                    case -5:
                    case 53:
                        switch (catalog.gold) {
                            case 0:
                                // Confirm on the list builds the two counter strings for the
                                // selected entry, then asks the MIDlet to show its panel with
                                // name, description and tier.
                                catalog.subtitle = new StringBuffer(String.valueOf(catalog.counts[ShopCatalog.selected])).append("\u6761").toString();
                                catalog.title = new StringBuffer(String.valueOf(catalog.tiers[ShopCatalog.selected])).append("\u6761").toString();
                                midlet.showPanel(catalog.itemNames[ShopCatalog.selected], catalog.itemDescriptions[ShopCatalog.selected], catalog.tiers[ShopCatalog.selected]);
                                break;
                            case 1:
                                catalog.gold = 2;
                                break;
                            case 2:
                                // Confirm on the result page returns to details while the entry's
                                // count is below its tier. Otherwise it returns to the list and
                                // the count restarts at 0.
                                if (catalog.counts[ShopCatalog.selected] < catalog.tiers[ShopCatalog.selected]) {
                                    catalog.gold = 1;
                                    catalog.title = new StringBuffer(String.valueOf(catalog.tiers[ShopCatalog.selected])).append("\u6761")
                                            .toString();
                                    catalog.subtitle = new StringBuffer(String.valueOf(catalog.counts[ShopCatalog.selected])).append("\u6761")
                                            .toString();
                                    break;
                                }
                                catalog.gold = 0;
                                catalog.title = new StringBuffer(String.valueOf(catalog.tiers[ShopCatalog.selected])).append("\u6761")
                                        .toString();
                                catalog.subtitle = new StringBuffer(String.valueOf(catalog.counts[ShopCatalog.selected])).append("\u6761")
                                        .toString();
                                catalog.counts[ShopCatalog.selected] = 0;
                                return;
                            default:
                                return;
                        }
                        return;
                    case -2:
                    case 56:
                        if (catalog.gold == 0) {
                            // Pre-increment then modulo wraps 5 to 0; the up key below wraps -1 to
                            // 5.
                            ShopCatalog.selected = (byte) (++ShopCatalog.selected % 6);
                            return;
                        }
                        break;
                    case -1:
                    case 50:
                        if (catalog.gold == 0 && --ShopCatalog.selected < 0) {
                            ShopCatalog.selected = 5;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Any release stops stage-map scrolling. In free roam it also stops the leader and sets the
     * standing facing one below the moving code: down 1 to 0, up 3 to 2, left 5 to 4, right 7 to
     * 6.
     */
    public final void keyReleased(int key) {
        mapScrollDir = 0;
        if (screenState == 6 && subState == 1) {
            moveStep = 0;
            switch (key) {
                case -5:
                case 53:
                    return;
                case -4:
                case 54:
                    direction = 6;
                    return;
                case -3:
                case 52:
                    direction = 4;
                    return;
                case -2:
                case 56:
                    direction = 0;
                    break;
                case -1:
                case 50:
                    direction = 2;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Counts GameData.fps / 4 update frames, then frees the popup images and restores the subState
     * and controlMode saved by raiseDrinkLevel. With fps 20 the limit is 5, and the sixth call
     * closes the popup.
     */
    private void updateRankPopup() {
        if (popupTimer < GameData.fps / 4) {
            popupTimer++;
            return;
        }
        popupTimer = 0;
        for (int i = 0; i < popupImages.length; i++) {
            popupImages[i] = null;
        }
        popupImages = null;
        popupType = 0;
        subState = savedSubState;
        controlMode = savedControlMode;
    }

    /**
     * Loads the page image /ui/cha plus pageId plus .png, stores the text, and hands control to
     * subState 14, which ends the page after GameData.fps frames.
     */
    public final void showPage(int pageId, String text) {
        System.out.println(new StringBuffer("pageid:").append(pageId).toString());
        textPage.image = GraphicsUtil.loadImage(new StringBuffer("/ui/cha").append(pageId).append(".png").toString());
        textPage.text = text;
        controlMode = 2;
        subState = 14;
    }

    /**
     * Stores one of three 1-based slots and sets slotCount to that slot number, so save writes
     * every slot up to the last one set. slot must be 1 to 3. Setting only slot 2 makes save write
     * slots 1 and 2.
     */
    public static void setSlot(int valueA, int valueB, byte type, byte slot) {
        slotValuesA[slot - 1] = valueA;
        slotValuesB[slot - 1] = valueB;
        slotTypes[slot - 1] = type;
        slotCount = slot;
    }

    /**
     * Only the count is reset; old values stay in the arrays until setSlot overwrites them.
     */
    public static void clearSlots() {
        slotCount = 0;
    }

    /**
     * Starts the backdrop effect that run updates and paint draws over the title and field. save
     * stores backdropActive, and load calls this again when the flag is set.
     */
    public static void startBackdrop() {
        effects = new Backdrop();
        backdropActive = true;
    }

    /**
     * Releases the backdrop sprite and drops its arrays before clearing the reference; run and
     * drawBackdrop then skip it.
     */
    public static void stopBackdrop() {
        if (effects != null) {
            Backdrop backdrop = effects;
            if (backdrop.flowerSprite != null) {
                backdrop.flowerSprite.release();
            }
            backdrop.flowerSprite = null;
            backdrop.flowerX = null;
            backdrop.flowerY = null;
            backdrop.flowerFrame = null;
        }
        effects = null;
        backdropActive = false;
    }

    /**
     * Paints the flower sprite once per backdrop item, using that item's frame and position.
     */
    private static void drawBackdrop(Graphics g) {
        if (backdropActive) {
            Backdrop backdrop = effects;
            for (int i = 0; i < backdrop.count; i++) {
                backdrop.flowerSprite.setFrame(backdrop.flowerFrame[i]);
                backdrop.flowerSprite.paint(g, backdrop.flowerX[i], backdrop.flowerY[i]);
            }
        }
    }

    /**
     * startFlying checks typeId 1 on the current stage's entry, so this turns flying on or off for
     * that stage.
     */
    public static void setStageFlyFlag(byte stage, byte flag) {
        GameData.stageTable.getChild(stage).typeId = flag;
    }

    /**
     * Aims the camera so that (x, y) ends centred, clamped to X in 0 to mapWidth - screenWidth and
     * Y the same way. x 100 on a 240 px screen gives -20, which is clamped to 0. The pan runs in
     * subState 7 at speed px per frame, and resumeScript lets the script continue afterwards.
     */
    public final void moveCamera(int x, int y, int speed) {
        cameraTargetX = x - (BaseCanvas.screenWidth >> 1);
        cameraTargetY = y - (BaseCanvas.screenHeight >> 1);
        if (cameraTargetX < 0) {
            cameraTargetX = 0;
        } else if (cameraTargetX > GameData.map.getWidth() - BaseCanvas.screenWidth) {
            cameraTargetX = GameData.map.getWidth() - BaseCanvas.screenWidth;
        }
        if (cameraTargetY < 0) {
            cameraTargetY = 0;
        } else if (cameraTargetY > GameData.map.getHeight() - BaseCanvas.screenHeight) {
            cameraTargetY = GameData.map.getHeight() - BaseCanvas.screenHeight;
        }
        cameraSpeed = speed;
        resumeScript = true;
        subState = 7;
        controlMode = 2;
    }

    /**
     * Pans to centre the first role at the given speed.
     */
    public final void centerCameraOnLeader(int speed, boolean flag) {
        moveCamera(GameData.roles[0].posX, GameData.roles[0].posY, speed);
        resumeScript = true;
    }

    /**
     * Queues a move for runTasks. Actor 0 is ignored because 0 marks a finished slot. At most 10
     * tasks fit between runs, the array size allocated during startup.
     */
    public final void addTask(int type, int actor, int dir, int distance, int cameraFollow, int speed, int faceDir) {
        if (actor != 0) {
            tasks[taskCount] = new Task(type, actor, dir, distance, cameraFollow, speed, faceDir);
            taskCount++;
        }
    }

    /**
     * Moves all queued tasks together in subState 11, one step each per frame.
     */
    public final void runTasks() {
        tasksRunning = true;
        subState = 11;
        controlMode = 2;
    }

    /**
     * Both strings are comma-separated. The menu gets the parts in matching order and takes over
     * input in subState 10.
     */
    public final void showMenu(String options, String values) {
        menuOptions = GraphicsUtil.splitString(options, ",");
        menuValues = GraphicsUtil.splitString(values, ",");
        menu = new Menu(menuOptions, menuValues);
        subState = 10;
        controlMode = 2;
    }

    /**
     * Starts the vertical shake stepped in run, always with amount 10 and decay 3; duration counts
     * frames.
     */
    public final void shake(int duration) {
        shaking = true;
        shakeFrame = 0;
        shakeDuration = duration;
        shakeAmount = 10;
        shakeDecay = 3;
    }

    /**
     * Walks an actor straight toward a target. As walkMode 0 in run shows, only a target sharing
     * an X or Y coordinate with the actor is walked to.
     */
    public final void walkTo(int actor, int targetX, int targetY, int speed, int faceDir) {
        actorId = actor;
        walkTargetX = targetX;
        walkTargetY = targetY;
        walkSpeed = speed;
        walkFaceDir = faceDir;
        walkMode = 0;
        subState = 8;
        controlMode = 2;
    }

    /**
     * Three-leg walk: leg 1 becomes the current leg, and legs 2 and 3 are kept for walkPath2.
     */
    public final void walkPath3(int actor, int dir, int distance, int dir2, int distance2, int dir3, int distance3, int speed, int faceDir) {
        actorId = actor;
        moveStep = speed;
        walkDir = dir;
        walkDir2 = dir2;
        walkDir3 = dir3;
        walkDistance = distance;
        walkDistance2 = distance2;
        walkDistance3 = distance3;
        walkProgress = 0;
        walkSpeed = speed;
        walkFaceDir = faceDir;
        walkMode = 3;
        subState = 8;
        controlMode = 2;
    }

    public final void walkPath2(int actor, int dir, int distance, int dir2, int distance2, int speed, int faceDir) {
        actorId = actor;
        moveStep = speed;
        walkDir = dir;
        walkDir2 = dir2;
        walkDistance = distance;
        walkDistance2 = distance2;
        walkSpeed = speed;
        walkFaceDir = faceDir;
        walkProgress = 0;
        walkMode = 2;
        subState = 8;
        controlMode = 2;
    }

    /**
     * One-leg walk: dir 1 to 4 means up, down, left or right, covering distance px at speed px per
     * frame, then facing faceDir.
     */
    public final void walk(int actor, int dir, int distance, int speed, int faceDir) {
        actorId = actor;
        walkDir = dir;
        walkDistance = distance;
        moveStep = speed;
        walkSpeed = speed;
        walkFaceDir = faceDir;
        walkProgress = 0;
        walkMode = 1;
        subState = 8;
        controlMode = 2;
    }

    /**
     * Moves one step per call while walkProgress is below distance + speed, so a leg takes one
     * extra step when distance divides by speed. Distance 20, speed 5 moves at progress 0, 5, 10,
     * 15 and 20, which is 25 px if nothing blocks. It then sets the standing action for
     * walkFaceDir (1 up, 2 down, 3 left, 4 right) and returns control. subState stays 8 unless
     * this was a single-leg walk.
     */
    private void stepWalk() {
        switch (walkDir) {
            case 1:
                direction = 3;
                break;
            case 2:
                direction = 1;
                break;
            case 3:
                direction = 5;
                break;
            case 4:
                direction = 7;
                break;
            default:
                break;
        }
        if (walkProgress < walkDistance + walkSpeed) {
            hitSpot = null;
            moveActor();
            walkProgress += walkSpeed;
            return;
        }
        walkProgress = 0;
        switch (walkFaceDir) {
            case 1:
                direction = 2;
                break;
            case 2:
                direction = 0;
                break;
            case 3:
                direction = 4;
                break;
            case 4:
                direction = 6;
                break;
            default:
                break;
        }
        // The standing action is set directly, because moveActor runs only while stepping.
        GameData.roles[actorId - 1].roleSprite.setAction(direction + swimOffset);
        if (walkMode == 1) {
            subState = 1;
        }
        controlMode = 0;
    }

    /**
     * Appends a role to the party unless it is already a member; an unknown id changes nothing.
     * The first slot is reset to roles[0] before copying, so the leader stays first, and the party
     * array needs at least one slot.
     */
    public static void joinParty(int roleId) {
        for (int i = 0; i < GameData.party.length; i++) {
            if (GameData.party[i].roleId == roleId) {
                return;
            }
        }
        Vector vector = new Vector();
        for (int i = 0; i < GameData.roles.length; i++) {
            if (GameData.roles[i].roleId == roleId) {
                Role role = GameData.roles[i];
                role.posX = 1000;
                GameData.party[0] = GameData.roles[0];
                for (int j = 0; j < GameData.party.length; j++) {
                    vector.addElement(GameData.party[j]);
                }
                vector.addElement(role);
                GameData.party = new Role[vector.size()];
                for (int j = 0; j < GameData.party.length; j++) {
                    GameData.party[j] = (Role) vector.elementAt(j);
                }
            }
        }
    }

    /**
     * Rebuilds the party without the given id and marks roles[roleId - 1] as having left, a flag
     * that save stores.
     */
    public static void leaveParty(int roleId) {
        Vector vector = new Vector();
        for (int i = 0; i < GameData.party.length; i++) {
            vector.addElement(GameData.party[i]);
        }
        for (int i = 0; i < vector.size(); i++) {
            if (((Role) vector.elementAt(i)).roleId == roleId) {
                vector.removeElementAt(i);
                GameData.roles[roleId - 1].leftParty = true;
            }
        }
        GameData.party = new Role[vector.size()];
        for (int i = 0; i < GameData.party.length; i++) {
            GameData.party[i] = (Role) vector.elementAt(i);
        }
    }

    /**
     * Starts leg 1 through moveNpc, then switches to mode 3 and stores legs 2 and 3 and the final
     * facing.
     */
    public final void moveNpcPath3(int id, int dir, int distance, int dir2, int distance2, int dir3, int distance3, int follow, int speed, int faceDir) {
        moveNpc(id, dir, distance, follow, speed, faceDir);
        npcMoveMode = 3;
        npcDir2 = dir2;
        npcDistance2 = distance2;
        npcDir3 = dir3;
        npcDistance3 = distance3;
        npcFaceDir = faceDir;
    }

    /**
     * The facing handed to moveNpc is replaced right after by faceDir.
     */
    public final void moveNpcPath2(int id, int dir, int distance, int dir2, int distance2, int follow, int speed, int faceDir) {
        moveNpc(id, dir, distance, follow, speed, dir - 1);
        npcMoveMode = 2;
        npcDir2 = dir2;
        npcDistance2 = distance2;
        npcFaceDir = faceDir;
    }

    /**
     * Sets up an NPC leg. dir 1 to 4 becomes moving action 3, 1, 5 or 7; a nonzero follow makes
     * the camera track the NPC; control passes to subState 9. The NPC chosen is the last one whose
     * id matches, and with no match activeNpc keeps its earlier value.
     */
    public final void moveNpc(int id, int dir, int distance, int follow, int speed, int faceDir) {
        npcId = id;
        switch (dir) {
            case 1:
                npcFacing = 3;
                break;
            case 2:
                npcFacing = 1;
                break;
            case 3:
                npcFacing = 5;
                break;
            case 4:
                npcFacing = 7;
                break;
            default:
                break;
        }
        npcFaceDir = faceDir;
        npcDistance = distance;
        npcFollowCamera = follow;
        npcProgress = 0;
        npcSpeed = speed;
        npcMoveMode = 1;
        if (npcFollowCamera == 0) {
            cameraFollowsNpc = false;
        } else {
            cameraFollowsNpc = true;
        }
        for (int i = 0; i < GameData.npcs.length; i++) {
            if (GameData.npcs[i].id == id) {
                activeNpc = GameData.npcs[i];
            }
        }
        if (activeNpc != null) {
            // updateTasks calls this every frame, so the action is set only when it differs.
            if (activeNpc.sprite.getAction() != npcFacing) {
                activeNpc.sprite.setAction(npcFacing);
            }
            controlMode = 2;
            subState = 9;
        }
    }

    /**
     * Maps a facing of 1 to 4 (up, down, left, right) to standing action 2, 0, 4 or 6 in
     * npcFacing. Other values leave npcFacing unchanged.
     */
    private void setNpcFacing(int dir) {
        switch (dir) {
            case 1:
                npcFacing = 2;
                return;
            case 2:
                npcFacing = 0;
                return;
            case 3:
                npcFacing = 4;
                return;
            case 4:
                npcFacing = 6;
                break;
            default:
                break;
        }
    }

    /**
     * Moves activeNpc npcSpeed px per call until npcProgress reaches distance + speed, the same
     * extra-step rule as stepWalk. When following, the camera scrolls only while the NPC's posY or
     * posX is within 3 px of half the screen size and the map has 4 px of room. At the end the NPC
     * stands, its map spot is updated and the script resumes.
     */
    private void stepNpc() {
        if (npcProgress < npcDistance + npcSpeed) {
            switch (npcFacing) {
                case 1:
                    if (cameraFollowsNpc && activeNpc.posY <= (GameData.screenHeight >> 1) + 3 && activeNpc.posY >= (GameData.screenHeight >> 1) - 3
                            && GameData.map.getCameraY() + 4 <= GameData.map.getHeight() - GameData.screenHeight) {
                        GameData.map.scroll(0, npcSpeed);
                        activeNpc.move(0, npcSpeed);
                        break;
                    }
                    activeNpc.move(0, npcSpeed);
                    break;
                case 3:
                    if (cameraFollowsNpc && activeNpc.posY <= (GameData.screenHeight >> 1) + 3 && activeNpc.posY >= (GameData.screenHeight >> 1) - 3 && GameData.map.getCameraY() - 4 >= 0) {
                        GameData.map.scroll(0, -npcSpeed);
                        activeNpc.move(0, -npcSpeed);
                        break;
                    }
                    activeNpc.move(0, -npcSpeed);
                    break;
                case 5:
                    if (cameraFollowsNpc && activeNpc.posX <= (GameData.screenWidth >> 1) + 3 && activeNpc.posX >= (GameData.screenWidth >> 1) - 3 && GameData.map.getCameraX() - 4 >= 0) {
                        GameData.map.scroll(-npcSpeed, 0);
                        activeNpc.move(-npcSpeed, 0);
                        break;
                    }
                    activeNpc.move(-npcSpeed, 0);
                    break;
                case 7:
                    if (cameraFollowsNpc && activeNpc.posX <= (GameData.screenWidth >> 1) + 3 && activeNpc.posX >= (GameData.screenWidth >> 1) - 3
                            && GameData.map.getCameraX() + 4 <= GameData.map.getWidth() - GameData.screenWidth) {
                        GameData.map.scroll(npcSpeed, 0);
                    }
                    activeNpc.move(npcSpeed, 0);
                    break;
                default:
                    break;
            }
            npcProgress += npcSpeed;
            return;
        }
        // npcSpeed 0 marks the leg as finished.
        npcSpeed = 0;
        setNpcFacing(npcFaceDir);
        activeNpc.sprite.setAction(npcFacing);
        GameData.map.updateSpot(GameData.map.mapId, activeNpc.spotId);
        subState = 1;
        controlMode = 0;
    }

    /**
     * Moves the first NPC with the id, gives it a standing facing, and lets the map reapply its
     * game states.
     */
    public final void placeNpc(int id, int x, int y, int dir) {
        for (int i = 0; i < GameData.npcs.length; i++) {
            if (GameData.npcs[i].id == id) {
                GameData.npcs[i].posX = x;
                GameData.npcs[i].posY = y;
                setNpcFacing(dir);
                GameData.npcs[i].sprite.setAction(npcFacing);
                GameData.map.applyGameStates();
                return;
            }
        }
    }

    /**
     * Turns an NPC to a standing facing without moving it; with no match the earlier activeNpc is
     * turned.
     */
    public final void turnNpc(int id, int dir) {
        setNpcFacing(dir);
        for (int i = 0; i < GameData.npcs.length; i++) {
            if (GameData.npcs[i].id == id) {
                activeNpc = GameData.npcs[i];
            }
        }
        if (activeNpc != null) {
            activeNpc.sprite.setAction(npcFacing);
        }
    }

    /**
     * Handles only monsters in view. Active ones move within obstacles[i], so obstacles needs a
     * row for every monster; setMonsterBox rebuilds it whenever a monster is added.
     */
    private static void updateMonsters() {
        for (int i = 0; i < GameData.monsters.length; i++) {
            if (GameData.monsters[i].inView(GameData.map.getCameraX(), GameData.map.getCameraY())) {
                if (GameData.monsters[i].active) {
                    GameData.monsters[i].update(obstacles[i]);
                }
                GameData.map.applyState(GameData.monsters[i]);
            }
        }
    }

    /**
     * Steps every queued task once per frame. Each step calls walk or moveNpc to load the task
     * into the shared fields, then takes one step, while the task keeps its own progress. A task
     * stops once progress exceeds distance + speed: distance 10, speed 5 steps at 0, 5, 10 and 15,
     * then sets speed 0.
     */
    private void updateTasks() {
        if (tasksRunning) {
            for (int i = 0; i < taskCount; i++) {
                if (tasks[i].actorId != 0) {
                    if (tasks[i].type == 0) {
                        if (tasks[i].progress <= tasks[i].distance + tasks[i].speed) {
                            walk(tasks[i].actorId, tasks[i].direction, tasks[i].distance, tasks[i].speed, tasks[i].faceDir);
                            stepWalk();
                            tasks[i].progress += tasks[i].speed;
                        } else {
                            tasks[i].speed = 0;
                            switch (tasks[i].faceDir) {
                                case 1:
                                    direction = 2;
                                    break;
                                case 2:
                                    direction = 0;
                                    break;
                                case 3:
                                    direction = 4;
                                    break;
                                case 4:
                                    direction = 6;
                                    break;
                                default:
                                    break;
                            }
                            // A role task ends with its standing action, set without swimOffset.
                            GameData.roles[tasks[i].actorId - 1].roleSprite.setAction(direction);
                        }
                    } else if (tasks[i].progress <= tasks[i].distance + tasks[i].speed) {
                        moveNpc(tasks[i].actorId, tasks[i].direction, tasks[i].distance, tasks[i].cameraFollow, tasks[i].speed, tasks[i].faceDir);
                        stepNpc();
                        tasks[i].progress += tasks[i].speed;
                    } else {
                        tasks[i].speed = 0;
                    }
                }
            }
            // walk and moveNpc switch subState to 8 or 9; this gives the batch control again.
            subState = 11;
        }
        // tasksDone becomes true only when every task has speed 0; with no tasks it keeps its
        // previous value.
        for (int i = 0; i < taskCount; i++) {
            if (tasks[i].speed != 0) {
                tasksDone = false;
                break;
            }
            tasksDone = true;
        }
        // Once all tasks are done, NPC tasks take their final facing, the slots are cleared, the
        // last NPC's spot is updated and control returns to the script.
        if (tasksDone) {
            for (int i = 0; i < taskCount; i++) {
                if (tasks[i].type == 1) {
                    turnNpc(tasks[i].actorId, tasks[i].faceDir);
                }
                tasks[i].actorId = 0;
                tasks[i].progress = 0;
                tasks[i].distance = 0;
            }
            if (activeNpc != null) {
                GameData.map.updateSpot(GameData.map.mapId, activeNpc.spotId);
            }
            taskCount = 0;
            controlMode = 0;
            subState = 1;
        }
    }

    /**
     * Sets the swim offset and shifts the leader's action into the swim range by 8 if it is not
     * there yet, then shows an overlay message.
     */
    public static void startSwimming() {
        swimOffset = 8;
        if (GameData.roles[0].roleSprite.getAction() < 8) {
            GameData.roles[0].roleSprite.setAction(GameData.roles[0].roleSprite.getAction() + swimOffset);
        }
        showMessage("\u8fd9\u91cc\u4e0d\u80fd\u6e38\u6cf3!", false);
    }

    public static void stopSwimming() {
        swimOffset = 0;
    }

    /**
     * Flying is allowed only where the current stage's entry has typeId 1, and starting it also
     * ends swimming; elsewhere an overlay message is shown.
     */
    public static void startFlying() {
        if (GameData.stageTable.getChild(GameData.map.mapId).typeId == 1) {
            flying = true;
            swimOffset = 0;
            return;
        }
        showMessage("\u8fd9\u91cc\u4e0d\u80fd\u98de\u884c!", false);
    }

    public static void stopFlying() {
        flying = false;
    }

    /**
     * Moves actorId one step of moveStep in direction (1 down, 3 up, 5 left, 7 right) against map
     * collision, scrolling the camera near the screen centre, then checks triggers around the
     * leader. The sprite action, and its frame, are reset only when the action changes.
     */
    private void moveActor() {
        if (GameData.roles[actorId - 1].roleSprite.getAction() != direction + swimOffset) {
            GameData.roles[actorId - 1].roleSprite.setAction(direction + swimOffset);
            GameData.roles[actorId - 1].roleSprite.setFrame(0);
        }
        // Screen position before the move, used to decide whether the camera scrolls with the
        // actor.
        int screenX = GameData.roles[actorId - 1].posX - GameData.map.getCameraX();
        int screenY = GameData.roles[actorId - 1].posY - GameData.map.getCameraY();
        switch (direction) {
            case 1:
                bounds = GameData.roles[actorId - 1].bounds();
                if (!flying) {
                    // Tests the bounds moved down by moveStep; flying uses its own collision test.
                    hitSpot = GameData.map.collide(bounds.x, bounds.y + moveStep, bounds.width, bounds.height);
                } else {
                    hitSpot = GameData.map.collideFlying(bounds.x, bounds.y + moveStep, bounds.width, bounds.height);
                }
                if (hitSpot == null) {
                    // Free path: the camera follows when the actor is within moveStep - 1 px of
                    // the vertical middle and the map has room below; otherwise only the actor
                    // moves.
                    if (screenY <= (GameData.screenHeight >> 1) + (moveStep - 1) && screenY >= (GameData.screenHeight >> 1) - (moveStep - 1) && GameData.map.getCameraY() + moveStep <= GameData.map.getHeight() - GameData.screenHeight) {
                        GameData.map.scroll(0, moveStep);
                        GameData.roles[actorId - 1].move(0, moveStep);
                        break;
                    }
                    GameData.roles[actorId - 1].move(0, moveStep);
                    break;
                }
                // Blocked on foot by a spot of kind 1 or 4: if the same step 10 px to the right is
                // clear, the actor slides 10 px right, else 10 px left if that is clear, slipping
                // past corners.
                if (!flying && GameData.map.findStaticEntry(bounds.x + 10, bounds.y + moveStep, bounds.width, bounds.height) == null && (hitSpot.kind == 1 || hitSpot.kind == 4)) {
                    if (screenX <= (GameData.screenWidth >> 1) + 10 - 1 && screenX >= (GameData.screenWidth >> 1) - 9 && GameData.map.getCameraX() + 10 <= GameData.map.getWidth() - GameData.screenWidth) {
                        GameData.map.scroll(10, 0);
                        GameData.roles[actorId - 1].move(10, 0);
                    } else {
                        GameData.roles[actorId - 1].move(10, 0);
                    }
                } else if (!flying && GameData.map.findStaticEntry(bounds.x - 10, bounds.y + moveStep, bounds.width, bounds.height) == null && (hitSpot.kind == 1 || hitSpot.kind == 4)) {
                    if (screenX <= (GameData.screenWidth >> 1) + 10 - 1 && screenX >= (GameData.screenWidth >> 1) - 9 && GameData.map.getCameraX() - 10 >= 0) {
                        GameData.map.scroll(-10, 0);
                        GameData.roles[actorId - 1].move(-10, 0);
                    } else {
                        GameData.roles[actorId - 1].move(-10, 0);
                    }
                } else {
                    // Otherwise the actor moves flush against the obstacle. Bounds y 100 and
                    // height 20 against an obstacle top at 123 gives a 3 px move.
                    if (screenY <= (GameData.screenHeight >> 1) + (hitSpot.y - bounds.y - bounds.height - 1) && screenY >= (GameData.screenHeight >> 1) - (hitSpot.y - bounds.y - bounds.height - 1)
                            && GameData.map.getCameraY() + (hitSpot.y - bounds.y - bounds.height) <= GameData.map.getHeight() - GameData.screenHeight) {
                        GameData.map.scroll(0, hitSpot.y - bounds.y - bounds.height);
                    }
                    GameData.roles[actorId - 1].move(0, hitSpot.y - bounds.y - bounds.height);
                }
                // An NPC owning the blocking spot becomes facingNpc, which paint marks.
                for (int i = 0; i < GameData.npcs.length; i++) {
                    if (GameData.npcs[i].spotId == hitSpot.id) {
                        facingNpc = GameData.npcs[i];
                    }
                }
                break;
            case 3:
                bounds = GameData.roles[actorId - 1].bounds();
                if (!flying) {
                    // Upward step: the same rules as the downward case with the signs reversed;
                    // the flush move is bounds.y - (spot.y + spot.height).
                    hitSpot = GameData.map.collide(bounds.x, bounds.y - moveStep, bounds.width, bounds.height);
                } else {
                    hitSpot = GameData.map.collideFlying(bounds.x, bounds.y - moveStep, bounds.width, bounds.height);
                }
                if (hitSpot == null) {
                    if (screenY <= (GameData.screenHeight >> 1) + (moveStep - 1) && screenY >= (GameData.screenHeight >> 1) - (moveStep - 1) && GameData.map.getCameraY() - moveStep >= 0) {
                        GameData.map.scroll(0, -moveStep);
                        GameData.roles[actorId - 1].move(0, -moveStep);
                        break;
                    }
                    GameData.roles[actorId - 1].move(0, -moveStep);
                    break;
                }
                if (!flying && GameData.map.findStaticEntry(bounds.x + 10, bounds.y - moveStep, bounds.width, bounds.height) == null && (hitSpot.kind == 1 || hitSpot.kind == 4)) {
                    if (screenX <= (GameData.screenWidth >> 1) + 10 - 1 && screenX >= (GameData.screenWidth >> 1) - 9 && GameData.map.getCameraX() + 10 <= GameData.map.getWidth() - GameData.screenWidth) {
                        GameData.map.scroll(10, 0);
                        GameData.roles[actorId - 1].move(10, 0);
                    } else {
                        GameData.roles[actorId - 1].move(10, 0);
                    }
                } else if (!flying && GameData.map.findStaticEntry(bounds.x - 10, bounds.y - moveStep, bounds.width, bounds.height) == null && (hitSpot.kind == 1 || hitSpot.kind == 4)) {
                    if (screenX <= (GameData.screenWidth >> 1) + 10 - 1 && screenX >= (GameData.screenWidth >> 1) - 9 && GameData.map.getCameraX() - 10 >= 0) {
                        GameData.map.scroll(-10, 0);
                        GameData.roles[actorId - 1].move(-10, 0);
                    } else {
                        GameData.roles[actorId - 1].move(-10, 0);
                    }
                } else {
                    if (screenY <= (GameData.screenHeight >> 1) + (bounds.y - hitSpot.y - hitSpot.height - 1) && screenY >= (GameData.screenHeight >> 1) - (bounds.y - hitSpot.y - hitSpot.height - 1)
                            && GameData.map.getCameraY() - (bounds.y - hitSpot.y - hitSpot.height) >= 0) {
                        GameData.map.scroll(0, -(bounds.y - hitSpot.y - hitSpot.height));
                    }
                    GameData.roles[actorId - 1].move(0, -(bounds.y - hitSpot.y - hitSpot.height));
                }
                for (int i = 0; i < GameData.npcs.length; i++) {
                    if (GameData.npcs[i].spotId == hitSpot.id) {
                        facingNpc = GameData.npcs[i];
                    }
                }
                break;
            case 5:
                bounds = GameData.roles[actorId - 1].bounds();
                if (!flying) {
                    // Leftward step. When blocked, the sideways slides become 10 px down or up.
                    hitSpot = GameData.map.collide(bounds.x - moveStep, bounds.y, bounds.width, bounds.height);
                } else {
                    hitSpot = GameData.map.collideFlying(bounds.x - moveStep, bounds.y, bounds.width, bounds.height);
                }
                if (hitSpot == null) {
                    if (screenX <= (GameData.screenWidth >> 1) + moveStep - 1 && screenX >= (GameData.screenWidth >> 1) - (moveStep - 1) && GameData.map.getCameraX() - moveStep >= 0) {
                        GameData.map.scroll(-moveStep, 0);
                        GameData.roles[actorId - 1].move(-moveStep, 0);
                        break;
                    }
                    GameData.roles[actorId - 1].move(-moveStep, 0);
                    break;
                }
                if (!flying && GameData.map.findStaticEntry(bounds.x - moveStep, bounds.y + 10, bounds.width, bounds.height) == null && (hitSpot.kind == 1 || hitSpot.kind == 4)) {
                    if (screenY <= (GameData.screenHeight >> 1) + 9 && screenY >= (GameData.screenHeight >> 1) - 9 && GameData.map.getCameraY() + 10 <= GameData.map.getHeight() - GameData.screenHeight) {
                        GameData.map.scroll(0, 10);
                        GameData.roles[actorId - 1].move(0, 10);
                    } else {
                        GameData.roles[actorId - 1].move(0, 10);
                    }
                } else if (!flying && GameData.map.findStaticEntry(bounds.x - moveStep, bounds.y - 10, bounds.width, bounds.height) == null && (hitSpot.kind == 1 || hitSpot.kind == 4)) {
                    if (screenY <= (GameData.screenHeight >> 1) + 9 && screenY >= (GameData.screenHeight >> 1) - 9 && GameData.map.getCameraY() - 10 >= 0) {
                        GameData.map.scroll(0, -10);
                        GameData.roles[actorId - 1].move(0, -10);
                    } else {
                        GameData.roles[actorId - 1].move(0, -10);
                    }
                } else {
                    if (screenX <= (GameData.screenWidth >> 1) + (bounds.x - hitSpot.x - hitSpot.width) - 1 && screenX >= (GameData.screenWidth >> 1) - (bounds.x - hitSpot.x - hitSpot.width - 1)
                            && GameData.map.getCameraX() - (bounds.x - hitSpot.x - hitSpot.width) >= 0) {
                        GameData.map.scroll(-(bounds.x - hitSpot.x - hitSpot.width), 0);
                    }
                    GameData.roles[actorId - 1].move(-(bounds.x - hitSpot.x - hitSpot.width), 0);
                }
                for (int i = 0; i < GameData.npcs.length; i++) {
                    if (GameData.npcs[i].spotId == hitSpot.id) {
                        facingNpc = GameData.npcs[i];
                    }
                }
                break;
            case 7:
                bounds = GameData.roles[actorId - 1].bounds();
                if (!flying) {
                    // Rightward step, mirrored from the leftward case.
                    hitSpot = GameData.map.collide(bounds.x + moveStep, bounds.y, bounds.width, bounds.height);
                } else {
                    hitSpot = GameData.map.collideFlying(bounds.x + moveStep, bounds.y, bounds.width, bounds.height);
                }
                if (hitSpot == null) {
                    if (screenX <= (GameData.screenWidth >> 1) + moveStep - 1 && screenX >= (GameData.screenWidth >> 1) - (moveStep - 1) && GameData.map.getCameraX() + moveStep <= GameData.map.getWidth() - GameData.screenWidth) {
                        GameData.map.scroll(moveStep, 0);
                        GameData.roles[actorId - 1].move(moveStep, 0);
                        break;
                    }
                    GameData.roles[actorId - 1].move(moveStep, 0);
                    break;
                }
                if (!flying && GameData.map.findStaticEntry(bounds.x + moveStep, bounds.y + 10, bounds.width, bounds.height) == null && (hitSpot.kind == 1 || hitSpot.kind == 4)) {
                    if (screenY <= (GameData.screenHeight >> 1) + 9 && screenY >= (GameData.screenHeight >> 1) - 9 && GameData.map.getCameraY() + 10 <= GameData.map.getHeight() - GameData.screenHeight) {
                        GameData.map.scroll(0, 10);
                        GameData.roles[actorId - 1].move(0, 10);
                    } else {
                        GameData.roles[actorId - 1].move(0, 10);
                    }
                } else if (!flying && GameData.map.findStaticEntry(bounds.x + moveStep, bounds.y - 10, bounds.width, bounds.height) == null && (hitSpot.kind == 1 || hitSpot.kind == 4)) {
                    if (screenY <= (GameData.screenHeight >> 1) + 9 && screenY >= (GameData.screenHeight >> 1) - 9 && GameData.map.getCameraY() - 10 >= 0) {
                        GameData.map.scroll(0, -10);
                        GameData.roles[actorId - 1].move(0, -10);
                    } else {
                        GameData.roles[actorId - 1].move(0, -10);
                    }
                } else {
                    if (screenX <= (GameData.screenWidth >> 1) + (hitSpot.x - bounds.x - bounds.width) - 1 && screenX >= (GameData.screenWidth >> 1) - (hitSpot.x - bounds.x - bounds.width - 1)
                            && GameData.map.getCameraX() + (hitSpot.x - bounds.x - bounds.width) <= GameData.map.getWidth() - GameData.screenWidth) {
                        GameData.map.scroll(hitSpot.x - bounds.x - bounds.width, 0);
                    }
                    GameData.roles[actorId - 1].move(hitSpot.x - bounds.x - bounds.width, 0);
                }
                for (int i = 0; i < GameData.npcs.length; i++) {
                    if (GameData.npcs[i].spotId == hitSpot.id) {
                        facingNpc = GameData.npcs[i];
                    }
                }
                break;
            default:
                break;
        }
        // Trigger check on foot around roles[0], using its bounds shifted 5 px up and left and
        // grown 4 px. A trigger's script entry fires once; triggerFired then blocks all firing
        // until no trigger overlaps. Kind-2 triggers are also remembered, so the same one does
        // nothing on later frames.
        if (!flying) {
            bounds = GameData.roles[0].bounds();
            hitSpot = GameData.map.findTriggerEntry(bounds.x - 5, bounds.y - 5, bounds.width + 4, bounds.height + 4);
            if (hitSpot != null) {
                if (lastTrigger == null) {
                    // The leader is put in its standing pose, and moveStep is zeroed so movement
                    // stops until the next key press.
                    resetWalkFrame();
                    if (!triggerFired) {
                        scriptEntry = Integer.parseInt(hitSpot.labels[0]);
                        script.seekTo((byte) scriptEntry);
                        moveStep = 0;
                        triggerFired = true;
                        controlMode = 0;
                    }
                    if (hitSpot.kind == 2) {
                        lastTrigger = hitSpot;
                        return;
                    }
                    lastTrigger = null;
                    return;
                }
                // A different trigger from the remembered kind-2 one goes through the same steps.
                if (lastTrigger.id != hitSpot.id) {
                    resetWalkFrame();
                    if (!triggerFired) {
                        scriptEntry = Integer.parseInt(hitSpot.labels[0]);
                        script.seekTo((byte) scriptEntry);
                        moveStep = 0;
                        triggerFired = true;
                        controlMode = 0;
                    }
                    if (hitSpot.kind == 2) {
                        lastTrigger = hitSpot;
                        return;
                    }
                    lastTrigger = null;
                    return;
                }
            } else {
                // Leaving every trigger allows firing again.
                lastTrigger = null;
                triggerFired = false;
            }
        }
    }

    /**
     * dialogVisible lets paint draw the bubble in subState 2; showMarker clears it to show only a
     * role icon.
     */
    public static void showDialog(byte type, int x, int y, byte style, String title, String text) {
        dialogBox.showBubble(type, x, y, style, title, text);
        dialogVisible = true;
    }

    public static void showMessage(String text, boolean keepState) {
        dialogBox.showOverlay(text, keepState);
    }

    public static void showPrompt(String text) {
        dialogBox.startTyping(text);
    }

    public static void showFullScreenPrompt(String text) {
        DialogBox.showFullScreen(text);
    }

    /**
     * partyIndex is 1-based.
     */
    public static void addSkill(int partyIndex, int skill) {
        GameData.party[partyIndex - 1].addSkill(skill);
    }

    public static void addEquipment(int itemId) {
        GameData.roles[0].inventory.addToStash(itemId);
    }

    /**
     * Adds one unit to inventory row 2: to the stack already holding itemId, or else to the first
     * empty slot (id 0). Setting id to 0 after a match stops further increments and skips the
     * second pass. With no match and no empty slot the item is not added. itemId 0 does nothing,
     * and ids are stored as bytes.
     */
    public static void addConsumable(int itemId) {
        Inventory bag = GameData.roles[0].inventory;
        int id = itemId;
        for (int i = 0; i < bag.slotIds[2].length; i++) {
            if (bag.slotIds[2][i] == id && id != 0) {
                bag.counts[2][i]++;
                id = 0;
            }
        }
        if (id != 0) {
            for (int i = 0; i < bag.slotIds[2].length; i++) {
                if (bag.slotIds[2][i] == 0 && id != 0) {
                    bag.slotIds[2][i] = (byte) id;
                    bag.counts[2][i]++;
                    return;
                }
            }
        }
    }

    public static void addItem(int itemId) {
        GameData.roles[0].inventory.addPotion(itemId);
    }

    /**
     * Appends a monster at (x, y) with no box, then rebuilds every monster's obstacle list.
     */
    private static void addMonster(int id, int kind, int x, int y) {
        Vector vector = new Vector();
        Monster monster = new Monster(id, kind, x, y);
        for (int i = 0; i < GameData.monsters.length; i++) {
            vector.addElement(GameData.monsters[i]);
        }
        vector.addElement(monster);
        GameData.monsters = new Monster[vector.size()];
        for (int i = 0; i < GameData.monsters.length; i++) {
            GameData.monsters[i] = (Monster) vector.elementAt(i);
        }
        setMonsterBox(id, x, y, 0, 0);
    }

    private static void addMonsterWithBox(int id, int kind, int x, int y, int width, int height) {
        Vector vector = new Vector();
        // The monster is placed at the centre of its box: a box at x 60 with width 40 puts it at
        // 80.
        Monster monster = new Monster(id, kind, x + width / 2, y + height / 2);
        for (int i = 0; i < GameData.monsters.length; i++) {
            vector.addElement(GameData.monsters[i]);
        }
        vector.addElement(monster);
        GameData.monsters = new Monster[vector.size()];
        for (int i = 0; i < GameData.monsters.length; i++) {
            GameData.monsters[i] = (Monster) vector.elementAt(i);
        }
        setMonsterBox(id, x, y, width, height);
    }

    /**
     * Like addMonsterWithBox, but it also registers a map spot over the monster's hit box with the
     * given type. The spot's labels are script label, kind, x and y, in that order. spotRect and
     * hitSpot serve only as scratch here and are cleared afterwards.
     */
    public final void spawnMonster(int type, int id, int scriptLabel, int kind, int x, int y, int width, int height) {
        Vector vector = new Vector();
        Monster monster = new Monster(id, kind, x + width / 2, y + height / 2);
        for (int i = 0; i < GameData.monsters.length; i++) {
            vector.addElement(GameData.monsters[i]);
        }
        vector.addElement(monster);
        GameData.monsters = new Monster[vector.size()];
        for (int i = 0; i < GameData.monsters.length; i++) {
            GameData.monsters[i] = (Monster) vector.elementAt(i);
        }
        setMonsterBox(id, x, y, width, height);
        spotRect = new Rect(monster.hitX, monster.hitY, monster.hitW, monster.hitH);
        hitSpot = new Hotspot((short) id, (short) spotRect.x, (short) spotRect.y, (short) spotRect.width, (short) spotRect.height, (byte) type,
                new String[]{new StringBuffer().append(scriptLabel).toString(), new StringBuffer().append(kind).toString(),
                new StringBuffer().append(x).toString(), new StringBuffer().append(y).toString()});
        GameData.map.addSpot(hitSpot);
        spotRect = null;
        hitSpot = null;
    }

    /**
     * Updates the box of the monsters whose spot is id, then rebuilds obstacles for every monster:
     * all map entries except its own spot, plus four 1 px edges when it has a box. posX 100 with
     * boxW 40 puts the left edge at 80 and the right edge at 120.
     */
    public static void setMonsterBox(int id, int boxX, int boxY, int boxWidth, int boxHeight) {
        obstacles = new Rect[GameData.monsters.length][];
        for (int i = 0; i < GameData.monsters.length; i++) {
            if (GameData.monsters[i].spotId == id) {
                GameData.monsters[i].boxX = boxX;
                GameData.monsters[i].boxY = boxY;
                GameData.monsters[i].boxW = boxWidth;
                GameData.monsters[i].boxH = boxHeight;
            }
            Monster monster = GameData.monsters[i];
            mapSpots = GameData.map.getAllEntries();
            Vector vector = new Vector();
            for (int j = 0; j < mapSpots.length; j++) {
                if (mapSpots[j].id != monster.spotId) {
                    obstacleRect = new Rect(mapSpots[j].x, mapSpots[j].y, mapSpots[j].width, mapSpots[j].height);
                    vector.addElement(obstacleRect);
                }
            }
            // the monster's own box is walled in by four one-pixel edges
            if (monster.boxW != 0) {
                edges = new Rect[4];
                edges[0] = new Rect(monster.posX - monster.boxW / 2, monster.posY - monster.boxH / 2, monster.boxW, 1);
                edges[1] = new Rect(monster.posX - monster.boxW / 2, monster.posY - monster.boxH / 2, 1, monster.boxH);
                edges[2] = new Rect(monster.posX - monster.boxW / 2 + monster.boxW, monster.posY - monster.boxH / 2, 1, monster.boxH);
                edges[3] = new Rect(monster.posX - monster.boxW / 2, monster.posY - monster.boxH / 2 + monster.boxH, monster.boxW, 1);
                for (int j = 0; j < 4; j++) {
                    vector.addElement(edges[j]);
                }
                for (int j = 0; j < 4; j++) {
                    edges[j] = null;
                }
                edges = null;
            }
            obstacles[i] = new Rect[vector.size()];
            for (int j = 0; j < obstacles[i].length; j++) {
                obstacles[i][j] = (Rect) vector.elementAt(j);
            }
            mapSpots = null;
            obstacleRect = null;
        }
    }

    public final void placeRole(int roleId, int x, int y, int dir) {
        GameData.roles[roleId - 1].posX = x;
        GameData.roles[roleId - 1].posY = y;
        faceRole(roleId, dir);
    }

    /**
     * Sets a standing facing: 1 up, 2 down, 3 left, 4 right become action 2, 0, 4 or 6. swimOffset
     * is reset to 0 first, which also ends swimming for all later moves.
     */
    public static void faceRole(int roleId, int dir) {
        swimOffset = 0;
        switch (dir) {
            case 1:
                GameData.roles[roleId - 1].roleSprite.setAction(2 + swimOffset);
                return;
            case 2:
                GameData.roles[roleId - 1].roleSprite.setAction(0 + swimOffset);
                return;
            case 3:
                GameData.roles[roleId - 1].roleSprite.setAction(4 + swimOffset);
                return;
            case 4:
                GameData.roles[roleId - 1].roleSprite.setAction(6 + swimOffset);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the shared marker over a role in subState 2 and hides any bubble, under scripted
     * control.
     */
    public final void showMarker(int roleId, int frame) {
        dialogVisible = false;
        iconRoleId = roleId;
        iconFrame = frame;
        showIcon = true;
        subState = 2;
        controlMode = 2;
    }

    public final void blackoutOn() {
        blackout = true;
    }

    public final void blackoutOff() {
        blackout = false;
    }

    /**
     * Starts the 11-paint flash that paint steps, beginning on a black frame.
     */
    public final void flash() {
        flashing = true;
        blackout = true;
        flashFrame = 0;
    }

    /**
     * Sets any action on the NPC and enters subState 9 in mode 0, which returns control to the
     * script on the next update.
     */
    public final void setNpcAction(int id, int action) {
        for (int i = 0; i < GameData.npcs.length; i++) {
            if (GameData.npcs[i].id == id) {
                activeNpc = GameData.npcs[i];
            }
        }
        if (activeNpc != null) {
            activeNpc.sprite.setAction(action);
            npcMoveMode = 0;
            controlMode = 2;
            subState = 9;
        }
    }

    public static void addMoney(int amount) {
        GameData.roles[0].gold += amount;
    }

    public static void spendMoney(int amount) {
        GameData.roles[0].gold -= amount;
    }

    /**
     * slot is 1-based in row 2; when the count reaches 0 the slot's id is cleared, freeing it.
     */
    public static void useConsumable(byte slot) {
        Inventory bag = GameData.roles[0].inventory;
        bag.counts[2][slot - 1]--;
        if (bag.counts[2][slot - 1] == 0) {
            bag.slotIds[2][slot - 1] = 0;
        }
    }

    /**
     * Changes every NPC with the id; 1 enables it and any other value disables it.
     */
    public static void setNpcEnabled(byte id, byte enabled) {
        for (int i = 0; i < GameData.npcs.length; i++) {
            if (GameData.npcs[i].id == id) {
                Npc npc = GameData.npcs[i];
                if (enabled == 1) {
                    npc.enabled = true;
                } else {
                    npc.enabled = false;
                }
            }
        }
    }

    /**
     * Raises the first role's drink level and adds 150 achievement points. The current state is
     * saved for updateRankPopup to restore, then the popup images are loaded and subState 18 takes
     * control.
     */
    public final void raiseDrinkLevel() {
        GameData.roles[0].drinkLevel++;
        GameData.achievement += 150;
        savedSubState = subState;
        savedControlMode = controlMode;
        popupImages = new Image[2];
        for (int i = 0; i < popupImages.length; i++) {
            popupImages[i] = GraphicsUtil.loadImage(new StringBuffer("/ui/add_").append(i).append(".png").toString());
        }
        popupType = 0;
        subState = 18;
        controlMode = 2;
    }

    /**
     * Each party member gains amount, with at most one level per call and the overflow kept. Exp
     * 80, threshold 100, plus 50 gives one level and exp 30.
     */
    public static void addExp(int amount) {
        for (int i = 0; i < GameData.party.length; i++) {
            GameData.party[i].exp += amount;
            if (GameData.party[i].nextLevelExp <= GameData.party[i].exp) {
                GameData.party[i].level++;
                String message = new StringBuffer(String.valueOf(GameData.party[i].name)).append("\u5230\u8fbe").append(GameData.party[i].level)
                        .toString();
                GameData.party[i].exp = GameData.party[i].exp - GameData.party[i].nextLevelExp;
                showMessage(message, false);
                GameData.party[i].refresh();
            }
        }
    }

    /**
     * Does not refresh the roles; onPurchase refreshes every role after calling it.
     */
    public static void addLevels(int amount) {
        for (int i = 0; i < GameData.party.length; i++) {
            GameData.party[i].level += amount;
        }
    }

    /**
     * Parks control and starts loading phase 3, which ends on the black screen.
     */
    public static void enterEnding() {
        controlMode = 1;
        subState = 0;
        screenState = 5;
        loadPhase = 3;
    }

    /**
     * Stores every role's position, then starts the wipe; drawBattleTransition switches to battle
     * loading when it finishes. Control and subState are parked so nothing moves during the wipe.
     */
    public final void startBattle(int backgroundId, int stageLevel) {
        for (int i = 0; i < GameData.roles.length; i++) {
            GameData.savedX[i] = GameData.roles[i].posX;
            GameData.savedY[i] = GameData.roles[i].posY;
        }
        battleTransition = true;
        controlMode = 1;
        subState = 0;
        battleBackgroundId = backgroundId;
        battleStageLevel = stageLevel;
    }

    /**
     * Same as startBattle, plus battlePending so that the battle screen is started as loading
     * reaches 100.
     */
    public final void startScriptedBattle(int backgroundId, int stageLevel) {
        for (int i = 0; i < GameData.roles.length; i++) {
            GameData.savedX[i] = GameData.roles[i].posX;
            GameData.savedY[i] = GameData.roles[i].posY;
        }
        battleTransition = true;
        controlMode = 1;
        subState = 0;
        battleBackgroundId = backgroundId;
        battleStageLevel = stageLevel;
        battlePending = true;
    }

    /**
     * Builds an enemy from table entry index, with defense halved (31 becomes 15) and maxHp equal
     * to hp, and appends it to GameData.enemies.
     */
    public static void addEnemy(int index) {
        Player2 enemy = new Player2();
        enemy.roleId = GameData.enemyTable.getEnemy(index).roleId;
        enemy.name = GameData.enemyTable.getEnemy(index).name;
        enemy.level = GameData.enemyTable.getEnemy(index).level;
        enemy.hp = GameData.enemyTable.getEnemy(index).hp;
        enemy.defense = GameData.enemyTable.getEnemy(index).defense / 2;
        enemy.gold = GameData.enemyTable.getEnemy(index).gold;
        enemy.damageBonus = GameData.enemyTable.getEnemy(index).damageBonus;
        enemy.attackMin = GameData.enemyTable.getEnemy(index).attackMin;
        enemy.prestigeChance = GameData.enemyTable.getEnemy(index).prestigeChance;
        enemy.critDamage = GameData.enemyTable.getEnemy(index).critDamage;
        enemy.dropEquip1 = GameData.enemyTable.getEnemy(index).dropEquip1;
        enemy.dropEquip1Rate = GameData.enemyTable.getEnemy(index).dropEquip1Rate;
        enemy.exp = GameData.enemyTable.getEnemy(index).exp;
        enemy.prestige = GameData.enemyTable.getEnemy(index).prestige;
        enemy.attackMax = GameData.enemyTable.getEnemy(index).attackMax;
        enemy.skillRate = GameData.enemyTable.getEnemy(index).skillRate;
        enemy.skillId = GameData.enemyTable.getEnemy(index).skillId;
        enemy.critRate = GameData.enemyTable.getEnemy(index).critRate;
        enemy.dropEquip2 = GameData.enemyTable.getEnemy(index).dropEquip2;
        enemy.dropEquip2Rate = GameData.enemyTable.getEnemy(index).dropEquip2Rate;
        enemy.dropItem = GameData.enemyTable.getEnemy(index).dropItem;
        enemy.dropItemRate = GameData.enemyTable.getEnemy(index).dropItemRate;
        enemy.spriteId = GameData.enemyTable.getEnemy(index).spriteId;
        enemy.maxHp = enemy.hp;
        System.out.println(new StringBuffer("name:").append(enemy.name).append("def:").append(enemy.defense).append("weowangpro:")
                .append(enemy.prestige).toString());
        // reuse the sprite of an enemy already on the field that looks the same
        for (int i = 0; i < GameData.enemies.length; i++) {
            if (GameData.enemies[i].spriteId == enemy.spriteId) {
                enemy.sprite = new Sprite(GameData.enemies[i].sprite);
            }
        }
        // With no matching sprite to copy, the sprite is loaded from /spx/e plus spriteId.
        if (enemy.sprite == null) {
            enemy.sprite = new Sprite(new StringBuffer("/spx/e").append(enemy.spriteId).append(".sprite").toString(),
                    new StringBuffer("/spx/e").append(enemy.spriteId).append(".png").toString());
        }
        Vector vector = new Vector();
        for (int i = 0; i < GameData.enemies.length; i++) {
            vector.addElement(GameData.enemies[i]);
        }
        vector.addElement(enemy);
        GameData.enemies = new Player2[vector.size()];
        for (int i = 0; i < GameData.enemies.length; i++) {
            GameData.enemies[i] = (Player2) vector.elementAt(i);
        }
        GameData.enemies[GameData.enemies.length - 1].special = false;
    }

    /**
     * Special enemies sit 17 entries after the normal ones in the table, and the appended enemy is
     * flagged special.
     */
    public final void addSpecialEnemy(int index) {
        addEnemy(index + 17);
        GameData.enemies[GameData.enemies.length - 1].special = true;
    }

    /**
     * Appends a new role unless its id is already present. A role added to an empty list also
     * becomes the party leader.
     */
    public static void addRole(int roleId, int x, int y) {
        for (int i = 0; i < GameData.roles.length; i++) {
            if (roleId == GameData.roles[i].roleId) {
                return;
            }
        }
        Vector vector = new Vector();
        Role role = new Role(roleId, x, y);
        role.refresh();
        for (int i = 0; i < GameData.roles.length; i++) {
            vector.addElement(GameData.roles[i]);
        }
        vector.addElement(role);
        GameData.roles = new Role[vector.size()];
        for (int i = 0; i < GameData.roles.length; i++) {
            GameData.roles[i] = (Role) vector.elementAt(i);
        }
        if (GameData.roles.length == 1) {
            GameData.party[0] = GameData.roles[0];
        }
    }

    /**
     * Appends an NPC with its starting action, bound to map spot spotId.
     */
    private static void addNpc(int id, int kind, int x, int y, int action, int spotId) {
        Vector vector = new Vector();
        Npc npc = new Npc(id, kind, x, y, spotId);
        npc.sprite.setAction(action);
        for (int i = 0; i < GameData.npcs.length; i++) {
            vector.addElement(GameData.npcs[i]);
        }
        vector.addElement(npc);
        GameData.npcs = new Npc[vector.size()];
        for (int i = 0; i < GameData.npcs.length; i++) {
            GameData.npcs[i] = (Npc) vector.elementAt(i);
        }
    }

    /**
     * The labels hold script label, id, kind, x, y and action: the layout loadStageStep reads for
     * NPC spots with bit 2 set.
     */
    public static void spawnNpc(int type, int spotId, int scriptLabel, int id, int kind, int x, int y, int action) {
        Vector vector = new Vector();
        Npc npc = new Npc(id, kind, x, y, spotId);
        npc.sprite.setAction(action);
        for (int i = 0; i < GameData.npcs.length; i++) {
            vector.addElement(GameData.npcs[i]);
        }
        vector.addElement(npc);
        GameData.npcs = new Npc[vector.size()];
        for (int i = 0; i < GameData.npcs.length; i++) {
            GameData.npcs[i] = (Npc) vector.elementAt(i);
        }
        Rect rect = new Rect(npc.hitX, npc.hitY, npc.hitW, npc.hitH);
        Hotspot spot = new Hotspot((short) spotId, (short) rect.x, (short) rect.y, (short) rect.width, (short) rect.height, (byte) type,
                new String[]{new StringBuffer().append(scriptLabel).toString(), new StringBuffer().append(id).toString(),
                new StringBuffer().append(kind).toString(), new StringBuffer().append(x).toString(),
                new StringBuffer().append(y).toString(), new StringBuffer().append(action).toString()});
        GameData.map.addSpot(spot);
    }

    /**
     * Rebuilds the NPC list without every NPC that has the id.
     */
    public static void removeNpc(int id) {
        Vector vector = new Vector();
        for (int i = 0; i < GameData.npcs.length; i++) {
            if (GameData.npcs[i].id != id) {
                vector.addElement(GameData.npcs[i]);
            }
        }
        GameData.npcs = new Npc[vector.size()];
        for (int i = 0; i < GameData.npcs.length; i++) {
            GameData.npcs[i] = (Npc) vector.elementAt(i);
        }
    }

    /**
     * Stops the monsters on the spot and disables the spot itself; findEntryById must find that
     * spot on the current map.
     */
    public static void disableMonster(int id) {
        for (int i = 0; i < GameData.monsters.length; i++) {
            if (GameData.monsters[i].spotId == id) {
                GameData.monsters[i].active = false;
            }
        }
        GameData.map.findEntryById(GameData.map.mapId, id).enabled = false;
    }

    /**
     * NPCs on the spot are set to action 1 before the spot is removed from the current map.
     */
    public static void clearSpot(int spotId) {
        for (int i = 0; i < GameData.npcs.length; i++) {
            if (GameData.npcs[i].spotId == spotId) {
                GameData.npcs[i].sprite.setAction(1);
            }
        }
        GameData.map.removeEntry(GameData.map.mapId, spotId);
    }

    /**
     * A role on its field sprite just changes action and is marked idle. On the battle sprite it
     * is marked not idle and control goes to 2.
     */
    public static void setRoleAction(int roleId, int action) {
        if (!GameData.roles[roleId - 1].useBattleSprite) {
            GameData.roles[roleId - 1].roleSprite.setAction(action);
            GameData.roles[roleId - 1].idle = true;
            return;
        }
        GameData.roles[roleId - 1].sprite.setAction(action);
        GameData.roles[roleId - 1].idle = false;
        controlMode = 2;
    }

    /**
     * Opens the event panel, which takes input and updates in subState 12.
     */
    public static void openEventPanel(int pageType, int stockId) {
        GameData.eventPanel.open(pageType, stockId);
        controlMode = 2;
        subState = 12;
    }

    /**
     * Builds the draw list in this order: map objects in view, monsters in view, every NPC, every
     * role, compacting out skipped items. It then depth-sorts the list and draws each item
     * relative to the camera. The array is reallocated only when the total count changes.
     */
    private void drawMap(Graphics g) {
        skipped = 0;
        roleCount = GameData.roles.length;
        npcCount = GameData.npcs.length;
        monsterCount = GameData.monsters.length;
        objectCount = GameData.map.objects.length;
        drawCount = roleCount + npcCount + monsterCount + objectCount;
        if (drawList.length != drawCount) {
            drawList = new Drawable[drawCount];
        }
        for (int i = 0; i < drawCount; i++) {
            if (i < objectCount) {
                if (GameData.map.objects[i].inView(GameData.map.getCameraX(), GameData.map.getCameraY())) {
                    drawList[i - skipped] = GameData.map.objects[i];
                } else {
                    skipped++;
                }
            } else if (i > objectCount - 1 && i < monsterCount + objectCount) {
                if (GameData.monsters[i - objectCount].inView(GameData.map.getCameraX(), GameData.map.getCameraY())) {
                    drawList[i - skipped] = GameData.monsters[i - objectCount];
                } else {
                    skipped++;
                }
            } else if (i > objectCount + monsterCount - 1 && i < monsterCount + objectCount + npcCount) {
                drawList[i - skipped] = GameData.npcs[i - (objectCount + monsterCount)];
            } else {
                drawList[i - skipped] = GameData.roles[i - (monsterCount + objectCount + npcCount)];
                if (GameData.roles[i - (monsterCount + objectCount + npcCount)].roleId == 1) {
                    // leaderIndex records where role 1 sits in the compacted list before sorting.
                    leaderIndex = i - skipped;
                }
            }
        }
        drawCount -= skipped;
        // insertion sort by depth; while flying the leader stays where it is
        sortIndex = 1;
        while (sortIndex < drawCount) {
            sortPos = sortIndex;
            sortItem = drawList[sortIndex];
            if (!flying) {
                // Items with larger Y sort later and so draw on top; equal Y falls back to X.
                while (sortPos > 0 && (drawList[sortPos - 1].getY() > sortItem.getY()
                        || drawList[sortPos - 1].getY() == sortItem.getY() && drawList[sortPos - 1].getX() > sortItem.getX())) {
                    drawList[sortPos] = drawList[sortPos - 1];
                    sortPos--;
                }
            } else if (sortIndex != leaderIndex) {
                while (sortPos > 0 && (drawList[sortPos - 1].getY() > sortItem.getY()
                        || drawList[sortPos - 1].getY() == sortItem.getY() && drawList[sortPos - 1].getX() > sortItem.getX())) {
                    drawList[sortPos] = drawList[sortPos - 1];
                    sortPos--;
                }
            }
            drawList[sortPos] = sortItem;
            sortItem = null;
            sortIndex++;
        }
        for (int i = 0; i < drawCount; i++) {
            drawList[i].draw(g, GameData.map.getCameraX(), GameData.map.getCameraY());
        }
        String title = stageName;
        // Shows the stage name for 1700 ms after stageShownAt: shown at 10000 ms, it stays until
        // 11700 ms. The banner is centred at y 10 with a 90 by 25 outline.
        if (System.currentTimeMillis() - stageShownAt <= 1700L) {
            g.setFont(GameData.font);
            g.drawImage(stageBanner, GameData.screenWidth - stageBanner.getWidth() >> 1, 10, 0);
            g.setColor(16777215);
            g.drawRect(GameData.screenWidth - stageBanner.getWidth() >> 1, 10, 90, 25);
            GraphicsUtil.drawTextAt(title, GameData.screenWidth - GameData.font.stringWidth(title) >> 1, 14, 20, 16777215, g);
        }
        g.setColor(65535);
    }

    /**
     * Battle wipe drawn on each paint: eight fillSector calls whose fifth argument steps by 45 and
     * whose sixth grows by 9 per frame. When the counter reaches 15, the screen switches to battle
     * loading phase 2 and garbage collection is requested.
     */
    private static void drawBattleTransition(Graphics g) {
        if (transitionFrame < 16) {
            for (int i = 0; i < 8; i++) {
                GraphicsUtil.fillSector(BaseCanvas.screenWidth / 2 - 250, BaseCanvas.screenHeight / 2 + 250, 500, 500, i * 45, (transitionFrame + 1) * 9, true, 0, g);
            }
        } else {
            transitionFrame = 0;
            battleTransition = false;
        }
        if (++transitionFrame == 15) {
            controlMode = 1;
            subState = 0;
            screenState = 5;
            loadPhase = 2;
            System.gc();
            for (int i = 0; i < 8; i++) {
                GraphicsUtil.fillSector(BaseCanvas.screenWidth / 2 - 250, BaseCanvas.screenHeight / 2 + 250, 500, 500, i * 45, (transitionFrame + 1) * 9, true, 0, g);
            }
        }
    }

    public static void startFadeIn() {
        fadeIn = true;
    }

    /**
     * Advances by 2 per paint. Frames 0, 2 … 14 draw sectors, then 16 clears to black and restarts
     * at 0, repeating while fadeIn is set; loadStage clears fadeIn.
     */
    private static void drawFadeIn(Graphics g) {
        if (transitionFrame < 15) {
            for (int i = 0; i < 8; i++) {
                GraphicsUtil.fillSector(BaseCanvas.screenWidth / 2 - 250, BaseCanvas.screenHeight / 2 + 250, 500, 500, i * 45, (transitionFrame + 1) * 9, true, 0, g);
            }
        } else {
            BaseCanvas.fillScreen(g, 0);
            transitionFrame = 0;
        }
        transitionFrame += 2;
    }

    public final void letterboxOn() {
        letterbox = true;
    }

    public final void letterboxOff() {
        letterbox = false;
    }

    /**
     * side 1 slides the portrait in from the left at x -60, and any other side from the right at x
     * 240. Ids 1 to 4 use an animated sprite with the given action, and other ids a still image.
     * Control passes to paint's slide, which returns it at the far edge.
     */
    public final void showPortrait(int portraitId, int side, int action) {
        if (side == 1) {
            portraitX = -60;
            portraitFromRight = false;
        } else {
            portraitX = 240;
            portraitFromRight = true;
        }
        portraitShown = true;
        if (portraitId > 0 && portraitId <= 4) {
            portraitAnimated = true;
            portraitSprite = new Sprite(new StringBuffer("/p").append(portraitId).append(".sprite").toString(),
                    new StringBuffer("/p").append(portraitId).append(".png").toString());
            portraitSprite.setAction(action);
        } else {
            portraitAnimated = false;
            portraitImage = GraphicsUtil.loadImage(new StringBuffer("/p").append(portraitId).append(".png").toString());
        }
        controlMode = 2;
    }

    /**
     * Switches to script file 88 at resumeEntry and keeps the stage entry for
     * returnFromSideScript. That method reloads the stage script at the kept entry and gives the
     * player control.
     */
    public static void runSideScript() {
        savedScriptEntry = scriptEntry;
        script.loadScript(88);
        scriptEntry = resumeEntry;
        script.seekTo((byte) scriptEntry);
        controlMode = 0;
    }

    public final void returnFromSideScript() {
        script.loadScript(stageId);
        scriptEntry = savedScriptEntry;
        script.seekTo((byte) scriptEntry);
        controlMode = 1;
    }

    /**
     * Starts loading stage id. It updates the current map's entries when a map is live and no save
     * is loading, picks a tip with nextRandom (the last tip is always the footer), wraps both to
     * 160 px and enters phase 1.
     */
    public static void loadStage(int id) {
        if (mapActive && !loadingSave) {
            GameData.map.refreshEntries();
        }
        stageId = id;
        fadeIn = false;
        stageName = GameData.stageTable.getChild(stageId).name;
        tipLines = GraphicsUtil.wrapTextByFont(tips[GraphicsUtil.nextRandom(tips.length - 1)], 160, GameData.font);
        tipFooter = GraphicsUtil.wrapTextByFont(tips[tips.length - 1], 160, GameData.font);
        screenState = 5;
        loadPhase = 1;
    }

    /**
     * Stage loading by progress value: 15 loads mapPath + id + .map, 25 empties the NPC and
     * monster lists, 30 rebuilds them from the map's active entries, 55 loads the stage script, 60
     * marks the map active, and 70 applies saved NPC flags.
     */
    private static void loadStageStep() {
        switch (loadProgress) {
            case 15:
                music.stopPlayback();
                GameData.map.mapId = (byte) stageId;
                GameData.map.loadMap(new StringBuffer(String.valueOf(GameData.mapPath)).append(stageId).append(".map").toString());
                return;
            case 25:
                GameData.npcs = new Npc[0];
                GameData.monsters = new Monster[0];
                return;
            case 30: {
                Hotspot[] spots;
                if ((spots = GameData.map.activeEntries) != null) {
                    for (int i = 0; i < spots.length; i++) {
                        // Bit 0x10 marks a monster spot. Bit 2 shifts the fields by one label:
                        // kind, x and y, plus box width and height for monsters.
                        if ((spots[i].kind & 0x10) != 0) {
                            if ((spots[i].kind & 2) != 0) {
                                Integer.parseInt(spots[i].labels[0]);
                                int kind = Integer.parseInt(spots[i].labels[1]);
                                int x = Integer.parseInt(spots[i].labels[2]);
                                int y = Integer.parseInt(spots[i].labels[3]);
                                int width = Integer.parseInt(spots[i].labels[4]);
                                int height = Integer.parseInt(spots[i].labels[5]);
                                spots[i].enabled = true;
                                addMonsterWithBox(spots[i].id, kind, x, y, width, height);
                            } else {
                                int kind = Integer.parseInt(spots[i].labels[0]);
                                int x = Integer.parseInt(spots[i].labels[1]);
                                int y = Integer.parseInt(spots[i].labels[2]);
                                addMonster(spots[i].id, kind, x, y);
                            }
                        } else if ((spots[i].kind & 2) != 0) {
                            int id = Integer.parseInt(spots[i].labels[1]);
                            int kind = Integer.parseInt(spots[i].labels[2]);
                            addNpc(id, kind, Integer.parseInt(spots[i].labels[3]), Integer.parseInt(spots[i].labels[4]),
                                    Integer.parseInt(spots[i].labels[5]), spots[i].id);
                            // NPC kinds above 42, other than 46, have their spot disabled.
                            if (kind > 42 && kind != 46) {
                                spots[i].enabled = false;
                            }
                        } else {
                            int id = Integer.parseInt(spots[i].labels[0]);
                            int kind = Integer.parseInt(spots[i].labels[1]);
                            addNpc(id, kind, Integer.parseInt(spots[i].labels[2]), Integer.parseInt(spots[i].labels[3]),
                                    Integer.parseInt(spots[i].labels[4]), spots[i].id);
                            if (kind > 42 && kind != 46) {
                                spots[i].enabled = false;
                            }
                        }
                    }
                    return;
                }
                break;
            }
            case 55:
                // The stage script is loaded at entry 0 only when mapActive was already set before
                // this load. The camera then resets to the origin, except on stages 8 and 3.
                if (mapActive) {
                    script.loadScript(stageId);
                    scriptEntry = 0;
                    script.seekTo((byte) scriptEntry);
                    if (stageId != 8 && stageId != 3) {
                        GameData.map.setCamera(0, 0);
                        return;
                    }
                }
                break;
            case 60:
                mapActive = true;
                flying = false;
                return;
            case 70:
                // For a restored save, NPC enabled flags are matched by spot id against the lists
                // read in load.
                if (loadingSave) {
                    for (int i = 0; i < GameData.npcs.length; i++) {
                        for (int j = 0; j < savedNpcIds.length; j++) {
                            if (GameData.npcs[i].spotId == savedNpcIds[j]) {
                                GameData.npcs[i].enabled = savedNpcFlags[j];
                            }
                        }
                    }
                }
                mapLoaded = true;
                stripesVisible = true;
                break;
            default:
                break;
        }
    }

    /**
     * Writes the game state in the fixed order load reads back: header, each role, global
     * counters, the first role's three inventory rows, backdrop flag, map extras, slots, party ids
     * and NPC flags. Fields written as bytes or shorts must fit: stage and entries in -128 to 127,
     * positions and stats in -32768 to 32767.
     */
    public static byte[] save(Role[] roles) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(stageId);
            out.writeByte(scriptEntry);
            out.writeByte(resumeEntry);
            out.writeShort(GameData.map.getCameraX());
            out.writeShort(GameData.map.getCameraY());
            out.writeByte(roles.length);
            for (int i = 0; i < roles.length; i++) {
                out.writeByte(roles[i].roleId);
                out.writeShort(roles[i].posX);
                out.writeShort(roles[i].posY);
                out.writeUTF(roles[i].name);
                out.writeByte(roles[i].level);
                out.writeShort(roles[i].hp);
                out.writeShort(roles[i].maxHp);
                out.writeShort(roles[i].mp);
                out.writeShort(roles[i].maxMp);
                out.writeShort(roles[i].attackMin);
                out.writeShort(roles[i].attackMax);
                out.writeShort(roles[i].damageBonus);
                out.writeShort(roles[i].critDamage);
                out.writeShort(roles[i].defense);
                out.writeByte(roles[i].reflectBonusPercent);
                out.writeShort(roles[i].reflectChance);
                out.writeShort(roles[i].blockRate);
                out.writeShort(roles[i].critRate);
                out.writeByte(roles[i].weaponId);
                out.writeByte(roles[i].armorId);
                out.writeByte(roles[i].helmId);
                out.writeByte(roles[i].accessoryId);
                out.writeByte(roles[i].bootsId);
                out.writeInt(roles[i].exp);
                out.writeInt(roles[i].gold);
                out.writeByte(roles[i].reflectPercent);
                out.writeInt(roles[i].nextLevelExp);
                out.writeBoolean(roles[i].leftParty);
                out.writeByte(roles[i].skillIds.length);
                out.writeByte(roles[i].roleSprite.getAction());
                out.writeByte(roles[i].drinkLevel);
                for (int j = 0; j < roles[i].skillIds.length; j++) {
                    out.writeByte(roles[i].skillIds[j]);
                    out.writeByte(roles[i].skillLevels[j]);
                    out.writeByte(roles[i].skillExp[j]);
                }
            }
            out.writeByte(GameData.bonusMode);
            out.writeInt(GameData.prestige);
            out.writeInt(GameData.achievement);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < roles[0].inventory.slotIds[i].length; j++) {
                    out.writeByte(roles[0].inventory.slotIds[i][j]);
                    out.writeByte(roles[0].inventory.counts[i][j]);
                }
            }
            out.writeBoolean(backdropActive);
            out.writeByte(GameData.map.extraCount);
            for (int i = 0; i < GameData.map.extraCount; i++) {
                out.writeInt(GameData.map.extraValuesA[i]);
                out.writeInt(GameData.map.extraValuesB[i]);
                out.writeByte(GameData.map.extraTypes[i]);
            }
            out.writeByte(slotCount);
            for (int i = 0; i < slotCount; i++) {
                out.writeInt(slotValuesA[i]);
                out.writeInt(slotValuesB[i]);
                out.writeByte(slotTypes[i]);
            }
            out.writeByte(GameData.party.length);
            for (int i = 0; i < GameData.party.length; i++) {
                out.writeByte(GameData.party[i].roleId);
            }
            out.writeByte(GameData.npcs.length);
            for (int i = 0; i < GameData.npcs.length; i++) {
                out.writeInt(GameData.npcs[i].spotId);
                out.writeBoolean(GameData.npcs[i].enabled);
            }
            byte[] data = bytes.toByteArray();
            bytes.close();
            return data;
        } catch (Throwable throwable) {
            // rethrow lets any failure leave unchanged without this method declaring checked
            // exceptions.
            throw rethrow(throwable);
        }
    }

    /**
     * Reads the layout written by save, in the same order. skillIds is resized from the stream,
     * but skillLevels and skillExp fill the arrays the Role constructor made. Any failure is
     * logged and leaves the state partly loaded.
     */
    public static void load(byte[] data) {
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        try {
            stageId = in.readByte();
            scriptEntry = in.readByte();
            resumeEntry = in.readByte();
            GameData.map.setCameraX(in.readShort());
            GameData.map.setCameraY(in.readShort());
            GameData.roles = new Role[in.readByte()];
            for (int i = 0; i < GameData.roles.length; i++) {
                // The constructor id i + 1 is replaced by the stored roleId on the next line.
                GameData.roles[i] = new Role(i + 1, 0, 0);
                GameData.roles[i].roleId = in.readByte();
                GameData.roles[i].posX = in.readShort();
                GameData.roles[i].posY = in.readShort();
                GameData.roles[i].name = in.readUTF();
                GameData.roles[i].level = in.readByte();
                GameData.roles[i].hp = in.readShort();
                GameData.roles[i].maxHp = in.readShort();
                GameData.roles[i].mp = in.readShort();
                GameData.roles[i].maxMp = in.readShort();
                GameData.roles[i].attackMin = in.readShort();
                GameData.roles[i].attackMax = in.readShort();
                GameData.roles[i].damageBonus = in.readShort();
                GameData.roles[i].critDamage = in.readShort();
                GameData.roles[i].defense = in.readShort();
                GameData.roles[i].reflectBonusPercent = in.readByte();
                GameData.roles[i].reflectChance = in.readShort();
                GameData.roles[i].blockRate = in.readShort();
                GameData.roles[i].critRate = in.readShort();
                GameData.roles[i].weaponId = in.readByte();
                GameData.roles[i].armorId = in.readByte();
                GameData.roles[i].helmId = in.readByte();
                GameData.roles[i].accessoryId = in.readByte();
                GameData.roles[i].bootsId = in.readByte();
                GameData.roles[i].exp = in.readInt();
                GameData.roles[i].gold = in.readInt();
                GameData.roles[i].reflectPercent = in.readByte();
                GameData.roles[i].nextLevelExp = in.readInt();
                GameData.roles[i].leftParty = in.readBoolean();
                GameData.roles[i].skillIds = new byte[in.readByte()];
                GameData.roles[i].roleSprite.setAction(in.readByte());
                GameData.roles[i].drinkLevel = in.readByte();
                for (int j = 0; j < GameData.roles[i].skillIds.length; j++) {
                    GameData.roles[i].skillIds[j] = in.readByte();
                    GameData.roles[i].skillLevels[j] = in.readByte();
                    GameData.roles[i].skillExp[j] = in.readByte();
                }
            }
            GameData.bonusMode = in.readByte();
            GameData.prestige = in.readInt();
            GameData.achievement = in.readInt();
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < GameData.roles[0].inventory.slotIds[i].length; j++) {
                    GameData.roles[0].inventory.slotIds[i][j] = in.readByte();
                    GameData.roles[0].inventory.counts[i][j] = in.readByte();
                }
            }
            if (in.readBoolean()) {
                startBackdrop();
            }
            GameData.map.extraCount = in.readByte();
            for (int i = 0; i < GameData.map.extraCount; i++) {
                GameData.map.extraValuesA[i] = in.readInt();
                GameData.map.extraValuesB[i] = in.readInt();
                GameData.map.extraTypes[i] = in.readByte();
            }
            slotCount = in.readByte();
            for (int i = 0; i < slotCount; i++) {
                slotValuesA[i] = in.readInt();
                slotValuesB[i] = in.readInt();
                slotTypes[i] = in.readByte();
            }
            // Party entries are references into the roles just loaded, found by id.
            GameData.party = new Role[in.readByte()];
            for (int i = 0; i < GameData.party.length; i++) {
                byte roleId = in.readByte();
                for (int j = 0; j < GameData.roles.length; j++) {
                    if (GameData.roles[j].roleId == roleId) {
                        GameData.party[i] = GameData.roles[j];
                    }
                }
            }
            System.out.println(new StringBuffer("hp:").append(GameData.roles[0].hp).toString());
            for (int i = 0; i < GameData.roles.length; i++) {
                GameData.roles[i].refresh();
            }
            // loadStage only sets up the loading state. The NPC flags read after it are applied
            // later, at loadStageStep step 70.
            loadStage(stageId);
            byte npcTotal;
            savedNpcFlags = new boolean[npcTotal = in.readByte()];
            savedNpcIds = new int[npcTotal];
            for (int i = 0; i < npcTotal; i++) {
                savedNpcIds[i] = in.readInt();
                savedNpcFlags[i] = in.readBoolean();
            }
            GameData.scriptFile = stageId;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * x is the animation's right edge, because the image width is subtracted from it.
     */
    public final void playAnimation(byte imageId, int x, int y, byte frames, byte frameSize, byte delay) {
        animImage = GraphicsUtil.loadImage(new StringBuffer("/ui/shi_").append(imageId).append(".png").toString());
        animX = x - animImage.getWidth();
        animY = y;
        animFrames = frames;
        animFrameSize = frameSize;
        animDelay = delay;
        subState = 17;
        controlMode = 2;
    }

    /**
     * Any nonzero mode sets bonusRate to 30, and mode 0 sets it to 0.
     */
    public static void setBonusMode(byte mode) {
        if (mode == 0) {
            GameData.bonusMode = mode;
            GameData.bonusRate = 0;
            return;
        }
        GameData.bonusMode = mode;
        GameData.bonusRate = 30;
    }

    /**
     * Asks the platform to open GameData.platformUrl, then exits; failures are only logged.
     */
    public static void openDownloadPage() {
        try {
            midlet.platformRequest(GameData.platformUrl);
            midlet.exitGame();
            midlet.destroyApp(true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Stops the music and remembers its track, so the next key press can restart it.
     */
    public final void pause() {
        paused = true;
        music.stopPlayback();
        pausedTrack = (byte) music.currentTrack;
    }

    /**
     * Does nothing while paused. keyPressed clears paused first, so calling this from there
     * replays pausedTrack.
     */
    public final void resumeMusic() {
        if (!paused && music != null) {
            music.playTrack(pausedTrack);
        }
    }

    protected final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Unless fullVersion is set, opens the shop on entry 6 with its count reset, and asks the
     * MIDlet to show that entry's panel. A successful purchase at point 7 sets fullVersion.
     */
    public static void checkLicense() {
        System.out.println("\u6b63\u7248\u9a8c\u8bc1");
        if (!fullVersion) {
            screenState = 12;
            controlMode = 2;
            ShopCatalog catalog = shopCatalog;
            ShopCatalog.selected = 6;
            catalog.counts[ShopCatalog.selected] = 0;
            catalog.subtitle = new StringBuffer(String.valueOf(catalog.counts[ShopCatalog.selected])).append("\u6761").toString();
            catalog.title = new StringBuffer(String.valueOf(catalog.tiers[ShopCatalog.selected])).append("\u6761").toString();
            midlet.showPanel(catalog.itemNames[ShopCatalog.selected], catalog.itemDescriptions[ShopCatalog.selected], catalog.tiers[ShopCatalog.selected]);
        }
    }

    /**
     * Applies the result of purchase points 1 to 8. On success, points 1 to 6 grant money, levels
     * or equipment plus five each of items 14 and 16. Point 7 unlocks the full version or returns
     * to the title. Point 8 grants item 10 and resumes the battle, or clears the battle and
     * returns to the title.
     */
    public final void onPurchase(boolean success, int point) {
        System.out.println(new StringBuffer("success:").append(success).append("point:").append(point).toString());
        purchaseSucceeded = success;
        switch (point) {
            case 1:
                if (purchaseSucceeded) {
                    addMoney(8888);
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    billingMessage = new StringBuffer("\u8ba1\u8d39\u70b9").append(0).append("\u53d1\u9001\u6210\u529f").toString();
                    System.out.println(new StringBuffer("\u91d1\u94b1\u8d2d\u4e70").append(billingMessage).toString());
                    return;
                }
                billingMessage = new StringBuffer("\u8ba1\u8d39\u70b9").append(0).append("\u53d1\u9001\u5931\u8d25").toString();
                return;
            case 2:
                if (purchaseSucceeded) {
                    addLevels(5);
                    for (int i = 0; i < GameData.roles.length; i++) {
                        GameData.roles[i].refresh();
                    }
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    billingMessage = new StringBuffer("\u8ba1\u8d39\u70b9").append(0).append("\u53d1\u9001\u6210\u529f").toString();
                    System.out.println(new StringBuffer("\u88c5\u5907\u8d2d\u4e70").append(billingMessage).toString());
                    return;
                }
                billingMessage = new StringBuffer("\u8ba1\u8d39\u70b9").append(0).append("\u53d1\u9001\u5931\u8d25").toString();
                return;
            case 3:
                if (purchaseSucceeded) {
                    System.out.println("\u8d2d\u4e70\u7b49\u7ea7");
                    addEquipment(31);
                    addEquipment(36);
                    addEquipment(40);
                    addEquipment(44);
                    addEquipment(46);
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    billingMessage = new StringBuffer("\u8ba1\u8d39\u70b9").append(0).append("\u53d1\u9001\u6210\u529f").toString();
                    System.out.println(new StringBuffer("\u8d2d\u4e70\u7b49\u7ea7").append(billingMessage).toString());
                    return;
                }
                billingMessage = new StringBuffer("\u8ba1\u8d39\u70b9").append(0).append("\u53d1\u9001\u5931\u8d25").toString();
                return;
            case 4:
                if (purchaseSucceeded) {
                    addEquipment(29);
                    addEquipment(34);
                    addEquipment(38);
                    addEquipment(42);
                    addEquipment(45);
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    billingMessage = new StringBuffer("\u8ba1\u8d39\u70b9").append(0).append("\u53d1\u9001\u6210\u529f")
                            .toString();
                    System.out.println(new StringBuffer("\u8d2d\u4e70\u7b49\u7ea7").append(billingMessage).toString());
                    return;
                }
                billingMessage = new StringBuffer("\u8ba1\u8d39\u70b9").append(0).append("\u53d1\u9001\u5931\u8d25").toString();
                // A failed point 4 reopens the detail page.
                shopCatalog.gold = 1;
                return;
            case 5:
                if (purchaseSucceeded) {
                    System.out.println("\u8d2d\u4e70\u5927\u793c\u5305");
                    addEquipment(30);
                    addEquipment(33);
                    addEquipment(37);
                    addEquipment(43);
                    addEquipment(45);
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    billingMessage = new StringBuffer("\u8ba1\u8d39\u70b9").append(0).append("\u53d1\u9001\u6210\u529f").toString();
                    return;
                }
                billingMessage = new StringBuffer("\u8ba1\u8d39\u70b9").append(0).append("\u53d1\u9001\u5931\u8d25").toString();
                return;
            case 6:
                if (purchaseSucceeded) {
                    System.out.println("\u8d2d\u4e70\u5386\u7ec3\u503c");
                    addEquipment(32);
                    addEquipment(35);
                    addEquipment(41);
                    addEquipment(44);
                    addEquipment(46);
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(14);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    addItem(16);
                    billingMessage = new StringBuffer("\u8ba1\u8d39\u70b9").append(0).append("\u53d1\u9001\u6210\u529f").toString();
                    return;
                }
                billingMessage = new StringBuffer("\u8ba1\u8d39\u70b9").append(0).append("\u53d1\u9001\u5931\u8d25").toString();
                return;
            case 7:
                if (purchaseSucceeded) {
                    shopCatalog.gold = 0;
                    controlMode = 0;
                    screenState = 6;
                    billingMessage = new StringBuffer("\u8ba1\u8d39\u70b9").append(0).append("\u53d1\u9001\u6210\u529f").toString();
                    fullVersion = true;
                    return;
                }
                mapActive = false;
                battleTransition = false;
                resumeMusic();
                screenState = 8;
                controlMode = 0;
                subState = 0;
                billingMessage = new StringBuffer("\u8ba1\u8d39\u70b9").append(0).append("\u53d1\u9001\u5931\u8d25").toString();
                return;
            case 8:
                if (purchaseSucceeded) {
                    addItem(10);
                    shopCatalog.gold = 0;
                    subState = 1;
                    screenState = 7;
                    // point - 1 is 7 here, the shop entry used from battle.
                    shopCatalog.counts[point - 1] = 0;
                    billingMessage = new StringBuffer("\u8ba1\u8d39\u70b9").append(0).append("\u53d1\u9001\u6210\u529f").toString();
                    return;
                }
                BattleScreen.resultIndex = 0;
                BattleScreen.resultMessage = null;
                GameData.enemies = new Player2[0];
                mapActive = false;
                battleTransition = false;
                transitionFrame = 0;
                resumeMusic();
                screenState = 8;
                controlMode = 0;
                subState = 0;
                billingMessage = new StringBuffer("\u8ba1\u8d39\u70b9").append(0).append("\u53d1\u9001\u5931\u8d25").toString();
                break;
            default:
                break;
        }
    }

    /**
     * The cast to T is unchecked, so the original throwable is thrown unchanged. Because T is
     * inferred at the call site, the caller needs no throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
