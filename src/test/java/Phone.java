import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts GameApp the way MicroEmulator's Headless phone does, presses its keys, and reads the
 * game's state. Surefire gives each test class a fresh JVM, as a phone gives a MIDlet a fresh VM.
 */
final class Phone {
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int FIRE = -5;
   static final int MENU = -7;

   static void start() {
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameApp"});
      awaitMenu();
   }

   /** Starts GameApp again in the same phone, with the same record store, as its launcher does. */
   static void restart() {
      ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      awaitMenu();
   }

   static void awaitMenu() {
      await("the title menu", () -> shellInt("screen") == 2 && !(Boolean)shell("fullRedraw"));
      // A start or restart loads new tunes, none played yet; playSound takes a tune's bytes by its id.
      try {
         Field tunes = Sounds.class.getDeclaredField("sounds");
         tunes.setAccessible(true);
         Tunes recorded = new Tunes();
         recorded.addAll((Vector)tunes.get(GameApp.sounds));
         tunes.set(GameApp.sounds, recorded);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
      // one more frame, so the menu drawn is on the screen
      sleep(200);
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** Presses each key for two frames, as long as a thumb does, so that update sees it held. */
   static void press(int... keys) {
      for(int key : keys) {
         hold(key, 140);
      }
   }

   static void hold(int key, long millis) {
      display().keyPressed(key);
      sleep(millis);
      display().keyReleased(key);
      sleep(60);
   }

   /** Picks a title menu item by its text key, from the top of the menu. */
   static void choose(String item) {
      int[] items = (int[])shell("menuItems");
      String[] texts = (String[])shell("menuTexts");

      for(int i = 0; i < items.length; ++i) {
         if (texts[items[i]].equals(item)) {
            while(shellInt("selection") != i) {
               press(DOWN);
            }

            press(FIRE);
            return;
         }
      }

      fail("no menu item " + item);
   }

   /** Leaves the round screen and waits for the ball at the launcher. */
   static void playRound() {
      await("the round screen", () -> gameInt("roundScreen") == 1);
      press(FIRE);
      await("the board", () -> gameInt("roundScreen") == 0 && ready());
   }

   static boolean ready() {
      return gameInt("shotInFlight") == 0 && sprite("bubSprite").state == 1 && gameInt("ceilingDropping") == 0 && gameInt("poppingCount") == 0;
   }

   /** Throws the ball where the arrow points, and waits until it sticks and the board settles. */
   static void shoot() {
      await("the ball at the launcher", Phone::ready);
      Sprite ball = sprite("currentBall");
      press(FIRE);
      // Once the ball sticks, the next ball takes its place.
      await("the ball to stick", () -> sprite("currentBall") != ball);
      // The frame that sticks the ball may still set the ceiling to drop; the next ones drop it.
      sleep(150);
      await("the board to settle", () -> gameInt("ceilingDropping") == 0 && gameInt("poppingCount") == 0);
   }

   static Object game(String field) {
      return read(BubbleGame.class, field);
   }

   static int gameInt(String field) {
      return ((Number)game(field)).intValue();
   }

   static Sprite sprite(String field) {
      return (Sprite)game(field);
   }

   static Object shell(String field) {
      return read(GameApp.class, field);
   }

   static int shellInt(String field) {
      return ((Number)shell(field)).intValue();
   }

   /** Remembers the id of the last tune that playSound handed to a Player. */
   static final class Tunes extends Vector {
      static volatile int last = -1;

      public synchronized Object elementAt(int id) {
         last = id;
         return super.elementAt(id);
      }
   }

   /**
    * Waits for the music that BubbleGame loaded as the given id field to play through a started
    * MIDP Player, or with null for no music.
    */
   static void awaitMusic(String id) {
      if (id == null) {
         await("the music to stop", () -> shell("player") == null);
      } else {
         await("the music " + id, () -> {
            Player player = (Player)shell("player");
            return Tunes.last == gameInt(id) && player != null && player.getState() == Player.STARTED;
         });
      }
   }

   static Object read(Class<?> type, String field) {
      try {
         Field f = type.getDeclaredField(field);
         f.setAccessible(true);
         return f.get(null);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static void await(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 30000;

      while(!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
         }

         sleep(10);
      }
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }
}
