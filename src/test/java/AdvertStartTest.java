import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 2: ExtendTorpedoMidlet shows the advert first; a tap on it hands over through startOriginApp to the usual start. */
public class AdvertStartTest {
   static void reach(int state) throws Exception {
      assertTrue("state " + state + " not reached, now " + Host.state(), Host.waitState(state, 20000));
   }

   @Test
   public void theAdvertShowsFirstAndATapStartsTheGameToTheMainMenu() throws Exception {
      Host.start("ExtendTorpedoMidlet");
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      Thread.sleep(500);
      assertEquals("AdvertTorpedoLi", Host.current().getClass().getName());
      // The game has not started behind it.
      assertFalse((Boolean) Host.get("needsRedraw"));
      Host.tap(320, 180);
      reach(18);
      assertSame(Host.get("instance"), Host.current());
      Host.key(Host.FIRE);
      reach(3);
      Host.key(Host.FIRE);
      reach(4);
      Thread.sleep(300);
      Host.key(Host.FIRE);
      reach(5);
      assertTrue(Host.waitScreen(2, 5000));
   }
}
