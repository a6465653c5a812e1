/*
 * Checks reach, ducking, blocking, combos, meters and time-outs in one fight against a frozen
 * opponent. Tests run in name order and share that fight. Each test sets up its case by writing
 * positions, actions, health and meters directly, so that one rule at a time decides the outcome.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The fight's rules, with the opponent held still but for the attacks the tests start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightRulesTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    Phone.toMenu();
    Phone.newGame(0);
    Phone.waitFor("the fight", () -> Phone.state() == 15, 5000);
    Phone.freezeOpponent();
  }

  static int[] ints(String name) {
    return Phone.ints(name);
  }

  static void standing() throws Exception {
    // Both fighters must be idle before a test arranges the next exchange, or a move still running
    // could absorb the key press.
    Phone.waitFor("both standing", () -> ints("action")[0] == 0 && ints("action")[1] == 0, 3000);
  }

  static void opponentAttacks() {
    // Resetting the ticks makes the forced attack play from its first tick.
    ints("actionTicks")[1] = 0;
    ints("action")[1] = 6;
  }

  @Test
  public void a_anAttackLandsInsideItsReachAndMissesOutsideIt() throws Exception {
    Phone.gap(45);
    // Down then Right is a crouching attack, action 4. At a gap of 45 it misses, so the opponent
    // keeps all 45 health.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT);
    assertEquals(4, ints("action")[0]);
    Phone.waitFor("crouching", () -> ints("action")[0] == 3, 2000);
    assertEquals(45, ints("health")[1]);
    Phone.gap(38);
    Phone.press(Phone.RIGHT);
    Phone.waitFor("the hit", () -> ints("action")[1] == 7, 1000);
    assertTrue(ints("health")[1] < 45);
    // Up stands the player up again so the next test starts from standing.
    Phone.press(Phone.UP);
  }

  @Test
  public void b_crouchingDucksAStandingAttack() throws Exception {
    standing();
    Phone.gap(36);
    Phone.press(Phone.DOWN);
    opponentAttacks();
    // While crouched, the player's health must still be 45 after the standing attack has had time
    // to land.
    Thread.sleep(700);
    assertEquals(45, ints("health")[0]);
    Phone.press(Phone.UP);
    standing();
    Phone.gap(36);
    opponentAttacks();
    Phone.waitFor("the hit", () -> ints("action")[0] == 7, 1000);
    assertTrue(ints("health")[0] < 45);
  }

  @Test
  public void c_walkingAwayBlocksAHit() throws Exception {
    standing();
    int health = ints("health")[0];
    Phone.gap(36);
    // Holding Left, away from the opponent, for 150 ms before the attack puts the player into the
    // block, action 10.
    Phone.hold(Phone.LEFT);
    Thread.sleep(150);
    opponentAttacks();
    Phone.waitFor("the block", () -> ints("action")[0] == 10, 1000);
    Phone.release(Phone.LEFT);
    assertEquals(health, ints("health")[0]);
  }

  @Test
  public void d_theThirdHitOfAComboKnocksDown() throws Exception {
    // Clearing the count first means the first two hits give action 7 and the third gives the
    // knock-down, action 8.
    ints("comboCount")[0] = 0;
    int[] seen = new int[3];
    for(int i = 0; i < 3; i++) {
      standing();
      Phone.gap(36);
      Phone.press(Phone.RIGHT);
      Phone.waitFor("the hit", () -> ints("action")[1] == 7 || ints("action")[1] == 8, 1000);
      seen[i] = ints("action")[1];
    }
    assertArrayEquals(new int[] {7, 7, 8}, seen);
  }

  @Test
  public void e_aHitFillsTheAttackersMeterAndDrainsTheDefenders() throws Exception {
    standing();
    ints("comboMeter")[0] = 0;
    // From 0 and 10 the meters must reach 5 and 7: the attacker gains 5 and the defender loses 3.
    ints("comboMeter")[1] = 10;
    Phone.gap(36);
    Phone.press(Phone.RIGHT);
    Phone.waitFor("the hit", () -> ints("action")[1] == 7, 1000);
    assertArrayEquals(new int[] {5, 7}, ints("comboMeter"));
  }

  @Test
  public void f_onTimeTheRoundGoesToThePlayerOnlyWithMoreHealth() throws Exception {
    standing();
    ints("health")[0] = 30;
    ints("health")[1] = 30;
    Phone.set("roundTimer", 1);
    Phone.waitFor("the round's end", () -> Phone.state() == 16, 3000);
    // Equal health of 30 at time-out gives the round to the opponent, {0, 1}. A 31 to 30 lead then
    // gives it to the player, {1, 1}.
    assertArrayEquals(new int[] {0, 1}, ints("roundWins"));
    Phone.waitFor("the next round", () -> Phone.state() == 15, 8000);
    ints("health")[0] = 31;
    ints("health")[1] = 30;
    Phone.set("roundTimer", 1);
    Phone.waitFor("the round's end", () -> Phone.state() == 16, 3000);
    assertArrayEquals(new int[] {1, 1}, ints("roundWins"));
  }
}
