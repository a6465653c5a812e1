// Stand-in for the Nokia UI API's DirectUtils: wraps a MIDP Graphics in a DirectGraphics whose
// horizontal flip is drawn with MIDP 2's drawRegion and Sprite.TRANS_MIRROR.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Only a value of exactly 8192 is mirrored here; Nokia's DirectGraphics also flips
        // vertically and rotates.
        int transform = manipulation == 8192 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
      }
    };
  }
}
