/*
 * Starts the advert MIDlet, checks the advert is current, presses the right soft key, then expects
 * the MIDlet replaced and the game's needsRedraw flag still false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 2: leaving from the advert goes through destroyOriginApp and ends the MIDlet, the game never started. */
public class AdvertLeaveTest {
   @Test
   public void leavingFromTheAdvertDestroysTheMidlet() throws Exception {
      Host.start("ExtendTorpedoMidlet");
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      Thread.sleep(500);
      assertEquals("AdvertTorpedoLi", Host.current().getClass().getName());
      Host.key(Host.RIGHT_SOFT);
      // Polls up to 100 times at 50 ms, about five seconds, until the bridge reports another
      // MIDlet.
      for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
         Thread.sleep(50);
      }
      assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
      assertFalse((Boolean) Host.get("needsRedraw"));
   }
}
