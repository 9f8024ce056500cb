/*
 * Static drawing and text helpers for a MIDP canvas: loading and scaling images, wrapping text,
 * drawing numbers from a digit strip, a reveal animation, and text boxes that scroll a little
 * further on each call. The three scrolling methods share scrollPos and remember the last text in
 * lastScrollText or scrollLines. They restart the scroll only when the first character of the new
 * text differs from the stored one, so they are meant to be called once per frame with the same
 * string. drawAnimFrame keeps animTick and holdTicks between calls, and stopAnimation resets them.
 */
package com.game;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

	private static Font f;
	/**
	 * Shared generator behind nextRandom and chance.
	 */
	private static Random r;
	static {
		f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		final int i = f.getHeight();
		r = new Random();
	}

	/**
	 * Reused digit buffer for drawNumber, created on first use; ten entries hold every digit of
	 * any non-negative int.
	 */
	private static byte[] digits;

	/**
	 * Returns null for a null or empty name, for any extension other than png, jpg or gif (checked
	 * without regard to case), and when loading throws IOException, so callers must check for
	 * null. A leading slash is added so the name resolves from the jar root: "bg.PNG" loads
	 * "/bg.PNG".
	 */
	public static Image loadImage(String s) {
		if (s == null || s.equals("")) {
			return null;
		}

		Image img = null;

		String path;
		if (!s.startsWith("/")) {
			path = "/" + s;
		} else {
			path = s;
		}

		try {

			if (s.toLowerCase().endsWith(".png") || s.toLowerCase().endsWith(".jpg") || s.toLowerCase().endsWith(".gif")) {
				img = Image.createImage(path);
			} else if (s.toLowerCase().endsWith(".ps")) {

				img = null;

			} else {
				System.out.println("不支持读取的文件格式" + s);
				img = null;
			}
		} catch (IOException ioex) {
			System.out.println("图片" + s + "未取到");
			img = null;
		}
		return img;
	}

	/**
	 * Draws through the BitmapFont singleton, shifted two pixels down from y.
	 */
	public static void drawBitmapText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
		BitmapFont.getInstance().drawString(graphics, text, x, y + 2, anchor);
	}

	public static void drawTextAt(final String text, final int x, final int y, final int anchor, final int color, final Graphics graphics) {
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Draws one-pixel-wide clipped columns. The image origin moves two pixels per column while the
	 * clip moves one, so screen column x+i shows image column width-i. For width 4, i=1 shows
	 * column 3. The clip is left on the last column.
	 */
	public static void drawTiledImageH(final Graphics graphics, final Image image, final int x, final int y) {
		if (image == null) {
			return;
		}
		final int width = image.getWidth();
		final int height = image.getHeight();
		for (int i = 0; i < width; ++i) {
			graphics.setClip(x + i, y, 1, height);
			graphics.drawImage(image, x - width + i * 2, y, 20);
		}
	}

	/**
	 * nextRandom(100) yields 0 to 99, so percent 0 never succeeds and 100 always does.
	 */
	public static boolean chance(final int percent) {
		return nextRandom(100) < percent;
	}

	/**
	 * Trims the text and walks it one character at a time. A newline closes the current line
	 * there. Otherwise, once the text from lineStart up to but excluding character i is wider than
	 * maxWidth, that text becomes a line and character i starts the next one. A line can therefore
	 * be one character wider than maxWidth: with 4-pixel characters and maxWidth 10, "abc" (12 px)
	 * is emitted. Each line is trimmed, so "\n\n" yields an empty line. Null input, empty input
	 * and any exception all give null.
	 */
	public static final String[] wrapTextByFont(String text, int maxWidth, final Font font) {
		try {
			if (text != null && !text.equals("")) {
				text = text.trim();
				int lineStart = 0;
				String line = "";
				final Vector vector = new Vector();
				for (int i = 0; i < text.length(); i++) {
					final String ch = text.substring(i, i + 1);
					if (ch.equals("\n")) {
						line = text.substring(lineStart, i).trim();
						vector.addElement(line);
						lineStart = i + 1;
					} else {
						if (((font.stringWidth(text.substring(lineStart, i).trim())) > maxWidth)) {
							line = text.substring(lineStart, i).trim();
							vector.addElement(line);
							lineStart = i;
						}
					}
				}
				if (lineStart != text.length()) {
					vector.addElement(text.substring(lineStart).trim());
				}
				if (vector.size() == 0) {
					return null;
				}
				final String[] array = new String[vector.size()];
				for (int j = 0; j < array.length; j++) {
					array[j] = (String) vector.elementAt(j);
				}
				return array;
			} else {
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Same wrapping as wrapTextByFont, measured with the BitmapFont singleton; drawWrappedText
	 * uses it.
	 */
	public static final String[] wrapTextByRenderer(String text, int maxWidth) {
		try {
			if (text != null && !text.equals("")) {
				text = text.trim();
				int lineStart = 0;
				String line = "";
				final Vector vector = new Vector();
				for (int i = 0; i < text.length(); i++) {
					final String ch = text.substring(i, i + 1);
					if (ch.equals("\n")) {
						line = text.substring(lineStart, i).trim();
						vector.addElement(line);
						lineStart = i + 1;
					} else {
						if (((BitmapFont.getInstance().stringWidth(text.substring(lineStart, i).trim())) > maxWidth)) {
							line = text.substring(lineStart, i).trim();
							vector.addElement(line);
							lineStart = i;
						}
					}
				}
				if (lineStart != text.length()) {
					vector.addElement(text.substring(lineStart).trim());
				}
				if (vector.size() == 0) {
					return null;
				}
				final String[] array = new String[vector.size()];
				for (int j = 0; j < array.length; j++) {
					array[j] = (String) vector.elementAt(j);
				}
				return array;
			} else {
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Resets the clip to the whole screen. y is the bottom edge of the arc's bounding box, because
	 * the box top is y - height.
	 */
	public static final void fillSector(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle,
			final boolean flag, final int color, final Graphics graphics) {
		graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		final int arcY = y - height;
		graphics.setColor(color);
		graphics.fillArc(x, arcY, width, height, startAngle, arcAngle);
	}

	/**
	 * The remainder lies in -(bound-1) to bound-1, and abs folds it to 0 to bound-1. A bound of
	 * zero throws ArithmeticException.
	 */
	public static int nextRandom(final int bound) {
		return Math.abs(GraphicsUtil.r.nextInt() % bound);
	}

	/**
	 * Assumes image is a horizontal strip of the digits 0 to 9, each digitWidth wide, so digit d
	 * is cut from x offset d*digitWidth. Bits 4, 8 and 1 of anchor (LEFT, RIGHT, HCENTER) choose
	 * alignment. LEFT is tested first.
	 */
	public static void drawNumber(final Graphics graphics, final int number, final int x, final int y, final Image image, final int digitWidth,
			final int digitHeight, final int anchor) {
		int rest = number;
		byte digitCount = 1;

		// 305 becomes 30, then 3, giving digitCount 3. Any number up to 9 counts as one digit.
		while (rest > 9) {
			rest = rest / 10;
			digitCount++;
		}

		int remaining = number;
		if (digits == null) {
			digits = new byte[10];
		}

		// digits are stored most significant first
		byte pos = (byte) (digitCount - 1);
		for (int i = 0; i < digitCount; i++) {

			byte digit = (byte) (remaining % 10);
			remaining = remaining / 10;
			digits[pos--] = digit;

		}
		for (int i = 0; i < digitCount; i++) {
			byte digit = digits[i];

			if (digit >= 0 && digit <= 9) {
				if ((anchor & 4) == 4) {
					graphics.drawRegion(image, digit * digitWidth, 0, digitWidth, digitHeight, 0, x + i * digitWidth, y, 20);
				} else if ((anchor & 8) == 8) {
					// Right aligned: digit i is placed at x-(n-i)*w, so the last digit ends
					// exactly at x.
					graphics.drawRegion(image, digit * digitWidth, 0, digitWidth, digitHeight, 0, x - (digitCount - i) * digitWidth, y, 20);

				} else if ((anchor & 1) == 1) {
					// Centred: for n=3 and w=10 the digit centres land at x-10, x and x+10.
					graphics.drawRegion(image, digit * digitWidth, 0, digitWidth, digitHeight, 0,
							x - (digitCount - i) * digitWidth + digitCount * digitWidth / 2 + digitWidth / 2, y, 17);
				}
			}

		}
	}

	/**
	 * Returns null for a null string, or when every piece is empty. Empty pieces between adjacent
	 * separators are skipped, so "a,,b," with "," gives {"a","b"}. The array grows by one element
	 * per piece.
	 */
	public static String[] splitString(final String s, final String separator) {
		if (s == null) {
			return null;
		}
		int pos = 0;
		String[] array = null;
		while (pos < s.length()) {
			final int index = s.indexOf(separator, pos);
			if (index != -1) {
				if (!s.substring(pos, index).equals("")) {
					String[] array2;
					if (array == null) {
						array2 = new String[1];
					} else {
						array2 = new String[array.length + 1];
						System.arraycopy(array, 0, array2, 0, array.length);
					}
					array2[array2.length - 1] = s.substring(pos, index);
					array = array2;
				}
				pos = index + separator.length();
			} else {
				if (!s.substring(pos).equals("")) {
					String[] array3;
					if (array == null) {
						array3 = new String[1];
					} else {
						array3 = new String[array.length + 1];
						System.arraycopy(array, 0, array3, 0, array.length);
					}
					array3[array3.length - 1] = s.substring(pos);
					array = array3;
				}
				break;
			}
		}
		return array;
	}

	/**
	 * Text from the previous call, compared by its first character only.
	 */
	private static String lastScrollText;

	/**
	 * Text wider than the box scrolls left by speed pixels per call and re-enters at the right
	 * edge once it has fully passed x. Narrower text is centred. A new text starts 10 pixels right
	 * of x.
	 */
	public static void drawScrollingText(final Graphics graphics, final String s, final int speed, final int x, final int y,
			final int width, final int boxHeight) {
		final int stringWidth = BitmapFont.getInstance().stringWidth(s);
		final int lineHeight = GameData.font.getHeight();
		if (GraphicsUtil.lastScrollText == null || s.charAt(0) != GraphicsUtil.lastScrollText.charAt(0)) {
			GraphicsUtil.scrollPos = x + 10;
		}
		GraphicsUtil.lastScrollText = s;
		if (stringWidth > width) {
			GraphicsUtil.scrollPos -= speed;
			// With x=0 and stringWidth 100, the wrap happens once scrollPos drops below -100.
			if (GraphicsUtil.scrollPos + stringWidth < x) {
				GraphicsUtil.scrollPos = width + x;
			}
		} else {
			GraphicsUtil.scrollPos = x + ((width - stringWidth) >> 1);
		}
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		graphics.setClip(x, y, width, boxHeight);
		drawBitmapText(graphics, s, GraphicsUtil.scrollPos, (y + boxHeight - lineHeight) >> 1, 20);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Strict comparisons mean touching edges do not count: (0,0,10,10) and (10,0,5,5) fail because
	 * 10 < 10 is false.
	 */
	public static boolean rectsIntersect(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2,
			final int h2) {
		return x2 < x1 + w1 && y2 < y1 + h1 && x2 + w2 > x1 && y2 + h2 > y1;
	}

	/**
	 * Last wrapped or supplied lines. drawWrappedText and drawTextLines both overwrite it.
	 */
	private static String[] scrollLines;
	// shared scroll position of the text drawing methods
	private static int scrollPos = 245;
	/**
	 * Pixels moved per call by the vertical scrollers.
	 */
	private static int scrollSpeed = 1;

	/**
	 * Scrolls the wrapped text upward inside the box. Because a restart depends only on the first
	 * character, two texts that begin alike keep the running position. Wrapping uses width - x as
	 * the line width.
	 */
	public static void drawWrappedText(final Graphics graphics, final String s, final int x, final int y, final int width, final int boxHeight,
			final int color) {

		final int lineHeight = GameData.font.getHeight();
		if (GraphicsUtil.scrollLines == null) {
			GraphicsUtil.scrollPos = y + lineHeight;
		} else {
			if (s.charAt(0) != GraphicsUtil.scrollLines[0].charAt(0)) {
				GraphicsUtil.scrollPos = y + lineHeight;
			}
		}
		GraphicsUtil.scrollLines = wrapTextByRenderer(s, width - x);
		if (GraphicsUtil.scrollLines == null) {
			return;
		}

		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();

		graphics.setClip(x, y, width, boxHeight);
		// More than two lines scroll; after the last line passes above y, scrolling restarts below
		// the box. With lineHeight 12, four lines and y 100, the reset happens when scrollPos
		// falls below 52.
		if (GraphicsUtil.scrollLines.length > 2) {
			GraphicsUtil.scrollPos -= GraphicsUtil.scrollSpeed;
			if (GraphicsUtil.scrollPos + lineHeight * GraphicsUtil.scrollLines.length < y) {
				GraphicsUtil.scrollPos = y + boxHeight;
			}
		} else {
			GraphicsUtil.scrollPos = y;
		}

		graphics.setColor(color);
		for (int j = 0; j < GraphicsUtil.scrollLines.length; j++) {
			drawBitmapText(graphics, GraphicsUtil.scrollLines[j], x, GraphicsUtil.scrollPos + j * lineHeight, 20);
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws already split lines in white with the system font, using the same scroll rule as
	 * drawWrappedText. A new text restarts at 140.
	 */
	public static void drawTextLines(final Graphics graphics, final String[] lines, final int x, final int y, final int width, final int height) {
		final int lineHeight = GameData.font.getHeight();
		if (GraphicsUtil.scrollLines == null || lines[0].charAt(0) != GraphicsUtil.scrollLines[0].charAt(0)) {
			GraphicsUtil.scrollPos = 140;
		}
		GraphicsUtil.scrollLines = lines;

		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();

		graphics.setClip(x, y, width, height);
		if (GraphicsUtil.scrollLines.length > 2) {
			GraphicsUtil.scrollPos -= GraphicsUtil.scrollSpeed;
			if (GraphicsUtil.scrollPos + lineHeight * GraphicsUtil.scrollLines.length < y) {
				GraphicsUtil.scrollPos = y + height;
			}
		} else {
			GraphicsUtil.scrollPos = y;
		}

		graphics.setColor(16777215);
		for (int j = 0; j < GraphicsUtil.scrollLines.length; j++) {
			graphics.drawString(GraphicsUtil.scrollLines[j], x, j * lineHeight + GraphicsUtil.scrollPos, 0);
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		// Runs whenever scrollPos is above 150 after drawing. That happens after a wrap when
		// y+height exceeds 150, or with two or fewer lines when y does.
		if (scrollPos > 150) {
			DialogBox.hideOverlay();
		}
	}

	/**
	 * Draws only during the first 1700 ms after startTime.
	 */
	public static void drawImageIfRecent(final Graphics graphics, final Image image, final int x, final int y, final long startTime) {
		if (System.currentTimeMillis() - startTime <= 1700) {
			graphics.drawImage(image, x, y, 0);
		}
	}

	/**
	 * Calls per frame (rowSteps*stepRepeat) from the latest call.
	 */
	private static int stepsPerFrame;
	private static int holdTicks;

	/**
	 * Reveals the image from its right edge, keeping that edge at x plus the image width. Each
	 * call advances animTick by one. Frame f=animTick/steps shows the right f/frameCount of the
	 * image in full, plus a band (f+1)/frameCount wide whose height grows by one step per call.
	 * After the last tick it holds the full image for ten more calls, then resets and returns
	 * false without drawing.
	 */
	public static boolean drawAnimFrame(final Graphics graphics, final Image image, final int x, final int y, final int rowSteps, final int frameCount,
			final int stepRepeat) {
		final int steps = rowSteps * stepRepeat;
		stepsPerFrame = steps;
		GraphicsUtil.animFrameCount = frameCount;

		// For frameCount 4 and steps 2, animTick runs 0 to 7.
		if (GraphicsUtil.animTick < GraphicsUtil.animFrameCount * steps - 1) {

			GraphicsUtil.animTick++;
		} else {
			if (GraphicsUtil.holdTicks >= 10) {
				GraphicsUtil.animTick = 0;
				GraphicsUtil.holdTicks = 0;
				return false;
			} else {
				GraphicsUtil.holdTicks++;
			}
		}


		if (GraphicsUtil.animTick / stepsPerFrame < GraphicsUtil.animFrameCount && GraphicsUtil.animTick / stepsPerFrame > 0) {
			graphics.drawRegion(image, image.getWidth() - ((GraphicsUtil.animTick / stepsPerFrame) * image.getWidth()) / GraphicsUtil.animFrameCount, 0, ((GraphicsUtil.animTick / stepsPerFrame) * image.getWidth()) / GraphicsUtil.animFrameCount, image.getHeight(), 0, (x + image.getWidth()) - ((GraphicsUtil.animTick / stepsPerFrame) * image.getWidth()) / GraphicsUtil.animFrameCount, y, 0);
		}

		// Example: width 100, height 40, frameCount 4, steps 2. At animTick 2 this draws the right
		// 50 px at 20 px high; at animTick 3 it draws them at 40 px high.
		graphics.drawRegion(image, image.getWidth() - (((GraphicsUtil.animTick / stepsPerFrame) + 1) * image.getWidth()) / GraphicsUtil.animFrameCount, 0,
				(((GraphicsUtil.animTick / stepsPerFrame) + 1) * image.getWidth()) / GraphicsUtil.animFrameCount, (((GraphicsUtil.animTick - ((GraphicsUtil.animTick
				/ stepsPerFrame) * stepsPerFrame)) + 1) * image.getHeight()) / stepsPerFrame, 0, (x + image.getWidth())
				- (((GraphicsUtil.animTick / stepsPerFrame) + 1) * image.getWidth()) / GraphicsUtil.animFrameCount, y, 0);
		return true;
	}

	/** Forgets an animation left before its end, so that the next one starts at its first frame. */
	public static void stopAnimation() {
		animTick = 0;
		holdTicks = 0;
	}

	private static int animFrameCount;
	/**
	 * Persist between calls; stopAnimation clears them.
	 */
	private static int animTick;

	/**
	 * The source pixel for a target pixel comes from integer ratios: scaling width 4 to 2 maps w=1
	 * to srcX 2. Target pixels left unset stay 0, which is fully transparent because alpha is
	 * processed.
	 */
	public static Image scaleImage(final Image src, final int width, final int height) {
		final int srcw = src.getWidth();
		final int srch = src.getHeight();
		final int pixels[] = new int[width * height];
		final int srcPixels[] = new int[srcw * srch];
		src.getRGB(srcPixels, 0, srcw, 0, 0, srcw, srch);
		//取源图像的RGB并作最近点插值
		for (int h = 0; h < height; h++) {
			for (int w = 0; w < width; w++) {
				final int srcX = w * srcw / width, srcY = h * srch / height;
				if (srcPixels[srcX + srcY * srcw] != 0xffffffff) {//去颜色白色
					pixels[w + (h * width)] = srcPixels[srcX + srcY * srcw];
				}
			}
		}

		return Image.createRGBImage(pixels, width, height, true);
	}

}
