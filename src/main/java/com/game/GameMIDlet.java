/*
 * Entry point for the device's application lifecycle: the constructor keeps the MIDlet and its
 * Display in static fields, and startApp builds one shared GameScreen and makes it current.
 * Pausing and resuming are passed on to that screen. exitGame drops it and ends the application.
 * showPanel swaps the display to a ServiceForm.
 */
package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ServiceForm;

public class GameMIDlet extends MIDlet {
	public GameMIDlet() {
		GameMIDlet.instance = this;
		GameMIDlet.display = Display.getDisplay(this);
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	protected void pauseApp() {
		GameMIDlet.gameCanvas.pause();
	}

	/**
	 * The first call builds and shows the game screen; later calls, such as after a pause, keep
	 * the existing screen and only resume its music.
	 */
	protected void startApp() {
		if (GameMIDlet.gameCanvas == null) {
			GameMIDlet.gameCanvas = new GameScreen(GameMIDlet.instance);
			GameMIDlet.display.setCurrent(GameMIDlet.gameCanvas);
		} else {
			GameMIDlet.gameCanvas.resumeMusic();
		}
	}

	public final void exitGame() {
		try {
			// Clearing the static reference lets the collector run on the next line reclaim the
			// screen.
			GameMIDlet.gameCanvas = null;
			System.gc();
			this.destroyApp(true);
			this.notifyDestroyed();
		} catch (MIDletStateChangeException ex) {
			System.out.println(ex.toString());
		}
	}

	/**
	 * The form gets the fixed codes below, the given message, content and id, and the game screen,
	 * and a ResultCallback is attached before it replaces the game screen on the display.
	 */
	public final void showPanel(String msg, String content, int compileId) {
		ServiceForm serviceForm = new ServiceForm(this, GameMIDlet.gameCanvas, this.providerCode, this.channelCode,
				this.regionCode, this.portalCode, compileId, msg, content, this.phoneNumber);
		serviceForm.setCallback(new ResultCallback());
		GameMIDlet.display.setCurrent(serviceForm);
	}

	private String providerCode = "152";
	private String channelCode = "002";
	private String regionCode = "01";
	private String portalCode = "000";
	private String phoneNumber = "0000-0000000";
	private static Display display;
	private static GameMIDlet instance;
	public static GameScreen gameCanvas;
}
