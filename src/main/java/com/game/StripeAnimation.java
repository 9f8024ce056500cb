/*
 * Draws a grid of black squares over the screen that shrink by one pixel per onTimer call.
 * GameScreen.stripesVisible is cleared once they vanish.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class StripeAnimation {
   private int cellWidth;
   private int cellHeight;
   private int areaWidth;
   private int areaHeight;
   private int direction;
   private int curWidth;
   private int curHeight;

   public StripeAnimation(int x, int y, int width, int height, boolean flag) {
      this.direction = 1;
      this.cellWidth = 10;
      this.cellHeight = 10;
      this.curWidth = this.cellWidth;
      this.curHeight = this.cellHeight;
      // The direction ends at -1, so the cells always shrink.
      this.direction = -1;
      this.areaWidth = width;
      this.areaHeight = height;
   }

   public final void onTimer(Graphics g, int tick) {
      g.setColor(0);

      int row;
      // One extra row and column cover the remainder when the area is not a multiple of 10.
      for(row = 0; row < this.areaHeight / this.cellHeight + 1; ++row) {
         for(int col = 0; col < this.areaWidth / this.cellWidth + 1; ++col) {
            g.fillRect(this.cellWidth * col, this.cellHeight * row, this.curWidth, this.curHeight);
         }
      }

      // The sizes drawn are 10, 9, ..., 0. After the size-0 pass the width becomes -1 and the
      // reset below runs, so a transition takes 11 calls.
      this.curWidth += this.direction;
      this.curHeight += this.direction;
      // cells have shrunk away: reset and end the transition
      if (this.curWidth > this.cellWidth - 1 || this.curWidth < 0) {
         this.curWidth = this.cellWidth;
         this.curHeight = this.cellHeight;
         this.direction = -1;
         GameScreen.stripesVisible = false;
      }

   }
}
