/*
 * Reacts to a service result by showing the game canvas again and passing it the payment outcome.
 */
package com.game;

import javax.microedition.lcdui.Display;

import unnamed.ServiceCallback;

public final class ResultCallback implements ServiceCallback {

    public final void onResult(boolean paid) {
        Display.getDisplay(GameScreen.midlet).setCurrent(GameMIDlet.gameCanvas);
        // The selected catalog index is passed on one-based.
        GameMIDlet.gameCanvas.onPurchase(paid, ShopCatalog.selected + 1);
    }
}
