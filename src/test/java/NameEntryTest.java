import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 11: a new game (Play, a slot) asks for the player's name in state 15: letters are tapped on
 * the grid, the left key deletes, fire confirms; the name is saved in record 1 and the story's
 * first cutscene follows.
 */
public class NameEntryTest {
   /** Waits until the cutscene's text shows (past its 60th frame), when it takes a key. */
   static void textShown() throws Exception {
      for (int t = 0; t < 500 && ((Number) Host.get("stateFrame")).intValue() <= 61; t++) {
         Thread.sleep(20);
      }
   }

   /** Taps the letter of the 9-wide grid (a = 0 ... z = 25). */
   static void letter(int index) throws Exception {
      Host.tap(13 + index % 9 * 40 + 20, 126 + index / 9 * 50 + 25);
      Thread.sleep(100);
   }

   static void committed() throws Exception {
      for (int t = 0; t < 100 && ((Number) Host.get("pendingLetterTicks")).intValue() != 0; t++) {
         Thread.sleep(20);
      }
   }

   /** From the slot menu (screen 6), the first slot starts a new game with the name entry. */
   static void firstSlot() throws Exception {
      assertTrue(Host.waitScreen(6, 2000));
      Host.key(Host.FIRE);
      assertTrue(Host.waitState(15, 2000));
      assertEquals("", Host.get("playerName"));
   }

   @Test
   public void aNewGameTakesTheNameByTapsAndKeysSavesItAndPlaysTheFirstCutscene() throws Exception {
      Host.startToMainMenu();
      Host.key(Host.FIRE);
      firstSlot();
      // Back with no name gives up, back to the menus at the slot choice.
      Host.key(Host.RIGHT_SOFT);
      assertTrue(Host.waitState(5, 2000));
      firstSlot();
      letter(1);
      letter(14);
      letter(1);
      assertEquals("bob", Host.get("infoText"));
      committed();
      assertEquals("bob", Host.get("playerName"));
      Host.key(Host.LEFT);
      assertEquals("bo", Host.get("playerName"));
      letter(1);
      // Fire takes the pending letter with it.
      Host.key(Host.FIRE);
      assertTrue(Host.waitState(5, 2000));
      assertTrue(Host.waitScreen(10, 2000));
      assertEquals("bob", Host.get("playerName"));
      Host.locked(() -> {
         Host.set("playerName", "");
         Host.call("loadName");
      });
      assertEquals("saved in record 1", "bob", Host.get("playerName"));
      // "Play the tutorial first?" yes: the cutscene of states 26-27, then the tutorial level loads.
      assertEquals(0, Host.get("cursorPos"));
      Host.key(Host.FIRE);
      assertTrue(Host.waitState(27, 3000));
      textShown();
      Host.key(Host.FIRE);
      assertTrue(Host.waitState(8, 2000));
      assertEquals(0, Host.get("tutorialKind"));
   }
}
