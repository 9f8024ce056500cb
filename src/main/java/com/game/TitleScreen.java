/*
 * Runs a MIDP game's front-end screens. A byte `state` picks which screen handleKey, update and
 * paint serve: the intro animation (0), the main menu (1), and from there help, about, settings, a
 * logo page and an exit confirmation. update scrolls a tiled background on each tick in states 0
 * and 1. paint advances the intro itself by counting painted frames in animFrame, so intro timing
 * follows the repaint rate. The constructor loads every image up front, and starting or resuming a
 * game calls releaseResources, after which the menu screens can no longer be painted.
 * GameData.altVersion selects either a six-item menu with no logo screens or a seven-item menu
 * that uses them.
 */
package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class TitleScreen extends BaseCanvas {
    /**
     * Static, so the count set by the most recent constructor applies to every instance. The
     * cursor wraps against it and the main-menu paint loop draws this many entries, so it must
     * match the menuImages layout: seven entries use indices 1 to 7 and 8 to 14.
     */
    private static byte menuItemCount = 7;
    /**
     * Help-page text, wrapped into textLines at width 150 when the help entry is confirmed; it is
     * public and static, so it is readable without an instance.
     */
    public static String helpText = "\u65b9\u5411\u952e\u4e0a(\u62162\u952e):\u83dc\u5355\u6307\u4ee4\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8\n\u65b9\u5411\u952e\u4e0b(\u62168\u952e):\u83dc\u5355\u6307\u4ee4\u5411\u4e0b/\u89d2\u8272\u5411\u4e0b\u79fb\u52a8\n\u65b9\u5411\u952e\u5de6(\u62164\u952e):\u83dc\u5355\u6307\u4ee4\u5411\u5de6/\u89d2\u8272\u5411\u5de6\u79fb\n\u65b9\u5411\u952e\u53f3(\u62166\u952e):\u83dc\u5355\u6307\u4ee4\u5411\u53f3/\u89d2\u8272\u5411\u53f3\u79fb\u52a8\n\u65b9\u5411\u952e\u4e2d(\u62165\u952e):\u786e\u5b9a/\u5bf9\u8bdd/\u5f00\u542f\u5b9d\u7bb1\n7\u952e:\u67e5\u770b\u4e16\u754c\u5730\u56fe\n\u5de6\u8f6f\u952e:\u786e\u5b9a/\u6e38\u620f\u4e2d\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e:\u8fd4\u56de";
    /**
     * Five title pieces from /cover/z_0..4. Index 0 is drawn first as a backing, 1 to 3 zoom and
     * shake in one after another, and 4 slides in last.
     */
    private Image[] titleImages;
    /**
     * Two zoom steps per title piece: even indices are the 2x copies and odd indices the 1.5x
     * copies of titleImages[1], [2] and [3] in turn.
     */
    private Image[] scaledTitleImages;
    /**
     * Seven border pieces from /cover/u_0..6, read only by drawFrame; index 2 is the corner piece,
     * and its width becomes frameWidth.
     */
    private Image[] frameImages;
    /**
     * Loaded only when altVersion is false, and states 5, 6 and 7 draw from it, so those states
     * must stay unreachable in the alternate version.
     */
    private Image[] logoImages;
    /**
     * Index 0 is the scrolling background; paint draws 1 to 7 for the highlighted menu entry and 8
     * to 14 for the others.
     */
    private Image[] menuImages;
    /**
     *         0:游戏启动画面
     *         1:游戏主菜单
     *         2:帮助界面
     *         3:关于界面
     *         4:设置界面
     *  5：游戏公司画面
     *  6:退出画面
     *        7：退出程序
     */
    private byte state;
    /**
     * Chosen in the constructor from altVersion and wrapped into textLines when the about entry is
     * confirmed.
     */
    private String aboutText;
    private String settingText;// 设置界面显示的声音开关文字
    private byte selectedItem;// 主菜单选择项
    private String[] textLines;// 帮助界面文本行数组
    private int scrollY;// 帮助界面文本滚动偏移
    private byte introStep;// 游戏开头画面状态0跳过，1游戏标题 表演
    private int bgOffset;// 背景滚动偏移
    private int animFrame;// 商家标志移动动画状态
    private int panelX;// 菜单面板X偏移
    private int panelY;// 菜单面板Y偏移
    private int frameStep;// 商家标志图片之间的时间步长
    private byte shakeOffset;// 震动偏移量。用于营造画面的震动效果
    private byte[] shakeTable;// 震动效果步长表
    private Image skipImage;// 跳过按钮提示资源
    private int skipX;// 跳过按钮提示x坐标
    private int skipY;// 跳过按钮提示y坐标
    private byte barStart;// 跳过按钮进度条开始点
    private byte barStep;// 跳过按钮进度条步长
    private byte barCount;// 跳过按钮进度条长度
    private int frameWidth;// 边框角图片宽度

    /**
     * Sets the animation defaults, picks the menu size and about text from altVersion, then loads
     * every image. titleImages must be loaded before the scaled copies are built from them, and
     * the backdrop started here is the one releaseResources stops.
     */
    public TitleScreen() {
        // Vertical jitter read during the intro's shake phases. Each shake phase reads frameStep
        // entries from it, so frameStep must not exceed its ten entries.
        shakeTable = new byte[]{-6, -5, -3, -2, -1, 1, 2, 3, 5, 6};
        introStep = 0;
        bgOffset = 0;
        animFrame = 0;
        // Fixed layout origins. They also size the panel drawn by drawFrame: width panelX + 75 =
        // 125 and height panelY + 155 = 205.
        panelX = 50;
        panelY = 50;
        // Frames per intro phase; at 5, the title animation of introStep 1 lasts 51 painted frames
        // (ten phases of 5, then one final frame).
        frameStep = 5;
        shakeOffset = 0;
        settingText = "";
        // The alternate version has one fewer menu entry and different about text; because
        // menuItemCount is static, this also changes the count for any other instance.
        if (GameData.altVersion) {
            menuItemCount = 6;
            aboutText = "\u5c06\u8fdb\u9152\u4e4b\u6e29\u60c5\u5251\u4ed9\n\u7248\u672c\u53f7\uff1a1.0.0\n\u5f00\u53d1\u5546:\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u5ba2\u670d\u90ae\u7bb1:support@studio.example ";
        } else {
            menuItemCount = 7;
            aboutText = "\u5f00\u53d1\u5546\uff1a\u6837\u672c\u5a31\u4e50\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\n\u5ba2\u670d\u90ae\u7bb1\uff1aservice@publisher.example\n\u6837\u672c\u5a31\u4e50\u4e3a\u5c06\u8fdb\u9152\u4e4b\u6e29\u60c5\u5251\u4ed9\u6e38\u620f\u7684\u8f6f\u4ef6\u8457\u4f5c\u6743\u4eba\u3002\u6837\u672c\u5a31\u4e50\u5728\u4e2d\u56fd\u5927\u9646\u4ece\u4e8b\u672c\u6e38\u620f\u7684\u5546\u4e1a\u8fd0\u8425\uff0c\u540c\u65f6\u8d1f\u8d23\u5904\u7406\u672c\u6e38\u620f\u8fd0\u8425\u7684\u76f8\u5173\u5ba2\u6237\u670d\u52a1\u53ca\u6280\u672f\u652f\u6301\u3002 ";
        }
        state = 0;
        titleImages = new Image[5];
        menuImages = new Image[15];
        frameImages = new Image[7];
        // The logo strip is loaded only for the seven-item version, which is the only one whose
        // menu can reach the exit confirmation that draws it.
        if (!GameData.altVersion) {
            logoImages = new Image[5];
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/logo/a_").append(i).append(".png").toString());
            }
        }
        // A save record puts the initial cursor on entry 1, which resumes the saved game in both
        // menus; otherwise the cursor starts at 0.
        if (MenuScreen.hasRecord(GameData.recordStore, GameData.recordName)) {
            selectedItem = 1;
        }
        for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/cover/m_").append(i).append(".png").toString());
        }
        for (int i = 0; i < titleImages.length; i++) {
            titleImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/cover/z_").append(i).append(".png").toString());
        }
        for (int i = 0; i < frameImages.length; i++) {
            frameImages[i] = GraphicsUtil.loadImage(new StringBuffer().append("/cover/u_").append(i).append(".png").toString());
        }
        scaledTitleImages = new Image[6];
        // Every copy takes its size from titleImages[1], even when the source is titleImages[2] or
        // [3]. For a 40x30 piece, the 2x copy is 80x60 and the 1.5x copy is (40*3)/2 = 60 by
        // (30*3)/2 = 45, with odd sizes truncated.
        scaledTitleImages[0] = GraphicsUtil.scaleImage(titleImages[1], titleImages[1].getWidth() << 1, titleImages[1].getHeight() << 1);
        scaledTitleImages[1] = GraphicsUtil.scaleImage(titleImages[1], (titleImages[1].getWidth() * 3) / 2, (titleImages[1].getHeight() * 3) / 2);
        scaledTitleImages[2] = GraphicsUtil.scaleImage(titleImages[2], titleImages[1].getWidth() << 1, titleImages[1].getHeight() << 1);
        scaledTitleImages[3] = GraphicsUtil.scaleImage(titleImages[2], (titleImages[1].getWidth() * 3) / 2, (titleImages[1].getHeight() * 3) / 2);
        scaledTitleImages[4] = GraphicsUtil.scaleImage(titleImages[3], titleImages[1].getWidth() << 1, titleImages[1].getHeight() << 1);
        scaledTitleImages[5] = GraphicsUtil.scaleImage(titleImages[3], (titleImages[1].getWidth() * 3) / 2, (titleImages[1].getHeight() * 3) / 2);
        // The backdrop started here keeps running until releaseResources stops it when the game
        // begins.
        GameScreen.startBackdrop();
        this.skipImage = GraphicsUtil.loadImage(new StringBuffer().append("/ui/shi_").append(0).append(".png").toString());
        // Places the skip prompt so its right edge sits at x 220.
        this.skipX = 220 - this.skipImage.getWidth();
        this.skipY = 40;
        // Passed with barStep and barCount to GraphicsUtil.drawAnimFrame on each intro frame, and
        // zeroed once the prompt finishes or is skipped.
        this.barStart = 10;
        this.barStep = 10;
        this.barCount = 3;
        System.out.println("\u521d\u59cb\u5316\u753b\u8bd7");
    }

    /**
     * Routes a key code by state, and each branch returns at once, so one press makes at most one
     * state change. 53, 50, 56, 52 and 54 are the MIDP codes for the keys 5, 2, 8, 4 and 6, each
     * paired with a negative device key code for the same action.
     */
    public final void handleKey(int keyCode) {
        switch (state) {
            case 0:
                // Key -6 ends the current intro stage: it clears the skip prompt, stops its
                // animation and sets frameWidth so drawFrame can run. From introStep 1 the
                // increment reaches 2, and the check below opens the menu on the same press.
                if (keyCode == -6) {
                    this.skipImage = null;
                    this.skipX = 0;
                    this.skipY = 0;
                    this.barStart = 0;
                    this.barStep = 0;
                    this.barCount = 0;
                    GraphicsUtil.stopAnimation();
                    introStep++;
                    frameWidth = frameImages[2].getWidth();
                }
                // Once introStep is 2 (the blinking prompt), any key reaches this check and opens
                // the menu; animFrame and introStep return to 0.
                if (introStep >= 2) {
                    state = 1;
                    animFrame = 0;
                    introStep = 0;
                    return;
                }
                return;
            case 1:
                switch (keyCode) {
                    // Confirm keys act on selectedItem. The two versions number their entries
                    // differently, because the alternate menu has no download entry, so each
                    // version has its own switch.
                    case -5:
                    case 53:
                        if (GameData.altVersion) {
                            switch (selectedItem) {
                                case 0:
                                    // Music stops, game data is initialised and the game is
                                    // started before this screen's images are released.
                                    GameScreen.music.stopPlayback();
                                    GameData.initGame();
                                    GameScreen.startGame();
                                    releaseResources();
                                    return;
                                case 1:
                                    // Playback stops before the save check, so music stops even
                                    // when no record exists and the menu stays up.
                                    GameScreen.music.stopPlayback();
                                    if (MenuScreen.hasRecord(GameData.recordStore, GameData.recordName)) {
                                        GameData.resumeGame();
                                        releaseResources();
                                        return;
                                    }
                                    return;
                                case 2:
                                    // settingText is refreshed from the current music flag before
                                    // the settings screen opens.
                                    if (MusicPlayer.musicEnabled == 1) {
                                        settingText = "\u58f0\u97f3\uff1a\u5f00 ";
                                    } else {
                                        settingText = "\u58f0\u97f3\uff1a\u5173 ";
                                    }
                                    state = 4;
                                    return;
                                case 3:
                                    // Wraps the text to 150 pixels and resets nothing else;
                                    // scrollY is already 0 because leaving a text page resets it.
                                    textLines = GraphicsUtil.wrapTextByRenderer(helpText, 150);
                                    state = 2;
                                    return;
                                case 4:
                                    textLines = GraphicsUtil.wrapTextByRenderer(aboutText, 150);
                                    state = 3;
                                    return;
                                case 5:
                                    try {
                                        // Exits directly with no confirmation screen, since this
                                        // version has no logo images for states 6 and 7.
                                        GameScreen.exitGame(true);
                                        return;
                                    } catch (MIDletStateChangeException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                default:
                                    return;
                            }
                        }
                        switch (selectedItem) {
                            case 0:
                                GameScreen.music.stopPlayback();
                                GameData.initGame();
                                GameScreen.startGame();
                                releaseResources();
                                return;
                            case 1:
                                // Music stops and the save resumes only when a record exists;
                                // otherwise the key does nothing.
                                if (MenuScreen.hasRecord(GameData.recordStore, GameData.recordName)) {
                                    GameScreen.music.stopPlayback();
                                    GameData.resumeGame();
                                    releaseResources();
                                    return;
                                }
                                return;
                            case 2:
                                System.out.println("\u66f4\u591a\u7cbe\u5f69");
                                // Opens the download page and leaves the menu state unchanged.
                                GameScreen.openDownloadPage();
                                return;
                            case 3:
                                if (MusicPlayer.musicEnabled == 1) {
                                    settingText = "\u58f0\u97f3\uff1a\u5f00 ";
                                } else {
                                    settingText = "\u58f0\u97f3\uff1a\u5173 ";
                                }
                                state = 4;
                                return;
                            case 4:
                                textLines = GraphicsUtil.wrapTextByRenderer(helpText, 150);
                                state = 2;
                                return;
                            case 5:
                                textLines = GraphicsUtil.wrapTextByRenderer(aboutText, 150);
                                state = 3;
                                return;
                            case 6:
                                // Opens the exit confirmation instead of exiting at once.
                                state = 6;
                                return;
                            default:
                                return;
                        }
                    case -4:
                    case 54:
                        // Right (-4 or 54) and down (-2 or 56) both advance the cursor. With seven
                        // entries, 6 + 1 = 7 exceeds 6, so the cursor wraps to 0; with six entries
                        // it wraps from 5.
                        selectedItem = (byte) (selectedItem + 1);
                        if (selectedItem > menuItemCount - 1) {
                            selectedItem = 0;
                            return;
                        }
                        return;
                    case -3:
                    case 52:
                        // Left and up both step back, and from 0 the cursor wraps to menuItemCount
                        // - 1, which is 6 or 5.
                        selectedItem = (byte) (selectedItem - 1);
                        if (selectedItem < 0) {
                            selectedItem = (byte) (menuItemCount - 1);
                            return;
                        }
                        return;
                    case -2:
                    case 56:
                        selectedItem = (byte) (selectedItem + 1);
                        if (selectedItem > menuItemCount - 1) {
                            selectedItem = 0;
                            return;
                        }
                        return;
                    case -1:
                    case 50:
                        selectedItem = (byte) (selectedItem - 1);
                        if (selectedItem < 0) {
                            selectedItem = (byte) (menuItemCount - 1);
                            return;
                        }
                        return;
                    case -7:
                        state = 1;
                        return;
                    default:
                        return;
                }
            case 2:
                switch (keyCode) {
                    case -2:
                    case 56:
                        // Help scrolls by whole pages: each step shifts the text 153 pixels, equal
                        // to the clip height, and scrollY stops at 2, so only three pages are
                        // reachable.
                        if (scrollY < 2) {
                            scrollY++;
                            return;
                        }
                        return;
                    case -1:
                    case 50:
                        if (scrollY > 0) {
                            scrollY--;
                            return;
                        }
                        return;
                    case -7:
                        // Resetting scrollY makes the next text page open at its top.
                        state = 1;
                        scrollY = 0;
                        return;
                    default:
                        return;
                }
            case 3:
                switch (keyCode) {
                    case -2:
                    case 56:
                        // The about page allows only one scroll step, giving two pages.
                        if (scrollY < 1) {
                            scrollY++;
                            return;
                        }
                        return;
                    case -1:
                    case 50:
                        if (scrollY > 0) {
                            scrollY--;
                            return;
                        }
                        return;
                    case -7:
                        state = 1;
                        scrollY = 0;
                        return;
                    default:
                        return;
                }
            case 4:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        // Toggles the music flag: turning it off stops playback, and turning it on
                        // restarts track 0.
                        if (MusicPlayer.musicEnabled == 1) {
                            MusicPlayer.musicEnabled = 0;
                            GameScreen.music.stopPlayback();
                            settingText = "\u58f0\u97f3\uff1a\u5173";
                            return;
                        }
                        MusicPlayer.musicEnabled = 1;
                        settingText = "\u58f0\u97f3\uff1a\u5f00";
                        GameScreen.music.playTrack(0);
                        return;
                    case -7:
                        state = 1;
                        return;
                    default:
                        return;
                }
            case 5:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        // Confirm opens the download page, and -7 returns to the menu.
                        GameScreen.openDownloadPage();
                        return;
                    case -7:
                        state = 1;
                        return;
                    default:
                        return;
                }
            case 6:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        // Confirming shows the final logo screen rather than exiting; the exit
                        // itself happens there with -7.
                        state = 7;
                        return;
                    case -7:
                        state = 1;
                        return;
                    default:
                        return;
                }
            case 7:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        // On the final screen, confirm still opens the download page, and only -7
                        // exits.
                        GameScreen.openDownloadPage();
                        return;
                    case -7:
                        try {
                            GameScreen.exitGame(true);
                            return;
                        } catch (MIDletStateChangeException e) {
                            e.printStackTrace();
                            return;
                        }
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Scrolls the background 5 pixels left per call in states 0 and 1 and leaves it still
     * elsewhere. The test lets bgOffset reach exactly minus the image width before resetting: for
     * a 240-pixel image it runs 0, -5, ..., -240, then 0. Because paint draws a second copy at
     * bgOffset + width, the -240 and 0 frames look the same.
     */
    public final void update() {
        switch (state) {
            case 0:
                if (bgOffset > (-this.menuImages[0].getWidth())) {
                    bgOffset -= 5;
                    return;
                } else {
                    bgOffset = 0;
                    return;
                }
            case 1:
                if (bgOffset > (-this.menuImages[0].getWidth())) {
                    bgOffset -= 5;
                    return;
                } else {
                    bgOffset = 0;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Draws the screen for the current state. In state 0 it also drives the intro: introStep 0
     * plays the skip prompt, introStep 1 counts animFrame through frameStep-long phases, and
     * introStep 2 loops the blinking prompt until a key opens the menu.
     */
    public final void paint(Graphics g) {
        int i;
        switch (state) {
            case 0:
                // Two copies are drawn side by side so the scrolling background never leaves a
                // gap.
                g.drawImage(menuImages[0], bgOffset, 0, 0);
                g.drawImage(menuImages[0], bgOffset + menuImages[0].getWidth(), 0, 0);
                switch (introStep) {
                    case 0:
                        g.setColor(0);
                        // Anchor 36 is BOTTOM|LEFT, placing the label 5 pixels in from the
                        // lower-left corner.
                        GraphicsUtil.drawBitmapText(g, "\u8df3\u8fc7", 5, GameData.screenHeight - 5, 36);
                        // A false result from drawAnimFrame ends the prompt stage the same way key
                        // -6 does, including setting frameWidth before drawFrame is first called.
                        if (!GraphicsUtil.drawAnimFrame(g, this.skipImage, this.skipX, this.skipY, this.barStart, this.barStep, this.barCount)) {
                            this.skipImage = null;
                            this.skipX = 0;
                            this.skipY = 0;
                            this.barStart = 0;
                            this.barStep = 0;
                            this.barCount = 0;
                            introStep++;
                            frameWidth = frameImages[2].getWidth();
                            return;
                        }
                        return;
                    case 1:
                        // The frame's y uses the shakeOffset left by the previous frame, since the
                        // offset is reassigned below. Adding it before the shift halves the jolt:
                        // on a 320-pixel screen, an offset of -6 gives 89 >> 1 = 44 instead of 47.
                        drawFrame(g, (GameData.screenWidth - 125) >> 1, (shakeOffset + (GameData.screenHeight - 225)) >> 1, panelX + 75, panelY + 155);
                        g.drawImage(titleImages[0], panelX + 30, panelY + 47 + (shakeOffset + 0), 0);
                        animFrame++;
                        // Each of the three pieces passes through three phases: 2x copy, 1.5x
                        // copy, then actual size with shake. With frameStep 5, frames 1 to 5 draw
                        // scaledTitleImages[0], 6 to 10 scaledTitleImages[1], and 11 to 15 the
                        // shaking titleImages[1].
                        if (animFrame <= frameStep) {
                            shakeOffset = 0;
                            g.drawImage(scaledTitleImages[0], panelX + 51, panelY + 13, 0);
                            return;
                        } else if (animFrame > frameStep && animFrame <= 2 * frameStep) {
                            shakeOffset = 0;
                            g.drawImage(scaledTitleImages[1], panelX + 51, panelY + 13, 0);
                            return;
                        } else if (animFrame > 2 * frameStep && animFrame <= 3 * frameStep) {
                            // For animFrame 11 to 15 the index runs 0 to 4, reading -6, -5, -3,
                            // -2, -1 from shakeTable.
                            shakeOffset = shakeTable[(animFrame - (2 * frameStep)) - 1];
                            g.drawImage(titleImages[1], panelX + 51, (panelY + 13) + (shakeOffset + 0), 0);
                            return;
                        } else if (animFrame > 3 * frameStep && animFrame <= 4 * frameStep) {
                            shakeOffset = 0;
                            g.drawImage(titleImages[1], panelX + 51, panelY + 13, 0);
                            // Once the first piece settles it stays at rest while the second piece
                            // zooms in at (panelX + 16, panelY + 65).
                            g.drawImage(scaledTitleImages[2], panelX + 16, panelY + 65, 0);
                            return;
                        } else if (animFrame > 4 * frameStep && animFrame <= 5 * frameStep) {
                            shakeOffset = 0;
                            g.drawImage(titleImages[1], panelX + 51, panelY + 13, 0);
                            g.drawImage(scaledTitleImages[3], panelX + 16, panelY + 65, 0);
                            return;
                        } else if (animFrame > 5 * frameStep && animFrame <= 6 * frameStep) {
                            // Every shake phase applies the offset to all pieces shown so far, so
                            // earlier pieces shake again.
                            shakeOffset = shakeTable[(animFrame - (5 * frameStep)) - 1];
                            g.drawImage(titleImages[1], panelX + 51, (panelY + 13) + (shakeOffset + 0), 0);
                            g.drawImage(titleImages[2], panelX + 16, (panelY + 65) + (shakeOffset + 0), 0);
                            return;
                        } else if (animFrame > 6 * frameStep && animFrame <= 7 * frameStep) {
                            shakeOffset = 0;
                            g.drawImage(titleImages[1], panelX + 51, panelY + 13, 0);
                            g.drawImage(titleImages[2], panelX + 16, panelY + 65, 0);
                            g.drawImage(scaledTitleImages[4], panelX + 60, panelY + 115, 0);
                            return;
                        } else if (animFrame > 7 * frameStep && animFrame <= 8 * frameStep) {
                            shakeOffset = 0;
                            g.drawImage(titleImages[1], panelX + 51, panelY + 13, 0);
                            g.drawImage(titleImages[2], panelX + 16, panelY + 65, 0);
                            g.drawImage(scaledTitleImages[5], panelX + 60, panelY + 115, 0);
                            return;
                        } else if (animFrame > 8 * frameStep && animFrame <= 9 * frameStep) {
                            shakeOffset = shakeTable[(animFrame - (8 * frameStep)) - 1];
                            g.drawImage(titleImages[1], panelX + 51, (panelY + 13) + (shakeOffset + 0), 0);
                            g.drawImage(titleImages[2], panelX + 16, (panelY + 65) + (shakeOffset + 0), 0);
                            g.drawImage(titleImages[3], panelX + 60, (panelY + 115) + (shakeOffset + 0), 0);
                            return;
                        } else if (animFrame > 9 * frameStep && animFrame <= 10 * frameStep) {
                            shakeOffset = 0;
                            g.drawImage(titleImages[1], panelX + 51, panelY + 13, 0);
                            g.drawImage(titleImages[2], panelX + 16, panelY + 65, 0);
                            g.drawImage(titleImages[3], panelX + 60, panelY + 115, 0);
                            // Slides the last piece in from the right with an offset of 120 - 8 *
                            // (animFrame - 45): 112 pixels at frame 46 down to 80 at frame 50.
                            g.drawImage(titleImages[4], ((panelX + 55) + (120 - ((animFrame - (9 * frameStep)) << 3))) + 0, panelY + 170, 0);
                            return;
                        } else if (animFrame > 10 * frameStep && animFrame <= 11 * frameStep) {
                            shakeOffset = 0;
                            g.drawImage(titleImages[1], panelX + 51, panelY + 13, 0);
                            g.drawImage(titleImages[2], panelX + 16, panelY + 65, 0);
                            g.drawImage(titleImages[3], panelX + 60, panelY + 115, 0);
                            // At frame 51 the piece is drawn at rest, then introStep advances and
                            // animFrame resets, so this phase lasts a single frame rather than
                            // frameStep.
                            g.drawImage(titleImages[4], panelX + 55, panelY + 170, 0);
                            introStep++;
                            animFrame = 0;
                            return;
                        } else {
                            return;
                        }
                    case 2:
                        // animFrame now serves only as a 0 to 100 blink counter.
                        if (animFrame < 100) {
                            animFrame++;
                        } else {
                            animFrame = 0;
                        }
                        drawFrame(g, (GameData.screenWidth - 125) >> 1, (GameData.screenHeight - 225) >> 1, panelX + 75, panelY + 155);
                        g.drawImage(titleImages[0], panelX + 30, panelY + 47, 0);
                        g.drawImage(titleImages[1], panelX + 51, panelY + 13, 0);
                        g.drawImage(titleImages[2], panelX + 16, panelY + 65, 0);
                        g.drawImage(titleImages[3], panelX + 60, panelY + 115, 0);
                        g.drawImage(titleImages[4], panelX + 55, panelY + 170, 0);
                        // Red 0xFF4040 on every fourth frame and white otherwise, which makes the
                        // prompt blink.
                        if (animFrame % 4 == 0) {
                            g.setColor(16728128);
                        } else {
                            g.setColor(16777215);
                        }
                        // Anchor 33 is BOTTOM|HCENTER, so the prompt sits centred on the bottom
                        // edge of the screen.
                        GraphicsUtil.drawBitmapText(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed...", GameData.screenWidth >> 1, GameData.screenHeight, 33);
                        return;
                    default:
                        return;
                }
            case 1:
                g.drawImage(menuImages[0], bgOffset, 0, 0);
                g.drawImage(menuImages[0], bgOffset + menuImages[0].getWidth(), 0, 0);
                // The 125x205 panel is centred horizontally, but y is computed from 225, so it
                // sits 10 pixels above vertical centre; a 240x320 screen gives (57, 47).
                drawFrame(g, (GameData.screenWidth - 125) >> 1, (GameData.screenHeight - 225) >> 1, panelX + 75, panelY + 155);
                if (!GameData.altVersion) {
                    // Entry i is centred (anchor 17 is TOP|HCENTER) at y = panelY + 20 + 25i,
                    // which runs 70 to 220 for seven entries.
                    for (i = 0; i < menuItemCount; i++) {
                        if (i != selectedItem) {
                            g.drawImage(menuImages[i + 8], GameData.screenWidth >> 1, (panelY + 20) + (i * 25), 17);
                        } else {
                            g.drawImage(menuImages[i + 1], GameData.screenWidth >> 1, (panelY + 20) + (i * 25), 17);
                        }
                    }
                    return;
                }
                // From index 2 onward, the alternate menu skips images 3 and 10, which the
                // seven-item menu uses for its download entry. Alternate entry 2 therefore draws
                // menuImages[4] or [11], the same images as entry 3 of the seven-item menu.
                for (i = 0; i < menuItemCount; i++) {
                    if (i != selectedItem) {
                        if (i < 2) {
                            g.drawImage(menuImages[i + 8], GameData.screenWidth >> 1, (panelY + 20) + (i * 25), 17);
                        } else {
                            g.drawImage(menuImages[i + 9], GameData.screenWidth >> 1, (panelY + 20) + (i * 25), 17);
                        }
                    } else if (i < 2) {
                        g.drawImage(menuImages[i + 1], GameData.screenWidth >> 1, (panelY + 20) + (i * 25), 17);
                    } else {
                        g.drawImage(menuImages[i + 2], GameData.screenWidth >> 1, (panelY + 20) + (i * 25), 17);
                    }
                }
                return;
            case 2:
                g.drawImage(menuImages[0], bgOffset, 0, 0);
                g.drawImage(menuImages[0], bgOffset + menuImages[0].getWidth(), 0, 0);
                // The shared theme frame draws the panel. The heading is placed from this class's
                // panelY, while the body text uses GameData.panelX and GameData.panelY.
                GameScreen.uiTheme.drawFrame(g);
                g.setColor(0);
                GraphicsUtil.drawBitmapText(g, "\u5e2e\u52a9", (GameData.screenWidth / 2) - (BitmapFont.getInstance().stringWidth("\u5e2e\u52a9") / 2), panelY - 4, 20);
                g.setColor(16777215);
                // The clip hides lines scrolled outside the 165x153 text area; it is restored to
                // the full screen afterwards so later drawing is not cut.
                g.setClip(GameData.panelX + 2, GameData.panelY + 28, 165, 153);
                for (i = 0; i < textLines.length; i++) {
                    GraphicsUtil.drawBitmapText(g, textLines[i], GameData.panelX + 8, ((GameData.panelY + 42) + (i * 17)) - (scrollY * 153), 36);
                }
                g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                // The same theme image sits at this spot on the help, about and settings screens.
                g.drawImage(GameScreen.uiTheme.images[39], GameData.panelX + 135, GameData.panelY + 187, 0);
                return;
            case 3:
                g.drawImage(menuImages[0], bgOffset, 0, 0);
                g.drawImage(menuImages[0], bgOffset + menuImages[0].getWidth(), 0, 0);
                GameScreen.uiTheme.drawFrame(g);
                g.setColor(0);
                GraphicsUtil.drawBitmapText(g, "\u5173\u4e8e", (GameData.screenWidth / 2) - (BitmapFont.getInstance().stringWidth("\u5e2e\u52a9") / 2), panelY - 4, 20);
                g.setColor(16777215);
                g.setClip(GameData.panelX + 2, GameData.panelY + 28, 165, 153);
                for (i = 0; i < textLines.length; i++) {
                    GraphicsUtil.drawBitmapText(g, textLines[i], GameData.panelX + 8, ((GameData.panelY + 42) + (i * 17)) - (scrollY * 153), 36);
                }
                g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                g.drawImage(GameScreen.uiTheme.images[39], GameData.panelX + 135, GameData.panelY + 187, 0);
                return;
            case 4:
                g.drawImage(menuImages[0], bgOffset, 0, 0);
                g.drawImage(menuImages[0], bgOffset + menuImages[0].getWidth(), 0, 0);
                GameScreen.uiTheme.drawFrame(g);
                g.setColor(0);
                GraphicsUtil.drawBitmapText(g, "\u8bbe\u7f6e", (GameData.screenWidth / 2) - (BitmapFont.getInstance().stringWidth("\u5e2e\u52a9") / 2), panelY - 4, 20);
                g.setColor(16777215);
                g.drawImage(GameScreen.uiTheme.images[39], GameData.panelX + 135, GameData.panelY + 187, 0);
                // Centred with GameData.font's width, although the text is drawn with the bitmap
                // renderer, and anchored BOTTOM|LEFT.
                GraphicsUtil.drawBitmapText(g, settingText, (GameData.screenWidth - GameData.font.stringWidth(settingText)) >> 1, GameData.panelY + 100, 36);
                return;
            case 5:
                g.setColor(0);
                g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                // Anchor 3 centres the middle logo; 36 and 40 pin the corner images to the
                // bottom-left and bottom-right.
                g.drawImage(logoImages[4], GameData.screenWidth >> 1, GameData.screenHeight >> 1, 3);
                g.drawImage(logoImages[1], 0, GameData.screenHeight, 36);
                g.drawImage(logoImages[0], GameData.screenWidth, GameData.screenHeight, 40);
                return;
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                g.setColor(16777215);
                // Drawn with the platform font, not the bitmap renderer, centred horizontally with
                // its top at mid-screen.
                g.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", GameData.screenWidth >> 1, GameData.screenHeight >> 1, 17);
                g.drawImage(logoImages[1], 0, GameData.screenHeight, 36);
                g.drawImage(logoImages[0], GameData.screenWidth, GameData.screenHeight, 40);
                return;
            case 7:
                g.setColor(0);
                g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                g.drawImage(logoImages[4], GameData.screenWidth >> 1, GameData.screenHeight >> 1, 3);
                // The final screen pairs the centre logo with corner images 3 and 2 instead of 1
                // and 0.
                g.drawImage(logoImages[3], 0, GameData.screenHeight, 36);
                g.drawImage(logoImages[2], GameData.screenWidth, GameData.screenHeight, 40);
                return;
            default:
                return;
        }
    }

    /**
     * Draws a bordered panel with top-left corner (x, y) and the given size, in layers: fill, edge
     * tiles, corners, top and bottom strips, alternating outer trim, then an ornament at (x - 20,
     * y - 20). Later layers paint over earlier ones, and frameWidth must already hold the width of
     * frameImages[2].
     */
    private void drawFrame(Graphics g, int x, int y, int width, int height) {
        // Fills with 0xE6F2B2, starting one row below y.
        g.setColor(15135410);
        g.fillRect(x, y + 1, width, height - 1);
        // The count (height - 2 * frameWidth) / tile height + 1 covers the remainder. For example,
        // height 205, frameWidth 20 and a 16-pixel tile give 165 / 16 = 10, plus 1 = 11 tiles
        // covering 176 pixels. The right tile sits at x + width - 11, with a mirrored copy
        // (transform 2, TRANS_MIRROR) at x.
        for (int n = 0; n < (height - (frameWidth << 1)) / frameImages[3].getHeight() + 1; n++) {
            g.drawImage(frameImages[3], x + width - 11, ((n * frameImages[3].getHeight()) + y) + frameImages[2].getHeight(), 20);
            g.drawRegion(frameImages[3], 0, 0, frameImages[3].getWidth(), frameImages[3].getHeight(), 2, x, ((n * frameImages[3].getHeight()) + y) + frameImages[2].getHeight(), 20);
        }
        // The same tile rotated 90 degrees (5) runs along the bottom and 270 degrees (6) along the
        // top, starting after the corner width.
        for (int n = 0; n < (width - (frameWidth << 1)) / frameImages[3].getWidth() + 1; n++) {
            g.drawRegion(frameImages[3], 0, 0, frameImages[3].getWidth(), frameImages[3].getHeight(), 5, (x + ((frameImages[3].getWidth() * n) + frameImages[2].getWidth())) + 0, (y + height) - frameImages[3].getHeight(), 20);
            g.drawRegion(frameImages[3], 0, 0, frameImages[3].getWidth(), frameImages[3].getHeight(), 6, (x + ((frameImages[3].getWidth() * n) + frameImages[2].getWidth())) + 0, y, 20);
        }
        // Corner layout: TOP|LEFT unchanged, mirrored at top-right, TRANS_MIRROR_ROT180 (1) at
        // bottom-left and TRANS_ROT180 (3) at bottom-right, each inset by frameWidth.
        g.drawImage(frameImages[2], x, y, 20);
        g.drawRegion(frameImages[2], 0, 0, frameImages[2].getWidth(), frameImages[2].getHeight(), 2, (x + width) - this.frameWidth, y, 20);
        g.drawRegion(frameImages[2], 0, 0, frameImages[2].getWidth(), frameImages[2].getHeight(), 1, x, (y + height) - this.frameWidth, 20);
        g.drawRegion(frameImages[2], 0, 0, frameImages[2].getWidth(), frameImages[2].getHeight(), 3, (x + width) - this.frameWidth, (y + height) - this.frameWidth, 20);
        // The top strip starts 5 pixels left of x and adds one extra tile to reach past the right
        // edge. The bottom strip uses a floored count with no extra tile, so it can stop short of
        // the full width.
        for (int n = 0; n < (width / frameImages[1].getWidth()) + 1; n++) {
            g.drawImage(frameImages[1], (x + 0) + ((frameImages[1].getWidth() * n) - 5), y, 0);
        }
        for (int n = 0; n < width / frameImages[6].getWidth(); n++) {
            g.drawImage(frameImages[6], (x + 0) + (frameImages[6].getWidth() * n), (y + height) - frameImages[6].getHeight(), 0);
        }
        // Even tiles use frameImages[0] and odd tiles frameImages[5]. The right column is anchored
        // TOP|LEFT at x + width and raised 5 pixels; the left column is mirrored and anchored
        // TOP|RIGHT (24) at x, so both columns lie outside the fill.
        for (int n = 0; n < (height / frameImages[0].getHeight()) + 1; n++) {
            if (n % 2 == 0) {
                g.drawImage(frameImages[0], x + width, (n * frameImages[0].getHeight()) + y - 5, 20);
                g.drawRegion(frameImages[0], 0, 0, frameImages[0].getWidth(), frameImages[0].getHeight(), 2, x, (n * frameImages[0].getHeight()) + y, 24);
            } else {
                g.drawImage(frameImages[5], x + width, (n * frameImages[5].getHeight()) + y - 5, 20);
                g.drawRegion(frameImages[5], 0, 0, frameImages[5].getWidth(), frameImages[5].getHeight(), 2, x, (n * frameImages[5].getHeight()) + y, 24);
            }
        }
        // Bottom trim hangs below y + height (anchor 20), and top trim is anchored BOTTOM|LEFT
        // (36) at y, so it rises above the panel.
        for (int n = 0; n < (width / frameImages[0].getWidth()) + 1; n++) {
            if (n % 2 == 0) {
                g.drawRegion(frameImages[0], 0, 0, frameImages[0].getWidth(), frameImages[0].getHeight(), 5, (x + ((frameImages[0].getWidth() * n) - 5)) + 0, y + (height + 0), 20);
                g.drawRegion(frameImages[0], 0, 0, frameImages[0].getWidth(), frameImages[0].getHeight(), 6, (x + ((frameImages[0].getWidth() * n) + 0)) + 0, y + 0, 36);
            } else {
                g.drawRegion(frameImages[5], 0, 0, frameImages[5].getWidth(), frameImages[5].getHeight(), 5, (x + ((frameImages[5].getWidth() * n) - 5)) + 0, y + (height + 0), 20);
                g.drawRegion(frameImages[5], 0, 0, frameImages[5].getWidth(), frameImages[5].getHeight(), 6, (x + ((frameImages[5].getWidth() * n) + 0)) + 0, y + 0, 36);
            }
        }
        // Anchor 0 is treated as TOP|LEFT by MIDP.
        g.drawImage(frameImages[4], x - 20, y - 20, 0);
    }

    /**
     * Drops the menu, title, frame and scaled image arrays and textLines, stops the backdrop
     * started in the constructor, and requests garbage collection. It runs right after the game
     * starts or resumes; paint in states 0 to 4 and update in states 0 and 1 would then
     * dereference a null menuImages, so this screen must not be shown again afterwards.
     */
    private void releaseResources() {
        if (this.menuImages != null) {
            // Each slot is cleared before the array is dropped, so no image stays reachable
            // through this array even if the array itself is still referenced elsewhere.
            for (int i = 0; i < this.menuImages.length; i++) {
                this.menuImages[i] = null;
            }
        }
        this.menuImages = null;
        if (this.titleImages != null) {
            for (int i = 0; i < this.titleImages.length; i++) {
                this.titleImages[i] = null;
            }
        }
        this.titleImages = null;
        if (this.frameImages != null) {
            for (int i = 0; i < this.frameImages.length; i++) {
                this.frameImages[i] = null;
            }
        }
        this.frameImages = null;
        if (this.scaledTitleImages != null) {
            for (int i = 0; i < this.scaledTitleImages.length; i++) {
                this.scaledTitleImages[i] = null;
            }
        }
        this.scaledTitleImages = null;
        GameScreen.stopBackdrop();
        this.textLines = null;
        System.gc();
    }
}
