/*
 * Walks one fight from loading to the win screen, then starts a hard game to compare it with the
 * easy one. Tests run in name order on one session. Test a records the easy opponent's threshold
 * and hit data, which test f compares against. The opponent is frozen except in test c, where a
 * lower threshold lets it act.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    Phone.toMenu();
    Phone.newGame(0);
  }

  /**
   * Filled in test a from the easy game and read in test f. They are static because JUnit makes a
   * new instance for each test.
   */
  static int easyThreshold;
  static byte[] easyHits;

  static int[] ints(String name) {
    return Phone.ints(name);
  }

  static int action() {
    return ints("action")[0];
  }

  @Test
  public void a_loadingEndsInARoundAndThenTheFight() throws Exception {
    Image[] images = (Image[]) Phone.get("images");
    assertNotNull(images[0]);
    assertNotNull(images[14]);
    assertNotNull(((Vector) Phone.get("frameImages")).elementAt(1));
    assertArrayEquals(new int[] {45, 45}, ints("health"));
    assertEquals(60, Phone.get("roundTimer"));
    easyThreshold = (Integer) Phone.get("aiThreshold");
    // The row is cloned so that the values for the later hard game cannot overwrite it.
    easyHits = ((byte[][]) Phone.get("hitBoxes"))[1].clone();
    Phone.waitFor("the fight", () -> Phone.state() == 15, 8000);
    Phone.freezeOpponent();
  }

  @Test
  public void b_thePlayerWalksJumpsCrouchesAttacksAndUsesTheSpecial() throws Exception {
    int x = ints("fighterX")[0];
    Phone.hold(Phone.RIGHT);
    Thread.sleep(300);
    assertEquals(1, action());
    Phone.release(Phone.RIGHT);
    assertTrue(ints("fighterX")[0] > x);
    Phone.waitFor("standing", () -> action() == 0, 2000);
    Phone.press(Phone.UP);
    assertEquals(2, action());
    // A jump is seen as the player's Y rising above `groundY`; after landing, Y must equal
    // `groundY` again.
    Phone.waitFor("the rise", () -> ints("fighterY")[0] < ints("groundY")[0], 1000);
    Phone.waitFor("the landing", () -> action() == 0, 2000);
    assertEquals(ints("groundY")[0], ints("fighterY")[0]);
    Phone.press(Phone.DOWN);
    assertEquals(3, action());
    Phone.press(Phone.RIGHT);
    assertEquals(4, action());
    Phone.waitFor("crouching again", () -> action() == 3, 2000);
    Phone.press(Phone.UP);
    assertEquals(0, action());
    Phone.gap(36);
    int timer = (Integer) Phone.get("roundTimer");
    Phone.press(Phone.RIGHT);
    Phone.waitFor("the hit", () -> ints("action")[1] == 7, 1000);
    assertTrue(ints("health")[1] < 45);
    // The first landed hit fills the player's meter from 0 to 5.
    assertEquals(5, ints("comboMeter")[0]);
    Phone.waitFor("standing", () -> action() == 0, 2000);
    // With the meter at 5 FIRE starts no special. At 30 it starts action 11 and empties the meter.
    Phone.press(Phone.FIRE);
    assertNotEquals(11, action());
    ints("comboMeter")[0] = 30;
    Phone.press(Phone.FIRE);
    assertEquals(11, action());
    assertEquals(0, ints("comboMeter")[0]);
    Phone.waitFor("the special's end", () -> action() == 0, 4000);
    // The round timer keeps running during the special.
    assertTrue((Integer) Phone.get("roundTimer") < timer);
  }

  @Test
  public void c_theOpponentFightsByItself() throws Exception {
    // At 150 the opponent is allowed to act. The loop runs for up to 8 seconds until the player
    // loses health, noting any opponent action other than 0.
    Phone.set("aiThreshold", 150);
    int health = ints("health")[0];
    boolean moved = false;
    long end = System.currentTimeMillis() + 8000;
    while(System.currentTimeMillis() < end && ints("health")[0] == health) {
      moved |= ints("action")[1] != 0;
      Thread.sleep(20);
    }
    assertTrue(moved);
    assertTrue(ints("health")[0] < health);
    Phone.waitFor("both standing", () -> action() == 0 && ints("action")[1] == 0, 3000);
    Phone.freezeOpponent();
  }

  @Test
  public void d_twoKnockOutsWinTheFight() throws Exception {
    Phone.knockOut();
    Phone.waitFor("the next round", () -> Phone.state() == 14, 4000);
    // After the first knock-out the player has one round win and both health bars are back at 45.
    assertArrayEquals(new int[] {1, 0}, ints("roundWins"));
    assertArrayEquals(new int[] {45, 45}, ints("health"));
    Phone.knockOut();
    Phone.waitFor("the win screen", () -> Phone.state() == 18, 4000);
  }

  @Test
  public void e_theRightSoftKeyLeavesAFightForTheMenu() throws Exception {
    Phone.press(Phone.FIRE);
    Phone.waitFor("the next story", () -> Phone.state() == 10, 3000);
    Phone.toFight();
    Phone.backToMenu();
  }

  @Test
  public void f_onHardTheOpponentHitsHarderAndActsMoreOften() throws Exception {
    // Pick's FIRE and the next one each advance the difficulty item, which must then read 2 for
    // hard.
    Phone.pick(2);
    Phone.press(Phone.FIRE);
    assertEquals(2, Phone.get("difficultyMode"));
    Phone.newGame(0);
    byte[] hits = ((byte[][]) Phone.get("hitBoxes"))[1];
    assertTrue((Integer) Phone.get("aiThreshold") < easyThreshold);
    // Entries 6 to 8 of the opponent's hit data must all be higher than in the easy game.
    for(int i = 6; i < 9; i++) {
      assertTrue(hits[i] > easyHits[i]);
    }
  }
}
