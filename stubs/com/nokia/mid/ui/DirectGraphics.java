// Stand-in for the Nokia UI API's DirectGraphics: the one drawing call the game makes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
  // manipulation 8192 draws the image flipped left to right
  void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
