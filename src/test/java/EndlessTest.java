import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndlessTest {
   @Test
   public void aRandomBoardGetsANewRowWhenTheShotsRunOut() {
      Phone.start();
      Phone.choose("mendless");
      Phone.await("the board", Phone::ready);
      assertEquals(0, Phone.gameInt("roundScreen"));
      short[] slots = (short[])Phone.game("gridSlots");
      for(int slot = 0; slot < slots.length; ++slot) {
         assertEquals(slot < 38, slots[slot] != -1);
      }

      // A shot that pops the whole board brings the next row at once, and the game goes on.
      Sprite[] bubbles = (Sprite[])Phone.game("bubbles");
      byte color = Phone.sprite("currentBall").colorIndex;
      for(int slot = 0; slot < 38; ++slot) {
         bubbles[slots[slot]].colorIndex = color;
      }

      Phone.shoot();
      assertEquals(7, Phone.gameInt("bubbleCount"));
      Phone.press(Phone.MENU);
      Phone.choose("mendless");
      Phone.await("a new board", Phone::ready);

      // Shots go to five places in turn, so that piles grow slowly; a board that still fills up
      // before the shots run out is lost, and a new one is played.
      int[][] aims = new int[][]{{Phone.LEFT, 1000}, {Phone.RIGHT, 150}, {Phone.UP, 0}, {Phone.LEFT, 150}, {Phone.RIGHT, 1000}};
      for(int shot = 0; Phone.gameInt("rowParity") == 1; ++shot) {
         if (Phone.gameInt("gameOverState") == 1) {
            Phone.press(Phone.MENU);
            Phone.choose("mendless");
            Phone.await("a new board", Phone::ready);
         }

         Phone.press(Phone.UP);
         Phone.hold(aims[shot % 5][0], aims[shot % 5][1]);
         Phone.shoot();
      }

      // The new 7-wide row fills slots 0..6 above the old 8-wide top row.
      for(int slot = 0; slot < 7; ++slot) {
         assertTrue(slots[slot] != -1);
      }
   }
}
