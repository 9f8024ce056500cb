/*
 * Plain holder grouping a text string, an image and a byte-sized timer.
 */
package com.game;

import javax.microedition.lcdui.Image;

public final class TextPage {

    public byte timer;
    public String text;
    public Image image;

}
