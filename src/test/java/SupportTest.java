/*
 * Checks the rules of Sprite, TextBox, HighScores and Resources in the started phone, where MIDP
 * images, fonts and resources work. Each test builds its own objects, so the tests do not depend
 * on each other.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the classes BubbleGame draws and keeps its data with, inside the running phone. */
public class SupportTest {
   @BeforeClass
   public static void start() {
      Phone.start();
   }

   /**
    * Reads one pixel and drops alpha.
    */
   static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }

   @Test
   public void spriteFramesWrapAtTheSheetEdgeAndClipsGrowWithinAFrame() {
      // A sheet of 10x10 cells, 3 across and 2 down, each cell its own colour.
      Image sheet = Image.createImage(30, 20);
      Graphics graphics = sheet.getGraphics();
      for(int cell = 0; cell < 6; ++cell) {
         // Each cell's colour is cell times 40 in the blue channel, 0 to 200, so one pixel tells
         // which cell was drawn. Cell 3 gives 120.
         graphics.setColor(cell * 40);
         graphics.fillRect(cell % 3 * 10, cell / 3 * 10, 10, 10);
      }

      Sprite sprite = new Sprite((byte)4);
      // The frames start at x 10, so two 10-wide cells fit before the right edge. Later frames
      // wrap to the left edge one row down.
      sprite.setImage(sheet, 10, 0, (short)10, (short)10, (byte)4);
      assertEquals(2, sprite.spanCols);
      assertEquals(3, sprite.spanRows);
      Image screen = Image.createImage(40, 40);
      // At 20, 20 the sprite covers 20 to 30 each way, so pixel 25, 25 lies inside it.
      sprite.moveTo((short)20, (short)20);
      sprite.frame = 2;
      sprite.paint(screen.getGraphics());
      // Frame 2 follows frames at x 10 and 20, so it is the first cell of the second row.
      assertEquals(3 * 40, pixel(screen, 25, 25));
      sprite.nextFrame();
      sprite.nextFrame();
      // With four frames, two steps from frame 2 go to 3 and then wrap to 0, and one step back
      // from 0 wraps to 3.
      assertEquals(0, sprite.frame);
      sprite.prevFrame();
      assertEquals(3, sprite.frame);

      sprite.dirty = 0;
      // Unmarked, the clip is the rectangle cut to the sprite: x from 25 to 30, width 5.
      sprite.clipTo((short)25, (short)25, (short)20, (short)20);
      assertEquals(25, sprite.clipX);
      assertEquals(5, sprite.clipW);
      // Once marked, a second rectangle adds to the part already asked for.
      sprite.dirty = 1;
      // The part of 0 to 22 that falls inside the sprite is 20 to 22, which joined with 25 to 30
      // gives 20 to 30 on both axes.
      sprite.clipTo((short)0, (short)0, (short)22, (short)22);
      assertEquals(20, sprite.clipX);
      assertEquals(20, sprite.clipY);
      assertEquals(10, sprite.clipW);
      assertEquals(10, sprite.clipH);

      sprite.moveBy((short)3, (short)-4);
      // Moving keeps the old position in lastX and lastY, while the clip moves with the sprite to
      // x 23 and keeps its width of 10.
      assertEquals(20, sprite.lastX);
      assertEquals(20, sprite.lastY);
      assertEquals(23, sprite.clipX);
      assertEquals(10, sprite.clipW);
   }

   @Test
   public void textWrapsAtTheBoxBreaksAtNewLinesAndKeepsBoldAcrossLines() throws Exception {
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      TextBox box = new TextBox();
      // Each %b toggles bold and takes no width, so the box width fits "one two" in bold.
      box.setText("%bone two three%b\nfour");
      box.layout(0, 0, font.stringWidth("one two"), 100, Font.SIZE_SMALL);
      Field field = TextBox.class.getDeclaredField("lines");
      field.setAccessible(true);
      Vector lines = (Vector)field.get(box);
      assertEquals(3, box.lineCount);
      assertEquals("%bone two", lines.elementAt(0));
      // The second line starts inside the bold part, so it starts bold.
      assertEquals("%bthree%b", lines.elementAt(1));
      assertEquals("four", lines.elementAt(2));
      // visibleLines is the box height divided by the line height, rounded down.
      assertEquals(100 / box.lineHeight, box.visibleLines);
      // The string loader turns a backslash-n in the text into a real line break.
      assertTrue(Strings.get("end").indexOf('\n') > 0);
      assertFalse(Strings.get("end").contains("\\n"));
   }

   @Test
   public void aFullTableKeepsTheBestTenAndTakesOnlyScoresAboveItsLowest() {
      HighScores table = new HighScores();
      for(int i = 1; i <= 10; ++i) {
         // This fills the table with scores 100 to 1000.
         table.setScore("P" + i, i * 100);
      }

      table.sort();
      assertEquals(1000, table.scores[0]);
      // Only a score above the lowest, 100, qualifies; an equal score does not.
      assertFalse(table.qualifies(100));
      assertTrue(table.qualifies(101));
      table.setScore("New", 550);
      table.sort();
      assertEquals(10, table.count);
      // After 550 goes in, the order runs 1000, 900, 800, 700, 600, 550, so it sits at index 5.
      // The 100 drops off, leaving 200 last and the count at 10.
      assertEquals("New", table.names[5]);
      assertEquals(200, table.scores[9]);
   }

   @Test
   public void theRoundsAndAimTablesHoldWhatBuildBoardAndUpdateDivideAndLoopOn() {
      byte[] levels = Resources.loadBytes("/levels.dat");
      // There are 30 rounds of 61 bytes: one mask byte, then 60 cells.
      assertEquals(30 * 61, levels.length);
      for(int round = 0; round < 30; ++round) {
         int bubbles = 0;
         for(int cell = 1; cell < 61; ++cell) {
            byte value = levels[round * 61 + cell];
            // A cell holds -1 for empty or a value from 0 to 8.
            assertTrue(value >= -1 && value <= 8);
            // A random cell loops until the mask byte allows its colour.
            assertTrue(value != 8 || levels[round * 61] != 0);
            bubbles += value == -1 ? 0 : 1;
         }

         // Every round has at least one bubble.
         assertTrue(bubbles > 0);
      }

      byte[] x = Resources.loadBytes("/gradientsX.dat");
      byte[] y = Resources.loadBytes("/gradientsY.dat");
      assertEquals(x.length, y.length);
      // Entry 0 points straight up with no sideways step, and the last entry has no upward step.
      assertEquals(0, x[0]);
      assertEquals(0, y[y.length - 1]);
      for(int i = 0; i < x.length; ++i) {
         // Upward steps are positive through index length - 8, and sideways steps are positive
         // after entry 0.
         assertTrue(i <= x.length - 8 ? y[i] > 0 : y[i] >= 0);
         assertTrue(i == 0 || x[i] > 0);
      }
   }

   @Test
   public void aPaletteImageTakesTheNewColours() {
      assertEquals(0xffa000, pixel(Resources.loadImage("/numbers.png"), 0, 0));
      // The image's colour at 0, 0 is swapped for the given red, green and blue 12, 34, 56, which
      // is 0x0c2238.
      Image recoloured = Resources.loadPaletteImage("/numbers.png", new short[]{12, 34, 56});
      assertEquals(0x0c2238, pixel(recoloured, 0, 0));
      assertEquals(5, Resources.countVariants("/bwd", 0, ""));
      assertEquals(3, Resources.countVariants("/wall", 2, ""));
   }
}
