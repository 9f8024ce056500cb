/*
 * Groups image frames and caches the order values of its first and last frame, so the array must
 * hold at least one frame.
 */
package unnamed;

public final class FrameSequence {

    public ImageFrame[] frames;
    public int firstOrder;
    public int lastOrder;

    public FrameSequence(ImageFrame[] frames) {
        this.frames = frames;
        this.firstOrder = frames[0].order;
        this.lastOrder = frames[frames.length - 1].order;
    }
}
