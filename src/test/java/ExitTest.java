/*
 * Starts the game, reaches the menu and presses the right soft key, which must stop the game
 * thread and remove the MIDlet's context.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void rightSoftKeyInTheMenuEndsTheMidlet() throws Exception {
    Phone.start();
    Phone.toMenu();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the game thread to end", () -> !((Thread) Phone.get("gameThread")).isAlive(), 2000);
    assertNull(MIDletBridge.getMIDletContext(MainMidlet.instance));
  }
}
