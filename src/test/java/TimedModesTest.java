import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 5: the two modes that keep a best result per difficulty, chosen on screen 5 and played to
 * their end: the timed mode (7), won by lasting its time, and the endless mode (8), which ends
 * when the board overflows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimedModesTest {
   @BeforeClass
   public static void start() throws Exception {
      Host.start("GloftBLST");
      Modes.toMainMenu();
      Host.set("unlockedModes", (short) 0x1ff);
   }

   @Test
   public void a_timedModeIsWonWhenItsTimeRunsOutAndKeepsTheBest() throws Exception {
      Modes.play(28);
      assertEquals(7, Campaign.number("gameMode"));
      assertEquals(2700, Campaign.number("levelTimeLimit"));
      Modes.clearGroup(15000);
      assertTrue(Campaign.number("roundScore") > 0);
      Host.set("playTicks", 2699);
      Modes.waitEnd(1, 5000);
      assertEquals(Campaign.number("roundScore"), best("bestTimes"));
      // Its win has no next level: the ending (skipped by key) returns to the main menu.
      long end = System.currentTimeMillis() + 20000;
      while (Host.state() == 10 && System.currentTimeMillis() < end) {
         Host.key(Host.FIRE);
      }
      Modes.reach(5, 10000);
      Campaign.menu(2);
   }

   @Test
   public void b_endlessModeEndsWhenTheBoardOverflowsAndKeepsTheBest() throws Exception {
      Modes.play(29);
      assertEquals(8, Campaign.number("gameMode"));
      assertEquals(-1, Campaign.number("levelScoreGoal"));
      assertEquals(3, Campaign.number("colorLimit"));
      // Far into a run the score brings a fourth colour (one per 6000) and the fastest pushes
      // (at 5000 of each 6000), until the board overflows.
      Modes.waitPlay();
      Host.set("roundScore", 11000);
      Thread.sleep(300);
      assertEquals(4, Campaign.number("colorLimit"));
      assertEquals(2, Campaign.number("pushPace"));
      Modes.waitEnd(2, 30000);
      assertEquals(11000, best("bestScores"));
      Modes.backToMainMenu();
   }

   /** The first best of the field, once the round's end has stored it (just after roundResult). */
   private static int best(String field) throws Exception {
      long end = System.currentTimeMillis() + 2000;
      while (((int[]) Host.get(field))[0] == 0 && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      return ((int[]) Host.get(field))[0];
   }
}
