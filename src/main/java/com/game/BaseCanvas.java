/*
 * A base canvas that copies the screen size from GameData once, when the class loads. It has
 * helpers that clear the whole screen to one colour and load images from the application's
 * resources.
 */
package com.game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas {
   public static final int screenWidth;
   public static final int screenHeight;

   static {
      screenWidth = GameData.screenWidth;
      screenHeight = GameData.screenHeight;
   }

   public void setFullScreenMode(boolean fullScreen) {
      super.setFullScreenMode(fullScreen);
   }

   public static void fillScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }

   /**
    * Returns null for an empty path, an unsupported extension or a failed load. Only .png, .jpg
    * and .gif reach Image.createImage. For example, "img/a.PNG" passes because the extension check
    * ignores case, and it is loaded as "/img/a.PNG". A .ps path returns null without printing a
    * message.
    */
   public static Image loadImage(String path) {
      if (path.equals("")) {
         return null;
      } else {
         Image image = null;
         String fullPath;
         if (!path.startsWith("/")) {
            fullPath = (new StringBuffer("/")).append(path).toString();
         } else {
            fullPath = path;
         }

         try {
            if (!path.toLowerCase().endsWith(".png") && !path.toLowerCase().endsWith(".jpg") && !path.toLowerCase().endsWith(".gif")) {
               if (path.toLowerCase().endsWith(".ps")) {
                  return null;
               } else {
                  System.out.println((new StringBuffer("不支持读取的文件格式")).append(path).toString());
                  return null;
               }
            } else {
               return Image.createImage(fullPath);
            }
         } catch (IOException e) {
            System.out.println((new StringBuffer("图片")).append(path).append("未取到").toString());
            return null;
         }
      }
   }
}
