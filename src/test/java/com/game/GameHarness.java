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
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int KEY_7 = 55;

    static GameScreen game;

    @BeforeClass
    public static void startGame() {
        if (game == null) {
            Headless.main(new String[] {"--appclassloader", "system", "com.game.GameMIDlet"});
            waitFor("the game canvas", () -> GameMIDlet.gameCanvas != null);
            game = GameMIDlet.gameCanvas;
        }
    }

    /** Presses and releases a key, then lets a few frames run. */
    static void press(int... keys) {
        for (int key : keys) {
            game.keyPressed(key);
            sleep(150);
            game.keyReleased(key);
            sleep(150);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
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
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /** Calls a method the host calls (startApp, pauseApp) or one the game keeps to itself. */
    static Object call(Object owner, String name) throws Exception {
        java.lang.reflect.Method m = owner.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(owner);
    }

    /** Whether background music is playing now. */
    static boolean musicPlaying() throws Exception {
        javax.microedition.media.Player player = (javax.microedition.media.Player) field(GameScreen.music, "player");
        return player != null && player.getState() == javax.microedition.media.Player.STARTED;
    }

    /** The title's own state: 0 intro, 1 menu, 2 help, 3 about, 4 settings, 6 exit prompt, 7 publisher page. */
    static int titleState() throws Exception {
        return ((Number) field(field(game, "titleScreen"), "state")).intValue();
    }

    /** From the start to the title menu, sound off. */
    static void toTitleMenu() throws Exception {
        toTitle();
        while (titleState() == 0) {
            press(LEFT_SOFT);
        }
    }

    /** New game from the title menu: the opening runs until the player walks on stage 1. */
    static void newGame() throws Exception {
        toTitleMenu();
        press(FIRE);
        waitFor("the first stage", () -> GameScreen.screenState == 6 && GameData.map.mapId == 1);
        playUntilControl();
    }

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
        while (!(GameScreen.screenState == 6 && GameScreen.controlMode == 1 && GameScreen.subState == 1)) {
            assertTrue("timed out playing the script", System.currentTimeMillis() < end);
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
        for (int i = 0; i < 5 && ((Number) field(GameScreen.uiTheme, "selected")).intValue() != row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The screen shown now: the game canvas or the billing stand-in's form. */
    static javax.microedition.lcdui.Displayable shown() throws Exception {
        return javax.microedition.lcdui.Display.getDisplay(GameScreen.midlet).getCurrent();
    }

    /** Fires a command (Command.OK, Command.BACK) of the form shown now, as its soft key does. */
    static void pressFormCommand(int type) throws Exception {
        javax.microedition.lcdui.Displayable form = shown();
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        java.lang.reflect.Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (java.util.Vector<?>) commands.invoke(form)) {
            if (((javax.microedition.lcdui.Command) c).getCommandType() == type) {
                ((javax.microedition.lcdui.CommandListener) listener.invoke(form))
                        .commandAction((javax.microedition.lcdui.Command) c, form);
                sleep(300);
                return;
            }
        }
        throw new AssertionError("no such command on " + form);
    }

    /** Holds a key down for a while. */
    static void hold(int key, long ms) {
        game.keyPressed(key);
        sleep(ms);
        game.keyReleased(key);
        sleep(150);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
