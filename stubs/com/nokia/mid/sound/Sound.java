// Stand-in for the Nokia UI API's Sound: the phone's speaker, a device that is not here, so
// the tones are taken and not played.
package com.nokia.mid.sound;

public class Sound {
  public Sound(byte[] data, int type) {
  }

  public void play(int loop) {
  }

  public void release() {
  }
}
