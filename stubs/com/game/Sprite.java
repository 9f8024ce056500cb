// Stand-in for the outside sprite-animation runtime that the game was built with (not part of the
// project). Written from the game's own calls alone; it has only the members the game calls.
//
// The .sprite file is plain ASCII text in this stand-in's own format:
//   numbers separated by spaces or line breaks; '#' starts a comment that runs to the end of the line;
//   the first two numbers are the width and height of one frame in pixels;
//   each further number is the frame count of action 0, 1, 2, ... in that order.
//   Example:  "# hero\n24 32\n4 4 4 4\n"  (four actions of four 24x32 frames each)
// The .png is a sheet of such cells: row a holds the frames of action a, from left to right
// (a cell that lies outside the sheet is cut to the sheet, or not drawn).
// The position is the bottom centre of the frame.
// A played action steps through frames 0..lastFrame, then once more to lastFrame + 1 (finished; the
// last frame is still drawn there), and the step after that wraps to frame 0.
package com.game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public boolean visible = true;
    public int lastFrame;
    private Image image;
    private int[] frameCounts;
    private int width;
    private int height;
    private int action;
    private int frame;
    private int x;
    private int y;
    private int transform;

    public Sprite(String spritePath, String pngPath) {
        try {
            this.image = Image.createImage(pngPath);
            InputStream in = this.getClass().getResourceAsStream(spritePath);
            int[] numbers = new int[16];
            int count = 0;
            int value = -1;
            boolean comment = false;
            while (true) {
                int c = in.read();
                if (!comment && c >= '0' && c <= '9') {
                    value = (value < 0 ? 0 : value * 10) + (c - '0');
                    continue;
                }
                if (value >= 0) {
                    if (count == numbers.length) {
                        int[] more = new int[count * 2];
                        System.arraycopy(numbers, 0, more, 0, count);
                        numbers = more;
                    }
                    numbers[count++] = value;
                    value = -1;
                }
                if (c == -1) {
                    break;
                }
                if (c == '#') {
                    comment = true;
                } else if (c == '\n') {
                    comment = false;
                }
            }
            in.close();
            this.width = numbers[0];
            this.height = numbers[1];
            this.frameCounts = new int[count - 2];
            System.arraycopy(numbers, 2, this.frameCounts, 0, count - 2);
        } catch (Exception e) {
            throw new RuntimeException("cannot load " + spritePath + " / " + pngPath + ": " + e);
        }
        this.lastFrame = this.frameCounts[0] - 1;
    }

    // shares the image and the frame table; has its own action, frame and position
    public Sprite(Sprite other) {
        this.image = other.image;
        this.frameCounts = other.frameCounts;
        this.width = other.width;
        this.height = other.height;
        this.lastFrame = this.frameCounts[0] - 1;
    }

    public void setAction(int action) {
        if (action != this.action) {
            this.action = action;
            this.frame = 0;
        }
        this.lastFrame = this.frameCounts[action] - 1;
    }

    public int getAction() {
        return this.action;
    }

    public int getActionCount() {
        return this.frameCounts.length;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrame() {
        return this.frame;
    }

    public int getFrameCount() {
        return this.frameCounts[this.action];
    }

    public void nextFrame() {
        if (this.frame > this.lastFrame) {
            this.frame = 0;
        } else {
            ++this.frame;
        }
    }

    public boolean isFinished() {
        return this.frame == this.lastFrame + 1;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    // a Sprite transform (2 = mirrored) used when drawing
    public void setPhase(int transform) {
        this.transform = transform;
    }

    public void paint(Graphics g, int x, int y) {
        this.setPosition(x, y);
        this.paint(g);
    }

    public void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        int f = this.frame > this.lastFrame ? this.lastFrame : this.frame;
        int sx = f * this.width;
        int sy = this.action * this.height;
        int w = Math.min(this.width, this.image.getWidth() - sx);
        int h = Math.min(this.height, this.image.getHeight() - sy);
        if (w > 0 && h > 0) {
            g.drawRegion(this.image, sx, sy, w, h, this.transform, this.x, this.y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public void release() {
        this.image = null;
        this.frameCounts = null;
    }
}
