import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Job 13: a won level is kept in the record store when the game is quit and started again,
 * Continue resumes at the next level, the stage map's menu leaves to the main menu, and a new
 * game (item 48, confirmed) clears the progress.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
   @BeforeClass
   public static void winTheFirstLevel() throws Exception {
      Host.startToMainMenu();
      Campaign.newGameToStageMap();
      Campaign.fireUntil(10);
      Campaign.closeMessage();
      // The score of a long game, short of the target; the next group reaches it.
      Host.set("roundScore", Campaign.number("levelScoreGoal") - 1);
      Campaign.settle();
      int[] group = Campaign.largestGroup();
      Campaign.tapCell(group[0], group[1]);
      assertTrue("not won", Host.waitField("roundResult", 1, 3000));
      Campaign.reach(12);
      Host.key(Host.FIRE);
      Campaign.reach(8);
      assertEquals(1, Host.get("stageLevel"));
   }

   @Test
   public void a_progressIsKeptAcrossARestartAndContinueResumesIt() throws Exception {
      MIDlet quit = MIDletBridge.getCurrentMIDlet();
      Campaign.fireUntil(10);
      Campaign.closeMessage();
      Campaign.pause();
      // Quit (the last item), confirmed.
      Host.key(Host.UP);
      Host.key(Host.FIRE);
      Campaign.confirmQuit(quit);

      Host.restart();
      // The language is kept, so the sound prompt comes first.
      OptionsTest.soundPromptToMainMenu();
      assertEquals("a", Host.get("playerName"));
      Host.key(Host.FIRE);
      // A saved game: Continue or New game.
      Campaign.menu(7);
      assertEquals(49, ((int[]) Host.get("itemCodes"))[0]);
      Host.key(Host.FIRE);
      Campaign.reach(17);
      assertEquals(1, Host.get("bestStep"));
      Campaign.fireUntil(8);
      assertEquals(0, Host.get("currentStage"));
      assertEquals(1, Host.get("stageLevel"));
   }

   @Test
   public void b_theStageMapMenuLeavesAndNewGameClearsTheProgress() throws Exception {
      Campaign.fireUntil(10);
      Campaign.closeMessage();
      Campaign.pause();
      // Stage map (item 100), confirmed: back to the map of the worlds.
      Host.key(Host.DOWN);
      Host.key(Host.DOWN);
      Host.key(Host.DOWN);
      assertEquals(100, ((int[]) Host.get("itemCodes"))[Campaign.number("cursorPos")]);
      Host.key(Host.FIRE);
      Campaign.confirmYes();
      Campaign.reach(17);
      // Its menu (left soft key, screen 16): main menu, confirmed.
      Thread.sleep(800);
      Host.key(Host.LEFT_SOFT);
      Campaign.menu(16);
      Host.key(Host.UP);
      Host.key(Host.UP);
      assertEquals(11, ((int[]) Host.get("itemCodes"))[Campaign.number("cursorPos")]);
      Host.key(Host.FIRE);
      Campaign.confirmYes();
      Campaign.reach(5);
      Campaign.menu(2);
      Host.key(Host.FIRE);
      Campaign.menu(7);
      Host.key(Host.DOWN);
      Host.key(Host.FIRE);
      // New game asks first; yes clears the saved game and opens the difficulty choice.
      Campaign.confirmYes();
      Campaign.menu(6);
      assertEquals(false, Host.call("hasSavedProgress"));
      assertEquals(0, Host.get("bestStep"));
      assertEquals(0, Host.get("cumulativeScore"));
   }
}
