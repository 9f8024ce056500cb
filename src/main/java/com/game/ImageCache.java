/*
 * Caches images by folder and file name in a singleton created on first use. Three parallel
 * vectors share folder indexes: folderNames holds the names, and fileNames and images each hold
 * one inner vector per folder whose entries line up index for index. loadImage returns a cached
 * image or loads "/folder/fileName" and stores it; clear empties everything.
 */
package com.game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    private static ImageCache sInstance;
    private Vector folderNames;    // Vector<String>
    private Vector fileNames;      // Vector<Vector<String>>
    private Vector images;         // Vector<Vector<Image>>

    private ImageCache() {
        this.images = new Vector();
        this.fileNames = new Vector();
        this.folderNames = new Vector();
    }

    public static ImageCache getInstance() {
        if (sInstance == null) {
            sInstance = new ImageCache();
        }

        return sInstance;
    }

    /**
     * Both names are matched ignoring case, so "UI" and "ui" share one entry, but only the first
     * spelling is used to build a resource path.
     */
    public final Image loadImage(String folder, String fileName) {
        // first level - folder
        int folderIndex = -1;
        for (int i = 0, size = this.folderNames.size(); i < size; ++i) {
            if (((String) this.folderNames.elementAt(i)).equalsIgnoreCase(folder)) {
                folderIndex = i;
                break;
            }
        }
        if (folderIndex == -1) {
            // first level item doesn't exist, add a new one
            this.folderNames.addElement(folder);
            this.fileNames.addElement(new Vector());
            this.images.addElement(new Vector());
            // it has to exist now
            folderIndex = this.folderNames.size() - 1;
        }
        // 2nd level - images in corresponding folder
        Vector imagesInFolder = (Vector) this.images.elementAt(folderIndex);
        Vector filesInFolder = (Vector) this.fileNames.elementAt(folderIndex);
        Image image = null;
        for (int i = 0, size = imagesInFolder.size(); i < size; ++i) {
            if (((String) filesInFolder.elementAt(i)).equalsIgnoreCase(fileName)) {
                return (Image) imagesInFolder.elementAt(i);
            }
        }
        // if not found, load and add a new one
        try {
            image = Image.createImage("/" + folder + "/" + fileName);
            imagesInFolder.addElement(image);
            filesInFolder.addElement(fileName);
            return image;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Drops every cached reference; getInstance still returns the same instance afterwards.
     */
    public final void clear() {
        this.images.removeAllElements();
        this.fileNames.removeAllElements();
        this.folderNames.removeAllElements();
    }
}
