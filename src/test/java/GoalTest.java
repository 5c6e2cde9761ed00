import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 4's level objective: world 1, level 1 (res/levels/world-a.txt step 0, a push level) has the
 * objective "remove 1 group of 4 or more" with 9 s on easy. Its text shows after the text delay,
 * the time runs once the text is closed, a matching clear meets it and the won level earns its
 * trophy; waiting fails it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GoalTest {
   @BeforeClass
   public static void toTheFirstLevel() throws Exception {
      Host.startToMainMenu();
      Campaign.newGameToStageMap();
      Campaign.fireUntil(8);
      Campaign.fireUntil(10);
      Campaign.closeMessage(false);
   }

   /** Waits for the objective's text to hold play, checks it and closes it. */
   static void objectiveShown() throws Exception {
      assertTrue("objective text not shown", Host.waitField("messageShown", true, 10000));
      assertEquals("Remove 1 group of 4 or more: 9 sec", Host.call("buildChoiceLabel", false));
      Campaign.closeMessage(false);
      assertTrue(Host.waitField("goalDelay", 0, 2000));
   }

   @Test
   public void a_theObjectiveFailsWhenItsTimeRunsOut() throws Exception {
      objectiveShown();
      assertTrue(Campaign.number("objectiveTime") > 0);
      assertTrue("time did not run out", Host.waitField("objectiveTime", 0, 12000));
      assertEquals(1, Campaign.number("objectiveCount"));
      assertFalse((Boolean) Host.get("choiceActive"));
      assertFalse(((boolean[]) Host.get("goalsReached"))[0]);
   }

   @Test
   public void b_aGroupOfFourMeetsTheObjective() throws Exception {
      // Restart the level from the pause menu.
      Campaign.pause();
      Host.key(Host.DOWN);
      Host.key(Host.DOWN);
      Host.key(Host.FIRE);
      Campaign.confirmYes();
      assertTrue(Host.waitField("inMenu", false, 1000));
      Campaign.closeMessage(false);
      objectiveShown();
      for (int tries = 0; tries < 20 && Campaign.number("objectiveCount") > 0; tries++) {
         Campaign.settle();
         int[] group = Campaign.largestGroup();
         if (group[2] >= 3) {
            Thread.sleep(300);
            Campaign.tapCell(group[0], group[1]);
         }
      }
      assertEquals(0, Campaign.number("objectiveCount"));
      assertTrue((Boolean) Host.get("choiceActive"));
      assertTrue(((boolean[]) Host.get("goalsReached"))[0]);
      // Skip ahead to the score target: the won level earns the objective's trophy.
      assertEquals(0, ((int[]) Host.get("levelTrophy"))[3]);
      Host.set("roundScore", Campaign.number("levelScoreGoal"));
      Campaign.reach(12);
      assertEquals(1, ((int[]) Host.get("levelTrophy"))[3]);
   }
}
