/*
 * Shows speech bubbles, a centred text box, a black-screen typed message and a full-screen text
 * page. showBubble or startTyping wraps the text into the shared static lines array and switches
 * GameScreen's state. The paint methods run once per frame and reveal one more character on each
 * call, which moves count, sentenceIndex and lineIndex forward. The key handlers read that same
 * state to hurry the typing, turn to the next pair of lines, or close the dialog through
 * clearBubble or hideOverlay. Text is shown two wrapped lines at a time: lineIndex is the first
 * line of the pair, sentenceIndex (0 or 1) says which line is typing, and count is how many of its
 * characters are shown.
 */
package com.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {
    private Font font;
    private Image pointerImage;
    private Image shortBubble, tallBubble;
    /**
     * Scratch pixel buffer for the bubble background; showBubble allocates it and drops it once
     * both bubble images are built.
     */
    private int[] rgb;
    /**
     * Scratch pixel buffer for the overlay background, set to null again as soon as overlayImage
     * is built.
     */
    private static int[] overlayRgb;
    /**
     * textX is the bubble's left edge on screen, and text is drawn 2 px inside it; x and y are the
     * screen position of the pointer tip, 60 px above the speaker.
     */
    private int bubbleWidth = 170, bubbleHeight = 80, textX = 40, x = 0, y = 0;
    /**
     * Shared by every instance; null means no text is wrapped yet, and showBubble and startTyping
     * only wrap new text while it is null.
     */
    private static String[] lines;
    /**
     * wordWrapWidth sets the overlay width; count is how many characters of the typing line are
     * visible.
     */
    private int wordWrapWidth = 15, sentenceIndex = 0, lineIndex = 0, count = 0;
    private String name;
    private boolean done;
    /**
     * Each highlight start and end is stored 2 past a character index, so painting subtracts 1 to
     * get substring bounds and 3 to get the column where the marker stood.
     */
    private int highlightColor, charWidth, lineHeight, highlightStart, highlightEnd, highlightStart2, highlightEnd2, visibleLength;
    private Image bubble, headImage;
    private Sprite sprite;
    /**
     * highlight applies to the first line of the pair and highlight2 to the second.
     */
    private boolean hasSprite, highlight, highlight2 = false;
    /**
     * When set, paintOverlay draws the black-screen typed message instead of the centred box.
     */
    private boolean typing;
    /**
     * Camera offsets taken at showBubble time turn map positions into screen positions.
     */
    private int cameraX, cameraY;

    public DialogBox() {
        GameData.font.getHeight();
        GraphicsUtil.loadImage("/ui/u7.png");
        GraphicsUtil.loadImage("/ui/u8.png");
        this.font = GameData.font;
    }

    /**
     * type 0 means id is a 1-based role index, and any other type looks for an NPC or monster
     * whose spotId equals id; headId 1 to 3 picks an animated portrait shown in frame pose, above
     * 3 a still image, and 0 no portrait.
     */
    public final void showBubble(byte type, int id, int headId, byte pose, String name, String bubbleContent) {
        int i = 0;
        // One buffer of width × 70 serves both images, because the 50-high image reads only its
        // first width × 50 entries; the fill has a non-opaque alpha byte and createRGBImage
        // processes alpha, so the bubble shows the scene behind it.
        this.rgb = new int[this.bubbleWidth * 70];
        while (i < this.rgb.length) {
            this.rgb[i] = 0xAA1C1C1C;
            i++;
        }
        this.shortBubble = Image.createRGBImage(this.rgb, this.bubbleWidth, 50, true);
        this.tallBubble = Image.createRGBImage(this.rgb, this.bubbleWidth, 70, true);
        this.rgb = null;

        this.highlightColor = 0xffffff;
        // Width of one sample glyph; highlight runs are placed at character index × charWidth,
        // which assumes every glyph has this width.
        this.charWidth = this.font.stringWidth("\u6811");
        this.lineHeight = this.font.getHeight();

        // Text that is already wrapped is reused and not wrapped again.
        if (lines == null) {
            lines = GraphicsUtil.wrapTextByFont(bubbleContent, this.bubbleWidth - 15, this.font);
        }

        // bubble pointer position
        this.cameraX = GameData.map.getCameraX();
        this.cameraY = GameData.map.getCameraY();
        this.name = name;
        if (type != 0) {
            // One loop walks both arrays up to the longer length; at each index the NPC is tested
            // before the monster and the first match wins. If nothing matches, x and y keep the
            // values from the previous bubble.
            int m = GameData.npcs.length > GameData.monsters.length ? GameData.npcs.length : GameData.monsters.length;
            for (int j = 0; j < m; ++j) {
                if (j < GameData.npcs.length && GameData.npcs[j].spotId == id) {
                    this.x = GameData.npcs[j].posX - this.cameraX;
                    this.y = GameData.npcs[j].posY - this.cameraY - 60;
                    break;
                }
                if (j >= GameData.monsters.length || GameData.monsters[j].spotId != id) {
                    continue;
                }
                this.x = GameData.monsters[j].posX - this.cameraX;
                this.y = GameData.monsters[j].posY - this.cameraY - 60;
                break;
            }
        } else {
            this.x = GameData.roles[id - 1].posX - this.cameraX;
            this.y = GameData.roles[id - 1].posY - this.cameraY - 60;
        }


        // First guess at the bubble's left edge from the pointer x: at most 70 gives 5, at least
        // 170 gives 60, otherwise 40.
        if (this.x <= 70) {
            this.textX = 5;
        } else if (this.x >= 170) {
            this.textX = 60;
        } else {
            this.textX = 40;
        }

        this.pointerImage = GraphicsUtil.loadImage("/123.png");
        if (headId > 0 && headId <= 3) {
            this.hasSprite = true; // animated portrait
            this.sprite = new Sprite("/p" + headId + ".sprite", "/p" + headId + ".png");
            this.sprite.setFrame(pose);
        } else if (headId != 0) {
            this.hasSprite = false;
            if (headId > 3) { // draw the head directly from an image
                this.headImage = GraphicsUtil.loadImage("/p" + headId + ".png");
            }
        } else {
            this.hasSprite = false;
            this.headImage = null;
        }

        // One wrapped line gets the 50-high bubble; more lines get the 70-high one, which holds
        // the name and two text lines.
        if (lines.length == 1) {
            this.bubble = this.shortBubble;
            this.bubbleHeight = 50;
        } else {
            this.bubble = this.tallBubble;
            this.bubbleHeight = 70;
        }

        // Keeps the pointer under the bubble; for example x = 250 first gives textX 60, and 250 >
        // 60 + 170, so the bubble is right-aligned at screenWidth − 180 with a 10 px margin; a
        // speaker at or left of the left edge moves it to 5.
        if (this.x > this.textX + this.bubbleWidth) {
            this.textX = GameData.screenWidth - this.bubbleWidth - 10;
        } else if (this.x <= this.textX) {
            this.textX = 5;
        }
        // clearBubble puts these two GameScreen values back to 0 and 1.
        GameScreen.controlMode = 2;
        GameScreen.subState = 2;
    }

    /**
     * Draws one frame and then advances the typing by one character, so typing speed follows the
     * frame rate; this needs showBubble first, since it uses lines, bubble and pointerImage.
     */
    public final void paintBubble(Graphics g) {
        g.setFont(this.font);
        // The portrait goes on the side away from the speaker, on the bottom edge of the screen: a
        // speaker in the right half puts it at the left, otherwise at the right.
        if (this.x > GameData.screenWidth / 2) {
            if (this.hasSprite) {
                this.sprite.paint(g, 50, GameData.screenHeight);
            } else if (this.headImage != null) {
                g.drawImage(this.headImage, 0, GameData.screenHeight - this.headImage.getHeight(), 0);
            }
        } else if (this.hasSprite) {
            this.sprite.paint(g, GameData.screenWidth - this.sprite.getWidth() + 45, GameData.screenHeight);
        } else if (this.headImage != null) {
            g.drawImage(this.headImage, GameData.screenWidth - this.headImage.getWidth(), GameData.screenHeight - this.headImage.getHeight(), 0);
        }
        int textYPosition;
        // The bubble sits above the pointer when it fits under the top of the screen; otherwise
        // its top is placed at y + 28, below the pointer.
        if (this.y - this.bubbleHeight >= 0) {
            // bubble above the speaker
            g.drawRegion(this.pointerImage, 0, 0, this.pointerImage.getWidth(), this.pointerImage.getHeight(), 6, this.x, this.y, 0);
            g.drawImage(this.bubble, this.textX, this.y - this.bubbleHeight, 0);
            g.setColor(0xffffff);
            // The outline is drawn line by line; the bottom edge leaves a gap from x to x + 8
            // where the two pointer lines meet it.
            g.drawLine(this.textX, this.y - this.bubbleHeight, this.bubble.getWidth() + this.textX, this.y - this.bubbleHeight);
            g.drawLine(this.textX, this.y - this.bubbleHeight + this.bubble.getHeight(), this.x - 1, this.y - this.bubbleHeight + this.bubble.getHeight());
            g.drawLine(this.x + 8, this.y - this.bubbleHeight + this.bubble.getHeight(), this.textX + this.bubble.getWidth(), this.y - this.bubbleHeight + this.bubble.getHeight());
            g.drawLine(this.textX + this.bubble.getWidth(), this.y - this.bubbleHeight, this.textX + this.bubble.getWidth(), this.y);
            g.drawLine(this.textX, this.y - this.bubbleHeight, this.textX, this.y);
            g.drawLine(this.x, this.y, this.x, this.y + 14);
            g.drawLine(this.x, this.y + 14, this.x + 8, this.y);
            // Puts the name 5 px below the bubble top at y − bubbleHeight; in the lower case 30
            // puts it 2 px below the top at y + 28.
            textYPosition = -this.bubbleHeight + 5;
        } else {
            // bubble below the speaker
            g.drawRegion(this.pointerImage, 0, 0, this.pointerImage.getWidth(), this.pointerImage.getHeight(), 4, this.x, this.y + 4, 0);
            g.drawImage(this.bubble, this.textX, this.y + 28, 0);
            g.setColor(0xFFFFFF);
            g.drawLine(this.textX, this.y + 28 + this.bubble.getHeight(), this.bubble.getWidth() + this.textX, this.y + 28 + this.bubble.getHeight());
            g.drawLine(this.textX + this.bubble.getWidth(), this.y + 28, this.textX + this.bubble.getWidth(), this.y + 28 + this.bubble.getHeight());
            g.drawLine(this.textX, this.y + 28, this.x - 1, this.y + 28);
            g.drawLine(this.x + 8, this.y + 28, this.textX + this.bubble.getWidth(), this.y + 28);
            g.drawLine(this.textX, this.y + 28, this.textX, this.y + 28 + this.bubble.getHeight());
            g.drawLine(this.x, this.y + 14, this.x, this.y + 28);
            g.drawLine(this.x + 1, this.y + 15, this.x + 8, this.y + 28);
            textYPosition = 30;
        }
        // Anchor 20 is TOP|LEFT; the message sits 20 px below the name, and the second line a
        // further lineHeight lower.
        GraphicsUtil.drawTextAt(name, this.textX + 2, this.y + textYPosition, 20, 0xFCB747, g);

        // Only the first line is typing, so just its first count characters are drawn.
        if (this.sentenceIndex == 0) {
            if (this.highlight) {
                // A highlighted line is drawn in three runs: white text before the marker, the
                // highlight run starting in the marker's column (the 'R' and its digit are never
                // drawn), then the white rest; while the run is still typing it is cut at count.
                GraphicsUtil.drawTextAt(lines[this.lineIndex].substring(0, this.highlightStart - 3), this.textX + 2, this.y + textYPosition + 20, 20, 0xFFFFFF, g);
                if (this.count >= this.highlightStart - 1 && this.count <= this.highlightEnd - 1) {
                    GraphicsUtil.drawTextAt(lines[this.lineIndex].substring(this.highlightStart - 1, this.count), this.textX + 2 + (this.highlightStart - 3) * this.charWidth, this.y + textYPosition + 20, 20, this.highlightColor, g);
                } else {
                    GraphicsUtil.drawTextAt(lines[this.lineIndex].substring(this.highlightStart - 1, this.highlightEnd - 1), this.textX + 2 + (this.highlightStart - 3) * this.charWidth, this.y + textYPosition + 20, 20, this.highlightColor, g);
                }
                if (this.highlightEnd < this.count) {
                    GraphicsUtil.drawTextAt(lines[this.lineIndex].substring(this.highlightEnd - 1, this.count), this.textX + 2 + (this.highlightEnd - 3) * this.charWidth, this.y + textYPosition + 20, 20, 0xFFFFFF, g);
                }
            } else {
                GraphicsUtil.drawTextAt(lines[this.lineIndex].substring(0, this.count), this.textX + 2, this.y + textYPosition + 20, 20, 0xFFFFFF, g);
            }
        } else {
            // The second line is typing, so the first line is drawn whole and the second up to
            // count.
            if (this.highlight) {
                // sentenceIndex is non-zero in this branch, so this is the full length of the
                // first line.
                this.visibleLength = this.sentenceIndex == 0 ? count : lines[lineIndex].length();
                GraphicsUtil.drawTextAt(lines[this.lineIndex].substring(0, this.highlightStart - 3), this.textX + 2, this.y + textYPosition + 20, 20, 0xFFFFFF, g);
                if (this.visibleLength >= this.highlightStart - 1 && this.visibleLength <= this.highlightEnd - 1) {
                    GraphicsUtil.drawTextAt(lines[this.lineIndex].substring(this.highlightStart - 1, this.visibleLength), this.textX + 2 + (this.highlightStart - 3) * this.charWidth, this.y + textYPosition + 20, 20, this.highlightColor, g);
                } else {
                    GraphicsUtil.drawTextAt(lines[this.lineIndex].substring(this.highlightStart - 1, this.highlightEnd - 1), this.textX + 2 + (this.highlightStart - 3) * this.charWidth, this.y + textYPosition + 20, 20, this.highlightColor, g);
                }
                if (this.highlightEnd < this.visibleLength) {
                    GraphicsUtil.drawTextAt(lines[this.lineIndex].substring(this.highlightEnd - 1, this.visibleLength), this.textX + 2 + (this.highlightEnd - 3) * this.charWidth, this.y + textYPosition + 20, 20, 0xFFFFFF, g);
                }
            } else {
                GraphicsUtil.drawTextAt(lines[this.lineIndex], this.textX + 2, this.y + textYPosition + 20, 20, 0xFFFFFF, g);
            }

            if (this.highlight2) {
                GraphicsUtil.drawTextAt(lines[this.lineIndex + 1].substring(0, this.highlightStart2 - 3), this.textX + 2, this.y + textYPosition + 20 + this.lineHeight, 20, 0xFFFFFF, g);
                if (this.count >= this.highlightStart2 - 1 && this.count <= this.highlightEnd2 - 1) {
                    GraphicsUtil.drawTextAt(lines[this.lineIndex + 1].substring(this.highlightStart2 - 1, this.count), this.textX + (this.highlightStart2 - 3) * this.charWidth, this.y + textYPosition + 20 + this.lineHeight, 20, this.highlightColor, g);
                } else {
                    GraphicsUtil.drawTextAt(lines[this.lineIndex + 1].substring(this.highlightStart2 - 1, this.highlightEnd2 - 1), this.textX + (this.highlightStart2 - 3) * this.charWidth, this.y + textYPosition + 20 + this.lineHeight, 20, this.highlightColor, g);
                }
                if (this.highlightEnd2 < this.count) {
                    GraphicsUtil.drawTextAt(lines[this.lineIndex + 1].substring(this.highlightEnd2 - 1, this.count), this.textX + (this.highlightEnd2 - 3) * this.charWidth, this.y + textYPosition + 20 + this.lineHeight, 20, 0xFFFFFF, g);
                }
            } else {
                GraphicsUtil.drawTextAt(lines[this.lineIndex + 1].substring(0, this.count), this.textX + 2, this.y + textYPosition + 20 + this.lineHeight, 20, 0xFFFFFF, g);
            }
        }

        // Reveals one more character until count reaches the length of the line being typed.
        if (this.count <= lines[this.lineIndex + this.sentenceIndex].length() - 1) {
            this.count++;
            // "R" followed by a digit marks a highlighted run of that many characters
            if (this.sentenceIndex == 0 && lines[this.lineIndex].substring(this.count - 1, this.count).equals("R")) {
                this.highlightColor = 16728128;
                this.highlight = true;
                this.highlightStart = this.count + 2;
                this.highlightEnd = this.count + Integer.parseInt(lines[this.lineIndex].substring(this.count, this.count + 1)) + 2;
                ++this.count;
            }
            // Same marker parsing for the second line of the pair, kept in the highlight2 fields.
            if (this.sentenceIndex == 1 && lines[this.lineIndex + 1].substring(this.count - 1, this.count).equals("R")) {
                this.highlightColor = 16728128;
                this.highlight2 = true;
                this.highlightStart2 = this.count + 2;
                this.highlightEnd2 = this.count + Integer.parseInt(lines[this.lineIndex + 1].substring(this.count, this.count + 1)) + 2;
                ++this.count;
            }
            return;
        }
        // With the line complete, the first line of a pair hands over to the second if one exists;
        // otherwise the pair is finished and done waits for a key press.
        if (this.sentenceIndex + 1 <= 1 && this.lineIndex + this.sentenceIndex + 1 <= lines.length - 1) {
            ++this.sentenceIndex;
            this.count = 0;
        } else {
            this.done = true;
        }
    }

    /**
     * Drops the images and text so the next showBubble rebuilds them, and gives input back to the
     * game; the line counters are reset by handleKey on the last page, not here.
     */
    public final void clearBubble() {
        this.shortBubble = null;
        this.tallBubble = null;
        lines = null;
        this.name = null;
        this.rgb = null;
        this.bubble = null;
        this.sprite = null;
        this.headImage = null;
        this.pointerImage = null;
        GameScreen.showIcon = false;
        GameScreen.controlMode = 0;
        GameScreen.subState = 1;
    }

    public final void handleKey(int keyCode) {
        switch (keyCode) {
            // select key or the 5 key
            case -5:
            case 53:
                // When GameScreen.showIcon is set, the key skips all paging and closes the bubble
                // at once.
                if (!GameScreen.showIcon) {
                    if (this.count <= lines[this.lineIndex + this.sentenceIndex].length() - 1) {
                        // hurry the typing, but no further than a highlight marker: the typing reads it
                        int marker = lines[this.lineIndex + this.sentenceIndex].indexOf('R', this.count);
                        // Example: with count 1 in "abR3xyz" the jump stops at index 2, and the
                        // next paint reveals the 'R' and parses it; with no marker, count jumps to
                        // the last character and the next paint finishes the line.
                        this.count = marker >= 0 ? marker : lines[this.lineIndex + this.sentenceIndex].length() - 1;
                        return;
                    }
                    // The line is typed but the pair is not finished, so the key is ignored;
                    // paintBubble either moves to the second line or sets done.
                    if (!this.done) {
                        break;
                    }
                    this.done = false;
                    // More lines remain, so the next page starts two lines further on.
                    if (this.lineIndex + this.sentenceIndex < lines.length - 1) {
                        this.lineIndex += 2;
                        this.sentenceIndex = 0;
                        this.count = 0;
                        this.highlight = false;
                        this.highlight2 = false;
                        return;
                    }
                    // Last page: the counters and the shared lines are reset so that the next
                    // showBubble wraps new text.
                    this.sentenceIndex = 0;
                    this.lineIndex = 0;
                    this.count = 0;
                    lines = null;
                    this.textX = 40;
                    this.highlight = false;
                }
                this.clearBubble();
                break;
        }
    }

    /**
     * The typed message is drawn by paintOverlay; typing stays set until showOverlay clears it.
     */
    public final void startTyping(String text) {
        this.typing = true;
        if (lines == null) {
            lines = GraphicsUtil.wrapTextByFont(text, this.bubbleWidth - 15, this.font);
        }
        // Tells hideOverlay to put GameScreen.controlMode back to 0.
        keepState = true;
        GameScreen.subState = 6;
        GameScreen.controlMode = 2;
    }

    private static boolean keepState = false, fullScreen = false;
    private static String[] fullTexts;

    /**
     * Wraps the text 165 px wide; paintOverlay checks fullScreen first, and handleOverlayKey
     * closes this page on any select press.
     */
    public static void showFullScreen(String text) {
        fullScreen = true;
        keepState = true;
        fullTexts = GraphicsUtil.wrapTextByFont(text, 165, GameData.font);
        GameScreen.subState = 6;
        GameScreen.controlMode = 2;
    }

    private int overlayHeight;
    private int overlayLastLine = 0, overlayWidth;
    private static Image overlayImage;

    /**
     * The parameter hides the static field of the same name, which is why the field is set through
     * the class name.
     */
    public final void showOverlay(String text, boolean keepState) {
        DialogBox.keepState = keepState;
        this.typing = false;
        fullScreen = false;
        // A null text keeps the previous fullTexts and line count, so the box is rebuilt at the
        // old size.
        if (text != null) {
            fullTexts = GraphicsUtil.wrapTextByFont(text, 165, GameData.font);
            this.wordWrapWidth = 165;
            this.overlayLastLine = fullTexts.length - 1;
        }
        // Example: 165 / 10 × 10 + 20 = 180 px wide; three lines give overlayLastLine 2 and a
        // height of 25 + 2 × 20 = 65, matching the 20 px line step used in painting.
        this.overlayWidth = this.wordWrapWidth / 10 * 10 + 20;
        this.overlayHeight = 25 + this.overlayLastLine * 20;
        overlayRgb = new int[this.overlayWidth * this.overlayHeight];
        int i = 0;
        while (i < overlayRgb.length) {
            overlayRgb[i] = 0xAA1C1C1C;
            ++i;
        }
        overlayImage = Image.createRGBImage(overlayRgb, this.overlayWidth, this.overlayHeight, true);
        GameScreen.subState = 6;
        // hideOverlay restores controlMode under the same keepState condition.
        if (keepState) {
            GameScreen.controlMode = 2;
        }

        overlayRgb = null;
        return;
    }

    public final void paintOverlay(Graphics g) {
        g.setFont(GameData.font);
        if (fullScreen) {
            g.setFont(GameData.font);
            g.setColor(16728128);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.setColor(0xffffff);
            GraphicsUtil.drawTextLines(g, fullTexts, 45, 30, 210, 200);
            return;
        }

        if (!this.typing) {
            // Subtraction binds tighter than the shift, so x is (screenWidth − overlayWidth) / 2,
            // centring the box; its top is fixed at y 150.
            g.drawImage(overlayImage, GameData.screenWidth - this.overlayWidth >> 1, 150, 0);
            g.setColor(0xFFFFFF);
            g.drawRect(GameData.screenWidth - this.overlayWidth >> 1, 150, this.overlayWidth, this.overlayHeight);
            g.setFont(GameData.font);

            for (int i = 0; i < fullTexts.length; i++) {
                // Anchor 17 is TOP|HCENTER, so each line is centred on the screen, starting 3 px
                // below the box top and 20 px apart.
                GraphicsUtil.drawTextAt(fullTexts[i], GameData.screenWidth >> 1, 153 + i * 20, 17, 0xFFFFFF, g);
            }
        } else {
            // Uses the same pair and count stepping as paintBubble but parses no 'R' markers, so
            // they print as plain characters.
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            if (this.sentenceIndex == 0) {
                GraphicsUtil.drawTextAt(lines[this.lineIndex].substring(0, this.count), 10, 130, 20, 0xFFFFFF, g);
            } else {
                GraphicsUtil.drawTextAt(lines[this.lineIndex], 10, 130, 20, 0xFFFFFF, g);
                GraphicsUtil.drawTextAt(lines[this.lineIndex + 1].substring(0, this.count), 10, 150, 20, 0xFFFFFF, g);
            }

            if (this.count <= lines[this.lineIndex + this.sentenceIndex].length() - 1) {
                ++this.count;
                return;
            }

            if (this.sentenceIndex + 1 <= 1 && this.lineIndex + this.sentenceIndex + 1 <= lines.length - 1) {
                ++this.sentenceIndex;
                this.count = 0;
            } else {
                this.done = true;
            }
        }
    }

    public final void handleOverlayKey(int keyCode) {
        switch (keyCode) {
            // select key or the 5 key
            case -5:
            case 53:

                // Only the typed message steps through pages; the centred box and the full-screen
                // page close on the first press.
                if (this.typing && !fullScreen) {
                    if (this.count <= lines[this.lineIndex + this.sentenceIndex].length() - 1) {
                        // Jumps straight to the last character with no stop at markers; the next
                        // paint finishes the line.
                        this.count = lines[this.lineIndex + this.sentenceIndex].length() - 1;
                        return;
                    }

                    // While done is false the key does nothing here and falls through to break.
                    if (this.done) {
                        this.done = false;
                        if (this.lineIndex + this.sentenceIndex < lines.length - 1) {
                            this.lineIndex += 2;
                            this.sentenceIndex = 0;
                            this.count = 0;
                            this.highlight = false;
                            this.highlight2 = false;
                        } else {
                            this.sentenceIndex = 0;
                            this.lineIndex = 0;
                            this.count = 0;
                            lines = null;
                            this.textX = 40;
                            this.highlight = false;
                            hideOverlay();
                            return;
                        }
                    }
                    break;
                }

                hideOverlay();
                break;
        }
    }

    /**
     * Clears all shared text, including lines, so it also discards any wrapped bubble text.
     */
    public static void hideOverlay() {
        overlayRgb = null;
        fullTexts = null;
        overlayImage = null;
        fullScreen = false;
        lines = null;
        if (keepState) GameScreen.controlMode = 0;
        GameScreen.subState = 1;
    }

}
