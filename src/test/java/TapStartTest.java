import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1 by taps: language, sound prompt, title and the main menu's rows, as TouchInput maps them. */
public class TapStartTest {
   static void reach(int state) throws Exception {
      assertTrue("state " + state + " not reached, now " + Host.state(), Host.waitState(state, 20000));
   }

   static void menu(int screen) throws Exception {
      assertTrue("screen " + screen + " not open, now " + Host.get("currentScreen2"), Host.waitScreen(screen, 5000));
   }

   @Test
   public void firstStartByTapsReachesTheMainMenuAndItsRowsAnswerTaps() throws Exception {
      Host.start("GloftBLST");
      reach(18);
      menu(11);
      // The third language row is chosen and kept.
      Host.tapRow(2);
      reach(3);
      assertEquals(2, Host.get("pageIndex"));
      menu(1);
      // The sound prompt's first row (item 2) turns the music on.
      Host.tapRow(0);
      reach(4);
      assertEquals(true, Host.get("musicOn"));
      // "Press a key": a tap anywhere answers it.
      Thread.sleep(300);
      Host.tap(500, 60);
      reach(5);
      menu(2);
      // A tap on the last row (quit, item 7) opens its confirm screen, which starts on "no"; a
      // tap on the right soft key's corner goes back, and quit again then "yes" quits.
      Host.tapRow(6);
      menu(9);
      assertEquals(1, Host.get("cursorPos"));
      Host.tap(600, 340);
      menu(2);
      Host.tapRow(6);
      menu(9);
      Host.tapRow(0);
      reach(14);
   }
}
