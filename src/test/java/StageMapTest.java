import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The stage map (state 17) of a saved game with worlds 1-3 open: left/right keys move one world
 * within the open ones, a tap selects the tapped world, a second tap or fire enters it.
 */
public class StageMapTest {
   static void slot(int world) throws Exception {
      assertTrue("world " + world + ", now " + Host.get("selectedStage"), Host.waitField("selectedStage", world, 2000));
   }

   @Test
   public void keysMoveBetweenTheOpenWorldsAndTapsPickOne() throws Exception {
      Host.startToMainMenu();
      Host.set("bestStage", 2);
      Host.call("saveRecord", 3);
      OptionsTest.choose(30);
      Campaign.menu(7);
      OptionsTest.choose(49);
      Campaign.reach(17);
      assertTrue(Host.waitField("slotInputReady", true, 5000));
      slot(2);
      Host.key(Host.RIGHT);
      slot(2);
      Host.key(Host.LEFT);
      slot(1);
      Host.key(Host.LEFT);
      slot(0);
      Host.key(Host.LEFT);
      slot(0);
      Host.key(Host.RIGHT);
      slot(1);
      // The third world's box (its offset -108, 4 and size 43 x 42 from the centre), then the first's.
      Host.tap(320 - 108 + 21, 180 + 4 + 21);
      slot(2);
      Host.tap(320 - 116 + 21, 180 - 91 + 25);
      slot(0);
      Host.tap(320 - 116 + 21, 180 - 91 + 25);
      Campaign.reach(8);
      assertEquals(0, Host.get("selectedStage"));
   }
}
