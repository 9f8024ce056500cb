/*
 * Immutable pairing of an image with an order value and a drawing transform, as read by
 * FrameSequence and Marker.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageFrame {

    public final Image image;
    public final int order;
    public final int transform;

    public ImageFrame(Image image, int order, int transform) {
        this.order = order;
        this.image = image;
        this.transform = transform;
    }
}
