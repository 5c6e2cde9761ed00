import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 5: the modes menu (main menu item 8, screen 5): which modes are open, the hint line of an
 * open and of a locked mode, a locked mode refused, the random mode (item 41), and the unlock
 * rules of the story, kept in the record store over a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModeMenuTest {
   @BeforeClass
   public static void start() throws Exception {
      Host.start("GloftBLST");
      Modes.toMainMenu();
   }

   static String hint() throws Exception {
      int code = ((int[]) Host.get("hintCodes"))[Campaign.number("cursorPos")];
      return (String) Host.call("getHintText", code);
   }

   static String string(int id) throws Exception {
      return (String) Host.call("getString", id);
   }

   static int unlockedModes() throws Exception {
      return Campaign.number("unlockedModes") & 0xffff;
   }

   @Test
   public void a_firstRunOpensModes0And2And3AndALockedModeIsRefusedWithItsHint() throws Exception {
      assertEquals(0x0d, unlockedModes());
      Modes.openModes();
      assertEquals(string(524288), hint());
      // Item 22 (mode 1) is locked: its hint is the locked text and choosing it keeps the menu.
      Modes.cursorTo(22);
      assertEquals(string(524297), hint());
      Host.key(Host.FIRE);
      Thread.sleep(300);
      Campaign.menu(5);
      assertEquals(5, Host.state());
      assertEquals(22, ((int[]) Host.get("itemCodes"))[Campaign.number("cursorPos")]);
      assertEquals(0, Campaign.number("gameMode"));
      // The two last modes have locked texts of their own.
      Modes.cursorTo(28);
      assertEquals(string(128), hint());
      Modes.cursorTo(29);
      assertEquals(string(129), hint());
      Modes.cursorTo(23);
      assertEquals(string(524291), hint());
      Host.key(Host.FIRE);
      Campaign.menu(6);
      assertEquals(2, Campaign.number("gameMode"));
      Host.key(Host.RIGHT_SOFT);
      Campaign.menu(5);
   }

   @Test
   public void b_randomModePicksAnOpenMode() throws Exception {
      // No screen lists item 41, so its command is sent as a menu would; with mode 5 the only
      // open one, the draw can only end there.
      Host.set("unlockedModes", (short) 0x20);
      Host.call("executeCommand", 41, 0);
      Campaign.menu(6);
      assertEquals(5, Campaign.number("gameMode"));
      Host.set("unlockedModes", (short) 0x0d);
      Host.key(Host.RIGHT_SOFT);
      Campaign.menu(5);
      Host.key(Host.RIGHT_SOFT);
      Campaign.menu(2);
   }

   /**
    * From a free round's pause menu, restarts the round as the story's world and step (the same
    * restart that runs the story's script for them).
    */
   static void storyStep(int world, int step) throws Exception {
      beginPlay();
      Host.tap(20, 345);
      Campaign.menu(3);
      Host.set("campaignMode", true);
      Host.set("currentStage", world);
      Host.set("stageLevel", step);
      Modes.cursorTo(19);
      Host.key(Host.FIRE);
      Campaign.confirmYes();
      beginPlay();
   }

   /** The story's message for the stage waits for a key before play begins. */
   static void beginPlay() throws Exception {
      long end = System.currentTimeMillis() + 10000;
      while (Campaign.number("introTick") < 37) {
         assertTrue("play has not begun", System.currentTimeMillis() < end);
         Host.key(Host.FIRE);
      }
   }

   @Test
   public void c_storyWinsOpenTheirModeAndTheStoryEndTheLastTwoKeptOverARestart() throws Exception {
      Modes.play(21);
      // World 0, step 5 is mode 5: a win there opens it.
      storyStep(0, 5);
      assertEquals(5, Campaign.number("gameMode"));
      assertEquals(0x0d, unlockedModes());
      Host.set("roundScore", Campaign.number("levelScoreGoal"));
      Modes.pressUntil(12);
      assertEquals(0x2d, unlockedModes());
      // The final boss, with the other stages' modes open too: the end of a stage opens mode 7
      // once modes 0-6 are all open, and the end of the story opens mode 8.
      Host.key(Host.FIRE);
      Modes.reach(8, 5000);
      Modes.pressUntil(10);
      Host.set("unlockedModes", (short) 0x7f);
      storyStep(7, 7);
      Host.set("playTicks", Campaign.number("levelTimeLimit") - 2);
      Modes.pressUntil(12);
      // The stage screen (state 19) takes a key once its wait is over.
      for (int i = 0; i < 40 && (Host.state() == 12 || Host.state() == 19); i++) {
         Host.key(Host.FIRE);
         Thread.sleep(200);
      }
      // The story's ending (states 28, 29) follows, and goes on by key to the main menu.
      long end = System.currentTimeMillis() + 20000;
      while (Host.state() != 28 && Host.state() != 29 && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      assertEquals(0x1ff, unlockedModes());
      while (Host.state() != 5 && System.currentTimeMillis() < end) {
         if (Host.state() == 28 || Host.state() == 29) {
            Host.key(Host.FIRE);
         }
         Thread.sleep(200);
      }
      // Quit and start again: the opened modes come back from the record store.
      Modes.toMainMenu();
      Modes.cursorTo(7);
      Host.key(Host.FIRE);
      Campaign.confirmYes();
      Modes.reach(14, 5000);
      Host.restart();
      Modes.toMainMenu();
      assertEquals(0x1ff, unlockedModes());
      Modes.openModes();
      Modes.cursorTo(29);
      assertEquals(string(524296), hint());
      Host.key(Host.FIRE);
      Campaign.menu(6);
      assertEquals(8, Campaign.number("gameMode"));
   }
}
