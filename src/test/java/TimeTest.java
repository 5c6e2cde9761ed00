import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The time limits of the campaign: the boss level (level 8 of a world) is won by lasting its time,
 * which opens the next world on the stage map; a clearing level (mode 4) is lost when its time
 * runs out, and the retry prompt's "no" ends the game. The clock is advanced to a second before
 * the limit instead of waiting it out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimeTest {
   @BeforeClass
   public static void toTheStageMap() throws Exception {
      Host.startToMainMenu();
      Campaign.newGameToStageMap();
   }

   static void playStep(int step) throws Exception {
      // The step a saved game would continue at: the stage map enters the highest world at it.
      Host.set("bestStep", step);
      Campaign.fireUntil(8);
      Campaign.fireUntil(10);
      Campaign.closeMessage();
      assertEquals(step, Host.get("stageLevel"));
   }

   @Test
   public void a_lastingTheBossTimeWinsAndOpensTheNextWorld() throws Exception {
      playStep(7);
      assertEquals(true, Host.get("lastLevelOfStage"));
      int limit = Campaign.number("levelTimeLimit");
      // 9 units of 150 ticks.
      assertEquals(1350, limit);
      Host.set("playTicks", limit - 30);
      assertTrue("no win", Host.waitField("roundResult", 1, 5000));
      assertTrue(Campaign.number("playTicks") >= limit);
      // The boss result message waits for a key before the level-complete screen.
      for (int i = 0; i < 40 && Host.state() != 12; i++) {
         if ((Boolean) Host.get("messageShown")) {
            Host.key(Host.FIRE);
         }
         Thread.sleep(250);
      }
      Campaign.reach(12);
      // The world's stage screen (state 19) takes a key once its wait is over.
      for (int i = 0; i < 40 && (Host.state() == 12 || Host.state() == 19); i++) {
         Host.key(Host.FIRE);
         Thread.sleep(200);
      }
      Campaign.reach(17);
      assertEquals(1, Host.get("bestStage"));
      assertEquals(1, Host.get("currentStage"));
      assertEquals(0, Host.get("stageLevel"));
      // The boss trophy of world 1 is earned.
      assertEquals(1, ((int[]) Host.call("findSecondaryTrophy", 0))[3]);
   }

   @Test
   public void b_aClearingLevelIsLostWhenItsTimeRunsOut() throws Exception {
      Thread.sleep(1500);
      playStep(4);
      assertEquals(1, Host.get("currentStage"));
      assertEquals(4, Host.get("gameMode"));
      assertTrue(Campaign.number("clearGoalCount") > 0);
      Host.set("playTicks", Campaign.number("levelTimeLimit") - 30);
      assertTrue("no loss", Host.waitField("roundResult", 2, 5000));
      // The retry prompt's "no" leaves the game for the main menu.
      Campaign.menu(12);
      Host.key(Host.DOWN);
      Host.key(Host.FIRE);
      Campaign.reach(5);
      Campaign.menu(2);
   }
}
