import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the options of the main menu (screen 4), each change at once, and record 0 kept over a restart. */
public class OptionsTest {
   /** Moves the cursor down to the item and chooses it. */
   static void choose(int item) throws Exception {
      int[] items = (int[]) Host.get("itemCodes");
      for (int i = 0; i < items.length && items[(Integer) Host.get("cursorPos")] != item; i++) {
         Host.key(Host.DOWN);
      }
      assertEquals(item, items[(Integer) Host.get("cursorPos")]);
      Host.key(Host.FIRE);
   }

   static String label(int item) throws Exception {
      return (String) Host.call("getMenuLabel", item);
   }

   static String text(int id) throws Exception {
      return (String) Host.call("getString", id);
   }

   /** From the sound prompt (screen 1, music no) through the title to the main menu. */
   static void soundPromptToMainMenu() throws Exception {
      Campaign.reach(3);
      Campaign.menu(1);
      Host.key(Host.FIRE);
      Campaign.reach(4);
      Thread.sleep(300);
      Host.key(Host.FIRE);
      Campaign.reach(5);
      Campaign.menu(2);
   }

   static void quit() throws Exception {
      choose(7);
      Campaign.confirmYes();
      Campaign.reach(14);
   }

   @Test
   public void optionsChangeAtOnceAndRecordZeroSurvivesARestart() throws Exception {
      Host.start("GloftBLST");
      // Leaving at the first language menu saves record 0 with no language (-1): it is asked again.
      Campaign.reach(18);
      Campaign.menu(11);
      Host.key(Host.RIGHT_SOFT);
      Campaign.reach(14);
      Host.restart();
      Campaign.reach(18);
      Campaign.menu(11);
      Host.key(Host.FIRE);
      soundPromptToMainMenu();

      choose(52);
      Campaign.menu(4);
      assertArrayEquals(new int[]{16, 103, 42, 56}, (int[]) Host.get("itemCodes"));
      assertEquals(text(18), label(16));
      assertEquals(text(103), label(103));
      assertEquals(text(44), label(42));
      Host.key(Host.FIRE);
      assertTrue((Boolean) Host.get("musicOn"));
      assertEquals(text(17), label(16));
      choose(103);
      assertFalse((Boolean) Host.get("soundEnabled"));
      assertEquals(text(104), label(103));
      choose(42);
      assertTrue((Boolean) Host.get("hintsEnabled"));
      assertEquals(text(43), label(42));
      choose(56);
      Campaign.menu(11);
      choose(458755);
      Campaign.menu(2);
      assertEquals(2, Host.get("languageIndex"));
      // The strings were read again from language 2's pages: the last block loadPageStrings reads
      // (group 44) ends where entry 0 + 2 ends.
      int[] group = ((int[][]) Host.get("resourceIndex"))[44];
      assertEquals(group[4] + group[5], Host.get("dataCursor"));

      quit();
      Host.restart();
      // The saved language is applied without the language menu; music is asked again.
      while (Host.state() != 3) {
         assertFalse("language menu shown again", Host.state() == 18 && (Integer) Host.get("menuScreen") == 11 && (Boolean) Host.get("inMenu"));
         Thread.sleep(10);
      }
      assertEquals(2, Host.get("languageIndex"));
      soundPromptToMainMenu();
      choose(52);
      Campaign.menu(4);
      assertEquals(text(18), label(16));
      assertEquals(text(104), label(103));
      assertEquals(text(43), label(42));
   }
}
