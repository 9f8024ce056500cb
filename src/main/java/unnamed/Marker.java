/*
 * Draws one image frame at a fixed map position. It copies the frame's image and transform at
 * construction and skips drawing when the image lies outside a screen-sized view at the given
 * origin.
 */
package unnamed;

import com.game.Drawable;
import com.game.GraphicsUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Marker implements Drawable {

    private int x;
    private int y;
    private Image image;
    private int transform;

    public Marker(int x, int y, ImageFrame frame) {
        this.x = x;
        this.y = y;
        this.transform = frame.transform;
        this.image = frame.image;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    @Override
    public final void draw(Graphics g, int originX, int originY) {
        // The culling box extends upward from y, because the anchor below places y at the image's
        // bottom edge.
        if (GraphicsUtil.rectsIntersect(this.x, this.y - this.image.getHeight(), this.image.getWidth(), this.image.getHeight(), originX, originY, com.game.GameData.screenWidth, com.game.GameData.screenHeight)) {
            // Anchor 36 is BOTTOM (32) plus LEFT (4), so the screen point (x - originX, y -
            // originY) is the image's bottom-left corner, which matches the culling box.
            g.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), this.transform, this.x - originX, this.y - originY, 36);
        }
    }

    public final boolean inView(int camX, int camY) {
        return GraphicsUtil.rectsIntersect(this.x, this.y - this.image.getHeight(), this.image.getWidth(), this.image.getHeight(), camX, camY, com.game.GameData.screenWidth, com.game.GameData.screenHeight);
    }
}
