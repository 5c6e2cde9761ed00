import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board rules of GameData on small boards set up in `cells` of a started game (main menu,
 * where nothing else touches the board): codes and undo, moves and falls, crushing, groups, the
 * lane push and flow, and the row and column shifts. Each test holds the game's frame lock.
 */
public class BoardRulesTest {
   @BeforeClass
   public static void startToMainMenu() throws Exception {
      Host.startToMainMenu();
   }

   /** An empty board with gravity down (the push side at the bottom) and the level defaults. */
   @Before
   public void emptyBoard() throws Exception {
      synchronized (Host.get("instance")) {
         Host.set("gravityDir", 2);
         Host.set("colorLimit", 3);
         Host.set("maxGroupSpan", 3);
         Host.set("closeEmptyLines", false);
         Host.call("resetBoard", true, true);
      }
   }

   static byte[] c(int x, int y) throws Exception {
      return ((byte[][]) Host.get("cells"))[x + y * 10];
   }

   /** A block of the code (1..6 plain colours) at x, y whose side (gravity) is down. */
   static byte[] put(int x, int y, int code) throws Exception {
      byte[] cell = c(x, y);
      Host.call("setBlockType", cell, code);
      cell[15] = 2;
      return cell;
   }

   static int code(int x, int y) throws Exception {
      return (Integer) Host.call("getRecordCode", c(x, y));
   }

   static void ticks(int n) throws Exception {
      for (int i = 0; i < n; i++) {
         Host.call("step", false);
      }
   }

   static int getInt(String field) throws Exception {
      return ((Number) Host.get(field)).intValue();
   }

   @Test
   public void blockCodesComeBackFromUndo() throws Exception {
      synchronized (Host.get("instance")) {
         int[] codes = {1, 3, 9, 13, 25, 0};
         for (int x = 1; x <= codes.length; x++) {
            Host.call("setBlockType", c(x, 4), codes[x - 1]);
         }
         // Plain colour 2, colour 2 of type 1, colourless specials of kind 2 and (capped) 7.
         assertArrayEquals(new byte[]{1, 2, 0}, new byte[]{c(2, 4)[3], c(2, 4)[4], c(2, 4)[5]});
         assertArrayEquals(new byte[]{1, 2, 1}, new byte[]{c(3, 4)[3], c(3, 4)[4], c(3, 4)[5]});
         assertArrayEquals(new byte[]{1, -1, 2}, new byte[]{c(4, 4)[3], c(4, 4)[4], c(4, 4)[5]});
         assertEquals(7, c(5, 4)[5]);
         assertEquals(0, c(6, 4)[3]);
         Host.call("pushUndo");
         Host.call("resetBoard", false, true);
         assertEquals(0, code(2, 4));
         assertTrue((Boolean) Host.call("popUndo"));
         int[] back = new int[codes.length];
         for (int x = 1; x <= codes.length; x++) {
            back[x - 1] = code(x, 4);
            assertEquals(2, c(x, 4)[15]);
         }
         assertArrayEquals(new int[]{1, 3, 9, 13, 18, 0}, back);
      }
   }

   @Test
   public void undoKeepsTheLastThreeBoards() throws Exception {
      synchronized (Host.get("instance")) {
         for (int k = 1; k <= 4; k++) {
            put(1, 1, k);
            Host.call("pushUndo");
         }
         put(1, 1, 5);
         for (int k = 4; k >= 2; k--) {
            assertTrue((Boolean) Host.call("popUndo"));
            assertEquals(k, code(1, 1));
         }
         assertFalse((Boolean) Host.call("popUndo"));
         assertEquals(2, code(1, 1));
      }
   }

   @Test
   public void blockFallsHalfACellATickAndEachTickCountsTheBlocksAgain() throws Exception {
      synchronized (Host.get("instance")) {
         byte[] block = put(3, 5, 1);
         byte[] lane = put(6, 14, 2);
         // The game's own bonus counter is not one of the tick's counters.
         Host.set("bonusCount", 3);
         ticks(1);
         // Half way: the offset is half a cell and the cell below is reserved with the move.
         assertEquals(127, block[7]);
         assertEquals(2, block[8]);
         assertEquals(2, c(3, 6)[3]);
         assertEquals(2, c(3, 6)[8]);
         ticks(1);
         // The second half crosses: the block's own array now stands in the cell below.
         assertSame(block, c(3, 6));
         assertEquals(6, block[1]);
         assertEquals(0, block[7]);
         assertEquals(0, c(3, 5)[3]);
         ticks(30);
         // It rests on the last playable row; the lane block on the border does not move.
         assertSame(block, c(3, 13));
         assertEquals(0, block[8]);
         assertEquals(0, block[14]);
         assertSame(lane, c(6, 14));
         // The counts are per tick: one free block, two blocks of kind 0 of which one is free.
         assertEquals(1, getInt("freeBlockCount"));
         assertEquals(2, ((int[]) Host.get("blockKindCounts"))[0]);
         assertEquals(1, ((int[]) Host.get("freeKindCounts"))[0]);
         assertEquals(3, getInt("bonusCount"));
      }
   }

   @Test
   public void kindSevenCrushesOnlyAfterARun() throws Exception {
      synchronized (Host.get("instance")) {
         byte[] bottom = put(4, 13, 1);
         byte[] crushed = put(4, 12, 1);
         byte[] heavy = put(4, 4, 20);
         // A run of one never crushes; a run of two only a block coming head-on.
         heavy[8] = 2;
         heavy[14] = 1;
         assertFalse((Boolean) Host.call("canCrush", heavy, crushed));
         heavy[14] = 2;
         assertFalse((Boolean) Host.call("canCrush", heavy, crushed));
         crushed[8] = 1;
         assertTrue((Boolean) Host.call("canCrush", heavy, crushed));
         crushed[8] = 0;
         assertFalse((Boolean) Host.call("canCrush", bottom, crushed));
         heavy[8] = 0;
         heavy[14] = 0;
         // Falling eight rows it crushes the first block it lands on, and its run starts over.
         ticks(60);
         assertSame(heavy, c(4, 12));
         assertEquals(0, crushed[3]);
         assertSame(bottom, c(4, 13));
         assertEquals(1, bottom[3]);
         assertEquals(0, bottom[19]);
      }
   }

   @Test
   public void restingRectanglesOfOneColourLinkUpToRoundsLeftWide() throws Exception {
      synchronized (Host.get("instance")) {
         for (int x = 1; x <= 4; x++) {
            put(x, 12, 2);
            put(x, 13, 2);
         }
         // An L of one colour and a pair of another stay unlinked.
         for (int y = 10; y <= 12; y++) {
            put(7, y, 3);
         }
         put(8, 12, 3);
         put(7, 13, 4);
         put(8, 13, 4);
         ticks(3);
         assertTrue((Boolean) Host.get("boardValid"));
         int[][] shapes = new int[2][8];
         for (int x = 1; x <= 8; x++) {
            shapes[0][x - 1] = c(x, 12)[18];
            shapes[1][x - 1] = c(x, 13)[18];
         }
         assertArrayEquals(new int[]{5, 1, 6, 0, 0, 0, 0, 0}, shapes[0]);
         assertArrayEquals(new int[]{7, 2, 8, 0, 0, 0, 0, 0}, shapes[1]);
         assertEquals(0, c(7, 10)[18]);
         assertEquals(6, Host.call("matchSize", 2, 13));
         Host.call("findGroup", c(3, 13));
         assertArrayEquals(new int[]{1, 12, 3, 13},
               new int[]{getInt("groupLeft"), getInt("groupTop"), getInt("groupRight"), getInt("groupBottom")});
      }
   }

   @Test
   public void countGroupSelectsOneColourUpToSpecialsAndDecidesWhetherAMoveIsLeft() throws Exception {
      synchronized (Host.get("instance")) {
         put(2, 2, 1);
         put(3, 2, 1);
         put(4, 2, 1);
         put(3, 3, 1);
         byte[] special = put(5, 2, 20);
         byte[] beyond = put(6, 2, 1);
         put(2, 3, 2);
         assertEquals(4, Host.call("countGroup", 3, 2, false, false, true));
         assertEquals(4, getInt("selectionSize"));
         assertEquals(1, c(2, 2)[9]);
         assertEquals(1, special[9]);
         assertEquals(0, beyond[9]);
         // The selection's centre in pixels: columns 2, 3, 4, 3 and rows 2, 2, 2, 3 of 20 pixels.
         assertEquals(60 + getInt("offsetX"), getInt("selectionCenterX"));
         assertEquals(45 + getInt("offsetY"), getInt("selectionCenterY"));
         // Counting only marks and keeps the selection.
         assertEquals(1, Host.call("countGroup", 6, 2, true, false, false));
         assertEquals(1, beyond[10]);
         assertEquals(4, getInt("selectionSize"));
         assertTrue((Boolean) Host.call("hasAnyMove"));
         assertEquals(0, getInt("selectionSize"));
         Host.call("resetBoard", true, true);
         put(2, 2, 1);
         put(3, 2, 1);
         assertFalse((Boolean) Host.call("hasAnyMove"));
         // A special of kind 2 to 5 is a move by itself.
         put(6, 6, 14);
         assertTrue((Boolean) Host.call("hasAnyMove"));
      }
   }

   @Test
   public void movesFillTheLaneAndTheFullLaneIsPushedIn() throws Exception {
      synchronized (Host.get("instance")) {
         byte[] resting = put(3, 13, 1);
         ticks(1);
         for (int k = 0; k < 8; k++) {
            assertFalse((Boolean) Host.call("tryMove", 1));
            ticks(1);
         }
         for (int x = 1; x <= 8; x++) {
            assertEquals(1, c(x, 14)[3]);
            assertEquals(2, c(x, 14)[15]);
         }
         assertEquals(2, getInt("gravityDir"));
         // The ninth move pushes the whole lane up, and with it the block resting on it.
         assertTrue((Boolean) Host.call("tryMove", 1));
         assertEquals(1, c(3, 14)[8]);
         assertEquals(1, resting[8]);
         ticks(20);
         for (int x = 1; x <= 8; x++) {
            assertEquals(0, c(x, 14)[3]);
            assertEquals(1, c(x, 13)[3]);
         }
         assertSame(resting, c(3, 12));
      }
   }

   @Test
   public void emptyColumnsCloseTowardsTheMiddle() throws Exception {
      synchronized (Host.get("instance")) {
         Host.set("closeEmptyLines", true);
         byte[] right = put(8, 13, 1);
         byte[] top = put(8, 12, 2);
         byte[] left = put(1, 13, 3);
         ticks(40);
         assertSame(right, c(5, 13));
         assertSame(top, c(5, 12));
         assertSame(left, c(4, 13));
      }
   }

   @Test
   public void rowAndColumnShiftsWrapIntoRotations() throws Exception {
      synchronized (Host.get("instance")) {
         for (int x = 1; x <= 8; x++) {
            put(x, 4, x % 6 + 1);
         }
         byte[] rowShift = (byte[]) Host.get("rowShift");
         rowShift[4] = 120;
         Host.call("shiftRow", 4, 10);
         // Past the byte range the row turns one cell right, and column 8 comes round to 1.
         assertEquals(-126, rowShift[4]);
         int[] row = new int[10];
         for (int x = 0; x < 10; x++) {
            row[x] = code(x, 4);
            assertEquals(x, c(x, 4)[0]);
         }
         assertArrayEquals(new int[]{0, 3, 2, 3, 4, 5, 6, 1, 2, 0}, row);
         // A column offset wrapping below -128 turns the column one cell up.
         put(2, 1, 5);
         byte[] colShift = (byte[]) Host.get("colShift");
         colShift[2] = -120;
         Host.call("shiftColumn", 2, -10);
         assertEquals(2, code(2, 3));
         assertEquals(5, code(2, 13));
         // Crossing zero without wrapping clears the offset and the row's push when removal is on.
         Host.set("allowRemoval", true);
         byte[] pending = (byte[]) Host.get("rowShiftSpeed");
         pending[7] = 5;
         rowShift[7] = 5;
         Host.call("shiftRow", 7, -8);
         assertEquals(0, rowShift[7]);
         assertEquals(0, pending[7]);
         Host.set("allowRemoval", false);
      }
   }

   @Test
   public void scansBackwardsReachColumnAndRowZero() throws Exception {
      synchronized (Host.get("instance")) {
         // Direction 2 (gravity down) scans from (9, 14) back to (0, 0), 3 each column from row
         // 14 up to row 0; a visited cell counts its [20] down.
         c(0, 5)[20] = 3;
         ticks(1);
         assertEquals(2, c(0, 5)[20]);
         Host.set("gravityDir", 3);
         c(5, 0)[20] = 3;
         ticks(1);
         assertEquals(2, c(5, 0)[20]);
      }
   }

   @Test
   public void scrolledRowsTakeTheirOffsetsAlong() throws Exception {
      synchronized (Host.get("instance")) {
         byte[] rowShift = (byte[]) Host.get("rowShift");
         byte[] pending = (byte[]) Host.get("rowShiftSpeed");
         rowShift[6] = 30;
         pending[6] = 5;
         rowShift[7] = -20;
         Host.call("scrollLine", 1, 15);
         // Up one: row 6's offset and push are now row 5's; row 13 comes in at 0.
         assertEquals(30, rowShift[5]);
         assertEquals(-20, rowShift[6]);
         assertEquals(5, pending[5]);
         assertEquals(0, rowShift[13]);
         Host.call("scrollLine", 2, -15);
         // Down one brings them back; row 1 comes in at 0.
         assertEquals(30, rowShift[6]);
         assertEquals(-20, rowShift[7]);
         assertEquals(0, rowShift[1]);
      }
   }

   @Test
   public void anExpiredLinkLabelLeavesTheSpriteThatTakesItsSlot() throws Exception {
      synchronized (Host.get("instance")) {
         short[] sprites = (short[]) Host.get("spriteData");
         java.util.Arrays.fill(sprites, (short) 0);
         Host.set("spriteCount", 0);
         // A link label on its last tick, an arrow that lives on, and a new link label.
         int old = (Integer) Host.call("addSprite", 2, 100, 100);
         sprites[old + 6] = 15;
         sprites[old + 7] = 15;
         Host.call("addSprite", 3, 100, 100);
         int label = (Integer) Host.call("addSprite", 2, 100, 100);
         sprites[label + 7] = 15;
         Host.call("updateSprites");
         try {
            assertEquals(2, getInt("spriteCount"));
            assertEquals(3, sprites[0]);
            assertEquals(2, sprites[9]);
         } finally {
            Host.set("spriteCount", 0);
         }
      }
   }
}
