import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: main menu item 55 opens the scrolling text of state 7 (the credits text), and back returns. */
public class ScrollTextTest {
   static int scroll() throws Exception {
      return ((Number) Host.get("creditsScroll")).intValue();
   }

   @Test
   public void item55ScrollsTheCreditsFasterWhileAKeyIsHeldAndBackReturnsToTheMenu() throws Exception {
      Host.startToMainMenu();
      // Item 55 is the sixth of the main menu.
      for (int i = 0; i < 5; i++) {
         Host.key(Host.DOWN);
      }
      assertEquals(5, Host.get("cursorPos"));
      Host.key(Host.FIRE);
      assertTrue(Host.waitState(7, 2000));
      assertEquals(false, Host.get("inMenu"));
      assertTrue(((String) Host.get("creditsText")).startsWith("Credits"));
      int before = scroll();
      Thread.sleep(200);
      assertNotEquals("the text scrolls", before, scroll());
      assertEquals(3, Host.get("creditsScrollSpeed"));
      // While a key of the speed-up mask is held, 5 pixels a frame.
      Host.display().keyPressed(Host.DOWN);
      Thread.sleep(200);
      assertEquals(5, Host.get("creditsScrollSpeed"));
      Host.display().keyReleased(Host.DOWN);
      Thread.sleep(200);
      assertEquals(3, Host.get("creditsScrollSpeed"));
      // Past its last line the text starts again from the bottom of the window.
      Host.locked(() -> Host.set("creditsScroll", 100000));
      Thread.sleep(200);
      assertTrue(scroll() < 100);
      // Back (the right soft key, or its icon at the bottom right) leaves for the menu, on item 55.
      Host.tap(600, 340);
      assertTrue(Host.waitState(5, 2000));
      assertTrue(Host.waitScreen(2, 2000));
      assertEquals(5, Host.get("cursorPos"));
      // The right soft key leaves too.
      Host.key(Host.FIRE);
      assertTrue(Host.waitState(7, 2000));
      Host.key(Host.RIGHT_SOFT);
      assertTrue(Host.waitState(5, 2000));
   }
}
