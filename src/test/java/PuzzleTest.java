import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules of a campaign puzzle (world 1, level 4: mode 3 on puzzle page 0, res/levels/puzzle-0.txt):
 * a tap clears a group of three or more and scores it, smaller groups stay, an emptied board wins
 * and a board with blocks but no group left loses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {
   static final String[] PUZZLE = {"...20...", "...221..", "..0011.."};

   @BeforeClass
   public static void toThePuzzle() throws Exception {
      Host.startToMainMenu();
      Campaign.newGameToStageMap();
      // The step a saved game would continue at: the stage map enters the highest world at it.
      Host.set("bestStep", 3);
      Campaign.fireUntil(8);
      Campaign.fireUntil(10);
      assertEquals(3, Host.get("gameMode"));
      Campaign.closeMessage();
   }

   static void assertPuzzle() throws Exception {
      for (int i = 0; i < 3; i++) {
         assertEquals(PUZZLE[i], Campaign.row(11 + i));
      }
      assertEquals(9, Campaign.blocks());
   }

   @Test
   public void a_smallGroupStaysAndAStrandedBoardLoses() throws Exception {
      assertPuzzle();
      // Two colour-0 blocks: below the group size of three, nothing happens.
      Campaign.tapCell(3, 13);
      Campaign.settle();
      assertEquals(9, Campaign.blocks());
      assertEquals(0, Host.get("roundScore"));
      // The colour-1 group first: three blocks, 3 * ((3 + 3 colours * 6) / 2) = 30 points, and
      // the colour-2 blocks are split, so no group of three is left.
      Campaign.tapCell(6, 13);
      Campaign.settle();
      assertEquals(6, Campaign.blocks());
      assertEquals(30, Host.get("roundScore"));
      assertEquals(3, Host.get("blocksCleared"));
      assertTrue("no loss", Host.waitField("roundResult", 2, 5000));
      // The retry prompt; yes loads the puzzle again.
      Campaign.menu(12);
      Host.key(Host.FIRE);
      assertTrue(Host.waitField("roundResult", 0, 3000));
      Campaign.closeMessage();
      assertPuzzle();
      assertEquals(0, Host.get("roundScore"));
      assertEquals(0, Host.get("blocksCleared"));
   }

   @Test
   public void b_emptyingTheBoardWinsAndTheNextLevelFollows() throws Exception {
      Campaign.tapCell(4, 11);
      Campaign.settle();
      Campaign.tapCell(6, 13);
      Campaign.settle();
      assertEquals(3, Campaign.blocks());
      Campaign.tapCell(3, 13);
      assertTrue("no win", Host.waitField("roundResult", 1, 5000));
      // A puzzle win scores 2000 + 500 a world, less 500 on easy: world 1 gives 1500.
      assertEquals(1500, Host.get("roundScore"));
      Campaign.reach(24);
      Campaign.fireUntil(8);
      assertEquals(4, Host.get("stageLevel"));
      assertEquals(4, Host.get("bestStep"));
   }
}
