import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Drives the campaign for the play tests: the first start to the main menu, a new game to the
 * first level, and the board as the player sees it (columns 1-8 and rows 1-13 of cells, each cell
 * 20 px with column 1 at x 258 and row 1 at y 60).
 */
final class Campaign {
   static void reach(int state) throws Exception {
      assertTrue("state " + state + " not reached, now " + Host.state(), Host.waitState(state, 20000));
   }

   static void menu(int screen) throws Exception {
      assertTrue("screen " + screen + " not open, now " + Host.get("menuScreen"), Host.waitScreen(screen, 5000));
   }

   /** Answers yes on the confirm screen (9), which opens on "no". */
   static void confirmYes() throws Exception {
      menu(9);
      Host.key(Host.UP);
      Host.key(Host.FIRE);
   }

   /** Answers yes to quit, then waits until the ended MIDlet (state 14) is destroyed and replaced. */
   static void confirmQuit(MIDlet game) throws Exception {
      confirmYes();
      reach(14);
      for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == game; i++) {
         Thread.sleep(50);
      }
      assertNotSame(game, MIDletBridge.getCurrentMIDlet());
   }

   /** Opens the pause menu (screen 3) by a tap on the bottom-left corner. */
   static void pause() throws Exception {
      // A tap within 280 ms of the last one is read at the last one's place.
      Thread.sleep(300);
      Host.tap(20, 345);
      menu(3);
   }

   static int number(String field) throws Exception {
      return ((Number) Host.get(field)).intValue();
   }

   /** Presses fire until the state is reached (prompts that wait for a key, or a frame count). */
   static void fireUntil(int state) throws Exception {
      for (int i = 0; i < 40 && Host.state() != state; i++) {
         Host.key(Host.FIRE);
         Thread.sleep(200);
      }
      reach(state);
   }

   /**
    * Main menu "Play" with no saved game: easy, the name "a" tapped on the letter grid, no
    * tutorial, the story screen, then the stage map (state 17).
    */
   static void newGameToStageMap() throws Exception {
      Host.key(Host.FIRE);
      menu(6);
      Host.key(Host.FIRE);
      reach(15);
      Host.tap(50, 150);
      assertTrue(Host.waitField("playerName", "a", 3000));
      Host.key(Host.LEFT_SOFT);
      menu(10);
      Host.key(Host.DOWN);
      Host.key(Host.FIRE);
      reach(27);
      fireUntil(17);
   }

   /**
    * Waits for play to start, closing the story message that opens the levels of worlds 1, 5 and
    * 8 (it holds play until closed) once it takes keys, then the level objective's text (opcode
    * 11), which shows a little later and holds play too.
    */
   static void closeMessage() throws Exception {
      closeMessage(true);
   }

   static void closeMessage(boolean objective) throws Exception {
      for (int i = 0; i < 250 && !(Boolean) Host.get("messageShown") && number("introTick") < 37; i++) {
         Thread.sleep(20);
      }
      for (int i = 0; i < 20 && (Boolean) Host.get("messageShown"); i++) {
         Thread.sleep(250);
         Host.key(Host.FIRE);
      }
      assertTrue(Host.waitField("messageShown", false, 1000));
      assertTrue("play not started", Host.waitField("introTick", 37, 3000));
      if (objective && number("goalDelay") > 1) {
         assertTrue("objective text not shown", Host.waitField("messageShown", true, 10000));
         closeMessage(false);
      }
   }

   static byte[] cell(int x, int y) throws Exception {
      return ((byte[][]) Host.get("cells"))[x + y * 10];
   }

   /** Row y as text: '.' empty, the colour digit of a plain block, 'S' for stone. */
   static String row(int y) throws Exception {
      StringBuilder s = new StringBuilder();
      for (int x = 1; x <= 8; x++) {
         byte[] b = cell(x, y);
         s.append(b[3] != 1 ? '.' : b[5] == 6 ? 'S' : b[5] != 0 ? '?' : (char) ('0' + b[4]));
      }
      return s.toString();
   }

   static String board() throws Exception {
      StringBuilder s = new StringBuilder();
      for (int y = 1; y <= 13; y++) {
         s.append(row(y)).append('\n');
      }
      return s.toString();
   }

   static int blocks() throws Exception {
      int n = 0;
      for (int y = 1; y <= 13; y++) {
         for (int x = 1; x <= 8; x++) {
            n += cell(x, y)[3] == 1 ? 1 : 0;
         }
      }
      return n;
   }

   /** The largest group of resting plain blocks of one colour: {x, y, size}. */
   static int[] largestGroup() throws Exception {
      byte[][] c = (byte[][]) Host.get("cells");
      int[] best = {0, 0, 0};
      boolean[] seen = new boolean[150];
      int[] stack = new int[150];
      for (int y = 1; y <= 13; y++) {
         for (int x = 1; x <= 8; x++) {
            if (seen[x + y * 10] || !free(c[x + y * 10])) {
               continue;
            }
            int n = 0;
            int top = 0;
            stack[top++] = x + y * 10;
            seen[x + y * 10] = true;
            while (top > 0) {
               int i = stack[--top];
               n++;
               for (int j : new int[]{i - 1, i + 1, i - 10, i + 10}) {
                  if (j % 10 >= 1 && j % 10 <= 8 && j / 10 >= 1 && j / 10 <= 13 && !seen[j] && free(c[j]) && c[j][4] == c[i][4]) {
                     seen[j] = true;
                     stack[top++] = j;
                  }
               }
            }
            if (n > best[2]) {
               best = new int[]{x, y, n};
            }
         }
      }
      return best;
   }

   private static boolean free(byte[] b) {
      return b[3] == 1 && b[5] == 0 && b[4] != -1 && b[19] == 0 && b[22] == 0 && b[23] == 0 && b[6] == 0 && b[7] == 0;
   }

   static void tapCell(int x, int y) throws Exception {
      Host.tap(258 + (x - 1) * 20 + 10, 60 + (y - 1) * 20 + 10);
   }

   /** Waits until no block moves. */
   static void settle() throws Exception {
      for (int quiet = 0, i = 0; quiet < 5 && i < 200; i++) {
         quiet = number("activeCount") == 0 && number("fallingBlocks") == 0 ? quiet + 1 : 0;
         Thread.sleep(20);
      }
   }
}
