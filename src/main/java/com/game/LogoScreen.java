/*
 * Draws the intro logo and moves the static GameScreen.screenState forward, with frameCounter
 * timing each state across render calls. States 1 and 2 draw a white screen with the logo centred.
 * State 2 then advances to the next state. State 1 and state 3 end by running GameData.initGame
 * and setting state 9. start jumps straight to that same ending.
 */
package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen {

    private Image logoImage;
    private int screenWidth;
    private int screenHeight;
    private int frameCounter;
    private boolean introDone = false;

    public LogoScreen() {
        logoImage = GraphicsUtil.loadImage("/logo.png");
        System.currentTimeMillis();
        screenWidth = GameData.screenWidth;
        screenHeight = GameData.screenHeight;
    }

    /**
     * The branch is chosen by the value passed in, but transitions write GameScreen.screenState;
     * any other value draws nothing and leaves the counter unchanged.
     */
    public final void render(Graphics g, int screenState) {
        switch (screenState) {
            case 3:
                // wait 60 frames, then leave the intro
                frameCounter++;
                // Nothing is drawn here; from 0, the 60th call resets the counter and leaves
                // through finish.
                if (frameCounter >= 60) {
                    frameCounter = 0;
                    finish();
                }
                break;
            case 2:
                // show the logo for 30 frames, then advance to the next state
                frameCounter++;
                // The counter is incremented before the test, so from 0 the logo is drawn on 29
                // calls and the 30th call advances instead of drawing.
                if (frameCounter < 30) {
                    BaseCanvas.fillScreen(g, 0xFFFFFF);
                    g.drawImage(logoImage, GameData.screenWidth / 2, GameData.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    frameCounter = 0;
                    GameScreen.screenState++;
                }
                break;
            case 1:
                // show the logo for 30 frames, then jump to state 9
                frameCounter++;
                if (frameCounter < 30) {
                    BaseCanvas.fillScreen(g, 0xFFFFFF);
                    g.drawImage(logoImage, GameData.screenWidth / 2, GameData.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    frameCounter = 0;
                    introDone = true;
                    GameData.initGame();
                    GameScreen.screenState = 9;
                }
                break;
        }
    }

    public final void start() {
        finish();
    }

    /**
     * In state 3, introDone stops initGame from running a second time. In any other state,
     * initialisation always runs and the counter is reset.
     */
    private void finish() {
        if (GameScreen.screenState == 3) {
            if (!introDone) {
                introDone = true;
                GameData.initGame();
                GameScreen.screenState = 9;
            }
        } else {
            frameCounter = 0;
            introDone = true;
            GameData.initGame();
            GameScreen.screenState = 9;
        }
    }
}
