package com.game;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless host, as a player starts it, and presses keys on its canvas.
 * Each test class runs in a JVM of its own (see the surefire settings), so each starts a fresh game.
 */
public abstract class GameHarness {
    /**
     * Key codes the canvas receives: soft keys and directions are negative, and KEY_7 is the
     * character '7'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int KEY_7 = 55;

    static GameScreen game;
    static javax.microedition.lcdui.Display display;

    @BeforeClass
    public static void startGame() {
        // This guard keeps a second @BeforeClass in the same JVM from starting another MIDlet.
        if (game == null) {
            Headless.main(new String[] {"--appclassloader", "system", "com.game.GameMIDlet"});
            waitFor("the game canvas", () -> GameMIDlet.gameCanvas != null);
            game = GameMIDlet.gameCanvas;
            display = javax.microedition.lcdui.Display.getDisplay((javax.microedition.midlet.MIDlet) midlet());
        }
    }

    /** Runs an input event on the host's event thread, as the phone delivers keys and taps between paints. */
    static void onUiThread(Runnable event) {
        // callSerially queues the event and returns before it runs, so callers sleep or wait after
        // it.
        display.callSerially(event);
    }

    /**
     * Wraps the reflective read so it can be used where checked exceptions are not allowed.
     */
    static Object midlet() {
        try {
            return field(game, "midlet");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, then lets a few frames run. */
    static void press(int... keys) {
        for (int key : keys) {
            onUiThread(() -> game.keyPressed(key));
            // 150 ms after the press and after the release lets a few frames see each key state.
            sleep(150);
            onUiThread(() -> game.keyReleased(key));
            sleep(150);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Each wait gives up after 20 s, naming what it waited for.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(30);
        }
    }

    /** Logo, sound prompt (sound off), boot loading, title. */
    static void toTitle() {
        waitFor("the sound prompt", () -> GameScreen.screenState == 9);
        press(RIGHT_SOFT);
        waitFor("the title", () -> GameScreen.screenState == 4);
    }

    /** Reads a field the game keeps to itself. */
    static Object field(Object owner, String name) throws Exception {
        // A Class stands for its static fields, whose get takes null as the owner.
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                // getDeclaredField finds no private field of a superclass, so the search climbs
                // the hierarchy.
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /** Calls a method the host calls (startApp, pauseApp) or one the game keeps to itself. */
    static Object call(Object owner, String name) throws Exception {
        // Only methods declared on the object's own class that take no arguments are found.
        java.lang.reflect.Method m = owner.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(owner);
    }

    /** Whether background music is playing now. */
    static boolean musicPlaying() throws Exception {
        javax.microedition.media.Player player = (javax.microedition.media.Player) field(GameScreen.music, "player");
        // A player that exists but is not STARTED counts as silent.
        return player != null && player.getState() == javax.microedition.media.Player.STARTED;
    }

    /** The title's own state: 0 intro, 1 menu, 2 help, 3 about, 4 settings, 6 exit prompt, 7 publisher page. */
    static int titleState() throws Exception {
        return ((Number) field(field(game, "titleScreen"), "state")).intValue();
    }

    /** From the start to the title menu, sound off. */
    static void toTitleMenu() throws Exception {
        toTitle();
        skipTitleIntro();
    }

    /** On the title, skips its intro to the menu. */
    static void skipTitleIntro() throws Exception {
        // The intro may need more than one left soft press.
        while (titleState() == 0) {
            press(LEFT_SOFT);
        }
    }

    /** New game from the start: the opening runs until the player walks on stage 1. */
    static void newGame() throws Exception {
        toTitleMenu();
        newGameFromMenu();
    }

    /** New game from the title menu: the opening runs until the player walks on stage 1. */
    static void newGameFromMenu() {
        press(FIRE);
        waitFor("the first stage", () -> GameScreen.screenState == 6 && GameData.map.mapId == 1);
        playUntilControl();
    }

    /**
     * This is static, so there is one per JVM, that is, one per test class.
     */
    private static boolean newGameStarted;

    /** For classes whose test methods share one game: the first call starts a new game, later calls do nothing. */
    static void newGameOnce() throws Exception {
        if (!newGameStarted) {
            newGame();
            newGameStarted = true;
        }
    }

    /** Presses OK through dialogs and messages until the player has control again. */
    static void playUntilControl() {
        long end = System.currentTimeMillis() + 30000;
        // Control means all three: the map screen, player control mode 1, and no dialog (subState
        // 1).
        while (!(GameScreen.screenState == 6 && GameScreen.controlMode == 1 && GameScreen.subState == 1)) {
            assertTrue("timed out playing the script", System.currentTimeMillis() < end);
            // Presses only where OK advances (controlMode 2, subStates 2 and 6); otherwise it
            // waits, so no press lands on the map.
            if (GameScreen.controlMode == 2 || GameScreen.subState == 2 || GameScreen.subState == 6) {
                press(FIRE);
            } else {
                sleep(60);
            }
        }
    }

    /** Puts the hero on the map at x,y facing dir (1 up, 2 down, 3 left, 4 right), as a script does. */
    static void placeHero(int x, int y, int dir) {
        try {
            // the field keeps turning the hero to GameScreen.direction (idle values 2 up, 0 down, 4 left, 6 right)
            java.lang.reflect.Field idle = GameScreen.class.getDeclaredField("direction");
            idle.setAccessible(true);
            // Maps dir 1 to 4 onto the idle values; index 0 is unused.
            idle.setInt(null, new int[] {0, 2, 0, 4, 6}[dir]);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        game.placeRole(1, x, y, dir);
        sleep(200);
    }

    /** Opens the field menu (left soft) and its page at a row: 0 status, 1 items, 2 skills, 3 equipment, 4 system. */
    static void openMenuPage(int row) throws Exception {
        press(LEFT_SOFT);
        assertTrue("the field menu is open", GameScreen.subState == 3);
        if ((Boolean) field(GameScreen.uiTheme, "opened")) {
            press(RIGHT_SOFT); // it reopens on the page left last: back to the list
        }
        // At most 5 presses, one per page row.
        for (int i = 0; i < 5 && ((Number) field(GameScreen.uiTheme, "selected")).intValue() != row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The screen shown now: the game canvas or the billing stand-in's form. */
    static javax.microedition.lcdui.Displayable shown() {
        return javax.microedition.lcdui.Display.getDisplay(GameScreen.midlet).getCurrent();
    }

    /** Fires a command (Command.OK, Command.BACK) of the form shown now, as its soft key does. */
    static void pressFormCommand(int type) throws Exception {
        javax.microedition.lcdui.Displayable form = shown();
        // Displayable has no public getter for its commands or listener, so both are read by
        // reflection.
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        java.lang.reflect.Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (java.util.Vector<?>) commands.invoke(form)) {
            if (((javax.microedition.lcdui.Command) c).getCommandType() == type) {
                ((javax.microedition.lcdui.CommandListener) listener.invoke(form))
                        .commandAction((javax.microedition.lcdui.Command) c, form);
                // Gives the screen change made by the listener time to show.
                sleep(300);
                return;
            }
        }
        throw new AssertionError("no such command on " + form);
    }

    /** Through stage 1's north edge to stage 2. */
    static void walkToStageTwo() {
        placeHero(294, 60, 1);
        hold(UP, 600);
        waitFor("stage 2", () -> GameScreen.screenState == 6 && GameData.map.mapId == 2);
    }

    /** Opens stage 1's chest: 3x 米酒, 竹叶青, 布衣, 1000两, once. */
    static void openChest() {
        placeHero(258, 330, 4);
        press(FIRE);
        playUntilControl();
    }

    /** 老黑 joins: addRole, then 一起走 puts him in the party. */
    static void heiJoins() {
        placeHero(200, 248, 1);
        press(FIRE);
        playUntilControl();
    }

    /** New game, north to stage 2, north again to the guard: his bubble, then the licence check's SMS form. */
    static void toLicenceCheck() throws Exception {
        newGame();
        walkToStageTwo();
        playUntilControl();
        placeHero(160, 40, 1);
        hold(UP, 600);
        // Up to 20 OKs through the guard's bubble until the form shows.
        for (int i = 0; i < 20 && !(shown() instanceof unnamed.ServiceForm); i++) {
            press(FIRE);
        }
        waitFor("the licence form", () -> shown() instanceof unnamed.ServiceForm);
    }

    /** Runs these script bytes (section table first) from section 0 on the game loop, as a loaded script runs. */
    static void runScript(byte[] bytes) throws Exception {
        // Swaps the bytes inside the runner the game already holds, so they run on the game loop.
        ScriptRunner runner = (ScriptRunner) field(GameScreen.class, "script");
        java.lang.reflect.Field code = ScriptRunner.class.getDeclaredField("script");
        code.setAccessible(true);
        code.set(runner, bytes);
        runner.seekTo((byte) 0);
        // controlMode 0 is not player control (1), so playUntilControl waits for the script to
        // end.
        GameScreen.controlMode = 0;
    }

    /** Draws the canvas once into a 240x320 image, as the phone does: a page that cannot be drawn fails here. */
    static javax.microedition.lcdui.Image draw() throws Exception {
        // 240x320 is the frame size that the tests' pixel checks assume.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        java.lang.reflect.Method paint = GameScreen.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        paint.invoke(game, image.getGraphics());
        return image;
    }

    /** Talks to the NPC above x,y (the hero faces up) and picks a row of the menu that ends the NPC's first bubble. */
    static void talkAndPick(int x, int y, int row) {
        placeHero(x, y, 1);
        // Up to 20 OKs through the first bubble; subState 10 is the NPC's menu.
        for (int i = 0; i < 20 && GameScreen.subState != 10; i++) {
            press(FIRE);
        }
        assertTrue("the NPC's menu", GameScreen.subState == 10);
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Makes every roll of GraphicsUtil's random give this value: nextRandom(n) == roll % n, chance(p) == roll % 100 < p. */
    static void fixRolls(int roll) throws Exception {
        java.lang.reflect.Field r = GraphicsUtil.class.getDeclaredField("r");
        r.setAccessible(true);
        // Only nextInt() is overridden; other Random methods still give real random values.
        r.set(null, new java.util.Random() {
            @Override
            public int nextInt() {
                return roll;
            }
        });
    }

    /** On the next hero turn of a battle, opens the command ring and picks 0 attack, 1 skill, 2 item, 3 defend, 4 drink, 5 shop. */
    static void battleCommand(int command) throws Exception {
        // Waits for the hero's turn first, so no press lands in the enemy's turn.
        waitFor("a hero's turn", () -> GameScreen.screenState == 7 && BattleScreen.state == 2);
        press(FIRE);
        // At most 6 DOWN presses, one per command, with menuIndex read after each.
        for (int i = 0; i < 6 && ((Number) field(field(game, "battleScreen"), "menuIndex")).intValue() != command; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Holds a key down for a while. */
    static void hold(int key, long ms) {
        onUiThread(() -> game.keyPressed(key));
        sleep(ms);
        onUiThread(() -> game.keyReleased(key));
        sleep(150);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interruption is rethrown unchecked, so callers inside lambdas need not declare
            // it.
            throw new RuntimeException(e);
        }
    }
}
