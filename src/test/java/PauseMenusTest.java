import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 7 and 8 from the in-game menus: options and help from the stage map's menu 16 (state 17)
 * and from the pause menu 3 in play, each going back to the menu it was opened from.
 */
public class PauseMenusTest {
   static boolean waitTrue(String field) throws Exception {
      for (int i = 0; i < 250 && !(Boolean) Host.get(field); i++) {
         Thread.sleep(20);
      }
      return (Boolean) Host.get(field);
   }

   /** Options (item 52) from the open in-game menu: no language, the title band, music off at once. */
   static void options(int from) throws Exception {
      OptionsTest.choose(52);
      Campaign.menu(4);
      assertArrayEquals(new int[]{16, 103, 42}, (int[]) Host.get("itemCodes"));
      assertTrue((Boolean) Host.get("optionsFromGame"));
      Host.key(Host.FIRE);
      assertEquals(!(Boolean) Host.get("musicOn") ? Host.call("getString", 18) : Host.call("getString", 17), OptionsTest.label(16));
      Host.key(Host.RIGHT_SOFT);
      Campaign.menu(from);
   }

   /** Help (item 32), section 134, and back: help returns to its section menu over the same state. */
   static void help(int state) throws Exception {
      OptionsTest.choose(32);
      Campaign.menu(15);
      assertArrayEquals(new int[]{133, 134}, (int[]) Host.get("itemCodes"));
      OptionsTest.choose(134);
      Campaign.reach(20);
      Host.key(Host.RIGHT);
      assertEquals(1, Host.get("helpPage"));
      Host.key(Host.RIGHT_SOFT);
      Campaign.reach(state);
      Campaign.menu(15);
      Host.key(Host.RIGHT_SOFT);
   }

   @Test
   public void optionsAndHelpFromMenuSixteenAndPauseMenuThree() throws Exception {
      Host.start("GloftBLST");
      Campaign.reach(18);
      Campaign.menu(11);
      Host.key(Host.FIRE);
      Campaign.reach(3);
      Campaign.menu(1);
      Host.key(Host.UP);
      Host.key(Host.FIRE);
      Campaign.reach(4);
      Thread.sleep(300);
      Host.key(Host.FIRE);
      Campaign.reach(5);
      Campaign.menu(2);
      // Saved progress (stage 1), so that continue (item 49) opens the stage map, state 17.
      Host.set("bestStage", 1);
      Host.call("saveRecord", 3);
      OptionsTest.choose(30);
      Campaign.menu(7);
      OptionsTest.choose(49);
      Campaign.reach(17);
      assertTrue(waitTrue("slotInputReady"));
      // The stage map loops track 2; turning music off in its options stops it at once.
      assertEquals(2, Host.get("soundId"));
      assertTrue((Boolean) Host.get("musicLooping"));
      Host.key(Host.LEFT_SOFT);
      Campaign.menu(16);
      options(16);
      assertFalse((Boolean) Host.get("musicOn"));
      assertFalse((Boolean) Host.get("musicLooping"));
      help(17);
      Campaign.menu(16);

      // Back to the map and into the level: the pause button (bottom left) opens menu 3.
      Host.key(Host.RIGHT_SOFT);
      assertTrue(waitTrue("slotInputReady"));
      Host.key(Host.FIRE);
      Campaign.reach(8);
      for (int i = 0; i < 100 && Host.state() != 10; i++) {
         Host.key(Host.FIRE);
      }
      Campaign.reach(10);
      Host.tap(20, 345);
      Campaign.menu(3);
      options(3);
      assertTrue((Boolean) Host.get("musicOn"));
      help(10);
      Campaign.menu(3);
   }
}
