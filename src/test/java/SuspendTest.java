import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6's hideNotify/showNotify and portrait parts: the game paused while hidden or narrow, and back where it was. */
public class SuspendTest {
   static void reach(int state) throws Exception {
      assertTrue("state " + state + " not reached, now " + Host.state(), Host.waitState(state, 20000));
   }

   /** The main menu, with the cursor on its third row; started once for both tests. */
   static synchronized void mainMenu() throws Exception {
      if (Host.game == null) {
         Host.start("GloftBLST");
         reach(18);
         Host.key(Host.FIRE);
         reach(3);
         Host.key(Host.FIRE);
         reach(4);
         Thread.sleep(300);
         Host.key(Host.FIRE);
         reach(5);
         assertTrue(Host.waitScreen(2, 5000));
         Host.key(Host.DOWN);
         Host.key(Host.DOWN);
      }
      assertEquals(2, Host.get("cursorPos"));
   }

   static int frames() throws Exception {
      return ((Number) Host.get("mainMenuFrames")).intValue();
   }

   static Field sound(String name) throws Exception {
      Field f = Class.forName("SoundManager", true, Host.game.getClassLoader()).getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   static void waitShown(Displayable canvas, boolean shown) throws Exception {
      for (int i = 0; i < 100 && canvas.isShown() != shown; i++) {
         Thread.sleep(20);
      }
      assertEquals(shown, canvas.isShown());
   }

   @Test
   public void hidingPausesTheGameAndShowingItResumesWhereItWas() throws Exception {
      mainMenu();
      Displayable canvas = Host.current();
      // A sound is playing (the machine may have no audio device to play one for real).
      sound("busy").setBoolean(null, true);
      Host.display().setCurrent(new Form("A call"));
      waitShown(canvas, false);
      MIDletBridge.getMIDletAccess().pauseApp();
      assertTrue((Boolean) Host.get("pendingResume"));
      assertTrue((Boolean) Host.get("soundQueued"));
      assertFalse(sound("busy").getBoolean(null));
      int hidden = frames();
      Thread.sleep(300);
      assertEquals(hidden, frames());

      int resumes = ((Number) Host.get("resumeCount")).intValue();
      MIDletBridge.getMIDletAccess().startApp();
      Host.display().setCurrent(canvas);
      waitShown(canvas, true);
      Thread.sleep(300);
      assertFalse((Boolean) Host.get("pendingResume"));
      assertEquals(resumes + 1, Host.get("resumeCount"));
      // The main menu's resume asks the paused sound to play again.
      assertFalse((Boolean) Host.get("soundQueued"));
      assertTrue(frames() > hidden);
      assertEquals(5, Host.state());
      assertTrue(Host.waitScreen(2, 1000));
      assertEquals(2, Host.get("cursorPos"));
   }

   @Test
   public void aNarrowScreenShowsThePortraitWarningUntilItIsWideAgain() throws Exception {
      mainMenu();
      Host.resize(360, 640);
      reach(30);
      assertEquals(5, Host.get("stateBeforePortrait"));
      // The warning is drawn over the splash (which the main menu had let go); the menu's frames
      // are held.
      for (int i = 0; i < 100 && Host.get("splashImage") == null; i++) {
         Thread.sleep(20);
      }
      assertTrue(Host.get("splashImage") != null);
      int narrow = frames();
      Thread.sleep(300);
      assertEquals(narrow, frames());

      Host.resize(640, 360);
      reach(5);
      assertEquals(-1, Host.get("stateBeforePortrait"));
      Thread.sleep(300);
      assertTrue(frames() > narrow);
      assertTrue(Host.waitScreen(2, 1000));
      assertEquals(2, Host.get("cursorPos"));
   }
}
