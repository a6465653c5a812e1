import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs the real MainMidlet in MicroEmulator with no display and presses its keys. */
public class Phone {
  /**
   * Game key codes as the full-screen canvas receives them, soft keys included.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
      SOFT_RIGHT = -7;

  /** Starts the MIDlet on its own thread and waits for the intro. */
  public static void start() throws Exception {
    // The system class loader makes MainMidlet and FightCanvas the same classes the tests reflect
    // on, so the statics read are the running game's.
    new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "MainMidlet"})).start();
    waitFor("the intro", () -> MainMidlet.instance != null
        && MIDletBridge.getMIDletAccess(MainMidlet.instance) != null && display() != null
        && state() == 1, 20000);
  }

  /**
   * Looked up once and kept for every later key.
   */
  static DisplayAccess display;

  static DisplayAccess display() {
    if(display == null) {
      display = MIDletBridge.getMIDletAccess(MainMidlet.instance).getDisplayAccess();
    }
    return display;
  }

  /** Presses just after a tick: a key that comes while a tick runs is dropped if that tick changes state. */
  public static void press(int key) throws Exception {
    // Waits up to 30 × 5 ms for stateTicks to change, so the key lands just after a tick.
    int ticks = (Integer) get("stateTicks");
    for(int i = 0; i < 30 && (Integer) get("stateTicks") == ticks; i++) {
      Thread.sleep(5);
    }
    Thread.sleep(5);
    hold(key);
    // 60 ms held, then 250 ms for the game to act on the key before the caller checks.
    Thread.sleep(60);
    release(key);
    Thread.sleep(250);
  }

  public static void hold(int key) {
    display().keyPressed(key);
  }

  public static void release(int key) {
    display().keyReleased(key);
  }

  public static int state() {
    return (Integer) get("state");
  }

  public static Object get(String name) {
    try {
      // Only static fields of FightCanvas are reachable, because get(null) reads no instance.
      Field f = FightCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void set(String name, Object value) {
    try {
      Field f = FightCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, value);
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object call(String name, Object... args) throws Exception {
    for(Method m : FightCanvas.class.getDeclaredMethods()) {
      // Matches by name and argument count only, so the first of two same-count overloads is the
      // one invoked.
      if(m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  public interface Check {
    boolean ok() throws Exception;
  }

  public static void waitFor(String what, Check check, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while(!check.ok()) {
      if(System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
      }
      Thread.sleep(20);
    }
    // a key pressed while the game thread is still in the tick that changed state is dropped
    Thread.sleep(300);
  }

  /** Goes from the intro to the main menu the way a player does. */
  public static void toMenu() throws Exception {
    // FIRE through the intro screens until the title is set to go on to the menu (nextState 5).
    while(state() < 4 || state() == 4 && (Integer) get("nextState") != 5) {
      press(FIRE);
    }
    waitFor("the menu", () -> state() == 5, 3000);
  }

  /** Leaves any screen past the menu for the menu, with the right soft key. */
  public static void backToMenu() throws Exception {
    press(SOFT_RIGHT);
    waitFor("the menu", () -> state() == 5, 3000);
  }

  /** The save record as the game wrote it: saved, difficulty, start difficulty, fights won, fighters. */
  public static byte[] record() throws Exception {
    RecordStore store = RecordStore.openRecordStore("save", false);
    // A record added to a freshly made store gets id 1, and writeRecord relies on that.
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    return record;
  }

  /** Writes the save record and has the game read it, as it does when it starts. */
  public static void writeRecord(int... values) throws Exception {
    try {
      // Deleting fails when no store exists yet; that is ignored so the add below always lands in
      // a new store.
      RecordStore.deleteRecordStore("save");
    } catch(Exception e) {
    }
    byte[] record = new byte[values.length];
    for(int i = 0; i < values.length; i++) {
      // Values are cast to byte, so anything above 127 wraps negative.
      record[i] = (byte) values[i];
    }
    RecordStore store = RecordStore.openRecordStore("save", true);
    store.addRecord(record, 0, record.length);
    store.closeRecordStore();
    call("loadRecord");
  }

  /** Moves the menu highlight to an item and picks it. */
  public static void pick(int item) throws Exception {
    // Moves only down and counts on the menu wrapping to reach items above the cursor.
    while((Integer) get("menuCursor") != item) {
      press(DOWN);
    }
    press(FIRE);
  }

  public static int[] ints(String name) {
    return (int[]) get(name);
  }

  /** From the menu: a new game with a fighter, through its story and the versus screen to loading. */
  public static void newGame(int fighter) throws Exception {
    pick(0);
    waitFor("character select", () -> state() == 9, 3000);
    while((Integer) get("selected") != fighter) {
      press(RIGHT);
      // A slide takes half a second, and press has already waited 250 ms of it.
      Thread.sleep(300);
    }
    press(FIRE);
    waitFor("the story", () -> state() == 10, 3000);
    toFight();
  }

  /** Through the story and the versus screen to the round. */
  public static void toFight() throws Exception {
    // FIRE through the story until the versus screen, then one more FIRE to go on to the round.
    while(state() != 12) {
      press(FIRE);
    }
    press(FIRE);
    waitFor("the round", () -> state() == 14, 5000);
  }

  /** Puts the opponent this far in front of the player. */
  public static void gap(int gap) throws Exception {
    // The opponent goes at the player's x, plus the gap, plus the first byte of frameWidths' first
    // entry, e.g. 20 + 36 + 30 = 86.
    ints("fighterX")[1] = ints("fighterX")[0] + gap + ((byte[]) ((java.util.Vector) get("frameWidths")).elementAt(0))[0];
    // Gives the game a tick to use the new position.
    Thread.sleep(150);
  }

  /** The opponent stands still: no roll passes this threshold. */
  public static void freezeOpponent() {
    set("aiThreshold", 255);
  }

  /** Knocks the opponent out the way a player does: an attack on its last point of health. */
  public static void knockOut() throws Exception {
    waitFor("the fight", () -> state() == 15, 8000);
    freezeOpponent();
    // On 1 health any landing hit is the knock-out; the loop attacks again after a miss.
    ints("health")[1] = 1;
    while(state() == 15) {
      waitFor("both standing", () -> ints("action")[0] == 0 && ints("action")[1] == 0, 3000);
      gap(36);
      press(RIGHT);
      Thread.sleep(500);
    }
    waitFor("the round's end", () -> state() == 16, 2000);
  }

  /** Wins a fight by two knock-outs, up to the win screen. */
  public static void winFight() throws Exception {
    knockOut();
    knockOut();
    waitFor("the win screen", () -> state() == 18, 8000);
  }
}
