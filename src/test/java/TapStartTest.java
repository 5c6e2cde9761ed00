import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1 by taps: language, sound prompt, title and the main menu's rows, as TouchInput maps them. */
public class TapStartTest {
   @Test
   public void firstStartByTapsReachesTheMainMenuAndItsRowsAnswerTaps() throws Exception {
      Host.start("GloftBLST");
      Campaign.reach(18);
      Campaign.menu(11);
      // The third language row is chosen and kept.
      Host.tapRow(2);
      Campaign.reach(3);
      assertEquals(2, Host.get("languageIndex"));
      Campaign.menu(1);
      // The sound prompt's first row (item 2) turns the music on.
      Host.tapRow(0);
      Campaign.reach(4);
      assertEquals(true, Host.get("musicOn"));
      // "Press a key": a tap anywhere answers it.
      Thread.sleep(300);
      Host.tap(500, 60);
      Campaign.reach(5);
      Campaign.menu(2);
      // A tap on the last row (quit, item 7) opens its confirm screen, which starts on "no"; a
      // tap on the right soft key's corner goes back, and quit again then "yes" quits.
      Host.tapRow(6);
      Campaign.menu(9);
      assertEquals(1, Host.get("cursorPos"));
      Host.tap(600, 340);
      Campaign.menu(2);
      Host.tapRow(6);
      Campaign.menu(9);
      Host.tapRow(0);
      Campaign.reach(14);
   }
}
