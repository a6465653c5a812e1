// Stand-in for the Nokia UI API's FullCanvas (not served by any registry): a Canvas that fills
// the whole screen, so that the soft keys reach keyPressed as -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
