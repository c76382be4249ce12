/*
 * Plays one rounds game from a first start. The tests run in name order and share one MIDlet, so
 * each picks up the state the one before left: a clears round 1 and reaches round 2, b plays round
 * 2 until the ceiling lowers, and c returns to the menu to open the list of reached rounds. Keys
 * go in and state comes out through Phone's reflection helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One rounds game from a first start, in order: round 1, round 2, then the round list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundsGameTest {
   @BeforeClass
   public static void start() {
      Phone.start();
   }

   @Test
   public void a_roundOneAimsThrowsPopsDropsAndGivesTheBonus() {
      Phone.choose("mround");
      Phone.await("the round screen", () -> Phone.gameInt("roundScreen") == 1);
      // currentLevel counts from 0, so 0 is round 1.
      assertEquals(0, Phone.gameInt("currentLevel"));
      // The round screen leaves by itself after 40 frames, and the theme starts.
      Phone.await("the board", () -> Phone.gameInt("roundScreen") == 0);
      Phone.awaitMusic("themeSoundId");
      // Round 1 opens with 20 bubbles, the 16 and the 4 that the throw below clears.
      assertEquals(20, Phone.gameInt("bubbleCount"));

      // The arrow's slant stops 8 entries short of the end of the gradient table.
      int last = ((byte[])Phone.game("gradientsX")).length - 8;
      // A held key turns faster: the arrow reaches either end within a second.
      Phone.hold(Phone.RIGHT, 1000);
      // Both ends give the same aimIndex, so aimIndex holds the slant away from straight up and
      // launchSide holds the direction.
      assertEquals(1, Phone.gameInt("launchSide"));
      assertEquals(last, Phone.gameInt("aimIndex"));
      Phone.hold(Phone.LEFT, 1000);
      assertEquals(0, Phone.gameInt("launchSide"));
      assertEquals(last, Phone.gameInt("aimIndex"));
      // Straightening takes several frames, so the test waits for the arrow instead of checking it
      // at once.
      Phone.press(Phone.UP);
      Phone.await("the arrow straight up", () -> Phone.gameInt("aimIndex") == 0);

      // Straight up, the ball joins the 16 bubbles of its colour, and the 4 of the other colour
      // that hung from them drop: 17 * 20 + 10 * 2^4.
      Phone.shoot();
      // That is 340 for the 17 joined balls plus 160 for the 4 dropped ones, with nothing else
      // scored yet.
      assertEquals(500, Phone.gameInt("score"));
      // bonusPhase 1 marks the board as cleared.
      assertEquals(1, Phone.gameInt("bonusPhase"));
      Phone.awaitMusic("levelClearSoundId");
      // The bonus is counted into the score over several frames until bonusPoints reaches 0.
      Phone.await("the bonus in the score", () -> Phone.gameInt("transitionPending") == 0 && Phone.gameInt("bonusPoints") == 0);
      assertTrue(Phone.gameInt("score") > 500);

      Phone.press(Phone.FIRE);
      Phone.await("round 2", () -> Phone.gameInt("currentLevel") == 1 && Phone.gameInt("roundScreen") == 1);
      // Reaching round 2 raises highestLevel, which the round list uses.
      assertEquals(1, Phone.gameInt("highestLevel"));
   }

   @Test
   public void b_theShotCounterLowersTheCeiling() {
      Phone.playRound();
      // Round 2 gives five throws before the ceiling lowers.
      assertEquals(5, Phone.gameInt("shotsLeft"));
      int top = Phone.gameInt("gridTop");
      // Five throws use up the counter, so the ceiling lowers once.
      for(int shot = 0; shot < 5; ++shot) {
         Phone.shoot();
      }

      Phone.await("the ceiling", () -> Phone.gameInt("rowCount") == 10);
      // One lowering moves the grid down by 8, takes rowCount to 10, sets the first wall strip's
      // state to 4, and resets the counter to 5.
      assertEquals(top + 8, Phone.gameInt("gridTop"));
      assertEquals(4, ((Sprite[])Phone.game("wallStrips"))[0].state);
      assertEquals(5, Phone.gameInt("shotsLeft"));
   }

   @Test
   public void c_aRoundsGameOpensTheListOfReachedRounds() {
      // The menu key pauses the round, so mround is picked from the pause menu.
      Phone.press(Phone.MENU);
      Phone.choose("mround");
      Phone.await("the round list", () -> Phone.gameInt("levelSelectMode") == 1);
      // With round 2 reached, the list shows rounds 1 and 2.
      assertEquals(1, Phone.gameInt("firstVisible"));
      assertEquals(2, Phone.gameInt("lastVisible"));
      assertEquals(2, Phone.gameInt("selectedLevel"));
      Phone.press(Phone.DOWN);
      // DOWN lowers selectedLevel by one and UP raises it again.
      assertEquals(1, Phone.gameInt("selectedLevel"));
      Phone.press(Phone.UP);
      assertEquals(2, Phone.gameInt("selectedLevel"));
      Phone.press(Phone.UP, Phone.FIRE);
      // After UP and FIRE, round 1 starts and the list mode is off.
      Phone.await("round 1", () -> Phone.gameInt("roundScreen") == 1);
      assertEquals(0, Phone.gameInt("currentLevel"));
      assertEquals(0, Phone.gameInt("levelSelectMode"));
   }
}
