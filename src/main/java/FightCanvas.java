/*
 * Runs a single-player fighting game on a Nokia full-screen canvas. A background thread ticks
 * about every 100 ms: it reads the latest key that keyPressed stored, advances a numbered state
 * machine and then repaints. The states cover timed opening images, the title, the menu, help and
 * story text, credits, fighter select, a versus screen, loading, rounds and result screens.
 * enterState is the only way into a state: it resets per-state counters and input, frees or loads
 * the images and text the state needs from JAR resources, and sets both state and nextState.
 * Rounds run in run through player input, a random-threshold opponent, updateFighter for movement
 * and scrolling, and applyHit/canHit for damage, all sharing static per-side arrays (0 player, 1
 * opponent), while paint reads the same fields and a one-record RecordStore keeps progress.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas and the game loop live in one object, but all game state is static. The constructor
 * must therefore run once before any static helper, because the helpers read fields it sets, such
 * as the screen size and board bounds.
 */
public class FightCanvas extends FullCanvas implements Runnable {
  /**
   * Set by the constructor so that the static loaders can call getClass().getResourceAsStream;
   * every resource load needs it set first.
   */
  private static FightCanvas instance;
  /**
   * Set false by hideNotify, which stops both ticking and painting until showNotify sets it again.
   */
  private static boolean active;
  /**
   * Set on hide and cleared only by a soft key in keyPressed, so the game waits on the pause
   * screen after it comes back.
   */
  private static boolean paused;
  /**
   * The Graphics of the paint call in progress; the static draw helpers use it, so they only work
   * inside paint.
   */
  private static Graphics graphics;
  private static int screenWidth;
  private static int screenHeight;
  private static int centerX;
  private static int centerY;
  private static Image[] images;
  /**
   * Bounds of the 96 by 96 play area centred on the screen; most layout is relative to them.
   * Example on a 128 by 128 screen: boardLeft = (128 - 96) / 2 = 16 and boardRight = 112.
   */
  private static int boardLeft;
  private static int boardTop;
  private static int boardRight;
  private static int boardBottom;
  private static Font font;
  private static int fontHeight;
  private static Sound sound;
  private static Random random;
  private static Thread gameThread;
  /**
   * When true, paint clears the screen to black and draws the static parts; otherwise most states
   * draw only what moves. enterState sets it.
   */
  private static boolean needsRedraw;
  /**
   * Ticks since the current state was entered; run adds one per unpaused tick and enterState
   * resets it, so every timing below counts ticks of about 100 ms.
   */
  private static int stateTicks;
  /**
   * The stateTicks value at the last key press or menu repeat, used for the 3-tick auto-repeat
   * gap.
   */
  private static int inputTick;
  /**
   * Last key from keyPressed, written under the canvas lock. It is a game action (1, 2, 5, 6, 8),
   * -7, or another code passed through; 0 means none.
   */
  private static int pendingKey;
  /**
   * The key kept for menu auto-repeat in state 5.
   */
  private static int currentKey;
  /**
   * The state to switch to. While it differs from state a chosen item is flashing, and both run
   * and paint treat that as a transition.
   */
  private static int nextState;
  /**
   * Bit set of held directions: 1 UP, 2 DOWN, 4 LEFT, 8 RIGHT. keyPressed sets a bit, keyReleased
   * clears it and enterState clears them all.
   */
  private static int heldKeys;
  /**
   * Current and previous choice on the select screen, each 0 to 2; prevSelected drives the slide
   * and a quick reversal.
   */
  private static int selected;
  private static int prevSelected;
  /**
   * Main menu row, 0 to 4, wrapping both ways.
   */
  private static int menuCursor;
  /**
   * Text paging: textOffset is where the current page starts in textData, textConsumed counts
   * characters placed on it during this paint, and textMax is the most ever placed, so a full
   * redraw can replay up to it.
   */
  private static int textOffset;
  private static int textConsumed;
  /**
   * Pen position for text; lineY 0 means the page is not yet laid out.
   */
  private static int lineY;
  private static int lineX;
  private static int textMax;
  /**
   * 0 typing, 1 fill the page at once, 2 page full, 3 end of text.
   */
  private static int textPhase;
  private static String textData;
  /**
   * Image slot of the picture above the text, as returned by loadFrames.
   */
  private static int imageIndex;
  private static int state;
  /**
   * Difficulty of the game in progress: copied from the menu setting difficultyMode (0 to 2) at a
   * new game and saved with the record.
   */
  private static int gameDifficulty;
  /**
   * Index of the current opponent in a run, 0 to 3 during fights; backgroundPalette[stage + 4]
   * needs it below 4.
   */
  private static int stage;
  /**
   * Opponent crouch counter: set to 4 on its first crouch attack and cleared when a roll of 40 or
   * more stands it up.
   */
  private static int aiCrouchAttack;
  private static int difficultyMode;
  /**
   * Whether the saved record can be continued: false once a new game starts, true after each won
   * match.
   */
  private static boolean hasSave;
  /**
   * Backdrop scroll, held to -32..32 by updateFighter; the backdrop and its mirrored copy are
   * drawn shifted by it.
   */
  private static int scrollOffset;
  /**
   * Seconds left in the round, from 60; run counts it down from wall-clock time.
   */
  private static int roundTimer;
  /**
   * Space between the fighters: fighterX[1], the opponent's right edge because it is drawn flipped
   * and right-anchored, minus fighterX[0] and the width of the player's frame 0. Each
   * updateFighter recomputes it.
   */
  private static int fighterGap;
  /**
   * Opponent mode: 0 waits for the player's move, 1 presses an attack.
   */
  private static int aiWait;
  /**
   * An aiRoll (0 to 255) must beat this for the opponent to act, so a lower value gives a busier
   * opponent; it is set once per match in state 13.
   */
  private static int aiThreshold;
  /**
   * Random 0..255 drawn when a type 4 projectile respawns; it sets the projectile's height in
   * updateFighter and which defenders avoid it in canHit.
   */
  private static int randomByte;
  /**
   * Shared by two specials: during the type 0 special it marks the airborne variant, and during
   * the type 4 special it marks the projectile as stopped, so it is hidden and can't hit.
   */
  private static boolean blocking;
  /**
   * timerRunning starts on the first fighting tick and is cleared by enterState. timerStart is the
   * wall time of the last counted second, reset on unpause so a pause costs no time. timerDirty
   * asks paint to clear the timer box.
   */
  private static boolean timerRunning;
  private static boolean timerDirty;
  private static long timerStart;
  /**
   * Random 0..255 for this tick's opponent decision; it is forced to 255 when the opponent is
   * cornered.
   */
  private static int aiRoll;
  /**
   * Fight backdrop colours: index stage for the top band, stage + 4 for the bottom band.
   */
  private static final int[] backgroundPalette = new int[] {6724044, 13399876, 3359846, 2228258, 8938052, 4487236, 5588070, 3355443};
  /**
   * Right-hand fill on the result screens, indexed by the player's type 0 to 2.
   */
  private static final int[] palette = new int[] {13408614, 10053273, 10066278};
  /**
   * Per-side arrays use 0 for the player and 1 for the opponent; fighterX[0] is a left edge,
   * fighterX[1] a right edge.
   */
  private static int[] fighterX = new int[2];
  private static int[] fighterY = new int[2];
  /**
   * startX and groundY hold each side's round start x and resting y, set by loadFighter; only a
   * knocked-out side may sit below groundY.
   */
  private static int[] startX = new int[2];
  private static int[] groundY = new int[2];
  /**
   * The player picks 0 to 2 and the opponent climbs to 4; an opponent of type 3 makes getSideType
   * report the player's type for both sides.
   */
  private static int[] fighterType = new int[2];
  /**
   * Frame shown this tick for each side, or -1 once the current action's animation has run out.
   */
  private static int[] animFrame = new int[2];
  /**
   * Action per side, as the code uses them: 0 idle, 1 walk, 2 jump, 3 crouch, 4 crouching attack,
   * 5 jumping attack, 6 standing attack, 7 light and 8 heavy hit reaction, 9 knocked out, 10
   * block, 11 special, 12 and 13 the loss and win animations.
   */
  private static int[] action = new int[2];
  /**
   * Walk direction for action 1: 0 moves backward, 1 forward.
   */
  private static int[] stanceFlag = new int[2];
  /**
   * Ticks into the current action, used as the index into its frame list.
   */
  private static int[] actionTicks = new int[2];
  /**
   * Round wins: two wins with a lead take the match.
   */
  private static int[] roundWins = new int[2];
  /**
   * Health runs from 45 down to 0; the bar is one pixel per point.
   */
  private static int[] health = new int[2];
  /**
   * 0 to 30: plus 5 per hit landed, minus 3 per hit taken, and a special needs exactly 30.
   */
  private static int[] comboMeter = new int[2];
  /**
   * Hits landed in a row, modulo 3; a wrap to 0 makes the hit heavy.
   */
  private static int[] comboCount = new int[2];
  /**
   * Per-side data loaded by loadFighter: frame Images, widths, y offsets, the frame list
   * (frameData) and per-action start indexes into it (frameIndex). Each Vector has size 2 and
   * holds side 0, then side 1.
   */
  private static Vector frameImages = new Vector();
  private static Vector frameWidths = new Vector();
  private static Vector frameOffsetsY = new Vector();
  private static Vector frameData = new Vector();
  private static Vector frameIndex = new Vector();
  /**
   * Movement constants from loadFighter by type; state 13 negates side 1's moveSpeed and dashSpeed
   * so the same formulas move it leftward.
   */
  private static int[] moveSpeed = new int[2];
  private static int[] jumpRiseTicks = new int[2];
  private static int[] jumpPower = new int[2];
  private static int[] dashSpeed = new int[2];
  /**
   * Nine bytes per side. For attack actions 4 to 6, entry action - 4 is the strike height from the
   * fighter's top, action - 1 the reach compared with fighterGap, and action + 2 the damage.
   */
  private static byte[][] hitBoxes = new byte[2][9];
  /**
   * For a type 4 side, hitX and hitOffset are its projectile's x and y. For other sides, hitOffset
   * holds the attack height relative to the fighter that was hit, used to place the spark.
   */
  private static int[] hitX = new int[2];
  private static int[] hitOffset = new int[2];
  /**
   * Vertical hurt range: a strike counts only between fighterY + bodyTop and fighterY +
   * bodyBottom.
   */
  private static int[] bodyTop = new int[2];
  private static int[] bodyBottom = new int[2];
  /**
   * Counts steps inside an action: jumping-attack ticks, and for type 4 the projectiles launched.
   */
  private static int[] hitCount = new int[2];

  /**
   * Reads the tick-th frame of action act, whose run in frameData lies between frameIndex[act] and
   * frameIndex[act + 1]; past the end it leaves -1, which callers treat as finished. Example: with
   * entries 4 and 7, ticks 0 to 2 give frameData[4..6] and tick 3 gives -1.
   */
  private static final void lookupFrame(int side, int act, int tick) {  // Frame index lookup
    animFrame[side] = -1;
    if (tick < ((byte[]) frameIndex.elementAt(side))[act + 1] -
        ((byte[]) frameIndex.elementAt(side))[act]) {
      animFrame[side] =
          ((byte[]) frameData.elementAt(side))[((byte[]) frameIndex.elementAt(side))[act]
                                               + tick];
    }
  }

  FightCanvas() {
    instance = this;
    random = new Random();
    sound = null;
    screenWidth = this.getWidth();
    screenHeight = this.getHeight();
    centerX = screenWidth / 2;
    centerY = screenHeight / 2;
    boardLeft = (screenWidth - 96) / 2;
    boardTop = (screenHeight - 96) / 2;
    boardRight = boardLeft + 96;
    boardBottom = boardTop + 96;
    font = Font.getDefaultFont();
    fontHeight = font.getHeight();
    frameImages.setSize(2);
    frameWidths.setSize(2);
    frameOffsetsY.setSize(2);
    frameData.setSize(2);
    frameIndex.setSize(2);
    images = new Image[20];
    for(int i = 0; i < images.length; i++) {
      images[i] = null;
    }
    // Loaded before the first state, so the menu shows the saved difficulty and CONTINUE knows
    // whether a save exists.
    this.loadRecord();
    state = 0;
    menuCursor = 0;
    this.enterState(1);
    active = true;
    paused = false;
    // The thread starts last, so run never sees unset layout or images.
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Each tick handles the exit key, takes this tick's key, updates the state, applies FIRE, runs
   * the fight, repaints and sleeps out the rest of 100 ms. An exception skips the rest of that
   * tick, including the sleep, because the catch is inside the loop.
   */
  public void run() {  // Game thread main loop
    while(true) {
      long frameStart = System.currentTimeMillis();
      int tickKey = 0;
      try {
        if(active && !paused) {
          int key = 0;
          // keyPressed passes -7 through unchanged. It quits from the title and menu (state 5 or
          // below) and returns to the menu from any later state.
          if(pendingKey == -7) {
            if(state <= 5) {
              MainMidlet.instance.notifyDestroyed();
              return;
            }

            this.enterState(5);
            stateTicks = 0;
          }

          // A fresh key is used once; tickKey records it so that the end of the tick clears only
          // this key.
          if(pendingKey != 0) {
            currentKey = key = tickKey = pendingKey;
            inputTick = stateTicks;
          } else if(state == 5 && currentKey != 0 && stateTicks >= inputTick + 3) {
            // Menu auto-repeat stops once the key is released
            if((currentKey != 1 || (heldKeys & 1) == 0)
                && (currentKey != 6 || (heldKeys & 2) == 0)
                && (currentKey != 2 || (heldKeys & 4) == 0)
                && (currentKey != 5 || (heldKeys & 8) == 0)) {
              currentKey = 0;
            }

            key = currentKey;
            inputTick = stateTicks;
          }

          stateUpdate: {
            // Cases that break out of the labelled block skip the generic delayed switch after it;
            // only states 4 and 5 reach that switch.
            switch(state) {
              case 1:
              case 2:
              case 3:
                // State 2 lasts 166 ticks; states 1 and 3 last 166 - 136 = 30.
                if(stateTicks == 166 - Math.abs(state - 2) * 136) {
                  this.enterState(state + 1);
                }
                break stateUpdate;
              case 4:
                break;
              case 5:
                // Menu moves are ignored while a chosen item flashes, because nextState has
                // already changed.
                if(state == nextState) {
                  if(key == 1) {
                    // Adding 4 modulo 5 steps up with wrap, so row 0 goes to row 4.
                    menuCursor = (menuCursor + 4) % 5;
                    needsRedraw = true;
                  }

                  if(key == 6) {
                    menuCursor = (menuCursor + 1) % 5;
                    needsRedraw = true;
                  }
                }
                break;
              case 6:
              case 10:
              case 11:
                // Text screens renew full backlight every 10 ticks so the screen stays lit while
                // reading.
                if(stateTicks % 10 == 0) {
                  DeviceControl.setLights(0, 100);
                }
                break stateUpdate;
              case 7:
                if(stateTicks % 10 == 0) {
                  DeviceControl.setLights(0, 100);
                }

                // Credits last 215 ticks, then the scrolling screen follows.
                if(stateTicks == 215) {
                  this.enterState(8);
                }
                break stateUpdate;
              case 8:
                // Ends once the second scrolling strip is off the top: at tick 521 + screenHeight
                // its y is screenHeight - (521 + screenHeight) + 341 = -180, above its 179 rows.
                if(stateTicks == 521 + screenHeight) {
                  this.enterState(5);
                }

                if(stateTicks % 10 == 0) {
                  DeviceControl.setLights(0, 100);
                }
                break stateUpdate;
              case 9:
                if(state == nextState) {
                  // LEFT (2) picks (selected + 2) % 3, the previous fighter; RIGHT picks the next
                  // one.
                  if(key == 2 || key == 5) {
                    int choice = (selected + 1) % 3;
                    if(key == 2) {
                      choice = (selected + 2) % 3;
                    }

                    // A move is taken once the slide has run 5 ticks, or at once if it reverses
                    // the last move. A reversal inside the 8-tick slide mirrors stateTicks so the
                    // slide turns back from where it is; at tick 3 it becomes 5.
                    if(choice == prevSelected || stateTicks >= 5) {
                      if(stateTicks < 9 && choice == prevSelected) {
                        stateTicks = 8 - stateTicks;
                      } else {
                        stateTicks = 0;
                      }

                      prevSelected = selected;
                      selected = choice;
                    }
                  }
                } else if(stateTicks >= 4) {
                  // Runs 4 ticks after FIRE, while the name has flashed. The save is written with
                  // hasSave false, so CONTINUE starts fresh until a match is won.
                  fighterType[0] = selected;
                  // The first opponent is type 1 for player 0 and type 0 for players 1 and 2. Each
                  // won match raises it and skips the player's type, so each run has four
                  // opponents ending with types 3 and 4. Example for player 2: 0, 1, then 2 is
                  // skipped to 3, then 4.
                  fighterType[1] = Math.max(1 - selected, 0);
                  stage = 0;
                  gameDifficulty = difficultyMode;
                  hasSave = false;
                  this.saveRecord();
                  this.enterState(10);
                }
                break stateUpdate;
              case 13:
                // Waits until a paint with the loading message has cleared needsRedraw, so that
                // message stays on screen during the blocking loads below.
                if(!needsRedraw) {
                  int firstFrame = 1;
                  // Each frame goes to a fixed slot. The two extra frames load only when a side's
                  // type is 1, and frame 0 only against type 4, so unused art stays out of memory.
                  int frameCount = 3;
                  if(fighterType[0] == 1 || getSideType(1) == 1) {
                    frameCount += 2;
                  }

                  if(fighterType[1] == 4) {
                    --firstFrame;
                    ++frameCount;
                  }

                  images[0] = Image.createImage("" + (char)(97 + stage));
                  loadFrames(4, firstFrame, frameCount);
                  loadFighter(0);
                  loadFighter(1);
                  // Negated so that updateFighter's forward motion moves the opponent left.
                  dashSpeed[1] = -dashSpeed[1];
                  moveSpeed[1] = -moveSpeed[1];
                  // Meters and round wins reset once per match; health and positions reset per
                  // round in enterState(14).
                  comboMeter[1] = comboMeter[0] = roundWins[1] = roundWins[0] = 0;
                  // Threshold examples: easy against type 1 gives 255 - (40 + 6) = 209; normal
                  // against type 2 gives 255 - (60 + 12 + 20) = 163; hard against type 3 gives 255
                  // - (60 + 24 + 40) = 131.
                  if(gameDifficulty == 0) {
                    // Easy roughly halves the opponent's three damage values and adds one: 9
                    // becomes (9 >> 1) + 1 = 5.
                    hitBoxes[1][6] = (byte)((hitBoxes[1][6] >> 1) + 1);
                    hitBoxes[1][7] = (byte)((hitBoxes[1][7] >> 1) + 1);
                    hitBoxes[1][8] = (byte)((hitBoxes[1][8] >> 1) + 1);
                    aiThreshold = 255 - (40 + (3 << fighterType[1]));
                  } else if(gameDifficulty == 1) {
                    aiThreshold = 255 -
                        ((60 << gameDifficulty - 1) + (3 << fighterType[1])  // AI threshold
                            + (40 >> 2 - gameDifficulty));
                  } else {
                    aiThreshold = 255 -
                        ((30 << gameDifficulty - 1) + (3 << fighterType[1])
                            + (40 >> 2 - gameDifficulty));
                  }

                  this.enterState(14);
                }
                break stateUpdate;
              default:
                break stateUpdate;
            }

            // Move on to the chosen state after a short delay
            if(state != nextState && stateTicks >= 4) {
              this.enterState(nextState);
            }
          }

          // FIRE, game action 8 or the -6 soft key, is handled per state after the update above.
          if(key == 8) {
            switch(state) {
              case 1:
              case 2:
              case 3:
                this.enterState(state + 1);
                break;
              case 4:
                // Starts the 4-tick flash before the menu; further presses don't restart it.
                if(nextState != 5) {
                  nextState = 5;
                  stateTicks = 0;
                  needsRedraw = true;
                }
                break;
              case 5:
                if(nextState == 5) {
                  if(menuCursor == 0) {
                    nextState = 9;
                  }

                  if(menuCursor == 1) {
                    // Without a save, CONTINUE starts a new game. With one, stage 4, reached after
                    // four wins, goes to the ending text instead of the next story.
                    if(!hasSave) {
                      nextState = 9;
                    } else {
                      loadRecord();
                      if(stage < 4) {
                        nextState = 10;
                      } else {
                        nextState = 11;
                      }
                    }
                  }

                  if(menuCursor == 2) {
                    // Difficulty changes in place and the menu stays open.
                    difficultyMode = (difficultyMode + 1) % 3;
                    needsRedraw = true;
                  }

                  if(menuCursor == 3) {
                    nextState = 6;
                  }

                  if(menuCursor == 4) {
                    nextState = 7;
                  }

                  // Restarts the count so the flash lasts 4 ticks before the switch.
                  stateTicks = 0;
                }
                break;
              case 6:
              case 10:
              case 11:
                // FIRE while typing (phase 0) shows the rest of the page at once. On a full page
                // (2) it turns to the next page, which starts textMax characters on. At the end
                // (3) it leaves: the story goes to the versus screen, the ending to the final
                // screen and help to the menu.
                if(textPhase == 0) {
                  ++textPhase;
                }

                if(textPhase == 2) {
                  textOffset += textMax;
                  textConsumed = 0;
                  lineY = 0;
                  lineX = 0;
                  textMax = 0;
                  textPhase = 0;
                }

                if(textPhase == 3) {
                  if(state == 10) {
                    this.enterState(12);
                  } else if(state == 11) {
                    this.enterState(19);
                  } else {
                    this.enterState(5);
                  }
                }
                break;
              case 9:
                // Confirms the highlighted fighter; the state update commits it 4 ticks later.
                if(nextState == 9) {
                  stateTicks = 0;
                  nextState = 10;
                  needsRedraw = true;
                }
                break;
              case 12:
                needsRedraw = true;
                this.enterState(13);
                break;
              case 17:
              case 19:
                // After a loss or the final screen, the menu opens on CONTINUE.
                menuCursor = 1;
                this.enterState(5);
                break;
              case 18:
                // After a win, this goes to the next story while stage is below 4 and to the
                // ending text once it reaches 4.
                this.enterState(11 - Math.min(4 - stage, 1));
                break;
              default:
                break;
            }
          }

          // Fight states: count the clock, read both frames, take player input, run the opponent,
          // move both sides, then resolve hits.
          if(state >= 14 && state <= 16) {
            // A loop, so seconds missed by a slow tick all count. When time runs out, the side
            // with more health takes the round, with a tie going to the opponent; enterState(16)
            // clears timerRunning, which ends the loop.
            while(timerRunning && System.currentTimeMillis() - timerStart >= 1000L) {
              timerStart += 1000L;
              timerDirty = true;
              --roundTimer;
              if(roundTimer < 0) {
                roundTimer = 0;
                if(health[0] > health[1]) {
                  ++roundWins[0];
                } else {
                  ++roundWins[1];
                }

                this.enterState(16);
              }
            }

            // Refreshed before input, so -1 means the previous action has finished.
            lookupFrame(0, action[0], actionTicks[0]);
            lookupFrame(1, action[1], actionTicks[1]);
            if(state == 15) {  // Fighting state
              if(action[0] != 9 && action[1] != 9) {
                // The clock starts on the first fighting tick, not during the round intro.
                if(!timerRunning) {
                  timerStart = System.currentTimeMillis();
                  timerRunning = true;
                  timerDirty = true;
                }

                if(action[1] == 9) {
                  pendingKey = 0;
                }

                // Input works on a local copy that is written back to action[0] below; resetting
                // actionTicks restarts the new action's animation.
                int playerAction = action[0];
                // From idle, UP jumps, DOWN crouches and LEFT walks back. RIGHT attacks when close
                // and walks forward from 40 pixels of gap. FIRE starts the special only with a
                // full meter of 30, which it empties.
                if(playerAction == 0) {
                  fighterY[0] = groundY[0];
                  hitCount[0] = 0;
                  if(pendingKey != 0) {
                    if(pendingKey == 1) {
                      playerAction = 2;
                      hitCount[0] = 0;
                    }

                    if(pendingKey == 2) {
                      playerAction = 1;
                      stanceFlag[0] = 0;
                    }

                    if(pendingKey == 5) {
                      playerAction = 6;
                      if(fighterGap >= 40) {
                        playerAction = 1;
                        stanceFlag[0] = 1;
                      }
                    }

                    if(pendingKey == 6) {
                      playerAction = 3;
                    }

                    if(pendingKey == 8 && comboMeter[0] == 30) {
                      playSoundById(6);
                      playerAction = 11;
                      comboMeter[0] = 0;
                    }

                    actionTicks[0] = 0;
                  }
                } else if(playerAction == 3) {
                  if(pendingKey != 0) {
                    if(pendingKey == 1) {
                      playerAction = 0;
                    }

                    if(pendingKey == 8 && comboMeter[0] == 30) {
                      playSoundById(6);
                      playerAction = 11;
                      comboMeter[0] = 0;
                    }

                    if(pendingKey == 5) {
                      playerAction = 4;
                    }

                    actionTicks[0] = 0;
                  }
                } else if(animFrame[0] == -1) {
                  if(playerAction == 4) {
                    playerAction = 3;
                  } else if(playerAction == 6) {
                    playerAction = 0;
                  } else if(playerAction != 9) {
                    if(pendingKey != 0) {
                      if(pendingKey == 1) {
                        playerAction = 2;
                        hitCount[0] = 0;
                      }

                      if(pendingKey == 2) {
                        playerAction = 1;
                        stanceFlag[0] = 0;
                      }

                      if(pendingKey == 5) {
                        playerAction = 6;
                        if(fighterGap >= 40) {
                          playerAction = 1;
                          stanceFlag[0] = 1;
                        }
                      }

                      if(pendingKey == 6) {
                        playerAction = 3;
                      }

                      if(pendingKey == 8 && comboMeter[0] == 30) {
                        playSoundById(6);
                        playerAction = 11;
                        comboMeter[0] = 0;
                        actionTicks[0] = 0;
                      }
                    } else if((heldKeys & 4) == 0 && (heldKeys & 8) == 0) {
                      if(playerAction != 3 && playerAction != 9) {
                        playerAction = 0;
                      }
                    } else {
                      if(playerAction == 7 || playerAction == 8 || playerAction == 10) {
                        playerAction = 1;
                      }

                      stanceFlag[0] = 1;
                      if((heldKeys & 4) != 0) {
                        stanceFlag[0] = 0;
                      }
                    }
                  }

                  // Only the special keeps its tick count here; every other action restarts at
                  // tick 0.
                  if(playerAction != 11) {
                    actionTicks[0] = 0;
                  }
                } else if(playerAction == 2 && pendingKey == 5 && animFrame[0] != 1) {
                  playerAction = 5;
                  ++animFrame[0];
                }

                // The key is used up by the fight even if no branch used it.
                pendingKey = 0;
                action[0] = playerAction;
              } else {
                this.enterState(16);
              }
            }

            this.updateFighter(0);
            if(state == 15) {
              aiRoll = random.nextInt() & 255;  // Opponent AI
              // The opponent's hit reaction ends in idle when its animation runs out.
              if((action[1] == 7 || action[1] == 8) && animFrame[1] == -1) {
                action[1] = 0;
                actionTicks[1] = 0;
              }

              // When the backdrop is fully scrolled and the opponent is pinned at the right edge,
              // it always acts with a roll of 255, and it goes back to waiting when idle and
              // close.
              if(scrollOffset == 32 && fighterX[1] == boardRight) {
                if(action[1] == 0 && fighterGap < 40) {
                  aiWait = 0;
                }

                aiRoll = 255;
              }

              // While the player is knocked out, the opponent only replays its current animation.
              if(action[0] == 9) {
                if(animFrame[1] == -1) {
                  actionTicks[1] = 0;
                }
              } else if(action[1] == 0) {
                hitCount[1] = 0;
                if(aiWait == 0) {
                  if(aiRoll > aiThreshold) {
                    aiRoll = random.nextInt() & 255;
                    if(scrollOffset == 32 && fighterX[1] == boardRight) {
                      aiRoll = 255;
                    }

                    if(action[0] == 11) {
                      action[1] = 10;
                      actionTicks[1] = 0;
                    }

                    if((action[0] == 3 || action[0] == 4 || action[0] == 5) && fighterGap < 50) {
                      if(aiRoll > aiThreshold + (255 - aiThreshold >> 1)) {
                        if(action[0] == 5) {
                          action[1] = 6;
                        } else {
                          action[1] = 2;
                          hitCount[1] = 0;
                          aiWait = 1;
                        }

                        actionTicks[1] = 0;
                      } else if(aiRoll > aiThreshold) {
                        if(action[0] == 5) {
                          action[1] = 10;
                        } else {
                          action[1] = 1;
                          stanceFlag[1] = 0;
                        }

                        actionTicks[1] = 0;
                      }
                    } else if(aiRoll > aiThreshold) {
                      // An idle, walking or blocking player switches the opponent to attack mode.
                      // A player jump gets a standing attack, a crouch or crouching attack gets a
                      // jump, and a standing attack gets a crouch.
                      switch(action[0]) {
                        case 0:
                        case 1:
                        case 10:
                          aiWait = 1;
                          break;
                        case 2:
                          action[1] = 6;
                          actionTicks[1] = 0;
                          aiWait = 1;
                          break;
                        case 3:
                        case 4:
                          action[1] = 2;
                          hitCount[1] = 0;
                          actionTicks[1] = 0;
                          aiWait = 1;
                          break;
                        case 6:
                          action[1] = 3;
                          aiWait = 1;
                          actionTicks[1] = 0;
                          break;
                        default:
                          break;
                      }
                    }
                  }
                } else if(aiWait == 1 && aiRoll > aiThreshold) {
                  aiRoll = random.nextInt() & 255;
                  if(scrollOffset == 32 && fighterX[1] == boardRight) {
                    aiRoll = 255;
                  }

                  if(comboMeter[1] == 30 && fighterType[1] != 3) {
                    playSoundById(6);
                    action[1] = 11;
                    comboMeter[1] = 0;
                  } else if(fighterGap < 45) {
                    action[1] = 3;
                    if(aiRoll >= 170) {
                      action[1] = 2;
                      hitCount[1] = 0;
                    } else if(aiRoll >= 85) {
                      action[1] = 6;
                      if(aiRoll > 100) {
                        aiWait = 0;
                      }
                    }
                  } else if(aiRoll > 128) {
                    action[1] = 1;
                    stanceFlag[1] = 1;
                  } else {
                    action[1] = 2;
                    hitCount[1] = 0;
                  }

                  actionTicks[1] = 0;
                }
              } else if(action[1] == 3) {
                // In waiting mode a crouch ends at once.
                if(aiWait != 1) {
                  action[1] = 0;
                } else {
                  // The first crouching attack is always made. After it, a roll of 40 or more
                  // stands the opponent up, and above 128 it also goes back to waiting.
                  if(aiCrouchAttack == 4) {
                    action[1] = 4;
                    if(aiRoll >= 40) {
                      action[1] = 0;
                      aiCrouchAttack = 0;
                      if(aiRoll > 128) {
                        aiWait = 0;
                      }
                    }
                  } else {
                    action[1] = 4;
                    aiCrouchAttack = 4;
                  }

                  actionTicks[1] = 0;
                }
              } else if(animFrame[1] == -1) {
                if(action[1] != 11 || hitCount[1] >= 3 || fighterType[1] != 4) {
                  hitCount[1] = 0;
                  if(action[1] == 4) {
                    action[1] = 3;
                  } else if(action[1] != 9) {
                    action[1] = 0;
                  }
                }

                actionTicks[1] = 0;
              } else if(action[1] == 2) {
                switch(action[0]) {
                  case 0:
                  case 1:
                  case 6:
                    if(fighterType[1] != 4 && actionTicks[1] == (jumpRiseTicks[1] << 1) - 8) {
                      action[1] = 5;
                      break;
                    }
                  case 3:
                  case 4:
                    if(actionTicks[1] == (jumpRiseTicks[1] << 1) - 7) {
                      action[1] = 5;
                    }
                    break;
                  case 2:
                  case 5:
                    if(actionTicks[1] == (jumpRiseTicks[1] << 1) - 2 >> 1) {
                      action[1] = 5;
                    }
                    break;
                  default:
                    break;
                }

                // After a jumping attack, the opponent goes back to waiting for three of the four
                // low-bit values of its roll.
                if(action[1] == 5 && (aiRoll & 3) > 0) {
                  aiWait = 0;
                }
              }
            }

            this.updateFighter(1);
            // Hits are resolved only while neither side is in a hit reaction or knocked out. The
            // opponent hitting the player sets bit 1 and the reverse sets bit 2, so 3 means both
            // landed; otherwise hits - 1 is the side that was hit, and its own combo count resets.
            // The attacker's count having wrapped to 0 picks the other sound kind.
            if(state == 15 && (action[0] < 7 || action[0] > 9)
                && (action[1] < 7 || action[1] > 9)) {
              int hits = this.applyHit(1, 0) + (this.applyHit(0, 1) << 1);
              if(hits == 3) {
                playSoundForSide(3, 0);
              } else if(hits != 0) {
                --hits;
                comboCount[hits] = 0;
                if(comboCount[1 - hits] == 0) {
                  playSoundForSide(3, hits);
                } else {
                  playSoundForSide(2, hits);
                }
                lookupFrame(hits, action[hits], 0);
              }
            }

            // The round intro plays a sound at tick 5 and starts fighting at tick 26; the round
            // end decides the match at its own tick 26.
            if(state == 14 && stateTicks == 5) {
              playSoundById(8);
            }

            if(stateTicks == 26) {
              if(state == 14) {
                this.enterState(15);
              } else if(state == 16) {
                timerRunning = false;
                // Winning advances stage and the opponent type, skipping the player's own type,
                // and saves with hasSave true.
                if(roundWins[0] >= 2 && roundWins[0] > roundWins[1]) {
                  ++stage;
                  ++fighterType[1];
                  if(fighterType[1] == fighterType[0]) {
                    ++fighterType[1];
                  }

                  hasSave = true;
                  this.saveRecord();
                  playSoundById(9);
                  this.enterState(18);
                } else if(roundWins[1] >= 2 && roundWins[1] > roundWins[0]) {
                  this.enterState(17);
                } else {
                  // Otherwise another round starts, and enterState(14) resets health and
                  // positions.
                  this.enterState(14);
                }
              }
            } else if(state == 16 && roundTimer == 0) {
              if(health[0] > health[1]) {
                if(action[1] == 0) {
                  animFrame[1] = 11;
                }
              } else if(action[0] == 0) {
                animFrame[0] = 11;
              }
            }
          }
        }

        // Repaints every tick; serviceRepaints waits for the paint to finish except in states 7
        // and 8.
        repaint();
        if(state != 7 && state != 8) {
          serviceRepaints();
        }

        if(active && !paused) {
          ++stateTicks;
        }

        synchronized(this) {  // A key pressed during this tick is kept for the next
          if(pendingKey == tickKey) {
            pendingKey = 0;
          }
        }
        long elapsed = System.currentTimeMillis() - frameStart;
        // Sleeps out the rest of 100 ms; a tick that took longer runs the next one at once.
        if(elapsed < 100L) {
          Thread.sleep(100L - elapsed);
        }
      } catch(Exception e) {
      }
    }
  }

  private static int crc32(byte[] data, int from, int to) {  // CRC32 of a PNG chunk, for the rebuilt frame headers
    // Rebuilds the 256-entry table on each call using the reflected CRC-32 polynomial of the PNG
    // standard.
    int[] table = new int[256];

    int n = 0;
    while(n < 256) {
      int value = n;

      for(int bit = 0; bit < 8; ++bit) {
        if((value & 1) != 0) {
          value = -306674912 ^ value >>> 1;
        } else {
          value >>>= 1;
        }
      }

      table[n++] = value;
    }

    // Starts at all ones and inverts at the end, the standard CRC-32 conditioning, over
    // data[from..to).
    int crc = -1;
    for(int i = from; i < to; ++i) {
      crc = table[(crc ^ data[i]) & 255] ^ crc >>> 8;
    }

    return ~crc;
  }

  /**
   * Draws the width by height window whose top-left in images[image] is (srcX, srcY) at (x, y), by
   * clipping and shifting the whole image, then restores the full-screen clip.
   */
  private static void drawFrameClipped(int image, int x, int y, int width, int height, int srcX, int srcY) {
    graphics.setClip(x, y, width, height);
    graphics.drawImage(images[image], x - srcX, y - srcY, 20);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * The anchor uses the MIDP Graphics constants, e.g. 17 is TOP|HCENTER and 65 BASELINE|HCENTER.
   */
  private static void drawText(String text, int x, int y, int anchor, int color) {
    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }

  private static void fillColorRect(int x, int y, int width, int height, int color) {
    graphics.setColor(color);
    graphics.fillRect(x, y, width, height);
  }

  /**
   * Shifts entry past all earlier packs by adding their counts, then joins two chars big-endian
   * into the byte size of that PNG in the pack's resource.
   */
  private static int readPackedInt(int pack, int entry) {  // Reads a 16-bit entry from a packed size table
    while(pack > 0) {
      --pack;
      entry += "\2\3\5\3\6".charAt(pack);
    }

    return ("\0\142\0\142\0\146\0\221\0\130\0\125\0\134\0\134\0\134\0\134\0\142\0\142\0\142\0\131\0\136\0\124\0\124\0\141\0\145".charAt(entry * 2 + 1) & 255)
        | ("\0\142\0\142\0\146\0\221\0\130\0\125\0\134\0\134\0\134\0\134\0\142\0\142\0\142\0\131\0\136\0\124\0\124\0\141\0\145".charAt(entry * 2) << 8);
  }

  /**
   * Reads count PNGs of a pack starting at image first: it skips the sizes of the earlier images,
   * then stores the images from the returned slot on. The slot is first plus the counts of the
   * earlier packs, so an image lands in the same slot however many are loaded. It returns -1 if it
   * fails before the skip finishes.
   */
  private static int loadFrames(int pack, int first, int count) {  // Load PNG frame images from JAR
    int skipCount = first;
    int skipBytes = 0;
    int slot = -1;

    try {
      DataInputStream in =
          new DataInputStream(instance.getClass().getResourceAsStream("" + (char)(48 + pack)));

      while(skipCount > 0) {
        --skipCount;
        skipBytes += readPackedInt(pack, skipCount);
      }

      // readFully into a throwaway buffer skips exactly skipBytes, whereas InputStream.skip may
      // skip fewer.
      in.readFully(new byte[skipBytes]);
      slot = first;

      for(int i = 0; i < pack; ++i) {
        slot += "\2\3\5\3\6".charAt(i);
      }

      int target = slot;

      for(int i = 0; i < count; ++i) {
        byte[] data = new byte[readPackedInt(pack, first + i)];
        in.readFully(data);
        images[target++] = Image.createImage(data, 0, data.length);
      }

      in.close();
      // Frees the temporary buffers of the reads.
      System.gc();
      return slot;
    } catch(Exception e) {
      return slot;
    }
  }

  private static void enterState(int newState) {  // Switches to a state and loads what it shows
    // Every entry resets text layout, selection, ticks and all input, so a key held across a
    // switch must be pressed again. Setting nextState equal to state at the end ends any
    // transition.
    int textId = -1;
    textData = null;
    textConsumed = 0;
    lineY = 0;
    lineX = 0;
    textPhase = 0;
    textMax = 0;
    textOffset = 0;
    selected = 0;
    stateTicks = 0;
    heldKeys = 0;
    currentKey = 0;
    pendingKey = 0;
    needsRedraw = true;
    timerRunning = false;
    // The win and loss screens drop the opponent's frames and keep the player's frames for the
    // result animation.
    if(newState == 18 || newState == 17) {
      frameImages.setElementAt(null, 1);
    }

    // These states free every image slot and both sides' fighter data first. Entering the menu
    // keeps slot 19, so its background loads only once.
    if(newState == 2 || newState == 12 || newState == 4 || newState == 5 || newState == 7
        || newState == 8 || newState == 10 || newState == 11 || newState == 13 || newState == 19) {
      int index = images.length;

      while(--index >= 0) {
        if(index != 19 || newState != 5) {
          images[index] = null;
        }
      }

      // index is -1 after the loop above, so this clears sides 0 and 1.
      while(++index < 2) {
        frameImages.setElementAt(null, index);
        frameWidths.setElementAt(null, index);
        frameOffsetsY.setElementAt(null, index);
        frameData.setElementAt(null, index);
        frameIndex.setElementAt(null, index);
      }
    }

    System.gc();
    switch(newState) {
      case 1:
        loadFrames(0, 0, 2);
        break;
      case 2:
        loadFrames(1, 0, 2);
        break;
      // Falls through to 5 after the sound, so both states load the menu background if it is
      // missing.
      case 4:
        playSoundById(0);
      case 5:
        if(images[19] == null) {
          try {
            images[19] = Image.createImage("e");
          } catch(Exception e) {
          }
        }
        break;
      case 6:
        textId = 9;
        imageIndex = loadFrames(3, 0, 1);
        break;
      case 7:
        // Credits use type 2 on side 0, overwriting the player's type; the next game sets it again
        // from the select screen or the record.
        fighterType[0] = 2;
        loadFighter(0);
        loadFrames(1, 0, 1);
        break;
      case 8:
        loadFrames(1, 1, 1);
        break;
      case 9:
        // Starting at 10 puts the select slide past its end, so nothing slides on entry.
        stateTicks = 10;
        loadFrames(2, 0, 4);
        break;
      case 10:
        textId = stage;
        imageIndex = loadFrames(3, 1, 1);
        // Player type 0 gets texts 4 and 5 for the first two stages.
        if(fighterType[0] == 0 && stage < 2) {
          textId = 4 + stage;
        }
        break;
      case 11:
        imageIndex = loadFrames(3, 2, 1);
        textId = 6 + fighterType[0];
        playSoundById(0);
        break;
      case 12:
        loadFrames(2, 1, 4);
        break;
      case 13:
      default:
        break;
      case 14:
        // Per-round reset; meters and round wins carry over through the match.
        scrollOffset = 0;

        for(int side = 0; side < 2; ++side) {
          fighterX[side] = startX[side];
          fighterY[side] = groundY[side];
          health[side] = 45;
          action[side] = 0;
          comboCount[side] = 0;
        }

        timerDirty = true;
        roundTimer = 60;
        aiCrouchAttack = 0;
        break;
      case 15:
      case 16:
        // From here the fight screen is drawn over itself rather than cleared.
        needsRedraw = false;
        break;
      case 17:
      case 18:
        loadFrames(2, fighterType[0] + 1, 1);
        break;
      case 19:
        loadFrames(1, 1, 2);
        break;
    }

    // Entry textId gives the start and entry textId + 1 the end of the text's bytes in resource t,
    // each a big-endian pair of chars; the text is read after skipping start bytes.
    if(textId != -1) {
      int start = ("\0\0\0\250\1\36\1\213\2\12\2\240\3\37\3\312\4\160\5\15\6\126".charAt(textId * 2 + 1) & 255)
          | ("\0\0\0\250\1\36\1\213\2\12\2\240\3\37\3\312\4\160\5\15\6\126".charAt(textId * 2) << 8);
      byte[] text = new byte[(("\0\0\0\250\1\36\1\213\2\12\2\240\3\37\3\312\4\160\5\15\6\126".charAt(textId * 2 + 3) & 255)
          | ("\0\0\0\250\1\36\1\213\2\12\2\240\3\37\3\312\4\160\5\15\6\126".charAt(textId * 2 + 2) << 8)) - start];

      try {
        DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("t"));
        in.readFully(new byte[start]);
        in.readFully(text);
        in.close();
      } catch(Exception e) {
      }

      // If the read fails, textData still has the full length, made of zero bytes.
      textData = new String(text);
    }

    nextState = newState;
    state = newState;
  }

  private static void drawText(String text, int x, int y, int anchor, int shadowColor, int color) {
    // Shadow one pixel down and right, then the text itself.
    drawText(text, x + 1, y + 1, anchor, shadowColor);
    drawText(text, x, y, anchor, color);
  }

  private static void drawFrame(int image, int x, int y, int anchor) {
    // Anchor 0 stands for TOP|LEFT (20).
    if(anchor == 0) {
      anchor = 20;
    }

    graphics.drawImage(images[image], x, y, anchor);
  }

  protected void paint(Graphics g) {
    // transitioning is 1 while a chosen state is pending; menus flash during it. needsRedraw is
    // cleared at the end, except when the fight screen returns early to keep it set.
    int transitioning = nextState != state ? 1 : 0;
    if(!active) {
      return;
    } else {
      graphics = g;
      if(paused) {
        // The pause screen is drawn once per redraw request; keyPressed resumes on a soft key.
        if(needsRedraw) {
          fillColorRect(0, 0, screenWidth, screenHeight, 16777215);
          drawText("PAUSED", centerX, centerY - fontHeight * 2, 17, 0);
          drawText("PRESS A SOFT KEY", centerX, centerY, 17, 0);
          drawText("TO GO ON", centerX, centerY + fontHeight, 17, 0);
          needsRedraw = false;
        }

      } else {
        if(needsRedraw) {
          fillColorRect(0, 0, screenWidth, screenHeight, 0);
        }

        switch(state) {
          case 1:
            if(needsRedraw) {
              drawFrame(0, centerX, boardTop + 8, 17);
              drawFrame(1, centerX, boardTop + 52, 17);
            }
            break;
          case 2:
            if(needsRedraw) {
              drawFrameClipped(3, boardLeft, boardTop + 13, 96, 19, 0, 0);
            }

            // The lower strip's source row advances one row per tick from tick 10 and stops after
            // 138 rows.
            drawFrameClipped(3, boardLeft, boardTop + 45, 96, 41, 0,
                             329 + Math.min(Math.max(stateTicks - 10, 0), 138));
            break;
          case 3:
            if(needsRedraw) {
              drawFrame(2, centerX, centerY, 3);
              drawText("V1.0", screenWidth - 1, screenHeight - 1, 40, 16777215);
            }
            break;
          case 4:
          case 5: {
            int slide = 0;
            // The board eases up into place over 10 ticks with slide = (10 - t)³ / 9 + 1: 112 at
            // tick 0 and 1 at tick 9. The + 1 keeps it non-zero until tick 10.
            if(state == 4 && transitioning == 0 && stateTicks < 10) {
              int remaining = 10 - stateTicks;
              slide = remaining * remaining * remaining / 9 + 1;
            }

            // On the title, the board is redrawn every fourth tick and erases the text, which
            // makes PRESS FIRE blink.
            if(needsRedraw || slide != 0 || state == 4 && transitioning == 0 && stateTicks % 4 == 2) {
              drawFrame(19, boardLeft, boardTop + slide, 0);
              // Clears the strip left under the sliding board.
              if(boardBottom + slide < screenHeight && slide != 0) {
                fillColorRect(boardLeft, boardBottom + slide, 96, screenHeight - boardBottom, 0);
              }
            }

            if(slide == 0) {
              if(state == 4 && (stateTicks % 4 != 2 || transitioning != 0)) {
                int color = 16763904;
                if(transitioning != 0 && stateTicks % 2 == 0) {
                  color = 16777215;
                }

                drawText("PRESS FIRE", centerX, centerY, 65, 0, color);
              }

              if(state == 5 && (needsRedraw || transitioning != 0)) {
                for(int item = 0; item < 5; ++item) {
                  // During a transition only the chosen row is redrawn, alternating highlight and
                  // white each tick.
                  if(needsRedraw || transitioning == 0 || menuCursor == item) {
                    String label = "NEW GAME";
                    int color = 16777215;
                    if(menuCursor == item && (transitioning == 0 || stateTicks % 2 == 0)) {
                      color = 16763904;
                    }

                    if(item == 1) {
                      label = "CONTINUE";
                    }

                    if(item == 2) {
                      label = "LEVEL ";
                      if(difficultyMode == 0) {
                        label += "EASY";
                      }

                      if(difficultyMode == 1) {
                        label += "NORMAL";
                      }

                      if(difficultyMode == 2) {
                        label += "HARD";
                      }
                    }

                    if(item == 3) {
                      label = "HELP";
                    }

                    if(item == 4) {
                      label = "CREDITS";
                    }

                    drawText(label, centerX, centerY - 30 + item * 20, 65, 0, color);
                  }
                }
              }
            }
            break;
          }
          case 6:
          case 10:
          case 11: {
            int imageY = boardTop / 2;
            int imageHeight = images[imageIndex].getHeight();
            if(needsRedraw) {
              drawFrame(imageIndex, centerX, imageY, 17);
              textConsumed = 0;
              lineY = 0;
              lineX = 0;
              // A redraw replays the page from its start. A full or finished page goes back to
              // phase 1 so the replay places everything again and ends in the same phase.
              textPhase = Math.min(textPhase, 1);
            }

            if(lineY == 0) {
              // Text starts below the picture, shifted down by half the space left over after
              // whole lines, so the lines sit centred in the free area.
              lineY = imageY + imageHeight + (screenHeight - imageY - imageHeight) % fontHeight / 2;
              fillColorRect(0, lineY, screenWidth, screenHeight - lineY, 0);
            }

            // Erases the cursor block from the previous paint.
            fillColorRect(lineX, lineY + 2, 4, fontHeight - 4, 0);

            // Word-wrapped text; '|' starts a new line
            while(textPhase < 2) {
              String rest = textData.substring(textOffset + textConsumed);
              int fit;
              if(rest.charAt(0) != '|') {
                int end = 0;
                fit = 0;

                // Grows end by one word at a time, each with its trailing space. fit ends as the
                // longest whole-word prefix that fits before the right edge, keeping 4 pixels for
                // the cursor. The loop stops when no text follows, a '|' comes next, or the next
                // word would overflow.
                while(true) {
                  if(rest.length() > end && rest.charAt(end) != ' '
                      && rest.charAt(end) != '|') {
                    ++end;
                    continue;
                  }

                  if(rest.length() > end && rest.charAt(end) == ' ') {
                    ++end;
                  }

                  if(end <= fit
                      || font.stringWidth(rest.substring(0, end)) > screenWidth - lineX - 4) {
                    break;
                  }

                  fit = end;
                }
              } else {
                // A '|' is consumed. After text on the line it moves down one line, or marks the
                // page full near the bottom, and the fit == 0 step below moves down again, leaving
                // a blank line.
                fit = 0;
                ++textConsumed;
                if(lineX != 0) {
                  if(lineY + fontHeight * 3 > screenHeight) {
                    textPhase = 2;
                  } else {
                    lineX = 0;
                    lineY += fontHeight;
                  }
                }
              }

              // A word that doesn't fit wraps to the next line, and the page is full when that
              // line would not fit on screen.
              if(fit == 0 && textPhase != 2) {
                if(lineY + fontHeight * 2 > screenHeight) {
                  textPhase = 2;
                  break;
                }

                lineX = 0;
                lineY += fontHeight;
              }

              // Outside help, typing places one character per paint; help (state 6) lays out a
              // whole page at once.
              if(fit > 1 && textPhase == 0 && state != 6) {
                fit = 1;
              }

              String chunk = rest.substring(0, fit);
              drawText(chunk, lineX, lineY, 20, 16777215);
              textConsumed += fit;
              textMax = Math.max(textMax, textConsumed);
              lineX += font.stringWidth(chunk);
              if(textOffset + textConsumed == textData.length()) {
                textPhase = 3;
              }

              // Typing stops once this paint has placed one character beyond everything shown
              // before.
              if(textPhase == 0 && state != 6 && textConsumed == textMax) {
                break;
              }
            }

            // After typing, the cursor blinks: shown for two ticks, hidden for two.
            if(textPhase != 0 && stateTicks / 2 % 2 != 0) {
              break;
            }

            fillColorRect(lineX, lineY + 2, 4, fontHeight - 4, 16763904);
            break;
          }
          case 7: {
            // The logo slides in from the right over 14 ticks by (14 - t)² * 2 / 3 pixels, rests,
            // then slides off left by (t - 24)² from tick 24; it stops being drawn at tick 51.
            if(stateTicks < 51) {
              fillColorRect(0, centerY - 40, screenWidth, 80, 0);
              if(stateTicks < 14) {
                int approach = Math.max(14 - stateTicks, 0);
                drawFrame(2, boardLeft + 1 + approach * approach * 2 / 3, centerY - 40, 0);
              } else {
                int leave = Math.max(stateTicks - 24, 0);
                drawFrame(2, boardLeft - leave * leave, centerY - 40, 0);
              }
            }

            int enter = 38 - stateTicks;
            int titleX;
            // The title sits (38 - t)² pixels right of centre, e.g. 64 at tick 30, and slides out
            // left from tick 204.
            if(enter > 0) {
              titleX = enter * enter;
            } else {
              int exit = Math.max(stateTicks - 204, 0);
              titleX = -exit * exit;
            }

            fillColorRect(titleX, boardTop, screenWidth, fontHeight, 0);
            if(needsRedraw || titleX != 0 || enter <= 38) {
              drawText("CREDITS", centerX + titleX, boardTop, 17, 16763904);
            }

            int clearX = 0;
            int runTicks = 0;

            // Page start ticks come from the table string. The loop finds the first page whose end
            // tick is still ahead, shows its four lines and stops.
            for(int page = 1; page < "\50\120\170\240\310".length(); ++page) {
              runTicks = stateTicks + 10 - "\50\120\170\240\310".charAt(page);
              if(stateTicks < "\50\120\170\240\310".charAt(page)) {
                int fade = stateTicks - "\50\120\170\240\310".charAt(page - 1);
                int textY = 48 - fontHeight * 3 / 2;
                // From 10 ticks before a page ends, a black wipe sweeps in from the right at 15
                // pixels a tick.
                clearX = Math.max(0,
                    screenWidth - Math.max(0, (stateTicks + 10 - "\50\120\170\240\310".charAt(page)) * 15));

                for(int line = (page - 1) * 4; line < page * 4; ++line) {
                  if(fade >= 0) {
                    // Each non-empty line starts fading in 5 ticks after the one before it. The
                    // grey level rises 63 per tick, capped at 255; multiplying by 65793, which is
                    // 65536 + 256 + 1, copies it into red, green and blue.
                    drawText("A FIGHTING GAMEFOR YOUR PHONECODETHE DEVELOPERSART AND SOUNDPLACEHOLDERSTHANK YOUFOR PLAYING".substring("\0\17\35\35\35\41\57\57\57\74\110\110\110\121\134\134\134".charAt(line),
                                          "\0\17\35\35\35\41\57\57\57\74\110\110\110\121\134\134\134".charAt(line + 1)),
                             centerX, boardTop + textY, 17,
                             Math.min(63 * fade, 255) * 65793);
                  }

                  if("\0\17\35\35\35\41\57\57\57\74\110\110\110\121\134\134\134".charAt(line)
                      != "\0\17\35\35\35\41\57\57\57\74\110\110\110\121\134\134\134".charAt(line + 1)) {
                    fade -= 5;
                  }

                  textY += fontHeight;
                }
                break;
              }
            }

            if(runTicks > 0) {
              fillColorRect(clearX, boardTop + fontHeight, screenWidth - clearX,
                            screenHeight - boardTop - fontHeight, 0);
              if(clearX != 0) {
                // During the wipe, a runner using the action 11 frames of the fighter loaded for
                // credits enters from boardRight at 15 pixels a tick, drawn flipped while any of
                // it is on screen.
                fighterX[0] = boardRight - runTicks * 15;
                lookupFrame(0, 11, runTicks);
                byte width = ((byte[]) frameWidths.elementAt(0))[animFrame[0]];
                if(fighterX[0] > -width) {
                  DirectUtils.getDirectGraphics(g).drawImage(
                      ((Image[]) frameImages.elementAt(0))[animFrame[0]], fighterX[0],
                      boardBottom - 60 + ((byte[]) frameOffsetsY.elementAt(0))[animFrame[0]], 20,
                      8192);
                }
              }
            }
            break;
          }
          case 8:
            // The first strip, 310 rows from source row 19, rises one pixel per tick from the
            // bottom with a black line under it to wipe its trail; the second, 179 rows from row
            // 329, enters at tick 342.
            if(stateTicks < 310 + screenHeight) {
              int scrollY = screenHeight - stateTicks - 1;
              drawFrameClipped(3, boardLeft, scrollY, 96, 310, 0, 19);
              fillColorRect(boardLeft, scrollY + 310, 96, 1, 0);
            }

            if(stateTicks >= 342) {
              int scrollY = screenHeight - stateTicks + 341;
              drawFrameClipped(3, boardLeft, scrollY, 96, 179, 0, 329);
              fillColorRect(boardLeft, scrollY + 179, 96, 1, 0);
            }
            break;
          case 9: {
            // The portrait window is 36 pixels wide. During a slide, the old portrait leaves as
            // the new one enters, offset by shift = (8 - t)² / 2.
            if(transitioning == 0 || needsRedraw) {
              fillColorRect(0, boardBottom - 10 - fontHeight, screenWidth, fontHeight, 0);
              g.setClip(centerX - 18, boardTop, 36, 96);
              int shift = 0;
              if(transitioning == 0 && stateTicks < 8) {
                int remaining = Math.max(8 - stateTicks, 0);
                shift = remaining * remaining / 2;
                int offset = 72;
                // True when the move went to the previous fighter, i.e. selected is prevSelected +
                // 2 modulo 3; the slide then runs the other way.
                if((selected - prevSelected + 4) % 3 == 0) {
                  shift = -shift;
                  offset = 0;
                }

                drawFrame(6 + prevSelected, centerX + 18 + shift - offset,
                          centerY - 18, 0);
              }

              drawFrame(6 + selected, centerX - 18 + shift, centerY - 18, 0);
              graphics.setClip(0, 0, screenWidth, screenHeight);
              // Each arrow shows the image's lower 18 rows while its direction is held; the right
              // arrow is the same image flipped.
              drawFrameClipped(5, centerX - 36, centerY - 9, 9, 18, 0,
                               ((heldKeys & 4) >> 2) * 18);
              g.setClip(centerX + 27, centerY - 9, 9, 18);
              DirectUtils.getDirectGraphics(g).drawImage(images[5],
                                                         centerX + 27, centerY - 9 - ((heldKeys & 8) >> 3) * 18, 20,
                                                         8192);
              graphics.setClip(0, 0, screenWidth, screenHeight);
            }

            int choice = selected;
            int color = 16763904;
            if(transitioning != 0 && stateTicks % 2 != 0) {
              color = 16777215;
            }

            // Names are cut from one string by a table of start offsets that has one more entry
            // than there are names.
            drawText("KAIMIRABRUNOSHADOWMASK".substring("\0\3\7\14\22\26".charAt(choice),
                                  "\0\3\7\14\22\26".charAt(choice + 1)), centerX,
                     boardBottom - 10, 33, 153, color);
            break;
          }
          case 12: {
            // The versus screen animates for 20 ticks, then redraws only on request.
            if(!needsRedraw && stateTicks >= 20) {
              break;
            }

            fillColorRect(0, 0, screenWidth, screenHeight, 0);
            int player = fighterType[0];
            int opponent = fighterType[1];
            int remaining = Math.max(9 - stateTicks, 0);
            // The player's portrait slides in over 9 ticks by (9 - t)² / 4. From tick 10 the
            // opponent's portrait drops in by (19 - t)² and VS slides in from the left.
            int slide = remaining * remaining / 4;
            drawFrame(6 + player, boardLeft + slide, centerY - 18, 0);
            if(stateTicks >= 10) {
              int drop = Math.max(19 - stateTicks, 0);
              int dropY = drop * drop;
              // Caps the slot at 9, so type 4 shares the last portrait.
              drawFrame(Math.min(6 + getSideType(1), 9),
                        boardRight - 36, centerY - 18 + dropY, 0);
              drawText("KAIMIRABRUNOSHADOWMASK".substring("\0\3\7\14\22\26".charAt(opponent),
                                    "\0\3\7\14\22\26".charAt(opponent + 1)),
                       centerX + dropY, boardBottom - 5, 33, 153, 16763904);
            }

            drawText("KAIMIRABRUNOSHADOWMASK".substring("\0\3\7\14\22\26".charAt(player),
                                  "\0\3\7\14\22\26".charAt(player + 1)),
                     centerX, boardTop + 5 + slide * 3, 17, 153, 16763904);
            if(stateTicks >= 10) {
              int versus = Math.max(14 - stateTicks, 0);
              drawText("VS", centerX - versus * versus * 2, boardTop
                  + (96 - fontHeight) / 2, 17, 153, 16763904);
            }
            break;
          }
          case 13:
            if(needsRedraw) {
              drawText("LOADING...", centerX, centerY - fontHeight / 2, 17,
                       16777215);
            }
            break;
          case 14:
          case 15:
          case 16: {
            // stage must be 0 to 3 here, because the bottom colour reads index stage + 4 of eight.
            int topColor =
                backgroundPalette[stage];
            int bottomColor =
                backgroundPalette[stage + 4];
            if(needsRedraw) {
              fillColorRect(0, 0, screenWidth, boardTop, topColor);
              fillColorRect(0, boardBottom, screenWidth, boardTop, bottomColor);
              // On a redraw, the HUD draws each side's name plate, cut from image 14 by a table of
              // x offsets, plus the meter frames; a type 3 opponent gets no meter.
              drawFrameClipped(14, 0, 0, "\0\41\102\143\204\245".charAt(fighterType[0] + 1) - "\0\41\102\143\204\245".charAt(fighterType[0]), 9, "\0\41\102\143\204\245".charAt(fighterType[0]),
                               0);
              drawFrameClipped(14, screenWidth - ("\0\41\102\143\204\245".charAt(fighterType[1] + 1)
                                                   - "\0\41\102\143\204\245".charAt(fighterType[1])), 0, "\0\41\102\143\204\245".charAt(fighterType[1] + 1) - "\0\41\102\143\204\245".charAt(fighterType[1]), 9,
                               "\0\41\102\143\204\245".charAt(fighterType[1]), 0);
              drawFrameClipped(14, 0, screenHeight - 7, 21, 7, 166, 0);
              if(fighterType[1] != 3) {
                drawFrameClipped(14, screenWidth - 21, screenHeight - 7, 21,
                                 7, 166, 0);
              }

              graphics.setColor(16777215);
              graphics.drawRect(0, screenHeight - 14, 31, 4);
              if(fighterType[1] != 3) {
                graphics.drawRect(screenWidth - 32, screenHeight - 14, 31, 4);
              }
            }

            // The backdrop is drawn twice, the second copy flipped, so the halves mirror around
            // centerX - scrollOffset.
            drawFrame(0, centerX - 96 - scrollOffset, boardTop, 0);
            DirectUtils.getDirectGraphics(g).drawImage(images[0], centerX
                - scrollOffset, boardTop, 20, 8192);
            // Each frame clears the band between the timer row and the board.
            fillColorRect(0, 10, screenWidth, boardTop - 10, topColor);
            graphics.setColor(16777215);
            graphics.drawRect(0, 10, 46, 4);
            graphics.drawRect(screenWidth - 47, 10, 46, 4);
            // Each health bar is 45 pixels, one per point. The player's fills from the left and
            // the opponent's from the right edge, with black over the lost part.
            fillColorRect(1, 11, health[0], 3, 16711680);
            fillColorRect(screenWidth - 1 - health[1], 11, health[1], 3, 16711680);
            fillColorRect(1 + health[0], 11, 45 - health[0], 3, 0);
            fillColorRect(screenWidth - 46, 11, 45 - health[1], 3, 0);
            // Meters are 30 pixels, one per point, and while full they flash white two ticks in
            // every four.
            if(fighterType[1] != 3) {
              fillColorRect(screenWidth - 31, screenHeight - 13,
                            30 - comboMeter[1], 3, bottomColor);
              int meterColor = 65535;
              if(comboMeter[1] == 30 && (stateTicks & 3) < 2) {
                meterColor = 16777215;
              }

              fillColorRect(screenWidth - 1 - comboMeter[1], screenHeight - 13,
                            comboMeter[1], 3, meterColor);
            }

            fillColorRect(1 + comboMeter[0], screenHeight - 13,
                          30 - comboMeter[0], 3, bottomColor);
            int meterColor = 65535;
            if(comboMeter[0] == 30 && (stateTicks & 3) < 2) {
              meterColor = 16777215;
            }

            fillColorRect(1, screenHeight - 13, comboMeter[0], 3, meterColor);
            // The timer box is cleared only after the number has changed.
            if(timerDirty) {
              timerDirty = false;
              fillColorRect(centerX - 10, 0, 20, fontHeight, topColor);
            }

            drawText(new Integer(roundTimer).toString(), centerX, 0,
                     17, 16777215);

            // Round-win markers 9 pixels apart, from the left for the player and from the right
            // for the opponent.
            for(int win = 0; win < roundWins[0]; ++win) {
              drawFrame(16, (win << 3) + win, 16, 0);
            }

            for(int win = 0; win < roundWins[1]; ++win) {
              drawFrame(16, screenWidth - (win + 1 << 3) - win, 16, 0);
            }

            // The fighter being hit is drawn behind the other one
            int front = 1;
            if((action[0] == 7 || action[0] == 8) && actionTicks[0] < 3) {
              front = 0;
            }

            drawFighter(front);
            drawFighter(1 - front);
            // The spark sits at the recorded attack height on the front fighter, at most 7 pixels
            // above the board bottom, half a frame width in from that fighter's edge.
            int sparkY = Math.min(fighterY[front] + hitOffset[1 - front],
                                  boardBottom - 7);
            if(front == 0 || action[1] == 7 || action[1] == 8 && actionTicks[1] < 3) {
              drawFrame(15, fighterX[front] + (1 - front * 2) * (((byte[]) frameWidths.elementAt(front))[9] >> 1), sparkY, 0);
            }

            // READY? shows before tick 10, nothing from 10 to 14, then FIGHT! until fighting
            // starts at tick 26.
            if(state == 14 && (stateTicks < 10 || stateTicks > 14)) {
              String banner = "FIGHT!";
              if(stateTicks < 10) {
                banner = "READY?";
              }

              drawText(banner, centerX, centerY - fontHeight / 2,
                       17, 0, 16777215);
            }

            // If either fighter's top is above the board, returning early keeps needsRedraw set,
            // so the next paint clears the whole screen and removes anything drawn over the HUD.
            if(fighterY[0] + ((byte[]) frameOffsetsY.elementAt(0))[animFrame[0]] >= boardTop
                && fighterY[1] + ((byte[]) frameOffsetsY.elementAt(1))[animFrame[1]] >= boardTop) {
              break;
            } else {
              needsRedraw = true;
              return;
            }
          }
          case 17:
          case 18: {
            // Two panels open from the middle over 10 ticks with inset = (9 - t)² / 2: black on
            // the left with the player's portrait, the player's colour on the right.
            int remaining = Math.max(9 - stateTicks, 0);
            int inset = remaining * remaining / 2;
            if(stateTicks < 10 || needsRedraw) {
              fillColorRect(0, inset, centerX - inset * 2, screenHeight - inset
                  * 2, 0);
              fillColorRect(centerX + inset * 2, inset, centerX - inset * 2,
                            screenHeight - inset * 2, palette[fighterType[0]]);
              drawFrame(6 + fighterType[0], screenWidth / 4 - 18 - inset * 2,
                        centerY - 18, 0);
            }

            if(stateTicks >= 6) {
              if(stateTicks == 6 || animFrame[0] != -1) {
                // state + 13 - 18 gives action 12 on the loss screen and 13 on the win screen; the
                // animation starts at tick 6 and is followed until it ends.
                lookupFrame(0, state + 13 - 18, stateTicks - 6);
              }

              int frame = animFrame[0];
              // After the animation, a loss shows frame 11 and a win alternates frames 0 and 1
              // every 3 ticks.
              if(frame == -1) {
                frame = 11;
                if(state == 18) {
                  frame = stateTicks / 3 % 2;
                }
              }

              byte width = ((byte[]) frameWidths.elementAt(0))[frame];
              int x = 0;
              int y = 0;
              if(state == 18) {
                // Win poses are placed per player type; short per-tick tables add small hops.
                int baseX = screenWidth - (screenWidth - 96) / 2;
                if(fighterType[0] == 0) {
                  x = screenWidth - screenWidth / 4 - width / 2;
                  y = boardBottom - 60;
                  if(stateTicks >= 12 && stateTicks <= 15) {
                    y -= "\4\10\10\4".charAt(stateTicks - 12);
                  }
                }

                if(fighterType[0] == 1) {
                  int edge = baseX;
                  if(stateTicks <= 11) {
                    int approach = 17 - stateTicks;
                    edge = approach * approach / 2 + baseX - 13;
                  }

                  x = edge - (width - 1);
                  y = boardBottom - 54;
                  if(stateTicks < 11) {
                    y -= 26 - (stateTicks - 6) * 4;
                  }

                  if(stateTicks >= 18 && stateTicks < 23) {
                    y -= "\3\6\10\6\3".charAt(stateTicks - 18);
                  }
                }

                if(fighterType[0] == 2) {
                  int edge = baseX;
                  if(stateTicks <= 11) {
                    int approach = 17 - stateTicks;
                    edge = baseX - 13 + approach * approach / 2;
                  }

                  x = edge - (width + 4);
                  y = boardBottom - 70;
                  if(stateTicks < 11) {
                    y += (stateTicks - 6) * 4 - 26;
                  }
                }
              } else {
                // On a loss, the fighter slides left from near the right edge at a per-type rate,
                // with a sound at tick 16.
                int baseX = screenWidth - (screenWidth - 96) / 4;
                if(stateTicks == 16) {
                  playSoundById(7);
                }

                x = baseX - 40;
                y = boardBottom - 64;
                if(fighterType[0] == 0 && stateTicks <= 12) {
                  x = baseX - (stateTicks - 6) * 5;
                }

                if(fighterType[0] == 1 && stateTicks <= 15) {
                  x = baseX - (stateTicks - 6) * 3 + stateTicks % 2 * 5;
                }

                if(fighterType[0] == 2 && stateTicks <= 19) {
                  x = baseX - (stateTicks - 6) * 3 + (stateTicks + 1) % 2 * 2;
                }
              }

              if(stateTicks >= 10) {
                fillColorRect(centerX, boardTop, screenWidth - centerX, 96,
                              palette[fighterType[0]]);
              }

              // Never drawn left of centerX, so it stays in the right panel; drawn flipped.
              DirectUtils.getDirectGraphics(g).drawImage(
                  ((Image[]) frameImages.elementAt(0))[frame], Math.max(x, centerX),
                  y + ((byte[]) frameOffsetsY.elementAt(0))[frame],
                  20, 8192);
            }

            // YOU appears from tick 22, then WIN or LOSE blinks from tick 27.
            if(stateTicks >= 22) {
              drawText("YOU", screenWidth * 3 / 4, boardTop + 19, 33,
                       16777215);
            }

            if(stateTicks >= 27 && stateTicks / 2 % 2 != 0) {
              String result = "LOSE";
              if(state == 18) {
                result = "WIN";
              }

              drawText(result, screenWidth * 3 / 4, boardTop + 22, 17,
                       16777215);
            }
            break;
          }
          case 19:
            if(needsRedraw) {
              // Rows of glyphs from image 4, picked by difficulty from a glyph list, wrap at the
              // margins: easy uses the full width and the other levels the board width. The same
              // set is drawn twice around a divider strip.
              int margin = Math.min(gameDifficulty, 1) * boardLeft;
              drawFrameClipped(3, boardLeft, boardTop, 96, 17, 0, 508);
              drawText("WELL DONETRUE FIGHTERCHAMPION".substring("\0\11\25\35".charAt(gameDifficulty),
                                    "\0\11\25\35".charAt(gameDifficulty + 1)), centerX, boardTop + 18, 17,
                       16777215);
              int rowY = boardTop + 18 + fontHeight;
              int glyphX = margin;

              for(int entry = "\0\2\6\14".charAt(gameDifficulty);
                  entry < "\0\2\6\14".charAt(gameDifficulty + 1); ++entry) {
                char glyph = "\0\1\0\1\2\3\3\2\1\0\1\2".charAt(entry);
                int glyphWidth = "\0\14\34\60\76".charAt(glyph + 1)
                    - "\0\14\34\60\76".charAt(glyph);
                if(glyphX + glyphWidth > screenWidth - margin) {
                  glyphX = margin;
                  rowY += 14;
                }

                drawFrameClipped(4, glyphX, rowY, glyphWidth, 13, "\0\14\34\60\76".charAt(glyph),
                                 0);
                glyphX += glyphWidth;
              }

              rowY += 13;
              drawFrameClipped(3, boardLeft, rowY, 96, 7, 0, 525);
              rowY += 7;
              glyphX = margin;

              for(int entry = "\0\2\6\14".charAt(gameDifficulty);
                  entry < "\0\2\6\14".charAt(gameDifficulty + 1); ++entry) {
                char glyph = "\0\1\0\1\2\3\3\2\1\0\1\2".charAt(entry);
                int glyphWidth = "\0\14\34\60\76".charAt(glyph + 1)
                    - "\0\14\34\60\76".charAt(glyph);
                if(glyphX + glyphWidth > screenWidth - margin) {
                  glyphX = margin;
                  rowY += 14;
                }

                drawFrameClipped(4, glyphX, rowY, glyphWidth, 13, "\0\14\34\60\76".charAt(glyph),
                                 0);
                glyphX += glyphWidth;
              }

              rowY += 13;
              drawFrameClipped(3, boardLeft, rowY, 96, 8, 0, 532);
            }
            break;
          default:
            break;
        }

        needsRedraw = false;
      }
    }
  }

  /**
   * Runs on the event thread and shares pendingKey with run under the same lock. While paused,
   * only a soft key resumes, and it moves timerStart to now so the pause isn't counted. Otherwise
   * -6 becomes FIRE (8), -7 passes through and other codes become game actions; each direction is
   * reported only on its first press, so holding it gives no repeats here.
   */
  protected synchronized void keyPressed(int keyCode) {
    if(this.isShown()) {
      if(paused) {
        if(keyCode == -6 || keyCode == -7) {
          timerStart = System.currentTimeMillis();
          heldKeys = 0;
          paused = false;
          needsRedraw = true;
        }
      } else {
        if(keyCode == -6) {
          keyCode = 8;
        } else if(keyCode != -7) {
          keyCode = this.getGameAction(keyCode);
        }

        if(keyCode == 1) {
          if((heldKeys & 1) == 0) {
            pendingKey = 1;
            heldKeys |= 1;
          }
        } else if(keyCode == 6) {
          if((heldKeys & 2) == 0) {
            pendingKey = 6;
            heldKeys |= 2;
          }
        } else if(keyCode == 2) {
          if((heldKeys & 4) == 0) {
            pendingKey = 2;
            heldKeys |= 4;
          }
        } else if(keyCode == 5) {
          if((heldKeys & 8) == 0) {
            pendingKey = 5;
            heldKeys |= 8;
          }
        } else {
          // FIRE, -7 and other values are reported on every press; a code with no game action
          // gives 0, meaning no key.
          pendingKey = keyCode;
        }
      }
    }

  }

  /**
   * Clears the held bit of the released direction; soft keys change nothing here.
   */
  protected void keyReleased(int keyCode) {
    if(this.isShown()) {
      int gameAction = this.getGameAction(keyCode);
      if(gameAction == 1) {
        heldKeys &= ~1;
      }

      if(gameAction == 6) {
        heldKeys &= ~2;
      }

      if(gameAction == 2) {
        heldKeys &= ~4;
      }

      if(gameAction == 5) {
        heldKeys &= ~8;
      }
    }

  }

  protected void showNotify() {
    needsRedraw = true;
    active = true;
  }

  /**
   * Hiding pauses the game: run stops ticking and paint draws nothing until the canvas is shown,
   * and then the pause screen appears.
   */
  protected void hideNotify() {
    active = false;
    paused = true;
    needsRedraw = true;
  }

  /**
   * Rewrites the store as one record. Deleting first means addRecord creates record 1 again, which
   * loadRecord reads, and the field order must match loadRecord. Failures are ignored, which can
   * leave the old record or none.
   */
  private static void saveRecord() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    try {
      RecordStore.deleteRecordStore("save");
    } catch(Exception e) {
    }

    try {
      RecordStore store = RecordStore.openRecordStore("save", true);
      out.writeBoolean(hasSave);
      out.writeByte(difficultyMode);
      out.writeByte(gameDifficulty);
      out.writeByte(stage);
      out.writeByte(fighterType[0]);
      out.writeByte(fighterType[1]);
      out.flush();
      byte[] record = bytes.toByteArray();
      store.addRecord(record, 0, record.length);
      store.closeRecordStore();
      out.close();
      bytes.close();
    } catch(Exception e) {
    }

  }

  private static void loadRecord() {
    // Defaults are set first so a missing store means a fresh start; gameDifficulty, stage and the
    // types keep their values if the read fails.
    hasSave = false;
    difficultyMode = 0;

    try {
      RecordStore store = RecordStore.openRecordStore("save", false);
      byte[] record = store.getRecord(1);
      ByteArrayInputStream bytes = new ByteArrayInputStream(record);
      DataInputStream in = new DataInputStream(bytes);
      hasSave = in.readBoolean();
      difficultyMode = in.readByte();
      gameDifficulty = in.readByte();
      stage = in.readByte();
      fighterType[0] = in.readByte();
      fighterType[1] = in.readByte();
      in.close();
      bytes.close();
      store.closeRecordStore();
    } catch(Exception e) {
    }

  }

  /**
   * Loads a side from resource 5: it skips earlier types' bytes using a little-endian table, reads
   * the action index, frame list, frame count, data offsets, sizes and nine hit bytes, and sets
   * movement constants by type. It then builds each frame as a PNG from a per-type image resource.
   * Type 4 uses type 3's data. Errors are swallowed and can leave the side partly loaded.
   */
  private static void loadFighter(int side) {
    int type = getSideType(side);
    if(type == 4) {
      --type;
    }

    try {
      DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("5"));
      in.readFully(new byte[("\0\0\336\0\265\1\200\2".charAt(type * 2)
          & 255)
          | ("\0\0\336\0\265\1\200\2".charAt(type * 2 + 1) << 8)]);
      // 15 index entries (14 actions) for types 0 to 2 and 13 (12 actions) for type 3; the last
      // entry is the frame list length.
      frameIndex.setElementAt(new byte[19 - Math.max(type, 2) * 2], side);
      in.readFully((byte[]) frameIndex.elementAt(side));
      frameData.setElementAt(new byte[((byte[]) frameIndex.elementAt(side))[((byte[]) frameIndex.elementAt(side)).length - 1]], side);
      in.readFully((byte[]) frameData.elementAt(side));
      byte frameCount = in.readByte();
      frameWidths.setElementAt(new byte[frameCount], side);
      frameOffsetsY.setElementAt(new byte[frameCount], side);
      short[] dataOffsets = new short[frameCount + 1];
      byte[] frameHeights = new byte[frameCount];
      byte[] offsetBytes = new byte[(frameCount + 1) * 2];
      in.readFully(offsetBytes);

      // The offsets are little-endian shorts; frame i's data is bytes dataOffsets[i] to
      // dataOffsets[i + 1] of the image stream after its shared head and tail.
      for(int i = 0; i <= frameCount; ++i) {
        dataOffsets[i] = (short)((offsetBytes[i * 2]
            & 255)
            | (offsetBytes[i * 2 + 1] << 8));
      }

      // Three runs of frameCount bytes: widths, heights, then y offsets.
      byte[] sizes = new byte[frameCount * 3];
      in.readFully(sizes);
      System.arraycopy(sizes, 0, (byte[]) frameWidths.elementAt(side), 0,
                       frameCount);
      System.arraycopy(sizes, frameCount, frameHeights, 0, frameCount);
      System.arraycopy(sizes, frameCount * 2,
                       (byte[]) frameOffsetsY.elementAt(side), 0, frameCount);
      in.readFully(hitBoxes[side]);
      in.close();
      // Side 0 starts at boardLeft and side 1 at boardRight, which is its right edge.
      startX[side] = boardLeft + 96 * side;
      groundY[side] = centerY;
      hitCount[side] = 0;
      // bodyBottom comes from a per-type table; the blocks below set the other per-type constants.
      bodyBottom[side] = "\57\61\67\63".charAt(type);
      if(type == 0) {
        groundY[side] -= 7;
        moveSpeed[side] = 4;
        jumpRiseTicks[side] = 7;
        jumpPower[side] = 15;
        dashSpeed[side] = 2;
        bodyTop[side] = 5;
      }

      if(type == 1) {
        groundY[side] -= 9;
        dashSpeed[side] = 2;
        moveSpeed[side] = 2;
        jumpRiseTicks[side] = 9;
        jumpPower[side] = 3;
        bodyTop[side] = 1;
      }

      if(type == 2) {
        groundY[side] -= 15;
        moveSpeed[side] = 3;
        jumpRiseTicks[side] = 7;
        jumpPower[side] = 13;
        dashSpeed[side] = 2;
        bodyTop[side] = 16;
      }

      if(type == 3) {
        groundY[side] -= 15;
        moveSpeed[side] = 2;
        jumpRiseTicks[side] = 8;
        jumpPower[side] = 5;
        dashSpeed[side] = 3;
        bodyTop[side] = 0;
      }

      frameImages.setElementAt(new Image[((byte[]) frameOffsetsY.elementAt(side)).length], side);
      DataInputStream imageIn = new DataInputStream(instance.getClass().getResourceAsStream("" + (char)(57 - type)));
      // Shared PNG header and trailer; each frame only stores its image data
      byte[] header = new byte[114];
      imageIn.readFully(header);
      byte[] trailer = new byte[12];
      imageIn.readFully(trailer);
      int frame = 0;
      // When this runs in state 7, only frames 13 and later are built and the earlier frames' data
      // is skipped.
      if(state == 7) {
        frame = 13;
        imageIn.readFully(new byte[dataOffsets[frame]]);
      }

      for(; frame < ((byte[]) frameOffsetsY.elementAt(side)).length; ++frame) {
        int length = dataOffsets[frame + 1] - dataOffsets[frame];
        if(length > 0) {
          // Each frame becomes a full PNG: the shared 114-byte head, its own data and the shared
          // 12-byte tail. Bytes 16 and 20 are the IHDR width and height, so they get the frame's
          // size, and the IHDR CRC over bytes 12 to 29 is recomputed; byte 106 gets length - 4.
          // Frames with no data stay null.
          byte[] png = new byte[114 + length + 12];
          System.arraycopy(header, 0, png, 0, 114);
          System.arraycopy(trailer, 0, png, 114 + length, 12);
          imageIn.readFully(png, 114, length);
          writeInt(png, 16, ((byte[]) frameWidths.elementAt(side))[frame]);
          writeInt(png, 20, frameHeights[frame]);
          writeInt(png, 106, length - 4);
          writeInt(png, 29, crc32(png, 12, 29));
          ((Image[]) frameImages.elementAt(side))[frame] = Image.createImage(png, 0, png.length);
        }
      }

      imageIn.close();
    } catch(Exception e) {
    }

  }

  private static void writeInt(byte[] data, int offset, int value) {
    // Big-endian, the byte order PNG uses.
    data[offset] = (byte)(value >>> 24 & 255);
    data[offset + 1] = (byte)(value >>> 16 & 255);
    data[offset + 2] = (byte)(value >>> 8 & 255);
    data[offset + 3] = (byte)(value & 255);
  }

  private static void updateFighter(int side) {  // Physics update per fighter
    // A side at 0 health is knocked out on tick 3 of a light or tick 6 of a heavy reaction, and
    // the other side takes the round. The 5-pixel drop puts it below groundY, which only action 9
    // allows.
    if(health[side] == 0 && (
        action[side] == 7 && actionTicks[side] == 3
        || action[side] == 8 && actionTicks[side] == 6)) {
      action[side] = 9;
      fighterY[side] += 5;
      actionTicks[side] = 0;
      ++roundWins[1 - side];
    }

    // A type 4 body bobs: its height is set per action, and idle lifts it 3 pixels for the first 4
    // ticks.
    if(fighterType[side] == 4) {
      switch(action[side]) {
        case 0:
          fighterY[side] = groundY[side];
          if(actionTicks[side] < 4) {
            fighterY[side] -= 3;
          }
          break;
        case 1:
        case 6:
        case 10:
          fighterY[side] = groundY[side];
          break;
        case 3:
        case 4:
          fighterY[side] = groundY[side] + 3;
          break;
        default:
          break;
      }

      if(animFrame[side] == 11 || animFrame[side] == 12) {
        fighterY[side] = groundY[side] + 3;
      }
    }

    // A jumping attack lasts two updates, then becomes the jump again at the same tick.
    if(action[side] == 5) {
      if(hitCount[side] > 1) {
        action[side] = 2;
        lookupFrame(side, 2, actionTicks[side]);
      } else {
        ++hitCount[side];
      }
    }

    // When an animation ends, each side except a knocked-out one goes idle once the other is down
    // or the round has ended, and every action but the special restarts at tick 0.
    if(animFrame[side] == -1) {
      if(action[side] != 9 && (action[1 - side] == 9 || state == 16)) {
        action[side] = 0;
      }

      if(action[side] != 11) {
        actionTicks[side] = 0;
      }
    }

    // At tick 0 the first frame is read again, because the action may have changed since run
    // looked it up.
    if(actionTicks[side] == 0) {
      lookupFrame(side, action[side], 0);
    }

    ++actionTicks[side];
    // A light reaction pushes the side back by moveSpeed, or by dashSpeed in the air while it
    // falls 15 pixels a tick; a heavy one pushes back by twice moveSpeed for ticks 1 to 6.
    if(action[side] == 7) {
      if(fighterY[side] < groundY[side]) {
        fighterX[side] -= dashSpeed[side];
        fighterY[side] = Math.min(fighterY[side] + 15, groundY[side]);
      } else {
        fighterX[side] -= moveSpeed[side];
      }
    }

    if(action[side] == 8) {
      if(fighterY[side] < groundY[side]) {
        fighterY[side] = Math.min(fighterY[side] + 15, groundY[side]);
      }

      if(actionTicks[side] < 7) {
        fighterX[side] -= moveSpeed[side] << 1;
      }
    }

    // A walk moves +moveSpeed, or a net -moveSpeed when stanceFlag is 0.
    if(action[side] == 1) {
      fighterX[side] += moveSpeed[side];
      if(stanceFlag[side] == 0) {
        fighterX[side] -= moveSpeed[side] * 2;
      }
    }

    // rise counts ticks left to the peak at jumpRiseTicks. Before the peak each tick lifts
    // (jumpPower << (rise - 1)) >> 1, after it each tick drops (jumpPower << -rise) >> 1. With
    // jumpPower 15, rise 2 lifts 15, rise 1 lifts 7, rise 0 drops 7 and rise -1 drops 15. groundY
    // stops the fall.
    if((action[side] == 2 || action[side] == 5) && animFrame[side] != 1) {
      int rise = jumpRiseTicks[side] - actionTicks[side];
      if(rise > 0) {
        fighterY[side] -= jumpPower[side] << rise - 1 >> 1;
      } else {
        fighterY[side] += jumpPower[side] << -rise >> 1;
      }

      // Type 1 never rises above boardTop - 8.
      if(getSideType(side) == 1) {
        fighterY[side] = Math.max(fighterY[side], boardTop - 8);
      }

      fighterX[side] += dashSpeed[side];
    }

    if(action[side] == 11) {
      if(getSideType(side) == 0) {
        switch(actionTicks[side]) {
          case 4:
          case 12:
            // Type 0 special: at ticks 4 and 12 a coin flip, kept in blocking, picks a 35-pixel
            // leap or staying grounded, and the fighter jumps to 45 pixels from the other
            // fighter's x. For side 0 the comparison is always true. Frames at ticks 7, 8, 15 and
            // 16 are 16 in the air and 17 on the ground, and tick 20 returns the fighter to its
            // start.
            if(blocking = random.nextInt() % 2 == 0) {
              if(fighterY[side] == groundY[side]) {
                fighterY[side] -= 35;
              }
            } else {
              fighterY[side] = groundY[side];
            }

            if(fighterX[0] == fighterX[side]) {
              fighterX[side] = fighterX[1] - 35 - 10;
            } else {
              fighterX[side] = fighterX[0] + 35 + 10;
            }
            break;
          case 7:
          case 8:
          case 15:
          case 16:
            animFrame[side] = 17;
            if(blocking) {
              --animFrame[side];
            }
            break;
          case 20:
            fighterY[side] = groundY[side];
            fighterX[side] = startX[side];
            break;
          default:
            break;
        }
      }

      // Type 2 special: a dash of four times moveSpeed for the first three ticks.
      if(getSideType(side) == 2 && actionTicks[side] < 4) {
        fighterX[side] += moveSpeed[side] << 2;
      }

      // Type 1 special: a scripted hop and bob by tick, where fall-throughs combine steps; for
      // example, tick 3 moves up 6 and then down 3.
      if(getSideType(side) == 1) {
        switch(actionTicks[side]) {
          case 1:
            fighterY[side] -= 15;
            fighterX[side] -= dashSpeed[side];
            break;
          case 3:
          case 9:
          case 11:
          case 17:
            fighterY[side] -= 6;
          case 13:
          case 15:
          case 19:
            fighterY[side] += 3;
            break;
          case 21:
            fighterY[side] += 18;
          case 5:
          case 7:
            fighterX[side] += dashSpeed[side];
            break;
          case 6:
          case 8:
            fighterX[side] -= dashSpeed[side];
            break;
          default:
            break;
        }
      }

      // Type 4 special: hitCount counts projectiles. The projectile moves left 4 or 12 pixels a
      // tick depending on hitCount and tick, and the body shifts with it.
      if(fighterType[side] == 4) {
        if(hitCount[side] < 2) {
          if(actionTicks[side] != 1 && actionTicks[side] < 6) {
            hitX[side] -= 4;
            fighterY[side] -= 8;
            if(fighterX[side] < startX[side]) {
              fighterX[side] += 10;
            }
          }

          if(actionTicks[side] >= 10 && actionTicks[side] < 17) {
            hitX[side] -= 12;
          }
        }

        if(hitCount[side] == 2) {
          if(actionTicks[side] > 8 && actionTicks[side] < 22) {
            hitX[side] -= 4;
            if(fighterX[side] < startX[side]) {
              fighterX[side] += 5;
            }
          }

          if(actionTicks[side] > 0 && actionTicks[side] < 8) {
            hitX[side] -= 12;
          }
        }

        if(hitCount[side] == 3) {
          if(actionTicks[side] < 13) {
            hitX[side] -= 4;
            if(fighterX[side] < startX[side]) {
              fighterX[side] += 5;
            }
          } else if(actionTicks[side] >= 17) {
            hitX[side] -= 12;
            if(fighterY[side] < groundY[side]) {
              fighterY[side] += 8;
            }
          }
        }

        // Launches happen at ticks 1 and 17 for the first two projectiles and tick 8 for the
        // third. Each starts at boardRight at groundY[0] - 7 plus a height chosen by thirds of
        // randomByte, and clearing blocking makes it live.
        if(hitCount[side] < 2
            && (actionTicks[side] == 1 || actionTicks[side] == 17)
            || hitCount[side] == 2 && actionTicks[side] == 8) {
          randomByte = random.nextInt() & 255;
          hitOffset[side] = groundY[0] - 7;
          if(randomByte < 85) {
            hitOffset[side] += hitBoxes[0][0];
          } else if(randomByte < 171) {
            hitOffset[side] += hitBoxes[0][2];
          } else {
            hitOffset[side] += bodyTop[0];
          }

          blocking = false;
          hitX[side] = boardRight;
          ++hitCount[side];
        }
      }
    }

    // Keeps at least 35 pixels between the fighters by pushing back the side being updated.
    // Because side 1's moveSpeed is negated, side 0 moves left by 35 - gap and side 1 moves right
    // by the same amount.
    fighterGap = fighterX[1] - fighterX[0] - ((byte[]) frameWidths.elementAt(0))[0];
    if(fighterGap < 35) {
      fighterX[side] -= 35 - fighterGap;
      if(moveSpeed[side] < 0) {
        fighterX[side] += (35 - fighterGap) * 2;
      }
    }

    // Past the left edge, the backdrop scrolls by the overshoot and the opponent is carried right
    // by the same amount, up to boardRight. At -32 the scroll stops and the side is only held at
    // the edge.
    if(fighterX[side] < boardLeft) {
      scrollOffset -= boardLeft - fighterX[side];
      if(scrollOffset < -32) {
        scrollOffset = -32;
      } else {
        fighterX[1] = Math.min(fighterX[1] + boardLeft - fighterX[side], boardRight);
      }

      fighterX[side] = boardLeft;
    }

    // The mirror case at the right edge, carrying the player left, down to boardLeft.
    if(fighterX[side] > boardRight) {
      scrollOffset += fighterX[side] - boardRight;
      if(scrollOffset > 32) {
        scrollOffset = 32;
      } else {
        fighterX[0] = Math.max(fighterX[0] - (fighterX[side] - boardRight), boardLeft);
      }

      fighterX[side] = boardRight;
    }

    // Only a knocked-out side may sit below its ground line.
    if(action[side] != 9) {
      fighterY[side] = Math.min(fighterY[side], groundY[side]);
    }

  }

  /**
   * Applies a normal attack that canHit accepts. The damage comes from hitBoxes by action, the
   * attacker gains 5 meter (cap 30) and the defender loses 3 (floor 0), and every third hit in a
   * row is heavy. It returns 1 on a hit. Health is clamped at 0 even after canHit dealt special
   * damage itself.
   */
  private static int applyHit(int attacker, int defender) {
    int hit = 0;
    if(canHit(attacker, defender)) {
      health[defender] -= hitBoxes[attacker][action[attacker] + 2];
      comboMeter[attacker] = Math.min(comboMeter[attacker] + 5, 30);
      comboMeter[defender] = Math.max(comboMeter[defender] - 3, 0);
      comboCount[attacker] = (comboCount[attacker] + 1) % 3;
      // A defender in its special keeps its tick count.
      if(action[defender] != 11) {
        actionTicks[defender] = 0;
      }

      action[defender] = 7;
      if(comboCount[attacker] == 0) {
        action[defender] = 8;
      }

      hit = 1;
    }

    health[defender] = Math.max(health[defender], 0);
    return hit;
  }

  /**
   * Decides whether a hit lands and handles blocks and specials. Special hits apply damage, sound
   * and reaction here and still return false, so applyHit adds no damage or meter for them.
   * soundSide is 1 when the attacker's type equals the player's type, else 0.
   */
  private static boolean canHit(int attacker, int defender) {
    boolean hit = false;
    int attackerType = getSideType(attacker);
    int soundSide = 1 - Math.min(Math.abs(attackerType - fighterType[0]), 1);
    if(action[defender] == 11) {  // Defender is doing a special move
      // Against a type 4 special, a forward walk becomes a standing attack. An attack within reach
      // whose strike is 0 to 21 pixels below the projectile's y stops it.
      if(fighterType[defender] == 4 && !blocking) {
        if(action[attacker] == 1 && stanceFlag[attacker] == 1) {
          action[attacker] = 6;
          lookupFrame(attacker, 6, 0);
          actionTicks[attacker] = 1;
        }

        if(action[attacker] >= 4 && action[attacker] <= 6 && hitX[defender]
            - fighterX[attacker] <= hitBoxes[attacker][action[attacker] - 1]) {
          int offset = hitBoxes[attacker][action[attacker] - 4]
              + fighterY[attacker] - hitOffset[defender];
          if(offset >= 0 && offset <= 21) {
            blocking = true;
          }
        }
      }

      // A type 2 defender in its special can be hit only at its tick 7, and only by a standing
      // attack on its first tick. A type 1 defender stays open until its tick 9, and any other
      // defender in a special can't be hit.
      if(getSideType(defender) == 2 && actionTicks[defender] == 7
          && action[attacker] == 6 && actionTicks[attacker] == 1) {
        return true;
      }

      if(getSideType(defender) != 1 || actionTicks[defender] > 9) {
        return false;
      }
    }

    // Attacker specials: type 2 after tick 7 with vertical overlap deals 14, type 1 at tick 10
    // deals 18, and type 0 frames 16 and 17 deal 8, with 16 missing crouchers and 17 missing
    // jumpers. A type 4 projectile that passes the defender's front hits at a random height that
    // jumping or crouching can avoid, deals 8 and then stops.
    if(action[attacker] == 11) {
      if(attackerType == 2 && actionTicks[attacker] > 7
          && fighterY[defender] + bodyBottom[defender] >= fighterY[attacker]) {
        health[defender] -= 14;
        playSoundForSide(3, soundSide);
        action[defender] = 8;
        hitOffset[attacker] = fighterY[attacker] - fighterY[defender] + 15;
        hit = true;
      }

      if(attackerType == 1 && actionTicks[attacker] == 10) {
        health[defender] -= 18;
        playSoundForSide(3, soundSide);
        action[defender] = 8;
        hitOffset[attacker] = 10;
        hit = true;
      }

      if(attackerType == 0 && animFrame[attacker] / 2 == 8) {
        if(animFrame[attacker] == 16) {
          if(action[defender] == 3 || action[defender] == 4) {
            return false;
          }

          hitOffset[attacker] = bodyTop[defender] + 5;
        } else {
          if(action[defender] == 2 || action[defender] == 5) {
            return false;
          }

          hitOffset[attacker] = bodyBottom[defender] - 15;
        }

        health[defender] -= 8;
        playSoundForSide(2, soundSide);
        action[defender] = 7;
        hit = true;
      }

      if(attackerType == 4 && !blocking
          && hitX[attacker] < fighterX[defender] + ((byte[]) frameWidths.elementAt(defender))[0]) {
        if(randomByte < 85) {
          if(action[defender] != 2 && action[defender] != 5) {
            hitOffset[attacker] = bodyBottom[defender] - 7;
            hit = true;
          }
        } else if(randomByte < 171) {
          hitOffset[attacker] = bodyTop[defender] + 7;
          hit = true;
        } else if(action[defender] != 3 && action[defender] != 4) {
          hitOffset[attacker] = bodyTop[defender] + 3;
          hit = true;
        }
      }

      if(hit) {
        if(action[defender] != 11) {
          actionTicks[defender] = 0;
        }

        lookupFrame(defender, action[defender], 0);
        if(attackerType == 4) {
          health[defender] -= 8;
          playSoundForSide(2, soundSide);
          action[defender] = 7;
          blocking = true;
        }
      }

      return false;
    } else {
      // A standing attack misses a crouching defender; jumping and crouching attacks are always
      // checked.
      if(action[attacker] == 6 && action[defender] != 3 && action[defender] != 4
          || action[attacker] == 5 || action[attacker] == 4) {
        int hitY;
        if(action[attacker] != 4) {
          if(attackerType == 2 && action[defender] == 6) {
            return false;
          }

          // Walking back blocks: it turns into action 10, which stops standing and jumping attacks
          // with a sound. Crouchers are checked against a range starting 6 pixels lower.
          if(action[defender] == 1 && stanceFlag[defender] == 0) {
            action[defender] = 10;
            actionTicks[defender] = 1;
            lookupFrame(defender, 10, 0);
          }

          if(action[defender] == 10) {
            playSoundById(5);
            return false;
          }

          if(action[defender] == 3 || action[defender] == 4) {
            hitY = hitBoxes[attacker][action[attacker] - 4] + fighterY[attacker];
            if(fighterGap < hitBoxes[attacker][action[attacker] - 1] && hitY > fighterY[defender]
                + bodyTop[defender] + 6 && hitY < fighterY[defender] + bodyBottom[defender]) {
              hitOffset[attacker] = hitY - fighterY[defender];
              return true;
            }

            return false;
          }
        }

        hitY = hitBoxes[attacker][action[attacker] - 4] + fighterY[attacker];
        // A hit needs the strike height inside the defender's body and a gap under the reach, and
        // attacker frame 5 never hits. hitOffset stores the height for the spark.
        if(animFrame[attacker] != 5
            && fighterGap < hitBoxes[attacker][action[attacker] - 1] && hitY > fighterY[defender]
            + bodyTop[defender] && hitY < fighterY[defender] + bodyBottom[defender]) {
          hitOffset[attacker] = hitY - fighterY[defender];
          return true;
        }
      }

      return false;
    }
  }

  private static void playSoundForSide(int kind, int side) {
    // A defender at 0 health gets sound 7. Otherwise the id is 3 - side, or 4 - 3 * side when kind
    // is 2 + side: side 0 gives 4 for kind 2 and 3 for kind 3, and side 1 gives 1 for kind 3 and 2
    // for kind 2.
    int id = 7;
    if(health[side] > 0) {
      id = 3 - side;
      if(kind == 2 + side) {
        id = 4 - side * 3;
      }
    }

    playSoundById(id);
  }

  private static void playSoundById(int id) {
    // The id picks a slice of the packed tone data: the length table gives each slice's size, and
    // the offset is the sum of the earlier sizes. The previous Sound is released first so only one
    // plays, and the new one is created with format 1 and played once.
    int offset = 0;
    char length = "\20\15\15\15\15\15\16\16\15\20".charAt(id);

    while(id > 0) {
      --id;
      offset += "\20\15\15\15\15\15\16\16\15\20".charAt(id);
    }

    byte[] data = "\2\112\72\100\4\0\14\231\102\54\52\303\14\42\200\0\2\112\72\100\4\0\10\231\103\20\43\0\0\2\112\72\100\4\0\10\231\103\120\47\0\0\2\112\72\100\4\0\10\231\102\260\43\100\0\2\112\72\100\4\0\10\231\102\320\47\100\0\2\112\72\100\4\0\10\231\102\64\43\100\0\2\112\72\100\4\0\12\231\102\60\61\2\54\0\2\112\72\100\4\0\12\231\103\14\52\302\50\0\2\112\72\100\4\0\10\231\103\14\60\300\0\2\112\72\100\4\0\14\231\102\54\60\302\254\42\100\0".substring(offset, offset + length).getBytes();
    if(sound != null) {
      sound.release();
    }

    sound = new Sound(data, 1);
    sound.play(1);
  }

  private static void drawFighter(int side) {
    // Side 0 is drawn as stored with its left edge at fighterX[0]; side 1 is flipped and
    // right-anchored at fighterX[1]. A finished animation (-1) shows frame 1. The type 1 special
    // overlays and a two-line shadow under jumps are drawn here, mirrored for the opponent.
    if(side == 0) {
      int frame = animFrame[0];
      if(frame < 0) {
        frame = 1;
      }

      byte width = ((byte[]) frameWidths.elementAt(0))[frame];
      graphics.drawImage(((Image[]) frameImages.elementAt(0))[frame], fighterX[0], fighterY[0] + ((byte[]) frameOffsetsY.elementAt(0))[frame], 20);
      switch(fighterType[0]) {
        case 1:
          if(action[0] == 11) {
            if(actionTicks[0] < 9) {
              frame = "\0\1\2\3\3\2\1\0".charAt(actionTicks[0] - 1);
              drawFrameClipped(17, fighterX[0] + 12, fighterY[0] - 24, "\0\12\30\52\100".charAt(frame + 1) - "\0\12\30\52\100".charAt(frame), 33, "\0\12\30\52\100".charAt(frame), 0);
            } else if(actionTicks[0] < 18) {
              // The second phase of the overlay is a 20-pixel column in front of the opponent,
              // with its source row taken per tick from a table in 93-row steps.
              drawFrameClipped(18, fighterX[1] - 35, boardTop, 20, 93, 0, 93 * "\0\1\2\0\1\2\0\1\2".charAt(actionTicks[0] - 9));
            }
          }
          break;
        default:
          break;
      }

      // Shadow under a jumping fighter
      if((action[0] == 2 || action[0] == 5) && frame != 1) {
        int shadowX = fighterX[0] + (width >> 1) - 6;
        int shadowY = groundY[0] + bodyBottom[0] - 3;
        fillColorRect(shadowX, shadowY - 1, 12, 1, 0);
        fillColorRect(shadowX - 2, shadowY, 16, 1, 0);
      }
    } else {
      int frame = animFrame[1];
      if(frame < 0) {
        frame = 1;
      }

      int width = ((byte[]) frameWidths.elementAt(1))[frame];
      DirectUtils.getDirectGraphics(graphics).drawImage(((Image[]) frameImages.elementAt(1))[frame], fighterX[1], fighterY[1] + ((byte[]) frameOffsetsY.elementAt(1))[frame], 24, 8192);
      // A type 4 opponent gets a shadow except while crouching, knocked out or in frames 11 and
      // 12. Its projectile is cut from slot 13 in 21-pixel columns chosen by hitCount, and it is
      // hidden while stopped.
      if(fighterType[1] == 4) {
        if(action[1] != 3 && action[1] != 4 && action[1] != 9 && frame != 11 && frame != 12) {
          int shadowX = fighterX[1] - (width >> 1) - 6;
          int shadowY = groundY[1] + bodyBottom[1] + 4;
          fillColorRect(shadowX, shadowY, 12, 1, 0);
          fillColorRect(shadowX - 2, shadowY + 1, 16, 1, 0);
        }

        if(action[1] == 11) {
          int srcX = Math.max(hitCount[1] - 1, 0) * 21;
          if(srcX > 42) {
            srcX = 0;
          }

          if((actionTicks[1] != 1 || hitCount[1] != 0) && !blocking) {
            drawFrameClipped(13, hitX[1], hitOffset[1], 21, 15, srcX, 0);
          }
        }
      } else {
        if(getSideType(1) == 1 && action[1] == 11) {
          if(actionTicks[1] < 9) {
            frame = "\0\1\2\3\3\2\1\0".charAt(actionTicks[1] - 1);
            width = "\0\12\30\52\100".charAt(frame + 1) - "\0\12\30\52\100".charAt(frame);
            drawFrameClipped(17, fighterX[1] - width - 15, fighterY[1] - 24, width, 33, "\0\12\30\52\100".charAt(frame), 0);
          } else if(actionTicks[1] < 18) {
            drawFrameClipped(18, fighterX[0] + 15, boardTop, 20, 93, 0, 93 * "\0\1\2\0\1\2\0\1\2".charAt(actionTicks[1] - 9));
          }
        }

        if((action[1] == 2 || action[1] == 5) && frame != 1) {
          int shadowX = fighterX[1] - (width >> 1) - 5;
          int shadowY = groundY[1] + bodyBottom[1] - 2;
          fillColorRect(shadowX, shadowY - 1, 12, 1, 0);
          fillColorRect(shadowX - 2, shadowY, 16, 1, 0);
        }
      }
    }

  }

  private static int getSideType(int side) {
    // A type 3 opponent mirrors the player, so both sides report fighterType[0]; otherwise each
    // side reports its own type.
    if(fighterType[1] == 3) {
      side = 0;
    }

    return fighterType[side];
  }
}
