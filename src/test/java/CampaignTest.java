/*
 * Plays one campaign through the menu on a single emulator session, with each test taking the game
 * from the screen where the previous test left it. Tests drive screens by key presses through
 * Phone, wait on the `state` field, and check the save record and campaign fields. Some steps
 * write fields directly, such as health, timers and the save record, to reach a win, a loss or a
 * later fight quickly.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is required because each test starts on the screen the one before it ended on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    Phone.toMenu();
  }

  static String text() {
    return (String) Phone.get("textData");
  }

  @Test
  public void a_continueWithNoSaveOpensCharacterSelect() throws Exception {
    // Menu item 1 is Continue; without a saved campaign it is expected to go to character select.
    Phone.pick(1);
    Phone.waitFor("character select", () -> Phone.state() == 9, 3000);
    Phone.backToMenu();
  }

  @Test
  public void b_aNewGameSavesAndPlaysTheDifficultyFromTheMenu() throws Exception {
    Phone.pick(2);
    Phone.newGame(0);
    // After a new game with fighter 0, the second and third bytes both hold 1, matching
    // `gameDifficulty`.
    assertArrayEquals(new byte[] {0, 1, 1, 0, 0, 1}, Phone.record());
    assertEquals(1, Phone.get("gameDifficulty"));
  }

  @Test
  public void c_winningAFightSavesAndLeadsToTheNextOpponentsStory() throws Exception {
    Phone.winFight();
    // Compared with the record in b, the first and fourth bytes go from 0 to 1 and the last goes
    // from 1 to 2.
    assertArrayEquals(new byte[] {1, 1, 1, 1, 0, 2}, Phone.record());
    Phone.press(Phone.FIRE);
    Phone.waitFor("the next story", () -> Phone.state() == 10, 3000);
    assertTrue(text().startsWith("Before falling"));
  }

  @Test
  public void d_losingAFightReturnsToTheMenuOnContinue() throws Exception {
    Phone.toFight();
    // Each round is lost on time: the player has 1 health against the frozen opponent's full bar,
    // and the timer is at its last tick.
    for(int round = 0; round < 2; round++) {
      Phone.waitFor("the fight", () -> Phone.state() == 15, 8000);
      Phone.freezeOpponent();
      Phone.ints("health")[0] = 1;
      Phone.set("roundTimer", 1);
      Phone.waitFor("the round's end", () -> Phone.state() == 16, 3000);
    }
    Phone.waitFor("the lose screen", () -> Phone.state() == 17, 8000);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the menu", () -> Phone.state() == 5, 3000);
    // The menu comes back with the cursor on Continue, so test e can go on with FIRE alone.
    assertEquals(1, Phone.get("menuCursor"));
  }

  @Test
  public void e_continueGoesOnToTheOtherOpponentsTheEndingAndTheFinalScreen() throws Exception {
    Phone.set("difficultyMode", 0);
    int[] opponents = new int[3];
    for(int fight = 0; fight < 3; fight++) {
      // Only the first fight starts from the menu; after each win the FIRE at the loop's end leads
      // to the next story.
      if(fight == 0) {
        Phone.press(Phone.FIRE);
        Phone.waitFor("the story", () -> Phone.state() == 10, 3000);
      }
      Phone.toFight();
      opponents[fight] = Phone.ints("fighterType")[1];
      Phone.winFight();
      Phone.press(Phone.FIRE);
    }
    // After the loss, the continued campaign meets opponent types 2, 3 and 4 in that order.
    assertArrayEquals(new int[] {2, 3, 4}, opponents);
    Phone.waitFor("the ending", () -> Phone.state() == 11, 3000);
    assertTrue(text().startsWith("The masked fighter"));
    // The ending has more than one page, so FIRE is pressed until the state leaves 11.
    while(Phone.state() == 11) {
      Phone.press(Phone.FIRE);
    }
    Phone.waitFor("the final screen", () -> Phone.state() == 19, 3000);
    // `gameDifficulty` stays 1 even though `difficultyMode` was set to 0 at the start of this
    // test.
    assertEquals(1, Phone.get("gameDifficulty"));
    Phone.press(Phone.FIRE);
    Phone.waitFor("the menu", () -> Phone.state() == 5, 3000);
  }

  @Test
  public void f_continueLoadsASavedCampaign() throws Exception {
    // With this record, byte 1 gives `difficultyMode` 2 and the last two bytes give `fighterType`
    // {1, 3}.
    Phone.writeRecord(1, 2, 2, 2, 1, 3);
    Phone.pick(1);
    Phone.waitFor("the story", () -> Phone.state() == 10, 3000);
    assertTrue(text().startsWith("Two down"));
    assertArrayEquals(new int[] {1, 3}, Phone.ints("fighterType"));
    assertEquals(2, Phone.get("difficultyMode"));
    Phone.backToMenu();
    // With the fourth byte at 4, Continue goes straight to the ending instead of a story.
    Phone.writeRecord(1, 2, 2, 4, 2, 5);
    Phone.pick(1);
    Phone.waitFor("the ending", () -> Phone.state() == 11, 3000);
    assertTrue(text().startsWith("Bruno"));
  }

  @Test
  public void g_theCreditsRunToTheScrollAndTheMenuAndOnlyTheRightSoftKeyStopsThem() throws Exception {
    Phone.backToMenu();
    Phone.pick(4);
    Phone.waitFor("the credits", () -> Phone.state() == 7, 3000);
    // FIRE must not cut the credits short: the state stays 7.
    Phone.press(Phone.FIRE);
    assertEquals(7, Phone.state());
    // Moving `stateTicks` forward skips the wait, first to the scroll and then to the menu.
    Phone.set("stateTicks", 205);
    Phone.waitFor("the scroll", () -> Phone.state() == 8, 3000);
    Phone.set("stateTicks", 730);
    Phone.waitFor("the menu", () -> Phone.state() == 5, 3000);
    Phone.pick(4);
    Phone.waitFor("the credits", () -> Phone.state() == 7, 3000);
    Phone.backToMenu();
  }
}
