/*
 * Cell holds one rectangle of a stage map, placed on a 20-pixel grid, with a stage number and a
 * bit set of flags. The draw method reads these flags to paint the rectangle's border with
 * optional gaps, a fill, and green arrow markers. It then prints the stage's name from
 * StageMap.stageNames at the centre, and drawArrow supplies the arrowheads.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Cell
{

    /**
     * ステージスロット番号
     */
    int label;
    /**
     * 矩形の位置
     */
    int left, top;
    /**
     * 矩形のサイズ
     */
    int width, height;
    /**
     * 壁フラグ
     */
    private int wallFlags;
    /**
     * マーカー背景表示フラグ
     */
    private boolean showMarker = true;

    /**
     * ノード（矩形セル）を初期化します。
     */
    public Cell(int col, int row, int colSpan, int rowSpan, int nodeNum, int minCost)
    {
        // Grid units become pixels at 20 each; for example col 2, row 1, colSpan 3 gives left 40,
        // top 20, width 60.
        left = col * 20;
        top = row * 20;
        width = colSpan * 20;
        height = rowSpan * 20;
        // draw reads StageMap.stageNames[label - 1], so label must run from 1 up to the array
        // length.
        label = nodeNum;
        // Bits 1, 2, 4 and 8 open a gap in the top, right, bottom and left edge, 0x10 fills the
        // cell, and 0x20 to 0x100 add markers in the same edge order.
        wallFlags = 0;
    }

    /**
     * 矩形の枠と壁を描画します。
     */
    public final void draw(Graphics g, Font font)
    {
        int cellLeft = this.left;
        int cellTop = this.top;
        int cellWidth = this.width;
        int cellHeight = this.height;

        // 枠描画 URDL
        if ((wallFlags & 1) != 0)
        {
            // A set wall bit leaves the middle third undrawn; with width 60 the top edge is drawn
            // over 40..60 and 80..100, leaving 60..80 open. Integer division makes the second
            // segment longer when the size is not a multiple of three.
            g.drawLine(cellLeft, cellTop, cellLeft + cellWidth / 3, cellTop);
            g.drawLine(cellLeft + (cellWidth / 3) * 2, cellTop, cellLeft + cellWidth, cellTop);
        }
        else
        {
            // The border lines use whatever colour the Graphics held on entry, because every
            // setColor call in this method comes after the four edges.
            g.drawLine(cellLeft, cellTop, cellLeft + cellWidth, cellTop);
        }

        if ((wallFlags & 2) != 0)
        {
            g.drawLine(cellLeft + cellWidth, cellTop, cellLeft + cellWidth, cellTop + cellHeight / 3);
            g.drawLine(cellLeft + cellWidth, cellTop + (cellHeight / 3) * 2, cellLeft + cellWidth, cellTop + cellHeight);
        }
        else
        {
            g.drawLine(cellLeft + cellWidth, cellTop, cellLeft + cellWidth, cellTop + cellHeight);
        }

        if ((wallFlags & 4) != 0)
        {
            g.drawLine(cellLeft, cellTop + cellHeight, cellLeft + cellWidth / 3, cellTop + cellHeight);
            g.drawLine(cellLeft + (cellWidth / 3) * 2, cellTop + cellHeight, cellLeft + cellWidth, cellTop + cellHeight);
        }
        else
        {
            g.drawLine(cellLeft, cellTop + cellHeight, cellLeft + cellWidth, cellTop + cellHeight);
        }

        if ((wallFlags & 8) != 0)
        {
            g.drawLine(cellLeft, cellTop, cellLeft, cellTop + cellHeight / 3);
            g.drawLine(cellLeft, cellTop + (cellHeight / 3) * 2, cellLeft, cellTop + cellHeight);
        }
        else
        {
            g.drawLine(cellLeft, cellTop, cellLeft, cellTop + cellHeight);
        }

        // 矩形塗り潰し
        if ((wallFlags & 0x10) != 0)
        {
            g.setColor(0, 20, 180);
            // Insetting by one pixel and shrinking by one keeps the fill off the left and top
            // border lines.
            g.fillRect(cellLeft + 1, cellTop + 1, cellWidth - 1, cellHeight - 1);
        }

        // マーカー描画
        if ((wallFlags & 0x20) != 0)
        {
            // Each marker is an 11-pixel green line through the midpoint of an edge, with an
            // arrowhead at its outer end pointing away from the cell.
            int markX = cellLeft + (cellWidth >> 1);
            int markY = cellTop;

            // When showMarker is true, a black 10-by-10 square is painted first so the marker
            // stands out over the border and fill.
            if (showMarker)
            {
                g.setColor(0x000000);
                g.fillRect(markX - 5, markY - 5, 10, 10);
            }
            g.setColor(0, 255, 0);
            g.drawLine(markX, markY - 5, markX, markY + 5);
            drawArrow(g, markX, markY - 5, 0);
        }

        if ((wallFlags & 0x40) != 0)
        {
            int markX = cellLeft + cellWidth;
            int markY = cellTop + (cellHeight >> 1);

            if (showMarker)
            {
                g.setColor(0x000000);
                g.fillRect(markX - 5, markY - 5, 10, 10);
            }

            g.setColor(0, 255, 0);
            g.drawLine(markX - 5, markY, markX + 5, markY);
            drawArrow(g, markX + 5, markY, 1);
        }

        if ((wallFlags & 0x80) != 0)
        {
            int markX = cellLeft + (cellWidth >> 1);
            int markY = cellTop + cellHeight;

            if (showMarker)
            {
                g.setColor(0x000000);
                g.fillRect(markX - 5, markY - 5, 10, 10);
            }
            g.setColor(0, 255, 0);
            g.drawLine(markX, markY - 5, markX, markY + 5);
            drawArrow(g, markX, markY + 5, 2);
        }

        if ((wallFlags & 0x100) != 0)
        {
            int markX = cellLeft;
            int markY = cellTop + (cellHeight >> 1);

            if (showMarker)
            {
                g.setColor(0x000000);
                g.fillRect(markX - 5, markY - 5, 10, 10);
            }
            g.setColor(0, 255, 0);
            g.drawLine(markX - 5, markY, markX + 5, markY);
            drawArrow(g, markX - 5, markY, 3);
        }

        // ラベル描画
        g.setColor(255, 255, 255);
        g.setFont(font);
        // Subtracting half the width of a wide glyph approximates half the text height, so the
        // TOP-anchored name sits roughly centred vertically.
        g.drawString(StageMap.stageNames[label - 1],
                cellLeft + (cellWidth >> 1), cellTop + (cellHeight >> 1) - font.charWidth('\u6811') / 2,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * 矢印を描画します。
     */
    private static void drawArrow(Graphics g, int markX, int markY, int direction)
    {
        // Each case draws four lines that shrink from seven pixels to one, forming a triangle; for
        // up, i = 0 spans markX-3..markX+3 at markY, and i = 3 is a single point at markY-3. Any
        // direction outside 0 to 3 draws nothing.
        switch (direction)
        {
            // 上方向
            case 0:
                for (int i = 0; i < 4; i++)
                {
                    g.drawLine(markX - 3 + i, markY - i, markX + 3 - i, markY - i);
                }
                break;

            // 右方向
            case 1:
                for (int i = 0; i < 4; i++)
                {
                    g.drawLine(markX + i, markY - 3 + i, markX + i, markY + 3 - i);
                }
                break;

            // 下方向
            case 2:
                for (int i = 0; i < 4; i++)
                {
                    g.drawLine(markX - 3 + i, markY + i, markX + 3 - i, markY + i);
                }
                break;

            // 左方向
            case 3:
                for (int i = 0; i < 4; i++)
                {
                    g.drawLine(markX - i, markY - 3 + i, markX - i, markY + 3 - i);
                }
                break;

            default:
                break;
        }
    }

}
