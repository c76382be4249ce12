/*
 * Runs a hex-grid bubble shooter. It builds a board of colored balls, lets the player aim and fire
 * a ball that bounces off the side walls and sticks to the grid, pops groups of three or more of
 * one color, and drops any group no longer linked to the top row. All state sits in static fields
 * shared by a loop: paint redraws only what is marked dirty and then sets frameReady, and the next
 * update advances one step, so update never runs twice for one painted frame. Level mode plays
 * numbered boards with a timed bonus and a saved level list; the other mode fills a random board
 * and pushes in new top rows.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so one board exists at a time, and its arrays and sprites are reused
 * across rounds rather than rebuilt. loadResources must run first, because it creates every sprite
 * and loads the level and direction tables. Sprites share one dirty convention: bit 1 means paint
 * at the current place, and bit 2 means restore the background over lastX/lastY first. paint
 * clears each bit once it has handled it.
 */
public final class BubbleGame {
   private static HighScores highScores;
   private static Strings strings;
   private static TextBox textBox;
   /**
    * One generator serves ball colors, idle animations, creature paths and seed scores. Tests such
    * as nextInt() % 20 == 0 succeed on about one update in twenty, because Java's % keeps the sign
    * and only a remainder of zero passes.
    */
   private static Random random = new Random();
   /**
    * Set by setScreenSize. The board, level list, credits text and title art are all centered
    * within this size.
    */
   private static int screenWidth;
   private static int screenHeight;
   public static int tickDelay = 70;
   /**
    * Top-left corner of the background, centered on screen by buildBoard. The launcher, grid,
    * score, counter and character positions are all fixed offsets from it.
    */
   private static short boardX;
   private static short boardY;
   /**
    * Bounce limits for the flying ball. leftWall is the left edge of column 0 and rightWall is the
    * grid's last pixel column, 79 pixels to the right, so the eight wide-row slots of 10 pixels
    * exactly fill the space between them.
    */
   private static short leftWall;
   private static short rightWall;
   /**
    * gridX is the left edge of column 0 in 8-slot rows; 7-slot rows start 5 pixels further right.
    * A ball in row r is drawn at gridTop + 8r - 2, and the level-mode ceiling drop moves gridTop
    * down by 8.
    */
   private static short gridX;
   private static short gridRight;
   private static short gridTop;
   private static Image background;
   private static Image creditsImage;
   /**
    * Suffix of the /bwd and /wall art in use. buildBoard reloads images only when it changes, and
    * the -1 set by loadResources forces the first load. backgroundCount is the number of variants
    * found.
    */
   private static int backgroundIndex;
   private static int backgroundCount;
   private static Image titleImage;
   private static Image logoImage;
   private static Image ballsImage;
   private static Image explosionsImage;
   private static Image creaturesImage;
   private static Image bubImage;
   private static Image bobImage;
   /**
    * Forces the next paint to redraw its whole screen. Each screen branch clears it after that
    * full redraw.
    */
   private static boolean needsRedraw;
   /**
    * Direction tables read from files. Entry i gives the x and y components of direction i,
    * indexed by aimIndex. The shot, the arrow and the flying creatures all use the ratio
    * gradientsX/gradientsY as a slope, and index 0 gets separate handling when aiming and in the
    * collision test.
    */
   private static byte[] gradientsX;
   private static byte[] gradientsY;
   /**
    * 1 when the aim leans toward growing x and 0 toward shrinking x. aimIndex is the size of the
    * lean on that side, so index 0 looks the same on either side.
    */
   private static int launchSide;
   /**
    * Current direction index, from 0 up to gradientsX.length - 8. While a turn key is held, it
    * moves 1 on the first update, then 4, then 9 per update.
    */
   private static short aimIndex;
   /**
    * Bounding box of the arrow as now drawn, computed by updateAimPath. overlapsAim tests sprites
    * against it to decide what shares pixels with the arrow.
    */
   private static short aimX;
   private static short aimY;
   private static short aimW;
   private static short aimH;
   /**
    * Arrow box before the last updateAimPath. paint restores the background over it when aimDirty
    * bit 2 is set.
    */
   private static short prevAimX;
   private static short prevAimY;
   private static short prevAimW;
   private static short prevAimH;
   /**
    * Arrow endpoints. The shaft runs from the tail through aimMid to the tip, and the two head
    * strokes leave the tip.
    */
   private static short aimTipX;
   private static short aimTipY;
   private static short aimTailX;
   private static short aimTailY;
   private static short aimHeadLeftX;
   private static short aimHeadLeftY;
   private static short aimHeadRightX;
   private static short aimHeadRightY;
   /**
    * Part of the arrow box inside which the arrow is redrawn this frame. It starts as the whole
    * box, and addDirtyRect narrows it or grows it to cover what was repainted over the arrow.
    */
   private static short dirtyX;
   private static short dirtyY;
   private static short dirtyW;
   private static short dirtyH;
   /**
    * Arrow pivot and launch point. The ready ball sits centered on it, with its corner 5 pixels up
    * and to the left.
    */
   private static short aimMidX;
   private static short aimMidY;
   /**
    * Bit 1 redraws the arrow inside the dirty rect, and bit 2 erases the previous arrow box.
    */
   private static byte aimDirty;
   /**
    * steerState is 0 with no turn key held, 1 while Keys.state bit 8 turns and 2 while bit 4
    * turns. steerCount counts the steps of the current turn, so the step size grows from 1 to 4 to
    * 9.
    */
   private static byte steerState;
   private static byte steerCount;
   /**
    * Pool of every ball sprite. Entries 0 and 1 start as the current and next ball, and later
    * balls take the first free entry. state 2 means free. Otherwise the state gives the phase: 4
    * resting in the grid, 8 idle blink, 0x40 waiting to fall, 0x80 falling, 16/32/256/512 the
    * explosion and creature stages, 1 finished, 0x400 next ball, 0x800 current ball and 0x1000 the
    * game-over frames.
    */
   private static Sprite[] bubbles = new Sprite[86];
   /**
    * Grid of 90 slots, each holding a bubbles index or -1. Slots run row by row, and rows
    * alternate between 8 and 7 slots, so each pair of rows spans 15 slots. Rows 0 to 11 need
    * exactly 90 slots either way: 8*12 - 6 or 7*12 + 6.
    */
   private static short[] gridSlots = new short[90];
   /**
    * Scratch marks for the flood fills, cleared over the slots in play before each use.
    * markSameColor sets bit 1 for visited and bit 2 for matched. After pops, the connectivity pass
    * turns fill marks of 1 into 4 for a group linked to row 0 or 8 for a group to drop.
    */
   private static byte[] gridFlags = new byte[90];
   /**
    * Output buffer of collectOverlappingCells. loadResources sizes it for a 20-by-20 sprite: 3
    * columns of 10 pixels times 4 rows of 8 pixels, 12 entries.
    */
   private static short[] neighborSlots;
   /**
    * 1 when row 0 has 8 slots and 0 when it has 7. It flips each time random mode pushes in a new
    * top row. Rows 0 to n-1 then hold 8n - n/2 slots when it is 1, or 7n + n/2 when it is 0.
    */
   private static int rowParity;
   /**
    * Deepest row index a resting ball may reach before the game ends. It starts at 11 and drops by
    * one each time the level-mode ceiling comes down.
    */
   private static short rowCount;
   /**
    * Deepest row holding a resting ball. Once it reaches rowCount, the game is over.
    */
   private static short lowestRow;
   private static Sprite currentBall;
   /**
    * 1 while currentBall is moving. It is set when Bub's throw reaches frame 8 and cleared in
    * placeBall.
    */
   private static int shotInFlight;
   /**
    * Copies of aimIndex and launchSide taken at launch, so steering during flight does not bend
    * the shot. bounceSide then flips at each wall hit.
    */
   private static short bounceStartIndex;
   private static int bounceSide;
   /**
    * Next ball, shown at the side slot until Bub carries it to the launcher. Its waypoints are
    * board-relative points of that hop: frame 9 uses the first and frame 10 the second.
    */
   private static Sprite nextBall;
   private static short[] nextBallPathX = new short[]{26, 43};
   private static short[] nextBallPathY = new short[]{116, 108};
   /**
    * 1 while the next ball slides in from the left edge of its slot at one pixel per update. It is
    * drawn clipped so that it appears to emerge at boardX + 17.
    */
   private static int nextBallSliding;
   /**
    * Balls flagged 0x40 that are still counting down before they fall.
    */
   private static short poppingCount;
   /**
    * Balls exploding, falling or flying as creatures, plus those in state 1 waiting to be freed.
    * update stops its pool scan after poppingCount + looseCount of them, and the bonus count waits
    * until this reaches 0.
    */
   private static short looseCount;
   /**
    * Up to six blinking balls, given as bubbles indices with -1 in the unused entries.
    * blinkingCount says how many are in use.
    */
   private static short blinkingCount;
   private static short[] blinkingSprites = new short[6];
   /**
    * Number of pool sprites whose state has a bit of 0xcc4. Placing, popping and dropping balls
    * adjust it to match, because the random pick in update counts through exactly these sprites.
    */
   private static short blinkCandidates;
   /**
    * index holds the bubbles index of the ball under the effect while landingEffectShown is 1.
    */
   private static Sprite landingEffect;
   private static int landingEffectShown;
   /**
    * Set by markConnected when its fill reaches row 0.
    */
   private static int reachedTop;
   /**
    * Number of balls found by the last markSameColor fill.
    */
   private static short matchCount;
   /**
    * Set when shots run out, or when a random board empties. The first update with no pending pops
    * then lowers the ceiling or pushes in a row.
    */
   private static int ceilingDropping;
   /**
    * Shots left before the ceiling moves, reset to colorCount + 4. counterSprite shows the number
    * once it is 3 or less, and frame 4 otherwise.
    */
   private static short shotsLeft;
   private static Image dropNumbersImage;
   private static Sprite counterSprite;
   /**
    * colorCount is how many of the eight colors are present. colorMask is a bit set of colors,
    * rebuilt by markEmptyReachable so that new balls only take colors found next to the open
    * space.
    */
   private static short colorCount;
   private static byte colorMask;
   /**
    * Balls resting in the grid. In level mode, reaching 0 clears the level.
    */
   private static short bubbleCount;
   /**
    * 1 for numbered levels, 0 for the random board.
    */
   private static int gameMode;
   /**
    * Launcher characters. bubSprite runs the throw and reload, cursorSprite marks the launcher,
    * and bobSprite takes frames 10 to 15 while the aim moves, following dotSprite.
    */
   private static Sprite bubSprite;
   private static Sprite cursorSprite;
   private static Sprite bobSprite;
   private static Sprite dotSprite;
   /**
    * Six board-relative places for dotSprite. Steering moves it one place per update, forward or
    * backward depending on which key turns.
    */
   private static short[] dotOffsetX = new short[]{74, 74, 71, 70, 69, 69};
   private static short[] dotOffsetY = new short[]{115, 118, 119, 119, 117, 116};
   /**
    * Level-mode wall pieces that fill rows vacated by the ceiling. Entry 0 uses the top 8 pixels
    * of the wall art and always follows gridTop; each other entry uses the next 8 pixels and takes
    * entry 0's old place. state 2 means a piece not yet shown.
    */
   private static Sprite[] wallStrips = new Sprite[11];
   private static Image wallImage;
   /**
    * Score, only ever raised after startGame sets it to 0. scoreDirty uses the sprite dirty bits.
    */
   private static int score;
   private static byte scoreDirty;
   private static Image numbersImage;
   private static Image numbersPaletteImage;
   /**
    * Palette handed to Resources.loadPaletteImage to build the recolored digit strip for the
    * highlighted level number.
    */
   private static final short[] numberPalette = new short[]{255, 255, 255, 15, 118, 184, 181, 181, 181, 0, 87, 187, 225, 225, 225, 58, 112, 216, 0, 17, 53, 255, 255, 255};
   /**
    * 1 once the balls reach row rowCount. Fire then ends the game.
    */
   private static int gameOverState;
   /**
    * 1 from clearing the level until fire starts the next one.
    */
   private static int bonusPhase;
   /**
    * creditsMode is 1 after level 30. creditsPhase and creditsScroll drive the scrolling text.
    */
   private static int creditsMode;
   private static byte creditsPhase;
   private static int creditsScroll;
   private static int fontHeight;
   /**
    * 1 while a bonus count or the credits opening must play out. keyPressed ignores fire while it
    * is set.
    */
   private static int transitionPending;
   /**
    * Zero-based level on the board. highestLevel is the furthest level reached and savedLevel the
    * last one started; both are written by save.
    */
   private static short currentLevel;
   private static byte[] levelData;
   private static short highestLevel = 0;
   private static short savedLevel = 0;
   /**
    * Level list state. selectedLevel, firstVisible and lastVisible are 1-based entries, and
    * visibleCount is how many rows fit on screen.
    */
   private static int levelSelectMode;
   /**
    * Bit 1 redraws the level numbers and bit 2 clears the column behind them first.
    */
   private static byte redrawFlags;
   private static short firstVisible;
   private static short lastVisible;
   private static short selectedLevel;
   private static short visibleCount;
   /**
    * 1 while the level intro screen shows.
    */
   private static int roundScreen;
   /**
    * Counts painted frames during a level, capped at 910, to time the bonus. Intro frames count
    * too. It is reused as the step counter for the intro, the bonus screen and the credits.
    */
   private static int frameCounter;
   /**
    * bonusStep is frameCounter / 14 at the moment of clearing, shown on the bonus screen.
    * bonusPoints is the bonus not yet added to the score, and bonusActive is 1 when there was any.
    */
   private static short bonusStep;
   private static int bonusPoints;
   private static int bonusActive;
   /**
    * Dirty bits for the bonus step, the bonus points and the blinking icon, with the sprite
    * meaning.
    */
   private static byte bonusStepDirty;
   private static byte bonusPointsDirty;
   private static byte bonusIconDirty;
   /**
    * Set at the end of the board paint and cleared by update, so update advances at most once per
    * painted frame.
    */
   private static int frameReady;
   private static int themeSoundId;
   private static int levelClearSoundId;
   private static int gameOverSoundId;
   private static int creditsSoundId;
   /**
    * Seed names for initHighScores.
    */
   private static final String[] highScoreNames = new String[]{"Abe", "Cyd", "Fen", "Gil", "Hax", "Jot", "Kel", "Mop", "Nub", "Pip"};
   /**
    * Key code sequences that checkCheats compares with the tail of recentKeys.
    */
   private static final byte[][] cheatSequences = new byte[][]{{50, 51, 54, 54, 57}, {57, 51, 55, 50, 51, 55, 55, 56, 51, 55}};
   /**
    * The last 11 key codes, oldest first.
    */
   private static byte[] recentKeys = new byte[11];
   /**
    * Set only by the first key sequence. endGame then reports a score of 0.
    */
   private static int levelWon;

   /**
    * Frees dropped images before new ones load: it asks for a collection and then sleeps 50 ms,
    * ignoring any interruption.
    */
   private static void gcAndPause() {
      System.gc();

      try {
         Thread.sleep(50L);
      } catch (Exception ignored) {
      }

   }

   public static void setScreenSize(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }

   /**
    * Fills the table with each seed name and a random score: nextInt() % 7500, made non-negative
    * and cut to whole hundreds, giving 0 to 7400 (4567 becomes 4500). The table is sorted after
    * all names are added.
    */
   public static void initHighScores() {
      highScores = GameApp.highScores;

      for(int i = 0; i < highScoreNames.length; ++i) {
         highScores.setScore(highScoreNames[i], Math.abs(random.nextInt() % 7500) / 100 * 100);
      }

      highScores.sort();
   }

   /**
    * Loads everything once, reporting progress from 70 to 90. It creates every sprite object, so
    * buildBoard and beginRound only reconfigure existing sprites.
    */
   public static void loadResources() {
      highScores = GameApp.highScores;
      strings = GameApp.strings;
      textBox = GameApp.textBox;
      GameApp.setProgress(70);
      levelData = Resources.loadBytes("/levels.dat");
      gradientsX = Resources.loadBytes("/gradientsX.dat");
      gradientsY = Resources.loadBytes("/gradientsY.dat");
      // The largest sprite size, 20 by 20, sets how many cells one sprite can cover. A box not
      // aligned to the cells spans one extra cell where the size leaves a remainder, so 20 pixels
      // cover 3 columns of 10 but 4 rows of 8.
      int maxWidth = Math.max(Math.max(10, 20), 12);
      int maxHeight = Math.max(Math.max(10, 20), 12);
      int cols = maxWidth / 10 + 1;
      if (maxWidth % 10 != 0) {
         ++cols;
      }

      int rows = maxHeight / 8 + 1;
      if (maxHeight % 8 != 0) {
         ++rows;
      }

      neighborSlots = new short[cols * rows];
      // Frame capacity given to every pool sprite: the most any ball phase uses, 4.
      byte frames = (byte)Math.max(Math.max(4, 2), 4);

      for(int i = 0; i < bubbles.length; ++i) {
         bubbles[i] = new Sprite(frames);
      }

      ballsImage = Resources.loadImage("/ballsas");
      GameApp.setProgress(75);
      landingEffect = new Sprite((byte)4);
      // landingEffect plays the 4-frame effect over a ball that stuck without a match. It starts
      // with nothing to draw.
      landingEffect.setImage(ballsImage, 50, 30, (short)10, (short)10, (byte)4);
      landingEffect.dirty = 0;
      explosionsImage = Resources.loadImage("/explosions");
      creaturesImage = Resources.loadImage("/creatures");
      GameApp.setProgress(80);
      wallStrips[0] = new Sprite((byte)1);

      for(int i = 1; i < wallStrips.length; ++i) {
         wallStrips[i] = new Sprite((byte)1);
      }

      bubImage = Resources.loadImage("/bub");
      bubSprite = new Sprite((byte)15);
      bubSprite.setImage(bubImage, 0, 0, (short)18, (short)17, (byte)15);
      cursorSprite = new Sprite((byte)2);
      cursorSprite.setImage(bubImage, 54, 34, (short)13, (short)11, (byte)2);
      bobImage = Resources.loadImage("/bob");
      bobSprite = new Sprite((byte)16);
      bobSprite.setImage(bobImage, 0, 0, (short)20, (short)18, (byte)16);
      dotSprite = new Sprite((byte)1);
      dotSprite.setImage(bubImage, 80, 34, (short)3, (short)3, (byte)1);
      GameApp.setProgress(85);
      numbersImage = Resources.loadImage("/numbers.png");
      dropNumbersImage = Resources.loadImage("/dropnumbers");
      counterSprite = new Sprite((byte)5);
      counterSprite.setImage(dropNumbersImage, 0, 0, (short)9, (short)10, (byte)5);
      // backgroundIndex -1 matches no variant, so the first buildBoard always loads art.
      backgroundCount = Resources.countVariants("/bwd", 0, "");
      backgroundIndex = -1;
      GameApp.setProgress(90);
      themeSoundId = GameApp.sounds.loadSound("/spbThemeSound.mid");
      levelClearSoundId = GameApp.sounds.loadSound("/levelCompletedSound.mid");
      gameOverSoundId = GameApp.sounds.loadSound("/gameOverSound.mid");
      creditsSoundId = GameApp.sounds.loadSound("/creditsSound.mid");
      creditsMode = 0;
      // Height of the large system font, used to lay out the text rows.
      fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
      gcAndPause();
   }

   /**
    * Starts a session in the given mode. Level mode with some progress opens the level list first;
    * otherwise the board for level 0, or a random one, is built at once. Title art is dropped
    * first to free memory.
    */
   public static void startGame(int mode) {
      levelWon = 0;
      gameMode = mode;
      currentLevel = 0;
      score = 0;
      titleImage = null;
      logoImage = null;
      creditsImage = null;
      gcAndPause();
      if (bubImage == null) {
         bubImage = Resources.loadImage("/bub");
         bubSprite.setImage(bubImage, 0, 0, (short)18, (short)17, (byte)15);
         cursorSprite.setImage(bubImage, 54, 34, (short)13, (short)11, (byte)2);
         dotSprite.setImage(bubImage, 80, 34, (short)3, (short)3, (byte)1);
      }

      if (bobImage == null) {
         bobImage = Resources.loadImage("/bob");
         bobSprite.setImage(bobImage, 0, 0, (short)20, (short)18, (byte)16);
      }

      transitionPending = 0;
      creditsMode = 0;
      gameOverState = 0;
      // Shows entries 1 to highestLevel + 1 with savedLevel + 1 highlighted. Example: highestLevel
      // 10, savedLevel 4 and room for 5 rows show entries 4 to 8 with 5 selected. If the window
      // would end past highestLevel + 1, it is pulled back to end there.
      if (gameMode == 1 && highestLevel > 0) {
         levelSelectMode = 1;
         numbersPaletteImage = Resources.loadPaletteImage("/numbers.png", numberPalette);
         // Each list row takes 16 pixels below the title line, with 22 pixels kept for margins and
         // arrows.
         visibleCount = (short)((screenHeight - fontHeight - 22) / 16);
         selectedLevel = (short)(savedLevel + 1);
         firstVisible = savedLevel;
         if (firstVisible <= 0) {
            firstVisible = 1;
         }

         lastVisible = (short)(firstVisible + visibleCount - 1);
         if (lastVisible > highestLevel + 1) {
            firstVisible = (short)(highestLevel - visibleCount + 2);
            if (firstVisible <= 0) {
               firstVisible = 1;
            }

            lastVisible = (short)(highestLevel + 1);
         }

         GameApp.setScreen(1);
      } else {
         levelSelectMode = 0;
         numbersPaletteImage = null;
         buildBoard();
         GameApp.setScreen(0);
      }
   }

   public static int cancelKey() {
      GameApp.stopSound();
      return -1;
   }

   /**
    * Reopens the current screen. It reloads what paint needs and marks every visible piece for
    * repaint, so the next paint rebuilds the board from the background. Music restarts unless the
    * bonus screen is showing.
    */
   public static void beginRound() {
      titleImage = null;
      logoImage = null;
      gcAndPause();
      if (levelSelectMode == 1) {
         numbersPaletteImage = Resources.loadPaletteImage("/numbers.png", numberPalette);
         GameApp.setScreen(1);
      } else if (creditsMode == 1) {
         bubSprite.dirty = 1;
         bobSprite.dirty = 1;
         GameApp.playSound(creditsSoundId, 0);
      } else {
         frameReady = 0;
         background = Resources.loadImage("/bwd" + backgroundIndex);
         resetDirtyRect();
         aimDirty = 1;
         scoreDirty = 1;
         counterSprite.reset();
         counterSprite.dirty = 1;
         bubSprite.reset();
         bubSprite.dirty = 1;
         cursorSprite.reset();
         cursorSprite.dirty = 1;
         bobSprite.reset();
         bobSprite.dirty = 1;
         dotSprite.reset();
         dotSprite.dirty = 1;
         // The sliding next ball's clip is saved and put back around the loop, so the reset there
         // leaves its partial width as it was.
         short savedClipX = 0;
         short savedClipW = 0;
         if (nextBallSliding == 1) {
            savedClipX = nextBall.clipX;
            savedClipW = nextBall.clipW;
         }

         for(int i = 0; i < bubbles.length; ++i) {
            // Free and finished sprites are skipped. Exploding balls and flying creatures keep
            // their current clip, since update sets it for them on every step.
            if (bubbles[i].state != 2 && bubbles[i].state != 1) {
               if (bubbles[i].state != 512 && bubbles[i].state != 32) {
                  bubbles[i].reset();
               }

               bubbles[i].dirty = 1;
            }
         }

         if (nextBallSliding == 1) {
            nextBall.clipX = savedClipX;
            nextBall.clipW = savedClipW;
         }

         if (gameMode == 1) {
            for(int i = 0; i < wallStrips.length && wallStrips[i].state == 4; ++i) {
               wallStrips[i].reset();
               wallStrips[i].dirty = 1;
            }
         }

         // Re-marks whichever bonus numbers or icon were already on screen at the current bonus
         // frame.
         if (bonusPhase == 1 && looseCount <= 0) {
            if (bonusActive == 1) {
               if (frameCounter < 27) {
                  bonusStepDirty = 1;
                  if (frameCounter >= 9) {
                     bonusPointsDirty = 1;
                  }
               }
            } else if (frameCounter < 37 && frameCounter % 10 < 7) {
               bonusIconDirty = 1;
            }
         }

         // Clears held keys so that a key held across the break does not steer.
         Keys.state = 0;
         if (gameOverState == 1) {
            GameApp.playSound(gameOverSoundId, 0);
         } else if (bonusPhase == 0) {
            GameApp.playSound(themeSoundId, 0);
         }

      }
   }

   /**
    * Sets up a fresh board for currentLevel, or a random one. It picks the art, empties the pool
    * and grid, lays out the balls, and prepares both ready balls, the counter and the characters.
    * rowParity is 1 throughout.
    */
   private static void buildBoard() {
      int previousIndex = backgroundIndex;
      if (gameMode == 1) {
         // Levels are spread evenly over the backgrounds: with 5 variants, 30 / 5 = 6 levels share
         // each, so level index 13 uses background 2.
         backgroundIndex = currentLevel / (30 / backgroundCount);
      } else {
         backgroundIndex = Math.abs(random.nextInt() % backgroundCount);
      }

      if (previousIndex != backgroundIndex) {
         background = null;
         wallImage = null;
      }

      gcAndPause();
      if (background == null) {
         background = Resources.loadImage("/bwd" + backgroundIndex);
      }

      if (wallImage == null) {
         wallImage = Resources.loadImage("/wall" + backgroundIndex);
         wallStrips[0].setImage(wallImage, 0, 0, (short)80, (short)8, (byte)1);

         for(int i = 1; i < wallStrips.length; ++i) {
            wallStrips[i].setImage(wallImage, 0, 8, (short)80, (short)8, (byte)1);
         }
      }

      // The background is centered, and every board position below is a fixed offset from its
      // corner: the launcher pivot at 56,112, the grid 16 pixels in and 80 wide.
      boardX = (short)((screenWidth - background.getWidth()) / 2);
      boardY = (short)((screenHeight - background.getHeight()) / 2);
      aimMidX = (short)(boardX + 56);
      aimMidY = (short)(boardY + 112);
      gridX = (short)(boardX + 16);
      gridRight = (short)(gridX + 80 - 1);
      leftWall = gridX;
      rightWall = gridRight;
      gridTop = (short)(boardY + 15 + 2);

      for(int i = 0; i < blinkingSprites.length; ++i) {
         blinkingSprites[i] = -1;
      }

      blinkingCount = 0;

      for(int i = 0; i < bubbles.length; ++i) {
         bubbles[i].state = 2;
         bubbles[i].dirty = 0;
      }

      if (gameMode == 1) {
         for(int i = 0; i < wallStrips.length; ++i) {
            wallStrips[i].state = 2;
            wallStrips[i].dirty = 0;
         }
      }

      for(int i = 0; i < gridSlots.length; ++i) {
         gridSlots[i] = -1;
      }

      rowParity = 1;
      colorMask = 0;
      if (gameMode == 1) {
         // Level mode stops the music for the intro screen and saves progress before reading the
         // level.
         GameApp.stopSound();
         if (currentLevel > highestLevel) {
            highestLevel = currentLevel;
         }

         savedLevel = currentLevel;
         GameApp.saveProgress();
         roundScreen = 1;
         frameCounter = 0;
         // each level record holds a color mask byte followed by 60 cells
         int levelOffset = currentLevel * 61;
         bubbleCount = 0;

         // Cell values: -1 is empty, 8 means any color allowed by the record's mask byte, and
         // anything else is the color. Cell k goes to slot k - 1 and sprite k + 1, leaving sprites
         // 0 and 1 for the two ready balls.
         for(int cell = 1; cell < 61; ++cell) {
            if (levelData[levelOffset + cell] != -1) {
               ++bubbleCount;
               Sprite bubble = bubbles[cell + 1];
               gridSlots[cell - 1] = (short)(cell + 1);
               bubble.state = 4;
               if (levelData[levelOffset + cell] == 8) {
                  // Draws again until the color's bit is in the level's mask byte.
                  do {
                     bubble.colorIndex = (byte)(Math.abs(random.nextInt()) % 8);
                  } while((1 << bubble.colorIndex & levelData[levelOffset]) == 0);
               } else {
                  bubble.colorIndex = levelData[levelOffset + cell];
               }

               colorMask |= 1 << bubble.colorIndex;
               short srcX = 0;
               short srcY = 0;
               // Each color owns a 40-pixel run of four 10-pixel frames in the ball sheet,
               // wrapping onto 10-pixel rows. On an 80-wide sheet, color 3 starts at x 40, y 10.
               if (bubble.colorIndex != 0) {
                  srcX = (short)(40 * bubble.colorIndex % ballsImage.getWidth());
                  srcY = (short)(40 * bubble.colorIndex / ballsImage.getWidth() * 10);
               }

               bubble.setImage(ballsImage, srcX, srcY, (short)10, (short)10, (byte)4);
               // Converts a slot to row and column: each 15-slot pair is an 8-slot row followed by
               // a 7-slot row. Slot 19 is pair 1, offset 4, so row 2, column 4, a wide row drawn
               // at gridX + 40.
               short row = (short)((cell - 1) / 15 * 2);
               short column = (short)((cell - 1) % 15);
               int wideRow = 1;
               if (rowParity == 1) {
                  if (column >= 8) {
                     ++row;
                     column -= 8;
                     wideRow = 0;
                  }
               } else if (column >= 7) {
                  ++row;
                  column -= 7;
               } else {
                  wideRow = 0;
               }

               // Narrow rows sit half a ball (5 pixels) to the right. Rows are 8 pixels apart, so
               // balls in adjacent rows nest into each other.
               if (wideRow == 1) {
                  bubble.moveTo((short)(gridX + column * 10), (short)(gridTop + row * 8 - 2));
               } else {
                  bubble.moveTo((short)(gridX + 5 + column * 10), (short)(gridTop + row * 8 - 2));
               }

               bubble.dirty = 1;
            }
         }
      } else {
         // The random board puts 38 balls in slots 0 to 37: two full pairs of rows plus one 8-slot
         // row, which is rows 0 to 4.
         GameApp.playSound(themeSoundId, 0);
         roundScreen = 0;
         bubbleCount = 38;

         for(int cell = 0; cell < 38; ++cell) {
            Sprite bubble = bubbles[cell + 2];
            gridSlots[cell] = (short)(cell + 2);
            bubble.state = 4;
            bubble.colorIndex = (byte)(Math.abs(random.nextInt()) % 8);
            colorMask |= 1 << bubble.colorIndex;
            short srcX = 0;
            short srcY = 0;
            if (bubble.colorIndex != 0) {
               srcX = (short)(40 * bubble.colorIndex % ballsImage.getWidth());
               srcY = (short)(40 * bubble.colorIndex / ballsImage.getWidth() * 10);
            }

            bubble.setImage(ballsImage, srcX, srcY, (short)10, (short)10, (byte)4);
            short row = (short)(cell / 15 * 2);
            short column = (short)(cell % 15);
            int wideRow = 1;
            if (rowParity == 1) {
               if (column >= 8) {
                  ++row;
                  column -= 8;
                  wideRow = 0;
               }
            } else if (column >= 7) {
               ++row;
               column -= 7;
            } else {
               wideRow = 0;
            }

            if (wideRow == 1) {
               bubble.moveTo((short)(gridX + column * 10), (short)(gridTop + row * 8 - 2));
            } else {
               bubble.moveTo((short)(gridX + 5 + column * 10), (short)(gridTop + row * 8 - 2));
            }

            bubble.dirty = 1;
         }
      }

      colorCount = 0;

      for(int i = 0; i < 8; ++i) {
         if ((colorMask & 1 << i) != 0) {
            ++colorCount;
         }
      }

      // Blink candidates are every board ball plus the current and next ball.
      blinkCandidates = (short)(bubbleCount + 2);
      // With three colors on the board, 7 shots come before the first ceiling move.
      shotsLeft = (short)(colorCount + 4);
      counterSprite.frame = 4;
      counterSprite.moveTo((short)(boardX + 111), (short)(boardY + 89));
      counterSprite.lastX = counterSprite.posX;
      counterSprite.lastY = counterSprite.posY;
      counterSprite.dirty = 1;
      ceilingDropping = 0;
      rowCount = 11;
      // Scans back from the last slot to the deepest occupied one. For the random board, slot 37
      // is pair 2, offset 7, so lowestRow is 4.
      int slot = gridSlots.length - 1;

      while(slot >= 0) {
         if (gridSlots[slot] == -1) {
            --slot;
            continue;
         }

         lowestRow = (short)(slot / 15 * 2);
         if (slot % 15 >= 8 - (rowParity ^ 1)) {
            ++lowestRow;
         }
         break;
      }

      // Slots in rows 0 to rowCount, 90 here, are cleared for the fill.
      short slotCount;
      if (rowParity == 1) {
         slotCount = (short)(8 * (rowCount + 1) - (rowCount + 1) / 2);
      } else {
         slotCount = (short)(7 * (rowCount + 1) + (rowCount + 1) / 2);
      }

      for(int i = 0; i < slotCount; ++i) {
         gridFlags[i] = 0;
      }

      // Collects the colors bordering the empty space connected to the last slot, so that the
      // ready balls below only take those colors.
      colorMask = 0;
      short lastSlot = (short)(slotCount - 1);
      short lastColumn = (short)(lastSlot % 15);
      // With rowParity 1, slot 89 lies in the 7-slot half of the last pair: column 6 of row
      // rowCount.
      int wideRow = 1;
      if (lastColumn >= 8) {
         lastColumn -= 8;
         wideRow = 0;
      }

      markEmptyReachable(lastSlot, wideRow, rowCount, lastColumn);
      currentBall = bubbles[0];
      currentBall.index = 0;
      currentBall.state = 2048;

      // Draws again until the color is in colorMask.
      do {
         currentBall.colorIndex = (byte)(Math.abs(random.nextInt()) % 8);
      } while((1 << currentBall.colorIndex & colorMask) == 0);

      short srcX = 0;
      short srcY = 0;
      if (currentBall.colorIndex != 0) {
         srcX = (short)(40 * currentBall.colorIndex % ballsImage.getWidth());
         srcY = (short)(40 * currentBall.colorIndex / ballsImage.getWidth() * 10);
      }

      currentBall.setImage(ballsImage, srcX, srcY, (short)10, (short)10, (byte)4);
      currentBall.moveTo((short)(aimMidX - 5), (short)(aimMidY - 5));
      currentBall.dirty = 1;
      shotInFlight = 0;
      nextBall = bubbles[1];
      nextBall.index = 1;
      nextBall.state = 1024;

      do {
         nextBall.colorIndex = (byte)(Math.abs(random.nextInt()) % 8);
      } while((1 << nextBall.colorIndex & colorMask) == 0);

      short nextSrcX = 0;
      short nextSrcY = 0;
      if (nextBall.colorIndex != 0) {
         nextSrcX = (short)(40 * nextBall.colorIndex % ballsImage.getWidth());
         nextSrcY = (short)(40 * nextBall.colorIndex / ballsImage.getWidth() * 10);
      }

      nextBall.setImage(ballsImage, nextSrcX, nextSrcY, (short)10, (short)10, (byte)4);
      // The next ball starts at boardX + 8 with a 1-pixel clip at boardX + 17, so only its right
      // edge shows. update slides it until posX reaches boardX + 20.
      nextBall.moveTo((short)(boardX + 17 - 10 + 1), (short)(boardY + 116));
      nextBall.lastY = nextBall.posY;
      nextBall.clipX = (short)(boardX + 17);
      nextBall.clipW = 1;
      nextBallSliding = 1;
      nextBall.dirty = 1;
      landingEffectShown = 0;
      poppingCount = 0;
      looseCount = 0;
      launchSide = 1;
      aimIndex = 0;
      steerState = 0;
      steerCount = 0;
      aimDirty = 1;
      updateAimPath();
      bubSprite.moveTo((short)(boardX + 30), (short)(boardY + 109));
      bubSprite.lastX = bubSprite.posX;
      bubSprite.lastY = bubSprite.posY;
      bubSprite.frame = 0;
      bubSprite.state = 1;
      bubSprite.dirty = 1;
      cursorSprite.moveTo((short)(boardX + 48), (short)(boardY + 115));
      cursorSprite.lastX = cursorSprite.posX;
      cursorSprite.lastY = cursorSprite.posY;
      cursorSprite.dirty = 1;
      bobSprite.moveTo((short)(boardX + 72), (short)(boardY + 108));
      bobSprite.lastX = bobSprite.posX;
      bobSprite.lastY = bobSprite.posY;
      bobSprite.frame = 0;
      bobSprite.state = 1;
      bobSprite.dirty = 1;
      dotSprite.index = 0;
      dotSprite.moveTo((short)(boardX + dotOffsetX[0]), (short)(boardY + dotOffsetY[0]));
      dotSprite.dirty = 1;
      bonusPhase = 0;
      scoreDirty = 1;
      bonusStepDirty = 0;
      bonusPointsDirty = 0;
      bonusIconDirty = 0;
      Keys.state = 0;
      transitionPending = 0;
      needsRedraw = true;
      frameReady = 0;
   }

   // keeps the last keys pressed and triggers a cheat when they end with one of the sequences
   private static void checkCheats(int key) {
      int i;
      // Shifts the 11-key window left by one and appends the new key, so the window always ends
      // with the latest press.
      for(i = 0; i < recentKeys.length - 1; ++i) {
         recentKeys[i] = recentKeys[i + 1];
      }

      recentKeys[i] = (byte)key;

      for(int code = 0; code < cheatSequences.length; ++code) {
         int matched;
         // Counts how many keys of a sequence match the window's tail, stopping at the first
         // mismatch. A full count means the sequence was just typed.
         for(matched = 0; matched < cheatSequences[code].length && cheatSequences[code][matched] == recentKeys[recentKeys.length - cheatSequences[code].length + matched]; ++matched) {
         }

         if (matched == cheatSequences[code].length) {
            switch(code) {
            case 0:
               // The first sequence works only during level-mode play. It ends the level as if
               // cleared: the bonus comes from elapsed time, every grid ball is queued to fall,
               // the characters switch to their bonus frames and the clear sound plays.
               if (gameMode == 1 && bonusPhase == 0 && roundScreen == 0 && gameOverState == 0) {
                  bonusPhase = 1;
                  // bonusStep counts 14-frame units. 420 frames give 30, and 50000 - 25 * 840 =
                  // 29000 points. Under 5 units the bonus is capped at 50000, and from 65 units,
                  // the most the 910-frame cap allows, it is 0.
                  bonusStep = (short)(frameCounter / 14);
                  bonusPoints = 50000 - (bonusStep - 5) * 840;
                  if (bonusPoints > 50000) {
                     bonusPoints = 50000;
                  }

                  if (bonusPoints > 0) {
                     bonusActive = 1;
                     transitionPending = 1;
                  } else {
                     bonusPoints = 0;
                     bonusActive = 0;
                  }

                  frameCounter = 0;
                  // Balls fall one per update, starting from the bottom slot. Each ball's velocity
                  // holds its delay, 1 for the first.
                  short order = 1;
                  poppingCount = 0;
                  // A ball still in flight is queued first, ahead of every grid ball.
                  if (shotInFlight == 1) {
                     currentBall.state |= 0x40;
                     currentBall.velocity = 1;
                     order = 2;
                     ++poppingCount;
                     currentBall.index = (short)(gridSlots.length - 1);
                  }

                  for(short slot = (short)(gridSlots.length - 1); slot >= 0; --slot) {
                     if (gridSlots[slot] != -1) {
                        bubbles[gridSlots[slot]].state |= 0x40;
                        bubbles[gridSlots[slot]].velocity = order;
                        ++order;
                        ++poppingCount;
                        bubbles[gridSlots[slot]].index = slot;
                     }
                  }

                  // Clears the landing effect and repaints the ball it was covering.
                  if (landingEffectShown == 1) {
                     bubbles[landingEffect.index].reset();
                     bubbles[landingEffect.index].dirty |= 1;
                     landingEffectShown = 0;
                  }

                  bubSprite.frame = 12;
                  bubSprite.reset();
                  bubSprite.dirty = 3;
                  bobSprite.frame = 4;
                  bobSprite.reset();
                  bobSprite.lastX = bobSprite.posX;
                  bobSprite.lastY = bobSprite.posY;
                  bobSprite.dirty = 3;
                  bobSprite.index = 0;
                  if (overlapsAim(bobSprite)) {
                     addDirtyRect(bobSprite.posX, bobSprite.posY, (short)20, (short)18);
                     aimDirty |= 1;
                  }

                  if (dotSprite.intersects(bobSprite)) {
                     dotSprite.clipTo(bobSprite.posX, bobSprite.posY, (short)20, (short)18);
                     dotSprite.dirty |= 1;
                  }

                  GameApp.playSound(levelClearSoundId, 1);
                  levelWon = 1;
               }
               break;
            case 1:
               // The second sequence, outside the level list, sets highestLevel to 29 so that the
               // list offers all 30 levels, and saves.
               if (levelSelectMode == 0) {
                  highestLevel = 29;
                  GameApp.saveProgress();
               }
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Handles one key press. Cheat tracking comes first, then the level list, the intro screen, or
    * fire on the board; turning is read from Keys.state in update instead.
    */
   public static void keyPressed(int key) {
      checkCheats(key);
      if (levelSelectMode == 1) {
         // Fire starts the highlighted entry. Entries are 1-based and levels are 0-based.
         if (Keys.isFire(key)) {
            levelSelectMode = 0;
            numbersPaletteImage = null;
            currentLevel = (short)(selectedLevel - 1);
            textBox.reset();
            GameApp.setScreen(0);
            buildBoard();
            return;
         }

         // Up moves the highlight. Past the window's top it scrolls by one row; past entry 1 it
         // wraps to entry highestLevel + 1, with the window ending there.
         if (Keys.isUp(key)) {
            --selectedLevel;
            if (selectedLevel < firstVisible) {
               if (firstVisible <= 1) {
                  selectedLevel = (short)(highestLevel + 1);
                  lastVisible = selectedLevel;
                  firstVisible = (short)(lastVisible - visibleCount + 1);
                  if (firstVisible < 1) {
                     firstVisible = 1;
                  }
               } else {
                  --firstVisible;
                  --lastVisible;
               }
            }

            // Both bits set: clear the number column and redraw the numbers.
            redrawFlags = 3;
            return;
         }

         // Down mirrors up, wrapping from entry highestLevel + 1 back to entry 1.
         if (Keys.isDown(key)) {
            ++selectedLevel;
            if (selectedLevel > lastVisible) {
               if (lastVisible > highestLevel) {
                  selectedLevel = 1;
                  firstVisible = 1;
                  lastVisible = (short)(firstVisible + visibleCount - 1);
                  if (lastVisible > highestLevel + 1) {
                     lastVisible = (short)(highestLevel + 1);
                  }
               } else {
                  ++firstVisible;
                  ++lastVisible;
               }
            }

            redrawFlags = 3;
            return;
         }
      } else {
         // Any key leaves the intro screen.
         if (roundScreen == 1) {
            leaveGroundScreen();
            return;
         }

         if (transitionPending == 0 && Keys.isFire(key)) {
            if (creditsMode == 1) {
               creditsMode = 0;
               textBox.reset();
               creditsImage = null;
               endGame();
               return;
            }

            if (gameOverState == 1) {
               endGame();
               return;
            }

            // Fire after a clear adds whatever bonus is still held and advances. Past level 30,
            // the board art is dropped and replaced by the credits art.
            if (bonusPhase == 1) {
               score += bonusPoints;
               ++currentLevel;
               if (currentLevel >= 30) {
                  creditsMode = 1;
                  background = null;
                  bubImage = null;
                  bobImage = null;
                  gcAndPause();
                  if (creditsImage == null) {
                     creditsImage = Resources.loadImage("/creditsbubbob");
                  }

                  bubSprite.setImage(creditsImage, 0, 0, (short)26, (short)33, (byte)3);
                  bobSprite.setImage(creditsImage, 0, 33, (short)26, (short)26, (byte)3);
                  bobSprite.moveTo((short)(screenWidth - 18 - 26), (short)87);
                  bobSprite.index = 0;
                  bubSprite.moveTo((short)18, (short)80);
                  bubSprite.frame = 0;
                  bubSprite.index = 0;
                  transitionPending = 1;
                  frameCounter = 0;
                  bonusPhase = 0;
                  needsRedraw = true;
                  creditsPhase = 0;
                  creditsScroll = screenHeight;
                  GameApp.playSound(creditsSoundId, 0);
               } else {
                  buildBoard();
               }

               GameApp.setScreen(0);
               return;
            }

            // Fire starts Bub's throw only when no ball is flying and the ceiling is not about to
            // move. update carries the throw on from state 6.
            if (shotInFlight == 0 && ceilingDropping == 0) {
               bubSprite.state = 6;
            }
         }
      }

   }

   // marks everything drawn over the given sprite's area for repainting
   private static void invalidateAround(Sprite sprite) {
      // Grid balls under the sprite are clipped to its box, so only the overlapped part is
      // repainted over the background that paint restores.
      int last = collectOverlappingCells(sprite);

      for(int i = 0; i <= last; ++i) {
         if (gridSlots[neighborSlots[i]] != -1) {
            bubbles[gridSlots[neighborSlots[i]]].clipTo(sprite.posX, sprite.posY, sprite.width, sprite.height);
            bubbles[gridSlots[neighborSlots[i]]].dirty |= 1;
         }
      }

      // The ready ball is included only before launch, and the next ball only once it is fully in
      // its slot and not being carried.
      if (shotInFlight == 0 && currentBall.intersects(sprite)) {
         currentBall.clipTo(sprite.posX, sprite.posY, sprite.width, sprite.height);
         currentBall.dirty |= 1;
      }

      if (nextBallSliding == 0 && bubSprite.state != 9 && nextBall.intersects(sprite)) {
         nextBall.clipTo(sprite.posX, sprite.posY, sprite.width, sprite.height);
         nextBall.dirty |= 1;
      }

      if (overlapsAim(sprite)) {
         addDirtyRect(sprite.posX, sprite.posY, sprite.width, sprite.height);
         aimDirty |= 1;
      }

      if (bubSprite.intersects(sprite)) {
         bubSprite.clipTo(sprite.posX, sprite.posY, sprite.width, sprite.height);
         bubSprite.dirty |= 1;
      }

      if (cursorSprite.intersects(sprite)) {
         cursorSprite.clipTo(sprite.posX, sprite.posY, sprite.width, sprite.height);
         cursorSprite.dirty |= 1;
      }

      if (bobSprite.intersects(sprite)) {
         bobSprite.clipTo(sprite.posX, sprite.posY, sprite.width, sprite.height);
         bobSprite.dirty |= 1;
      }

      if (dotSprite.intersects(sprite)) {
         dotSprite.clipTo(sprite.posX, sprite.posY, sprite.width, sprite.height);
         dotSprite.dirty |= 1;
      }

      // Wall pieces lie above gridTop - 2, so only sprites reaching that high are checked against
      // them.
      if (gameMode == 1 && sprite.posY < gridTop - 2) {
         for(int i = 0; i < wallStrips.length && wallStrips[i].state != 2; ++i) {
            if (wallStrips[i].intersects(sprite)) {
               wallStrips[i].clipTo(sprite.posX, sprite.posY, sprite.width, sprite.height);
               wallStrips[i].dirty |= 1;
            }
         }
      }

      // The score digits sit in the top 11 pixels, right-aligned at boardX + 125, with at least
      // two 6-pixel digits. Score 12345 spans from boardX + 95.
      if (sprite.posY < boardY + 11) {
         int digits = 0;

         for(int power = 1; score / power != 0; power *= 10) {
            ++digits;
         }

         if (digits < 2) {
            digits = 2;
         }

         if (sprite.posX + sprite.width >= boardX + 125 - digits * 6) {
            scoreDirty = 1;
         }
      }

      if (counterSprite.intersects(sprite)) {
         counterSprite.clipTo(sprite.posX, sprite.posY, sprite.width, sprite.height);
         counterSprite.dirty = 1;
      }

   }

   /**
    * Only for a sprite listed in blinkingSprites, because blinkingCount is decremented even when
    * no slot matches.
    */
   private static void removeAnimating(short slot) {
      for(int i = 0; i < blinkingSprites.length; ++i) {
         if (blinkingSprites[i] == slot) {
            blinkingSprites[i] = -1;
            break;
         }
      }

      --blinkingCount;
   }

   /**
    * Leaves the level intro: frees the tiled image, starts the music and forces a full board
    * repaint.
    */
   private static void leaveGroundScreen() {
      GameApp.tileImage = null;
      textBox.reset();
      gcAndPause();
      GameApp.setScreen(0);
      roundScreen = 0;
      GameApp.playSound(themeSoundId, 0);
      needsRedraw = true;
   }

   /**
    * Advances the game one step. It runs only after a painted frame, and in this order: slide,
    * character animation, blinks, pops and falls, landing effect, then either the bonus screen,
    * which returns, or the ceiling move, the flying ball and steering.
    */
   public static void update() {
      if (levelSelectMode == 1) {
         return;
      }

      if (creditsMode == 1) {
         // After 70 painted frames of credits, fire may end them.
         if (frameCounter == 70) {
            transitionPending = 0;
         }

         // Bub jumps up and down on the credits screen
         switch(bubSprite.frame) {
         case 0:
            // Frame 0 rests for five updates, then jumps with velocity -17 in frame 2; gravity
            // adds 2 per update, and frame 1 shows once velocity is positive. The odd steps -17 to
            // 17 sum to zero, so after 18 updates posY is exactly 80 again.
            if (++bubSprite.index >= 5) {
               bubSprite.frame = 2;
               bubSprite.velocity = -17;
               bubSprite.posY += bubSprite.velocity;
               bubSprite.clipY = bubSprite.posY;
            }
            break;
         case 1:
            bubSprite.velocity += 2;
            bubSprite.posY += bubSprite.velocity;
            bubSprite.clipY = bubSprite.posY;
            if (bubSprite.posY == 80) {
               bubSprite.frame = 0;
               bubSprite.index = 0;
            }
            break;
         case 2:
            bubSprite.velocity += 2;
            bubSprite.posY += bubSprite.velocity;
            bubSprite.clipY = bubSprite.posY;
            if (bubSprite.velocity > 0) {
               bubSprite.frame = 1;
            }
            break;
         default:
            break;
         }

         // Bob advances a frame every third update.
         if (++bobSprite.index >= 3) {
            bobSprite.index = 0;
            bobSprite.nextFrame();
         }

         return;
      }

      // The intro screen closes itself after 40 painted frames.
      if (roundScreen == 1) {
         if (frameCounter >= 40) {
            leaveGroundScreen();
         }

         return;
      }

      // Waits for paint, so animation speed follows the display.
      if (frameReady == 0) {
         return;
      }

      frameReady = 0;
      // Moves the next ball right one pixel per update, widening its clip as it emerges. At boardX
      // + 12 the visible width is 5; at boardX + 20 the ball is whole and the slide ends.
      if (nextBallSliding == 1) {
         nextBall.lastX = nextBall.posX;
         ++nextBall.posX;
         if (nextBall.posX >= boardX + 20) {
            nextBall.posX = (short)(boardX + 20);
            nextBallSliding = 0;
         }

         nextBall.clipX = (short)Math.max(boardX + 17, nextBall.posX);
         nextBall.clipW = (short)Math.min(10, nextBall.posX + 10 - (boardX + 17));
         nextBall.dirty = 3;
      }

      // After game over, Bub and Bob each alternate two frames. Each update tints one more row,
      // moving upward from the deepest ball row until lowestRow drops below 0.
      if (gameOverState == 1) {
         ++bubSprite.frame;
         if (bubSprite.frame > 6) {
            bubSprite.frame = 5;
         }

         bubSprite.reset();
         bubSprite.dirty = 3;
         if (overlapsAim(bubSprite)) {
            addDirtyRect(bubSprite.posX, bubSprite.posY, bubSprite.width, bubSprite.height);
            aimDirty |= 1;
         }

         if (nextBallSliding == 0 && nextBall.intersects(bubSprite)) {
            nextBall.clipTo(bubSprite.posX, bubSprite.posY, bubSprite.width, bubSprite.height);
            nextBall.dirty |= 1;
         }

         ++bobSprite.frame;
         if (bobSprite.frame > 9) {
            bobSprite.frame = 8;
         }

         bobSprite.reset();
         bobSprite.dirty = 3;
         if (dotSprite.intersects(bobSprite)) {
            dotSprite.clipTo(bobSprite.posX, bobSprite.posY, (short)20, (short)18);
            dotSprite.dirty |= 1;
         }

         if (overlapsAim(bobSprite)) {
            addDirtyRect(bobSprite.posX, bobSprite.posY, bobSprite.width, bobSprite.height);
            aimDirty |= 1;
         }

         // lastSlot is the final slot of row rowCount, and rowStart is one before that row's first
         // slot: 8 back for a wide row, 7 for a narrow one. Balls in that row that sit under Bub
         // or Bob are repainted over them.
         int lastSlot;
         if (rowParity == 1) {
            lastSlot = 8 * (rowCount + 1) - (rowCount + 1) / 2 - 1;
         } else {
            lastSlot = 7 * (rowCount + 1) + (rowCount + 1) / 2 - 1;
         }

         short rowStart;
         if (rowCount % 2 == 0 && rowParity == 1 || rowCount % 2 == 1 && rowParity == 0) {
            rowStart = (short)(lastSlot - 8);
         } else {
            rowStart = (short)(lastSlot - 7);
         }

         for(int slot = lastSlot; slot > rowStart; --slot) {
            if (gridSlots[slot] != -1) {
               Sprite bubble = bubbles[gridSlots[slot]];
               if (bubble.intersects(bubSprite)) {
                  bubble.clipTo(bubSprite.posX, bubSprite.posY, bubSprite.width, bubSprite.height);
                  bubble.dirty |= 1;
               } else if (bubble.intersects(bobSprite)) {
                  bubble.clipTo(bobSprite.posX, bobSprite.posY, bobSprite.width, bobSprite.height);
                  bubble.dirty |= 1;
               }
            }
         }

         // rowEnd and rowBegin bound row lowestRow the same way. Its balls switch to their +2
         // frames and gain bit 0x1000, so blinks pick the tinted frames too.
         if (lowestRow >= 0) {
            int rowEnd;
            if (rowParity == 1) {
               rowEnd = 8 * (lowestRow + 1) - (lowestRow + 1) / 2 - 1;
            } else {
               rowEnd = 7 * (lowestRow + 1) + (lowestRow + 1) / 2 - 1;
            }

            short rowBegin;
            if (lowestRow % 2 == 0 && rowParity == 1 || lowestRow % 2 == 1 && rowParity == 0) {
               rowBegin = (short)(rowEnd - 8);
            } else {
               rowBegin = (short)(rowEnd - 7);
            }

            for(int slot = rowEnd; slot > rowBegin; --slot) {
               if (gridSlots[slot] != -1) {
                  Sprite bubble = bubbles[gridSlots[slot]];
                  bubble.reset();
                  bubble.frame += 2;
                  bubble.state |= 0x1000;
                  bubble.dirty = 1;
                  if (overlapsAim(bubble)) {
                     addDirtyRect(bubble.posX, bubble.posY, bubble.width, bubble.height);
                     aimDirty |= 1;
                  }

                  if (currentBall.intersects(bubble)) {
                     currentBall.clipTo(bubble.posX, bubble.posY, bubble.width, bubble.height);
                     currentBall.dirty |= 1;
                  }
               }
            }

            --lowestRow;
         }
      } else {
         // Idle Bub: when the deepest row is within 4 of rowCount, about one update in ten shows
         // frames 3 or 4 (state 3); otherwise about one in twenty shows frames 1 to 3 (state 2).
         // Both return to idle at random.
         if (bubSprite.state == 1) {
            if (rowCount - lowestRow < 4 && random.nextInt() % 10 == 0) {
               bubSprite.frame = (short)(3 + Math.abs(random.nextInt() % 2));
               bubSprite.state = 3;
               bubSprite.reset();
               bubSprite.dirty = 3;
            } else if (random.nextInt() % 20 == 0) {
               bubSprite.frame = (short)(1 + Math.abs(random.nextInt() % 3));
               bubSprite.state = 2;
               bubSprite.reset();
               bubSprite.dirty = 3;
            }
         } else if (bubSprite.state == 2 && random.nextInt() % 3 == 0) {
            bubSprite.frame = 0;
            bubSprite.state = 1;
            bubSprite.reset();
            bubSprite.dirty = 3;
         } else if (bubSprite.state == 3 && random.nextInt() % 4 == 0) {
            if (random.nextInt() % 2 == 0) {
               ++bubSprite.frame;
               if (bubSprite.frame > 4) {
                  bubSprite.frame = 3;
               }
            } else {
               bubSprite.frame = 0;
               bubSprite.state = 1;
            }

            bubSprite.reset();
            bubSprite.dirty = 3;
         } else {
            bubSprite.reset();
            bubSprite.dirty = 3;
            // Throw sequence. The fire key sets state 6, which shows frame 7. Frame 8 launches the
            // ball with the aim frozen. Then states 8 and 9 carry the next ball over its waypoints
            // to the launcher, and Bub goes back to idle.
            if (bubSprite.state != 4) {
               if (bubSprite.state == 6) {
                  bubSprite.frame = 7;
                  bubSprite.state = 7;
               } else if (bubSprite.state == 7) {
                  ++bubSprite.frame;
                  if (bubSprite.frame == 8) {
                     shotInFlight = 1;
                     bounceStartIndex = aimIndex;
                     bounceSide = launchSide;
                     cursorSprite.frame = 1;
                     cursorSprite.reset();
                     cursorSprite.dirty = 3;
                     addDirtyRect(cursorSprite.posX, cursorSprite.posY, (short)13, (short)11);
                     aimDirty |= 1;
                  } else if (bubSprite.frame > 8) {
                     bubSprite.frame = 0;
                     bubSprite.state = 8;
                     // A next ball still sliding is snapped fully into its slot before being
                     // carried.
                     if (nextBallSliding == 1) {
                        nextBall.posX = (short)(boardX + 20);
                        nextBall.clipX = nextBall.posX;
                        nextBall.clipW = 10;
                        nextBallSliding = 0;
                     }

                     cursorSprite.frame = 0;
                     cursorSprite.reset();
                     cursorSprite.dirty = 3;
                     addDirtyRect(cursorSprite.posX, cursorSprite.posY, (short)13, (short)11);
                     aimDirty |= 1;
                  }
               } else if (bubSprite.state == 8) {
                  nextBall.lastX = nextBall.posX;
                  nextBall.lastY = nextBall.posY;
                  nextBall.moveTo((short)(boardX + nextBallPathX[0]), (short)(boardY + nextBallPathY[0]));
                  nextBall.dirty = 3;
                  bubSprite.frame = 9;
                  bubSprite.state = 9;
               } else if (bubSprite.state == 9) {
                  ++bubSprite.frame;
                  nextBall.lastX = nextBall.posX;
                  nextBall.lastY = nextBall.posY;
                  nextBall.dirty = 3;
                  if (overlapsAim(nextBall)) {
                     addDirtyRect(nextBall.posX, nextBall.posY, nextBall.width, nextBall.height);
                     aimDirty |= 1;
                  }

                  if (bubSprite.frame > 10) {
                     nextBall.moveTo((short)(aimMidX - 5), (short)(aimMidY - 5));
                     cursorSprite.clipTo(nextBall.posX, nextBall.posY, (short)10, (short)10);
                     cursorSprite.dirty |= 1;
                     bubSprite.frame = 0;
                     bubSprite.state = 1;
                  } else {
                     // Frame 10 moves the ball to waypoint 1; the state 8 step already set
                     // waypoint 0.
                     nextBall.moveTo((short)(boardX + nextBallPathX[bubSprite.frame - 9]), (short)(boardY + nextBallPathY[bubSprite.frame - 9]));
                  }
               }
            }
         }

         // Bub moved, so the arrow under his old box and a settled next ball under his new box are
         // repainted.
         if ((bubSprite.dirty & 2) != 0) {
            if (lastOverlapsAim(bubSprite)) {
               addDirtyRect(bubSprite.lastX, bubSprite.lastY, (short)18, (short)17);
               aimDirty |= 1;
            }

            if (nextBallSliding == 0 && bubSprite.state != 9 && nextBall.intersects(bubSprite)) {
               nextBall.clipTo(bubSprite.posX, bubSprite.posY, bubSprite.width, bubSprite.height);
               nextBall.dirty |= 1;
            }
         }
      }

      // randomly start idle animations on resting bubbles
      for(short started = 0; blinkingCount < blinkCandidates && started < 6 - blinkingCount; ++started) {
         // A try succeeds about one time in twenty. A failed try uses one of the 6 - blinkingCount
         // tries; a success undoes the loop's increment but adds a blink, so the limit shrinks
         // instead and no more than six blinks run.
         if (random.nextInt() % 20 == 0) {
            // pick is 1..blinkCandidates - blinkingCount. The scan below ends only if at least that
            // many sprites have a bit of 0xcc4 and no 8 bit, so blinkCandidates must keep counting
            // those sprites.
            short pick = (short)(Math.abs(random.nextInt()) % (blinkCandidates - blinkingCount) + 1);
            int found = 0;
            int slot = -1;

            do {
               ++slot;
               if ((bubbles[slot].state & 8) == 0 && (bubbles[slot].state & 0xcc4) != 0) {
                  ++found;
               }
            } while(found < pick);

            // A blink starts at frame 0, or at frame 2 for game-over tinted balls.
            bubbles[slot].state |= 8;
            if ((bubbles[slot].state & 0x1000) != 0) {
               bubbles[slot].frame = 2;
            } else {
               bubbles[slot].frame = 0;
            }

            for(int i = 0; i < blinkingSprites.length; ++i) {
               if (blinkingSprites[i] == -1) {
                  blinkingSprites[i] = (short)slot;
                  break;
               }
            }

            ++blinkingCount;
            --started;
         }
      }

      // Each blink advances one frame, and ends on the update after it shows frame 1 or 3,
      // stepping back to its rest frame. The arrow or cursor under the ball is repainted as well.
      if (blinkingCount > 0) {
         int remaining = blinkingCount;

         for(int i = 0; i < blinkingSprites.length && remaining > 0; ++i) {
            if (blinkingSprites[i] != -1) {
               Sprite bubble = bubbles[blinkingSprites[i]];
               if (bubble.frame != 1 && bubble.frame != 3) {
                  bubble.nextFrame();
               } else {
                  blinkingSprites[i] = -1;
                  bubble.state ^= 8;
                  --bubble.frame;
                  --blinkingCount;
               }

               if ((bubble.state & 4) != 0 && overlapsAim(bubble)) {
                  addDirtyRect(bubble.posX, bubble.posY, (short)10, (short)10);
                  aimDirty |= 1;
               }

               if ((bubble == currentBall || bubble == nextBall) && bubble.intersects(cursorSprite)) {
                  cursorSprite.clipTo(bubble.posX, bubble.posY, (short)10, (short)10);
                  cursorSprite.dirty |= 1;
               }

               // A sliding next ball keeps its partial clip.
               if (bubble != nextBall || nextBallSliding != 1) {
                  bubble.reset();
               }

               bubble.dirty |= 1;
               --remaining;
            }
         }
      }

      // Scans the pool for balls in motion, stopping once poppingCount + looseCount of them have
      // been handled.
      short active = (short)(poppingCount + looseCount);
      int handled = 0;

      for(int i = 0; i < bubbles.length && handled < active; ++i) {
         Sprite bubble = bubbles[i];
         // State 1 marks a ball that finished last update, after its final erase was queued; it
         // returns to the free pool now.
         if (bubble.state == 1) {
            bubble.state = 2;
            --looseCount;
         } else {
            // Waiting balls count their velocity down. At zero they leave the grid and start
            // falling with velocity -1, moving from the popping count to the loose count.
            if ((bubble.state & 0x40) != 0) {
               if (--bubble.velocity != 0) {
                  ++handled;
                  continue;
               }

               bubble.state ^= 0x40;
               bubble.state |= 0x80;
               bubble.velocity = -1;
               gridSlots[bubble.index] = -1;
               --poppingCount;
               ++looseCount;
            }

            // Falling adds 2 to velocity per update, so moves are 1, 3, 5 pixels and the ball is
            // 1, 4, 9 pixels lower after three updates. Past the board bottom it finishes and
            // stops counting as a blink candidate; near the bottom it is clipped to the board.
            if ((bubble.state & 0x80) != 0) {
               invalidateAround(bubble);
               bubble.velocity += 2;
               bubble.moveBy((short)0, bubble.velocity);
               bubble.dirty = 2;
               int bottom = boardY + background.getHeight();
               if (bubble.posY >= bottom) {
                  if ((bubble.state & 8) != 0) {
                     removeAnimating((short)i);
                  }

                  --blinkCandidates;
                  bubble.state = 1;
               } else {
                  if (bubble.posY + 10 > bottom) {
                     bubble.clipH = (short)(bottom - bubble.posY);
                  }

                  bubble.dirty |= 1;
               }

               ++handled;
               continue;
            }

            // Explosion: the first update after state 16 sets the 20-pixel box and records its
            // place in lastX/lastY. When the frame reaches 2, the ball becomes a 12-pixel creature
            // 4 pixels inside (state 256); until then it is clipped at the board top.
            if (bubble.state == 32) {
               if (bubble.width != 20 && bubble.height != 20) {
                  bubble.width = 20;
                  bubble.height = 20;
                  bubble.lastX = bubble.posX;
                  bubble.lastY = bubble.posY;
               }

               ++handled;
               bubble.dirty = 1;
               ++bubble.frame;
               if (bubble.frame >= 2) {
                  bubble.state = 256;
                  short srcX = 0;
                  short srcY = 0;
                  if (bubble.colorIndex != 0) {
                     // Creature art uses 48 pixels per color (four 12-pixel frames), wrapping onto
                     // 12-pixel rows.
                     srcX = (short)(48 * bubble.colorIndex % creaturesImage.getWidth());
                     srcY = (short)(48 * bubble.colorIndex / creaturesImage.getWidth() * 12);
                  }

                  bubble.setImage(creaturesImage, srcX, srcY, (short)12, (short)12, (byte)4);
                  bubble.moveBy((short)4, (short)4);
                  continue;
               }

               invalidateAround(bubble);
               if (bubble.posY < boardY) {
                  bubble.clipY = boardY;
                  bubble.clipH = (short)(20 - (boardY - bubble.posY));
               }

               bubble.dirty |= 2;
               continue;
            }

            // Flying creature: gravity 2 turns the rise into a fall, and each move goes sideways
            // by |velocity| times the slope of its direction index, leftward for a negative index.
            // Off the bottom it finishes; at the sides and top it is clipped to the board.
            if (bubble.state == 512) {
               if (bubble.width != 12 && bubble.height != 12) {
                  bubble.width = 12;
                  bubble.height = 12;
                  bubble.resetClip();
               }

               invalidateAround(bubble);
               bubble.velocity += 2;
               bubble.dirty = 2;
               if (bubble.index < 0) {
                  bubble.prevFrame();
                  bubble.moveBy((short)(-Math.abs(bubble.velocity) * gradientsX[-bubble.index] / gradientsY[-bubble.index]), bubble.velocity);
               } else {
                  bubble.nextFrame();
                  bubble.moveBy((short)(Math.abs(bubble.velocity) * gradientsX[bubble.index] / gradientsY[bubble.index]), bubble.velocity);
               }

               int bottom = boardY + background.getHeight();
               if (bubble.posY >= bottom) {
                  bubble.state = 1;
               } else {
                  if (bubble.posX < boardX) {
                     bubble.clipX = boardX;
                     bubble.clipW = (short)(12 - (boardX - bubble.posX));
                  } else if (bubble.posX + 12 > boardX + background.getWidth()) {
                     bubble.clipW = (short)(boardX + background.getWidth() - bubble.posX);
                  }

                  if (bubble.posY < boardY) {
                     bubble.clipY = boardY;
                     bubble.clipH = (short)(12 - (boardY - bubble.posY));
                  } else if (bubble.posY + 12 > bottom) {
                     bubble.clipH = (short)(bottom - bubble.posY);
                  }

                  bubble.dirty |= 1;
               }

               ++handled;
               continue;
            }

            // Creature launch: the 20-pixel explosion box at lastX/lastY is repainted first. The
            // creature then gets a direction index from -4 to 4 and an upward speed of -1, -3, -5,
            // -7 or -9, and makes its first move from its own place.
            if (bubble.state == 256) {
               bubble.width = 20;
               bubble.height = 20;
               bubble.resetClip();
               short startX = bubble.posX;
               short startY = bubble.posY;
               bubble.posX = bubble.lastX;
               bubble.posY = bubble.lastY;
               invalidateAround(bubble);
               bubble.index = (short)(random.nextInt() % 5);
               bubble.velocity = (short)(-(Math.abs(random.nextInt()) % 5 * 2 + 1));
               if (bubble.index < 0) {
                  bubble.prevFrame();
                  bubble.moveTo((short)(startX - -bubble.velocity * gradientsX[-bubble.index] / gradientsY[-bubble.index]), (short)(startY + bubble.velocity));
                  if (bubble.posX < boardX) {
                     bubble.clipX = boardX;
                     bubble.clipW = (short)(12 - (boardX - bubble.posX));
                  } else {
                     bubble.clipW = 12;
                  }
               } else {
                  bubble.nextFrame();
                  bubble.moveTo((short)(startX + -bubble.velocity * gradientsX[bubble.index] / gradientsY[bubble.index]), (short)(startY + bubble.velocity));
                  if (bubble.posX + 12 > boardX + background.getWidth()) {
                     bubble.clipW = (short)(boardX + background.getWidth() - bubble.posX);
                  } else {
                     bubble.clipW = 12;
                  }
               }

               if (bubble.posY < boardY) {
                  bubble.clipY = boardY;
                  bubble.clipH = (short)(12 - (boardY - bubble.posY));
               } else {
                  bubble.clipH = 12;
               }

               bubble.dirty = 3;
               bubble.state = 512;
            } else {
               // State 16 marks a matched ball. It switches to the explosion sheet (two 20-pixel
               // frames, 40 pixels per color), 5 pixels up and left, and becomes state 32. Its
               // size is set to 10 so that the next update's size check expands it.
               if (bubble.state != 16) {
                  continue;
               }

               invalidateAround(bubble);
               short srcX = 0;
               short srcY = 0;
               if (bubble.colorIndex != 0) {
                  srcX = (short)(40 * bubble.colorIndex % explosionsImage.getWidth());
                  srcY = (short)(40 * bubble.colorIndex / explosionsImage.getWidth() * 20);
               }

               bubble.setImage(explosionsImage, srcX, srcY, (short)20, (short)20, (byte)2);
               bubble.moveBy((short)-5, (short)-5);
               bubble.width = 10;
               bubble.height = 10;
               bubble.dirty = 3;
               bubble.state = 32;
               if (bubble.posY < boardY) {
                  bubble.clipY = boardY;
                  bubble.clipH = (short)(20 - (boardY - bubble.posY));
               }
            }
         }

         ++handled;
      }

      // The landing effect lasts four updates, repainting the landed ball under it each time.
      if (landingEffectShown == 1) {
         Sprite landed = bubbles[landingEffect.index];
         landed.reset();
         landed.dirty |= 1;
         ++landingEffect.frame;
         if (overlapsAim(landed)) {
            addDirtyRect(landed.posX, landed.posY, landed.width, landed.height);
            aimDirty |= 1;
         }

         if (landingEffect.frame > 3) {
            landingEffectShown = 0;
         }
      }

      // Bonus screen: Bub toggles frames 11 and 12, and Bob paces between boardX + 61 and boardX +
      // 108, two pixels per update. Once every fall has ended, the bonus display runs on
      // frameCounter. This branch returns, so no shot or steering happens.
      if (bonusPhase == 1) {
         if (bubSprite.frame == 12) {
            bubSprite.frame = 11;
         } else {
            bubSprite.frame = 12;
         }

         bubSprite.reset();
         bubSprite.dirty = 3;
         if (overlapsAim(bubSprite)) {
            addDirtyRect(bubSprite.posX, bubSprite.posY, bubSprite.width, bubSprite.height);
            aimDirty |= 1;
         }

         if (nextBallSliding == 0 && nextBall.intersects(bubSprite)) {
            nextBall.clipTo(bubSprite.posX, bubSprite.posY, bubSprite.width, bubSprite.height);
            nextBall.dirty |= 1;
         }

         if (overlapsAim(bobSprite)) {
            addDirtyRect(bobSprite.posX, bobSprite.posY, (short)20, (short)18);
            aimDirty |= 1;
         }

         if (dotSprite.intersects(bobSprite)) {
            dotSprite.clipTo(bobSprite.posX, bobSprite.posY, (short)20, (short)18);
            dotSprite.dirty |= 1;
         }

         if (nextBall.intersects(bobSprite)) {
            nextBall.clipTo(bobSprite.posX, bobSprite.posY, (short)20, (short)18);
            nextBall.dirty |= 1;
         }

         if (currentBall.intersects(bobSprite)) {
            currentBall.clipTo(bobSprite.posX, bobSprite.posY, (short)20, (short)18);
            currentBall.dirty |= 1;
         }

         // Bob walks back and forth while the level bonus is shown
         if (bobSprite.index == 0) {
            if (bobSprite.posX >= boardX + 108) {
               bobSprite.reset();
               bobSprite.frame = 6;
               bobSprite.index = 1;
            } else {
               bobSprite.moveBy((short)2, (short)0);
               if (bobSprite.frame == 4) {
                  bobSprite.frame = 5;
               } else {
                  bobSprite.frame = 4;
               }
            }
         } else if (bobSprite.posX <= boardX + 61) {
            bobSprite.reset();
            bobSprite.frame = 4;
            bobSprite.index = 0;
         } else {
            bobSprite.moveBy((short)-2, (short)0);
            if (bobSprite.frame == 6) {
               bobSprite.frame = 7;
            } else {
               bobSprite.frame = 6;
            }
         }

         bobSprite.dirty = 3;
         // With a bonus, frame 0 shows the time step, 9 the points, 18 moves the points into the
         // score and 27 erases both. Without one, the icon blinks: shown at 0, 10, 20 and 30, and
         // erased at 7, 17 and 27.
         if (looseCount <= 0) {
            if (bonusActive == 1) {
               if (frameCounter == 0) {
                  bonusStepDirty = 1;
               } else if (frameCounter == 9) {
                  bonusPointsDirty = 1;
               } else if (frameCounter == 18) {
                  if (bonusPoints > 0) {
                     int digits = 0;

                     for(int power = 1; bonusPoints / power != 0; power *= 10) {
                        ++digits;
                     }

                     if (digits < 1) {
                        digits = 1;
                     }

                     // Wall pieces under the points are repainted before the number changes.
                     short areaX = (short)(gridX + (80 - digits * 6) / 2);
                     short areaY = (short)(boardY + 32 + 12 + 11);
                     short areaW = (short)(digits * 6);

                     for(int i = 0; i < wallStrips.length && wallStrips[i].state != 2; ++i) {
                        if (wallStrips[i].posY + wallStrips[i].height >= areaY && wallStrips[i].posY < areaY + 11
                              && wallStrips[i].posX + wallStrips[i].width >= areaX && wallStrips[i].posX < areaX + areaW) {
                           wallStrips[i].clipTo(areaX, areaY, areaW, (short)11);
                           wallStrips[i].dirty |= 1;
                        }
                     }

                     // transfer the bonus to the score a thousand at a time
                     if (bonusPoints % 1000 != 0) {
                        score += bonusPoints % 1000;
                        bonusPoints -= bonusPoints % 1000;
                     } else {
                        bonusPoints -= 1000;
                        score += 1000;
                     }

                     scoreDirty = 3;
                     bonusPointsDirty = 3;
                     --frameCounter;
                  }

                  // Fire is allowed from frame 18 on, even mid-transfer; keyPressed then adds
                  // whatever is left.
                  transitionPending = 0;
               } else if (frameCounter == 27) {
                  bonusStepDirty = 2;
                  bonusPointsDirty = 2;
                  int digits = 0;

                  for(int power = 1; bonusStep / power != 0; power *= 10) {
                     ++digits;
                  }

                  if (digits < 1) {
                     digits = 1;
                  }

                  short areaX = (short)(gridX + (62 - (digits + 1) * 6) / 2);
                  short areaY = (short)(boardY + 32);
                  short areaW = (short)(18 + (digits + 1) * 6);

                  for(int i = 0; i < wallStrips.length && wallStrips[i].state != 2; ++i) {
                     if (wallStrips[i].posY + wallStrips[i].height >= areaY && wallStrips[i].posY < areaY + 34 && wallStrips[i].posX + wallStrips[i].width >= areaX
                           && wallStrips[i].posX < areaX + areaW) {
                        wallStrips[i].clipTo(areaX, areaY, areaW, (short)34);
                        wallStrips[i].dirty |= 1;
                     }
                  }
               }

               // The count stops at 28, and the early return skips the ceiling, shot and steering
               // steps.
               if (frameCounter <= 27) {
                  ++frameCounter;
                  return;
               }
            } else {
               if (frameCounter % 10 == 0) {
                  bonusIconDirty = 1;
               } else if ((frameCounter + 3) % 10 == 0) {
                  short iconX = (short)(gridX + 33);
                  short iconY = (short)(boardY + 32);

                  for(int i = 0; i < wallStrips.length && wallStrips[i].state != 2; ++i) {
                     if (wallStrips[i].posY + wallStrips[i].height >= iconY && wallStrips[i].posY < iconY + 12 && wallStrips[i].posX + wallStrips[i].width >= iconX
                           && wallStrips[i].posX < iconX + 13) {
                        wallStrips[i].clipTo(iconX, iconY, (short)13, (short)12);
                        wallStrips[i].dirty |= 1;
                     }
                  }

                  bonusIconDirty = 2;
               }

               if (frameCounter <= 37) {
                  ++frameCounter;
               }
            }
         }

         return;
      }

      // the ceiling moves down one row once all pops have finished
      if (ceilingDropping == 1 && poppingCount == 0) {
         // lastSlot ends row rowCount - 1, and every resting ball lies within rows 0 to rowCount -
         // 1 while play goes on.
         short lastSlot;
         if (rowParity == 1) {
            lastSlot = (short)(8 * rowCount - rowCount / 2 - 1);
         } else {
            lastSlot = (short)(7 * rowCount + rowCount / 2 - 1);
         }

         for(int i = 0; i <= lastSlot; ++i) {
            if (gridSlots[i] != -1) {
               bubbles[gridSlots[i]].moveBy((short)0, (short)8);
               bubbles[gridSlots[i]].dirty = 3;
            }
         }

         // Level mode: the balls drop 8 pixels, a wall piece fills the vacated top row, gridTop
         // moves down 8 and one fewer row is allowed.
         if (gameMode == 1) {
            if (wallStrips[0].state == 4) {
               for(int i = 0; i < wallStrips.length; ++i) {
                  if (wallStrips[i].state == 2) {
                     wallStrips[i].state = 4;
                     wallStrips[i].moveTo(wallStrips[0].posX, wallStrips[0].posY);
                     wallStrips[i].dirty = 1;
                     break;
                  }
               }
            } else {
               wallStrips[0].state = 4;
            }

            wallStrips[0].moveTo(gridX, (short)(gridTop - 2));
            wallStrips[0].dirty = 1;
            gridTop += 8;
            --rowCount;
         } else {
            byte colors = 0;
            short shift = (short)(8 - rowParity);
            bubbleCount += shift;

            // Copies from the end backward so that no slot is overwritten before it has moved.
            for(int i = lastSlot; i >= 0; --i) {
               gridSlots[i + shift] = gridSlots[i];
               if (gridSlots[i] != -1) {
                  colors |= 1 << bubbles[gridSlots[i]].colorIndex;
               }
            }

            rowParity ^= 1;

            for(int i = 0; i < shift; ++i) {
               int free;
               // First free sprite.
               for(free = 0; free < bubbles.length && bubbles[free].state != 2; ++free) {
               }

               Sprite bubble = bubbles[free];
               gridSlots[i] = (short)free;
               bubble.state = 4;
               bubble.colorIndex = (byte)(Math.abs(random.nextInt()) % 8);
               colors |= 1 << bubble.colorIndex;
               short srcX = 0;
               short srcY = 0;
               if (bubble.colorIndex != 0) {
                  srcX = (short)(40 * bubble.colorIndex % ballsImage.getWidth());
                  srcY = (short)(40 * bubble.colorIndex / ballsImage.getWidth() * 10);
               }

               bubble.setImage(ballsImage, srcX, srcY, (short)10, (short)10, (byte)4);
               bubble.moveTo((short)(gridX + (rowParity ^ 1) * 5 + i * 10), (short)(gridTop - 2));
               bubble.dirty = 1;
            }

            blinkCandidates += shift;
            ++lowestRow;
            colorCount = 0;

            for(int i = 0; i < 8; ++i) {
               if ((colors & 1 << i) != 0) {
                  ++colorCount;
               }
            }
         }

         if (landingEffectShown == 1) {
            landingEffect.moveBy((short)0, (short)8);
         }

         ceilingDropping = 0;
         // Game over once the deepest ball row reaches rowCount. Both ready balls switch to tinted
         // frames, and the characters to their game-over frames.
         if (lowestRow >= rowCount) {
            gameOverState = 1;
            GameApp.playSound(gameOverSoundId, 0);
            currentBall.frame += 2;
            currentBall.state |= 0x1000;
            currentBall.reset();
            currentBall.dirty = 1;
            if (cursorSprite.intersects(currentBall)) {
               cursorSprite.clipTo(currentBall.posX, currentBall.posY, (short)10, (short)10);
               cursorSprite.dirty |= 1;
            }

            nextBall.frame += 2;
            nextBall.state |= 0x1000;
            if (nextBallSliding == 0) {
               nextBall.reset();
            }

            nextBall.dirty |= 1;
            bubSprite.frame = 5;
            bubSprite.reset();
            bubSprite.dirty = 3;
            bobSprite.frame = 8;
            bobSprite.reset();
            bobSprite.lastX = bobSprite.posX;
            bobSprite.lastY = bobSprite.posY;
            bobSprite.dirty = 3;
            if (dotSprite.intersects(bobSprite)) {
               dotSprite.clipTo(bobSprite.posX, bobSprite.posY, (short)20, (short)18);
               dotSprite.dirty |= 1;
            }

            return;
         }

         // The board survived, so the shots reset for the colors now present.
         shotsLeft = (short)(colorCount + 4);
         counterSprite.frame = 4;
         counterSprite.reset();
         counterSprite.dirty = 3;
      }

      // Before moving, everything under the ball's current box is marked, so paint erases it and
      // repaints what lay beneath.
      if (shotInFlight == 1) {
         if (overlapsAim(currentBall)) {
            addDirtyRect(currentBall.posX, currentBall.posY, (short)10, (short)10);
            aimDirty |= 1;
         }

         int last = collectOverlappingCells(currentBall);

         for(int i = 0; i <= last; ++i) {
            if (gridSlots[neighborSlots[i]] != -1) {
               bubbles[gridSlots[neighborSlots[i]]].clipTo(currentBall.posX, currentBall.posY, (short)10, (short)10);
               bubbles[gridSlots[neighborSlots[i]]].dirty |= 1;
            }
         }

         if (bubSprite.intersects(currentBall)) {
            bubSprite.clipTo(currentBall.posX, currentBall.posY, (short)10, (short)10);
            bubSprite.dirty |= 1;
         }

         if (cursorSprite.intersects(currentBall)) {
            cursorSprite.clipTo(currentBall.posX, currentBall.posY, (short)10, (short)10);
            cursorSprite.dirty |= 1;
         }

         if (nextBall.intersects(currentBall)) {
            nextBall.clipTo(currentBall.posX, currentBall.posY, (short)10, (short)10);
            nextBall.dirty |= 1;
         }

         if (bobSprite.intersects(currentBall)) {
            bobSprite.clipTo(currentBall.posX, currentBall.posY, (short)10, (short)10);
            bobSprite.dirty |= 1;
         }

         if (dotSprite.intersects(currentBall)) {
            dotSprite.clipTo(currentBall.posX, currentBall.posY, (short)10, (short)10);
            dotSprite.dirty |= 1;
         }

         currentBall.lastX = currentBall.posX;
         currentBall.lastY = currentBall.posY;
         currentBall.dirty = 3;
         // Speed is 11/32 of the larger direction component, in pixels per update, taken one pixel
         // per step along that axis. A component of 64 gives 22 steps.
         short steps;
         if (gradientsY[bounceStartIndex] >= gradientsX[bounceStartIndex]) {
            steps = (short)(gradientsY[bounceStartIndex] * 11 / 32);
         } else {
            steps = (short)(gradientsX[bounceStartIndex] * 11 / 32);
         }

         int bounced = 0;
         int step = 1;

         // advance the ball pixel by pixel, bouncing off the walls, until it sticks
         stepLoop:
         while(step <= steps) {
            // Each step recomputes the position from the frame's start, lastX. So after a
            // reflection, bounceSide is switched back for the formula and the wall test mirrors
            // the position again; after the last step the reflected side stays for the next
            // update.
            if (bounced == 1) {
               bounceSide ^= 1;
               bounced = 0;
            }

            // Along the larger axis the ball moves one pixel per step, and the other axis moves in
            // proportion. With components x 20 and y 60, steps is 20, and step 10 lands 3 right
            // and 10 up.
            if (gradientsY[bounceStartIndex] >= gradientsX[bounceStartIndex]) {
               currentBall.posX = (short)(currentBall.lastX + (2 * bounceSide - 1) * (step * gradientsX[bounceStartIndex] * 11 / 32) / steps);
               currentBall.posY = (short)(currentBall.lastY - step);
            } else {
               currentBall.posX = (short)(currentBall.lastX + (2 * bounceSide - 1) * step);
               currentBall.posY = (short)(currentBall.lastY - step * gradientsY[bounceStartIndex] * 11 / 32 / steps);
            }

            // A wall hit mirrors the ball about the wall. Past rightWall the right edge is
            // reflected, so posX becomes 2*rightWall - posX - 20.
            if (bounceSide == 1) {
               if (currentBall.posX + 10 > rightWall) {
                  bounceSide = 0;
                  currentBall.posX = (short)(2 * rightWall - currentBall.posX - 20);
                  currentBall.clipX = currentBall.posX;
                  bounced = 1;
               }
            } else if (currentBall.posX < leftWall) {
               bounceSide = 1;
               currentBall.posX = (short)(2 * leftWall - currentBall.posX);
               currentBall.clipX = currentBall.posX;
               bounced = 1;
            }

            // Tests the occupied cells under the ball, from the last one collected back to the
            // first, until one accepts the ball.
            int cell = collectOverlappingCells(currentBall);

            while(true) {
               attached: {
                  if (cell >= 0) {
                     missed: {
                        if (gridSlots[neighborSlots[cell]] != -1) {
                           Sprite target = bubbles[gridSlots[neighborSlots[cell]]];
                           // For direction 0, the ball sticks below the hit ball on the side it is
                           // offset to: lower right first when it lies to the right, and both
                           // sides tried when it is aligned.
                           if (bounceStartIndex == 0) {
                              if (currentBall.posX == target.posX ? tryAttach(neighborSlots[cell], (byte)3) == 1 || tryAttach(neighborSlots[cell], (byte)2) == 1
                                    : currentBall.posX > target.posX ? tryAttach(neighborSlots[cell], (byte)3) == 1 : tryAttach(neighborSlots[cell], (byte)2) == 1) {
                                 break attached;
                              }
                           } else if (currentBall.posY + 10 > target.posY + 3) {
                              // pick the neighbouring slots to try, ordered by where the ball touched
                              int third = -1;
                              int first;
                              int second;
                              // Each test traces the ball's line of travel back, using the launch
                              // slope, to find which edge of the target it crossed. If the line
                              // passes clear of the target's shape, the target is skipped.
                              // Otherwise up to three directions are tried in order: 1 left, 2
                              // lower left, 3 lower right, 4 right.
                              if (bounceSide == 1) {
                                 if (currentBall.posX < target.posX) {
                                    if (currentBall.posY < target.posY) {
                                       if (currentBall.posX + (currentBall.posY - (target.posY - 10)) * gradientsX[bounceStartIndex] / gradientsY[bounceStartIndex]
                                             <= target.posX - 5) {
                                          break missed;
                                       }

                                       first = 1;
                                       second = 2;
                                    } else if (currentBall.posY < target.posY + 5) {
                                       if (currentBall.posY - (target.posX - currentBall.posX) * gradientsY[bounceStartIndex] / gradientsX[bounceStartIndex] >= target.posY) {
                                          first = 2;
                                          second = 1;
                                       } else {
                                          first = 1;
                                          second = 2;
                                       }
                                    } else {
                                       if (currentBall.posY - (target.posX + 10 - currentBall.posX) * gradientsY[bounceStartIndex] / gradientsX[bounceStartIndex]
                                             >= target.posY + 10 - 3) {
                                          break missed;
                                       }

                                       if (currentBall.posX < target.posX + 5 + 1) {
                                          if (currentBall.posX + 10 <= target.posX + 2 && currentBall.posX
                                                + (currentBall.posY - target.posY) * gradientsX[bounceStartIndex] / gradientsY[bounceStartIndex] <= target.posX - 5) {
                                             first = 1;
                                             second = 2;
                                             third = 3;
                                          } else {
                                             first = 2;
                                             if (currentBall.posX + (currentBall.posY - target.posY) * gradientsX[bounceStartIndex] / gradientsY[bounceStartIndex] <= target.posX) {
                                                second = 1;
                                                third = 3;
                                             } else {
                                                second = 3;
                                                third = 1;
                                             }
                                          }
                                       } else if (currentBall.posX + (currentBall.posY - target.posY) * gradientsX[bounceStartIndex] / gradientsY[bounceStartIndex]
                                             <= target.posX + 5) {
                                          first = 2;
                                          second = 3;
                                       } else {
                                          first = 3;
                                          second = 2;
                                       }
                                    }
                                 } else if (currentBall.posX < target.posX + 5) {
                                    if (currentBall.posY - (target.posX + 10 - currentBall.posX) * gradientsY[bounceStartIndex] / gradientsX[bounceStartIndex] >= target.posY) {
                                       break missed;
                                    }

                                    first = 3;
                                    second = 2;
                                 } else {
                                    if (currentBall.posX + (currentBall.posY - target.posY) * gradientsX[bounceStartIndex] / gradientsY[bounceStartIndex] > target.posX + 5 + 2) {
                                       break missed;
                                    }

                                    first = 4;
                                    second = 3;
                                    third = 2;
                                 }
                              } else if (currentBall.posX > target.posX) {
                                 if (currentBall.posY < target.posY) {
                                    if (currentBall.posX - (currentBall.posY - (target.posY - 10)) * gradientsX[bounceStartIndex] / gradientsY[bounceStartIndex] >= target.posX + 5) {
                                       break missed;
                                    }

                                    first = 4;
                                    second = 3;
                                 } else if (currentBall.posY < target.posY + 5) {
                                    if (currentBall.posY - (currentBall.posX - target.posX) * gradientsY[bounceStartIndex] / gradientsX[bounceStartIndex] >= target.posY) {
                                       first = 3;
                                       second = 4;
                                    } else {
                                       first = 4;
                                       second = 3;
                                    }
                                 } else {
                                    if (currentBall.posY - (currentBall.posX - (target.posX - 10)) * gradientsY[bounceStartIndex] / gradientsX[bounceStartIndex]
                                          >= target.posY + 10 - 3) {
                                       break missed;
                                    }

                                    if (currentBall.posX >= target.posX + 5 - 1) {
                                       if (currentBall.posX >= target.posX + 10 - 2 && currentBall.posX
                                             - (currentBall.posY - target.posY) * gradientsX[bounceStartIndex] / gradientsY[bounceStartIndex] >= target.posX + 5) {
                                          first = 4;
                                          second = 3;
                                          third = 2;
                                       } else {
                                          first = 3;
                                          if (currentBall.posX - (currentBall.posY - target.posY) * gradientsX[bounceStartIndex] / gradientsY[bounceStartIndex] >= target.posX) {
                                             second = 4;
                                             third = 2;
                                          } else {
                                             second = 2;
                                             third = 4;
                                          }
                                       }
                                    } else if (currentBall.posX - (currentBall.posY - target.posY) * gradientsX[bounceStartIndex] / gradientsY[bounceStartIndex] >= target.posX - 5) {
                                       first = 3;
                                       second = 2;
                                    } else {
                                       first = 2;
                                       second = 3;
                                    }
                                 }
                              } else if (currentBall.posX > target.posX - 5) {
                                 if (currentBall.posY - (currentBall.posX - (target.posX - 10)) * gradientsY[bounceStartIndex] / gradientsX[bounceStartIndex] >= target.posY) {
                                    break missed;
                                 }

                                 first = 2;
                                 second = 3;
                              } else {
                                 if (currentBall.posX - (currentBall.posY - target.posY) * gradientsX[bounceStartIndex] / gradientsY[bounceStartIndex] < target.posX - 5 - 2) {
                                    break missed;
                                 }

                                 first = 1;
                                 second = 2;
                                 third = 3;
                              }

                              if (tryAttach(neighborSlots[cell], (byte)first) == 1 || tryAttach(neighborSlots[cell], (byte)second) == 1
                                    || tryAttach(neighborSlots[cell], (byte)third) == 1) {
                                 break attached;
                              }
                           }
                        }
                     }

                     --cell;
                     continue;
                  }
               }

               // A successful attach ends both loops with step still within steps.
               if (cell >= 0) {
                  break;
               }

               if (currentBall.posY < gridTop - 2) {
                  // the ball reached the ceiling
                  short column;
                  // Picks the nearest row-0 column, rounding up past half a ball only early in the
                  // step loop. posX - gridX = 26 gives column 2, or 3 if fewer than 7 steps were
                  // taken.
                  if (rowParity == 1) {
                     column = (short)((currentBall.posX - gridX) / 10);
                     if ((currentBall.posX - gridX) % 10 > 5 && step < 7) {
                        ++column;
                     }
                  } else {
                     column = (short)((currentBall.posX - gridX - 5) / 10);
                     if ((currentBall.posX - gridX - 5) % 10 > 5 && step < 6) {
                        ++column;
                     }
                  }

                  // If that slot is taken, its four sides are tried, starting from the side the
                  // ball is on; otherwise the ball fills the slot itself.
                  if (gridSlots[column] != -1) {
                     int firstDir;
                     int secondDir;
                     int thirdDir;
                     int fourthDir;
                     if (currentBall.posX < bubbles[gridSlots[column]].posX) {
                        firstDir = 1;
                        secondDir = 2;
                        thirdDir = 3;
                        fourthDir = 4;
                     } else {
                        firstDir = 4;
                        secondDir = 3;
                        thirdDir = 2;
                        fourthDir = 1;
                     }

                     if (tryAttach(column, (byte)firstDir) == 1 || tryAttach(column, (byte)secondDir) == 1 || tryAttach(column, (byte)thirdDir) == 1
                           || tryAttach(column, (byte)fourthDir) != 1) {
                     }
                     break;
                  }

                  tryAttach(column, (byte)5);
                  break;
               }

               ++step;
               continue stepLoop;
            }

            break;
         }

         if (step > steps) {
            currentBall.reset();
         }
      }

      // Steering: Keys.state bit 1 centers the aim, bit 8 turns toward launchSide 1 and bit 4
      // toward launchSide 0. Turning back past index 0 flips launchSide, so one key sweeps through
      // the middle to the other side.
      if (gameOverState != 1 && bonusPhase != 1) {
         int moved = 0;
         if ((Keys.state & 1) != 0) {
            if (aimIndex != 0) {
               aimIndex = 0;
               moved = 1;
               steerCount = 0;
               steerState = 0;
            }
         } else if ((Keys.state & 8) != 0) {
            if (aimIndex == 0) {
               launchSide = 1;
            }

            if (launchSide == 1) {
               // Outward turns stop at gradientsX.length - 8, moving 1, then 4, then 9 per update:
               // from 0, the index goes 1, 5, 14, 23.
               if (aimIndex < gradientsX.length - 8) {
                  if (steerState == 1) {
                     if (steerCount >= 2) {
                        aimIndex += 9;
                     } else {
                        aimIndex += 4;
                        ++steerCount;
                     }

                     if (aimIndex > gradientsX.length - 8) {
                        aimIndex = (short)(gradientsX.length - 8);
                     }
                  } else {
                     ++aimIndex;
                     steerState = 1;
                     steerCount = 1;
                  }

                  moved = 1;
               }
            } else {
               if (steerState == 1) {
                  if (steerCount >= 2) {
                     aimIndex -= 9;
                  } else {
                     aimIndex -= 4;
                     ++steerCount;
                  }

                  // Dropping below 0 mirrors the index onto the other side: -3 becomes 3 with
                  // launchSide 1.
                  if (aimIndex < 0) {
                     launchSide = 1;
                     aimIndex = (short)-aimIndex;
                  }
               } else {
                  --aimIndex;
                  steerState = 1;
                  steerCount = 1;
               }

               moved = 1;
            }
         } else if ((Keys.state & 4) != 0) {
            if (aimIndex == 0) {
               launchSide = 0;
            }

            if (launchSide == 1) {
               if (steerState == 2) {
                  if (steerCount >= 2) {
                     aimIndex -= 9;
                  } else {
                     aimIndex -= 4;
                     ++steerCount;
                  }

                  if (aimIndex < 0) {
                     launchSide = 0;
                     aimIndex = (short)-aimIndex;
                  }
               } else {
                  --aimIndex;
                  steerState = 2;
                  steerCount = 1;
               }

               moved = 1;
            } else if (aimIndex < gradientsX.length - 8) {
               if (steerState == 2) {
                  if (steerCount >= 2) {
                     aimIndex += 9;
                  } else {
                     aimIndex += 4;
                     ++steerCount;
                  }

                  if (aimIndex > gradientsX.length - 8) {
                     aimIndex = (short)(gradientsX.length - 8);
                  }
               } else {
                  ++aimIndex;
                  steerState = 2;
                  steerCount = 1;
               }

               moved = 1;
            }
         } else {
            steerCount = 0;
            steerState = 0;
         }

         // The aim moved, so everything under the old arrow box is marked, the arrow is
         // recomputed, and Bob and the dot follow the turn.
         if (moved == 1) {
            aimDirty = 3;
            cursorSprite.clipTo(aimX, aimY, aimW, aimH);
            cursorSprite.dirty |= 1;
            if (shotInFlight == 0) {
               currentBall.clipTo(aimX, aimY, aimW, aimH);
               currentBall.dirty |= 1;
            } else if (overlapsAim(nextBall)) {
               nextBall.clipTo(aimX, aimY, aimW, aimH);
               nextBall.dirty |= 1;
            }

            // Only the two bottom rows can reach the arrow: firstSlot starts row rowCount - 2 and
            // endSlot ends row rowCount - 1, giving 68 and 83 for rowCount 11 and rowParity 1. A
            // negative start means rows are so few that wall pieces may lie under the arrow.
            int firstSlot = (8 - (rowParity ^ 1)) * (rowCount - 2) + (-2 * rowParity + 1) * ((rowCount - 2) / 2);
            if (firstSlot < 0) {
               if (gameMode == 1 && aimY < gridTop - 2) {
                  for(int i = 0; i < wallStrips.length && wallStrips[i].state != 2; ++i) {
                     if (overlapsAim(wallStrips[i])) {
                        wallStrips[i].clipTo(aimX, aimY, aimW, aimH);
                        wallStrips[i].dirty |= 1;
                     }
                  }
               }

               firstSlot = 0;
            }

            short endSlot = (short)((8 - (rowParity ^ 1)) * rowCount + (-2 * rowParity + 1) * (rowCount / 2));

            for(; firstSlot < endSlot; ++firstSlot) {
               if (gridSlots[firstSlot] != -1) {
                  Sprite bubble = bubbles[gridSlots[firstSlot]];
                  if (overlapsAim(bubble)) {
                     bubble.clipTo(aimX, aimY, aimW, aimH);
                     bubble.dirty |= 1;
                  }
               }
            }

            if (overlapsAim(bubSprite)) {
               bubSprite.clipTo(aimX, aimY, aimW, aimH);
               bubSprite.dirty |= 1;
            }

            updateAimPath();
            // The dot steps forward through its six places while bit 8 turns, backward for bit 4,
            // and returns to place 0 when centering. Bob shows frame 10 plus the dot's place.
            if (steerState == 1) {
               ++dotSprite.index;
            } else if (steerState == 2) {
               --dotSprite.index;
            } else {
               dotSprite.index = 0;
            }

            if (dotSprite.index >= 6) {
               dotSprite.index = 0;
            } else if (dotSprite.index < 0) {
               dotSprite.index = 5;
            }

            dotSprite.lastX = dotSprite.posX;
            dotSprite.lastY = dotSprite.posY;
            dotSprite.moveTo((short)(boardX + dotOffsetX[dotSprite.index]), (short)(boardY + dotOffsetY[dotSprite.index]));
            dotSprite.dirty = 3;
            bobSprite.lastX = bobSprite.posX;
            bobSprite.lastY = bobSprite.posY;
            if (bobSprite.state != 4) {
               bobSprite.state = 4;
               bobSprite.moveTo((short)(boardX + 69), (short)(boardY + 108));
            } else {
               bobSprite.reset();
            }

            bobSprite.frame = (short)(10 + dotSprite.index);
            bobSprite.dirty = 3;
         } else if (bobSprite.state == 4) {
            bobSprite.state = 1;
            bobSprite.frame = 0;
            bobSprite.lastX = bobSprite.posX;
            bobSprite.lastY = bobSprite.posY;
            bobSprite.moveTo((short)(boardX + 72), (short)(boardY + 108));
            bobSprite.dirty = 3;
         } else if (bobSprite.state == 1) {
            if (random.nextInt() % 17 == 0) {
               if (random.nextInt() % 3 == 0) {
                  bobSprite.frame = (short)(2 + Math.abs(random.nextInt() % 2));
                  bobSprite.state = 3;
               } else {
                  bobSprite.frame = 1;
                  bobSprite.state = 2;
               }

               bobSprite.lastX = bobSprite.posX;
               bobSprite.lastY = bobSprite.posY;
               bobSprite.reset();
               bobSprite.dirty = 3;
            }
         } else if (bobSprite.state == 3) {
            if (random.nextInt() % 18 == 0) {
               bobSprite.frame = 0;
               bobSprite.state = 1;
               bobSprite.reset();
               bobSprite.dirty = 3;
            } else if (random.nextInt() % 5 == 0) {
               ++bobSprite.frame;
               if (bobSprite.frame > 3) {
                  bobSprite.frame = 2;
               }

               bobSprite.reset();
               bobSprite.dirty = 3;
            }
         } else if (bobSprite.state == 2 && random.nextInt() % 4 == 0) {
            bobSprite.frame = 0;
            bobSprite.state = 1;
            bobSprite.reset();
            bobSprite.dirty = 3;
         }

         // Bob moved, so the arrow and dot under his old box are repainted.
         if ((bobSprite.dirty & 2) != 0) {
            if (lastOverlapsAim(bobSprite)) {
               addDirtyRect(bobSprite.lastX, bobSprite.lastY, (short)20, (short)18);
               aimDirty |= 1;
            }

            if (bobSprite.lastY + 18 >= dotSprite.posY && bobSprite.lastY < dotSprite.posY + 3 && bobSprite.lastX + 20 >= dotSprite.posX && bobSprite.lastX < dotSprite.posX + 3) {
               dotSprite.clipTo(bobSprite.lastX, bobSprite.lastY, (short)20, (short)18);
               dotSprite.dirty |= 1;
            }
         }
      }
   }

   // fixes the flying ball into the given grid slot and resolves matches and falls
   private static void placeBall(int wideRow, short row, short column, short slot) {
      // Snaps the ball to the slot's exact place before it joins the grid.
      shotInFlight = 0;
      if (wideRow == 1) {
         currentBall.moveTo((short)(gridX + column * 10), (short)(gridTop + row * 8 - 2));
      } else {
         currentBall.moveTo((short)(gridX + 5 + column * 10), (short)(gridTop + row * 8 - 2));
      }

      if (overlapsAim(currentBall)) {
         addDirtyRect(currentBall.posX, currentBall.posY, currentBall.width, currentBall.height);
         aimDirty |= 1;
      }

      if (bubSprite.intersects(currentBall)) {
         bubSprite.clipTo(currentBall.posX, currentBall.posY, currentBall.width, currentBall.height);
         bubSprite.dirty |= 1;
      }

      if (bobSprite.intersects(currentBall)) {
         bobSprite.clipTo(currentBall.posX, currentBall.posY, currentBall.width, currentBall.height);
         bobSprite.dirty |= 1;
      }

      // lowestRow only grows here; after pops it is recomputed below.
      if (row > lowestRow) {
         lowestRow = row;
      }

      // currentBall.index is its own position in bubbles.
      gridSlots[slot] = currentBall.index;
      ++bubbleCount;
      short slotCount;
      if (rowParity == 1) {
         slotCount = (short)(8 * (rowCount + 1) - (rowCount + 1) / 2);
      } else {
         slotCount = (short)(7 * (rowCount + 1) + (rowCount + 1) / 2);
      }

      // Clears the marks over rows 0 to rowCount before the fill.
      for(short i = 0; i < slotCount; ++i) {
         gridFlags[i] = 0;
      }

      matchCount = 0;
      markSameColor(slot, currentBall.colorIndex, wideRow, row, column);
      // Three or more joined balls of the shot's color pop, scoring 20 each, so 4 balls give 80.
      // They enter explosion state 16 and count as loose.
      if (matchCount >= 3) {
         score += 20 * matchCount;
         bubbleCount -= matchCount;

         for(short i = (short)(slotCount - 1); i >= 0; --i) {
            if ((gridFlags[i] & 2) != 0) {
               if ((bubbles[gridSlots[i]].state & 8) != 0) {
                  removeAnimating(gridSlots[i]);
               }

               --blinkCandidates;
               bubbles[gridSlots[i]].state = 16;
               ++looseCount;
               gridSlots[i] = -1;
            }

            gridFlags[i] = 0;
         }

         short filledCount;
         if (rowParity == 1) {
            filledCount = (short)(8 * rowCount - rowCount / 2);
         } else {
            filledCount = (short)(7 * rowCount + rowCount / 2);
         }

         // find groups no longer connected to the ceiling
         int dropped = 0;

         // Each occupied slot below row 0 that is not yet marked seeds a fill over its joined
         // balls. The whole group is then marked 4 if the fill reached row 0, or 8 if not, so
         // every ball is decided once.
         for(short i = (short)(filledCount - 1); i >= 8 - (rowParity ^ 1); --i) {
            if (gridFlags[i] == 0 && gridSlots[i] != -1) {
               short groupRow = (short)(i / 15 * 2);
               short groupColumn = (short)(i % 15);
               int groupWide = 1;
               if (rowParity == 1) {
                  if (groupColumn >= 8) {
                     ++groupRow;
                     groupColumn -= 8;
                     groupWide = 0;
                  }
               } else if (groupColumn >= 7) {
                  ++groupRow;
                  groupColumn -= 7;
               } else {
                  groupWide = 0;
               }

               reachedTop = 0;
               markConnected(i, groupWide, groupRow, groupColumn);
               int mark;
               if (reachedTop == 1) {
                  mark = 4;
               } else {
                  mark = 8;
                  dropped = 1;
               }

               for(short j = (short)(8 - (rowParity ^ 1)); j < filledCount; ++j) {
                  if (gridFlags[j] == 1) {
                     gridFlags[j] = (byte)mark;
                  }
               }
            }
         }

         if (dropped == 1) {
            // Unlinked balls are queued to fall one per update, in reverse slot order, scoring 10
            // * 2^n for n balls with n capped at 17. Three dropped balls give 80.
            short order = 1;

            for(short i = (short)(filledCount - 1); i >= 8 - (rowParity ^ 1); --i) {
               if (gridFlags[i] == 8) {
                  bubbles[gridSlots[i]].state |= 0x40;
                  bubbles[gridSlots[i]].velocity = order;
                  ++order;
                  ++poppingCount;
                  bubbles[gridSlots[i]].index = i;
                  --bubbleCount;
               }
            }

            short power = (short)(order - 1);
            if (power > 17) {
               power = 17;
            }

            score += 10 * (1 << power);
         }

         scoreDirty = 3;
         // A cleared level ends play: the bonus is set as in checkCheats, the characters switch to
         // their bonus frames, and the next ball stands as currentBall with no new next ball.
         if (gameMode == 1 && bubbleCount <= 0) {
            bonusPhase = 1;
            bonusStep = (short)(frameCounter / 14);
            bonusPoints = 50000 - (bonusStep - 5) * 840;
            if (bonusPoints > 50000) {
               bonusPoints = 50000;
            }

            if (bonusPoints > 0) {
               bonusActive = 1;
               transitionPending = 1;
            } else {
               bonusPoints = 0;
               bonusActive = 0;
            }

            frameCounter = 0;
            currentBall = nextBall;
            bubSprite.frame = 12;
            bubSprite.reset();
            bubSprite.dirty = 3;
            bobSprite.frame = 4;
            bobSprite.reset();
            bobSprite.lastX = bobSprite.posX;
            bobSprite.lastY = bobSprite.posY;
            bobSprite.dirty = 3;
            bobSprite.index = 0;
            if (overlapsAim(bobSprite)) {
               addDirtyRect(bobSprite.posX, bobSprite.posY, (short)20, (short)18);
               aimDirty |= 1;
            }

            if (dotSprite.intersects(bobSprite)) {
               dotSprite.clipTo(bobSprite.posX, bobSprite.posY, (short)20, (short)18);
               dotSprite.dirty |= 1;
            }

            GameApp.playSound(levelClearSoundId, 1);
            return;
         }

         // Colors are recounted, ignoring balls about to fall.
         colorMask = 0;
         short remainingCount;
         if (rowParity == 1) {
            remainingCount = (short)(8 * (rowCount + 1) - (rowCount + 1) / 2);
         } else {
            remainingCount = (short)(7 * (rowCount + 1) + (rowCount + 1) / 2);
         }

         for(short i = 0; i < remainingCount; ++i) {
            if (gridSlots[i] != -1 && (bubbles[gridSlots[i]].state & 0x40) == 0) {
               colorMask |= 1 << bubbles[gridSlots[i]].colorIndex;
            }
         }

         short previousColors = colorCount;
         colorCount = 0;

         for(short i = 0; i < 8; ++i) {
            if ((1 << i & colorMask) != 0) {
               ++colorCount;
            }
         }

         // Each color lost shortens the wait for the next ceiling move, but not below 3: 7 shots
         // with two colors gone leave 5.
         if (shotsLeft > 3 && previousColors != colorCount) {
            shotsLeft -= previousColors - colorCount;
            if (shotsLeft < 3) {
               shotsLeft = 3;
            }
         }

         // Rescans backward from the end of row lowestRow for the deepest ball that stays.
         short scan = (short)((8 - (rowParity ^ 1)) * (lowestRow + 1) + (-2 * rowParity + 1) * ((lowestRow + 1) / 2) - 1);
         lowestRow = 0;

         for(; scan >= 0; --scan) {
            if (gridSlots[scan] != -1 && (bubbles[gridSlots[scan]].state & 0x40) == 0) {
               lowestRow = (short)(scan / 15 * 2);
               if (scan % 15 >= 8 - (rowParity ^ 1)) {
                  ++lowestRow;
               }
               break;
            }
         }
      } else {
         // No match: the ball plays the landing effect and becomes an ordinary resting ball, with
         // 0x800 swapped for 4.
         landingEffect.frame = 0;
         landingEffect.moveTo(currentBall.posX, currentBall.posY);
         landingEffect.index = currentBall.index;
         landingEffectShown = 1;
         currentBall.state ^= 0x800;
         currentBall.state |= 4;
      }

      // A ball in row rowCount ends the game. If Bub was carrying the next ball, it is put at the
      // launcher.
      if (lowestRow >= rowCount) {
         gameOverState = 1;
         GameApp.playSound(gameOverSoundId, 0);
         nextBall.frame += 2;
         nextBall.state |= 0x1000;
         nextBall.dirty |= 1;
         if (bubSprite.state == 9) {
            nextBall.moveTo((short)(aimMidX - 5), (short)(aimMidY - 5));
            nextBall.dirty |= 2;
            if (lastOverlapsAim(nextBall)) {
               addDirtyRect(nextBall.lastX, nextBall.lastY, (short)10, (short)10);
               aimDirty |= 1;
            }
         } else if (nextBallSliding == 0) {
            nextBall.reset();
         }

         if (cursorSprite.intersects(nextBall)) {
            cursorSprite.clipTo(nextBall.posX, nextBall.posY, nextBall.width, nextBall.height);
            cursorSprite.dirty |= 1;
         }

         currentBall = nextBall;
         bubSprite.frame = 5;
         bubSprite.reset();
         bubSprite.dirty = 3;
         bobSprite.frame = 8;
         bobSprite.reset();
         bobSprite.lastX = bobSprite.posX;
         bobSprite.lastY = bobSprite.posY;
         bobSprite.dirty = 3;
         if (dotSprite.intersects(bobSprite)) {
            dotSprite.clipTo(bobSprite.posX, bobSprite.posY, (short)20, (short)18);
            dotSprite.dirty |= 1;
         }

         return;
      }

      // Each placed ball uses a shot. None left, or an empty random board, makes the next update
      // lower the ceiling or add a row.
      if (--shotsLeft <= 0 || gameMode == 0 && bubbleCount <= 0) {
         ceilingDropping = 1;
      }

      // The counter shows 3, 2, 1 or 0 once few shots remain.
      if (shotsLeft <= 3) {
         counterSprite.frame = shotsLeft;
         counterSprite.reset();
         counterSprite.dirty = 3;
      }

      // Recomputes the colors bordering the open space for the new next ball.
      short clearCount;
      if (rowParity == 1) {
         clearCount = (short)(8 * (rowCount + 1) - (rowCount + 1) / 2);
      } else {
         clearCount = (short)(7 * (rowCount + 1) + (rowCount + 1) / 2);
      }

      for(short i = 0; i < clearCount; ++i) {
         gridFlags[i] = 0;
      }

      colorMask = 0;
      short lastSlot = (short)(clearCount - 1);
      short lastColumn = (short)(lastSlot % 15);
      int lastWide = 1;
      if (rowParity == 1) {
         if (lastColumn >= 8) {
            lastColumn -= 8;
            lastWide = 0;
         }
      } else if (lastColumn >= 7) {
         lastColumn -= 7;
      } else {
         lastWide = 0;
      }

      markEmptyReachable(lastSlot, lastWide, rowCount, lastColumn);
      // If Bub is mid-throw or mid-carry, the next ball is snapped to the launcher and Bub returns
      // to idle, so the next shot is ready at once.
      if (bubSprite.state == 9 || bubSprite.state == 8 || bubSprite.state == 7) {
         nextBall.moveTo((short)(aimMidX - 5), (short)(aimMidY - 5));
         nextBall.dirty = 3;
         if (lastOverlapsAim(nextBall)) {
            addDirtyRect(nextBall.lastX, nextBall.lastY, (short)10, (short)10);
            aimDirty |= 1;
         }

         cursorSprite.frame = 0;
         cursorSprite.reset();
         cursorSprite.dirty = 3;
         addDirtyRect(cursorSprite.posX, cursorSprite.posY, (short)13, (short)11);
         aimDirty |= 1;
         bubSprite.frame = 0;
         bubSprite.state = 1;
         bubSprite.reset();
         bubSprite.dirty = 3;
      }

      // The next ball becomes current. The first free sprite becomes the new next ball, sliding in
      // from the left, and adds one blink candidate.
      currentBall = nextBall;
      currentBall.state ^= 0x400;
      currentBall.state |= 0x800;

      for(short i = 0; i < bubbles.length; ++i) {
         if (bubbles[i].state == 2) {
            nextBall = bubbles[i];
            nextBall.index = i;
            break;
         }
      }

      // A board emptied in random mode, before its next row, leaves no color: any is offered.
      do {
         nextBall.colorIndex = (byte)(Math.abs(random.nextInt()) % 8);
      } while(colorMask != 0 && (1 << nextBall.colorIndex & colorMask) == 0);

      short srcX = 0;
      short srcY = 0;
      if (nextBall.colorIndex != 0) {
         srcX = (short)(40 * nextBall.colorIndex % ballsImage.getWidth());
         srcY = (short)(40 * nextBall.colorIndex / ballsImage.getWidth() * 10);
      }

      nextBall.setImage(ballsImage, srcX, srcY, (short)10, (short)10, (byte)4);
      nextBall.moveTo((short)(boardX + 17 - 10 + 1), (short)(boardY + 116));
      nextBall.clipX = (short)(boardX + 17);
      nextBall.clipW = 1;
      nextBallSliding = 1;
      nextBall.lastX = nextBall.posX;
      nextBall.lastY = nextBall.posY;
      nextBall.dirty = 1;
      nextBall.state = 1024;
      ++blinkCandidates;
   }

   // flood fill through empty slots collecting the colors of the bubbles bordering them
   private static void markEmptyReachable(short slot, int wideRow, short row, short column) {
      // An occupied slot that is not waiting to fall stops the fill and adds its color. Empty
      // slots, and balls about to fall, pass the fill on to their neighbors.
      gridFlags[slot] = 1;
      if (gridSlots[slot] != -1 && (bubbles[gridSlots[slot]].state & 0x40) == 0) {
         colorMask |= 1 << bubbles[gridSlots[slot]].colorIndex;
         return;
      }

      // Neighbors above are slot - 8 and slot - 7. At a wide row's edge column, which lacks one of
      // them, the fill looks two rows up at slot - 15 instead.
      if (row > 0) {
         if (wideRow == 1 && column == 0) {
            if (row > 1 && gridFlags[slot - 15] == 0) {
               markEmptyReachable((short)(slot - 15), wideRow, (short)(row - 2), (short)0);
            }
         } else if (gridFlags[slot - 8] == 0) {
            markEmptyReachable((short)(slot - 8), wideRow ^ 1, (short)(row - 1), (short)(column - wideRow));
         }

         if (wideRow == 1 && column == 7) {
            if (row > 1 && gridFlags[slot - 15] == 0) {
               markEmptyReachable((short)(slot - 15), wideRow, (short)(row - 2), column);
            }
         } else if (gridFlags[slot - 8 + 1] == 0) {
            markEmptyReachable((short)(slot - 8 + 1), wideRow ^ 1, (short)(row - 1), (short)(column + (wideRow ^ 1)));
         }
      }

      if (column > 0 && gridFlags[slot - 1] == 0) {
         markEmptyReachable((short)(slot - 1), wideRow, row, (short)(column - 1));
      }

      if (column < 7 - (wideRow ^ 1) && gridFlags[slot + 1] == 0) {
         markEmptyReachable((short)(slot + 1), wideRow, row, (short)(column + 1));
      }

      // Neighbors below mirror this: slot + 7 and slot + 8, or slot + 15 at an edge.
      if (row < rowCount) {
         if (wideRow == 1 && column == 0) {
            if (row < rowCount - 1 && gridFlags[slot + 15] == 0) {
               markEmptyReachable((short)(slot + 15), wideRow, (short)(row + 2), (short)0);
            }
         } else if (gridFlags[slot + 8 - 1] == 0) {
            markEmptyReachable((short)(slot + 8 - 1), wideRow ^ 1, (short)(row + 1), (short)(column - wideRow));
         }

         if (wideRow == 1 && column == 7) {
            if (row < rowCount - 1 && gridFlags[slot + 15] == 0) {
               markEmptyReachable((short)(slot + 15), wideRow, (short)(row + 2), column);
               return;
            }
         } else if (gridFlags[slot + 8] == 0) {
            markEmptyReachable((short)(slot + 8), wideRow ^ 1, (short)(row + 1), (short)(column + (wideRow ^ 1)));
         }
      }

   }

   // flood fill through occupied slots, noting whether the group touches the top row
   private static void markConnected(short slot, int wideRow, short row, short column) {
      // Walks the six hex neighbors: up-left slot - 8, up-right slot - 7, left, right, down-left
      // slot + 7 and down-right slot + 8. It skips the sides a wide row's edge column lacks, so
      // recursion reaches at most the 90 slots.
      gridFlags[slot] = 1;
      if (row == 0) {
         reachedTop = 1;
      }

      if (row > 0) {
         if ((wideRow != 1 || column != 0) && gridSlots[slot - 8] != -1 && gridFlags[slot - 8] == 0) {
            markConnected((short)(slot - 8), wideRow ^ 1, (short)(row - 1), (short)(column - wideRow));
         }

         if ((wideRow != 1 || column != 7) && gridSlots[slot - 8 + 1] != -1 && gridFlags[slot - 8 + 1] == 0) {
            markConnected((short)(slot - 8 + 1), wideRow ^ 1, (short)(row - 1), (short)(column + (wideRow ^ 1)));
         }
      }

      if (column > 0 && gridSlots[slot - 1] != -1 && gridFlags[slot - 1] == 0) {
         markConnected((short)(slot - 1), wideRow, row, (short)(column - 1));
      }

      if (column < 7 - (wideRow ^ 1) && gridSlots[slot + 1] != -1 && gridFlags[slot + 1] == 0) {
         markConnected((short)(slot + 1), wideRow, row, (short)(column + 1));
      }

      // The fill goes no lower than row rowCount - 1.
      if (row < rowCount - 1) {
         if ((wideRow != 1 || column != 0) && gridSlots[slot + 8 - 1] != -1 && gridFlags[slot + 8 - 1] == 0) {
            markConnected((short)(slot + 8 - 1), wideRow ^ 1, (short)(row + 1), (short)(column - wideRow));
         }

         if ((wideRow != 1 || column != 7) && gridSlots[slot + 8] != -1 && gridFlags[slot + 8] == 0) {
            markConnected((short)(slot + 8), wideRow ^ 1, (short)(row + 1), (short)(column + (wideRow ^ 1)));
         }
      }

   }

   // flood fill over neighbours of the same color, counting them in matchCount
   private static void markSameColor(short slot, byte color, int wideRow, short row, short column) {
      // Bit 1 marks the slot visited whatever its color, so a differently colored neighbor is
      // tested only once. Only matching balls get bit 2, add to the count and spread the fill.
      gridFlags[slot] |= 1;
      if (bubbles[gridSlots[slot]].colorIndex == color) {
         gridFlags[slot] |= 2;
         ++matchCount;
         if (row > 0) {
            if ((wideRow != 1 || column != 0) && gridSlots[slot - 8] != -1 && (gridFlags[slot - 8] & 1) == 0) {
               markSameColor((short)(slot - 8), color, wideRow ^ 1, (short)(row - 1), (short)(column - wideRow));
            }

            if ((wideRow != 1 || column != 7) && gridSlots[slot - 8 + 1] != -1 && (gridFlags[slot - 8 + 1] & 1) == 0) {
               markSameColor((short)(slot - 8 + 1), color, wideRow ^ 1, (short)(row - 1), (short)(column + (wideRow ^ 1)));
            }
         }

         if (column > 0 && gridSlots[slot - 1] != -1 && (gridFlags[slot - 1] & 1) == 0) {
            markSameColor((short)(slot - 1), color, wideRow, row, (short)(column - 1));
         }

         if (column < 7 - (wideRow ^ 1) && gridSlots[slot + 1] != -1 && (gridFlags[slot + 1] & 1) == 0) {
            markSameColor((short)(slot + 1), color, wideRow, row, (short)(column + 1));
         }

         if (row < rowCount - 1) {
            if ((wideRow != 1 || column != 0) && gridSlots[slot + 8 - 1] != -1 && (gridFlags[slot + 8 - 1] & 1) == 0) {
               markSameColor((short)(slot + 8 - 1), color, wideRow ^ 1, (short)(row + 1), (short)(column - wideRow));
            }

            if ((wideRow != 1 || column != 7) && gridSlots[slot + 8] != -1 && (gridFlags[slot + 8] & 1) == 0) {
               markSameColor((short)(slot + 8), color, wideRow ^ 1, (short)(row + 1), (short)(column + (wideRow ^ 1)));
            }
         }
      }

   }

   // tries to place the ball next to a slot: 1 left, 2 lower left, 3 lower right, 4 right, 5 the slot itself
   private static int tryAttach(short slot, byte direction) {
      // Decodes the slot as elsewhere, then steps to the chosen neighbor: lower-left is slot + 7
      // and lower-right slot + 8. A direction leaving the grid's side edge returns 0.
      short row = (short)(slot / 15 * 2);
      short column = (short)(slot % 15);
      int wideRow = 1;
      if (rowParity == 1) {
         if (column >= 8) {
            ++row;
            column -= 8;
            wideRow = 0;
         }
      } else if (column >= 7) {
         ++row;
         column -= 7;
      } else {
         wideRow = 0;
      }

      switch(direction) {
      case 1:
         if (column == 0) {
            return 0;
         }

         --slot;
         --column;
         break;
      case 2:
         if (wideRow == 1) {
            if (column == 0) {
               return 0;
            }

            --column;
            wideRow = 0;
         } else {
            wideRow = 1;
         }

         slot += 7;
         ++row;
         break;
      case 3:
         if (wideRow == 1) {
            if (column == 7) {
               return 0;
            }

            wideRow = 0;
         } else {
            ++column;
            wideRow = 1;
         }

         slot += 8;
         ++row;
         break;
      case 4:
         if (wideRow == 1 && column == 7 || wideRow == 0 && column == 6) {
            return 0;
         }

         ++slot;
         ++column;
         break;
      case 5:
         break;
      default:
         return 0;
      }

      // A taken slot returns 0 so the caller tries its next direction; a free one receives the
      // ball and returns 1.
      if (gridSlots[slot] != -1) {
         return 0;
      } else {
         placeBall(wideRow, row, column, slot);
         return 1;
      }
   }

   // fills neighborSlots with the grid slots the sprite overlaps and returns the last index used
   private static int collectOverlappingCells(Sprite sprite) {
      int last = -1;

      for(int i = 0; i < neighborSlots.length; ++i) {
         neighborSlots[i] = -1;
      }

      // Row of the sprite's top, 8 pixels per row. A sprite slightly above the grid still maps to
      // row 0 unless it ends above gridTop - 2.
      short row = (short)((sprite.posY - gridTop) / 8);
      if (row < 0) {
         if (sprite.posY + sprite.height < gridTop - 2) {
            return -1;
         }

         row = 0;
      }

      if (row > rowCount) {
         return -1;
      } else {
         short column = (short)((sprite.posX - gridX) / 10);
         if (column < 0) {
            if (sprite.posX + sprite.width <= gridX) {
               return -1;
            }

            column = 0;
         }

         if (column >= 8) {
            return -1;
         } else {
            short narrowColumn = (short)((sprite.posX - gridX - 5) / 10);
            if (narrowColumn < 0) {
               narrowColumn = 0;
            }

            int wideRow;
            if (row % 2 == 0 && rowParity == 1 || row % 2 == 1 && rowParity == 0) {
               wideRow = 1;
            } else {
               wideRow = 0;
            }

            // Each later row starts 8 pixels lower and flips width. Cells are added while the
            // sprite's bottom and right edges pass their starts, within spanRows and spanCols.
            // Example with rowParity 1: a 10-pixel ball at gridTop + 10, gridX + 23 gives slots 9
            // and 10 in narrow row 1, then 17 and 18 in wide row 2.
            for(int r = row; r * 8 - 2 + gridTop < sprite.posY + sprite.height && r < row + sprite.spanRows && r <= rowCount; ++r) {
               if (wideRow == 1) {
                  for(int c = column; sprite.posX + sprite.width > c * 10 + gridX && c < column + sprite.spanCols && c < 8; ++c) {
                     ++last;
                     if (rowParity == 1) {
                        neighborSlots[last] = (short)(8 * r - r / 2 + c);
                     } else {
                        neighborSlots[last] = (short)(7 * r + r / 2 + c);
                     }
                  }
               } else {
                  for(int c = narrowColumn; sprite.posX + sprite.width > c * 10 + gridX + 5 && c < narrowColumn + sprite.spanCols && c < 7; ++c) {
                     ++last;
                     if (rowParity == 1) {
                        neighborSlots[last] = (short)(8 * r - r / 2 + c);
                     } else {
                        neighborSlots[last] = (short)(7 * r + r / 2 + c);
                     }
                  }
               }

               wideRow ^= 1;
            }

            return last;
         }
      }
   }

   /**
    * Draws the current screen. For the board, it restores the background over everything with
    * dirty bit 2, paints everything with bit 1 from back to front, then sets frameReady so update
    * may run. It returns true only after this board pass.
    */
   public static boolean paint(Graphics graphics, boolean fullRedraw) {
      // Level list: a full redraw paints the tiled background, a shadowed title and the two
      // arrows; otherwise only the number column is redrawn, as redrawFlags asks.
      if (levelSelectMode == 1) {
         if (!fullRedraw && !needsRedraw) {
            if ((redrawFlags & 2) != 0) {
               if (GameApp.tileImage == null) {
                  GameApp.tileImage = Resources.loadImage("/tile");
               }

               graphics.setClip((screenWidth - 12) / 2, 11 + fontHeight, 12, 11 * (lastVisible - firstVisible + 1) + 5 * (lastVisible - firstVisible));
               GameApp.drawTiled(graphics, GameApp.tileImage, 0, 0, 1, 1);
               redrawFlags ^= 2;
            }
         } else {
            if (GameApp.tileImage == null) {
               GameApp.tileImage = Resources.loadImage("/tile");
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
            GameApp.drawTiled(graphics, GameApp.tileImage, 0, 0, 1, 1);
            textBox.reset();
            textBox.setText("%b" + Strings.get("gselr") + "%b");
            textBox.layout(0, 0, screenWidth, 11 + fontHeight, Font.SIZE_LARGE);
            // The title is drawn twice, first white one pixel down and right, then in color on
            // top, giving a shadow.
            graphics.setColor(16777215);
            textBox.offsetY = 1;
            textBox.offsetX = 1;
            textBox.paint(graphics, true, false);
            graphics.setColor(556226);
            textBox.offsetY = 0;
            textBox.offsetX = 0;
            textBox.paint(graphics, true, false);
            redrawFlags = 1;
            // down and up arrows below the level list
            short arrowX = (short)((screenWidth - 22 - 6) / 2);
            short arrowY = (short)(11 + fontHeight + (lastVisible - firstVisible + 1) * 16);
            graphics.setColor(11247616);
            graphics.drawLine(arrowX, arrowY, arrowX + 10 - 1, arrowY);
            short downY = (short)(arrowY + 1);

            // Each arrow is a dark 10-pixel base line and a dark four-row triangle, with a bright
            // three-row triangle inset by 2.
            for(int i = 0; i < 4; ++i) {
               graphics.drawLine(arrowX + i, downY + i, arrowX + 10 - 1 - i, downY + i);
            }

            graphics.setColor(16776960);
            short downInnerX = (short)(arrowX + 2);

            for(int i = 0; i < 3; ++i) {
               graphics.drawLine(downInnerX + i, downY + i, downInnerX + 10 - 5 - i, downY + i);
            }

            short upX = (short)(downInnerX + 14);
            short upBaseY = (short)(downY + 3);
            graphics.setColor(11247616);
            graphics.drawLine(upX, upBaseY, upX + 10 - 1, upBaseY);
            short upY = (short)(upBaseY - 1);

            for(int i = 0; i < 4; ++i) {
               graphics.drawLine(upX + i, upY - i, upX + 10 - 1 - i, upY - i);
            }

            graphics.setColor(16776960);
            short upInnerX = (short)(upX + 2);

            for(int i = 0; i < 3; ++i) {
               graphics.drawLine(upInnerX + i, upY - i, upInnerX + 10 - 5 - i, upY - i);
            }
         }

         if ((redrawFlags & 1) != 0) {
            short x = (short)((screenWidth - 12) / 2);
            short y = (short)(11 + fontHeight);

            // Each entry shows two digits, each taken from a 6-pixel cell of the digit strip by
            // clipping and shifting the image: level 12 draws cell 1, then cell 2. The selected
            // entry uses the recolored strip.
            for(int i = 0; i <= lastVisible - firstVisible; ++i) {
               int level = firstVisible + i;
               if (level == selectedLevel) {
                  graphics.setClip(x, y, 6, 11);
                  graphics.drawImage(numbersPaletteImage, x - 6 * (level / 10), y, 0);
                  graphics.setClip(x + 6, y, 6, 11);
                  graphics.drawImage(numbersPaletteImage, x + 6 - 6 * (level % 10), y, 0);
               } else {
                  graphics.setClip(x, y, 6, 11);
                  graphics.drawImage(numbersImage, x - 6 * (level / 10), y, 0);
                  graphics.setClip(x + 6, y, 6, 11);
                  graphics.drawImage(numbersImage, x + 6 - 6 * (level % 10), y, 0);
               }

               y += 16;
            }

            redrawFlags ^= 1;
         }

         return false;
      }

      // Level time counts painted frames up to 910, which is 65 bonus steps, where the bonus is
      // already 0.
      if (gameMode == 1 && bonusPhase == 0 && frameCounter < 910) {
         ++frameCounter;
      }

      // Credits: the text is laid out once, at a font size chosen from the screen size, then
      // scrolls up one pixel per frame over the two characters.
      if (creditsMode == 1) {
         if (fullRedraw || needsRedraw) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
            textBox.reset();
            textBox.setText(Strings.get("end"));
            if (screenHeight > 100 && screenWidth > 100) {
               if (screenHeight > 120 && screenWidth > 120) {
                  if (screenHeight > 230 && screenWidth > 230) {
                     textBox.layout(8, 0, screenWidth - 8, screenHeight + fontHeight, Font.SIZE_LARGE);
                  } else {
                     textBox.layout(8, 0, screenWidth - 8, screenHeight + fontHeight, Font.SIZE_MEDIUM);
                  }
               } else {
                  textBox.layout(8, 0, screenWidth - 8, screenHeight + fontHeight, Font.SIZE_SMALL);
               }
            } else {
               textBox.layout(8, 0, screenWidth - 8, screenHeight + fontHeight, Font.SIZE_SMALL);
            }
         }

         // Phase 0 moves to the next line each time the offset passes one line height. Once the
         // last page is reached, phase 1 scrolls it off, and the text restarts from the bottom.
         if (creditsPhase == 0) {
            if (--creditsScroll <= -textBox.lineHeight) {
               creditsScroll = 0;
               textBox.scroll(1);
               if (textBox.topLine == textBox.lineCount - textBox.visibleLines) {
                  ++creditsPhase;
               }
            }
         } else if (--creditsScroll <= -textBox.visibleLines * textBox.lineHeight) {
            creditsPhase = 0;
            creditsScroll = screenHeight;
            textBox.rewind();
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         bubSprite.paint(graphics);
         bobSprite.paint(graphics);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         textBox.offsetY = creditsScroll;
         graphics.setColor(16777215);
         textBox.paint(graphics, true, false);
         return false;
      }

      // Level intro: the level number and a prompt, centered on black.
      if (roundScreen == 1) {
         if (fullRedraw || needsRedraw) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            textBox.reset();
            textBox.setText(Strings.get("ground") + " " + (currentLevel + 1) + "\n\n" + Strings.get("gre"));
            textBox.layout(0, (screenHeight - fontHeight * 3) / 2, screenWidth, (screenHeight - fontHeight * 3) / 2 + fontHeight * 3, Font.SIZE_SMALL);
            graphics.setColor(16777215);
            textBox.paint(graphics, true, false);
         }

         return false;
      }

      // erase what moved by redrawing the background behind it
      if (!fullRedraw && !needsRedraw) {
         // Erase pass: each marked item gets the background redrawn under a clip at its old place.
         if ((aimDirty & 2) != 0) {
            graphics.setClip(prevAimX, prevAimY, prevAimW, prevAimH);
            graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            aimDirty ^= 2;
         }

         if ((bubSprite.dirty & 2) != 0) {
            graphics.setClip(bubSprite.lastX, bubSprite.lastY, 18, 17);
            graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            bubSprite.dirty ^= 2;
         }

         if ((cursorSprite.dirty & 2) != 0) {
            graphics.setClip(cursorSprite.lastX, cursorSprite.lastY, 13, 11);
            graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            cursorSprite.dirty ^= 2;
         }

         if ((bobSprite.dirty & 2) != 0) {
            graphics.setClip(bobSprite.lastX, bobSprite.lastY, 20, 18);
            graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            bobSprite.dirty ^= 2;
         }

         if ((dotSprite.dirty & 2) != 0) {
            graphics.setClip(dotSprite.lastX, dotSprite.lastY, 3, 3);
            graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            dotSprite.dirty ^= 2;
         }

         // A sliding next ball is erased only over its visible part, right of boardX + 17.
         if ((nextBall.dirty & 2) != 0) {
            if (nextBallSliding == 1) {
               int visibleWidth = Math.min(10, nextBall.lastX + 10 - (boardX + 17));
               graphics.setClip(Math.max(boardX + 17, nextBall.lastX), nextBall.lastY, visibleWidth, 10);
            } else {
               graphics.setClip(nextBall.lastX, nextBall.lastY, 10, 10);
            }

            graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            nextBall.dirty ^= 2;
         }

         for(int i = 0; i < bubbles.length; ++i) {
            if ((bubbles[i].dirty & 2) != 0) {
               graphics.setClip(bubbles[i].lastX, bubbles[i].lastY, bubbles[i].width, bubbles[i].height);
               graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
               bubbles[i].dirty ^= 2;
            }
         }

         // Erases using the new digit count; the score never shrinks, so this covers the old
         // number as well.
         if ((scoreDirty & 2) != 0) {
            int digits = 0;

            for(int power = 1; score / power != 0; power *= 10) {
               ++digits;
            }

            if (digits < 2) {
               digits = 2;
            }

            graphics.setClip(boardX + 125 - digits * 6, boardY, digits * 6, 11);
            graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            scoreDirty ^= 2;
         }

         if ((bonusPointsDirty & 2) != 0) {
            int digits = 0;

            // Uses the width the points had before the last thousand moved, so the old number is
            // fully erased.
            for(int power = 1; (bonusPoints + 1000) / power != 0; power *= 10) {
               ++digits;
            }

            graphics.setClip(gridX + (80 - digits * 6) / 2, boardY + 32 + 12 + 11, digits * 6, 11);
            graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            bonusPointsDirty ^= 2;
         }

         if ((bonusStepDirty & 2) != 0) {
            int digits = 0;

            for(int power = 1; bonusStep / power != 0; power *= 10) {
               ++digits;
            }

            if (digits < 1) {
               digits = 1;
            }

            graphics.setClip(gridX + (62 - (digits + 1) * 6) / 2, boardY + 32, 18 + (digits + 1) * 6, 12);
            graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            bonusStepDirty ^= 2;
         }

         if ((counterSprite.dirty & 2) != 0) {
            graphics.setClip(counterSprite.lastX, counterSprite.lastY, 9, 10);
            graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            counterSprite.dirty ^= 2;
         }

         if ((bonusIconDirty & 2) != 0) {
            graphics.setClip(gridX + 33, boardY + 32, 13, 12);
            graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            bonusIconDirty ^= 2;
         }
      } else {
         // A full redraw repaints the whole background, so the erase bits are dropped. Only items
         // with bit 1 are still drawn below.
         graphics.setClip(0, 0, screenWidth, screenHeight);
         needsRedraw = false;
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
         aimDirty &= ~2;
         bubSprite.dirty &= ~2;
         cursorSprite.dirty &= ~2;
         bobSprite.dirty &= ~2;
         dotSprite.dirty &= ~2;

         for(int i = 0; i < bubbles.length; ++i) {
            bubbles[i].dirty &= ~2;
         }

         scoreDirty &= ~2;
         bonusPointsDirty &= ~2;
         bonusStepDirty &= ~2;
         counterSprite.dirty &= ~2;
         bonusIconDirty &= ~2;
      }

      // Wall pieces first, then the dot, then the grid balls, so later items cover them.
      if (gameMode == 1) {
         for(int i = 0; i < wallStrips.length && wallStrips[i].state != 2; ++i) {
            if ((wallStrips[i].dirty & 1) != 0) {
               wallStrips[i].paint(graphics);
               wallStrips[i].dirty ^= 1;
            }
         }
      }

      if ((dotSprite.dirty & 1) != 0) {
         dotSprite.paint(graphics);
         dotSprite.dirty ^= 1;
      }

      for(int i = 0; i < gridSlots.length; ++i) {
         if (gridSlots[i] != -1 && (bubbles[gridSlots[i]].dirty & 1) != 0) {
            bubbles[gridSlots[i]].paint(graphics);
            bubbles[gridSlots[i]].dirty ^= 1;
         }
      }

      if (landingEffectShown == 1) {
         landingEffect.paint(graphics);
      }

      // The arrow is drawn only inside the dirty rect, leaving the parts already correct
      // untouched.
      if ((aimDirty & 1) != 0) {
         graphics.setColor(16777043);
         graphics.setClip(dirtyX, dirtyY, dirtyW, dirtyH);
         graphics.drawLine(aimMidX, aimMidY, aimTipX, aimTipY);
         graphics.drawLine(aimMidX, aimMidY, aimTailX, aimTailY);
         graphics.drawLine(aimTipX, aimTipY, aimHeadLeftX, aimHeadLeftY);
         graphics.drawLine(aimTipX, aimTipY, aimHeadRightX, aimHeadRightY);
         aimDirty ^= 1;
      }

      if ((bubSprite.dirty & 1) != 0) {
         bubSprite.paint(graphics);
         bubSprite.dirty ^= 1;
      }

      if ((bobSprite.dirty & 1) != 0) {
         bobSprite.paint(graphics);
         bobSprite.dirty ^= 1;
      }

      if ((currentBall.dirty & 1) != 0) {
         currentBall.paint(graphics);
         currentBall.dirty ^= 1;
      }

      if ((nextBall.dirty & 1) != 0) {
         nextBall.paint(graphics);
         nextBall.dirty ^= 1;
         int coverWidth;
         // While sliding, one background pixel at the slot's left edge, on its top line, is
         // restored over the ball.
         if (nextBallSliding == 1 && (coverWidth = Math.min(1, boardX + 17 + 1 - nextBall.posX)) > 0) {
            graphics.setClip(Math.max(boardX + 17, nextBall.posX), boardY + 116, coverWidth, 1);
            graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
         }
      }

      if ((cursorSprite.dirty & 1) != 0) {
         cursorSprite.paint(graphics);
         cursorSprite.dirty ^= 1;
      }

      // Draws the score right to left from boardX + 125, one 6-pixel digit per place, with at
      // least two digits, so 0 shows as 00.
      if ((scoreDirty & 1) != 0) {
         int digits = 0;

         for(int power = 1; score / power != 0; power *= 10) {
            ++digits;
         }

         if (digits < 2) {
            digits = 2;
         }

         short x = (short)(boardX + 125);
         short y = boardY;

         for(int divisor = 1; digits > 0; divisor *= 10) {
            x -= 6;
            graphics.setClip(x, y, 6, 11);
            graphics.drawImage(numbersImage, x - 6 * (score / divisor % 10), y, 0);
            --digits;
         }

         scoreDirty ^= 1;
      }

      if ((counterSprite.dirty & 1) != 0) {
         counterSprite.paint(graphics);
         counterSprite.dirty ^= 1;
      }

      // Balls out of the grid, such as explosions, creatures and falling balls, are drawn last,
      // over everything else.
      for(int i = 0; i < bubbles.length; ++i) {
         if ((bubbles[i].dirty & 1) != 0) {
            bubbles[i].paint(graphics);
            bubbles[i].dirty ^= 1;
         }
      }

      // Bonus step: an 18-pixel label taken from past the strip's ten digit cells, then the digits
      // from x + 24. A step of 0 still shows one digit.
      if ((bonusStepDirty & 1) != 0) {
         int divisor = 1;
         int digits = 0;

         for(; bonusStep / divisor != 0; divisor *= 10) {
            ++digits;
         }

         if (digits < 1) {
            digits = 1;
            divisor = 10;
         }

         short x = (short)(gridX + (62 - (digits + 1) * 6) / 2);
         graphics.setClip(x, boardY + 32, 18, 12);
         graphics.drawImage(numbersImage, x - 60, boardY + 32, Graphics.TOP | Graphics.LEFT);
         short digitX = (short)(x + 24);
         short digitY = (short)(boardY + 32 + 12 - 11);

         for(int place = divisor / 10; place >= 1; place /= 10) {
            graphics.setClip(digitX, digitY, 6, 11);
            graphics.drawImage(numbersImage, digitX - 6 * (bonusStep / place % 10), digitY, 0);
            digitX += 6;
         }

         bonusStepDirty ^= 1;
      }

      // The points are centered over the 80-pixel grid, with at least one digit.
      if ((bonusPointsDirty & 1) != 0) {
         int divisor = 1;
         int digits = 0;

         for(; bonusPoints / divisor != 0; divisor *= 10) {
            ++digits;
         }

         if (digits < 1) {
            digits = 1;
            divisor = 10;
         }

         short digitX = (short)(gridX + (80 - digits * 6) / 2);
         short digitY = (short)(boardY + 32 + 12 + 11);

         for(int place = divisor / 10; place >= 1; place /= 10) {
            graphics.setClip(digitX, digitY, 6, 11);
            graphics.drawImage(numbersImage, digitX - 6 * (bonusPoints / place % 10), digitY, 0);
            digitX += 6;
         }

         bonusPointsDirty ^= 1;
      }

      if ((bonusIconDirty & 1) != 0) {
         short x = (short)(gridX + 33);
         graphics.setClip(x, boardY + 32, 13, 12);
         graphics.drawImage(numbersImage, x - 78, boardY + 32, Graphics.TOP | Graphics.LEFT);
         bonusIconDirty ^= 1;
      }

      frameReady = 1;
      return true;
   }

   /**
    * Box test against the arrow box, with touching edges on the right and bottom counted as
    * overlap.
    */
   private static boolean overlapsAim(Sprite sprite) {
      if (sprite.posY + sprite.height >= aimY && sprite.posY < aimY + aimH && sprite.posX + sprite.width >= aimX && sprite.posX < aimX + aimW) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean overlapsDirty(Sprite sprite) {
      if (sprite.posY + sprite.height >= dirtyY && sprite.posY < dirtyY + dirtyH && sprite.posX + sprite.width >= dirtyX && sprite.posX < dirtyX + dirtyW) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Same test at the sprite's previous place, for things that just moved away.
    */
   private static boolean lastOverlapsAim(Sprite sprite) {
      if (sprite.lastY + sprite.height >= aimY && sprite.lastY < aimY + aimH && sprite.lastX + sprite.width >= aimX && sprite.lastX < aimX + aimW) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Makes the whole arrow box the redraw area.
    */
   private static void resetDirtyRect() {
      dirtyX = aimX;
      dirtyY = aimY;
      dirtyW = aimW;
      dirtyH = aimH;
   }

   /**
    * Marks launcher balls and characters crossing the dirty rect for repaint after the arrow,
    * clipped to that rect, so the arrow does not cover them. The ready ball counts only before
    * launch; otherwise the next ball is checked.
    */
   private static void redrawOverDirty() {
      if (shotInFlight == 0 && overlapsDirty(currentBall)) {
         currentBall.clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
         currentBall.dirty |= 1;
      } else if (overlapsDirty(nextBall)) {
         nextBall.clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
         nextBall.dirty |= 1;
      }

      if (overlapsDirty(bubSprite)) {
         bubSprite.clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
         bubSprite.dirty |= 1;
      }

      if (overlapsDirty(bobSprite)) {
         bobSprite.clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
         bobSprite.dirty |= 1;
      }

      if (overlapsDirty(dotSprite)) {
         dotSprite.clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
         dotSprite.dirty |= 1;
      }

      if (overlapsDirty(cursorSprite)) {
         cursorSprite.clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
         cursorSprite.dirty |= 1;
      }

   }

   // grows the aim arrow's redraw area by the given rectangle, limited to the arrow bounds
   private static void addDirtyRect(short x, short y, short width, short height) {
      // With the arrow already marked, a rect smaller than the arrow box grows to include the new
      // area, limited to the box, and sprites under it are marked; a full-size rect stays as it
      // is. Otherwise the rect becomes the overlap: box 20,100 size 30x20 and area 40,110 size
      // 10x10 give 40,110 size 10x10.
      if ((aimDirty & 1) != 0) {
         if (dirtyW != aimW || dirtyH != aimH) {
            if (dirtyX <= x) {
               dirtyW = (short)Math.max(dirtyW, Math.min(aimX + aimW, x + width) - dirtyX);
            } else {
               short right = (short)(dirtyX + dirtyW);
               dirtyX = (short)Math.max(aimX, x);
               dirtyW = (short)(Math.max(Math.min(aimX + aimW, x + width), right) - dirtyX);
            }

            if (dirtyY <= y) {
               dirtyH = (short)Math.max(dirtyH, Math.min(aimY + aimH, y + height) - dirtyY);
            } else {
               short bottom = (short)(dirtyY + dirtyH);
               dirtyY = (short)Math.max(aimY, y);
               dirtyH = (short)(Math.max(Math.min(aimY + aimH, y + height), bottom) - dirtyY);
            }

            redrawOverDirty();
            return;
         }
      } else {
         if (aimX > x) {
            dirtyX = aimX;
            dirtyW = (short)Math.min(aimW, width - (aimX - x));
         } else {
            dirtyX = x;
            dirtyW = (short)Math.min(width, aimW - (x - aimX));
         }

         if (aimY > y) {
            dirtyY = aimY;
            dirtyH = (short)Math.min(aimH, height - (aimY - y));
            return;
         }

         dirtyY = y;
         dirtyH = (short)Math.min(height, aimH - (y - aimY));
      }

   }

   // recomputes the aim arrow from the current direction index and its bounding box
   private static void updateAimPath() {
      prevAimX = aimX;
      prevAimY = aimY;
      prevAimW = aimW;
      prevAimH = aimH;
      // The head strokes use directions 15 steps either side of the aim. An index past the table's
      // end is folded back from the last entry with y reversed; a negative one is mirrored to the
      // other side with x reversed.
      short dx = gradientsX[aimIndex];
      int leftSignY = 1;
      int rightSignY = 1;
      short leftIndex;
      short rightIndex;
      int leftSignX;
      int rightSignX;
      if (aimIndex == 0) {
         leftIndex = 15;
         rightIndex = 15;
         leftSignX = -1;
         rightSignX = 1;
      } else if (launchSide == 1) {
         leftIndex = (short)(aimIndex + 15);
         leftSignX = -1;
         rightIndex = (short)(aimIndex - 15);
         rightSignX = -1;
         if (leftIndex >= gradientsX.length) {
            leftIndex = (short)(2 * (gradientsX.length - 1) - leftIndex);
            leftSignY = -1;
         } else if (rightIndex < 0) {
            rightIndex = (short)-rightIndex;
            rightSignX = 1;
         }
      } else {
         dx = (short)-dx;
         leftIndex = (short)(aimIndex - 15);
         leftSignX = 1;
         rightIndex = (short)(aimIndex + 15);
         rightSignX = 1;
         if (rightIndex >= gradientsX.length) {
            rightIndex = (short)(2 * (gradientsX.length - 1) - rightIndex);
            rightSignY = -1;
         } else if (leftIndex < 0) {
            leftIndex = (short)-leftIndex;
            leftSignX = -1;
         }
      }

      // The tip is 11/16 of the direction vector ahead of the pivot, the tail 5/16 behind, and the
      // head strokes 5/16 long. With components 32 and 64, the tip lies 22 across and 44 up.
      aimTipX = (short)(aimMidX + dx * 11 / 16);
      aimTipY = (short)(aimMidY - gradientsY[aimIndex] * 11 / 16);
      aimTailX = (short)(aimMidX - dx * 5 / 16);
      aimTailY = (short)(aimMidY + gradientsY[aimIndex] * 5 / 16);
      aimHeadLeftX = (short)(aimTipX + leftSignX * gradientsX[leftIndex] * 5 / 16);
      aimHeadLeftY = (short)(aimTipY + leftSignY * gradientsY[leftIndex] * 5 / 16);
      aimHeadRightX = (short)(aimTipX + rightSignX * gradientsX[rightIndex] * 5 / 16);
      aimHeadRightY = (short)(aimTipY + rightSignY * gradientsY[rightIndex] * 5 / 16);
      // Bounding box over all five points; the old box was saved as prev for erasing.
      aimX = (short)Math.min(Math.min(Math.min(aimTipX, aimTailX), aimHeadLeftX), aimHeadRightX);
      aimY = (short)Math.min(Math.min(Math.min(aimTipY, aimTailY), aimHeadLeftY), aimHeadRightY);
      aimW = (short)(Math.max(Math.max(Math.max(aimTipX, aimTailX), aimHeadLeftX), aimHeadRightX) - aimX + 1);
      aimH = (short)(Math.max(Math.max(Math.max(aimTipY, aimTailY), aimHeadLeftY), aimHeadRightY) - aimY + 1);
      resetDirtyRect();
      redrawOverDirty();
   }

   /**
    * Stops the music and finishes the session, passing a score of 0 after a level won by the first
    * key sequence.
    */
   private static void endGame() {
      GameApp.stopSound();
      if (levelWon == 1) {
         GameApp.finishGame(true, 0);
      } else {
         GameApp.finishGame(true, score);
      }
   }

   /**
    * Reads highestLevel and then savedLevel, the order save writes them. A read failure leaves the
    * values already held.
    */
   public static final void load(DataInputStream stream) {
      try {
         highestLevel = stream.readShort();
         savedLevel = stream.readShort();
      } catch (Exception ignored) {
      }
   }

   /**
    * Writes highestLevel and then savedLevel, ignoring write errors.
    */
   public static final void save(DataOutputStream stream) {
      try {
         stream.writeShort(highestLevel);
         stream.writeShort(savedLevel);
      } catch (Exception ignored) {
      }
   }

   /**
    * Restores one screen area with background and Bob, clipping Bob to the area.
    */
   public static void repaintArea(Graphics graphics, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
      graphics.setColor(0);
      Resources.fillArea(graphics, x, y, width, height);
      graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
      if (bobSprite.posY + bobSprite.height >= y && bobSprite.posY < y + height && bobSprite.posX + bobSprite.width >= x && bobSprite.posX < x + width) {
         bobSprite.clipTo((short)x, (short)y, (short)width, (short)height);
         bobSprite.paint(graphics);
      }

   }

   public static int translateKey(int key) {
      return key;
   }

   public static int getDefaultSelection() {
      return -1;
   }

   public static boolean hasMenu() {
      return false;
   }

   public static String getCode() {
      return "G";
   }

   /**
    * When draw is set, it frees the level-list digits and the board background, loads the title
    * art, and centers the title and logo with three equal gaps: height 200, logo 40 and title 60
    * give gaps of 33. It always resets the clip to the screen and returns 0.
    */
   public static int paintTitle(Graphics graphics, boolean draw, int height) {
      if (draw) {
         if (numbersPaletteImage != null) {
            numbersPaletteImage = null;
            gcAndPause();
         }

         if (background != null) {
            background = null;
            gcAndPause();
         }

         if (titleImage == null) {
            titleImage = Resources.loadImage("/mspb");
         }

         if (logoImage == null) {
            logoImage = Resources.loadImage("/mtaito");
         }

         int gap = (height - logoImage.getHeight() - titleImage.getHeight()) / 3;
         graphics.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2, gap, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, 2 * gap + titleImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      return 0;
   }
}
