/*
 * Drives GameData's own methods, by name through Host, on one game started once at the main menu.
 * The checks cover string lookup against the text files, word wrap, a save and load round trip of
 * every record section, the trophy table's layout and texts, the status line, and one stage
 * counter. Each test locks the game instance before it reads or writes fields, so the frame loop
 * cannot change them mid-check. The status-line and counter tests put the old values back before
 * their assertions, so a failure there leaves the game's fields as they were.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * String lookup, text wrapping, the save record's sections and the trophies table, through
 * GameData's own code on a started game at the main menu. The game gets a record store in memory,
 * so the saves here touch no other run's store. Each test holds the game's frame lock.
 */
public class TextAndRecordsTest {
   @BeforeClass
   public static void startToMainMenu() throws Exception {
      // Runs once for the whole class, so every test shares the one game and whatever state
      // earlier tests leave.
      Host.startToMainMenu();
   }

   static Object call(String name, Object... args) throws Exception {
      return Host.call(name, args);
   }

   @Test
   public void everyStringIdReadsItsLineOfItsBlock() throws Exception {
      synchronized (Host.get("instance")) {
         String[] files = {"ui", null, "stages", "messages", null, null, "story"};
         for (int block = 0; block < files.length; block++) {
            if (files[block] == null) {
               continue;
            }
            List<String> lines = Files.readAllLines(Paths.get("res/strings", files[block] + ".txt"), StandardCharsets.UTF_8);
            for (int i = 0; i < lines.size(); i++) {
               // The files write newlines as a backslash and n, so they are turned into real
               // newlines before comparing.
               assertEquals(files[block] + " " + i, lines.get(i).replace("\\n", "\n"), call("getString", (block << 16) + i));
            }
         }
      }
   }

   @Test
   public void wrapTextBreaksAtTheLastSpaceThatFitsAndAtNewlines() throws Exception {
      synchronized (Host.get("instance")) {
         // The fonts' glyphs, space included, are 11 pixels wide: 100 pixels hold 9 characters.
         String[] lines = (String[]) call("wrapText", "aaaa bbbb cccc\ndd eeeeeeeeeeeee ff", 100);
         // The line "aaaa bbbb" is 9 characters, which fit in 100 pixels. The newline forces a
         // break after "cccc". The 13-letter word has no space to break at, so it stands alone as
         // an over-long line.
         assertArrayEquals(new String[]{"aaaa bbbb", "cccc", "dd", "eeeeeeeeeeeee", "ff"}, lines);
      }
   }

   @Test
   public void everySectionComesBackFromTheSavedRecord() throws Exception {
      synchronized (Host.get("instance")) {
         int[][] trophies = (int[][]) Host.get("trophyTable");
         // Every field gets a distinct value. Some values are negative, above 255 or a negative
         // short, so a stored value that loses its sign or its high bits fails the comparison.
         setAll(true, "bob.z", 7, 123456, -300, 255, (short) -2, 70000, 2, 99999, 200, 1);
         for (int section = 0; section < 7; section++) {
            assertTrue("save " + section, (Boolean) call("saveRecord", section));
         }
         Object[] saved = readAll(trophies);
         // Every value is overwritten with a different one, and the next line proves it. So the
         // match after loading can only come from the record, not from values left in memory.
         setAll(false, "x", 0, 0, 0, 0, (short) 0, 0, 0, 0, 0, 0);
         assertNotEquals(Arrays.deepToString(saved), Arrays.deepToString(readAll(trophies)));
         for (int section = 0; section < 7; section++) {
            assertTrue("load " + section, (Boolean) call("loadRecord", section));
         }
         assertEquals(Arrays.deepToString(saved), Arrays.deepToString(readAll(trophies)));
         // A name longer than its nine bytes is refused and the stored one stays; an empty one
         // comes back empty.
         Host.set("playerName", "abcdefghij");
         // Ten bytes is one over the nine the name may take.
         assertFalse((Boolean) call("saveRecord", 1));
         // Section 1 still holds "bob.z" from the save above.
         call("loadRecord", 1);
         assertEquals("bob.z", Host.get("playerName"));
         Host.set("playerName", "");
         assertTrue((Boolean) call("saveRecord", 1));
         // The name is set to something else first, so an empty name after loading must come from
         // the record.
         Host.set("playerName", "x");
         call("loadRecord", 1);
         assertEquals("", Host.get("playerName"));
      }
   }

   /** Gives every saved value its own value: flags, name, counters, and trophy states k % 3. */
   static void setAll(boolean flag, String name, int k, int big, int negative, int unsigned, short small, int word,
         int difficulty, int best, int pages, int hp) throws Exception {
      Host.set("hintsEnabled", flag);
      Host.set("isTitle", flag);
      Host.set("vibrationEnabled", !flag);
      Host.set("playerName", name);
      // These are the game's own arrays, and they are written in place.
      int[] times = (int[]) Host.get("bestTimes");
      int[] scores = (int[]) Host.get("bestScores");
      int[] counters = (int[]) Host.get("statCounters");
      for (int i = 0; i < 3; i++) {
         times[i] = big + i;
         scores[i] = negative - i;
      }
      for (int i = 0; i < counters.length; i++) {
         counters[i] = word * i;
      }
      // The two fields get opposite values: with hp 1, bestStage becomes -1 and bestStep becomes
      // 1.
      Host.set("bestStage", -hp);
      Host.set("bestStep", hp);
      Host.set("cursorIndex", unsigned);
      Host.set("finishedRound", flag);
      Host.set("unlockedModes", small);
      Host.set("cumulativeScore", word);
      int[][] trophies = (int[][]) Host.get("trophyTable");
      for (int i = 0; i < trophies.length; i++) {
         // The states cycle through 0..2 from an offset. With k 7 they run 1, 2, 0, and with k 0
         // they run 0, 1, 2, so every entry changes between the two calls.
         trophies[i][3] = (i + k) % 3;
      }
      Host.set("difficulty2", difficulty);
      Host.set("firstTimeMessagesShown", best);
      Host.set("unlockedPages", pages);
   }

   static Object[] readAll(int[][] trophies) throws Exception {
      int[] states = new int[trophies.length];
      for (int i = 0; i < states.length; i++) {
         states[i] = trophies[i][3];
      }
      String[] fields = {"hintsEnabled", "languageIndex", "isTitle", "soundEnabled", "vibrationEnabled", "playerName", "bestStage",
            "bestStep", "cursorIndex", "finishedRound", "unlockedModes", "cumulativeScore", "difficulty2", "firstTimeMessagesShown", "unlockedPages"};
      // The four extra slots hold three array copies and the trophy states.
      Object[] all = new Object[fields.length + 4];
      for (int i = 0; i < fields.length; i++) {
         all[i] = Host.get(fields[i]);
      }
      // The arrays are copied, so a later setAll that writes into them leaves this snapshot
      // unchanged.
      all[fields.length] = ((int[]) Host.get("bestTimes")).clone();
      all[fields.length + 1] = ((int[]) Host.get("bestScores")).clone();
      all[fields.length + 2] = ((int[]) Host.get("statCounters")).clone();
      all[fields.length + 3] = states;
      return all;
   }

   @Test
   public void trophyTableGivesEachStageFiveTrophiesAndEveryEntryItsTexts() throws Exception {
      synchronized (Host.get("instance")) {
         // This rebuilds the table, and every state starts at 0, as the loop checks.
         call("initTrophies");
         int[][] trophies = (int[][]) Host.get("trophyTable");
         assertEquals(44, trophies.length);
         boolean[] slots = new boolean[44];
         // Rows are indexed by entry[0] + 1, so an entry[0] of -1 lands in row 0. Columns count
         // each value of entry[2].
         int[][] kinds = new int[9][7];
         for (int[] entry : trophies) {
            // Each of the 44 slot numbers must appear exactly once.
            assertFalse("slot " + entry[1] + " twice", slots[entry[1]]);
            slots[entry[1]] = true;
            kinds[entry[0] + 1][entry[2]]++;
            assertEquals(0, entry[3]);
         }
         // Stages 0..7: three goals, a boss level and the whole stage; then one per special goal.
         assertArrayEquals(new int[]{0, 0, 0, 1, 1, 1, 1}, kinds[0]);
         for (int stage = 1; stage <= 8; stage++) {
            assertArrayEquals(new int[]{3, 1, 1, 0, 0, 0, 0}, kinds[stage]);
         }
         // The texts come from block 4, which the level select loads.
         call("loadStrings", 271581184, 4);
         for (int[] entry : trophies) {
            String open = (String) call("getTrophyText", entry);
            // The state is set to 1 only to fetch the second text, then set back to 0.
            entry[3] = 1;
            String earned = (String) call("getTrophyText", entry);
            entry[3] = 0;
            assertTrue(open.length() > 0 && earned.length() > 0);
            assertNotEquals(open, earned);
         }
         // Block 4 is released again once its texts are checked.
         call("clearStrings", 4);
      }
   }

   @Test
   public void theStatusLineDescribesAGoalOtherThanRows() throws Exception {
      synchronized (Host.get("instance")) {
         // BitmapSprite's static field records the Graphics it last drew with. Setting it to null
         // first means a non-null value afterwards comes from this one call.
         java.lang.reflect.Field drawn = Class.forName("BitmapSprite", true, Host.game.getClassLoader()).getField("graphics");
         javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(640, 360).getGraphics();
         // A level of mode 0 whose goal is a score (levelScoreGoal), with no row goal.
         String[] names = {"messageShown", "roundResult", "objectiveTime", "gameMode", "clearGoalCount", "levelScoreGoal", "levelTimeLimit"};
         // The level is not yet decided (roundResult 0). Its clearGoalCount of -1 means no row
         // goal, and its score goal is 2000.
         Object[] old = new Object[names.length], level = {false, 0, 0, 0, -1, 2000, 0};
         for (int i = 0; i < names.length; i++) {
            old[i] = Host.get(names[i]);
            Host.set(names[i], level[i]);
         }
         drawn.set(null, null);
         call("drawStatusMessage", g);
         Object used = drawn.get(null);
         for (int i = 0; i < names.length; i++) {
            Host.set(names[i], old[i]);
         }
         assertSame("no goal text drawn", g, used);
      }
   }

   @Test
   public void stageSevenCountsItsBlocksInItsOwnCounter() throws Exception {
      synchronized (Host.get("instance")) {
         int[] old = (int[]) Host.get("statCounters"), oldScores = (int[]) Host.get("clearedPerColor");
         // A fresh array of eight counters, with 200 blocks cleared in colour 2.
         Host.set("statCounters", new int[8]);
         Host.set("clearedPerColor", new int[]{0, 0, 200, 0, 0, 0});
         call("addStat", 6);
         int[] counters = (int[]) Host.get("statCounters");
         boolean passed = (Boolean) call("checkStat", 6);
         Host.set("statCounters", old);
         Host.set("clearedPerColor", oldScores);
         // Stage index 6 takes the colour count into counter 6. Counter 3 stays 0, and checkStat
         // then passes on that count.
         assertEquals(200, counters[6]);
         assertEquals(0, counters[3]);
         assertTrue(passed);
      }
   }
}
