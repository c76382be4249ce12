/*
 * Plays a rounds game through to a loss, enters the score in the table, then ends and restarts the
 * MIDlet. The three tests run in name order on one MIDlet started once by start(), so each begins
 * where the last stopped: b reads the score that a ended with, and c expects the name that b
 * entered. All game state is read and written by reflection on static fields of BubbleGame and
 * GameApp through Phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** A rounds game lost in round 2, its score entered in the table, then a new start of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {
   @BeforeClass
   public static void start() {
      Phone.start();
   }

   @Test
   public void a_theLoweredCeilingEndsTheGame() {
      Phone.choose("mround");
      // The one throw is expected to clear round 1. Once its bonus is counted in, FIRE leaves for
      // round 2, and playRound passes its round screen.
      Phone.playRound();
      Phone.shoot();
      Phone.await("the bonus in the score", () -> Phone.gameInt("transitionPending") == 0);
      Phone.press(Phone.FIRE);
      Phone.playRound();
      // Round 2's columns reach row 7, so the fourth lowering of the ceiling ends the game.
      while(Phone.gameInt("gameOverState") == 0) {
         // Checking before each throw stops the loop from throwing on past the expected end if the
         // game never ends.
         assertTrue(Phone.gameInt("rowCount") > 7);
         Phone.shoot();
      }

      // The loss comes with the rows at exactly 7, the depth of round 2's columns.
      assertEquals(7, Phone.gameInt("rowCount"));
      // The game over tune has to reach a started Player, not just be chosen.
      Phone.awaitMusic("gameOverSoundId");
   }

   @Test
   public void b_aScoreThatBeatsTheTableIsEnteredWithTheName() {
      // The score is read before FIRE leaves the game over state, so it can be matched with the
      // table entry.
      int score = Phone.gameInt("score");
      Phone.press(Phone.FIRE);
      // Both checks are needed: the box must exist and be the shown displayable before its text is
      // set and its command sent.
      Phone.await("the name entry", () -> Phone.shell("nameBox") != null
            && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == Phone.shell("nameBox"));
      TextBox name = (TextBox)Phone.shell("nameBox");
      name.setString("Zed");
      // The emulator's display passes an OK command for the name box to the MIDlet, as a soft key
      // would.
      Phone.display().commandAction(new Command("OK", Command.OK, 1), name);
      // Screen 3 is the high score table, as StartTest also finds after choosing mscores.
      Phone.await("the table", () -> Phone.shellInt("screen") == 3 && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == GameApp.canvas);
      HighScores table = GameApp.highScores;
      // The table stays at ten entries, and the new score goes to the top.
      assertEquals(10, table.count);
      assertEquals("Zed", table.names[0]);
      assertEquals(score, table.scores[0]);
      Phone.press(Phone.FIRE);
      // FIRE leaves the table for screen 2, the title menu.
      assertEquals(2, Phone.shellInt("screen"));
   }

   @Test
   public void c_theTableAndTheRoundsStayAcrossRestarts() throws Exception {
      // Keeping the old table lets the test show that the restart builds a new one, so the name
      // must come from the record store.
      HighScores before = GameApp.highScores;
      Phone.choose("mexit");
      Phone.await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameApp));
      // A phone starts the MIDlet in a new VM; here the rounds reached are forgotten by hand.
      for(String field : new String[]{"highestLevel", "savedLevel"}) {
         Field f = BubbleGame.class.getDeclaredField(field);
         f.setAccessible(true);
         // The fields are static shorts, so null stands for the instance.
         f.setShort(null, (short)0);
      }

      // The restart keeps the in-memory record store that start() chose, so the table and the
      // rounds reached are read back from it.
      Phone.restart();
      assertTrue(GameApp.highScores != before);
      assertEquals("Zed", GameApp.highScores.names[0]);
      Phone.choose("mround");
      Phone.await("the round list", () -> Phone.gameInt("levelSelectMode") == 1);
      // highestLevel counts from 0 and selectedLevel from 1, so both name round 2; the list opens
      // on the highest round reached.
      assertEquals(1, Phone.gameInt("highestLevel"));
      assertEquals(2, Phone.gameInt("selectedLevel"));
   }
}
