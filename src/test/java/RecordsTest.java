import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 10: the records screen (main menu item 53, state 22) pages through the 44 trophies, and a
 * trophy a game mode awards is saved with the records (record 4) and shows as earned there.
 */
public class RecordsTest {
   static int[] trophy(int i) throws Exception {
      return ((int[][]) Host.get("trophyTable"))[i];
   }

   static String text(int id) throws Exception {
      return (String) Host.call("getString", id);
   }

   static int spriteId(int slot) throws Exception {
      return ((int[]) Host.get("spriteIds"))[slot];
   }

   /** Waits until the records screen shows entry i, its slide over. */
   static void showing(int i) throws Exception {
      for (int t = 0; t < 100 && (((Number) Host.get("selectedTrophy")).intValue() != i
            || ((Number) Host.get("slideTimer")).intValue() != 0); t++) {
         Thread.sleep(20);
      }
      assertEquals(i, Host.get("selectedTrophy"));
      assertEquals(0, Host.get("slideTimer"));
      assertEquals((i + 1) + "/44", Host.get("trophyCounterText"));
      assertNotNull("the entry's picture", Host.get("trophyPreview"));
   }

   @Test
   public void recordsPageThroughTheTrophiesAndShowOneAModeAwards() throws Exception {
      Host.startToMainMenu();
      Host.key(Host.DOWN);
      Host.key(Host.DOWN);
      Host.key(Host.FIRE);
      assertTrue(Host.waitState(22, 2000));
      showing(0);
      assertEquals(text(131080), Host.get("trophyGroupTitle"));
      assertEquals(true, Host.get("trophyLocked"));
      assertEquals(text(77), Host.get("trophyText"));
      // Right by key, left by the arrow under the picture, and left from the first wraps to the last.
      Host.key(Host.RIGHT);
      showing(1);
      Host.tap(240, 345);
      showing(0);
      Host.key(Host.LEFT);
      showing(43);
      // An unearned entry of kind 2 or more tells how to earn it: the string before its own.
      assertEquals(text(141), Host.get("trophyGroupTitle"));
      assertEquals(text(spriteId(43) - 1), Host.get("trophyText"));
      Host.tap(400, 345);
      showing(0);
      // Back leaves for the main menu with the cursor on item 53.
      Host.key(Host.RIGHT_SOFT);
      assertTrue(Host.waitState(5, 2000));
      assertTrue(Host.waitScreen(2, 2000));
      assertEquals(2, Host.get("cursorPos"));

      // Winning the seventh level of mode 0 (stageLevel 6 when it loaded) awards the kind-3 trophy,
      // entry 40. After a won level the loader of state 24 leads to state 12, which completes the
      // level on a key or a tap.
      int[] entry = trophy(40);
      assertEquals(0, entry[3]);
      Host.locked(() -> {
         Host.set("inMenu", false);
         Host.set("campaignMode", false);
         Host.set("tutorialKind", -1);
         Host.set("gameMode", 0);
         Host.set("stageLevel", 6);
         Host.set("levelTrophy", entry);
         Host.call("resetStack", 24);
      });
      assertTrue(Host.waitState(12, 3000));
      Thread.sleep(300);
      Host.tap(320, 180);
      assertTrue(Host.waitState(8, 2000));
      assertEquals(1, entry[3]);
      assertEquals(40, Host.get("lastTrophyIndex"));
      // Saved with the records: cleared in memory, record 4 brings it back.
      Host.locked(() -> {
         Host.call("clearTrophyStates");
         assertEquals(true, Host.call("loadRecord", 4));
      });
      assertEquals(1, entry[3]);
      assertEquals(0, trophy(41)[3]);
      // Puzzle mode awards its trophy (kind 6, entry 43) on reaching the tenth puzzle, and saves it.
      Host.locked(() -> {
         Host.set("gameMode", 3);
         Host.set("levelTrophy", null);
         Host.set("currentPage", 8);
         Host.set("unlockedPages", 9);
         Host.call("resetStack", 24);
      });
      assertTrue(Host.waitState(12, 3000));
      Thread.sleep(300);
      Host.tap(320, 180);
      assertTrue(Host.waitState(8, 2000));
      assertEquals(9, Host.get("currentPage"));
      assertEquals(1, trophy(43)[3]);
      Host.locked(() -> {
         Host.call("clearTrophyStates");
         Host.call("loadRecord", 4);
      });
      assertEquals(1, trophy(43)[3]);
      assertEquals(1, entry[3]);

      // The records now show it earned, with its own text.
      Host.locked(() -> {
         Host.set("inMenu", false);
         Host.call("resetStack", 5);
      });
      assertTrue(Host.waitScreen(2, 2000));
      Host.key(Host.DOWN);
      Host.key(Host.DOWN);
      Host.key(Host.FIRE);
      assertTrue(Host.waitState(22, 2000));
      showing(0);
      for (int i = 43; i >= 40; i--) {
         Host.key(Host.LEFT);
         showing(i);
      }
      assertEquals(false, Host.get("trophyLocked"));
      assertEquals(text(spriteId(40)), Host.get("trophyText"));
      Host.key(Host.RIGHT_SOFT);
      assertTrue(Host.waitState(5, 2000));
   }
}
