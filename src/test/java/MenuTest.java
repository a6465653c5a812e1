/*
 * Checks the intro screens, the title, the five-item menu, key repeat, the difficulty item and
 * pausing, on one session in name order. Later tests depend on where the cursor was left: d moves
 * the cursor to 2, and e expects it to stay there while paused.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  static int cursor() {
    return (Integer) Phone.get("menuCursor");
  }

  @Test
  public void a_introScreensLeadToTheTitleAndFireOpensTheMenu() throws Exception {
    assertNotNull(((Image[]) Phone.get("images"))[0]);
    // The intro advances to state 2 without input, and FIRE then moves it to 3.
    Phone.waitFor("the second intro screen by itself", () -> Phone.state() == 2, 5000);
    Phone.press(Phone.FIRE);
    assertEquals(3, Phone.state());
    Phone.waitFor("the title by itself", () -> Phone.state() == 4, 5000);
    // The title must stay on state 4 when no key is pressed.
    Thread.sleep(500);
    assertEquals(4, Phone.state());
    Phone.press(Phone.FIRE);
    Phone.waitFor("the menu", () -> Phone.state() == 5, 2000);
    assertNotNull(((Image[]) Phone.get("images"))[19]);
  }

  @Test
  public void b_upAndDownMoveOverFiveItemsAndWrap() throws Exception {
    assertEquals(0, cursor());
    // The cursor wraps: Up from 0 goes to 4, and two Downs from 4 go through 0 to 1.
    Phone.press(Phone.UP);
    assertEquals(4, cursor());
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    assertEquals(1, cursor());
    Phone.press(Phone.UP);
    assertEquals(0, cursor());
  }

  @Test
  public void c_aHeldKeyRepeatsAndAReleasedOneStops() throws Exception {
    Phone.hold(Phone.DOWN);
    // One second of holding must repeat at least twice. After release the cursor must not move
    // again.
    Thread.sleep(1000);
    Phone.release(Phone.DOWN);
    int moved = cursor();
    assertTrue("moved " + moved, moved >= 2);
    Thread.sleep(800);
    assertEquals(moved, cursor());
  }

  @Test
  public void d_fireOnDifficultyCyclesItsValue() throws Exception {
    while(cursor() != 2) {
      Phone.press(Phone.DOWN);
    }
    int[] seen = new int[4];
    for(int i = 0; i < 4; i++) {
      seen[i] = (Integer) Phone.get("difficultyMode");
      Phone.press(Phone.FIRE);
    }
    // The item cycles 0, 1, 2 and back to 0 and never leaves the menu.
    assertArrayEquals(new int[] {0, 1, 2, 0}, seen);
    assertEquals(5, Phone.state());
  }

  @Test
  public void e_hiddenAndShownAgainTheGamePausesUntilASoftKey() throws Exception {
    Display display = Display.getDisplay(MainMidlet.instance);
    Displayable canvas = display.getCurrent();
    // Showing another screen and then the canvas again must leave the game paused. While paused,
    // ticks stop and Down does not move the cursor; the left soft key resumes.
    display.setCurrent(new Form("call"));
    Thread.sleep(300);
    display.setCurrent(canvas);
    Thread.sleep(300);
    assertTrue((Boolean) Phone.get("paused"));
    int ticks = (Integer) Phone.get("stateTicks");
    Phone.press(Phone.DOWN);
    Thread.sleep(300);
    assertEquals(ticks, Phone.get("stateTicks"));
    assertEquals(2, cursor());
    Phone.press(Phone.SOFT_LEFT);
    assertFalse((Boolean) Phone.get("paused"));
    Thread.sleep(300);
    assertTrue((Integer) Phone.get("stateTicks") > ticks);
  }
}
