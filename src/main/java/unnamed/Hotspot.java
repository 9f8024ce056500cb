/*
 * Holds a rectangular area with an id, a kind byte, labels and an enabled flag, and tests that
 * area for overlap with other rectangles.
 */
package unnamed;

public final class Hotspot {

    public short x;
    public short y;
    public short height;
    public short width;
    public byte kind;
    public short id;
    public boolean enabled;
    public String[] labels;

    public Hotspot(short id, short x, short y, short width, short height, byte kind, String[] labels) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.kind = kind;
        this.labels = labels;
        this.enabled = true;
    }

    public Hotspot() {

    }

    /**
     * All four comparisons are strict, so rectangles that only share an edge do not intersect:
     * this at x 0 with width 10 against a query at x 10 returns false.
     */
    public final boolean intersects(int x, int y, int w, int h) {
        return x < this.x + this.width && this.x < x + w && y < this.y + this.height && this.y < y + h;
    }
}
