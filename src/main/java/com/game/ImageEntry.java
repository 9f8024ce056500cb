package com.game;

import javax.microedition.lcdui.Image;

public final class ImageEntry {

    public byte kind;
    public String path;
    public Image image;

}
