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
        game.placeRole(1, x, y, dir);
        sleep(200);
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
