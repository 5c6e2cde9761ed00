import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: help from the main menu, both sections, every page, paging with wrap-around, scrolling, back. */
public class HelpTest {
   /** Waits until help shows the page: its text, drawn under its title and icon, is the one of the same page. */
   static void page(int base, int page) throws Exception {
      String title = (String) Host.call("getString", 65536 + base + page);
      String first = null;
      for (int i = 0; i < 50; i++) {
         String[] lines = (String[]) Host.get("stringTable");
         first = lines == null ? null : lines[0];
         if (page == (Integer) Host.get("helpPage") && ("Help text of " + title + ".").equals(first)) {
            return;
         }
         Thread.sleep(20);
      }
      assertEquals("page " + page + " of section " + base, "Help text of " + title + ".", first);
   }

   @Test
   public void bothSectionsPageWithWrapScrollAndGoBackToTheMenu() throws Exception {
      Host.start("GloftBLST");
      Campaign.reach(18);
      Campaign.menu(11);
      Host.key(Host.FIRE);
      OptionsTest.soundPromptToMainMenu();
      OptionsTest.choose(32);
      Campaign.menu(15);
      assertArrayEquals(new int[]{133, 134, 10}, (int[]) Host.get("itemCodes"));

      OptionsTest.choose(133);
      Campaign.reach(20);
      assertEquals(17, Host.get("helpPageCount"));
      page(0, 0);
      // Page 1's ten lines show six at a time: down stops at the last four, up goes back.
      for (int i = 0; i < 6; i++) {
         Host.key(Host.DOWN);
      }
      assertEquals(4, Host.get("helpScroll"));
      Host.key(Host.UP);
      assertEquals(3, Host.get("helpScroll"));
      for (int p = 1; p < 17; p++) {
         Host.key(Host.RIGHT);
         page(0, p);
      }
      Host.key(Host.RIGHT);
      page(0, 0);
      assertEquals(0, Host.get("helpScroll"));
      Host.key(Host.LEFT);
      page(0, 16);
      Host.key(Host.RIGHT_SOFT);
      Campaign.reach(5);
      Campaign.menu(15);

      OptionsTest.choose(134);
      Campaign.reach(20);
      assertEquals(9, Host.get("helpPageCount"));
      page(17, 0);
      Host.key(Host.LEFT);
      page(17, 8);
      for (int p = 0; p < 9; p++) {
         Host.key(Host.RIGHT);
         page(17, p);
      }
      Host.key(Host.RIGHT_SOFT);
      Campaign.reach(5);
      Campaign.menu(15);
      Host.key(Host.RIGHT_SOFT);
      Campaign.menu(2);
   }
}
