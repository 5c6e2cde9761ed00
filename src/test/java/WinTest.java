import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4's win: world 1, level 1 played by taps until the score reaches the target; the level
 * ends, its result is saved (record 3: the level reached and the total score) and level 2 loads.
 */
public class WinTest {
   @Test
   public void reachingTheScoreTargetWinsSavesAndLoadsTheNextLevel() throws Exception {
      Host.startToMainMenu();
      Campaign.newGameToStageMap();
      Campaign.fireUntil(10);
      Campaign.closeMessage();
      int target = Campaign.number("levelScoreGoal");
      // Five clears score by the rules; then, so that no random push run ends the round first, the
      // score is set one short of the target and the next clear must reach it.
      for (int i = 0; i < 5; i++) {
         Modes.clearGroup(10000);
      }
      assertTrue(Campaign.number("roundScore") >= 5 * 30);
      Host.set("roundScore", target - 1);
      Modes.clearGroup(10000);
      assertTrue("not won", Host.waitField("roundResult", 1, 3000));
      int score = Campaign.number("roundScore");
      assertTrue(score >= target);
      // The win ending, then the level-complete screen waits for a key.
      Campaign.reach(24);
      Campaign.reach(12);
      Host.key(Host.FIRE);
      Campaign.reach(8);
      assertEquals(0, Host.get("currentStage"));
      assertEquals(1, Host.get("stageLevel"));
      assertTrue(Host.waitField("loadingStep", 8, 5000));
      assertEquals(1, Host.get("gameMode"));
      // What the record store holds: level 2 of world 1 reached, and the total score.
      Host.set("bestStep", 0);
      Host.set("cumulativeScore", 0);
      assertEquals(true, Host.call("loadRecord", 3));
      assertEquals(1, Host.get("bestStep"));
      assertEquals(score, Host.get("cumulativeScore"));
   }
}
