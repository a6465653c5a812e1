/*
 * Covers help pages, character select with wrap-around, story text typing and paging, and the
 * versus screen, in name order on one session. Test b ends at loading, which test c leaves with
 * the right soft key before starting a new game with fighter 0 to check its own first story.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    Phone.toMenu();
  }

  static int get(String name) {
    return (Integer) Phone.get(name);
  }

  /** A slide to the next fighter takes half a second. */
  static void slide(int key) throws Exception {
    Phone.press(key);
    Thread.sleep(300);
  }

  @Test
  public void a_helpShowsItsPagesAndReturnsToTheMenu() throws Exception {
    Phone.pick(3);
    Phone.waitFor("the first help page", () -> Phone.state() == 6 && get("textPhase") == 2, 3000);
    // The first help page starts at offset 0. FIRE moves to phase 3 with a later offset, and FIRE
    // again returns to the menu.
    assertEquals(0, get("textOffset"));
    Phone.press(Phone.FIRE);
    Phone.waitFor("the last help page", () -> get("textPhase") == 3, 3000);
    assertTrue(get("textOffset") > 0);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the menu", () -> Phone.state() == 5, 3000);
  }

  @Test
  public void b_newGamePicksAFighterTellsTheStoryAndShowsTheVersus() throws Exception {
    Phone.pick(0);
    Phone.waitFor("character select", () -> Phone.state() == 9, 3000);
    // There are three fighters: Right from 0 goes 1, 2, 0. Left twice from 0 goes 2, then 1.
    assertEquals(0, get("selected"));
    slide(Phone.RIGHT);
    assertEquals(1, get("selected"));
    slide(Phone.RIGHT);
    slide(Phone.RIGHT);
    assertEquals(0, get("selected"));
    slide(Phone.LEFT);
    slide(Phone.LEFT);
    assertEquals(1, get("selected"));
    Phone.press(Phone.FIRE);
    Phone.waitFor("the story", () -> Phone.state() == 10, 3000);
    // Choosing fighter 1 writes this record before the story is shown.
    assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 0}, Phone.record());
    assertTrue(((String) Phone.get("textData")).startsWith("A letter"));
    int typed = get("textMax");
    Thread.sleep(500);
    // Text is typed out gradually: in half a second, `textMax` grows by fewer than 10.
    assertTrue(get("textMax") > typed && get("textMax") < typed + 10);
    Phone.press(Phone.FIRE);
    // FIRE during typing shows the rest of the page. Later presses turn pages until phase 3.
    Phone.waitFor("a whole page", () -> get("textPhase") >= 2, 2000);
    while(get("textPhase") != 3) {
      Phone.press(Phone.FIRE);
    }
    Phone.press(Phone.FIRE);
    Phone.waitFor("the versus screen", () -> Phone.state() == 12, 2000);
    // The player's fighter 1 faces fighter 0.
    assertArrayEquals(new int[] {1, 0}, (int[]) Phone.get("fighterType"));
    Phone.press(Phone.FIRE);
    Phone.waitFor("loading", () -> Phone.state() >= 13, 2000);
  }

  @Test
  public void c_fighterZeroHasItsOwnFirstStory() throws Exception {
    Phone.backToMenu();
    Phone.pick(0);
    Phone.waitFor("character select", () -> Phone.state() == 9, 3000);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the story", () -> Phone.state() == 10, 3000);
    assertTrue(((String) Phone.get("textData")).startsWith("Kai left"));
  }
}
