/*
 * Renders a scrollable stage-selection map: a fixed set of Cell nodes drawn through a translated
 * Graphics, with a blinking marker on the node whose label equals selectedId. The constructor
 * fills the shared stage-name table and every node slot, then centres the view on the selected
 * node. scroll then shifts the offsets in 6-pixel steps within clamped bounds, and paint draws
 * with those offsets. The 240 by 320 screen and the 820 by 820 map sizes are set in the
 * constructor.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StageMap {

    public StageMap(int selectedId) {
        this.selectedId = selectedId;
        this.startX = 0;
        this.startY = 0;
        this.screenWidth = 240;
        this.screenHeight = 320;
        this.offsetX = 0;
        this.offsetY = 0;
        this.mapWidth = 820;
        this.mapHeight = 820;
        // Copies the names of stage table children 1 to 23 into slots 0 to 22 of the static array,
        // so each new map overwrites the same shared entries.
        for (int i = 0; i < 23; i++) {
            stageNames[i] = com.game.GameData.stageTable.getChild(i + 1).name;
        }
        // Slot 16 is then replaced by a fixed string, overriding the name copied from child 17.
        stageNames[16] = "\u5cb3\u9633\u697c";
        // All 22 slots of nodes are filled here, in mixed order. centerOnSelected and paint
        // dereference every entry, so an empty slot would throw NullPointerException.
        nodes[0] = new Cell(5, 14, 7, 7, 9, 0);
        nodes[3] = new Cell(9, 36, 5, 3, 14, 0);
        nodes[1] = new Cell(7, 23, 7, 4, 13, 0);
        nodes[2] = new Cell(1, 29, 5, 3, 12, 0);
        nodes[4] = new Cell(12, 18, 9, 4, 7, 0);
        nodes[5] = new Cell(14, 22, 11, 10, 10, 0);
        nodes[6] = new Cell(18, 32, 6, 10, 19, 0);
        nodes[7] = new Cell(21, 0, 5, 4, 5, 0);
        nodes[8] = new Cell(26, 0, 4, 2, 4, 0);
        nodes[9] = new Cell(22, 4, 3, 2, 6, 0);
        nodes[10] = new Cell(27, 4, 3, 2, 23, 0);
        nodes[11] = new Cell(27, 7, 3, 2, 1, 0);
        nodes[12] = new Cell(16, 11, 13, 7, 3, 0);
        nodes[13] = new Cell(21, 19, 4, 2, 8, 0);
        nodes[15] = new Cell(25, 24, 11, 4, 18, 0);
        nodes[16] = new Cell(32, 30, 4, 3, 17, 0);
        nodes[17] = new Cell(36, 10, 5, 5, 22, 0);
        nodes[18] = new Cell(34, 15, 7, 5, 21, 0);
        nodes[19] = new Cell(1, 29, 13, 11, 11, 0);
        nodes[20] = new Cell(21, 4, 9, 7, 2, 0);
        nodes[21] = new Cell(25, 30, 11, 6, 15, 0);
        nodes[14] = new Cell(25, 18, 9, 5, 20, 0);
        // This must run after nodes is filled, because it reads each node's label and position.
        this.centerOnSelected();
    }

    // Scrolls the map so that the selected node sits in the middle of the screen.
    private void centerOnSelected() {
        for (int i = 0; i < this.nodes.length; i++) {
            if (this.selectedId == this.nodes[i].label) {
                // Shift binds looser than minus, so this is -left + (screenWidth - width) / 2. For
                // example, left 100 and width 40 give -100 + 100 = 0. If no label matches, both
                // offsets stay 0.
                this.offsetX = (0 - this.nodes[i].left) + (this.screenWidth - this.nodes[i].width >> 1);
                this.offsetY = (0 - this.nodes[i].top) + (this.screenHeight - this.nodes[i].height >> 1);
                return;
            }
        }
    }

    // Moves the view by 6 pixels, allowing at most 50 pixels beyond the map edges.
    public final void scroll(int direction, int delta) {
        // The valid ranges are offsetY in [-550, 50] and offsetX in [-630, 50]. Directions other
        // than 1 to 4 change nothing.
        switch (direction) {
            case 1:
                this.offsetY += 6;
                if (this.offsetY > 50) {
                    this.offsetY = 50;
                    return;
                }
                break;
            case 2:
                this.offsetY -= 6;
                // The lower bound -(820 - 320) - 50 = -550 lets the map's bottom edge rise 50
                // pixels above the screen's bottom.
                if (this.offsetY < (0 - (this.mapHeight - this.screenHeight)) - 50) {
                    this.offsetY = (0 - (this.mapHeight - this.screenHeight)) - 50;
                    return;
                }
                break;
            case 3:
                this.offsetX += 6;
                if (this.offsetX > 50) {
                    this.offsetX = 50;
                    return;
                }
                break;
            case 4:
                this.offsetX -= 6;
                if (this.offsetX < (0 - (this.mapWidth - this.screenWidth)) - 50) {
                    this.offsetX = (0 - (this.mapWidth - this.screenWidth)) - 50;
                    return;
                }
                break;
        }
    }

    public final void paint(Graphics g, Font font) {
        // Clears the whole screen to black before any node is drawn.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // From here on, nodes draw in map coordinates. The matching translate back at the end
        // keeps later drawing on this Graphics unaffected.
        g.translate(this.offsetX, this.offsetY);
        for (int i = 0; i < this.nodes.length; i++) {
            g.setColor(0xff, 0xff, 0);
            this.nodes[i].draw(g, font);
            if (this.selectedId == this.nodes[i].label) {
                // Counts only the paints that reach the selected node, so the blink rate follows
                // paint calls rather than time.
                this.frameCounter++;
                // Blinking marker on the selected node
                if (this.frameCounter % 5 < 3) {
                    g.setColor(0xff, 0xff, 0);
                    // A 10-pixel yellow disc with an 8-pixel red disc inset by one pixel, centred
                    // horizontally on the node. Its top edge sits 2 pixels plus half a character
                    // width below the node's centre.
                    g.fillArc((this.nodes[i].left + (this.nodes[i].width >> 1)) - 5, (this.nodes[i].top + (this.nodes[i].height >> 1)) + 2 + (font.charWidth('\u6811') >> 1), 10, 10, 0, 360);
                    g.setColor(255, 0, 0);
                    g.fillArc((this.nodes[i].left + (this.nodes[i].width >> 1)) - 4, (this.nodes[i].top + (this.nodes[i].height >> 1)) + 3 + (font.charWidth('\u6811') >> 1), 8, 8, 0, 360);
                }
            }
        }
        g.translate(-this.offsetX, -this.offsetY);
        // Resets the clip to the full 240 by 320 area.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Static, so the array is shared by all StageMap instances and can be read without one.
     */
    public static String[] stageNames = new String[26];
    private int startX;
    private int startY;
    private int screenWidth;
    private int screenHeight;
    private int offsetX;
    private int offsetY;
    private int mapWidth;
    private int mapHeight;
    private int selectedId;
    private Cell[] nodes = new Cell[22];
    private int frameCounter;
}
