/*
 * Drives the game inside an Emulator and checks pausing, saving and continuing a game, losing, the
 * name entry and the stored score table, by pressing keys, tapping the screen and reading or
 * setting the game's fields by name. The helpers near the top pause play, save and quit, freeze
 * falling pieces, force a loss with a chosen score, and write or read the score record, and the
 * tests build on them. Fields are changed directly between e.hold() and setting gameStopped back
 * to false. One test points Config's static meHome at a temporary folder, and stop puts the real
 * value back after every test.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import org.microemu.app.Config;

/** Pause, save and continue, game over, name entry, high scores and the record stores across a restart. */
public class SaveTest
{
  /**
   * A fresh directory for each test; only the restart test uses it, as the home of the file record
   * stores.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  Emulator e;
  /**
   * Reflective handle on Config's static meHome; only the restart test sets it, so null here means
   * there is nothing to restore.
   */
  Field meHome;
  /**
   * The meHome value from before the test replaced it, written back in stop.
   */
  Object realHome;

  /**
   * Runs after every test, passed or failed, so a running emulator or a replaced home directory
   * does not carry over into the next test.
   */
  @After
  public void stop() throws Exception
  {
    // Null when a test failed before it created its emulator.
    if (e != null) {
      e.stop();
    }
    if (meHome != null) {
      meHome.set(null, realHome);
    }
  }

  int[] visible()
  {
    // visibleItems has more slots than are shown; only the first itemCount ids are the menu as
    // drawn, e.g. {10, 2, 16, 11} for the pause menu.
    return Arrays.copyOf((int[]) e.get("visibleItems"), e.i("itemCount"));
  }

  Object piece(String name, String member) throws Exception
  {
    // Reads a member of the object held in a game field, such as col of currentPiece.
    return member(e.get(name), member);
  }

  void pause() throws Exception
  {
    e.key(LEFT_SOFT);
    // The key's effect shows on a later frame, so the wait needs play stopped, menu depth 0 and
    // menu 2 together.
    e.waitFor("the pause menu", () -> !e.is("playing") && e.i("menuDepth") == 0 && e.menu() == 2);
  }

  /** From the pause menu: item 11, yes; the game is saved and the main menu opens. */
  void saveAndQuit() throws Exception
  {
    // Save and quit asks for confirmation first; LEFT_SOFT accepts it.
    e.activate(11);
    assertTrue(e.is("confirmShown"));
    e.key(LEFT_SOFT);
    e.waitFor("the main menu", () -> !e.is("gameStarted") && e.i("menuDepth") == 0 && e.menu() == 0);
  }

  /** Pieces fall only when dropped, so that no landing races the test. */
  void slowFall() throws Exception
  {
    e.hold();
    // The value survives save and continue, which the continue test checks as 1 << 24 after the
    // restore.
    e.set("fallInterval", 1 << 24);
    e.set("gameStopped", false);
  }

  /** The game is lost and the game-over wait is over: the next pass decides on the name entry. */
  void loseWith(int score) throws Exception
  {
    e.hold();
    e.set("score", score);
    // gameMode 7 is the state the game-over test also waits for; loseStartTime 1 with playTime
    // 10000 puts the loss 9999 back, so the wait counts as passed.
    e.set("gameMode", 7);
    e.set("loseStartTime", 1);
    e.set("playTime", 10000);
    e.set("gameStopped", false);
  }

  /** Writes a score table through the game's own store. */
  void storeTable(int[] scores, String... names) throws Exception
  {
    e.hold();
    // Loading first means only the first scores.length ints and names.length names are replaced;
    // the rest keep their loaded values when saveScores writes the whole table.
    e.call("loadScores", 0);
    // The int table holds blocks of ten: scores at 0 to 9, ranks at 10 to 19, levels at 20 to 29
    // and times in seconds at 30 to 39.
    System.arraycopy(scores, 0, (int[]) e.get("scores"), 0, scores.length);
    System.arraycopy(names, 0, (String[]) e.get("highScoreNames"), 0, names.length);
    e.call("saveScores");
    e.set("gameStopped", false);
  }

  int[] table;
  String[] names;

  void readTable() throws Exception
  {
    // Record "4200" holds 50 ints followed by 20 UTF strings, read back in that order.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) e.call("readRecord", "4200")));
    table = new int[50];
    names = new String[20];
    for (int i = 0; i < 50; i++) {
      table[i] = in.readInt();
    }
    for (int i = 0; i < 20; i++) {
      names[i] = in.readUTF();
    }
  }

  /** A row of the table as laid out for drawing: rank and name (and level) left, score right. */
  void assertRow(int line, String rankAndName, String level, String score)
  {
    // lineTexts and lineValues are the left and right columns; level is checked with contains, so
    // an empty level matches any row.
    String left = ((String[]) e.get("lineTexts"))[line], right = ((String[]) e.get("lineValues"))[line];
    assertTrue(left, left.startsWith(rankAndName) && left.contains(level));
    // Scores are drawn with a dot every three digits, e.g. 5000 as "5.000", while 0 stays "0".
    assertEquals(score, right);
  }

  @Test
  public void pauseKeysAndTheTouchButtonOpenTheGameMenuAndResumeWhereThePlayStopped() throws Exception
  {
    e = Emulator.playing();
    e.key(LEFT);
    pause();
    assertArrayEquals(new int[] {10, 2, 16, 11}, visible());
    int time = e.i("playTime");
    // tickCreated tells this piece from a newly spawned one after the resume.
    Object col = piece("currentPiece", "col"), spawned = piece("currentPiece", "tickCreated");
    // Ten frames while paused must leave playTime where it stopped.
    e.frames(10);
    assertEquals(time, e.i("playTime"));
    e.key(FIRE);
    e.waitFor("play", () -> e.is("playing"));
    // the same piece in the same column, and the clock goes on from where it stopped
    assertEquals(spawned, piece("currentPiece", "tickCreated"));
    assertEquals(col, piece("currentPiece", "col"));
    // The clock may move on a little while play restarts, but by less than 1000.
    assertTrue(e.i("playTime") - time < 1000);
    assertEquals(0, e.i("gameMode"));
    // the right soft key pauses as well, and back resumes
    e.key(RIGHT_SOFT);
    e.waitFor("the pause menu", () -> !e.is("playing") && e.menu() == 2);
    e.key(RIGHT_SOFT);
    e.waitFor("play", () -> e.is("playing"));
    // the touch pause button; help opens its text and back returns to the pause menu
    e.tap(188, 270);
    e.waitFor("the pause menu", () -> !e.is("playing") && e.menu() == 2);
    e.activate(16);
    // Help opens menu 7 with menuType 1; the first RIGHT_SOFT goes back to menu 2, the second
    // resumes play.
    assertEquals(7, e.menu());
    assertEquals(1, e.i("menuType"));
    e.key(RIGHT_SOFT);
    assertEquals(2, e.menu());
    e.key(RIGHT_SOFT);
    e.waitFor("play", () -> e.is("playing") && e.i("gameMode") == 0);
  }

  @Test
  public void saveAndQuitWritesTheGameShowsContinueAndNewGameAsksFirst() throws Exception
  {
    e = Emulator.playing();
    e.hold();
    e.set("score", 4321);
    e.set("gameStopped", false);
    pause();
    int[] board = ((int[]) e.get("board")).clone();
    saveAndQuit();
    byte[] saved = (byte[]) e.call("readRecord", "mrg_pup_sd");
    // The record is 273 bytes: the ints 1 and 0, 31 bytes not checked here, the score 4321, then
    // the 144 board cells one byte each, 187 bytes in all before the unchecked rest.
    assertEquals(273, saved.length);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
    assertEquals(1, in.readInt());
    assertEquals(0, in.readInt());
    in.skipBytes(31);
    assertEquals(4321, in.readInt());
    for (int i = 0; i < 144; i++) {
      assertEquals("cell " + i, board[i], in.readByte());
    }
    assertNull(e.get("currentPiece"));
    // With a save present the main menu has seven items, led by item 0, which the continue test
    // activates; without one it has six.
    assertArrayEquals(new int[] {0, 1, 2, 4, 6, 3, 5}, visible());
    e.activate(1);
    assertTrue(e.is("confirmShown"));
    // New game with a save asks first with label 43; RIGHT_SOFT declines and stays on menu 0,
    // LEFT_SOFT accepts and opens menu 10.
    assertEquals(1, e.i("confirmItem"));
    assertEquals(((String[]) e.get("labels"))[43], e.get("confirmText"));
    e.key(RIGHT_SOFT);
    assertEquals(0, e.menu());
    e.activate(1);
    e.key(LEFT_SOFT);
    assertEquals(10, e.menu());
  }

  @Test
  public void continueRestoresTheSavedGameAndPlayGoesOnFromIt() throws Exception
  {
    e = Emulator.playing();
    slowFall();
    e.key(RIGHT);
    pause();
    int[] board = ((int[]) e.get("board")).clone();
    int[] counts = ((int[]) e.get("tileCounts")).clone();
    Object[] cells = {piece("currentPiece", "leftTile"), piece("currentPiece", "rightTile"), piece("currentPiece", "tipTile")};
    Object[] next = {piece("nextPiece", "leftTile"), piece("nextPiece", "rightTile"), piece("nextPiece", "tipTile")};
    // gemsLeft and pieceTotal are compared after the restore with the values from before the save.
    int pieces = e.i("pieceTotal"), quota = e.i("gemsLeft");
    saveAndQuit();
    e.activate(0);
    e.waitFor("the restored game", () -> e.is("playing") && e.i("gameMode") == 0 && e.get("currentPiece") != null);
    assertEquals(1, e.i("selectedLevel"));
    assertEquals(1 << 24, e.i("fallInterval"));
    assertArrayEquals(board, (int[]) e.get("board"));
    assertArrayEquals(counts, (int[]) e.get("tileCounts"));
    assertEquals(pieces, e.i("pieceTotal"));
    assertEquals(quota, e.i("gemsLeft"));
    assertArrayEquals(cells, new Object[] {piece("currentPiece", "leftTile"), piece("currentPiece", "rightTile"), piece("currentPiece", "tipTile")});
    // tickCreated rises when a new piece spawns, which the wait uses to tell the landed piece from
    // its successor.
    int spawned = (Integer) piece("currentPiece", "tickCreated");
    // a hard drop lands the piece and the saved preview piece comes next
    e.key(DOWN);
    e.waitFor("the saved preview as the next piece", () -> e.i("gameMode") == 0
        && (Integer) piece("currentPiece", "tickCreated") > spawned
        && Arrays.equals(next, new Object[] {piece("currentPiece", "leftTile"), piece("currentPiece", "rightTile"), piece("currentPiece", "tipTile")}));
  }

  @Test
  public void aGemLeftInTheTopRowEndsTheGameDeletesTheSaveAndShowsTheTable() throws Exception
  {
    e = Emulator.playing();
    // A full table of ten scores down to 100; this game goes from game over straight to the table,
    // with no name entry.
    storeTable(new int[] {1000, 900, 800, 700, 600, 500, 400, 300, 200, 100});
    e.hold();
    // A save is written first so that game over can be seen deleting it.
    e.call("saveGame");
    int[] board = (int[]) e.get("board");
    for (int i = 16; i < 144; i++) {
      // Every row below the first is filled with 13 except column 7 of each 16-cell row (i % 16 ==
      // 7), so the dropped piece comes to rest reaching the top row, cells 0 to 15.
      board[i] = i % 16 == 7 ? 0 : 13;
    }
    e.set("gameStopped", false);
    e.key(DOWN);
    e.waitFor("game over", () -> e.i("gameMode") == 7);
    assertEquals(5, e.i("current_sound"));
    String text = ((String[]) e.get("labels"))[47];
    e.waitFor("the game-over text", () -> text.equals(e.get("boxText")));
    // After the game-over text the table opens as menu 5 at depth 1 with firstView set; FIRE then
    // closes it to the main menu.
    e.waitFor("the table after the game", () -> !e.is("gameStarted") && e.i("menuDepth") == 1 && e.menu() == 5);
    assertTrue(e.is("firstView"));
    assertNull(e.call("readRecord", "mrg_pup_sd"));
    e.key(FIRE);
    assertEquals(0, e.menu());
    // The continue item 0 is gone, and new game now opens menu 10 with no confirmation.
    assertArrayEquals(new int[] {1, 2, 4, 6, 3, 5}, visible());
    e.activate(1);
    assertEquals(10, e.menu());
  }

  @Test
  public void nameEntryCyclesAddsDeletesWithinTheLimitAndTheEntryIsStored() throws Exception
  {
    e = Emulator.playing();
    // Seconds, the unit of the time stored with the entry.
    long before = System.currentTimeMillis() / 1000;
    loseWith(5000);
    e.waitFor("the name entry", () -> e.is("textInputActive"));
    assertEquals(((String[]) e.get("labels"))[63], e.get("inputTitle"));
    int[] keys = {DOWN, DOWN, UP, RIGHT, DOWN, LEFT, RIGHT_SOFT};
    // Traced: DOWN moves the last letter on (B to C), UP moves it back, RIGHT appends a copy of
    // the last letter (B to BB), and LEFT and RIGHT_SOFT each delete the last letter.
    String[] texts = {"B", "C", "B", "BB", "BC", "B", ""};
    for (int i = 0; i < keys.length; i++) {
      e.key(keys[i]);
      assertEquals(texts[i], e.get("inputText"));
    }
    // UP on the empty text gives z and RIGHT repeats it; the two presses past maxNameLength change
    // nothing, so the text ends at limit letters.
    e.key(UP);
    int limit = e.i("maxNameLength");
    for (int i = 0; i < limit + 2; i++) {
      e.key(RIGHT);
    }
    assertEquals("zzzzzzzzzzzzzzzz".substring(0, limit), e.get("inputText"));
    // the soft-key bar: the right side deletes, the left side finishes
    e.tap(220, 290);
    assertEquals("zzzzzzzzzzzzzzzz".substring(0, limit - 1), e.get("inputText"));
    e.tap(20, 290);
    e.waitFor("the end of the game", () -> !e.is("gameStarted"));
    e.frames(5);
    // the release of the touch on OK must not also close the table shown after the game
    assertEquals("the table after the game", 5, e.menu());
    assertTrue(e.is("firstView"));
    readTable();
    // The new entry: score 5000 at 0, rank 1 at 10, level 1 at 20, and at 30 a time within the
    // test's own run.
    assertEquals(5000, table[0]);
    assertEquals(1, table[10]);
    assertEquals(1, table[20]);
    assertTrue(table[30] >= before && table[30] <= System.currentTimeMillis() / 1000);
    assertEquals("zzzzzzzzzzzzzzzz".substring(0, limit - 1), names[0]);
    assertRow(0, "1. " + names[0], "", "5.000");
  }

  @Test
  public void tableListsRankNameScoreAndLevelOnOnePageClosesWithBackAndResetAsksFirst() throws Exception
  {
    e = Emulator.toMainMenu(false);
    int[] scores = new int[30];
    String[] players = new String[10];
    for (int i = 0; i < 10; i++) {
      // Traced: scores 10000 down to 1000, ranks 1 to 10, levels 30 down to 21, names P0 to P9.
      scores[i] = 10000 - 1000 * i;
      scores[10 + i] = i + 1;
      scores[20 + i] = 30 - i;
      players[i] = "P" + i;
    }
    storeTable(scores, players);
    // Opened from the main menu the table has firstView false, unlike the table shown after a
    // game.
    e.activate(6);
    assertEquals(5, e.menu());
    assertFalse(e.is("firstView"));
    assertEquals(10, e.i("lineCount"));
    assertRow(0, "1. P0", "30", "10.000");
    assertRow(9, "10. P9", "21", "1.000");
    // All ten rows fit, so DOWN leaves pageScroll at 0; FIRE leaves this table open and only
    // RIGHT_SOFT closes it.
    assertTrue(e.i("visibleLines") >= 10);
    // The table text of menu text source 2, asked for the table just shown and cleared
    assertTrue(((String) e.call("getScoresText", 0)).startsWith("\u00141 P0\u001510000\u00142 P1"));
    e.key(DOWN);
    assertEquals(0, e.i("pageScroll"));
    e.key(FIRE);
    assertEquals(5, e.menu());
    e.key(RIGHT_SOFT);
    assertEquals(0, e.menu());
    e.activate(2);
    // Item 7 of the options resets the table after a confirm: RIGHT_SOFT declines and the table is
    // unchanged, LEFT_SOFT sets scores to 0 and names to "---" while ranks stay 1 to 10.
    e.activate(7);
    assertTrue(e.is("confirmShown"));
    e.key(RIGHT_SOFT);
    readTable();
    assertEquals(10000, table[0]);
    e.activate(7);
    e.key(LEFT_SOFT);
    assertFalse(e.is("confirmShown"));
    readTable();
    for (int i = 0; i < 10; i++) {
      assertEquals(0, table[i]);
      assertEquals(i + 1, table[10 + i]);
      assertEquals("---", names[i]);
    }
    e.key(RIGHT_SOFT);
    e.activate(6);
    assertRow(0, "1. ---", "", "0");
  }

  @Test
  public void optionsTheTableAndTheSavedGameSurviveClosingAndStartingAgain() throws Exception
  {
    // meHome is a private static field; pointing it at the temporary folder puts the file record
    // stores there.
    meHome = Config.class.getDeclaredField("meHome");
    meHome.setAccessible(true);
    realHome = meHome.get(null);
    File home = folder.newFolder();
    meHome.set(null, home);
    // With "--rms file" the record stores live in files, so the second emulator started below
    // reads what this one wrote.
    e = Emulator.toMainMenu(true, "--rms", "file");
    e.activate(2);
    e.key(DOWN);
    e.key(RIGHT);
    e.key(RIGHT);
    e.activate(17);
    e.key(RIGHT_SOFT);
    storeTable(new int[] {7777}, "KEPT");
    ((byte[]) e.get("options"))[3] = 4;
    e.activate(1);
    e.key(FIRE);
    // A new game passes through the level intro, gameMode 8, which FIRE ends.
    e.waitFor("the level intro", () -> e.is("playing") && e.i("gameMode") == 8);
    e.key(FIRE);
    e.waitFor("play", () -> e.i("gameMode") == 0);
    pause();
    int[] board = ((int[]) e.get("board")).clone();
    saveAndQuit();
    e.key(RIGHT_SOFT);
    e.key(LEFT_SOFT);
    // The second emulator is started only once the game thread of the first has ended.
    e.waitFor("the end of the game thread", () -> e.get("gameThread") == null);
    try (Stream<Path> files = Files.walk(home.toPath())) {
      // The save record's file carries a prefix before mrg_pup_sd and the .rs suffix.
      assertTrue(files.anyMatch(f -> f.getFileName().toString().equals("amrg_pup_sd.rs")));
    }

    e = Emulator.toMainMenu(true, "--rms", "file");
    assertArrayEquals(new byte[] {0, 64, 0, 4}, (byte[]) e.call("readRecord", "ropt"));
    assertEquals(64, ((byte[]) e.get("options"))[1]);
    assertArrayEquals(new int[] {0, 1, 2, 4, 6, 3, 5}, visible());
    e.activate(6);
    assertRow(0, "1. KEPT", "", "7.777");
    e.key(RIGHT_SOFT);
    // New game asks first because the save survived; accepting shows selectedLevel 4, then
    // RIGHT_SOFT backs out so the save can be continued.
    e.activate(1);
    e.key(LEFT_SOFT);
    assertEquals(4, e.i("selectedLevel"));
    e.key(RIGHT_SOFT);
    e.activate(0);
    e.waitFor("the restored game", () -> e.is("playing") && e.get("currentPiece") != null);
    assertEquals(4, e.i("selectedLevel"));
    assertArrayEquals(board, (int[]) e.get("board"));
  }

  @Test
  public void scoreInsertKeepsEqualScoresAheadShiftsTheRestAndRenumbersRanks() throws Exception
  {
    e = Emulator.playing();
    int[] scores = new int[40];
    String[] players = new String[10];
    for (int i = 0; i < 10; i++) {
      // Traced: i = 0 to 3 give 900 to 600, and the added 100 makes i = 4 to 9 give 600 to 100, so
      // 600 appears twice.
      scores[i] = 900 - 100 * i + (i > 3 ? 100 : 0);
      // Every rank is 42, so the renumbering to 1 to 10 is visible after the insert.
      scores[10 + i] = 42;
      scores[20 + i] = i + 1;
      scores[30 + i] = 1000 + i;
      players[i] = "P" + i;
    }
    // 900 800 700 600 600 500 400 300 200 100
    storeTable(scores, players);
    e.hold();
    // The level of the new entry, stored at index 25 as 6.
    e.set("selectedLevel", 6);
    e.set("gameStopped", false);
    // 600 equals two stored scores; the new entry goes after both, at index 5, and P9 with 100
    // falls off the end.
    loseWith(600);
    e.waitFor("the name entry", () -> e.is("textInputActive"));
    // DOWN then FIRE enters the name "B" and finishes.
    e.key(DOWN);
    e.key(FIRE);
    e.waitFor("the end of the game", () -> !e.is("gameStarted"));
    readTable();
    assertArrayEquals(new int[] {900, 800, 700, 600, 600, 600, 500, 400, 300, 200}, Arrays.copyOfRange(table, 0, 10));
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, Arrays.copyOfRange(table, 10, 20));
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 6, 7, 8, 9}, Arrays.copyOfRange(table, 20, 30));
    assertArrayEquals(new String[] {"P0", "P1", "P2", "P3", "P4", "B", "P5", "P6", "P7", "P8"}, Arrays.copyOfRange(names, 0, 10));
    // Times shift with their rows: P5's 1005 moves from 35 to 36, and 35 gets the new time in
    // seconds.
    assertEquals(1005, table[36]);
    assertTrue(table[35] > 1000000);
  }

  @Test
  public void savedGameIsReadBackInWriteOrderWithTimesRebasedAndTheIntroKept() throws Exception
  {
    e = Emulator.playing();
    e.hold();
    Object player = e.get("currentPiece"), next = e.get("nextPiece");
    // Each value differs from the false or 0 set after the save, so a field the restore misses
    // shows up.
    Object[][] values = {
      {"selectedLevel", 3}, {"gemsLeft", 17}, {"fallInterval", 9000}, {"speedBoosted", true}, {"drillCounter", 6},
      {"playTime", 90000}, {"levelStartTime", 20000}, {"restartClock", false}, {"levelEndTime", 85000},
      {"loseStartTime", 70000}, {"gameOver", true}, {"gemsGoal", 30}, {"score", 12345}, {"pieceTotal", 99},
      {"blinkStart", 88000}};
    for (Object[] v : values) {
      e.set((String) v[0], v[1]);
    }
    setMember(player, "tickCreated", 80000);
    setMember(player, "wide", false);
    setMember(player, "leftTile", 2);
    setMember(player, "rightTile", 3);
    setMember(player, "tipTile", 4);
    setMember(player, "fallProgress", 500);
    setMember(player, "col", 5);
    setMember(next, "col", 1);
    setMember(next, "row", 2);
    setMember(next, "wide", false);
    setMember(next, "leftTile", 7);
    setMember(next, "rightTile", 8);
    setMember(next, "tipTile", 9);
    int[] board = (int[]) e.get("board");
    for (int i = 0; i < 144; i++) {
      // i % 14 fills the board with 0 to 13 repeating; the clone keeps the expected copy.
      board[i] = i % 14;
    }
    board = board.clone();
    boolean[] exhausted = (boolean[]) e.get("tileExhausted");
    int[] counts = (int[]) e.get("tileCounts");
    for (int i = 0; i < 8; i++) {
      exhausted[i] = i % 3 == 0;
      counts[i] = 10 + i;
    }
    exhausted = exhausted.clone();
    counts = counts.clone();
    e.call("saveGame");
    assertEquals(273, ((byte[]) e.call("readRecord", "mrg_pup_sd")).length);
    for (Object[] v : values) {
      // Every field is reset to false or 0, so only the restore can bring these values back.
      e.set((String) v[0], v[1] instanceof Boolean ? (Object) false : (Object) 0);
    }
    e.set("playTime", 1000);
    e.set("resumeSaved", true);
    e.call("startGame");
    assertFalse(e.is("resumeSaved"));
    assertEquals(0, e.i("gameMode"));
    // the restore moment: resource loading moves the clock on while the game loads
    int now = (Integer) member(e.get("currentPiece"), "tickCreated");
    Object[][] expected = {
      {"selectedLevel", 3}, {"gemsLeft", 17}, {"fallInterval", 9000}, {"speedBoosted", true}, {"drillCounter", 6},
      {"levelStartTime", now - 60000}, {"restartClock", false}, {"levelEndTime", now - 5000},
      {"loseStartTime", now - 20000}, {"gameOver", true}, {"gemsGoal", 30}, {"score", 12345},
      {"displayedScore", 12345}, {"pieceTotal", 99}, {"blinkStart", now - 2000}};
    for (Object[] v : expected) {
      assertEquals((String) v[0], v[1], e.get((String) v[0]));
    }
    assertArrayEquals(board, (int[]) e.get("board"));
    assertArrayEquals(exhausted, (boolean[]) e.get("tileExhausted"));
    assertArrayEquals(counts, (int[]) e.get("tileCounts"));
    // the piece starts again at the top, with its cells and progress; the preview comes back whole
    player = e.get("currentPiece");
    next = e.get("nextPiece");
    // The piece returns at col 8 and row 0 rather than its saved col 5, keeping its tiles and
    // fallProgress 500; the preview keeps col 1 and row 2.
    assertArrayEquals(new Object[] {now, 8, 0, false, 2, 3, 4, 500},
        new Object[] {member(player, "tickCreated"), member(player, "col"), member(player, "row"), member(player, "wide"),
            member(player, "leftTile"), member(player, "rightTile"), member(player, "tipTile"), member(player, "fallProgress")});
    assertArrayEquals(new Object[] {1, 2, false, 7, 8, 9},
        new Object[] {member(next, "col"), member(next, "row"), member(next, "wide"), member(next, "leftTile"),
            member(next, "rightTile"), member(next, "tipTile")});
    // a game saved on the level intro comes back on the intro
    e.set("gameMode", 8);
    e.call("saveGame");
    e.set("resumeSaved", true);
    e.call("startGame");
    assertEquals(8, e.i("gameMode"));
  }
}
