// Stand-in for the outside start-up code (a publisher splash or platform initialiser, not part of the
// project) that GameScreen runs instead of its own logo when GameData.logoEnabled is false.
// It shows nothing and returns; the game goes on with its own screens.
package com.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class Loader {
    public Loader(MIDlet midlet, Canvas canvas) {
    }

    public void run() {
    }
}
