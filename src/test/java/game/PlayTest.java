/*
 * Plays the game in the emulator and checks its rules by reading and writing the screen's static
 * state through Emulator. Most tests reach play, hold the loop, set the board, the falling piece
 * and the counters by hand, then let the loop run and wait for a game mode, sound id or popup; the
 * rule tests call the game's own routines on the held state instead. The board is 18 rows of 8
 * ints: 0 is empty, 2 to 9 are gems, 10 a stone, 11 a bomb and 12 a drill, with 32 added to a cell
 * that is being cleared. Game mode 0 is play, 4 a clear, 6 a level end and 8 a level intro.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Playing a game: new game, steering, landing, clearing, special pieces and the level end. */
public class PlayTest
{
  /** The tile values of a piece: its left, right and tip cell. */
  static final String[] TILES = {"leftTile", "rightTile", "tipTile"};

  Emulator e;

  @After
  public void stop() throws Exception
  {
    if (e != null) {
      e.stop();
    }
  }

  /** New game at the level through the picker, up to its intro. */
  void intro(int level) throws Exception
  {
    e = Emulator.toMainMenu(true);
    ((byte[]) e.get("options"))[3] = (byte) level;
    // options[3] holds the highest unlocked level, and the picker opens on it, so FIRE starts
    // exactly that level.
    e.activate(1);
    e.waitFor("the level picker", () -> e.menu() == 10);
    e.key(FIRE);
    e.waitFor("the level intro", () -> e.is("playing") && e.i("gameMode") == 8);
  }

  void play() throws Exception
  {
    e.key(FIRE);
    // restartClock clears once the level clock has started, so times measured from playTime are
    // valid from here on.
    e.waitFor("play with the level clock started", () -> e.i("gameMode") == 0 && !e.is("restartClock"));
  }

  void playing() throws Exception
  {
    e = Emulator.playing();
    e.waitFor("the level clock", () -> !e.is("restartClock"));
  }

  void set(Object... pairs)
  {
    for (int k = 0; k < pairs.length; k += 2) {
      e.set((String) pairs[k], pairs[k + 1]);
    }
  }

  void run()
  {
    // Lets the loop run again after Emulator.hold stopped it.
    e.set("gameStopped", false);
  }

  int p(String field) throws Exception
  {
    return ((Number) member(e.get("currentPiece"), field)).intValue();
  }

  int[] gems(String piece) throws Exception
  {
    Object o = e.get(piece);
    return new int[] {(Integer) member(o, TILES[0]), (Integer) member(o, TILES[1]), (Integer) member(o, TILES[2])};
  }

  void piece(int col, int row, boolean wide, int... gems) throws Exception
  {
    // col counts half-columns (in these tests a wide piece moves between 2 and 14), row is a board
    // row, and the tiles are given as left, right, tip.
    Object o = e.get("currentPiece");
    setMember(o, "col", col);
    setMember(o, "row", row);
    setMember(o, "wide", wide);
    for (int k = 0; k < 3; k++) {
      setMember(o, TILES[k], gems[k]);
    }
  }

  /** Keeps the piece where it is: its fall clock starts far ahead. */
  void hang() throws Exception
  {
    setMember(e.get("currentPiece"), "tickCreated", e.i("playTime") + 1000000);
  }

  int[] board()
  {
    return (int[]) e.get("board");
  }

  int at(int row, int col)
  {
    // The board is stored row by row, 8 cells to a row.
    return board()[row * 8 + col];
  }

  int cells(int value)
  {
    return (int) Arrays.stream(board()).filter(v -> v == value).count();
  }

  /**
   * Empties the board, fills its bottom rows (8 cells each: gem colours 2 to 9, s a stone) and
   * counts the gems of board and piece by colour.
   */
  void bottom(String... rows) throws Exception
  {
    // rows[0] goes to row 18 - rows.length, so the last string always lands in row 17; with no
    // strings the board is simply emptied.
    Arrays.fill(board(), 0);
    for (int k = 0; k < rows.length * 8; k++) {
      char c = rows[k / 8].charAt(k % 8);
      board()[(18 - rows.length) * 8 + k] = c == 's' ? 10 : c - '0';
    }
    // The colour counts, the exhausted flags and pieceTotal are rebuilt from the new board and the
    // current piece alone, so clears and used-up colours are reckoned against the hand-made board;
    // stones and specials are not counted, and neither is the preview.
    int[] count = (int[]) e.get("tileCounts");
    Arrays.fill(count, 0);
    Arrays.fill((boolean[]) e.get("tileExhausted"), false);
    int total = 0;
    for (int[] cells : new int[][] {board(), gems("currentPiece")}) {
      for (int v : cells) {
        if (v >= 2 && v <= 9) {
          count[v - 2]++;
          total++;
        }
      }
    }
    e.set("pieceTotal", total);
  }

  /** The texts of the live popups. */
  List<String> popups() throws Exception
  {
    List<String> texts = new ArrayList<String>();
    for (int k = 0; k < e.i("popupCount"); k++) {
      // popups is a ring of 10 slots; the live entries start at popupStart and wrap round.
      texts.add((String) member(((Object[]) e.get("popups"))[(e.i("popupStart") + k) % 10], "text"));
    }
    return texts;
  }

  String label(int id)
  {
    return ((String[]) e.get("labels"))[id];
  }

  void nextPiece() throws Exception
  {
    // A row below 2 means a fresh piece has been dealt at the top.
    e.waitFor("the next piece", () -> e.i("gameMode") == 0 && p("row") < 2);
  }

  // ---- the jobs ----

  @Test
  public void newGameWithoutASaveOpensThePickerThatStepsByKeysAndTapsAndStartsTheIntro() throws Exception
  {
    e = Emulator.toMainMenu(true);
    ((byte[]) e.get("options"))[3] = 3;
    e.activate(1);
    // Without a saved game, New game asks nothing and opens the level picker (menu 10) on the best
    // unlocked level.
    assertFalse(e.is("confirmShown"));
    assertEquals(10, e.menu());
    assertEquals(3, e.i("selectedLevel"));
    // The picker runs from 1 to options[3] and wraps: RIGHT from 3 gives 1, then two LEFTs give 3
    // and then 2.
    e.key(RIGHT);
    assertEquals(1, e.i("selectedLevel"));
    e.key(LEFT);
    e.key(LEFT);
    assertEquals(2, e.i("selectedLevel"));
    // The taps land half an arrow width inside each end of the selector bar; the right arrow steps
    // up and the left one steps down.
    int y = e.i("barY") + e.i("selectorHeight") / 2, arrow = e.i("arrowWidth") / 2;
    e.tap(e.i("barRightX") - arrow, y);
    assertEquals(3, e.i("selectedLevel"));
    e.tap(e.i("barX") + arrow, y);
    assertEquals(2, e.i("selectedLevel"));
    e.key(FIRE);
    e.waitFor("the level intro", () -> e.is("playing") && e.i("gameMode") == 8);
    // Level 2 needs 20 + 5 * (2 - 1) = 25 gems, as its level record gives.
    assertEquals(25, e.i("gemsLeft"));
    // the first piece counts among the gems of the level
    int gems = 0;
    for (int v : board()) {
      gems += v >= 2 && v <= 9 ? 1 : 0;
    }
    for (int v : gems("currentPiece")) {
      gems += v >= 2 && v <= 9 ? 1 : 0;
    }
    assertEquals(gems, e.i("pieceTotal"));
    String text = label(61).replace("%1", "2").replace("%2", "25");
    e.waitFor("the intro box", () -> text.equals(e.get("boxText")));
    e.tap(70, 150);
    e.waitFor("play", () -> e.i("gameMode") == 0);
  }

  @Test
  public void keysRepeatAndDragMoveThePieceKeysAndButtonsTurnSwapAndDropBlockedMovesAreRefused() throws Exception
  {
    playing();
    e.hold();
    hang();
    // The preview is set to all 5s so that the second drop below can be told apart from the first.
    piece(8, 0, true, 2, 3, 4);
    for (int k = 0; k < 3; k++) {
      setMember(e.get("nextPiece"), TILES[k], 5);
    }
    bottom();
    run();
    e.key(LEFT);
    assertEquals(7, p("col"));
    e.key(RIGHT);
    assertEquals(8, p("col"));
    int start = e.i("playTime");
    e.display().keyPressed(RIGHT);
    // From 8 to the edge at 14 is six steps: the first comes at once and five repeats of 100 ms
    // each need at least 500 ms.
    e.waitFor("the right edge", () -> p("col") == 14);
    assertTrue("one step per 100 ms", e.i("playTime") - start >= 500);
    e.frames(3);
    e.display().keyReleased(RIGHT);
    assertEquals(14, p("col"));
    e.display().pointerPressed(100, 150);
    // Press and drag put the piece under the finger's x: x 100 gives half-column 12 and x 45 gives
    // 5.
    e.waitFor("the piece under the finger", () -> p("col") == 12);
    e.display().pointerDragged(45, 150);
    e.waitFor("the piece under the finger", () -> p("col") == 5);
    e.display().pointerReleased(45, 150);
    e.key(UP);
    // Turning the wide piece makes it narrow and swaps right and tip, taking (2, 3, 4) to (2, 4,
    // 3); FIRE swaps left and right.
    assertArrayEquals(new int[] {2, 4, 3}, gems("currentPiece"));
    assertEquals(false, member(e.get("currentPiece"), "wide"));
    e.key(FIRE);
    assertArrayEquals(new int[] {4, 2, 3}, gems("currentPiece"));
    // The touch button at x 100 turns the piece back to wide, taking (4, 2, 3) to (3, 2, 4); the
    // one at x 73 swaps left and right.
    e.tap(100, 270);
    assertArrayEquals(new int[] {3, 2, 4}, gems("currentPiece"));
    assertEquals(true, member(e.get("currentPiece"), "wide"));
    e.tap(73, 270);
    assertArrayEquals(new int[] {2, 3, 4}, gems("currentPiece"));
    // a key after a tap does not act as the tap again
    e.key(RIGHT);
    assertArrayEquals(new int[] {2, 3, 4}, gems("currentPiece"));
    e.key(LEFT);
    // a stone beside the piece blocks the move left and the turn
    e.hold();
    setMember(e.get("currentPiece"), "row", 10);
    // A stone in row 10, column 1 sits beside the piece at half-column 5, row 10, so both LEFT and
    // UP leave it unchanged.
    board()[10 * 8 + 1] = 10;
    run();
    e.key(LEFT);
    e.key(UP);
    assertEquals(5, p("col"));
    assertEquals(true, member(e.get("currentPiece"), "wide"));
    e.key(DOWN);
    e.waitFor("the landing sound", () -> e.i("current_sound") == 7);
    nextPiece();
    assertEquals(3, cells(2) + cells(3) + cells(4));
    // current_sound is cleared so that the wait sees the next landing's 7, from the drop button at
    // x 46, which lands the all-5 piece.
    e.set("current_sound", -1);
    e.tap(46, 270);
    e.waitFor("the landing sound", () -> e.i("current_sound") == 7);
    nextPiece();
    assertEquals(3, cells(5));
  }

  @Test
  public void thePieceFallsAtTheLevelSpeedLandsAndItsCellsSlideIntoPlace() throws Exception
  {
    e = Emulator.playing();
    int interval = e.i("fallInterval");
    // Level 1 has speed 10, giving 8192 * 10 / 7 = 11702; a row takes an eighteenth of that, 650,
    // so row 1 comes between 650 and 1300 after the piece was made.
    assertEquals(8192 * 10 / 7, interval);
    e.waitFor("the first row", () -> p("row") == 1);
    int fallen = e.i("playTime") - p("tickCreated");
    assertTrue(fallen + " ms", fallen >= interval / 18 && fallen < 2 * interval / 18);
    e.hold();
    piece(7, 12, true, 5, 2, 5);
    // The fall clock is set just past 12 rows, in step with the row placed by hand, so the piece
    // falls on from row 12 at once.
    setMember(e.get("currentPiece"), "tickCreated", e.i("playTime") - 12 * interval / 18 - 1);
    bottom("00040000", "34343434");
    run();
    e.waitFor("the landing", () -> e.i("gameMode") != 0);
    assertEquals(7, e.i("current_sound"));
    // the piece moves as one (mode 1), then its cells one by one (mode 2)
    StringBuilder modes = new StringBuilder();
    e.waitFor("the next piece", () -> {
      char mode = (char) ('0' + e.i("gameMode"));
      if (mode != '3' && mode != '5' && (modes.length() == 0 || modes.charAt(modes.length() - 1) != mode)) {
        modes.append(mode);
      }
      return mode == '0';
    });
    assertEquals("120", modes.toString());
    // The two 5s rest in row 16 at columns 1 and 2 beside the 4, with the 2 above them in row 15;
    // 3 piece cells, the 8 of row 17 and the 4 fill 12 of the 144 cells.
    assertEquals(5, at(16, 1));
    assertEquals(5, at(16, 2));
    assertEquals(2, at(15, 3));
    assertEquals(3 + 8 + 1, 144 - cells(0));
  }

  @Test
  public void aGroupOfFourBlinksIsRemovedAndWhatFallsCanClearAgainWithCombo() throws Exception
  {
    playing();
    e.hold();
    piece(8, 0, true, 2, 3, 2);
    // The piece's two 2s join the three 2s of the bottom rows, making a group of five that is
    // marked 2 + 32 while it blinks.
    bottom("34522340", "34525543");
    run();
    e.key(DOWN);
    e.waitFor("the blinking group", () -> e.i("gameMode") == 4);
    assertEquals(5, cells(2 + 32));
    // The counter drops by five from 20 to 15, and colour 2 is used up, which adds the colour
    // bonus and its popup.
    assertEquals(15, e.i("gemsLeft"));
    // 10 for the landing, 60 for five gems, 250 + 50 for the first colour used up
    assertEquals(370, e.i("score"));
    // displayedScore counts up towards score over the following frames.
    assertTrue(e.i("displayedScore") < 370);
    assertTrue(popups().contains(label(51)));
    boolean shown = e.is("clearHighlight");
    e.waitFor("the blink", () -> e.is("clearHighlight") != shown);
    // the 5 above the cleared 2s falls and joins three other 5s
    e.waitFor("the second group", () -> e.i("gameMode") == 4 && cells(5 + 32) == 4);
    // The second clear of the same drop counts as combo 2, and the counter goes from 15 to 11.
    assertEquals(2, e.i("comboCount"));
    assertEquals(11, e.i("gemsLeft"));
    // 40 + combo 100 * (1 + 4 - 4), 250 + 2 * 50 for the second colour
    assertEquals(370 + 140 + 350, e.i("score"));
    assertEquals(4, e.i("current_sound"));
    assertTrue(popups().contains(label(48)));
    e.waitFor("the next piece", () -> e.i("gameMode") == 0 && e.i("fallingGemCount") == 0);
    assertEquals(0, cells(2) + cells(5) + cells(34) + cells(37));
    for (int gem : gems("currentPiece")) {
      // Colours 2 and 5 are both used up, so the next piece is dealt only from 3 and 4.
      assertTrue("used-up colours are not dealt", gem == 3 || gem == 4);
    }
    e.waitFor("the score counted up", () -> e.i("displayedScore") == 860);
    e.waitFor("the counter", () -> e.i("shownGemsLeft") == 11);
  }

  String specials() throws Exception
  {
    return Arrays.toString(Arrays.stream(gems("nextPiece")).filter(g -> g > 9).toArray());
  }

  @Test
  public void bombsBlastNearStonesDrillsCutToTheBottomAndBothComeByTheLevelChances() throws Exception
  {
    intro(16);
    // Level 16's record gives a 5 % bomb chance, a drill limit of 30 and a 5 % stone chance.
    assertEquals(5, e.i("bombChance"));
    assertEquals(30, e.i("drillInterval"));
    assertEquals(5, e.i("stoneChance"));
    play();
    e.hold();
    set("bombChance", 0, "stoneChance", 0, "drillCounter", 24);
    // With both chances at 0 and the counter at 24, two spawns put no special into the preview;
    // the third puts a drill (12) there and resets the counter.
    e.call("spawnPiece");
    e.call("spawnPiece");
    assertEquals("[]", specials());
    e.call("spawnPiece");
    assertEquals("[12]", specials());
    assertEquals(0, e.i("drillCounter"));
    // A chance of 100 makes the next preview a bomb (11), and later a stone (10).
    e.set("bombChance", 100);
    e.call("spawnPiece");
    assertEquals("[11]", specials());
    set("bombChance", 0, "stoneChance", 100);
    e.call("spawnPiece");
    assertEquals("[10]", specials());
    e.set("stoneChance", 0);
    // a bomb lands among stones and blasts those within reach
    piece(8, 0, true, 11, 2, 3);
    bottom("00000ss0", "0000sss0", "ssssssss");
    run();
    e.key(DOWN);
    e.waitFor("the blast", () -> e.i("gameMode") == 4);
    // The bomb cell reads 43 and blasted stones read 42; the stone at row 16, column 6 stays 10,
    // and 9 of the 13 stones are hit, so 4 are left once the next piece comes.
    assertEquals(43, at(16, 2));
    assertEquals(42, at(15, 5));
    assertEquals(10, at(16, 6));
    assertEquals(9, cells(42));
    nextPiece();
    assertEquals(4, cells(10));
    assertEquals(0, cells(42) + cells(43));
    // a drill lands on gems in row 15 and cuts one cell in each row below it
    e.hold();
    piece(8, 0, true, 12, 2, 3);
    bottom("23452340", "45234523");
    int total = e.i("pieceTotal"), bonus = e.i("gemsLeft");
    run();
    e.key(DOWN);
    e.waitFor("the path", () -> e.i("gameMode") == 4);
    // The drill plays sound 6 and marks two cells 44, one in each of rows 16 and 17; those gems
    // leave pieceTotal but do not lower the counter.
    assertEquals(6, e.i("current_sound"));
    assertEquals(2, cells(44));
    assertEquals(total - 2, e.i("pieceTotal"));
    assertEquals(bonus, e.i("gemsLeft"));
  }

  @Test
  public void theSidePanelShowsTheLevelThePreviewThatComesNextAndTheTimerWithItsWarning() throws Exception
  {
    intro(5);
    // Level 5 is timed, as every fifth level is, so its intro shows the bonus text.
    String text = label(62).replace("%1", "5");
    e.waitFor("the intro box", () -> text.equals(e.get("boxText")));
    play();
    e.waitFor("the level number", () -> e.i("shownLevel") == 5);
    e.hold();
    int[] preview = gems("nextPiece");
    piece(8, 0, true, 2, 3, 4);
    bottom();
    run();
    e.key(DOWN);
    nextPiece();
    // The preview taken before the drop becomes the current piece after it.
    assertArrayEquals(preview, gems("currentPiece"));
    e.hold();
    hang();
    // With the level started 19.8 s ago, 10 of its 30 s are left after another 200 ms of play; the
    // warning appears then, and play goes on in mode 0.
    e.set("levelStartTime", e.i("playTime") - 19800);
    assertFalse(popups().contains(label(55)));
    run();
    e.waitFor("the 10 seconds warning", () -> popups().contains(label(55)));
    assertEquals(0, e.i("gameMode"));
  }

  @Test
  public void aTimedLevelEndsWhenItsThirtySecondsAreUp() throws Exception
  {
    intro(10);
    play();
    e.hold();
    hang();
    int score = e.i("score");
    // With 29.9 s gone the 30 s run out within 100 ms: the level ends in mode 6 with sound 8, adds
    // no points and unlocks level 11.
    e.set("levelStartTime", e.i("playTime") - 29900);
    run();
    e.waitFor("the level end", () -> e.i("gameMode") == 6);
    assertEquals(8, e.i("current_sound"));
    assertEquals(score, e.i("score"));
    assertEquals(11, ((byte[]) e.get("options"))[3]);
    e.waitFor("the end text", () -> label(46).equals(e.get("boxText")));
  }

  @Test
  public void clearingTheLastGemsOfTheCounterEndsTheLevelUnlocksSavesAndIntroducesTheNext() throws Exception
  {
    playing();
    e.hold();
    e.set("gemsLeft", 4);
    piece(8, 0, true, 2, 3, 4);
    bottom("34522540", "34523543");
    ((boolean[]) e.get("exhaustBonusGiven"))[7] = true;
    run();
    e.key(DOWN);
    e.waitFor("the level end", () -> e.i("gameMode") == 6);
    // The level end clears the colour bonus flag that was set beforehand.
    assertFalse(((boolean[]) e.get("exhaustBonusGiven"))[7]);
    // 10 + 40 + 300 for the clear of four, 1000 for level 1
    assertEquals(1350, e.i("score"));
    assertEquals(2, ((byte[]) e.get("options"))[3]);
    // The end text is label 44 and the praise label 56 on a new line.
    String text = label(44).replace("%1", "1") + "\n" + label(56);
    e.waitFor("the end text", () -> text.equals(e.get("boxText")));
    e.waitFor("the end sound", () -> e.i("current_sound") == 3);
    e.waitFor("the next intro", () -> e.i("gameMode") == 8);
    assertEquals(2, e.i("selectedLevel"));
    assertEquals(25, e.i("gemsGoal"));
    // By the time the next intro is up, both the options record and the saved game, which starts
    // with the level as an int, hold level 2.
    assertEquals(2, ((byte[]) e.call("readRecord", "ropt"))[3]);
    byte[] saved = (byte[]) e.call("readRecord", "mrg_pup_sd");
    assertEquals(2, new DataInputStream(new ByteArrayInputStream(saved)).readInt());
    String intro = label(61).replace("%1", "2").replace("%2", "25");
    e.waitFor("the intro box", () -> intro.equals(e.get("boxText")));
  }

  // ---- the rules ----

  int fill(int col, int row) throws Exception
  {
    e.call("clearMarkers");
    return (Integer) e.call("fillRegion", col, row, 0, false);
  }

  @Test
  public void theFloodFillJoinsTheSixNeighboursOfOneColourOnTheStaggeredRows() throws Exception
  {
    playing();
    e.hold();
    // rows 15 to 17; the even row 16 is drawn half a cell to the right
    bottom("00202000", "0202s300", "00022s30");
    // row/col 16/3 touches 15/3, 15/4, 17/3 and 17/4, not 15/2; 17/6 reaches 16/5 up to the left
    assertEquals(4, fill(3, 17));
    // clusterLast is the index of the last cell found: 3 for a group of four.
    assertEquals(3, e.i("clusterLast"));
    assertEquals(4, fill(4, 15));
    // 15/2 reaches only 16/1 below-left, so the two of them form a group of two.
    assertEquals(2, fill(2, 15));
    assertEquals(2, fill(1, 16));
    assertEquals(2, fill(6, 17));
    // stones, empty cells and cells being cleared join nothing
    assertEquals(0, fill(4, 16));
    assertEquals(0, fill(0, 17));
    board()[17 * 8 + 3] = 2 + 32;
    // With 17/3 marked as clearing, the group from 16/3 keeps only 16/3, 15/4 and 17/4.
    assertEquals(3, fill(3, 16));
  }

  @Test
  public void pointsGrowWithGroupSizeComboAndLevelAndAUsedUpColourPaysOnce() throws Exception
  {
    playing();
    e.hold();
    set("gemsGoal", 100, "gemsLeft", 100);
    // Each pair is a group size and its points with no combo at level 1; groups above 8 also bring
    // the Great popup.
    int[][] table = {{3, 40}, {4, 40}, {5, 60}, {6, 100}, {7, 180}, {8, 250}, {9, 1000}, {10, 2000}, {12, 4000}};
    for (int[] row : table) {
      set("score", 0, "popupCount", 0);
      e.call("awardScore", row[0], false);
      assertEquals("group of " + row[0], row[1], e.i("score"));
      assertEquals(row[0] > 8, popups().contains(label(49)));
    }
    assertEquals(4, e.i("current_sound"));
    // combo 2 at level 3: (90 + 10 * 3) * (1 + 2 + 5 - 4)
    set("score", 0, "popupCount", 0, "comboCount", 2, "selectedLevel", 3);
    e.call("awardScore", 5, true);
    // 60 for the group plus (90 + 10 * 3) * 4 = 480 for the combo makes 540, with only the Combo
    // popup and sound 6.
    assertEquals(60 + 120 * 4, e.i("score"));
    assertEquals(Arrays.asList(label(48)), popups());
    assertEquals(6, e.i("current_sound"));
    // the counter passing half the quota and reaching 20
    set("comboCount", 0, "popupCount", 0, "gemsGoal", 40, "gemsLeft", 20);
    e.call("awardScore", 5, false);
    assertEquals(Arrays.asList(label(52), label(53)), popups());
    // colours used up pay 250 + 50 per level, 50 more for each further colour, once per colour
    e.set("score", 0);
    int[] count = (int[]) e.get("tileCounts");
    count[0] = 2;
    count[1] = 1;
    setMember(e.get("nextPiece"), "rightTile", 2);
    e.call("awardSpecial", 2, 1);
    // The first call takes colour 2 from 2 down to 1 and pays nothing; the second uses it up, pays
    // 300 times level 3, plays sound 1 and replaces the colour in the preview.
    assertEquals(0, e.i("score"));
    e.call("awardSpecial", 2, 1);
    assertEquals(3 * (250 + 50), e.i("score"));
    assertEquals(1, e.i("current_sound"));
    assertNotEquals("the preview loses the colour", 2, gems("nextPiece")[1]);
    // Colour 3 is the second colour used up and pays 350 * 3; using up colour 2 again adds
    // nothing.
    e.call("awardSpecial", 3, 1);
    count[0] = 1;
    e.call("awardSpecial", 2, 1);
    assertEquals(3 * (250 + 50) + 3 * (250 + 100), e.i("score"));
  }

  boolean check(String routine, int col, int row, boolean wide, int... cells) throws Exception
  {
    // Puts colour 3 at the given row, column pairs of an empty board and asks the routine about a
    // piece of three 2s.
    Arrays.fill(board(), 0);
    for (int k = 0; k < cells.length; k += 2) {
      board()[cells[k] * 8 + cells[k + 1]] = 3;
    }
    piece(col, row, wide, 2, 2, 2);
    return (Boolean) e.call(routine);
  }

  @Test
  public void aPieceLandsOnAnyCellBelowItAndMovesOrTurnsOnlyIntoFreeCells() throws Exception
  {
    playing();
    e.hold();
    // piece at half-column, row; cells given as row, column
    assertTrue(check("isBlockedBelow", 8, 16, true));
    assertFalse(check("isBlockedBelow", 8, 10, true));
    assertTrue(check("isBlockedBelow", 8, 10, true, 12, 4));
    assertTrue(check("isBlockedBelow", 8, 10, true, 11, 3));
    assertTrue(check("isBlockedBelow", 8, 11, true, 13, 4));
    assertFalse(check("isBlockedBelow", 8, 11, true, 13, 5));
    assertTrue(check("isBlockedBelow", 8, 10, true, 12, 2));
    // At half-column 8, row 10, a cell at 12/2 blocks a wide piece but not a narrow one.
    assertFalse(check("isBlockedBelow", 8, 10, false, 12, 2));
    assertFalse(check("canMoveLeft", 2, 10, true));
    assertFalse(check("canMoveRight", 14, 10, true));
    assertFalse(check("canMoveLeft", 8, 10, true, 11, 2));
    assertTrue(check("canMoveLeft", 8, 10, true, 11, 1));
    assertFalse(check("canMoveRight", 8, 10, true, 11, 5));
    assertTrue(check("canMoveRight", 8, 10, true, 11, 6));
    assertFalse(check("canRotate", 8, 11, true, 11, 2));
    assertTrue(check("canRotate", 8, 11, true, 11, 5));
    assertTrue(check("canRotate", 8, 10, true, 10, 3));
  }

  String place(int x, int y) throws Exception
  {
    e.set("fallingGemCount", 0);
    // placeCell puts value 7 at half-column x, row y; true means the cell started to move, and
    // fallingGems[0] then holds its direction.
    boolean moving = (Boolean) e.call("placeCell", x, y, 7);
    return moving ? "move " + member(((Object[]) e.get("fallingGems"))[0], "moveCode") : "settled";
  }

  String search(int col, int row) throws Exception
  {
    set("fallingGemCount", 0, "gameMode", 0);
    piece(col, row, true, 5, 2, 5);
    // beginSearch splits the landed piece into fallingGems; the result gives the mode and the move
    // code of each of the three cells.
    e.call("beginSearch");
    StringBuilder s = new StringBuilder("mode " + e.i("gameMode") + ":");
    for (int k = 0; k < 3; k++) {
      s.append(member(((Object[]) e.get("fallingGems"))[k], "moveCode"));
    }
    return s.toString();
  }

  @Test
  public void cellsFallStraightOrDiagonallySlideOnTheFloorAndSettleWhenHeld() throws Exception
  {
    playing();
    e.hold();
    // one cell at half-column x, row y: 2 down, 1 down-left, 0 down-right, 3 left, 4 right
    bottom("00000000", "00000000");
    assertEquals("move 2", place(7, 15));
    assertEquals(17, at(16, 2));
    assertEquals(16, at(16, 3));
    bottom("00000000");
    assertEquals("settled", place(7, 17));
    // Half-column 7 in row 17 is column 3.
    assertEquals(7, at(17, 3));
    bottom("00330000", "00000000");
    assertEquals("settled", place(7, 15));
    assertEquals(7, at(15, 3));
    bottom("00030000", "00000000");
    assertEquals("move 1", place(7, 15));
    bottom("00300000", "00000000");
    assertEquals("move 0", place(7, 15));
    bottom("00003000");
    assertEquals("move 3", place(8, 17));
    bottom("00030000");
    assertEquals("move 4", place(8, 17));
    // a landed piece falls on, spreads flat between two cells, or lets its cells go one by one
    bottom("34343434");
    assertEquals("mode 1:222", search(8, 10));
    assertEquals("mode 1:342", search(8, 15));
    // Once the piece has spread flat, stepSearch reports no further move.
    assertFalse((Boolean) e.call("stepSearch"));
    bottom("00040000", "34343434");
    assertEquals("mode 2:102", search(8, 14));
  }

  @Test
  public void theLevelEndsOnTheCounterOrAClearBoardNotBeforeAndATimedOneOnlyOnTime() throws Exception
  {
    playing();
    e.hold();
    hang();
    set("pieceTotal", 10, "score", 0, "gemsLeft", 0);
    e.call("updateState");
    // With the counter at 0 the level ends in mode 6 and pays 1000 for level 1.
    assertEquals(6, e.i("gameMode"));
    assertEquals(1000, e.i("score"));
    // a clear board pays 500 and 10 for each gem left on the counter, per level
    set("gameMode", 0, "score", 0, "gemsLeft", 7, "pieceTotal", 0);
    e.call("updateState");
    assertEquals(6, e.i("gameMode"));
    assertEquals(500 + 70 + 1000, e.i("score"));
    assertEquals(2, e.i("current_sound"));
    assertTrue(popups().contains(label(50)));
    // nothing cleared yet
    set("gameMode", 0, "gemsLeft", e.i("gemsGoal"));
    e.call("updateState");
    assertEquals(0, e.i("gameMode"));
    // a quarter of the quota left speeds the fall up, once
    int interval = e.i("fallInterval");
    set("pieceTotal", 10, "gemsLeft", 5);
    e.call("updateState");
    e.call("updateState");
    // Two calls with 5 of the 20 gems left cut the interval to two thirds just once.
    assertEquals(interval * 2 / 3, e.i("fallInterval"));
    assertTrue(popups().contains(label(54)));
    // a timed level ignores the counter and ends after 30 s without the level bonus
    set("bonusActive", true, "gemsLeft", 0, "score", 0, "levelStartTime", e.i("playTime") - 29000);
    e.call("updateState");
    assertEquals(0, e.i("gameMode"));
    e.set("levelStartTime", e.i("playTime") - 30000);
    e.call("updateState");
    assertEquals(6, e.i("gameMode"));
    assertEquals(0, e.i("score"));
    assertEquals(8, e.i("current_sound"));
    // the best level is raised to at most 30
    e.set("selectedLevel", 30);
    e.call("completeLevel", true);
    // Completing at level 30 leaves the best level at 30.
    assertEquals(30, ((byte[]) e.get("options"))[3]);
  }
}
