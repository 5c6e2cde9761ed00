/*
 * Starts the advert MIDlet, pauses and restarts it through the MIDlet access, checks the advert is
 * still current, then taps the screen centre and expects the game instance to reach state 18.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 2: paused and resumed on the advert, a tap on it still hands over to the game. */
public class AdvertResumeTest {
   @Test
   public void pausedAndResumedOnTheAdvertATapStillStartsTheGame() throws Exception {
      Host.start("ExtendTorpedoMidlet");
      Thread.sleep(500);
      assertEquals("AdvertTorpedoLi", Host.current().getClass().getName());
      MIDletBridge.getMIDletAccess().pauseApp();
      MIDletBridge.getMIDletAccess().startApp();
      Thread.sleep(300);
      assertEquals("AdvertTorpedoLi", Host.current().getClass().getName());
      Host.tap(320, 180);
      // Polls up to 100 times at 50 ms, about five seconds, until the game instance is current.
      for (int i = 0; i < 100 && Host.current() != Host.get("instance"); i++) {
         Thread.sleep(50);
      }
      assertSame(Host.get("instance"), Host.current());
      assertTrue(Host.waitState(18, 20000));
   }
}
