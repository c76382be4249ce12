/*
 * Runs the game on a full-screen canvas. startApp builds the canvas and an off-screen image, then
 * starts one thread: run loads the services while drawing a progress bar, then loops, updating
 * BubbleGame and drawing into the image once per BubbleGame.tickDelay. Key presses, the name
 * dialog's command and hideNotify arrive on the phone's event thread, so they share one lock with
 * the loop's update and draw. The screen field decides who handles keys and draws: BubbleGame for
 * 0 and 1, this class for the title menu and the score table. Progress and scores live together in
 * one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: creates the game's services, runs BubbleGame's loop on a full-screen canvas, and
 * shows the loading bar, the title menu and the score table around BubbleGame's own screens.
 */
public final class GameApp extends MIDlet implements Runnable, CommandListener {
   /**
    * Built by run before the first menu shows; other classes reach the services through these
    * fields, as Strings.get does through strings.
    */
   public static HighScores highScores;
   public static Strings strings;
   public static TextBox textBox;
   public static Sounds sounds;
   public static Image tileImage;
   /**
    * Package-visible so Keys can turn key codes into game actions.
    */
   static Canvas canvas;
   /**
    * The running instance; run loops only while this still points at it, so destroyApp and the
    * Exit item end the loop by clearing it.
    */
   private static GameApp midlet;
   /**
    * Guards screen, menu and BubbleGame state between the loop thread and the event thread.
    */
   private static final Object lock = new Object();
   /** BubbleGame.paint draws only what changed, so its frames stay on this image. */
   private static Image buffer;
   private static int width;
   private static int height;
   /** 0 board, round screen and credits; 1 round list; 2 title menu; 3 score table; 4 loading. */
   private static int screen;
   /**
    * Asks the next draw to paint everything; draw clears it as it reads it.
    */
   private static boolean fullRedraw;
   /**
    * Set when the selection moves, so draw repaints only the menu strip of the title screen.
    */
   private static boolean menuChanged;
   /**
    * True while a game is interrupted; it adds Continue, item 0, to the menu.
    */
   private static boolean paused;
   /**
    * Indexes into menuTexts; selection is a position in this array, not an item code.
    */
   private static int[] menuItems;
   private static int selection;
   private static final String[] menuTexts = new String[]{"mcont", "mround", "mendless", "mscores", "mexit"};
   /** The right soft key, which opens the title menu during a game. */
   private static final int MENU_KEY = -7;
   /**
    * The menu key's label, drawn over the board when a round starts or comes back, and erased
    * at the first key of the round.
    */
   private static boolean labelShown;
   /**
    * Asks the next draw to repaint the board under the label once the first key hides it.
    */
   private static boolean eraseLabel;
   // whether the last BubbleGame.paint drew the board (not the list, round screen or credits)
   private static boolean boardShown;
   /**
    * At most one player exists; playSound closes the old one before making another.
    */
   private static Player player;
   private static javax.microedition.lcdui.TextBox nameBox;
   /**
    * The score waiting for its name while nameBox is shown.
    */
   private static int newScore;

   protected void startApp() {
      // startApp runs again after a pause; the null check keeps one canvas and one loop thread.
      if (midlet == null) {
         midlet = this;
         screen = 4;
         paused = false;
         canvas = new View();
         // Full-screen mode comes first, so the size read next, and the buffer, cover the whole
         // display.
         canvas.setFullScreenMode(true);
         width = canvas.getWidth();
         height = canvas.getHeight();
         buffer = Image.createImage(width, height);
         Display.getDisplay(this).setCurrent(canvas);
         new Thread(this).start();
      }
   }

   /**
    * Pausing the game is left to View.hideNotify.
    */
   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      stopSound();
      // Clearing midlet ends run's loop after its current tick.
      midlet = null;
   }

   public void run() {
      // Loading runs on this thread so the bar can be painted between steps.
      setProgress(0);
      BubbleGame.setScreenSize(width, height);
      strings = new Strings("/strings.txt");
      textBox = new TextBox();
      highScores = new HighScores();
      sounds = new Sounds();
      setProgress(20);
      // Loads into highScores, so it must follow the line that creates it.
      loadProgress();
      setProgress(50);
      tileImage = Resources.loadImage("/tile");
      BubbleGame.loadResources();
      setProgress(100);
      // Keys may already arrive, so the first menu is set up under the lock.
      synchronized(lock) {
         showMenu(BubbleGame.getDefaultSelection());
      }

      while(midlet == this) {
         long start = System.currentTimeMillis();
         synchronized(lock) {
            // Only the board screens advance the game; the menu and the table hold it still.
            if (screen <= 1) {
               BubbleGame.update();
            }

            draw();
         }

         // Repainting after leaving the lock lets a key handler waiting for the lock finish, since
         // serviceRepaints waits for the event thread's paint.
         canvas.repaint();
         canvas.serviceRepaints();

         try {
            // Sleeps what is left of the tick, at least 1 ms: with a delay of 50 and 30 ms spent,
            // 20 ms; an overlong tick still sleeps 1 ms.
            Thread.sleep(Math.max(1L, BubbleGame.tickDelay - (System.currentTimeMillis() - start)));
         } catch (InterruptedException ignored) {
         }
      }
   }

   /**
    * Draws on the buffer without the lock; only run calls it, before the loop starts. Inner bar
    * width is (width / 2 - 3) * percent / 100: on a 176-wide screen, 85 at 100 and 17 at 20.
    */
   public static void setProgress(int percent) {
      Graphics graphics = buffer.getGraphics();
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, height);
      graphics.setColor(16777215);
      graphics.drawRect(width / 4, height / 2 - 4, width / 2, 8);
      graphics.fillRect(width / 4 + 2, height / 2 - 2, (width / 2 - 3) * percent / 100, 5);
      canvas.repaint();
      canvas.serviceRepaints();
   }

   /** Reads what saveProgress wrote; the first time, the table gets BubbleGame's default names. */
   private static void loadProgress() {
      try {
         RecordStore store = RecordStore.openRecordStore(BubbleGame.getCode(), true);
         if (store.getNumRecords() > 0) {
            // Record 1 holds both parts, BubbleGame's data and then the table, in the order
            // saveProgress writes them.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            BubbleGame.load(stream);
            highScores.load(stream);
         }

         store.closeRecordStore();
      } catch (Exception ignored) {
      }

      // An empty table, whether new or unreadable, gets the defaults and is written at once, so
      // the next start finds a record.
      if (highScores.count == 0) {
         BubbleGame.initHighScores();
         saveProgress();
      }
   }

   /**
    * Writes into memory first, so the store gets one record: the first save adds record 1, and
    * later ones overwrite it.
    */
   public static void saveProgress() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(bytes);
         BubbleGame.save(stream);
         highScores.save(stream);
         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore(BubbleGame.getCode(), true);
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception ignored) {
      }
   }

   /** 0 shows the board, the round screen and the credits, 1 the round list. */
   public static void setScreen(int which) {
      screen = which;
      fullRedraw = true;
      // A round that starts or comes back shows the menu key label again.
      labelShown = true;
   }

   private static void showMenu(int choice) {
      // Continue is offered only while paused. A negative choice selects the first item.
      menuItems = paused ? new int[]{0, 1, 2, 3, 4} : new int[]{1, 2, 3, 4};
      selection = choice >= 0 ? choice : 0;
      screen = 2;
      fullRedraw = true;
   }

   // the menu key, or the phone hiding the MIDlet, during a game
   private static void pause() {
      // cancelKey's result becomes the menu's first selection.
      int choice = BubbleGame.cancelKey();
      paused = true;
      showMenu(choice);
   }

   /**
    * Item codes index menuTexts: 0 continue, 1 rounds, 2 endless, 3 scores, 4 exit.
    */
   private static void choose(int item) {
      if (item == 3) {
         screen = 3;
         fullRedraw = true;
      } else if (item == 4) {
         GameApp app = midlet;
         stopSound();
         // Clearing midlet first stops run's loop before the MIDlet reports itself destroyed.
         midlet = null;
         app.notifyDestroyed();
      } else {
         // Continue brings the paused game back, and a new game drops it.
         paused = false;
         if (item == 0) {
            setScreen(0);
            BubbleGame.beginRound();
         } else {
            // The rounds item starts BubbleGame with 1, the endless item with 0.
            BubbleGame.startGame(item == 1 ? 1 : 0);
         }
      }
   }

   static void keyPressed(int key) {
      synchronized(lock) {
         // Direction bits are recorded on every screen; View.keyReleased clears them.
         Keys.state |= Keys.bit(key);
         if (screen <= 1) {
            // The menu key pauses only when BubbleGame has no menu of its own open; otherwise
            // BubbleGame gets it.
            if (key == MENU_KEY && !BubbleGame.hasMenu()) {
               pause();
               return;
            }

            // The label needs erasing only if it was actually drawn over the board.
            eraseLabel = labelShown && boardShown;
            labelShown = false;
            BubbleGame.keyPressed(BubbleGame.translateKey(key));
         } else if (screen == 2) {
            if (Keys.isUp(key)) {
               // Adding the length before subtracting keeps the index from going negative: with
               // four items, up from 0 gives 3.
               selection = (selection + menuItems.length - 1) % menuItems.length;
               menuChanged = true;
            } else if (Keys.isDown(key)) {
               selection = (selection + 1) % menuItems.length;
               menuChanged = true;
            } else if (Keys.isFire(key)) {
               choose(menuItems[selection]);
            }
         } else if (screen == 3) {
            // Any key on the table goes back to the menu.
            showMenu(BubbleGame.getDefaultSelection());
         }
      }
   }

   /**
    * Called under the lock each tick. BubbleGame paints the board screens every tick; the menu and
    * table are painted only when something changed.
    */
   private static void draw() {
      Graphics graphics = buffer.getGraphics();
      boolean full = fullRedraw;
      fullRedraw = false;
      if (screen <= 1) {
         Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         String label = Strings.get("menu");
         // A full redraw repaints the whole board anyway, so the erase is skipped.
         if (eraseLabel && !full) {
            // The rectangle covers the label at the bottom right, one pixel wider than the text,
            // to match its anchor at width - 1.
            BubbleGame.repaintArea(graphics, width - font.stringWidth(label) - 1, height - font.getHeight(), font.stringWidth(label) + 1, font.getHeight());
         }

         eraseLabel = false;
         boardShown = BubbleGame.paint(graphics, full);
         if (labelShown && boardShown) {
            // The clip is reset because BubbleGame.paint may leave one set.
            graphics.setClip(0, 0, width, height);
            graphics.setColor(16777215);
            graphics.setFont(font);
            graphics.drawString(label, width - 1, height, Graphics.BOTTOM | Graphics.RIGHT);
         }

         return;
      }

      // The menu and table stay as drawn until a full redraw, or, for the menu, a selection
      // change.
      if (!full && (screen != 2 || !menuChanged)) {
         return;
      }

      if (tileImage == null) {
         tileImage = Resources.loadImage("/tile");
      }

      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      int step = font.getHeight() + 2;
      graphics.setFont(font);
      if (screen == 2) {
         // The title images share the screen with room for all five items below them.
         int menuTop = height - 5 * step - 4;
         // A partial redraw clips to the menu strip, so the title above is not redrawn.
         graphics.setClip(0, full ? 0 : menuTop, width, height);
         drawTiled(graphics, tileImage, 0, 0, 1, 1);
         BubbleGame.paintTitle(graphics, full, menuTop);
         menuChanged = false;
         // Items sit at the bottom: four items start one step lower than menuTop.
         int y = height - menuItems.length * step - 4;

         for(int i = 0; i < menuItems.length; ++i) {
            graphics.setColor(i == selection ? 16776960 : 16777215);
            graphics.drawString(Strings.get(menuTexts[menuItems[i]]), width / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += step;
         }
      } else {
         graphics.setClip(0, 0, width, height);
         drawTiled(graphics, tileImage, 0, 0, 1, 1);
         graphics.setColor(16777215);
         graphics.drawString(Strings.get("scores"), width / 2, 4, Graphics.TOP | Graphics.HCENTER);

         for(int i = 0; i < highScores.count; ++i) {
            // Rank 1 sits at 8 + step, one step below the heading, and each later rank one step
            // lower.
            int y = 8 + (i + 1) * step;
            graphics.drawString(i + 1 + ". " + highScores.names[i], 12, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(String.valueOf(highScores.scores[i]), width - 12, y, Graphics.TOP | Graphics.RIGHT);
         }
      }
   }

   /**
    * Tiles the image from x, y to the screen's edges, across and down, as every caller asks with
    * repeatX and repeatY 1.
    */
   public static void drawTiled(Graphics graphics, Image image, int x, int y, int repeatX, int repeatY) {
      for(int tileY = y; tileY < height; tileY += image.getHeight()) {
         for(int tileX = x; tileX < width; tileX += image.getWidth()) {
            graphics.drawImage(image, tileX, tileY, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /** Mode 0 repeats until stopped, mode 1 plays once. A phone that cannot play stays silent. */
   public static void playSound(int id, int mode) {
      // Only one sound plays at a time.
      stopSound();

      try {
         player = Manager.createPlayer(new ByteArrayInputStream(sounds.get(id)), "audio/midi");
         if (mode == 0) {
            // A loop count of -1 repeats until stopped.
            player.setLoopCount(-1);
         }

         player.start();
      } catch (Exception e) {
         // Clearing player leaves stopSound nothing to close.
         player = null;
      }
   }

   public static void stopSound() {
      if (player != null) {
         player.close();
         player = null;
      }
   }

   /**
    * Ends the game and shows the table (BubbleGame always asks to show it), then the title menu.
    * A score that enters the table asks for the player's name first.
    */
   public static void finishGame(boolean show, int score) {
      // Finishing drops any paused game, so Continue disappears.
      paused = false;
      screen = 3;
      fullRedraw = true;
      if (highScores.qualifies(score)) {
         newScore = score;
         // The name is limited to 3 characters.
         nameBox = new javax.microedition.lcdui.TextBox(Strings.get("name"), "", 3, TextField.ANY);
         nameBox.addCommand(new Command(Strings.get("ok"), Command.OK, 1));
         // commandAction stores the name when OK is pressed.
         nameBox.setCommandListener(midlet);
         Display.getDisplay(midlet).setCurrent(nameBox);
      }
   }

   public void commandAction(Command command, Displayable displayable) {
      synchronized(lock) {
         // setScore may overwrite the lowest entry, so sort must follow to put the new score in
         // its rank before saving.
         highScores.setScore(nameBox.getString(), newScore);
         highScores.sort();
         saveProgress();
      }

      // Showing the canvas again calls View.showNotify, which asks for a full redraw of the table.
      Display.getDisplay(this).setCurrent(canvas);
   }

   private static final class View extends Canvas {
      protected void paint(Graphics graphics) {
         // Copies the buffer the loop thread drew; nothing is drawn here.
         graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      protected void keyPressed(int key) {
         GameApp.keyPressed(key);
      }

      protected void keyReleased(int key) {
         Keys.state &= ~Keys.bit(key);
      }

      /**
       * Returning from another screen, such as the name box, repaints everything.
       */
      protected void showNotify() {
         fullRedraw = true;
      }

      protected void hideNotify() {
         // Hiding the canvas during a game opens the menu with Continue; the menu and table are
         // left alone.
         synchronized(lock) {
            if (screen <= 1) {
               pause();
            }
         }
      }
   }
}
