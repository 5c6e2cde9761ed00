import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1 and 14: the first start through logo, loading, language and sound prompt to the main menu, and quit. */
public class StartTest {
   @Test
   public void firstStartReachesTheMainMenuAndQuitDestroysTheMidlet() throws Exception {
      Host.start("GloftBLST");
      MIDlet game = MIDletBridge.getCurrentMIDlet();
      Campaign.reach(1);
      Campaign.reach(2);
      Campaign.reach(18);
      Campaign.menu(11);
      Host.key(Host.FIRE);
      OptionsTest.soundPromptToMainMenu();
      // Up from the first item wraps to the last, quit (item 7); its confirm screen opens on "no".
      Host.key(Host.UP);
      assertEquals(6, Host.get("cursorPos"));
      Host.key(Host.FIRE);
      Campaign.confirmQuit(game);
   }
}
