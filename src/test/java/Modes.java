import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Steps the mode tests share: reaching the main menu, choosing a mode there, and moves on the board. */
final class Modes {
   static void reach(int state, long millis) throws Exception {
      assertTrue("state " + state + " not reached, now " + Host.state(), Host.waitState(state, millis));
   }

   /** From the start (language choice, sound prompt, title) to the main menu, screen 2. */
   static void toMainMenu() throws Exception {
      long end = System.currentTimeMillis() + 30000;
      while (!(Host.state() == 5 && ((Number) Host.get("menuScreen")).intValue() == 2 && (Boolean) Host.get("inMenu"))) {
         assertTrue("main menu not reached, state " + Host.state(), System.currentTimeMillis() < end);
         int s = Host.state();
         if (s == 18 || s == 3 || s == 4) {
            Thread.sleep(300);
            Host.key(Host.FIRE);
         }
         Thread.sleep(100);
      }
   }

   /** Main menu item 8 opens the modes, screen 5, with the cursor on the first item. */
   static void openModes() throws Exception {
      Campaign.menu(2);
      cursorTo(8);
      Host.key(Host.FIRE);
      Campaign.menu(5);
   }

   /** Moves the open menu's cursor down to the item. */
   static void cursorTo(int item) throws Exception {
      while (((int[]) Host.get("itemCodes"))[Campaign.number("cursorPos")] != item) {
         Host.key(Host.DOWN);
      }
   }

   /** From the main menu: the mode's item, Easy on screen 6, then a key at the loader's prompt into play. */
   static void play(int item) throws Exception {
      openModes();
      cursorTo(item);
      Host.key(Host.FIRE);
      Campaign.menu(6);
      Host.key(Host.FIRE);
      reach(8, 5000);
      pressUntil(10);
   }

   /** Presses fire until the state is reached (prompts and messages wait for a key). */
   static void pressUntil(int state) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (Host.state() != state) {
         assertTrue("state " + state + " not reached, now " + Host.state(), System.currentTimeMillis() < end);
         Host.key(Host.FIRE);
         Thread.sleep(300);
      }
   }

   /** Waits until the level's intro is over and play has begun (introTick reaches 37). */
   static void waitPlay() throws Exception {
      long end = System.currentTimeMillis() + 10000;
      while (Campaign.number("introTick") < 37) {
         assertTrue("play has not begun", System.currentTimeMillis() < end);
         Thread.sleep(50);
      }
   }

   /** Taps the board cell (column 1-8, row 1-13). */
   static void tap(int col, int row) throws Exception {
      Host.tap(258 + (col - 1) * 20 + 10, 60 + (row - 1) * 20 + 10);
   }

   /**
    * Taps groups of 3 or more until one is cleared (blocksCleared counts the blocks cleared), since
    * a push may move the board between the look and the tap.
    */
   static void clearGroup(long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      int cleared = Campaign.number("blocksCleared");
      while (Campaign.number("blocksCleared") == cleared && Campaign.number("roundResult") == 0) {
         assertTrue("no group cleared", System.currentTimeMillis() < end);
         int[] group = findGroup(end - System.currentTimeMillis());
         if (group == null) {
            return;
         }
         tap(group[0], group[1]);
         Thread.sleep(200);
      }
   }

   /**
    * Waits until play has begun (introTick reaches 37 after the intro) and no block moves, then
    * returns a resting plain block whose colour group has 3 or more; null once the round is over
    * (a clear counted late may have ended it).
    */
   static int[] findGroup(long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         if (Campaign.number("roundResult") != 0) {
            return null;
         }
         if (Campaign.number("introTick") >= 37 && Campaign.number("activeCount") == 0 && Campaign.number("fallingBlocks") == 0) {
            Object[] cells = (Object[]) Host.get("cells");
            for (int row = 1; row < 14; row++) {
               for (int col = 1; col < 9; col++) {
                  if (groupSize(cells, col, row, new boolean[150]) >= 3) {
                     return new int[]{col, row};
                  }
               }
            }
         }
         Thread.sleep(100);
      }
      throw new AssertionError("no group of 3 on the board");
   }

   private static int groupSize(Object[] cells, int col, int row, boolean[] seen) {
      byte[] cell = (byte[]) cells[col + row * 10];
      if (seen[col + row * 10] || cell[3] != 1 || cell[5] != 0 || cell[2] != 0 || cell[19] != 0) {
         return 0;
      }
      seen[col + row * 10] = true;
      int n = 1;
      int[][] next = {{col - 1, row}, {col + 1, row}, {col, row - 1}, {col, row + 1}};
      for (int[] p : next) {
         if (p[0] >= 1 && p[0] <= 8 && p[1] >= 1 && p[1] <= 13 && ((byte[]) cells[p[0] + p[1] * 10])[4] == cell[4]) {
            n += groupSize(cells, p[0], p[1], seen);
         }
      }
      return n;
   }

   /**
    * Back to the main menu as a player does: from the level-done prompt on into the next level,
    * then from play the pause menu (a tap on the bottom-left corner), its item 11 and "yes"; from
    * the retry prompt after a loss its "no".
    */
   static void backToMainMenu() throws Exception {
      if (Host.state() == 12) {
         Host.key(Host.FIRE);
         reach(8, 5000);
      }
      if (Host.state() == 8) {
         pressUntil(10);
      }
      if (Host.state() == 10 && !(Boolean) Host.get("inMenu")) {
         waitPlay();
         Host.tap(20, 345);
         Campaign.menu(3);
         cursorTo(11);
         Host.key(Host.FIRE);
         Campaign.confirmYes();
      } else if (Host.state() == 10) {
         Campaign.menu(12);
         Host.key(Host.DOWN);
         Host.key(Host.FIRE);
      }
      reach(5, 10000);
      Campaign.menu(2);
   }

   /** Presses fire while the round's ending plays, until the level-done prompt (state 12). */
   static void toLevelDone() throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (Host.state() != 12) {
         assertTrue("state 12 not reached, now " + Host.state(), System.currentTimeMillis() < end);
         if (Host.state() == 10) {
            Host.key(Host.FIRE);
         }
         Thread.sleep(200);
      }
   }

   static void waitEnd(int result, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (Campaign.number("roundResult") == 0 && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      assertEquals("round result", result, Campaign.number("roundResult"));
   }
}
