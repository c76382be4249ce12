/*
 * Plays through the Phone helper: a typed key code opens every round, the round list's last entry
 * is picked, and a second code clears that round. The test then checks that the credits play and
 * that the end reaches the score table with no name prompt and the table unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.stream.IntStream;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class EndingTest {
   static void type(String digits) {
      for(char digit : digits.toCharArray()) {
         Phone.press(digit);
      }
   }

   @Test
   public void theKeyCodesOpenAllRoundsAndClearRound30IntoTheCredits() {
      Phone.start();
      Phone.choose("mround");
      Phone.playRound();
      type("9372377837");
      // After the code, the highest round reached reads 29.
      assertEquals(29, Phone.gameInt("highestLevel"));

      Phone.press(Phone.MENU);
      Phone.choose("mround");
      Phone.await("the round list", () -> Phone.gameInt("levelSelectMode") == 1);
      assertEquals(1, Phone.gameInt("selectedLevel"));
      // Up from round 1 wraps to the last round offered.
      Phone.press(Phone.UP);
      assertEquals(30, Phone.gameInt("selectedLevel"));
      Phone.press(Phone.FIRE);
      Phone.playRound();
      // The list numbers rounds from 1 and the game from 0, so picking 30 plays level 29.
      assertEquals(29, Phone.gameInt("currentLevel"));

      type("23669");
      // The second code starts the bonus phase, which empties the board.
      assertEquals(1, Phone.gameInt("bonusPhase"));
      short[] slots = (short[])Phone.game("gridSlots");
      Phone.await("the board to empty", () -> IntStream.range(0, slots.length).allMatch(i -> slots[i] == -1));
      Phone.awaitMusic("levelClearSoundId");
      Phone.await("the bonus in the score", () -> Phone.gameInt("transitionPending") == 0);

      Phone.press(Phone.FIRE);
      assertEquals(1, Phone.gameInt("creditsMode"));
      Phone.awaitMusic("creditsSoundId");
      // The scroll value is taken here to check later that the credits move.
      int scroll = Phone.gameInt("creditsScroll");
      Sprite bub = Phone.sprite("bubSprite");
      Phone.await("bub to jump", () -> bub.posY < 80);
      assertTrue(Phone.gameInt("creditsScroll") < scroll);

      // Fire ends the game once the credits have run 70 frames; a cleared round scores nothing.
      Phone.await("the credits to take the key", () -> Phone.gameInt("transitionPending") == 0);
      int[] scores = GameApp.highScores.scores.clone();
      Phone.press(Phone.FIRE);
      Phone.await("the table", () -> Phone.shellInt("screen") == 3);
      // The canvas still being current shows no name box was opened.
      assertEquals(GameApp.canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
      assertEquals(Arrays.toString(scores), Arrays.toString(GameApp.highScores.scores));
   }
}
