import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndlessTest {
   @Test
   public void aRandomBoardGetsANewRowWhenTheShotsRunOut() {
      Phone.start();
      Phone.choose("mendless");
      Phone.await("the board", Phone::ready);
      assertEquals(0, Phone.gameInt("groundScreen"));
      short[] slots = (short[])Phone.game("gridSlots");
      for(int slot = 0; slot < slots.length; ++slot) {
         assertEquals(slot < 38, slots[slot] != -1);
      }

      // Shots go left, up and right in turn, so that no pile reaches the last row.
      int[] aims = new int[]{Phone.LEFT, Phone.UP, Phone.RIGHT};
      for(int shot = 0; Phone.gameInt("rowParity") == 1; ++shot) {
         assertEquals(0, Phone.gameInt("gameOverState"));
         Phone.press(Phone.UP);
         if (aims[shot % 3] != Phone.UP) {
            Phone.hold(aims[shot % 3], 600);
         }

         Phone.shoot();
         Phone.await("the ceiling", () -> Phone.gameInt("ceilingDropping") == 0);
      }

      // The new 7-wide row fills slots 0..6 above the old 8-wide top row.
      for(int slot = 0; slot < 7; ++slot) {
         assertTrue(slots[slot] != -1);
      }
   }
}
