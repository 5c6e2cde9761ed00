import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 12: the ending after the campaign's last level (states 28-29), the continue back to the main
 * menu (state 23), the intro cutscene going on to the stage map (26-27), and the credits (19).
 */
public class CutsceneTest {
   /** Waits until the cutscene's text shows (past its 60th frame), when it takes a key. */
   static void textShown() throws Exception {
      for (int t = 0; t < 500 && ((Number) Host.get("stateFrame")).intValue() <= 61; t++) {
         Thread.sleep(20);
      }
   }

   @Test
   public void theLastLevelEndsInTheEndingThenTheMenuAndTheCreditsScrollAndReturn() throws Exception {
      Host.startToMainMenu();
      // The campaign's last level (stage 8, step 8) won: the loader of state 24, then state 12
      // completes it on a tap.
      Host.locked(() -> {
         Host.set("inMenu", false);
         Host.set("crcValid", true);
         Host.set("lastAngle", -1);
         Host.set("gameMode", 0);
         Host.set("bossY", 7);
         Host.set("bossX", 7);
         Host.call("resetStack", 24);
      });
      assertTrue(Host.waitState(12, 3000));
      Thread.sleep(300);
      Host.tap(320, 180);
      assertTrue(Host.waitState(29, 3000));
      assertEquals(true, Host.get("finishedRound"));
      assertEquals(8, Host.get("bossHpLeft"));
      // The ending takes no key before its text shows (frame 60).
      Host.key(Host.FIRE);
      assertEquals(29, Host.state());
      textShown();
      Host.key(Host.FIRE);
      assertTrue(Host.waitState(23, 2000));
      assertTrue(Host.waitState(5, 3000));
      assertTrue(Host.waitScreen(2, 2000));
      assertEquals(false, Host.get("returnFromGameOver"));

      // The intro cutscene with no level to play (lastAngle -1) goes on to the stage map, state 17.
      Host.locked(() -> {
         Host.set("inMenu", false);
         Host.call("resetStack", 26);
      });
      assertTrue(Host.waitState(27, 3000));
      textShown();
      Host.key(Host.FIRE);
      assertTrue(Host.waitState(17, 3000));

      // Nothing in the game starts the credits of state 19; started here, they scroll, faster
      // while a key is held, and fire returns to the main menu.
      Host.locked(() -> {
         Host.set("inMenu", false);
         Host.call("resetStack", 19);
      });
      assertTrue(Host.waitState(19, 2000));
      Thread.sleep(200);
      assertTrue(((String) Host.get("creditsText")).startsWith("Credits"));
      assertEquals(3, Host.get("difficulty3"));
      Host.display().keyPressed(Host.UP);
      Thread.sleep(200);
      assertEquals(5, Host.get("difficulty3"));
      Host.display().keyReleased(Host.UP);
      Thread.sleep(200);
      Host.key(Host.FIRE);
      assertTrue(Host.waitState(5, 2000));
      assertTrue(Host.waitScreen(2, 2000));
   }
}
