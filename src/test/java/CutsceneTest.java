import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 12: the stage screen (state 19) after a stage's last level with the stage's trophy, the
 * ending after the campaign's last level (states 28-29), the continue back to the main menu
 * (state 23), and the intro cutscene going on to the stage map (26-27).
 */
public class CutsceneTest {
   /** Waits until the cutscene's text shows (past its 60th frame), when it takes a key. */
   static void textShown() throws Exception {
      for (int t = 0; t < 500 && ((Number) Host.get("stateFrame")).intValue() <= 61; t++) {
         Thread.sleep(20);
      }
   }

   /** Waits until the stage screen takes a key (introTimer 30, after its trophy slide). */
   static void stageScreenReady() throws Exception {
      for (int t = 0; t < 500 && ((Number) Host.get("introTimer")).intValue() < 30; t++) {
         Thread.sleep(20);
      }
   }

   /** A stage's last level won (stats of the stage as given): loader 24, then state 12's tap. */
   static void winStage(int stage, int[] stats) throws Exception {
      Host.locked(() -> {
         Host.set("inMenu", false);
         Host.set("campaignMode", true);
         Host.set("tutorialKind", -1);
         Host.set("gameMode", 0);
         Host.set("currentStage", stage);
         Host.set("stageLevel", 7);
         Host.set("lastLevelOfStage", true);
         Host.set("statCounters", stats);
         Host.call("resetStack", 24);
      });
      assertTrue(Host.waitState(12, 3000));
      Thread.sleep(300);
      Host.tap(320, 180);
      assertTrue(Host.waitState(19, 2000));
   }

   @Test
   public void stagesEndOnTheStageScreenAndTheLastInTheEndingThenTheMenu() throws Exception {
      Host.startToMainMenu();
      // Stage 2 missed its trophy (counter 1 below 1): the screen shows no trophy and takes no key
      // before its wait, then the loader of state 13 completes the stage to the stage map.
      int[] missed = (int[]) Host.call("findTertiaryTrophy", 1);
      winStage(1, new int[8]);
      Thread.sleep(200);
      assertEquals(null, Host.get("introTrophy"));
      Host.key(Host.FIRE);
      assertEquals(19, Host.state());
      stageScreenReady();
      Host.key(Host.FIRE);
      assertTrue(Host.waitState(17, 5000));
      assertEquals(2, Host.get("currentStage"));
      assertEquals(0, missed[3]);

      // The campaign's last level (stage 8, step 8) won: stage 8's trophy slides in, earned.
      int[] trophy = (int[]) Host.call("findTertiaryTrophy", 7);
      assertEquals(0, trophy[3]);
      winStage(7, new int[8]);
      assertTrue(Host.waitField("introTrophy", trophy, 2000));
      stageScreenReady();
      assertEquals(1, trophy[3]);
      Host.key(Host.FIRE);
      assertTrue(Host.waitState(29, 5000));
      assertEquals(true, Host.get("finishedRound"));
      assertEquals(8, Host.get("bestStage"));
      // The ending takes no key before its text shows (frame 60).
      Host.key(Host.FIRE);
      assertEquals(29, Host.state());
      textShown();
      Host.key(Host.FIRE);
      assertTrue(Host.waitState(23, 2000));
      assertTrue(Host.waitState(5, 3000));
      assertTrue(Host.waitScreen(2, 2000));
      assertEquals(false, Host.get("returnFromEnding"));

      // The intro cutscene with no level to play (tutorialKind -1) goes on to the stage map, state 17.
      Host.locked(() -> {
         Host.set("inMenu", false);
         Host.call("resetStack", 26);
      });
      assertTrue(Host.waitState(27, 3000));
      textShown();
      Host.key(Host.FIRE);
      assertTrue(Host.waitState(17, 3000));
   }
}
