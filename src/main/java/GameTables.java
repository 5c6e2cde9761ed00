public interface GameTables {

   public static final int[] modeTracks = new int[]{9, 10, 11, 12, 13, 14, 15, 16, 17};
   public static final int[] storyTracks = new int[]{9, 11, 10, 15, 16, 17};
   public static final int[] puzzleTracks = new int[]{12, 14, 13};
   /**
    * backdropIds, arrowRightIds and sceneVariants each hold eight entries, so one index in 0..7 is
    * valid for all three.
    */
   public static final int[] backdropIds = new int[]{262144, 327680, 393216, 458752, 524288, 589824, 589825, 655360};
   public static final int[] arrowRightIds = new int[]{851968, 917504, 851968, 917504, 851968, 917504, 851968, 917504};
   public static final int[] sceneVariants = new int[]{2, 0, 1, 3, 0, 1, 3, 2};
   public static final int[][] unlockCenters = new int[][]{
      {25, 72, 33, 108, 162, 147, 198, 216},
      {112, 146, 198, 195, 230, 134, 180, 148}
   };
   /**
    * String ids of the tips, which drawTipLine shows from 196628: it first picks one of the 30
    * ids and then steps through all 30, wrapping back to the first; tips holds the first 21 and
    * puzzleTips the other nine, 196649..196657.
    */
   public static final int[] tips = new int[]{196628, 196629, 196630, 196631, 196632, 196633, 196634,
      196635, 196636, 196637, 196638, 196639, 196640, 196641, 196642, 196643, 196644, 196645, 196646,
      196647, 196648};
   public static final int[] puzzleTips = new int[]{196649, 196650, 196651, 196652, 196653, 196654,
      196655, 196656, 196657};
}
