import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 5: each family of modes the code tells apart, chosen on screen 5 and played to its end:
 * here the score modes (0, 1, 2, 5, 6), the puzzle (3) and the target mode (4); the timed and
 * endless modes are TimedModesTest's. Every mode is unlocked first; the lock rules are
 * ModeMenuTest's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModePlayTest {
   @BeforeClass
   public static void start() throws Exception {
      Host.start("GloftBLST");
      Modes.toMainMenu();
      Host.set("unlockedModes", (short) 0x1ff);
   }

   @Test
   public void a_scoreModeIsWonAtItsGoalAndTheNextLevelRaisesIt() throws Exception {
      Modes.play(21);
      assertEquals(0, Campaign.number("gameMode"));
      assertEquals(1500, Campaign.number("levelScoreGoal"));
      Host.set("roundScore", 1499);
      Modes.clearGroup(10000);
      Modes.waitEnd(1, 5000);
      Modes.toLevelDone();
      Host.key(Host.FIRE);
      Modes.reach(8, 5000);
      assertEquals(1, Campaign.number("stageLevel"));
      assertEquals(0, Campaign.number("gameMode"));
      assertEquals(1600, Campaign.number("levelScoreGoal"));
      Modes.backToMainMenu();
   }

   @Test
   public void b_puzzleIsWonByEmptyingTheBoardAndOpensTheNextPage() throws Exception {
      Modes.play(24);
      assertEquals(3, Campaign.number("gameMode"));
      assertEquals(0, Campaign.number("currentPage"));
      // Puzzle 0: the colour-2 group, then colour 1, then colour 0.
      int[][] moves = {{4, 12}, {6, 13}, {3, 13}};
      for (int[] m : moves) {
         Modes.findGroup(5000);
         Modes.tap(m[0], m[1]);
      }
      Modes.waitEnd(1, 5000);
      Modes.toLevelDone();
      Host.key(Host.FIRE);
      Modes.reach(8, 5000);
      assertEquals(1, Campaign.number("currentPage"));
      assertEquals(2, Campaign.number("unlockedPages"));
      Modes.backToMainMenu();
      // The puzzle item steps through the open pages only, wrapping at both ends.
      Modes.openModes();
      Modes.cursorTo(24);
      assertTrue((Boolean) Host.get("buttonsShown"));
      Host.key(Host.RIGHT);
      assertEquals(0, Campaign.number("currentPage"));
      Host.key(Host.LEFT);
      assertEquals(1, Campaign.number("currentPage"));
      Host.key(Host.RIGHT_SOFT);
      Campaign.menu(2);
   }

   @Test
   public void c_targetModeIsWonWhenItsBlocksAreCleared() throws Exception {
      Modes.play(25);
      assertEquals(4, Campaign.number("gameMode"));
      assertEquals(6, Campaign.number("clearGoalCount"));
      assertEquals(-1, Campaign.number("levelTimeLimit"));
      // Pushes bring new blocks in when no group of three stands.
      long end = System.currentTimeMillis() + 40000;
      while (Campaign.number("roundResult") == 0 && System.currentTimeMillis() < end) {
         Modes.clearGroup(20000);
      }
      assertEquals(0, Campaign.number("clearGoalCount"));
      assertEquals(1, Campaign.number("roundResult"));
      Modes.toLevelDone();
      Modes.backToMainMenu();
   }

   @Test
   public void d_pushesFollowTheMovesThatMakeBlocksFall() throws Exception {
      // World 0, step 5 (mode 5) starts on a grid; no push comes until a clear makes blocks fall.
      Modes.play(21);
      ModeMenuTest.storyStep(0, 5);
      assertEquals(5, Campaign.number("gameMode"));
      boolean pushed = false;
      for (int i = 0; i < 10 && !pushed && Campaign.number("roundResult") == 0; i++) {
         int since = Campaign.number("framesSincePush");
         Modes.clearGroup(5000);
         for (int t = 0; t < 40 && !pushed; t++) {
            pushed = Campaign.number("framesSincePush") < since;
            Thread.sleep(50);
         }
      }
      assertTrue("no push after a move", pushed);
      Modes.backToMainMenu();
   }
}
