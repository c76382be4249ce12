/*
 * Starts the MIDlet once, checks the title screen's colours and a menu with no continue item,
 * opens the default score table, and exits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
   @Test
   public void startsToTheTitleMenuShowsTheDefaultTableAndExits() {
      Phone.start();
      // The title screen: the tiled background with the title and the logo over it.
      Image buffer = (Image)Phone.shell("buffer");
      int[] column = new int[buffer.getHeight()];
      // Samples one column down the middle of the off-screen buffer.
      buffer.getRGB(column, 0, 1, buffer.getWidth() / 2, 0, 1, buffer.getHeight());
      // Dropping alpha and duplicates leaves the set of colours in that column.
      int[] colours = Arrays.stream(column).map(c -> c & 0xffffff).distinct().toArray();
      // Each of three fixed colours has to appear somewhere in the column.
      assertTrue(Arrays.stream(colours).anyMatch(c -> c == 0x301040));
      assertTrue(Arrays.stream(colours).anyMatch(c -> c == 0xc02020));
      assertTrue(Arrays.stream(colours).anyMatch(c -> c == 0xe08000));
      // No game is paused, so there is no continue item.
      assertArrayEquals(new int[]{1, 2, 3, 4}, (int[])Phone.shell("menuItems"));

      Phone.choose("mscores");
      // The table is read from the shell while screen 3 shows it.
      HighScores table = (HighScores)Phone.shell("highScores");
      assertEquals(3, Phone.shellInt("screen"));
      assertEquals(10, table.count);
      // The table is ordered by score, so a sorted copy of its names is compared with BubbleGame's
      // default names, which the check expects in sorted order.
      String[] names = table.names.clone();
      Arrays.sort(names);
      assertArrayEquals((String[])Phone.game("highScoreNames"), names);
      // Scores never rise down the table.
      for(int i = 1; i < 10; ++i) {
         assertTrue(table.scores[i - 1] >= table.scores[i]);
      }

      Phone.press(Phone.FIRE);
      assertEquals(2, Phone.shellInt("screen"));
      Phone.choose("mexit");
      Phone.await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameApp));
      // Exiting clears GameApp's midlet field.
      assertNull(Phone.shell("midlet"));
   }
}
