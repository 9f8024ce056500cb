/*
 * Shows a centred pop-up list and turns key presses into a script jump. paintMenu draws the box,
 * the highlight bar and the labels. handleInput moves selectedIndex, or on confirm seeks the
 * ScriptRunner to the number held in values at that index and sets GameScreen.controlMode to 0.
 * labels and values are parallel arrays, so values needs at least as many entries as labels.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class Menu {
   private String[] labels;
   private String[] values;
   private byte selectedIndex;

   public Menu(String[] labels, String[] values) {
      this.labels = labels;
      this.values = values;
   }

   public final void paintMenu(Graphics g) {
      MenuScreen menuScreen = GameScreen.uiTheme;
      int width = 106;
      int height = this.labels.length * 20 + 14;
      // The subtraction runs before the shift, so x = (screenWidth - 106) / 2. The y value centres
      // a height of 17 per row, while the box itself is drawn 20 per row.
      int x = GameData.screenWidth - width >> 1;
      int y = GameData.screenHeight - (this.labels.length * 17 + 14) >> 1;
      g.setColor(974828);
      g.fillRect(x, y + 1, width, height - 1);
      // Image 31 is used for the top corners and image 32 for the bottom ones. drawRegion with
      // transform 2 mirrors them for the opposite side, and anchor 20 is TOP | LEFT.
      g.drawImage(menuScreen.images[31], x, y, 20);
      g.drawRegion(menuScreen.images[31], 0, 0, menuScreen.images[31].getWidth(), menuScreen.images[31].getHeight(), 2, x + width - 5, y, 20);
      g.drawRegion(menuScreen.images[32], 0, 0, menuScreen.images[32].getWidth(), menuScreen.images[32].getHeight(), 2, x, y + height - 8, 20);
      g.drawImage(menuScreen.images[32], x + width - 8, y + height - 8, 20);
      g.setColor(1809396);

      // two-pixel border
      for(int i = 0; i < 2; ++i) {
         g.drawLine(x + 5, y + height - i - 1, x + width - 8, y + height - i - 1);
         g.drawLine(x + i, y + 5, x + i, y + height - 8);
         g.drawLine(x + width - i - 1, y + 5, x + width - i - 1, y + height - 8);
         g.drawLine(x + 5, y + i, x + width - 5, y + i);
      }

      g.setColor(0);
      g.setFont(GameData.font);
      g.setColor(1809396);
      // The highlight and the text share their top edge. On a 320-pixel-high screen with 3 labels,
      // the bar for row 0 starts at (320 - 65) / 2 + 8 = 135, and label 0 starts at 160 - 25 =
      // 135. Each row adds 20, and the bar is 17 high.
      g.fillRect(GameData.screenWidth - 106 >> 1, (GameData.screenHeight - (this.labels.length * 17 + 14)) / 2 + 8 + this.selectedIndex * 20, 106, 17);

      for(int i = 0; i < this.labels.length; ++i) {
         g.setColor(0);
         if (i != this.selectedIndex) {
            g.drawString(this.labels[i], GameData.screenWidth - GameData.font.stringWidth(this.labels[i]) >> 1, (BaseCanvas.screenHeight >> 1) - (this.labels.length * 17 >> 1) + i * 20, 0);
         } else {
            g.setColor(16777215);
            g.drawString(this.labels[i], GameData.screenWidth - GameData.font.stringWidth(this.labels[i]) >> 1, (BaseCanvas.screenHeight >> 1) - (this.labels.length * 17 >> 1) + i * 20, 0);
         }
      }

   }

   /**
    * Keys -5 and 53 confirm, -2 and 56 move down, and -1 and 50 move up. The selection wraps both
    * ways: with 3 labels, index 2 goes to 0 and index 0 goes to 2.
    */
   public final void handleInput(ScriptRunner script, int action, int keyCode) {
      switch(keyCode) {
      case -5:
      case 53:
         // The values entry must be a decimal number, since parseInt throws otherwise, and the
         // result is cast to byte.
         script.seekTo((byte)Integer.parseInt(this.values[this.selectedIndex]));
         GameScreen.controlMode = 0;
      default:
         break;
      case -2:
      case 56:
         this.selectedIndex = (byte)(++this.selectedIndex % this.labels.length);
         break;
      case -1:
      case 50:
         --this.selectedIndex;
         if (this.selectedIndex < 0) {
            this.selectedIndex = (byte)(this.labels.length - 1);
         }
      }

   }
}
