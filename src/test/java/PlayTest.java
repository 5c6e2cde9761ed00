import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 4 and the pause menu of job 6: a new game from the main menu loads world 1, level 1 (mode 0,
 * one side pushes, res/levels/plain-a.txt); keys and taps clear groups; the pause menu holds play,
 * resumes and restarts; an overflowing board loses, and the retry prompt restarts the level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   static final String[] LEVEL = {"..0..2..", "1.02021.", "11220010", "02211002"};

   @BeforeClass
   public static void toTheMainMenu() throws Exception {
      Host.startToMainMenu();
   }

   static void assertLevelBoard() throws Exception {
      for (int y = 1; y <= 9; y++) {
         assertEquals("row " + y, "........", Campaign.row(y));
      }
      for (int i = 0; i < 4; i++) {
         assertEquals("row " + (10 + i), LEVEL[i], Campaign.row(10 + i));
      }
   }

   @Test
   public void a_newGameLoadsTheFirstLevel() throws Exception {
      Campaign.newGameToStageMap();
      Campaign.fireUntil(8);
      assertTrue(Host.waitField("loadingStep", 8, 5000));
      assertEquals(0, Host.get("currentStage"));
      assertEquals(0, Host.get("stageLevel"));
      assertEquals(0, Host.get("gameMode"));
      assertLevelBoard();
      // Easy: the score target 2000 less 500.
      assertEquals(1500, Host.get("levelScoreGoal"));
      Campaign.fireUntil(10);
      Campaign.closeMessage();
   }

   @Test
   public void b_arrowsMoveTheCursorAndFireClearsTheGroupUnderIt() throws Exception {
      assertEquals(5, Host.get("cursorCol"));
      assertEquals(7, Host.get("cursorRow"));
      Host.key(Host.RIGHT);
      Host.key(Host.RIGHT);
      Host.key(Host.RIGHT);
      Host.key(Host.RIGHT);
      // Past column 8 the cursor wraps to column 1; past row 1 to row 13.
      assertEquals(1, Host.get("cursorCol"));
      for (int i = 0; i < 7; i++) {
         Host.key(Host.UP);
      }
      assertEquals(13, Host.get("cursorRow"));
      for (int tries = 0; tries < 6 && Campaign.number("roundScore") == 0; tries++) {
         Campaign.settle();
         int[] group = Campaign.largestGroup();
         if (group[2] < 3) {
            continue;
         }
         while (Campaign.number("cursorCol") != group[0]) {
            Host.key(Campaign.number("cursorCol") < group[0] ? Host.RIGHT : Host.LEFT);
         }
         while (Campaign.number("cursorRow") != group[1]) {
            Host.key(Campaign.number("cursorRow") < group[1] ? Host.DOWN : Host.UP);
         }
         Host.key(Host.FIRE);
         Thread.sleep(200);
      }
      assertTrue("no group cleared by keys", Campaign.number("roundScore") >= 30);
   }

   @Test
   public void c_aTapClearsTheGroupUnderIt() throws Exception {
      // The objective ends, met by b's clears or by its time, whose text then holds play.
      assertTrue(Host.waitField("objectiveTime", 0, 12000));
      int score = Campaign.number("roundScore");
      // The pushes bring in new blocks until a group of three stands; a text that shows up
      // meanwhile holds play and takes the tap, so it is closed and the tap made again.
      int[] group = {0, 0, 0};
      for (int tries = 0; tries < 10 && Campaign.number("roundScore") == score; tries++) {
         Thread.sleep(300 + tries * 300L);
         if ((Boolean) Host.get("messageShown")) {
            Campaign.closeMessage(false);
         }
         Campaign.settle();
         group = Campaign.largestGroup();
         if (group[2] >= 3) {
            Campaign.tapCell(group[0], group[1]);
            Host.waitField("cursorCol", group[0], 1000);
         }
      }
      assertEquals(group[0], Host.get("cursorCol"));
      assertEquals(group[1], Host.get("cursorRow"));
      assertTrue(Campaign.number("roundScore") > score);
   }

   @Test
   public void d_thePauseMenuHoldsPlayAndTheBackKeyResumes() throws Exception {
      Campaign.pause();
      String board = Campaign.board();
      int time = Campaign.number("playTicks");
      Thread.sleep(1500);
      assertEquals(board, Campaign.board());
      assertEquals(time, Campaign.number("playTicks"));
      Host.key(Host.RIGHT_SOFT);
      assertTrue(Host.waitField("inMenu", false, 1000));
      Thread.sleep(500);
      assertTrue(Campaign.number("playTicks") > time);
   }

   @Test
   public void e_restartFromThePauseMenuAsksThenLoadsTheLevelAgain() throws Exception {
      Campaign.pause();
      Host.key(Host.DOWN);
      Host.key(Host.DOWN);
      assertEquals(19, ((int[]) Host.get("itemCodes"))[Campaign.number("cursorPos")]);
      Host.key(Host.FIRE);
      // The confirm screen opens on "no"; no goes back to the pause menu.
      Campaign.menu(9);
      Host.key(Host.FIRE);
      Campaign.menu(3);
      Host.key(Host.FIRE);
      Campaign.confirmYes();
      assertTrue(Host.waitField("inMenu", false, 1000));
      assertEquals(0, Host.get("roundScore"));
      assertLevelBoard();
      Campaign.closeMessage();
   }

   @Test
   public void f_anOverflowingBoardLosesAndTheRetryPromptRestarts() throws Exception {
      // The objective's time runs out first (no group of 4 is cleared); its text holds play.
      assertTrue(Host.waitField("messageShown", true, 12000));
      Campaign.closeMessage(false);
      assertTrue("no loss", Host.waitField("roundResult", 2, 25000));
      Campaign.menu(12);
      // The loss turned every block to stone.
      for (int y = 1; y <= 13; y++) {
         assertFalse(Campaign.row(y).matches(".*[0-9].*"));
      }
      Host.key(Host.FIRE);
      assertTrue(Host.waitField("roundResult", 0, 3000));
      assertLevelBoard();
      assertEquals(0, Host.get("roundScore"));
      Campaign.closeMessage();
   }

   @Test
   public void g_theMainMenuItemAsksThenLeavesTheGame() throws Exception {
      Campaign.pause();
      Host.key(Host.UP);
      Host.key(Host.UP);
      assertEquals(11, ((int[]) Host.get("itemCodes"))[Campaign.number("cursorPos")]);
      Host.key(Host.FIRE);
      Campaign.confirmYes();
      Campaign.reach(5);
      Campaign.menu(2);
   }
}
