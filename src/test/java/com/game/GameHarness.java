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

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
