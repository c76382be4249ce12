/*
 * Pauses a running round in two ways: with the menu key, and with another displayable shown over
 * the canvas. Each way should bring up the title menu with its continue item and stop the music,
 * and continue should restore the board and the aim unchanged. labelDrawn samples the off-screen
 * buffer to tell whether the menu key's label is drawn.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
   /**
    * Reads the 30 by 10 pixel block at the bottom-right corner of the off-screen buffer and
    * reports whether any pixel is pure white.
    */
   static boolean labelDrawn() {
      Image buffer = (Image)Phone.shell("buffer");
      int[] pixels = new int[30 * 10];
      buffer.getRGB(pixels, 0, 30, buffer.getWidth() - 30, buffer.getHeight() - 10, 30, 10);
      // The mask drops alpha, so only the colour is compared.
      return Arrays.stream(pixels).anyMatch(pixel -> (pixel & 0xffffff) == 0xffffff);
   }

   @Test
   public void theMenuKeyAndHidingPauseTheRoundAndContinueBringsItBack() {
      Phone.start();
      Phone.choose("mround");
      Phone.playRound();
      // Turning the arrow first means that an aim restored to its starting value would fail the
      // check.
      Phone.hold(Phone.RIGHT, 200);
      Phone.awaitMusic("themeSoundId");
      // The array is cloned because the game keeps changing the live one.
      short[] board = ((short[])Phone.game("gridSlots")).clone();
      int aim = Phone.gameInt("aimIndex");

      Phone.press(Phone.MENU);
      assertEquals(2, Phone.shellInt("screen"));
      // Item 0 is the continue item that a fresh start's menu of 1 to 4 lacks, so its presence
      // shows that a game is paused.
      assertArrayEquals(new int[]{0, 1, 2, 3, 4}, (int[])Phone.shell("menuItems"));
      // Pausing should also stop the music, leaving no Player.
      Phone.awaitMusic(null);
      Phone.press(Phone.FIRE);
      // FIRE picks the top item, continue. Waiting for fullRedraw to clear means the board has
      // been drawn again.
      Phone.await("the board", () -> Phone.shellInt("screen") == 0 && !(Boolean)Phone.shell("fullRedraw"));
      Phone.awaitMusic("themeSoundId");
      assertArrayEquals(board, (short[])Phone.game("gridSlots"));
      assertEquals(aim, Phone.gameInt("aimIndex"));
      // The menu key's label shows at the bottom right until the first key of the round.
      Phone.sleep(200);
      assertTrue(labelDrawn());
      Phone.press(Phone.UP);
      Phone.sleep(200);
      assertFalse(labelDrawn());

      // The phone shows something else over the MIDlet, then the MIDlet again.
      Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
      // Showing a Form hides the canvas, and the MIDlet should pause by itself.
      display.setCurrent(new Form("Call"));
      Phone.await("the pause", () -> Phone.shellInt("screen") == 2);
      Phone.awaitMusic(null);
      display.setCurrent(GameApp.canvas);
      Phone.sleep(200);
      // Back on the canvas, the pause menu still offers continue.
      assertArrayEquals(new int[]{0, 1, 2, 3, 4}, (int[])Phone.shell("menuItems"));
      Phone.press(Phone.FIRE);
      Phone.await("the board", () -> Phone.shellInt("screen") == 0);
      Phone.awaitMusic("themeSoundId");
      assertArrayEquals(board, (short[])Phone.game("gridSlots"));
   }
}
