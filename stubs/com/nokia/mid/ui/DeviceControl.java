// Stand-in for the Nokia UI API's DeviceControl: the phone's backlight, a device that is not
// here, so setting it does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
  public static void setLights(int num, int level) {
  }
}
