/*
 * Runs a whole MIDP game on one full-screen canvas and one worker thread. run reads the index
 * resource "i" into menuData and dataTable, sets up the options, then loops: updateTimer,
 * processInput, and then either updateMenu or updateState, waiting after each pass until paint has
 * drawn the frame. Key and pointer callbacks arrive on the UI thread and only queue codes and
 * touch coordinates; processInput replays them on the worker thread into handleKey for the
 * table-driven menus or handleGameInput for play. Sprites are decoded from "g" resources into
 * palette PNGs built in memory, while sounds, strings and level data come from other "/a/"
 * resources, and options, high scores and a saved game live in record stores. All state is static
 * and shared by both threads, and paint chooses the loading screen, name entry, menu screens or
 * game from the showProgress, textInputActive and playing flags.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas
  implements Runnable
{
  /**
   * Lookup table for the byte-at-a-time CRC-32 that PNG chunks need. It is null until updateCrc
   * first runs, then holds 256 entries, one per byte value.
   */
  private static int[] crc_table;
  /**
   * Running CRC register shared by updateCrc and writeChunk. It only has meaning between
   * writeChunk's preset to -1 and the complement that writeChunk appends.
   */
  private static int crc_value;
  /**
   * Next write index in pngBuffer while encodePng builds an image. Each image starts again from 0,
   * so only one PNG is held at a time.
   */
  private static int png_pos;
  /**
   * Byte length of the PNG built last, which loadFrames passes to createPngImage.
   */
  private static int png_size;
  /**
   * Chunk type codes. writeChunk writes these four bytes and feeds them to the CRC before the
   * chunk data, as the PNG format requires.
   */
  private static byte[] PNG_CHUNK_IHDR = "IHDR".getBytes();
  private static byte[] PNG_CHUNK_PLTE = "PLTE".getBytes();
  private static byte[] PNG_CHUNK_TRNS = "tRNS".getBytes();
  /** Block code IEND */
  private static byte[] PNG_CHUNK_IEND = "IEND".getBytes();
  /** Block code IDAT */
  private static byte[] PNG_CHUNK_IDAT = "IDAT".getBytes();
  /**
   * One colour table per palette index, read from resource "p" on the first loadGroup call.
   * Entries are RGB565 shorts, and slot 0 of each table is never read from the resource.
   */
  private static short[][] palettes;
  /**
   * Set once the palettes have been read, so later loadGroup calls skip resource "p".
   */
  private static boolean color_init_ok = false;
  /**
   * Staging area for one chunk's data before writeChunk copies it out. Its 4096 bytes fit a
   * 4087-byte stored block plus its 5-byte header.
   */
  private static byte[] outputBuffer = new byte[4096];
  /**
   * Holds the PNG being written from index 0 and, near its end, the raw pixels still to be
   * encoded. Both share its 15967 bytes, which bounds how large a frame can be.
   */
  private static byte[] pngBuffer = new byte[15967];
  /**
   * Palette of the frame being decoded, read from the sprite stream. A value of 255 makes
   * loadFrames read four bytes per pixel instead of one.
   */
  private static int palette_index;
  /**
   * Set by rotatePixels and cleared by flipPixels and loadFrames. encodePng reads it to write the
   * swapped width and height into IHDR.
   */
  private static boolean image_rotated;
  /**
   * Width and height of the frame being decoded, as stored in the stream before any rotation.
   */
  private static int m_width;
  private static int m_height;
  /**
   * Untransformed copy of the current frame's pixels. Every flipped or rotated variant is built
   * from it, so transforms never build on one another.
   */
  private static byte[] pixelBackup = new byte[15967];
  /**
   * Index in pngBuffer where the current frame's pixels begin; transformed variants are written
   * back at the same place.
   */
  private static int pixel_offset;
  /**
   * Decoded images by image index. Each sprite group owns a range given by menuData from 38, and
   * null means that range is not loaded.
   */
  private static Image[] spriteImages = new Image[68];
  /**
   * For image index i, the transform code of the variant stored at i+1, with 15 marking the last
   * variant of a frame. findFrame walks these codes.
   */
  private static int[] frameCodes = new int[68];
  private static int backup_offset;
  /**
   * Per sound bank, whether loadSound has read its data; endGame clears bank 1 again.
   */
  private static boolean[] media_is_loaded;
  /**
   * Sound index last passed to playSoundEffect, or -1 after stopSound. updateMusic compares it
   * with 0 so that music already playing is not restarted.
   */
  private static int current_sound;
  /**
   * Raw bytes of each loaded sound, indexed by the slot that menuData from 109 gives for a sound
   * index.
   */
  private static byte[][] soundData;
  /**
   * Attached to each player that startPlayer creates.
   */
  private static PlayerListener playerListener = new SoundListener();
  /**
   * The single Player in use; starting any sound stops and closes the previous one first.
   */
  private static Player media_musicplayer;
  private static VolumeControl media_volumecontrol;
  /**
   * Set once loadSound has created the bank tables; stopSound does nothing before that.
   */
  private static boolean media_worktable_ok = false;
  /**
   * Font ids 0, 1 and 2 map to these three fonts through getFont, all large bold proportional; id
   * 16 maps to smallFont.
   */
  private static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  private static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  /** Large font */
  private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Colour of the shadow and outline passes in drawText. Callers set it just before drawing,
   * usually to 0.
   */
  private static int textOutlineColor;
  /**
   * drawText skips Graphics.setFont when the graphics object, tickCount and font id equal these.
   * paint resets the style to -1, so each paint sets the font on its first text.
   */
  private static int cached_font_style = -1;
  private static int cached_font_set = -1;
  private static Graphics cached_graphics = null;
  /**
   * Last rectangle given to setClip. Board drawing narrows it and then restores the full 240 by
   * 298 screen.
   */
  private static int clipX = 0;
  private static int clipY = 0;
  private static int clipWidth = 240;
  /** Height of the game screen */
  private static int clipHeight = 298;
  /**
   * Count of updateTimer calls since resetTimer. drawText also uses it to tell passes apart in its
   * font cache.
   */
  private static int tickCount;
  /**
   * Smoothed milliseconds since startMillis. updateTimer moves it by the average frame interval
   * and pulls it toward the real clock.
   */
  private static int elapsedTime;
  /**
   * Smoothed time that only advances while playing is set. Every in-game timer, popup and
   * animation is measured against it.
   */
  private static int playTime;
  /**
   * How far elapsedTime moved in the last updateTimer call. It is never negative, and is replaced
   * by 10 after a real-time jump of more than a second.
   */
  private static int frameDelta;
  /**
   * Toggled by updateTimer every 300 ms; cursors, clamped menu arrows and low counters show only
   * while it is set.
   */
  private static boolean blinkOn;
  private static int blinkTimer;
  private static boolean paused;
  /**
   * Raw milliseconds since startMillis at the last updateTimer call.
   */
  private static int realTime;
  private static int previousTime;
  /**
   * Number of valid entries in sampleTimes, from 0 up to 4.
   */
  private static int sampleCount;
  /**
   * Mean gap in milliseconds between the valid samples in sampleTimes; 0 until two samples exist.
   */
  private static int averageInterval;
  /**
   * System time in milliseconds when run started, cut to int; all timers count from it.
   */
  private static int startMillis;
  /**
   * The last four real times, oldest first, used to average the frame interval.
   */
  private static int[] sampleTimes = new int[4];
  /**
   * Settings kept in record "ropt", four bytes. [0] is the sound flag, [1] the volume from 0 to 64
   * in steps of 8, and [3] the highest level reached, which bounds the level selector.
   */
  private static byte[] options;
  /**
   * One type code per sound index, read from resource "i". playSoundEffect picks the player
   * content type from it, and 0 means the sound is silent.
   */
  private static byte[] resource_types;
  /**
   * 257 shorts from resource "i" holding the tables everything else indexes: key maps from 0,
   * string group bounds from 33, sprite group bounds from 38, first image of each animation from
   * 42, and sound tables from 105. Menu records live from 118 and are found through the bases at
   * 170. Four-short item records start at 181.
   */
  private static short[] menuData;
  /**
   * 211 ints from resource "i". They hold byte offsets of string groups in "l" from index 0, sound
   * start offsets from 4 and sound lengths from 13. From 22 come triples of file number, offset
   * and length for each level's parameters and board.
   */
  private static int[] dataTable;
  /**
   * False until run has finished its setup. updateDuringLoad does nothing while it is false, so
   * early loading never waits on paint.
   */
  private static boolean initialized;
  /**
   * Set after setup. It makes the progress screen show the loading label and, once a second has
   * passed, the background.
   */
  private static boolean loadingScreen;
  /**
   * Volume read from "ropt", held back while run forces sound off for the start screen; the
   * command of item 9 restores it.
   */
  private static byte savedOption;
  /**
   * Set by wrapText during a long layout so that paint draws only the small box with animated
   * dots. The soft keys and scroll arrows skip drawing while it is set.
   */
  private static boolean loadingDotsPending;
  /**
   * Counts dot frames: 1 + dotAnim % 3 dots are shown, cycling 1, 2, 3.
   */
  private static int dotAnim;
  /**
   * Last pointer position, or -1 after resetInput; the touch hit tests throughout read it.
   */
  private static int touchX;
  private static int touchY;
  /**
   * Where the current press started. pointerDragged measures dragDelta from pressY, and the level
   * selector hit-tests this point.
   */
  private static int pressX;
  private static int pressY;
  /**
   * True for the one loop pass after a pointer event, so updateMenu re-selects the item under the
   * finger once.
   */
  private static boolean pointerUpdated;
  /**
   * The only open resource stream; openResource closes any earlier one before opening the next.
   */
  private static DataInputStream resource_stream;
  /** Menu textes */
  private static String[] labels = new String[65];
  /**
   * Set by the pointer callbacks on the UI thread and consumed by processInput on the game thread.
   */
  private static boolean pointerEvent = false;
  /**
   * True between a drag event and the release. dragDelta is pressY minus the current y, so it is
   * positive when the finger has moved up.
   */
  private static boolean dragging;
  private static int dragDelta;
  /**
   * Queue of up to 20 key events, their codes shifted by 204; keyQueuePressed tells presses from
   * releases.
   */
  private static int[] keyQueueCodes = new int[20];
  /**
   * Held state per shifted key code; 304 slots cover MIDP codes from -204 to 99.
   */
  private static boolean[] keyHeld = new boolean[304];
  private static boolean[] keyQueuePressed = new boolean[20];
  /**
   * Number of queued events; processInput empties the queue after each replay.
   */
  private static int keyQueueLength = 0;
  /**
   * Set by every key event. The loop's wait for paint keeps sleeping while input keeps arriving.
   */
  private static boolean repaintPending;
  /** Object of graphical context */
  private static Graphics paintGraphics;
  /**
   * paint draws nothing unless requestRedraw set this first, so paints the system starts on its
   * own leave the screen as it was.
   */
  private static boolean needsPaint = false;
  /**
   * Set at the end of paint and cleared by requestRedraw. The worker thread sleeps in a loop on it
   * to wait for a frame to be drawn.
   */
  private static boolean painted;
  /** Data buffer output stream */
  private static ByteArrayOutputStream saveBuffer;
  /** Data output stream */
  private static DataOutputStream saveWriter;
  /** Data buffer input stream */
  private static ByteArrayInputStream loadBuffer;
  /** Data input stream */
  private static DataInputStream dataInput;
  /**
   * True from the first start of play until the game is torn down. Menus opened while it is set
   * are the in-game pause menus.
   */
  private static boolean gameStarted;
  /**
   * True while the game, not a menu, is in front; updateTimer only adds to playTime while it is
   * set.
   */
  private static boolean playing;
  /**
   * Makes paint draw the loading screen; waitForPaint sets it for the length of one paint.
   */
  private static boolean showProgress;
  /**
   * Set by hideNotify and cleared by showNotify. While it is set the main loop sleeps instead of
   * updating.
   */
  public static boolean gameStopped;
  /**
   * Asks the loop to request a paint after this pass and to wait until it is done.
   */
  private static boolean repaintRequested;
  /**
   * Asks the next paint for a full redraw rather than updating only the counters that changed.
   */
  private static boolean needsRedraw;
  /** Instantiated midlet object */
  private static GameMidlet midlet;
  /**
   * The worker thread. destroy sets it to null, and every loop in this class checks for that and
   * returns.
   */
  public static Thread gameThread;
  /** Instantiated canvas object */
  private static GameScreen instance;
  /**
   * Time of the last key press. The loop only blocks on keyLock once ten seconds have passed since
   * it.
   */
  private static int lastWakeTime;
  /**
   * Monitor that keyPressed notifies, waking the loop from its idle wait.
   */
  private static Object keyLock = new Object();
  /**
   * Set when drawScreen has drawn a menu and cleared at the top of each loop pass; the loop may
   * block only while it is set.
   */
  private static boolean idle;
  /**
   * Set by a menu action to leave the menus. updateMenu then returns false, and run starts or
   * resumes the game.
   */
  private static boolean leaveMenu;
  /**
   * True while the start screen shows; a key press once startScreenReady is set leaves it.
   */
  private static boolean startScreen;
  /**
   * True while a yes/no confirmation is shown; handleKey then only answers it or pages its text.
   */
  private static boolean confirmShown;
  private static boolean startScreenReady;
  /**
   * Set once enterMenu has patched the main menu tables, so the patch runs once per run.
   */
  private static boolean menuPrepared;
  /**
   * Item whose action waits on the confirmation; command 13 runs it.
   */
  private static int confirmItem;
  private static String confirmText;
  /**
   * Open menus from the root, at most five deep; selectionStack keeps each level's cursor for
   * closeMenu.
   */
  private static int[] menuStack = new int[5];
  private static int[] selectionStack = new int[5];
  /** Indices of the items shown in the current menu */
  private static int[] visibleItems = new int[9];
  private static int menuDepth;
  /** Menu cursor */
  private static int selectedIndex;
  /** Number of items in the current menu */
  private static int itemCount;
  /**
   * 0 is a list of items, 1 a scrolling text, and 2 a special screen drawn by menu number (10 is
   * the level selector, 5 the high scores).
   */
  private static int menuType;
  /**
   * Label index of the menu's title.
   */
  private static int menuTitle;
  /**
   * First list row shown; updateMenu keeps selectedIndex inside the window that starts here.
   */
  private static int scrollOffset;
  /**
   * Menu to open after the main menu on the next enterMenu, or -1; a lost game sets it to 5.
   */
  private static int pendingMenu;
  /**
   * Menu to reopen when the game returns to the menus, or -1 for the pause menu 2.
   */
  private static int resumeMenu;
  /**
   * First line shown in a text menu, clamped to 0..maxScroll.
   */
  private static int textScroll;
  /**
   * Number of list rows that fit between the title and the soft-key strip.
   */
  private static int visibleRows;
  /**
   * Page of the confirmation text shown, from 0 to pageCount - 1.
   */
  private static int confirmPage;
  /**
   * textScroll when the current drag began; the drag adds whole lines to it.
   */
  private static int dragStartScroll;
  /**
   * Table number whose data scores and highScoreNames hold, or -1 when none is loaded.
   */
  private static int cachedScoreTable;
  /**
   * High-score table in five blocks of 10 ints: score, rank, level, time in seconds, and a fifth
   * value that decides whether equal scores share a rank.
   */
  private static int[] scores;
  /**
   * Names in two blocks of 10: the player name, then a second string that is written empty.
   */
  private static String[] highScoreNames;
  /**
   * Lines that fit in the height given to wrapText, at least 1.
   */
  private static int visibleLines;
  /**
   * Lines produced by the last wrapText.
   */
  private static int lineCount;
  /**
   * Pages of visibleLines lines needed for lineCount, rounded up.
   */
  private static int pageCount;
  /**
   * lineCount - visibleLines. It is negative when the text fits, which turns scrolling off.
   */
  private static int maxScroll;
  /**
   * Per wrapped line: anchor, text, right-column value of a two-column line, and paragraph number;
   * 140 lines at most.
   */
  private static int[] lineAnchors = new int[140];
  private static String[] lineTexts = new String[140];
  private static String[] lineValues = new String[140];
  private static byte[] lineParagraphs = new byte[140];
  /**
   * Paragraph drawn in black by drawTextLines; wrapText sets -1, meaning none.
   */
  private static int highlightedParagraph;
  /**
   * False while wrapText rebuilds the line arrays; drawTextLines draws nothing until it is set
   * again.
   */
  private static boolean layoutReady;
  /**
   * Frame of the message box built by drawTextBox; textX and textY are the origin of its first
   * line.
   */
  private static int textBoxX;
  private static int textBoxY;
  private static int textBoxW;
  private static int textBoxH;
  private static int textX;
  private static int textY;
  /**
   * Widest line measured by wrapText. drawTextBox resets it before wrapping and uses it to size
   * the box.
   */
  private static int maxLineWidth;
  /**
   * Font, first shown line and wrap width used when drawing the message box.
   */
  private static int textFont;
  private static int scrollLine;
  private static int wrapWidth;
  /**
   * Layout arguments that wrapText remembers when asked, so run can lay messageText out again when
   * play resumes.
   */
  private static int layoutFont;
  private static int layoutWidth;
  private static int layoutHeight;
  private static String messageText;
  /**
   * Text being edited in readInput; its soft-key label, title, active flag and length cap follow.
   */
  private static String inputText;
  private static int inputLeftLabel;
  private static String inputTitle;
  private static boolean textInputActive;
  private static int maxInputLength;
  /**
   * Time the cursor was last restarted by a delete.
   */
  private static int cursorBlinkStart;
  /**
   * Position in charset of the character offered at the cursor.
   */
  private static int charIndex;
  private static boolean deletePressed;
  /**
   * Characters offered for name entry, loaded from "b0" only while readInput runs.
   */
  private static byte[] charset;
  /**
   * Set when the entry is confirmed; ends readInput's loop.
   */
  private static boolean inputDone;
  /**
   * Start of the current sweep of the progress bar.
   */
  private static int loadingStartTime;
  /**
   * Time of the last progress paint; updateDuringLoad paints at most every 100 ms.
   */
  private static int lastTickTime;
  /**
   * Width in pixels of the filled part of the progress bar, from 0 to 119.
   */
  private static int progressWidth;
  /**
   * Tells paint to redraw the loading background. updateDuringLoad also sets it after a second
   * without a paint, and so do menu actions that start loading.
   */
  private static boolean actionPending;
  /**
   * Created on first use by nextRandom.
   */
  private static Random random;
  /**
   * Sine of each whole degree from 0 to 359, built in startGame and freed in endGame.
   */
  private static short[] sineTable;
  /**
   * Geometry of the level selector, set in setupMenu and reused by drawScreen and by the touch
   * tests in handleKey.
   */
  private static int selectorHeight;
  private static int titleHeight;
  private static int arrowWidth;
  private static int barY;
  private static int selectorWidth;
  private static int barX;
  private static int barRightX;
  /**
   * Table shown on the high-score screen, or -1. setupMenu and the lose sequence load table 0 when
   * this differs.
   */
  private static int scoreTableId;
  /**
   * Text and fixed placement the message box was last laid out for; any difference makes
   * drawTextBox lay it out again.
   */
  private static String boxText;
  private static int boxCachedX;
  private static int boxCachedY;
  private static int boxCachedAlign;
  /**
   * Final outer frame of the message box after padding.
   */
  private static int boxX;
  private static int boxY;
  private static int boxW;
  private static int boxH;
  /**
   * Ring of 10 short messages. popupStart is the oldest and popupCount how many are live.
   */
  private static Effect[] popups;
  private static int popupStart;
  private static int popupCount;
  /**
   * Set when any message label is 126 pixels wide or more; then only one popup shows at a time and
   * it does not rise.
   */
  private static boolean popupSingle;
  private static int score;
  /**
   * Score as shown; stepDisplayedScore moves it toward score, so the counter rolls.
   */
  private static int displayedScore;
  /**
   * Makes the next partial redraw draw the score counter.
   */
  private static boolean scoreChanged;
  /**
   * Per ordinary tile type, whether its one-time bonus was paid; exhaustBonusCount decides how
   * large the next one is.
   */
  private static boolean[] exhaustBonusGiven;
  private static int exhaustBonusCount;
  /**
   * Clears in a row during one landing. awardScore adds a bonus that grows with it, and spawnPiece
   * resets it.
   */
  private static int comboCount;
  // board cells, 8 per row
  private static int[] board;
  /**
   * Cells of the group being collected, valid up to clusterLast. fillRegion appends to it and
   * clearMarkers resets it.
   */
  private static Cell[] slots;
  /**
   * Per board cell, set by fillRegion when asked to mark; the cascade scan clears it first.
   */
  private static boolean[] marked;
  private static int clusterLast;
  /**
   * Tile values that never join a group; startGame leaves it empty.
   */
  private static int[] blockedTiles;
  /**
   * Range of tile values that can form groups, 2..9 as set in startGame.
   */
  private static int minGroupTile;
  private static int maxGroupTile;
  /**
   * Per ordinary type 2..9 at index type - 2: whether none remain, and how many remain on the
   * board or in play.
   */
  private static boolean[] tileExhausted;
  private static int[] tileCounts;
  /**
   * Sum of tileCounts; the level is cleared when it reaches 0.
   */
  private static int pieceTotal;
  /**
   * The falling piece and the preview piece. spawnPiece copies the preview into the current one
   * and draws a new preview.
   */
  private static Piece currentPiece;
  private static Piece nextPiece;
  /**
   * Set by a hard drop so that moves, swaps and rotations are ignored until the piece settles.
   */
  private static boolean dropping;
  /**
   * playTime of the last step in each direction; held keys repeat one step per 100 units.
   */
  private static int lastRightMoveTime;
  private static int lastLeftMoveTime;
  /**
   * Time the start screen first appeared; its pages and its automatic exit count from it.
   */
  private static int startScreenTime;
  /**
   * Page of the start screen last drawn, so drawScreen redraws only when the page changes.
   */
  private static int shownStartPage;
  /**
   * True when the high-score screen is opened after a game, which changes its soft keys.
   */
  private static boolean firstView;
  /**
   * First line shown on the high-score screen.
   */
  private static int pageScroll;
  /**
   * Cells of the landed piece written to the board, at most three; the match check tests groups
   * from them.
   */
  private static int dropCount;
  private static int[] dropRows;
  private static int[] dropCols;
  private static int[] dropTypes;
  /**
   * When the clear highlight began and last toggled; -1 asks the next pass to start it.
   */
  private static int holdStartTime;
  private static int highlightToggleTime;
  /**
   * Whether cleared cells are shown in their highlight form during this 64-unit phase.
   */
  private static boolean clearHighlight;
  /**
   * Cells in motion, up to 240, each with half-column, row, value and move code.
   */
  private static FallingGem[] fallingGems;
  private static int fallingGemCount;
  /**
   * True while the cells being placed came from the landed piece, so placeCell records them in the
   * drop lists; false during cascades.
   */
  private static boolean pieceLanding;
  /**
   * Bounds of the movement loop in mode 2; removeSegment lowers them so the loop stays on the
   * right entries.
   */
  private static int movingLimit;
  private static int movingIndex;
  /**
   * Progress of the current movement step from 0 to 999; a step completes at 1000.
   */
  private static int elapsedTicks;
  /**
   * Cells written to the board in the current drop whose value is below 2 or above 10; drawPending
   * draws them.
   */
  private static int[] pendingCols;
  private static int[] pendingRows;
  private static int[] pendingValues;
  private static int pendingCount;
  /**
   * Landing search state: whether the piece still has its pair below the tip, its half-column and
   * row, and which fallingGems entries hold its three cells.
   */
  private static boolean leftFirst;
  private static int pieceX;
  private static int pieceY;
  private static int firstSeg;
  private static int secondSeg;
  private static int thirdSeg;
  /**
   * Set when the search has made its last move; the next stepSearch call then returns false.
   */
  private static boolean searchDone;
  /**
   * Sprite frame 0..3 of the animated tiles 11 and 12, stepped every 128 units of playTime.
   */
  private static int blinkFrameTime;
  private static int blinkFrame;
  /**
   * When the score counter last stepped; it steps at most every 128 units.
   */
  private static int scoreStepTime;
  /**
   * Start of the current 1536-unit cycle of the clear animation.
   */
  private static int clearAnimStart;
  /**
   * Set when the game must end. updateState then returns false, and run tears the game down.
   */
  private static boolean gameFinished;
  /**
   * Game state: 0 piece falling, 1 piece sliding to rest, 2 cells moving, 3 match check, 4 clear
   * highlight, 5 passes on to 2, 6 level end, 7 lost, 8 level intro.
   */
  private static int gameMode;
  /**
   * Level being played or chosen, from 1; shownLevel is the value last drawn.
   */
  private static int selectedLevel;
  private static int shownLevel;
  /**
   * Tiles still to clear. The counter shows it, and gemsGoal keeps the level's starting value.
   */
  private static int gemsLeft;
  private static int shownGemsLeft;
  private static int gemsGoal;
  /**
   * Per-spawn chances, in percent, of a value-11 or value-10 cell in the preview, and the
   * drillCounter limit for value-12 cells.
   */
  private static int bombChance;
  private static int drillInterval;
  private static int stoneChance;
  /**
   * Level speed. fallInterval = 8192 * speed / 7 is the time for a piece to fall 18 rows.
   */
  private static int speed;
  private static int fallInterval;
  /**
   * Set once the level has been sped up, so the speed-up happens once.
   */
  private static boolean speedBoosted;
  /**
   * Range of tile values drawn for new pieces and for random board cells.
   */
  private static int minPiece;
  private static int maxPiece;
  /**
   * Progress toward the next value-12 cell, counted in steps of 3 per spawn.
   */
  private static int drillCounter;
  /**
   * True on a bonus level, which runs for 30000 units of playTime instead of counting tiles.
   */
  private static boolean bonusActive;
  /**
   * playTime when the level clock started; it is restarted when play begins after the intro.
   */
  private static int levelStartTime;
  /**
   * Tells the next falling-piece pass to restart the level clock and the piece's fall.
   */
  private static boolean restartClock;
  /**
   * playTime when the level-end sequence began; 0 means not started yet.
   */
  private static int levelEndTime;
  /**
   * playTime when the lose sequence began; 0 means not started yet.
   */
  private static int loseStartTime;
  /**
   * Set when no tiles can be played any more; drawGame draws nothing while it is set.
   */
  private static boolean gameOver;
  /**
   * Set by the continue item so that startGame restores record "mrg_pup_sd" instead of starting
   * fresh.
   */
  private static boolean resumeSaved;
  /**
   * Set by item 11; updateState then saves the game and ends it.
   */
  private static boolean levelClear;
  /**
   * Set by settlePiece and cleared at the start of each updateState; drawGame skips its frame
   * while it is set.
   */
  private static boolean dropRequested;
  /**
   * Left or right key held. Releases clear them, which stops the key repeat.
   */
  private static boolean leftHeld;
  private static boolean rightHeld;
  /**
   * Whether the level-end sound no longer needs to play; completeLevel sets it to the opposite of
   * finished.
   */
  private static boolean isSoundOff;
  /**
   * Set by a touch press on the board column and cleared on release or when the touch is gone.
   * While it is set the piece follows the finger.
   */
  private static boolean mouseDown;
  /**
   * Width of the widest name character in font 0.
   */
  private static int maxCharWidth;
  /**
   * How many of the widest characters fit in the name field, at most 8.
   */
  private static int maxNameLength;
  /**
   * Counts drawGame calls.
   */
  private static int baseLine;
  /**
   * playTime when the gem counter started blinking. The counter hides during odd 250-unit periods
   * after it.
   */
  private static int blinkStart;

  // CRC-32 over the given bytes, accumulated into crc_value
  private static void updateCrc(byte[] data, int length)
  {
    // The table is built on first use; each entry runs eight shift-and-xor steps of the reflected
    // CRC-32 polynomial over one byte value.
    if (crc_table == null) {
      crc_table = new int[256];
      for (int entry = 0; entry < 256; entry++) {
        int value = entry;
        for (int bit = 0; bit < 8; bit++) {
          if ((value & 1) != 0) {
            value = 0xedb88320 ^ value >>> 1;
          } else {
            value >>>= 1;
          }
        }
        crc_table[entry] = value;
      }
    }
    // Only the first length bytes are used, so outputBuffer may hold stale data past the chunk;
    // writeChunk presets and finishes crc_value.
    for (int i = 0; i < length; i++) {
      crc_value = crc_table[(crc_value ^ data[i]) & 0xff] ^ crc_value >>> 8;
    }
  }

  /**
   * Writes v big-endian into outputBuffer, the byte order PNG uses for all integers.
   */
  private static void putInt(int offset, int v)
  {
    outputBuffer[offset] = ((byte)(v >> 24));
    outputBuffer[(offset + 1)] = ((byte)(v >>> 16));
    outputBuffer[(offset + 2)] = ((byte)(v >>> 8));
    outputBuffer[(offset + 3)] = ((byte)v);
  }

  /**
   * Copies the first size bytes of data to pngBuffer and advances png_pos.
   */
  private static void appendBytes(byte[] data, int size)
  {
    for (int i = 0; i < size; i++) {
      pngBuffer[(png_pos++)] = data[i];
    }
  }

  /**
   * Appends d big-endian at png_pos.
   */
  private static void appendInt(int d)
  {
    pngBuffer[(png_pos++)] = ((byte)(d >> 24));
    pngBuffer[(png_pos++)] = ((byte)(d >>> 16));
    pngBuffer[(png_pos++)] = ((byte)(d >>> 8));
    pngBuffer[(png_pos++)] = ((byte)d);
  }

  // appends length, type, data from outputBuffer and CRC of one PNG chunk
  private static void writeChunk(byte[] ch, int size)
  {
    // The CRC covers the type and the data but not the length. Presetting to -1 and writing the
    // complement gives the standard CRC-32 value.
    crc_value = -1;
    appendInt(size);
    appendBytes(ch, 4);
    appendBytes(outputBuffer, size);
    updateCrc(ch, 4);
    updateCrc(outputBuffer, size);
    appendInt(~crc_value);
  }

  // builds an indexed PNG in pngBuffer from the pixels starting at start,
  // using stored (uncompressed) deflate blocks; returns the position after the pixels read
  private static int encodePng(int start)
  {
    // The image is written from the start of pngBuffer while the pixels sit further on in the same
    // buffer at start.
    png_pos = 0;
    // The fixed eight-byte PNG signature.
    byte[] signature = { -119, 80, 78, 71, 13, 10, 26, 10 };
    appendBytes(signature, 8);
    // After rotatePixels the buffer holds a frame m_height pixels wide and m_width tall.
    int width = image_rotated ? m_height : m_width;
    int height = image_rotated ? m_width : m_height;
    int palette = palette_index;
    putInt(0, width);
    putInt(4, height);
    // IHDR fields after the size: bit depth 8 and colour type 3 (palette indices), then
    // compression, filter and interlace method 0.
    outputBuffer[8] = 8;
    outputBuffer[9] = 3;
    outputBuffer[10] = 0;
    outputBuffer[11] = 0;
    outputBuffer[12] = 0;
    writeChunk(PNG_CHUNK_IHDR, 13);
    // palette entries are stored as RGB565
    for (int i = 1; i < palettes[palette].length; i++) {
      short rgb = palettes[palette][i];
      int red = rgb >> 11 & 0x1f;
      // Widens 5-bit and 6-bit channels to 8 bits by repeating their top bits. Red 31 gives 248 +
      // 7 = 255, red 16 gives 128 + 4 = 132, and 0 stays 0.
      outputBuffer[i * 3] = (byte) ((red << 3) + (red >> 2));
      int green = rgb >> 5 & 0x3f;
      outputBuffer[i * 3 + 1] = (byte) ((green << 2) + (green >> 4));
      int blue = rgb & 0x1f;
      outputBuffer[i * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
    }
    // Palette entry 0 is left as whatever outputBuffer held in bytes 0..2, so its colour is not
    // taken from palettes; the chunk length adds those 3 bytes.
    writeChunk(PNG_CHUNK_PLTE, palettes[palette].length * 3 + 3);
    // A one-byte tRNS gives palette entry 0 the alpha in outputBuffer[0]. That byte still holds
    // the top byte of the width that putInt wrote, which is 0 for the 16-bit sizes read, so entry
    // 0 is fully transparent.
    writeChunk(PNG_CHUNK_TRNS, 1);
    backup_offset = start - pixel_offset;
    // The zlib stream header goes into its own small IDAT chunk; PNG joins all IDAT chunks into
    // one zlib stream.
    outputBuffer[0] = 120;
    outputBuffer[1] = -38;
    writeChunk(PNG_CHUNK_IDAT, 2);
    // Adler-32 over the uncompressed scanline bytes, which closes the zlib stream.
    int adlerLow = 1;
    int adlerHigh = 0;
    // Each row is a filter byte plus one index byte per pixel, so an 8 by 4 frame gives 9 * 4 = 36
    // bytes.
    int remaining = (width + 1) * height;
    int count = 0;
    do {
      int blockSize = remaining;
      // 4087 data bytes plus the 5-byte block header just fit into outputBuffer.
      if (remaining > 4087) {
        blockSize = 4087;
      }
      remaining -= blockSize;
      for (int i = 0; i < blockSize; i++) {
        int value = 0;
        // every row starts with a zero filter byte
        if (count % (width + 1) != 0) {
          value = pngBuffer[start];
          start++;
        }
        count++;
        // Data bytes go after the 5-byte stored-block header at outputBuffer[0..4].
        outputBuffer[i + 5] = (byte) value;
        // Java bytes are signed, and Adler-32 sums the unsigned value.
        if (value < 0) {
          value += 256;
        }
        int low = adlerLow + value;
        int high = adlerHigh + low;
        // Reducing modulo 65521 after every byte keeps both sums small, as Adler-32 defines them.
        adlerLow = low % 65521;
        adlerHigh = high % 65521;
      }
      // Header byte: BFINAL is set only on the last block, and BTYPE 0 marks a stored,
      // uncompressed block.
      if (remaining == 0) {
        outputBuffer[0] = 1;
      } else {
        outputBuffer[0] = 0;
      }
      // LEN little-endian, then NLEN as its one's complement; for 36 bytes that is 36, 0 and then
      // 219, 255.
      outputBuffer[1] = (byte) blockSize;
      outputBuffer[2] = (byte) (blockSize >>> 8);
      outputBuffer[3] = (byte) ((char) -1 - blockSize);
      outputBuffer[4] = (byte) ((char) -1 - blockSize >>> 8);
      writeChunk(PNG_CHUNK_IDAT, blockSize + 5);
    } while (remaining > 0);
    // The checksum is written high sum first, big-endian, in the last IDAT chunk.
    putInt(0, (adlerHigh << 16) + adlerLow);
    writeChunk(PNG_CHUNK_IDAT, 4);
    writeChunk(PNG_CHUNK_IEND, 0);
    // png_size marks how much of pngBuffer createPngImage should read.
    png_size = png_pos;
    return start;
  }

  private static Image createPngImage(byte[] data, int offset, int length)
  {
    return Image.createImage(data, 0, length);
  }

  private static void flipPixels(boolean mirrorX, boolean mirrorY)
  {
    // Flips keep the frame's width and height.
    image_rotated = false;
    // step is how dst moves per pixel and rowSkip the extra move after each row; with no mirror
    // the copy is straight.
    int step = 1;
    int rowSkip = 0;
    int dst = pixel_offset + backup_offset;
    int src = backup_offset;
    // Mirroring X writes each row right to left from its last column. With width 4, row 0 lands at
    // 3, 2, 1, 0, leaving dst at -1, and rowSkip 8 moves it to 7, the end of row 1.
    if (mirrorX) {
      step = -1;
      dst += m_width - 1;
      if (!mirrorY) {
        rowSkip = m_width << 1;
      }
    }
    // Mirroring Y starts at the last row, and rowSkip climbs back two rows after each one. With
    // both mirrors, the reversed walk from the last pixel needs no row skip.
    if (mirrorY) {
      dst += m_width * (m_height - 1);
      if (!mirrorX) {
        rowSkip = -m_width << 1;
      }
    }
    for (int row = 0; row < m_height; row++) {
      for (int col = 0; col < m_width; col++) {
        pngBuffer[dst] = pixelBackup[src];
        dst += step;
        src++;
      }
      dst += rowSkip;
    }
  }

  private static void rotatePixels(boolean mirrorX, boolean mirrorY)
  {
    // Rotated frames are m_height wide and m_width tall, so encodePng swaps the IHDR size.
    image_rotated = true;
    // Without mirrors each source row becomes a destination column, top to bottom, a transpose. In
    // a 3 by 2 frame row 0 goes to 0, 2, 4 and row 1 to 1, 3, 5.
    int step = m_height;
    int rowSkip = -m_width * m_height + 1;
    int dst = pixel_offset + backup_offset;
    int src = backup_offset;
    // The mirror flags reverse the direction within columns (step -m_height) or the order of
    // columns (starting at the right), giving the other rotations.
    if (mirrorX && mirrorY) {
      step = -m_height;
      rowSkip = m_height * m_width - 1;
      dst += m_width * m_height - 1;
    } else if (mirrorX) {
      rowSkip = -m_height * m_width - 1;
      dst += m_height - 1;
    } else if (mirrorY) {
      rowSkip = m_height * m_width + 1;
      step = -m_height;
      dst += m_height * (m_width - 1);
    }
    for (int row = 0; row < m_height; row++) {
      for (int col = 0; col < m_width; col++) {
        pngBuffer[dst] = pixelBackup[src];
        dst += step;
        src++;
      }
      dst += rowSkip;
    }
  }

  // returns the image index of the frame for the given transform code (0 = untransformed)
  private static int findFrame(int anim, int code)
  {
    // menuData from 42 gives each animation's first image index.
    int frame = menuData[anim + 42];
    // loadFrames stores a variant's code on the slot before its image, so the walk returns the
    // slot after the first matching code. Reaching the end code 15 returns that last slot instead.
    if (code != 0) {
      int current;
      do {
        if ((current = frameCodes[frame]) == 15) {
          return frame;
        }
        frame++;
      } while (current != code);
      return frame;
    }
    return frame;
  }

  /**
   * Width of the untransformed image; drawFrame swaps it with the height for rotating transforms.
   */
  private static int getFrameWidth(int anim)
  {
    return spriteImages[findFrame(anim, 0)].getWidth();
  }

  private static void loadGroup(int anim)
  {
    // menuData from 38 holds where each sprite group starts, so group n fills images
    // menuData[38+n] up to menuData[39+n].
    int first = menuData[anim + 38];

    // Resource "p" is read once: a palette count, then for each palette a size byte and size - 1
    // RGB565 shorts, with slot 0 left at 0.
    if (!color_init_ok) {
      try
      {
        openResource("p", 0L);
        int count;
        // readByte is signed, so counts above 127 arrive negative; adding 256 restores 0..255.
        if ((count = resource_stream.readByte()) < 0) {
          count += 256;
        }
        palettes = new short[count][];
        for (int i = 0; i < count; i++)
        {
          int size;
          if ((size = resource_stream.readByte()) < 0) {
            size += 256;
          }
          palettes[i] = new short[size];
          for (int j = 1; j < size; j++)
          {
            palettes[i][j] = resource_stream.readShort();
          }
        }
        color_init_ok = true;
      } catch (Exception e) {}
    }
    // A group counts as loaded when its first image exists.
    if (spriteImages[first] != null) return;
    try
    {
      // Each group is its own resource, so group 2 reads "/a/g2".
      openResource(new StringBuffer("g").append(anim).toString(), 0L);

      // loadFrames returns the next free index after a frame and its variants; updateDuringLoad
      // lets the loading screen repaint between frames.
      for (; first < menuData[38 + (anim + 1)]; first = loadFrames(first)) {
        updateDuringLoad(2, first);
      }
      closeStream();
    } catch (Exception e) {
      // A failure part way leaves the images already built in place.
      return;
    }
  }

  /**
   * Drops the group's images so they can be collected; the next loadGroup reads them again because
   * the first slot is null.
   */
  private static void unloadGroup(int anim)
  {
    for (int i = menuData[anim + 38]; i < menuData[38 + (anim + 1)]; i++) {
      spriteImages[i] = null;
    }
  }

  // reads one frame and its transformed variants; returns the next free image index
  private static int loadFrames(int first)
  {
    try
    {
      // Each frame record is width and height as unsigned shorts, a palette byte, the pixels, then
      // a variant count and its transform codes.
      m_width = resource_stream.readUnsignedShort();
      m_height = resource_stream.readUnsignedShort();
      // With a normal palette each pixel is one index byte, so a 16 by 10 frame reads 160 bytes.
      int datasize = ((palette_index = resource_stream.readUnsignedByte()) == 255 ? m_width << 2 : m_width) * m_height;

      // Pixel data is read into the tail of pngBuffer so the PNG can be written from index 0
      // while pixels are still read ahead of it; this depends on the output position never
      // overtaking start.
      int start = 15967 - datasize - 1;
      // readBytes loops until all datasize bytes have arrived.
      readBytes(start, datasize, pngBuffer);
      image_rotated = false;
      pixel_offset = start;
      // Keeps an untransformed copy that each variant is built from.
      for (int i = 0; i < datasize; i++) {
        pixelBackup[i] = pngBuffer[i + start];
      }
      // The first image is the frame as stored, placed at index first.
      encodePng(start);
      spriteImages[first] = createPngImage(pngBuffer, 0, png_size);

      // Only the low four bits count, so a frame has at most 15 variants.
      int imax = resource_stream.readByte() & 0xF;
      if (imax > 0) {
        // All codes are read before any encoding, since the stream moves on to the next frame
        // afterwards.
        int[] action = new int[imax];
        for (int i = 0; i < imax; i++) {
          action[i] = resource_stream.readByte();
        }
        for (int i = 0; i < imax; i++)
        {
          for (int j = 0; j < backup_offset; j++) {
            pngBuffer[j + pixel_offset] = pixelBackup[j];
          }
          // Codes 2, 4 and 5 flip, and 1, 3, 6 and 7 rotate, which drawFrame also treats as
          // size-swapping. Any other code re-encodes the pixels as they are.
          switch (action[i]) {
          case 1:
            rotatePixels(true, false);
            break;
          case 2:
            flipPixels(true, true);
            break;
          case 3:
            rotatePixels(false, true);
            break;
          case 4:
            flipPixels(true, false);
            break;
          case 5:
            flipPixels(false, true);
            break;
          case 6:
            rotatePixels(false, false);
            break;
          case 7:
            rotatePixels(true, true);
            break;
          default:
            break;
          }
          // Each variant goes into the slot after first, and frameCodes[first] records its code;
          // findFrame searches that layout.
          encodePng(pixel_offset);
          spriteImages[first + 1] = createPngImage(pngBuffer, 0, png_size);
          frameCodes[first] = action[i];
          first++;
        }
        // End marker on the last variant's slot, so findFrame stops within this frame's variants.
        frameCodes[first] = 15;
      }
    }
    catch (Exception e) {}
    // Returns the first free index; after a read failure it still returns one past the last slot
    // reached.
    return first + 1;
  }

  /**
   * Draws an animation's image for a transform code at an anchor. A 20 by 10 image at (120, 119)
   * with HCENTER|VCENTER draws its corner at (110, 114).
   */
  private static void drawFrame(int anim, int posx, int posy, int anchor, int transform)
  {
    int imgw = getFrameWidth(anim);
    int imgh = spriteImages[findFrame(anim, 0)].getHeight();
    // rotated frames swap width and height
    if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
      int tmp = imgw;
      imgw = imgh;
      imgh = tmp;
    }

    // HCENTER centres horizontally and RIGHT anchors at the right edge; otherwise x is the left
    // edge.
    posx -= (anchor & Graphics.HCENTER) != 0 ? imgw >> 1 : (anchor & Graphics.RIGHT) != 0 ? imgw : 0;
    // VCENTER centres vertically and BOTTOM anchors at the bottom.
    posy -= (anchor & Graphics.VCENTER) != 0 ? imgh >> 1 : (anchor & Graphics.BOTTOM) != 0 ? imgh : 0;
    // Anchor 0 means TOP|LEFT in MIDP, which fits because the position has already been adjusted
    // here.
    paintGraphics.drawImage(spriteImages[findFrame(anim, transform)], posx, posy, 0);
  }

  private static void setVolume(int vol)
  {
    // Without a player nothing is set; startPlayer and the tone path call this again after
    // creating one.
    if (media_musicplayer != null) {
      int level;
      // Maps the 0..64 option to the 0..100 range VolumeControl takes: 48 gives 4800 >> 6 = 75 and
      // 64 gives 100. The * 256 >> 8 step leaves the value as it is, and the result is clamped.
      if ((level = (vol * 100 >> 6) * 256 >> 8) > 100) {
        level = 100;
      } else if (level < 0) {
        level = 0;
      }
      (media_volumecontrol = (VolumeControl) media_musicplayer.getControl("VolumeControl")).setLevel(level);
    }
  }

  private static void loadSound(int bank)
  {
    // The first call creates the tables for two banks and nine sound slots.
    if (!media_worktable_ok) {
      media_musicplayer = null;
      current_sound = -1;
      media_is_loaded = new boolean[2];
      soundData = new byte[9][];
      for (int i = 0; i < 2; i++) {
        media_is_loaded[i] = false;
      }
      media_worktable_ok = true;
    }

    // A bank already read is not read again until endGame clears its flag.
    if (media_is_loaded[bank]) {
      return;
    }
    // menuData from 107 gives each bank's first sound index and from 105 its sound count.
    // dataTable[first + 4] is the bank's byte offset in resource "s".
    short isound = menuData[(bank + 107)];
    short nsound = menuData[(bank + 105)];
    int start = dataTable[(isound + 4)];
    try
    {
      openResource("s", start);

      // The bank's sounds lie back to back, so each one is either read or skipped by its length
      // from dataTable from 13.
      for (int i = isound; i < isound + nsound; i++) {
        updateDuringLoad(3, i);

        byte type = resource_types[i];
        int length = dataTable[(i + 13)];
        // Only types that playSoundEffect can play are kept; the rest are skipped.
        switch (type) {
        case 1:
        case 3:
        case 4:
        case 9:
        case 11:
        case 15:
        case 16:
          {
            short index = menuData[(i + 109)];
            soundData[index] = new byte[length];
            readBytes(0, length, soundData[index]);
            break;
          }
        default:
          // skip may skip fewer bytes than asked, so it repeats until the length is used up.
          for (long skip = length; skip > 0L; skip -= resource_stream.skip(skip)) {}
          break;
        }
      }
      closeStream();
      // Set only after every sound is read; an exception leaves the bank unloaded so that a later
      // call tries again.
      media_is_loaded[bank] = true;
    } catch (Exception e) {}
  }

  private static void startPlayer(int iaudio, String type, int times)
  {
    // Only one player exists at a time.
    stopSound();
    try {
      // The player reads from the loaded bytes with the content type that playSoundEffect chose.
      media_musicplayer = Manager.createPlayer(new ByteArrayInputStream(soundData[iaudio]), type);
      media_musicplayer.prefetch();
      media_musicplayer.addPlayerListener(playerListener);
      setVolume(options[1]);

      // times 1 plays once with the default loop count; 0 becomes -1, which setLoopCount takes as
      // endless; other values set that many plays.
      if (times != 1) {
        if (times == 0) times = -1;
        media_musicplayer.setLoopCount(times);
      }
      media_musicplayer.start();
    }
    catch (Exception e) {}
  }

  private static void playSoundEffect(int sound, int times)
  {
    byte type = resource_types[sound];

    // options[0] of 0 turns sound off; options[1] is the volume.
    if (options[0] == 0) return;
    // Type 0 means the sound has nothing to play.
    if (type == 0) return;

    stopSound();

    // menuData from 109 gives the soundData slot of each sound.
    short isound = menuData[(sound + 109)];
    // The type picks the content type: 1 MIDI, 3 WAV, 4 AMR, 9 MPEG, 15 AAC and 16 MP4. Type 11 is
    // a tone sequence set on the ToneControl of the device tone player.
    switch (type)
    {
    case 1:
      startPlayer(isound, "audio/midi", times);
      break;
    case 3:
      startPlayer(isound, "audio/x-wav", times);
      break;
    case 4:
      startPlayer(isound, "audio/amr", times);
      break;
    case 9:
      startPlayer(isound, "audio/mpeg", times);
      break;
    case 11:
      stopSound();
      try {
        media_musicplayer = Manager.createPlayer("device://tone");
        media_musicplayer.realize();
        ToneControl control = (ToneControl) media_musicplayer.getControl("ToneControl");
        control.setSequence(soundData[isound]);
        setVolume(options[1]);
        media_musicplayer.start();
      } catch (Exception e) {}
      break;
    case 15:
      startPlayer(isound, "audio/aac", times);
      break;
    case 16:
      startPlayer(isound, "audio/mp4", times);
      break;
    default:
      break;
    }

    // Records the request so updateMusic can see that sound 0 is already on.
    current_sound = sound;
  }

  private static void stopSound()
  {
    // Nothing is stopped unless a sound was started after the bank tables were made.
    if (current_sound != -1 && media_worktable_ok) {
      try {
        media_musicplayer.stop();
        media_musicplayer.close();
      } catch (Exception e) {}

      // The player is dropped whether or not stop or close threw, so the next sound creates a new
      // one.
      media_musicplayer = null;
      current_sound = -1;
    }
  }

  // bit 0x200 draws a drop shadow, bit 0x400 an outline, both in textOutlineColor
  private static void drawText(int font, String str, int x, int y, int anchor)
  {
    Graphics graphics = paintGraphics;
    // The low seven bits choose the font. 512 is font 0 with shadow, 513 font 1 with shadow, and
    // 1024 font 0 with outline.
    int fontId = font & 0x7F;

    // setFont is skipped while the same graphics, pass and font are reused.
    if (cached_graphics != graphics || cached_font_set != tickCount || cached_font_style != fontId) {
      cached_graphics = graphics;
      cached_font_set = tickCount;
      cached_font_style = fontId;
      graphics.setFont(getFont(fontId));
    }

    // Shadow and outline are drawn first in textOutlineColor; then the caller's colour is restored
    // and the text is drawn on top.
    int oldcolor = paintGraphics.getColor();
    paintGraphics.setColor(textOutlineColor);
    if ((font & 0x200) != 0) {
      paintGraphics.drawString(str, x - 1, y + 1, anchor);
    }
    if ((font & 0x400) != 0) {
      paintGraphics.drawString(str, x - 1, y, anchor);
      paintGraphics.drawString(str, x, y - 1, anchor);
      paintGraphics.drawString(str, x + 1, y, anchor);
      paintGraphics.drawString(str, x, y + 1, anchor);
    }
    paintGraphics.setColor(oldcolor);
    paintGraphics.drawString(str, x, y, anchor);
  }

  /**
   * Width in the font chosen by the same ids as getFont.
   */
  private static int getStringWidth(int font, String str)
  {
    return getFont(font).stringWidth(str);
  }

	/**
	 * Only ids 0, 1, 2 and 16 exist. Flag bits above 0x7F are ignored, and any other id gives
	 * null.
	 */
	private static Font getFont(final int font) {
		switch (font & 0x7F) {
			case 0: {
				return GameScreen.fontLarge;
			}
			case 1: {
				return GameScreen.bodyFont;
			}
			case 2: {
				return GameScreen.largeFont;
			}
			case 16: {
				return GameScreen.smallFont;
			}
			default: {
				return null;
			}
		}
	}
	
	/**
	 * Height for the same ids as getFont, or -1 for an unknown id.
	 */
	private static int getFontHeight(final int font) {
		switch (font & 0x7F) {
			case 0: {
				return GameScreen.fontLarge.getHeight();
			}
			case 1: {
				return GameScreen.bodyFont.getHeight();
			}
			case 2: {
				return GameScreen.largeFont.getHeight();
			}
			case 16: {
				return GameScreen.smallFont.getHeight();
			}
			default: {
				return -1;
			}
		}
	}
	
	/**
	 * Records the rectangle as well as applying it.
	 */
	private static void setClip(final int x, final int y, final int width, final int height) {
		GameScreen.clipX = x;
		GameScreen.clipY = y;
		GameScreen.clipWidth = width;
		GameScreen.clipHeight = height;
		GameScreen.paintGraphics.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.clipWidth, GameScreen.clipHeight);
	}
	
	/**
	 * Endpoints may come in either order. The span drawn is x2 - x1 pixels wide, so the right end
	 * is left out.
	 */
	private static void drawHLine(int x1, final int y, int x2) {
		if (x2 < x1) {
			final int n = x1;
			x1 = x2;
			x2 = n;
		}
		GameScreen.paintGraphics.fillRect(x1, y, x2 - x1, 1);
	}
	
	/**
	 * Endpoints may come in either order. The span drawn is y2 - y1 pixels tall, so the lower end
	 * is left out.
	 */
	private static void drawVLine(final int x, int y1, int y2) {
		if (y2 < y1) {
			final int n = y1;
			y1 = y2;
			y2 = n;
		}
		GameScreen.paintGraphics.fillRect(x, y1, 1, y2 - y1);
	}
	
	/**
	 * Fills a triangle row by row with drawHLine after sorting its corners top to bottom.
	 */
	private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// sort the corners by y
		if (y2 < y1) {
			final int n = y1;
			y1 = y2;
			y2 = n;
			final int n2 = x1;
			x1 = x2;
			x2 = n2;
		}
		if (y3 < y2) {
			final int n3 = y2;
			y2 = y3;
			y3 = n3;
			final int n4 = x2;
			x2 = x3;
			x3 = n4;
		}
		if (y2 < y1) {
			final int n5 = y1;
			y1 = y2;
			y2 = n5;
			final int n6 = x1;
			x1 = x2;
			x2 = n6;
		}
		// Skipped when it lies wholly above the screen or below row 298.
		if (y3 < 0 || y1 > 298) {
			return;
		}
		final int height12 = y2 - y1;
		final int height13 = y3 - y1;
		final int height23 = y3 - y2;
		// edge slopes in 8-bit fixed point
		int slope12 = 0;
		int slope13 = 0;
		int slope23 = 0;
		if (height12 != 0) {
			// Slopes are x change per row times 256; going from x 0 to 16 over 8 rows gives 512,
			// two pixels a row.
			slope12 = (x2 - x1 << 8) / height12;
		}
		if (height13 != 0) {
			slope13 = (x3 - x1 << 8) / height13;
		}
		if (height23 != 0) {
			slope23 = (x3 - x2 << 8) / height23;
		}
		int offset12 = 0;
		int offset13 = 0;
		// Upper part: rows from corner 1 down to corner 2, between edge 1-2 and the long edge 1-3.
		for (int i = y1; i < y2; ++i) {
			drawHLine(x1 + (offset12 >> 8), i, x1 + (offset13 >> 8));
			offset12 += slope12;
			offset13 += slope13;
		}
		int offset23 = 0;
		// Lower half restarts the short edge from corner 2, while the long edge carries on from
		// where the upper loop left offset13.
		for (int j = y2; j < y3; ++j) {
			drawHLine(x2 + (offset23 >> 8), j, x1 + (offset13 >> 8));
			offset23 += slope23;
			offset13 += slope13;
		}
	}
	
	private static void drawTriangle(final int x1, final int y1, int x2, final int y2, final int x3, final int y3) {
		x2 = 121;
		GameScreen.paintGraphics.drawLine(x1, y1, x2, y2);
		GameScreen.paintGraphics.drawLine(x2, y2, x3, y3);
		GameScreen.paintGraphics.drawLine(x3, y3, x1, y1);
	}
	
	/**
	 * Restarts the smoothed clock at the real time and clears the sample history, so the interval
	 * average starts fresh.
	 */
	private static void resetTimer() {
		GameScreen.tickCount = 0;
		GameScreen.sampleCount = 0;
		GameScreen.frameDelta = 0;
		GameScreen.playTime = 0;
		GameScreen.paused = false;
		GameScreen.elapsedTime = (int)System.currentTimeMillis() - GameScreen.startMillis;
		for (int n = 0; n < 4; ++n) {
			GameScreen.sampleTimes[n] = 0;
		}
		GameScreen.blinkOn = true;
		GameScreen.blinkTimer = 0;
	}
	
	private static void updateTimer() {
		// Advances the smoothed clocks once per loop pass.
		++GameScreen.tickCount;
		GameScreen.previousTime = GameScreen.elapsedTime;
		GameScreen.realTime = (int)System.currentTimeMillis() - GameScreen.startMillis;
		// delta compares the real time with the last smoothed time; it is only used to spot large
		// jumps.
		final int delta = GameScreen.realTime - GameScreen.previousTime;
		// sampleTimes holds the last four sample times, oldest first; shift left so index 3
		// always takes the newest sample.
		for (int i = 0; i < 3; ++i) {
			GameScreen.sampleTimes[i] = GameScreen.sampleTimes[i + 1];
		}
		GameScreen.sampleTimes[3] = GameScreen.realTime;
		if (GameScreen.sampleCount < 4) {
			++GameScreen.sampleCount;
		}
		if (GameScreen.sampleCount > 1) {
			// Average interval over the filled samples: with samples 0, 20, 40, 60 and sampleCount
			// 4, averageInterval = (60 - 0) / 3 = 20.
			GameScreen.averageInterval = (GameScreen.realTime - GameScreen.sampleTimes[4 - GameScreen.sampleCount]) / (GameScreen.sampleCount - 1);
		}
		else {
			GameScreen.averageInterval = 0;
		}
		// advance by the average interval, then pull a quarter of the way towards the real time
		GameScreen.frameDelta = GameScreen.elapsedTime;
		GameScreen.elapsedTime += GameScreen.averageInterval;
		// Worked example: elapsedTime 1000 with an average of 20 gives 1020. With realTime 1040
		// the pull adds (1040 - 1020) >> 2 = 5, so elapsedTime becomes 1025 and frameDelta 25.
		GameScreen.elapsedTime += GameScreen.realTime - GameScreen.elapsedTime >> 2;
		GameScreen.frameDelta = GameScreen.elapsedTime - GameScreen.frameDelta;
		// A real-time jump of more than a second in either direction is replaced by a fixed step
		// of 10.
		if (delta < -1000 || delta > 1000) {
			GameScreen.frameDelta = 10;
		}
		if (GameScreen.frameDelta < 0) {
			GameScreen.frameDelta = 0;
		}
		// playTime only advances while playing is set, so time spent in other screens is not
		// counted.
		if (GameScreen.playing) {
			GameScreen.playTime += GameScreen.frameDelta;
		}
		// Flips blinkOn every 300 ms of smoothed time; it is also set directly elsewhere to
		// restart the blink from the shown state.
		if (GameScreen.elapsedTime - GameScreen.blinkTimer > 300) {
			GameScreen.blinkOn = !GameScreen.blinkOn;
			GameScreen.blinkTimer = GameScreen.elapsedTime;
		}
	}
	
	/**
	 * Stored in the store named "aropt", since writeRecord adds the prefix "a".
	 */
	private static void saveOptions() {
		writeRecord("ropt", GameScreen.options);
	}
	
	/**
	 * Called between loading steps to keep the loading screen moving.
	 */
	private static void updateDuringLoad(int n, final int n2) {
		// Before run finishes its setup, nothing is painted.
		if (!GameScreen.initialized) {
			return;
		}
		updateTimer();
		// After a second without a progress paint, actionPending makes paint redraw the loading
		// background.
		if (GameScreen.elapsedTime - GameScreen.lastTickTime >= 1000) {
			GameScreen.actionPending = true;
		}
		// Progress is painted at most every 100 ms, each time waiting until the paint is done.
		if (GameScreen.elapsedTime - GameScreen.lastTickTime >= 100) {
			waitForPaint();
			GameScreen.lastTickTime = GameScreen.elapsedTime;
		}
		GameScreen.needsRedraw = true;
	}
	
	public final void hideNotify() {
		if (GameScreen.startScreen && !GameScreen.confirmShown) {
			// menuData[12] is the first code of the key map at offset 12, the one that activates
			// items; keyPressed adds 204 back. The queued press leaves the start screen once it is
			// ready.
			GameScreen.instance.keyPressed(GameScreen.menuData[12] - 204);
		}
		GameScreen.needsRedraw = true;
		stopSound();
		// A game in progress goes back to the menus when the canvas is hidden.
		if (GameScreen.playing) {
			returnToMenu();
		}
		// The loop sleeps until showNotify clears this.
		GameScreen.gameStopped = true;
	}
	
	public final void showNotify() {
		// Keys held when the canvas was hidden are forgotten, and a full repaint is requested.
		resetInput();
		GameScreen.needsRedraw = true;
		GameScreen.repaintRequested = true;
		if (GameScreen.startScreen && !GameScreen.confirmShown) {
			GameScreen.instance.keyPressed(GameScreen.menuData[12] - 204);
		}
		GameScreen.gameStopped = false;
	}
	
	/**
	 * Reads record 1 of store "a" + str, such as "aropt". Returns null when the store is missing
	 * or cannot be read.
	 */
	private static byte[] readRecord(final String str) {
		RecordStore recordStore = null;
		byte[] record = null;
		try {
			// createIfNecessary is false, so reading never creates a store.
			recordStore = RecordStore.openRecordStore(new StringBuffer().append("a").append(str).toString(), false);
			record = recordStore.getRecord(1);
		}
		catch (Exception ex) {}
		// The store is closed even after a failed read.
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		}
		catch (Exception ex2) {}
		return record;
	}
	
	/**
	 * Creates the store if needed and keeps the data in record 1. Returns false when writing
	 * failed.
	 */
	private static boolean writeRecord(final String str, final byte[] buf) {
		RecordStore recordStore = null;
		boolean success = true;
		try {
			recordStore = RecordStore.openRecordStore(new StringBuffer().append("a").append(str).toString(), true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byteArrayOutputStream.write(buf, 0, buf.length);
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			// A new store gets its first record through addRecord, which numbers it 1; later
			// writes overwrite record 1.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(byteArray, 0, byteArray.length);
			}
			else {
				recordStore.setRecord(1, byteArray, 0, byteArray.length);
			}
		}
		catch (Exception ex) {
			success = false;
		}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		}
		catch (Exception ex2) {}
		return success;
	}
	
	/**
	 * May be called with no stream open. The field is cleared, so the next openResource opens a
	 * new stream.
	 */
	private static void closeStream() {
		if (GameScreen.resource_stream != null) {
			try {
				GameScreen.resource_stream.close();
			}
			catch (Exception ex) {}
			GameScreen.resource_stream = null;
		}
	}
	
	/**
	 * Opens "/a/" + str and skips offset bytes; openResource("l", 120) leaves the stream at byte
	 * 120 of "/a/l".
	 */
	private static void openResource(final String str, long offset) {
		try {
			// Gives the loading screen a chance to repaint before each resource.
			updateDuringLoad(4, (int)offset);
			closeStream();
			final DataInputStream resourceStream = new DataInputStream(GameScreen.instance.getClass().getResourceAsStream(new StringBuffer().append("/a/").append(str).toString()));
			// skip may skip fewer bytes than asked, so it repeats.
			for (; offset > 0L; offset -= resourceStream.skip(offset)) {}
			// On a failure resource_stream stays null after closeStream, so the caller's next read
			// throws and its catch ends that load.
			GameScreen.resource_stream = resourceStream;
		}
		catch (Exception ex) {}
	}
	
	/**
	 * read can return fewer bytes than asked, so this loops until length bytes are in b from
	 * offset on.
	 */
	private static void readBytes(int offset, int length, final byte[] b) throws IOException {
		while (length > 0) {
			final int read = GameScreen.resource_stream.read(b, offset, length);
			offset += read;
			length -= read;
		}
	}
	
	/**
	 * Reads length bytes at offset from resource "b" + fileIndex. After a read failure the array
	 * keeps zeros where data is missing.
	 */
	private static byte[] loadChunk(final int fileIndex, final int offset, final int length, final byte[] unused) {
		final byte[] b = new byte[length];
		try {
			openResource(new StringBuffer().append("b").append(fileIndex).toString(), offset);
			readBytes(0, length, b);
			closeStream();
		}
		catch (IOException ex) {}
		return b;
	}
	
	/**
	 * Each four bytes form one big-endian int, so 32 bytes give 8 values.
	 */
	private static int[] loadIntChunk(final int fileIndex, final int offset, final int length, final int[] unused) {
		final int[] values = new int[length >> 2];
		final byte[] bytes = loadChunk(fileIndex, offset, length, null);
		for (int i = 0; i < length; i += 4) {
			values[i >> 2] = ((bytes[i] & 0xFF) << 24) + ((bytes[i + 1] & 0xFF) << 16) + ((bytes[i + 2] & 0xFF) << 8) + (bytes[i + 3] & 0xFF);
		}
		return values;
	}
	
	/**
	 * Cleared labels let loadStringGroup read the group again later.
	 */
	private static void clearStringGroup(final int group) {
		// menuData from index 33 holds where each string group starts; group n covers labels from
		// menuData[33+n] up to menuData[34+n].
		for (int index = GameScreen.menuData[group + 33]; index < GameScreen.menuData[33 + (group + 1)]; ++index) {
			GameScreen.labels[index] = null;
		}
	}
	
	private static void loadStringGroup(final int group) {
		// A group counts as loaded when its first label is set.
		if (GameScreen.labels[GameScreen.menuData[group + 33]] != null) {
			return;
		}
		try {
			// dataTable[group] is the group's byte offset in resource "l"; its strings follow in
			// label order as readUTF strings.
			openResource("l", GameScreen.dataTable[group]);
			for (int index = GameScreen.menuData[group + 33]; index < GameScreen.menuData[33 + (group + 1)]; ++index) {
				GameScreen.labels[index] = GameScreen.resource_stream.readUTF();
			}
			closeStream();
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Replaces only the first "%n" and removes two characters for it, so n must be one digit.
	 * "Level %1" with "3" gives "Level 3"; text without the marker comes back unchanged.
	 */
	private static String replacePlaceholder(final String s, final String replacement, final int number) {
		final int index;
		if ((index = s.indexOf(new StringBuffer().append("%").append(number).toString())) == -1) {
			return s;
		}
		return new StringBuffer().append(s.substring(0, index)).append(replacement).append(s.substring(index + 2, s.length())).toString();
	}
	
	/**
	 * values[0] fills %1, values[1] fills %2, and so on.
	 */
	private static String replacePlaceholders(String s, final String[] values) {
		for (int n = 0; n < values.length; ++n) {
			s = replacePlaceholder(s, values[n], n + 1);
		}
		return s;
	}
	
	/**
	 * Only records state: updateMenu turns dragDelta into text scrolling, and the game reads
	 * touchX and touchY.
	 */
	public final void pointerDragged(final int x, final int y) {
		GameScreen.dragging = true;
		GameScreen.dragDelta = GameScreen.pressY - y;
		GameScreen.touchX = x;
		GameScreen.touchY = y;
		GameScreen.pointerEvent = true;
	}
	
	public final void pointerPressed(final int x, final int y) {
		GameScreen.touchX = x;
		GameScreen.touchY = y;
		GameScreen.pressX = x;
		GameScreen.pressY = y;
		GameScreen.pointerEvent = true;
		GameScreen.dragDelta = 0;
		// Presses on the 240 by 298 screen are queued as key 47, which becomes code 251, the code
		// the handlers test for touches.
		if (GameScreen.touchX >= 0 && GameScreen.touchX < 240 && GameScreen.touchY >= 0 && GameScreen.touchY < 298) {
			keyPressed(47);
		}
	}
	
	/**
	 * Clears the drag state and queues the matching release of key 47.
	 */
	public final void pointerReleased(final int x, final int y) {
		GameScreen.touchX = x;
		GameScreen.touchY = y;
		GameScreen.pointerEvent = true;
		GameScreen.dragging = false;
		GameScreen.dragDelta = 0;
		if (GameScreen.touchX >= 0 && GameScreen.touchX < 240 && GameScreen.touchY >= 0 && GameScreen.touchY < 298) {
			keyReleased(47);
		}
	}
	
	/**
	 * Drops queued and held keys and forgets the pointer; -1 means no touch.
	 */
	private static void resetInput() {
		GameScreen.keyQueueLength = 0;
		for (int i = 0; i < 304; ++i) {
			GameScreen.keyHeld[i] = false;
		}
		GameScreen.touchX = -1;
		GameScreen.touchY = -1;
		GameScreen.pressX = -1;
		GameScreen.pressY = -1;
	}
	
	public final void keyPressed(int keyCode) {
		// A key wakes the loop from its idle wait and restarts the ten-second idle timer.
		GameScreen.lastWakeTime = (int)System.currentTimeMillis();
		synchronized (GameScreen.keyLock) {
			GameScreen.keyLock.notifyAll();
		}
		boolean tooHigh = false;
		// Codes are shifted by 204 so that MIDP's negative codes fit the arrays. Codes below -204
		// or from 100 up are dropped.
		if (keyCode + 204 >= 304) {
			tooHigh = true;
		}
		boolean tooLow = false;
		if (keyCode < -204) {
			tooLow = true;
		}
		if (tooHigh | tooLow) {
			return;
		}
		GameScreen.repaintPending = true;
		// With 19 events pending, the whole input state is reset instead of growing the queue,
		// dropping every queued and held key.
		if (GameScreen.keyQueueLength >= 19) {
			resetInput();
		}
		keyCode += 204;
		// Presses and releases share one queue in arrival order, with keyQueuePressed telling them apart,
		// so processInput replays them in sequence.
		GameScreen.keyQueueCodes[GameScreen.keyQueueLength] = keyCode;
		GameScreen.keyQueuePressed[GameScreen.keyQueueLength] = true;
		++GameScreen.keyQueueLength;
	}
	
	/**
	 * Same range check and queueing as keyPressed, but without waking the loop.
	 */
	public final void keyReleased(int keyCode) {
		boolean tooHigh = false;
		if (keyCode + 204 >= 304) {
			tooHigh = true;
		}
		boolean tooLow = false;
		if (keyCode < -204) {
			tooLow = true;
		}
		if (tooHigh | tooLow) {
			return;
		}
		GameScreen.repaintPending = true;
		if (GameScreen.keyQueueLength >= 19) {
			resetInput();
		}
		keyCode += 204;
		GameScreen.keyQueueCodes[GameScreen.keyQueueLength] = keyCode;
		GameScreen.keyQueuePressed[GameScreen.keyQueueLength] = false;
		++GameScreen.keyQueueLength;
	}
	
	/**
	 * Replays the queued key events on the game thread, in order, to the handler of the current
	 * screen.
	 */
	private static void processInput() {
		// pointerUpdated is true for exactly this pass after a pointer event.
		if (GameScreen.pointerEvent) {
			GameScreen.pointerEvent = false;
			GameScreen.pointerUpdated = true;
		}
		else {
			GameScreen.pointerUpdated = false;
		}
		for (int n = 0; n < GameScreen.keyQueueLength; ++n) {
			final int key = GameScreen.keyQueueCodes[n];
			if (GameScreen.keyQueuePressed[n]) {
				GameScreen.keyHeld[key] = true;
				if (GameScreen.textInputActive) {
					// cycle through the character set
					if (isKeyMapped(key, 131082) || isKeyMapped(key, 131080)) {
						if (isKeyMapped(key, 131082)) {
							++GameScreen.charIndex;
						}
						else {
							--GameScreen.charIndex;
						}
						// The index wraps both ways: with a 52-character set, 51 + 1 gives 0 and 0
						// - 1 gives 51.
						if (GameScreen.charIndex >= GameScreen.charset.length) {
							GameScreen.charIndex = 0;
						}
						if (GameScreen.charIndex < 0) {
							GameScreen.charIndex = GameScreen.charset.length - 1;
						}
						// Up and down replace the last character instead of adding one.
						if (GameScreen.inputText.length() > 0) {
							GameScreen.inputText = GameScreen.inputText.substring(0, GameScreen.inputText.length() - 1);
						}
						GameScreen.inputText = new StringBuffer().append(GameScreen.inputText).append((char)GameScreen.charset[GameScreen.charIndex]).toString();
					}
					// Code 200 appends the current character; at the length cap the last character
					// is replaced instead.
					if (isKeyMapped(key, 200)) {
						if (GameScreen.inputText.length() == GameScreen.maxInputLength) {
							GameScreen.inputText = GameScreen.inputText.substring(0, GameScreen.inputText.length() - 1);
						}
						GameScreen.inputText = new StringBuffer().append(GameScreen.inputText).append((char)GameScreen.charset[GameScreen.charIndex]).toString();
					}
					// Code 201 deletes the last character.
					if (isKeyMapped(key, 201)) {
						if (GameScreen.inputText.length() > 0) {
							GameScreen.inputText = GameScreen.inputText.substring(0, GameScreen.inputText.length() - 1);
							GameScreen.blinkOn = true;
						}
					}
					else if (!isKeyMapped(key, 196620)
							&& (!isKeyMapped(key, 251) || !(GameScreen.touchY > 297 - getFontHeight(1024) && GameScreen.touchX < 120 - (getFontHeight(512) << 1)))) {
						// The key map at offset 30, or a touch press in the right soft-key area,
						// deletes a character and restarts the cursor.
						if (isKeyMapped(key, 196638)
								|| isKeyMapped(key, 251) && GameScreen.touchY > 297 - getFontHeight(1024) && GameScreen.touchX > 120 + (getFontHeight(512) << 1)) {
							if (GameScreen.inputText.length() > 0) {
								GameScreen.inputText = GameScreen.inputText.substring(0, GameScreen.inputText.length() - 1);
								GameScreen.charIndex = 0;
								GameScreen.blinkOn = true;
							}
							GameScreen.deletePressed = true;
							GameScreen.cursorBlinkStart = GameScreen.elapsedTime;
						}
					}
					else {
						// Reached by the key map at offset 12 or a touch press in the left
						// soft-key area; this ends the entry.
						GameScreen.inputDone = true;
					}
				}
				else if (!GameScreen.playing) {
					handleKey(key);
				}
				else {
					handleGameInput(key);
				}
			}
			else if (GameScreen.keyHeld[key]) {
				// A release acts only when its key is held, so releases of dropped presses do
				// nothing.
				GameScreen.keyHeld[key] = false;
				if (GameScreen.textInputActive) {
					// Releasing a touch in the soft-key strip posts 62 on the left and 63 on the
					// right, to be handled as keys on the next pass.
					if (isKeyMapped(key, 251) && GameScreen.touchY > 297 - getFontHeight(1024)) {
						if (GameScreen.touchX < 120 - getFontHeight(512)) {
							GameScreen.instance.keyPressed(62);
						}
						else if (GameScreen.touchX > 120 + getFontHeight(512)) {
							GameScreen.instance.keyPressed(63);
						}
					}
				}
				else if (!GameScreen.playing) {
					// In menus a touch release in the strip posts the soft keys and scroll arrows;
					// above the strip the side arrows act, or a tap on an enabled list item.
					if (isKeyMapped(key, 251)) {
						if (GameScreen.touchY > 297 - getFontHeight(1024)) {
							if (GameScreen.touchX < 120 - getFontHeight(512)) {
								GameScreen.instance.keyPressed(62);
							}
							else if (GameScreen.touchX > 120 + getFontHeight(512)) {
								GameScreen.instance.keyPressed(63);
							}
							// In the strip, the arrow and scroll zones post 61, 60, 58 and 59 on
							// list and text menus only.
							if (GameScreen.menuType != 2 && !GameScreen.textInputActive) {
								if (isTouchZonePressed(1)) {
									GameScreen.instance.keyPressed(61);
								}
								if (isTouchZonePressed(0)) {
									GameScreen.instance.keyPressed(60);
								}
								if (isTouchZonePressed(2)) {
									GameScreen.instance.keyPressed(58);
								}
								if (isTouchZonePressed(3)) {
									GameScreen.instance.keyPressed(59);
								}
							}
						}
						else if (isTouchZonePressed(1)) {
							GameScreen.instance.keyPressed(61);
						}
						else if (isTouchZonePressed(0)) {
							GameScreen.instance.keyPressed(60);
						}
						else if (!GameScreen.confirmShown && GameScreen.menuType == 0 && selectItemAtPointer()) {
							// Selects the tapped item and posts the first activation code, so the
							// item runs.
							GameScreen.instance.keyPressed(GameScreen.menuData[12] - 204);
						}
					}
				}
				else if (isKeyMapped(key, 131076)) {
					// In play, releases clear the held flags that drive key repeat and finger
					// steering.
					GameScreen.leftHeld = false;
				}
				else if (isKeyMapped(key, 131078)) {
					GameScreen.rightHeld = false;
				}
				else if (isKeyMapped(key, 251)) {
					GameScreen.mouseDown = false;
				}
			}
		}
		GameScreen.keyQueueLength = 0;
	}
	
	// A mapping of 65536 or more holds a count in its high 16 bits and an offset into menuData in its low 16 bits.
	private static boolean isAnyKeyDown(final int mapping) {
		if (mapping >= 65536) {
			for (int n2 = 0; n2 < mapping >> 16; ++n2) {
				final short key;
				// Codes of 304 or more cannot be held and are skipped; 131076 checks menuData[4]
				// and menuData[5].
				if ((key = GameScreen.menuData[(mapping & 0xFFFF) + n2]) < 304 && GameScreen.keyHeld[key]) {
					return true;
				}
			}
			return false;
		}
		if (mapping < 304) {
			return GameScreen.keyHeld[mapping];
		}
		return false;
	}
	
	/**
	 * A mapping below 65536 is one code compared directly, such as 251 for a touch. A larger one
	 * is a table, so 196620 checks menuData[12] to menuData[14].
	 */
	private static boolean isKeyMapped(final int key, final int mapping) {
		if (mapping < 65536) {
			boolean b = false;
			if (key == mapping) {
				b = true;
			}
			return b;
		}
		for (int n3 = 0; n3 < mapping >> 16; ++n3) {
			if (GameScreen.menuData[(mapping & 0xFFFF) + n3] == key) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Clears painted before asking for a repaint; serviceRepaints makes the pending paint run
	 * before it returns.
	 */
	private void requestRedraw() {
		GameScreen.painted = false;
		GameScreen.needsPaint = true;
		repaint();
		serviceRepaints();
	}
	
	public final void paint(final Graphics graphics) {
		// Makes drawText set the font on the first text of this paint.
		GameScreen.cached_font_style = -1;
		// Paints that requestRedraw did not ask for draw nothing.
		if (!GameScreen.needsPaint) {
			return;
		}
		GameScreen.needsPaint = false;
		GameScreen.paintGraphics = graphics;
		if (GameScreen.showProgress) {
			if (GameScreen.loadingDotsPending) {
				// The dots cycle 1, 2, 3 with each paint.
				String s = GameScreen.labels[18];
				for (int i = 0; i < 1 + GameScreen.dotAnim % 3; ++i) {
					s = new StringBuffer().append(s).append('.').toString();
				}
				++GameScreen.dotAnim;
				// The box is sized for the label with three dots, plus a quarter for margins, so
				// it does not change width as dots appear.
				final int textW = getStringWidth(512, new StringBuffer().append(GameScreen.labels[18]).append("...").toString());
				final int boxWidth = textW + (textW >> 2);
				final int height = GameScreen.fontLarge.getHeight();
				// The box spans two text lines and ends at y 149 + height / 2; a black copy offset
				// by (-1, 2) is its shadow.
				final int boxY = 149 - (height >> 1) - height;
				GameScreen.paintGraphics.setColor(0);
				GameScreen.paintGraphics.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
				GameScreen.paintGraphics.setColor(14483456);
				GameScreen.paintGraphics.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
				GameScreen.paintGraphics.setColor(16763904);
				GameScreen.paintGraphics.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
				drawText(512, s, 120 - (getStringWidth(512, new StringBuffer().append(GameScreen.labels[18]).append("...").toString()) >> 1), 149, Graphics.LEFT | Graphics.BOTTOM);
				GameScreen.loadingDotsPending = false;
			}
			else {
				// The background is drawn only when actionPending asks and a second of elapsed
				// time has passed; before that the screen is cleared to the loading colour.
				if (GameScreen.loadingScreen && GameScreen.elapsedTime >= 1000) {
					if (GameScreen.actionPending) {
						GameScreen.loadingStartTime = GameScreen.elapsedTime;
						drawBackground();
						GameScreen.actionPending = false;
					}
				}
				else {
					GameScreen.paintGraphics.setColor(14483456);
					GameScreen.paintGraphics.fillRect(0, 0, 240, 298);
				}
				// The bar fills 120 pixels over 3000 ms and then starts again: 1500 ms in gives
				// 60.
				if ((GameScreen.progressWidth = 120 * (GameScreen.elapsedTime - GameScreen.loadingStartTime) / 3000) >= 120) {
					GameScreen.progressWidth = 0;
					GameScreen.loadingStartTime = GameScreen.elapsedTime;
				}
				if (GameScreen.loadingScreen) {
					GameScreen.paintGraphics.setColor(16763904);
					GameScreen.textOutlineColor = 0;
					drawText(512, GameScreen.labels[18], 120, 149, Graphics.HCENTER | Graphics.BOTTOM);
				}
				final int barHeight = min(getFontHeight(512), 37);
				GameScreen.paintGraphics.setColor(16776960);
				GameScreen.paintGraphics.drawRect(59, 150, 122, barHeight);
				GameScreen.paintGraphics.setColor(0);
				GameScreen.paintGraphics.drawRect(60, 151, 120, barHeight - 2);
				GameScreen.paintGraphics.fillRect(60, 151, 120, barHeight - 2);
				GameScreen.paintGraphics.setColor(16776960);
				GameScreen.paintGraphics.drawRect(60, 151, GameScreen.progressWidth, barHeight - 2);
				GameScreen.paintGraphics.fillRect(60, 151, GameScreen.progressWidth, barHeight - 2);
			}
		}
		else if (GameScreen.textInputActive) {
			drawBackground();
			GameScreen.paintGraphics.setColor(16763904);
			GameScreen.textOutlineColor = 0;
			drawText(513, GameScreen.inputTitle, 120, 18, Graphics.HCENTER | Graphics.TOP);
			final int nameWidth = getStringWidth(0, "_") + GameScreen.maxCharWidth * GameScreen.maxNameLength;
			final int fieldWidth = nameWidth + 15;
			final int fieldHeight = getFontHeight(0) + 15;
			final int promptY = 22 + getFontHeight(1) + (297 - getFontHeight(0) - (22 + getFontHeight(1)) - getFontHeight(512) - fieldHeight) / 3;
			final int fieldX = 120 - (fieldWidth >> 1);
			final int fieldY = promptY + getFontHeight(512) + 2;
			GameScreen.paintGraphics.setColor(16763904);
			GameScreen.textOutlineColor = 0;
			drawText(512, GameScreen.labels[25], 120, promptY, Graphics.HCENTER | Graphics.TOP);
			drawButton(fieldX, fieldY, fieldWidth, fieldHeight, 3);
			GameScreen.paintGraphics.setColor(0);
			drawPanel(fieldX + 3, fieldY + 3, fieldWidth - 6, fieldHeight - 6);
			GameScreen.paintGraphics.setColor(16776960);
			drawHLine(fieldX + 5, fieldY + fieldHeight - 3 + 1, fieldX + fieldWidth - 5 - 1);
			GameScreen.paintGraphics.setColor(16763904);
			GameScreen.textOutlineColor = 0;
			String s = GameScreen.inputText;
			// The cursor shows once a character is deleted, or when a second has passed since the last delete.
			if (GameScreen.deletePressed || GameScreen.elapsedTime - GameScreen.cursorBlinkStart > 1000) {
				s = new StringBuffer().append(s).append('_').toString();
			}
			drawText(0, s, fieldX + (fieldWidth >> 1), fieldY + (fieldHeight >> 2), Graphics.HCENTER | Graphics.TOP);
			drawSoftKeys(GameScreen.inputLeftLabel, 60);
		}
		else if (!GameScreen.playing) {
			drawScreen();
		}
		else {
			drawGame();
		}
		GameScreen.painted = true;
	}

   private static void waitForPaint() {
      if (!painted) {
         return;
      }
      repaintRequested = false;
      showProgress = true;
      instance.requestRedraw();
      do {
         try {
            Thread.sleep(10L);
         } catch (Exception e) {
         }
      } while (!painted);
      showProgress = false;
      needsRedraw = true;
   }

   private static boolean openUrl(String url) {
      try {
         if (midlet.platformRequest(url)) {
            exitApp();
         }
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public final void run() {
      initialized = false;
      cachedScoreTable = -1;
      painted = true;
      try {
         openResource("i", 0L);
         resource_types = new byte[9];
         readBytes(0, 9, resource_types);
         menuData = new short[257];
         for (int index = 0; index < 257; index++) {
            menuData[index] = resource_stream.readShort();
         }
         dataTable = new int[211];
         for (int index = 0; index < 211; index++) {
            dataTable[index] = resource_stream.readInt();
         }
         closeStream();
      } catch (IOException e) {
      }
      if (!initialized) {
         startMillis = (int) System.currentTimeMillis();
         elapsedTime = 0;
         realTime = 0;
         previousTime = 0;
         resetTimer();
         if ((options = readRecord("ropt")) == null || options.length != 4) {
            options = new byte[4];
            for (int index = 0; index < 4; index++) {
               options[index] = 0;
            }
            options[0] = 1;
            options[1] = 0;
         }
         options[0] = 0;
         savedOption = options[1];
         options[1] = 0;
         loadSound(0);
         startScreen = true;
         pendingMenu = -1;
         startScreenReady = false;
         menuPrepared = false;
         menuTitle = -1;
         resumeMenu = -1;
         confirmShown = false;
         baseLine = 0;
         maxCharWidth = 0;
         // widest character that can be typed, used to size the name field
         for (char letter = 'a'; letter <= 'z'; letter++) {
            int width;
            if ((width = getStringWidth(0, new StringBuffer().append(letter).toString())) > maxCharWidth) {
               maxCharWidth = width;
            }
         }
         for (char letter = 'A'; letter <= 'Z'; letter++) {
            int width;
            if ((width = getStringWidth(0, new StringBuffer().append(letter).toString())) > maxCharWidth) {
               maxCharWidth = width;
            }
         }
         if (getStringWidth(0, "_") > maxCharWidth) {
            maxCharWidth = getStringWidth(0, "_");
         }
         if (getStringWidth(0, "<") > maxCharWidth) {
            maxCharWidth = getStringWidth(0, "<");
         }
         if (getStringWidth(0, ">") > maxCharWidth) {
            maxCharWidth = getStringWidth(0, ">");
         }
         if ((maxNameLength = (213 - getStringWidth(0, "_")) / maxCharWidth) > 8) {
            maxNameLength = 8;
         }
         selectedLevel = 1;
         resumeSaved = false;
         scoreTableId = -1;
         loadStringGroup(0);
         initialized = true;
         loadGroup(0);
         loadingScreen = true;
      }
      gameStarted = false;
      playing = false;
      showProgress = false;
      repaintRequested = false;
      needsRedraw = true;
      textInputActive = false;
      loadingDotsPending = false;
      gameStopped = false;
      enterMenu();
      instance.requestRedraw();
      mainLoop: while (true) {
         if (gameThread == null) {
            return;
         }
         idle = false;
         do {
            if (!gameStopped) {
               updateTimer();
               processInput();
               if (gameThread == null) {
                  return;
               }
               if (textInputActive) {
                  needsRedraw = false;
                  repaintRequested = true;
               } else if (playing) {
                  // updateState returning false means play has ended: the loop tears the game down
                  // and goes back to the menu.
                  if (!updateState()) {
                     if (gameThread == null) {
                        return;
                     }
                     endGame();
                     resetTimer();
                     gameStarted = false;
                     playing = false;
                     needsRedraw = true;
                     repaintRequested = false;
                     enterMenu();
                     instance.requestRedraw();
                  }
               } else if (!updateMenu()) {
                  if (gameThread == null) {
                     return;
                  }
                  repaintRequested = false;
                  needsRedraw = true;
                  playing = true;
                  if (!gameStarted) {
                     setState(2);
                     confirmText = null;
                     resetTimer();
                     gameStarted = true;
                     startGame();
                  } else if (messageText != null) {
                     wrapText(layoutFont, messageText, layoutWidth, layoutHeight, false);
                  }
                  instance.requestRedraw();
               }
               if (gameThread == null) {
                  return;
               }
               if (repaintRequested) {
                  instance.requestRedraw();
                  do {
                     repaintPending = false;
                     try {
                        Thread.sleep(10L);
                     } catch (Exception e) {
                     }
                  } while (!painted || repaintPending);
                  repaintRequested = false;
               } else {
                  if (gameThread == null) {
                     return;
                  }
                  try {
                     Thread.sleep(10L);
                  } catch (Exception e) {
                  }
               }
               // The loop may only block when the menu is idle and no wake has happened in the
               // last 10 seconds. Then it waits on keyLock for up to 10 s, to save power until
               // something notifies it.
               boolean canSleep = !playing & idle;
               boolean timedOut = false;
               if (lastWakeTime + 10000 < (int) System.currentTimeMillis()) {
                  timedOut = true;
               }
               if (canSleep & timedOut) {
                  synchronized (keyLock) {
                     try {
                        keyLock.wait(10000L);
                     } catch (Exception e) {
                        lastWakeTime = (int) System.currentTimeMillis();
                     }
                  }
               }
               continue mainLoop;
            }
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }
         } while (gameThread != null);
         return;
      }
   }

   public static void destroy() {
      gameThread = null;
      updateMusic();
      saveOptions();
   }

   /**
    * Music (sound 0, looped) plays in the menus while sound is on. It stops on exit, while a game
    * runs, when sound is switched off and at a volume of zero.
    */
   private static void updateMusic() {
      if (gameThread == null || gameStarted || options[0] == 0 || options[1] == 0) {
         stopSound();
      } else if (current_sound != 0) {
         playSoundEffect(0, 0);
      }
   }

   /**
    * The loop moves on to another screen: 1 the menus after the start screen, 2 a game. Keys and
    * touches queued or held on the screen that is left are dropped, so they do not act on the
    * new one.
    */
   private static void setState(int state) {
      resetInput();
   }

   private static void exitApp() {
      midlet.destroyApp(false);
   }

   private static void returnToMenu() {
      updateMusic();
      playing = false;
      needsRedraw = true;
      enterMenu();
   }

   private static void setItem(int item, int type, int param) {
      menuData[185] = 3;
      menuData[186] = (short) param;
   }

   private static void enterMenu() {
      if (startScreen) {
         loadGroup(1);
         loadStringGroup(1);
         options[0] = 0;
         askConfirmation(9);
         return;
      }
      leaveMenu = false;
      menuDepth = -1;
      if (gameStarted) {
         if (resumeMenu != -1) {
            openMenu(resumeMenu);
            resumeMenu = -1;
         } else {
            openMenu(2);
         }
         updateMusic();
         return;
      }
      loadStringGroup(2);
      if (!menuPrepared) {
         try {
            String appProperty;
            if ((appProperty = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("")) {
               menuData[243] = 2;
            }
         } catch (Exception e) {
            menuData[243] = 2;
         }
         // insert item 15 into the main menu at the entry that follows item 3
         int position = findItem(0, 3);
         short base = menuData[170];
         short followingItem = menuData[118 + (base + 4 + position)];
         int insertedItem = 15;
         int insertAt = findItem(0, followingItem);
         short menuBase = menuData[0 + 170];
         for (int slot = menuData[118 + (menuBase + 2)] - 1; slot > insertAt; slot--) {
            menuData[118 + (menuBase + slot + 3)] = menuData[118 + (menuBase + slot + 2)];
         }
         menuData[118 + (menuBase + insertAt + 3)] = (short) insertedItem;
         if (!menuPrepared) {
            byte[] record = readRecord("mrg_pup_sd");
            int found = 0;
            if (record != null) {
               found = 1;
            }
            if (found != 0) {
               menuData[183] = 0;
               setNewGameConfirm(true);
            } else {
               menuData[183] = 2;
               setNewGameConfirm(false);
            }
            firstView = false;
            menuPrepared = true;
         }
      }
      openMenu(0);
      if (pendingMenu != -1) {
         openMenu(pendingMenu);
         pendingMenu = -1;
      }
   }

   private static boolean updateMenu() {
      if (startScreen) {
         if (!startScreenReady && !confirmShown) {
            startScreenTime = elapsedTime;
            shownStartPage = -1;
            playSoundEffect(0, 0);
            startScreenReady = true;
         }
         repaintRequested = true;
         return true;
      }
      if (leaveMenu) {
         return false;
      }
      if (pointerUpdated) {
         selectItemAtPointer();
      }
      if (!dragging) {
         dragStartScroll = textScroll;
      } else if (menuType == 1) {
         int lines = dragDelta / getFontHeight(512);
         if ((textScroll = dragStartScroll + lines) < 0) {
            textScroll = 0;
            dragStartScroll = 0;
         }
         if (textScroll > maxScroll) {
            textScroll = maxScroll;
            dragStartScroll = maxScroll;
         }
      }
      while (scrollOffset > selectedIndex) {
         scrollOffset--;
      }
      while (scrollOffset + visibleRows <= selectedIndex) {
         scrollOffset++;
      }
      if (menuType == 0) {
         getFontHeight(512);
         getFontHeight(1);
      }
      repaintRequested = true;
      return true;
   }

   private static boolean selectItemAtPointer() {
      int y = touchY;
      int rowHeight = getFontHeight(512);
      int row;
      if ((row = (y - (22 + getFontHeight(1))) / rowHeight + scrollOffset) >= scrollOffset && row < visibleRows + scrollOffset && row < itemCount
            && menuData[181 + ((visibleItems[row] << 2) + 2)] == 0) {
         selectedIndex = row;
         return true;
      }
      return false;
   }

   private static boolean askConfirmation(int item) {
      short confirm = menuData[181 + ((item << 2) + 1)];
      if (!confirmShown && confirm == 1) {
         confirmShown = true;
         confirmItem = item;
         if ((confirmText = item == 1 ? labels[43] : null) == null) {
            confirmText = replacePlaceholder(labels[3], labels[menuData[181 + ((item << 2) + 3)]], 1);
         }
         wrapText(512, confirmText, 226, 297 - getFontHeight(0) - (22 + getFontHeight(1)), false);
         confirmPage = 0;
         return false;
      }
      return true;
   }

   private static void activateItem(int item, int action) {
      // item records hold four shorts each: type, parameter, state, text
      short type = menuData[181 + (item << 2)];
      short param = menuData[181 + ((item << 2) + 1)];
      if (action == 1 && item == 15) {
         openLink();
      }
      if (type == 1 && action == 1) {
         openMenu(param);
      }
      if (type == 4 && action == 1) {
         options[param] = (byte) (1 - options[param]);
         saveOptions();
         if (param == 0) {
            updateMusic();
         }
      }
      if (type == 5) {
         if (action == 1) {
            adjustVolume(param, 100);
         }
         if (action == 2) {
            adjustVolume(param, 1);
         }
         if (action == 3) {
            adjustVolume(param, -1);
         }
         if (param == 0 && options[param] == 0) {
            updateMusic();
         }
         saveOptions();
      }
      if (type == 2 && action == 1 && askConfirmation(item)) {
         int command = item;
         if (item == 10) {
            leaveMenu = true;
         }
         if (command == 5) {
            exitApp();
         }
         if (command == 12) {
            closeMenu();
         }
         if (command == 13) {
            activateItem(confirmItem, 1);
            confirmShown = false;
         }
         if (command == 14) {
            confirmShown = false;
         }
         if (command == 7) {
            int savedTable = cachedScoreTable;
            for (int count = 0; count < 1; count++) {
               resetScores(0);
            }
            cachedScoreTable = savedTable;
         }
         if (command == 9) {
            options[1] = savedOption;
            if (options[1] == 0) {
               options[1] = 48;
            }
            options[0] = 1;
            setVolume(options[1]);
         }
      }
      if (type == 3 && action == 1 && askConfirmation(item)) {
         int command = item;
         actionPending = true;
         if (command == 1) {
            openMenu(10);
            return;
         }
         if (command == 16) {
            boxText = null;
            openMenu(7);
            return;
         }
         if (command == 0) {
            resumeSaved = true;
            leaveMenu = true;
            return;
         }
         if (command == 11) {
            levelClear = true;
            leaveMenu = true;
         }
      }
   }

   private static void handleKey(int key) {
      if (leaveMenu) {
         return;
      }
      if (confirmShown) {
         if (isKeyMapped(key, 196620)) {
            activateItem(13, 1);
         }
         if (isKeyMapped(key, 196623)) {
            activateItem(14, 1);
         }
         if (isKeyMapped(key, 131080) && --confirmPage < 0) {
            confirmPage = 0;
         }
         if (isKeyMapped(key, 131082) && ++confirmPage >= pageCount - 1) {
            confirmPage = pageCount - 1;
         }
         return;
      }
      if (startScreen) {
         if (startScreenReady) {
            actionPending = true;
            startScreen = false;
            unloadGroup(1);
            setState(1);
            enterMenu();
            instance.requestRedraw();
         }
         return;
      }
      switch (menuType) {
         case 0:
            {
               int step = 0;
               if (isKeyMapped(key, 131080)) {
                  step = -1;
               }
               if (isKeyMapped(key, 131082)) {
                  step = 1;
               }
               // skip over disabled entries
               while (step != 0) {
                  blinkOn = true;
                  blinkTimer = elapsedTime;
                  if ((selectedIndex += step) < 0) {
                     selectedIndex = itemCount - 1;
                  }
                  if (selectedIndex >= itemCount) {
                     selectedIndex = 0;
                  }
                  if (menuData[181 + ((visibleItems[selectedIndex] << 2) + 2)] == 0) {
                     step = 0;
                  }
               }
               int item = visibleItems[selectedIndex];
               if (!isKeyMapped(key, 196620) && !isKeyMapped(key, 131098) && !isKeyMapped(key, 131100)) {
                  break;
               }
               int action = 1;
               if (!isKeyMapped(key, 196620)) {
                  if (isKeyMapped(key, 131098)) {
                     action = 2;
                  } else if (isKeyMapped(key, 131100)) {
                     action = 3;
                  }
               }
               activateItem(item, action);
               break;
            }
         case 1:
            {
               int menu = menuStack[menuDepth];
               int keyCode = key;
               int handled;
               if (menu == 6) {
                  int current = menuStack[menuDepth];
                  int code = keyCode;
                  if (isKeyMapped(keyCode, 131082)) {
                     if (scrollLine < maxScroll) {
                        scrollText(2);
                     }
                  } else if (isKeyMapped(code, 131080)) {
                     if (scrollLine > 0) {
                        scrollText(4);
                     }
                  } else if (isKeyMapped(code, 196623)) {
                     closeMenu();
                  } else if (isKeyMapped(code, 196620)) {
                     if (current == 6) {
                        openLink();
                     } else {
                        exitApp();
                     }
                  }
                  handled = 1;
               } else {
                  handled = 0;
               }
               if (handled != 0) {
                  return;
               }
               if (isKeyMapped(key, 131082)) {
                  textScroll++;
               }
               if (isKeyMapped(key, 131080)) {
                  textScroll--;
               }
               if (textScroll > maxScroll) {
                  textScroll = maxScroll;
               }
               if (textScroll < 0) {
                  textScroll = 0;
               }
               break;
            }
         case 2:
            {
               int menu = menuStack[menuDepth];
               int keyCode = key;
               if (menu == 10) {
                  int code = keyCode;
                  if (options[3] > 1) {
                     if (isAnyKeyDown(131100)) {
                        int level;
                        if ((level = selectedLevel) > 1) {
                           level--;
                           selectedLevel = level;
                        } else {
                           selectedLevel = options[3];
                        }
                     } else if (isAnyKeyDown(131098)) {
                        int level;
                        if ((level = selectedLevel) < options[3]) {
                           level++;
                           selectedLevel = level;
                        } else {
                           selectedLevel = 1;
                        }
                     }
                  }
                  if (isKeyMapped(code, 196620)) {
                     leaveMenu = true;
                  } else if (isKeyMapped(code, 196623)) {
                     activateItem(12, 1);
                  } else {
                     int x = pressX;
                     int y = pressY;
                     if (x != -1 && y != -1) {
                        if (barX < x && x < barX + arrowWidth && barY < y && y < barY + selectorHeight) {
                           int level;
                           if ((level = selectedLevel) > 1) {
                              level--;
                              selectedLevel = level;
                           } else {
                              selectedLevel = options[3];
                           }
                           instance.requestRedraw();
                        } else if (barRightX - arrowWidth < x && x < barRightX && barY < y && y < barY + selectorHeight) {
                           int level;
                           if ((level = selectedLevel) < options[3]) {
                              level++;
                              selectedLevel = level;
                           } else {
                              selectedLevel = 1;
                           }
                           instance.requestRedraw();
                        }
                     }
                  }
               } else if (menu == 5) {
                  if (pageScroll < maxScroll && isKeyMapped(keyCode, 131082)) {
                     pageScroll++;
                  }
                  if (pageScroll > 0 && isKeyMapped(keyCode, 131080)) {
                     pageScroll--;
                  }
                  if (firstView && isKeyMapped(keyCode, 196620)) {
                     firstView = false;
                     activateItem(12, 1);
                  } else if (!firstView && isKeyMapped(keyCode, 196623)) {
                     activateItem(12, 1);
                  }
                  if (pageScroll < maxScroll && isTouchZonePressed(3)) {
                     pageScroll++;
                  } else if (pageScroll > 0 && isTouchZonePressed(2)) {
                     pageScroll--;
                  }
               }
               if (isKeyMapped(key, 131080) || isKeyMapped(key, 131082)) {
                  blinkOn = true;
                  blinkTimer = elapsedTime;
               }
               return;
            }
         default:
            break;
      }
      if (isKeyMapped(key, 196623)) {
         if (menuDepth == 0) {
            if (!gameStarted) {
               activateItem(5, 1);
               return;
            }
            activateItem(10, 1);
         } else {
            activateItem(12, 1);
         }
      }
   }

   private static void setupMenu() {
      int menu = menuStack[menuDepth];
      short base = menuData[menu + 170];
      menuType = menuData[base + 118];
      menuTitle = menuData[118 + (base + 1)];
      itemCount = 0;
      scrollOffset = 0;
      int rowHeight = getFontHeight(512);
      visibleRows = (297 - getFontHeight(0) - (22 + getFontHeight(1))) / rowHeight;
      if (menuType == 0) {
         int firstEnabled = -1;
         for (int slot = 3; slot < menuData[118 + (base + 2)] + 3; slot++) {
            short item;
            if ((item = menuData[118 + (base + slot)]) != -1 && menuData[181 + ((item << 2) + 2)] != 2) {
               visibleItems[itemCount] = item;
               if (firstEnabled == -1 && menuData[181 + ((item << 2) + 2)] == 0) {
                  firstEnabled = itemCount;
               }
               itemCount++;
            }
         }
         if (menuData[181 + ((visibleItems[selectedIndex] << 2) + 2)] != 0 && firstEnabled > -1) {
            selectedIndex = firstEnabled;
         }
         return;
      }
      if (menuType == 1) {
         String text = "";
         short source = menuData[118 + (base + 2)];
         short textId = menuData[118 + (base + 3)];
         switch (source) {
            case 1:
               text = labels[textId];
               if (menu == 3) {
                  text = new StringBuffer().append(text).append("\n\n").append(labels[35]).toString();
               }
               break;
            case 2:
               if (textId < 256) {
                  text = getScoresText(textId);
               }
               break;
            case 3:
               if (textId < 256) {
                  text = "";
               }
               break;
            default:
               break;
         }
         wrapText(512, text, 226, 297 - getFontHeight(0) - (22 + getFontHeight(1)), false);
         textScroll = 0;
         itemCount++;
         return;
      }
      if (menuType == 2) {
         if (menu == 10) {
            instance.requestRedraw();
            if ((selectedLevel = options[3]) < 1) {
               selectedLevel = 1;
            }
            selectorHeight = getFontHeight(512);
            titleHeight = getFontHeight(513);
            arrowWidth = getStringWidth(512, "<");
            barY = 18 + titleHeight + 1;
            selectorWidth = (arrowWidth << 2) + selectorHeight;
            barRightX = (barX = 120 - (selectorWidth >> 1)) + selectorWidth;
            return;
         }
         if (menu == 5) {
            if (scoreTableId != 0) {
               scoreTableId = 0;
               loadScores(0);
            }
            String text = buildHighScoreText();
            scoreTableId = -1;
            clearScores();
            wrapText(512, text, 226, 297 - getFontHeight(0) - (22 + getFontHeight(1)), true);
            pageScroll = 0;
         }
      }
   }

   private static void openMenu(int menu) {
      if (menuDepth >= 0) {
         selectionStack[menuDepth] = selectedIndex;
      }
      menuDepth++;
      menuStack[menuDepth] = menu;
      selectedIndex = 0;
      setupMenu();
   }

   private static void closeMenu() {
      menuDepth--;
      selectedIndex = selectionStack[menuDepth];
      setupMenu();
   }

   private static int findItem(int menu, int item) {
      short base = menuData[menu + 170];
      for (int index = 0; index < menuData[118 + (base + 2)]; index++) {
         if (menuData[118 + (base + 3 + index)] == item) {
            return index;
         }
      }
      return -1;
   }

	private static boolean isTouchZonePressed(int zone) {
		int scrollDownHit = 0;
		int scrollUpHit = 0;
		int rightArrowHit = 0;
		int leftArrowHit = 0;
		if (menuTitle != -1) {
			int itemIndex = visibleItems[selectedIndex];
			short kind = menuData[181 + (itemIndex << 2)];
			if (touchY <= 297 - getFontHeight(1024)) {
				if (kind == 5 || kind == 6) {
					int labelWidth = getStringWidth(
							512,
							new StringBuffer()
									.append(labels[menuData[181 + ((itemIndex << 2) + 3)]])
									.append(kind == 5 ? " : " : "").toString());
					int gap = (kind == 5 ? 60 : 1);
					int halfWidth = labelWidth + gap + 2 + 3 >> 1;
					if (((touchX < 120 - halfWidth || (touchX < (getFontHeight(512) + 1 >> 1))) && (touchX >= 120
							- halfWidth - (getFontHeight(512) + 1 >> 1)))) {
						leftArrowHit = 1;
					}
					if (((touchX > halfWidth + 120 || (touchX > 240 - (getFontHeight(512) + 1 >> 1))) && (touchX <= halfWidth
							+ 120 + (getFontHeight(512) + 1 >> 1)))) {
						rightArrowHit = 1;
					}
				}
			}
		}
		if (touchY > 297 - getFontHeight(1024)) {
			if (touchX > 120 - (getFontHeight(512) >> 1)) {
				if (touchX < 120 + (getFontHeight(512) >> 1)) {
					if (touchY < 297 - getFontHeight(1024)
							+ (getFontHeight(512) >> 1)) {
						scrollUpHit = 1;
					}
					if (touchY > 297 - getFontHeight(1024)
							+ (getFontHeight(512) >> 1)) {
						scrollDownHit = 1;
					}
				}
			}
		}
		if (zone == 0) {
			if (leftArrowHit != 0) {
				return true;
			}
		}
		if (zone == 1) {
			if (rightArrowHit != 0) {
				return true;
			}
		}
		if (zone == 2) {
			if (scrollUpHit != 0) {
				return true;
			}
		}
		if (zone == 3) {
			if (scrollDownHit != 0) {
				return true;
			}
		}
		return false;
	}

	private static void openLink() {
		String url = midlet.getAppProperty("X-Mrg-GMG-URL");
		boolean launched = openUrl(url);
		if (launched) {
			exitApp();
		}
	}

	private static void drawScrollArrows(boolean upArrow, boolean downArrow) {
		if (loadingDotsPending) {
			return;
		}
		int h = 298 - (297 - getFontHeight(1024)) >> 1;
		int c = 298 - h;
		int m = h;
		c--;
		boolean upLit = isTouchZonePressed(2);
		boolean downLit = isTouchZonePressed(3);
		if (upLit) {
			paintGraphics.setColor(16777215);
		} else {
			paintGraphics.setColor(16763904);
		}
		if (upArrow) {
			fillTriangle(121 - m, c - 1, 120 + 1, c - h - 1, m + 121, c - 1);
		}
		if (downLit) {
			paintGraphics.setColor(16777215);
		} else {
			paintGraphics.setColor(16763904);
		}
		if (downArrow) {
			fillTriangle(121 - m, c + 1, 120 + 1, c + h + 1, m + 121, c + 1);
		}
		paintGraphics.setColor(0);
		if (upArrow) {
			drawTriangle(121 - m, c - 1, 120 + 1, c - h - 1, m + 121, c - 1);
		}
		if (downArrow) {
			drawTriangle(121 - m, c + 1, 120 + 1, c + h + 1, m + 121, c + 1);
		}
	}

	private static void drawSoftKeys(int leftLabel, int rightLabel) {
		if (loadingDotsPending) {
			return;
		}
		textOutlineColor = 0;
		boolean leftHighlight = false;
		boolean rightHighlight = false;
		if (touchY > 297 - getFontHeight(1024) && touchY < 298) {
			if (touchX < 120 - getFontHeight(512)) {
				leftHighlight = true;
			} else if (touchX > 120 + getFontHeight(512)) {
				rightHighlight = true;
			}
		}
		paintGraphics.setColor(16763904);
		if (leftHighlight) {
			paintGraphics.setColor(16777215);
		}
		if (leftLabel != -1) {
			drawText(1024, labels[leftLabel], 3, 297 - getFontHeight(1024),
					Graphics.LEFT | Graphics.TOP);
		}
		paintGraphics.setColor(16763904);
		if (rightHighlight) {
			paintGraphics.setColor(16777215);
		}
		if (rightLabel != -1) {
			drawText(1024, labels[rightLabel], 240 - 3, 297 - getFontHeight(1024),
					Graphics.RIGHT | Graphics.TOP);
		}
	}

	private static void drawScreen() {
		setClip(0, 0, 240, 298);
		if (confirmShown) {
			drawBackground();
			int y = 22 + getFontHeight(1);
			paintGraphics.setColor(16763904);
			drawTextLines(512, 7, y, confirmPage * visibleLines);
			boolean hasUp = confirmPage > 0;
			boolean hasDown = confirmPage < pageCount - 1;
			drawScrollArrows(hasUp, hasDown);
			drawSoftKeys(1, 2);
			return;
		}
		if (startScreen) {
			// The second page appears after 2 seconds, after 3 more a key press is simulated
			int page = 0;
			if (elapsedTime >= startScreenTime + 2000) {
				page = 1;
			}
			if (elapsedTime >= startScreenTime + 2000 + 3000) {
				instance.keyPressed(menuData[12] - 204);
			} else if (needsRedraw || page > shownStartPage) {
				if (page == 0) {
					paintGraphics.setColor(14483456);
					paintGraphics.drawRect(0, 0, 240, 298);
					paintGraphics.fillRect(0, 0, 240, 298);
					drawFrame(5, 120, 119, Graphics.HCENTER | Graphics.VCENTER, 0);
				} else {
					paintGraphics.setColor(14483456);
					paintGraphics.drawRect(0, 0, 240, 298);
					paintGraphics.fillRect(0, 0, 240, 298);
					drawFrame(6, 120, 103, Graphics.HCENTER | Graphics.VCENTER, 0);
					drawFrame(7, 120, 222, Graphics.HCENTER | Graphics.VCENTER, 0);
				}
				shownStartPage = page;
			}
			drawSoftKeys(32, -1);
			return;
		}
		idle = true;
		drawBackground();
		int y = 22 + getFontHeight(1);
		textOutlineColor = 0;
		paintGraphics.setColor(16763904);
		drawText(513, labels[menuTitle], 120, 18, Graphics.HCENTER
				| Graphics.TOP);
		int leftKey = -1;
		boolean hasUp = false;
		boolean hasDown = false;
		// The right soft key shows label 5 on any page after the first. On the first page it shows
		// 8 or 7 depending on gameStarted.
		int rightKey = (menuDepth > 0 ? 5 : gameStarted ? 8 : 7);
		switch (menuType) {
		case 0:
			// At most visibleRows rows are drawn, starting at scrollOffset.
			for (int row = scrollOffset; row < itemCount && (row - scrollOffset < visibleRows); row++) {
				// Each item record holds four shorts: type, setting index, disabled flag, label
				int recordBase = visibleItems[row] << 2;
				short type = menuData[recordBase + 181];
				short ref = menuData[181 + (recordBase + 1)];
				short state = menuData[181 + (recordBase + 2)];
				short label = menuData[181 + (recordBase + 3)];
				String text = labels[label];
				int color = 16763904;
				if (type == 4) {
					text = new StringBuffer().append(text).append(" : ")
							.toString();
					if (options[ref] == 1) {
						text = new StringBuffer().append(text)
								.append(labels[9]).toString();
					} else {
						text = new StringBuffer().append(text)
								.append(labels[10]).toString();
					}
				}
				int textX = 120;
				if (type == 5) {
					text = new StringBuffer().append(text).append(" : ")
							.toString();
					int textWidth = getStringWidth(512, text);
					int barLeft = 120 - (textWidth + 60 >> 1) + textWidth;
					textX = barLeft - (textWidth >> 1);
					if (ref == 0) {
						drawVolumeBar(barLeft, y, 60, getFontHeight(512),
								options[1]);
					} else {
						drawVolumeBar(barLeft, y, 60, getFontHeight(512),
								options[ref]);
					}
				}
				if (state == 1) {
					color = 5592405;
				} else {
					if (row == selectedIndex) {
						color = 16777215;
						if (type == 4) {
							leftKey = 6;
						} else if (type == 5) {
							if (ref == 0) {
								leftKey = (options[1] == 0 ? 0 : 1) + 9;
							} else {
								leftKey = (options[ref] == 0 ? 0 : 1) + 9;
							}
						} else {
							leftKey = 4;
						}
					}
				}
				textOutlineColor = 0;
				paintGraphics.setColor(color);
				drawText(512, text, textX, y, Graphics.HCENTER
						| Graphics.TOP);
				if (((type == 5 || type == 6) && row == selectedIndex)) {
					int labelWidth = getStringWidth(
							512,
							new StringBuffer()
									.append(labels[menuData[181 + ((recordBase >> 2 << 2) + 3)]])
									.append(type == 5 ? " : " : "")
									.toString());
					int gap = (type == 5 ? 60 : 1);
					int fullWidth = labelWidth + gap + 2 + 3;
					if (!loadingDotsPending) {
						int midY = y + (getFontHeight(512) >> 1);
						int arrowHalf = getFontHeight(512) >> 1;
						int halfWidth = fullWidth >> 1;
						int l = 120 - halfWidth;
						int r = halfWidth + 120;
						int arrowSize = ((arrowHalf & 1) != 0 ? arrowHalf : arrowHalf + 1);
						boolean clamped = false;
						// When the arrows would leave the screen they are clamped to the edge.
						// They are then drawn only while blinkOn is set.
						if (l - arrowSize < 0) {
							l = arrowSize;
							clamped = true;
						}
						if (r + arrowSize >= 240) {
							r = 240 - arrowSize;
							clamped = true;
						}
						if (!clamped || blinkOn) {
							paintGraphics
									.setColor(isTouchZonePressed(0)
											? 16777215
											: 16763904);
							fillTriangle(l - 1, midY - arrowHalf, l - arrowSize, midY,
									l - 1, midY + arrowHalf);
							paintGraphics
									.setColor(isTouchZonePressed(1)
											? 16777215
											: 16763904);
							fillTriangle(r + 1, midY - arrowHalf, r + arrowSize, midY,
									r + 1, midY + arrowHalf);
						}
					}
				}
				y += getFontHeight(512);
			}
			hasUp = scrollOffset > 0;
			// Down stays possible until the last page of items starts at scrollOffset.
			hasDown = scrollOffset < (itemCount - visibleRows);
			drawScrollArrows(hasUp, hasDown);
			drawSoftKeys(leftKey, rightKey);
			return;
		case 1:
			paintGraphics.setColor(16763904);
			drawTextLines(512, 7, 22 + getFontHeight(1), textScroll);
			hasUp = textScroll > 0;
			hasDown = textScroll < maxScroll;
			drawScrollArrows(hasUp, hasDown);
			drawSoftKeys(-1, rightKey);
			return;
		case 2: {
			int menu = menuStack[menuDepth];
			if (menu == 10) {
				drawBackground();
				int titleWidth = getStringWidth(513, labels[41]);
				paintGraphics.setColor(16763904);
				textOutlineColor = 0;
				drawText(513, labels[41], 120 - (titleWidth >> 1), 18,
						Graphics.LEFT | Graphics.TOP);
				int shown = selectedLevel;
				if (shown < 1) {
					shown = 1;
				}
				boolean enabledLeft = (options[3] > 1 ? true : false);
				boolean enabledRight = (options[3] > 1 ? true : false);
				int markHeight = selectorHeight - selectorHeight % 2;
				int x1 = barX;
				int y1 = barY + (markHeight >> 1);
				int x2 = barX + (markHeight >> 1);
				int y2 = barY;
				int x3 = barX + (markHeight >> 1);
				int y3 = barY + markHeight;
				paintGraphics.setColor(0);
				fillTriangle(x1 - 1, y1 + 1, x2 - 1, y2 + 1, x3 - 1,
						y3 + 1);
				if (enabledLeft) {
					if (touchX >= x1 && touchX <= x2 && touchY >= y2
							&& touchY <= y3) {
						paintGraphics.setColor(16777215);
					} else {
						paintGraphics.setColor(16763904);
					}
				} else {
					paintGraphics.setColor(5592405);
				}
				fillTriangle(x1, y1, x2, y2, x3, y3);
				String valueStr = new StringBuffer().append(shown)
						.toString();
				paintGraphics.setColor(16763904);
				textOutlineColor = 0;
				drawText(512, valueStr, barX + (selectorWidth >> 1), barY
						+ (selectorHeight >> 3), Graphics.HCENTER | Graphics.TOP);
				x1 = barRightX;
				y1 = barY + (markHeight >> 1);
				x2 = barRightX - (markHeight >> 1);
				y2 = barY;
				x3 = barRightX - (markHeight >> 1);
				y3 = barY + markHeight;
				paintGraphics.setColor(0);
				fillTriangle(x1 - 1, y1 + 1, x2 - 1, y2 + 1, x3 - 1,
						y3 + 1);
				if (enabledRight) {
					if (touchX >= x2 && touchX <= x1 && touchY >= y2
							&& touchY <= y3) {
						paintGraphics.setColor(16777215);
					} else {
						paintGraphics.setColor(16763904);
					}
				} else {
					paintGraphics.setColor(5592405);
				}
				fillTriangle(x1, y1, x2, y2, x3, y3);
				drawSoftKeys(36, 5);
				return;
			}
			if (menu == 5) {
				drawBackground();
				int titleWidth = getStringWidth(513, labels[37]);
				paintGraphics.setColor(16763904);
				textOutlineColor = 0;
				drawText(513, labels[37], 120 - (titleWidth >> 1), 18,
						Graphics.LEFT | Graphics.TOP);
				drawTextLines(512, 7, 22 + getFontHeight(1), pageScroll);
				hasUp = pageScroll > 0;
				hasDown = pageScroll < maxScroll;
				drawScrollArrows(hasUp, hasDown);
				int softRight = -1;
				int softLeft = -1;
				if (firstView) {
					softLeft = 17;
				} else {
					softRight = 5;
				}
				drawSoftKeys(softLeft, softRight);
			}
			break;
		}
		default:
			break;
		}
	}

	private static void adjustVolume(int channel, int step) {
		if (channel == 0) {
			if (step == 100) {
				if (options[1] > 0) {
					options[1] = 0;
				} else {
					options[1] = 64;
				}
			} else if (step > 0) {
				options[1] += 8;
				if (options[1] > 64) {
					options[1] = 0;
				}
			} else {
				options[1] -= 8;
				if (options[1] < 0) {
					options[1] = 64;
				}
			}
			if (options[1] == 0) {
				options[0] = 0;
			} else {
				options[0] = 1;
			}
			setVolume(options[1]);
			return;
		}
	}

	private static void drawVolumeBar(int x, int y, int width, int height,
			int level) {
		int segCount = 8;
		int segWidth = (width << 8) / segCount;
		for (int i = 0; i < segCount; i++) {
			if (((level << 3) >> 6) > i) {
				paintGraphics.setColor(-1);
			} else {
				paintGraphics.setColor(-12303292);
			}
			int seg_h = (i + 1) * (height - 2) / (segCount + 1);
			if (seg_h <= 0) {
				seg_h = 1;
			}
			int segX = i * (segWidth >> 8);
			int segY = 1 + (height - 2) - seg_h;
			paintGraphics.fillRect(x + segX, y + segY, (segWidth >> 8) - 1, seg_h);
		}
	}

	private static boolean loadScores(int table) {
		boolean success = false;
		if (scores == null) {
			scores = new int[10 * 5];
			highScoreNames = new String[10 * 2];
		}
		cachedScoreTable = table;
		// Records are keyed by "420" followed by the table number, so table 3 reads record "4203".
		// This key must match the one in saveScores.
		byte[] data = readRecord("420" + cachedScoreTable);
		if (data != null) {
			try {
				loadBuffer = new ByteArrayInputStream(data);
				dataInput = new DataInputStream(loadBuffer);
				for (int i = 0; i < scores.length; i++) {
					scores[i] = dataInput.readInt();
				}
				for (int i = 0; i < highScoreNames.length; i++) {
					highScoreNames[i] = dataInput.readUTF();
				}
				loadBuffer = null;
				dataInput = null;
			} catch (Exception e) {
			}
			success = true;
		} else {
			resetScores(table);
			return false;
		}
		return success;
	}

	private static boolean saveScores() {
		// A negative cached table means no table is loaded, so there is nothing to write.
		if (cachedScoreTable < 0) {
			return false;
		}
		boolean success = false;
		try {
			saveBuffer = new ByteArrayOutputStream();
			saveWriter = new DataOutputStream(saveBuffer);

			for (int i = 0; i < scores.length; i++) {
				saveWriter.writeInt(scores[i]);
			}
			for (int i = 0; i < highScoreNames.length; i++) {
				saveWriter.writeUTF(highScoreNames[i]);
			}

			byte[] data = saveBuffer.toByteArray();
			saveBuffer = null;
			saveWriter = null;
			return writeRecord("420" + cachedScoreTable, data);
		} catch (Exception e) {
		}
		return success;
	}

	private static void resetScores(int table) {
		if (scores == null) {
			scores = new int[10 * 5];
			highScoreNames = new String[10 * 2];
		}
		cachedScoreTable = table;
		for (int i = 0; i < 10; i++) {
			scores[i + 10] = i + 1;
			scores[i] = 0;
			scores[i + 10 * 2] = 0;
			highScoreNames[i] = labels[24];
			scores[i + 10 * 4] = 0;
			scores[i + 10 * 3] = (int) (System.currentTimeMillis() / 1000);
			highScoreNames[i + 10] = "";
		}
		saveScores();
	}

	private static void clearScores() {
		if (scores != null) {
			for (int i = 0; i < 10 * 2; i++) {
				highScoreNames[i] = null;
			}
			scores = null;
			highScoreNames = null;
		}
	}

	private static String getScoresText(int table) {
		// The record is reread when the table changes or the arrays were cleared. Repeated calls
		// for the same table reuse the cached arrays.
		if (cachedScoreTable != table || scores == null) {
			loadScores(table);
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			sb.append('\u0014');
			sb.append(scores[i + 10]);
			sb.append(' ');
			sb.append(highScoreNames[i]);
			sb.append('\u0015');
			sb.append(scores[i]);
		}
		return sb.toString();
	}

    // Breaks lines by width; \u0015 splits a line into a label and a value column, \u0014/\u0016 switch the alignment
    private static void wrapText(int font, String text, int width, int height, boolean remember) {
        if (remember) {
            layoutFont = font;
            messageText = text;
            layoutWidth = width;
            layoutHeight = height;
        }
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int anchor = Graphics.HCENTER | Graphics.TOP;
        for (int i = 0; i < 140; i++) {
            lineTexts[i] = null;
            lineValues[i] = null;
        }
        System.gc();
        wrapWidth = width;
        if ((visibleLines = height / getFontHeight(font)) < 1) {
            visibleLines = 1;
        }
        lineCount = 0;
        String label = null;
        int valueStart = -1;
        int hasText = 0;
        highlightedParagraph = -1;
        int paragraph = 0;
        int lastTick = (int) System.currentTimeMillis();
        layoutReady = false;
        for (; pos < text.length(); pos++) {
            if ((!gameStarted || !showProgress && gameStarted) && (int) (System.currentTimeMillis() - lastTick) > 250) {
                loadingDotsPending = true;
                waitForPaint();
                lastTick = (int) System.currentTimeMillis();
            }
            int breakLine = 1;
            int splitWord = 0;
            int lineEnd = pos;
            int nextAnchor = -1;
            char ch;
            if ((ch = text.charAt(pos)) == '\n') {
                paragraph++;
            } else if (ch == '\u0014') {
                nextAnchor = Graphics.LEFT | Graphics.TOP;
            } else if (ch == '\u0016') {
                nextAnchor = Graphics.HCENTER | Graphics.TOP;
            } else if (ch == '\u0015') {
                if (anchor == (Graphics.LEFT | Graphics.TOP) && valueStart < 0) {
                    label = text.substring(lineStart + 1, pos);
                    valueStart = pos;
                    breakLine = 0;
                    ch = ' ';
                } else {
                    nextAnchor = Graphics.RIGHT | Graphics.TOP;
                }
            } else {
                hasText = 1;
                breakLine = 0;
            }
            if (hasText == 0 && nextAnchor != -1) {
                anchor = nextAnchor;
                breakLine = 0;
                nextAnchor = -1;
                lineStart++;
            } else if (breakLine == 0 && getStringWidth(font, text.substring(lineStart + 1, pos + 1)) >= wrapWidth) {
                breakLine = 1;
                if (valueStart >= 0) {
                    lineEnd = valueStart;
                    valueStart = -1;
                    nextAnchor = Graphics.RIGHT | Graphics.TOP;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    lineEnd = pos - 1;
                    splitWord = 1;
                }
            }
            if (ch == ' ') {
                lastSpace = pos;
            }
            if (breakLine == 0 && pos == text.length() - 1) {
                breakLine = 1;
                lineEnd = text.length();
            }
            if (breakLine != 0) {
                if (valueStart >= 0) {
                    lineTexts[lineCount] = label;
                    lineValues[lineCount] = text.substring(valueStart + 1, lineEnd);
                    lineAnchors[lineCount] = -65535;
                    valueStart = -1;
                } else {
                    lineTexts[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineAnchors[lineCount] = anchor;
                }
                lineStart = lineEnd;
                pos = lineEnd;
                if (splitWord != 0) {
                    lineStart--;
                }
                lineCount++;
                lastSpace = -1;
                hasText = 0;
                if (nextAnchor != -1) {
                    anchor = nextAnchor;
                }
                lineParagraphs[lineCount] = (byte) paragraph;
                int lineWidth;
                if ((lineWidth = getStringWidth(font, lineTexts[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
        }
        pageCount = 0;
        while (pageCount * visibleLines < lineCount) {
            pageCount++;
        }
        maxScroll = lineCount - visibleLines;
        layoutReady = true;
        loadingDotsPending = false;
        System.gc();
    }

    private static void drawTextLines(int font, int x, int y, int firstLine) {
        if (!layoutReady) {
            return;
        }
        int line = firstLine;
        int color = paintGraphics.getColor();
        while (line < firstLine + visibleLines && line < lineCount) {
            if (line >= 0 && line < 140) {
                int anchor = lineAnchors[line];
                int lineX = x;
                int twoColumns = 0;
                if (anchor == -65535) {
                    anchor = Graphics.LEFT | Graphics.TOP;
                    twoColumns = 1;
                }
                // HCENTER centres on half the wrap width and RIGHT right-aligns at the full
                // width.
                if ((anchor & Graphics.HCENTER) != 0) {
                    lineX = x + (wrapWidth >> 1);
                }
                if ((anchor & Graphics.RIGHT) != 0) {
                    lineX = x + wrapWidth;
                }
                if (lineParagraphs[line] == highlightedParagraph) {
                    paintGraphics.setColor(0);
                } else {
                    paintGraphics.setColor(color);
                }
                drawText(font, lineTexts[line], lineX, y, anchor);
                if (twoColumns != 0) {
                    drawText(font, lineValues[line], lineX + wrapWidth, y, Graphics.RIGHT | Graphics.TOP);
                }
                y += getFontHeight(font);
                line++;
                continue;
            }
            line++;
        }
        paintGraphics.setColor(color);
    }

    private static boolean scrollText(int direction) {
        if (direction == 2 && ++scrollLine > maxScroll) {
            scrollLine = maxScroll;
            return false;
        }
        if (direction == 4 && --scrollLine < 0) {
            scrollLine = 0;
            return false;
        }
        return true;
    }

    /**
     * Runs a blocking modal loop until inputDone is set or gameThread is cleared, and returns the
     * edited text. showProgress is saved and restored around it. The left soft key always shows
     * label 64, whatever leftLabel says; maxLength caps the text.
     */
    private static String readInput(String title, String text, int leftLabel, int maxLength) {
        deletePressed = false;
        inputTitle = title;
        inputLeftLabel = 64;
        charset = loadChunk(0, 0, 52, null);
        maxInputLength = maxLength;
        inputText = text;
        charIndex = 0;
        textInputActive = true;
        inputDone = false;
        cursorBlinkStart = elapsedTime;
        boolean savedShowProgress = showProgress;
        showProgress = false;
        resetInput();
        repaintRequested = true;
        needsRedraw = true;
        while (!inputDone && gameThread != null) {
            while (gameStopped) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {}
                if (gameThread == null) {
                    break;
                }
            }
            updateTimer();
            processInput();
            if (gameThread == null) {
                break;
            }
            instance.requestRedraw();
            // Waits until this frame has been painted
            do {
                repaintPending = false;
                try {
                    Thread.sleep(10L);
                } catch (Exception ignored) {}
            } while (!painted || repaintPending);
            repaintRequested = false;
        }
        charset = null;
        textInputActive = false;
        showProgress = savedShowProgress;
        // The key or touch that finished the entry is still held; its release must not act on
        // the screen that follows.
        resetInput();
        return inputText;
    }

    private static int min(int first, int second) {
        if (first <= second) {
            return first;
        }
        return second;
    }

    private static int max(int first, int second) {
        if (first >= second) {
            return first;
        }
        return second;
    }

    // Fixed-point sine: a table value of 2^14 stands for 1
    private static int sin(int angle, int scale) {
        return sineTable[angle % 360] * scale >> 14;
    }

    private static int cos(int angle, int scale) {
        return sin(angle + 90, 1024);
    }

    // Puts a '.' separator between every three digits
    private static String formatThousands(int value) {
        String digits = new StringBuffer().append(value).toString();
        String result = "";
        int length = digits.length();
        for (int i = 0; i < length; i++) {
            result = new StringBuffer().append(digits.charAt(length - i - 1)).append(result).toString();
            if (i % 3 == 2 && i < length - 1) {
                result = new StringBuffer(".").append(result).toString();
            }
        }
        return result;
    }

    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    // Draws a centred number with the sprite digits
    private static void drawNumber(String text, int centerX, int y, int style) {
        y += 9;
        String digits = text;
        int width = 0;
        for (int i = 0; i < digits.length(); i++) {
            char ch = digits.charAt(i);
            int space = 0;
            if (ch == ' ') {
                space = 1;
            }
            int isSpace = space;
            if (ch >= '0' && ch <= '9') {
                width += getFrameWidth(52 + (ch - 48));
            } else if (ch == '.') {
                width += 2;
            } else if (isSpace != 0) {
                width += 4;
            }
            if (isSpace == 0 && i < digits.length() - 1) {
                width += 2;
            }
        }
        int advance = width;
        int drawX = centerX - (advance >> 1);
        y -= 9;
        for (int i = 0; i < text.length(); i++) {
            int frame = -1;
            char ch;
            if ((ch = text.charAt(i)) >= '0' && ch <= '9') {
                advance = getFrameWidth(frame = 52 + (ch - 48));
            } else if (ch == ' ') {
                drawX += 4;
            } else if (ch == '.') {
                frame = 62;
                advance = 2;
            }
            if (frame != -1) {
                drawFrame(frame, drawX, y, Graphics.LEFT | Graphics.BOTTOM, 0);
                drawX += advance + 2;
            }
        }
    }

    private static String buildHighScoreText() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            // scores holds three blocks of 10: scores at 0–9, the value at 10–19 and the value
            // at 20–29. All four fields are formatted through template labels[23].
            String[] values = {new StringBuffer().append(scores[i + 10]).toString(), highScoreNames[i], formatThousands(scores[i]),
                    new StringBuffer().append(scores[i + 20]).toString()};
            buffer.append(replacePlaceholders(labels[23], values));
        }
        return buffer.toString();
    }

    // When the text changes it is laid out again and the box placed, then the box is drawn with its scroll arrows
    private static void drawTextBox(String text, int x, int y, int style) {
        if (boxText == null || !text.equals(boxText) || 7 != boxCachedX || 9 != boxCachedY || 12 != boxCachedAlign) {
            boxText = text;
            boxCachedX = 7;
            boxCachedY = 9;
            boxCachedAlign = 12;
            int align = 12;
            int top = 9;
            int left = 7;
            maxLineWidth = 0;
            wrapText(0, text, 213, 264, true);
            textBoxX = left + 6;
            textBoxY = top + 8;
            textBoxW = 213;
            textBoxH = 264;
            textX = textBoxX;
            textY = textBoxY;
            int textHeight;
            if ((textHeight = lineCount * getFontHeight(0)) < textBoxH) {
                textY = textY + (textBoxH >> 1) - (textHeight >> 1);
            }
            if (align != 0) {
                if (pageCount == 1) {
                    int spareHeight = 264 - textHeight;
                    if ((align & 4) != 0 && (align & 8) != 0) {
                        textBoxY += spareHeight >> 1;
                        textBoxH -= spareHeight;
                    } else if ((align & 4) != 0) {
                        textBoxY = textY = textBoxY + textBoxH - textHeight;
                        textBoxH = textHeight;
                    } else if ((align & 8) != 0) {
                        textY = textBoxY;
                        textBoxH = textHeight;
                    }
                }
                int spareWidth = 213 - maxLineWidth;
                if ((align & 1) != 0 && (align & 2) != 0) {
                    textBoxX += spareWidth >> 1;
                    textBoxW -= spareWidth;
                } else if ((align & 1) != 0) {
                    textBoxX += spareWidth >> 1;
                    textBoxW -= spareWidth >> 1;
                } else if ((align & 2) != 0) {
                    textBoxW -= spareWidth >> 1;
                }
            }
            textBoxX -= 6;
            textBoxY -= 8;
            textBoxW += 12;
            textBoxH += 16;
            textFont = 0;
            scrollLine = 0;
            boxX = textBoxX;
            boxY = textBoxY;
            boxW = textBoxW;
            boxH = textBoxH;
        }
        paintGraphics.setColor(16776960);
        drawButton(boxX, boxY, boxW, boxH, 3);
        paintGraphics.setColor(0);
        drawPanel(boxX + 3, boxY + 3, boxW - 6, boxH - 6);
        paintGraphics.setColor(16776960);
        drawHLine(boxX + 5, boxY + boxH - 3 + 1, boxX + boxW - 5);
        paintGraphics.setColor(16776960);
        drawTextLines(textFont, textX, textY, scrollLine);
        boolean canScrollUp = false;
        if (scrollLine > 0) {
            canScrollUp = true;
        }
        boolean canScrollDown = false;
        if (scrollLine < maxScroll) {
            canScrollDown = true;
        }
        drawScrollArrows(canScrollUp, canScrollDown);
    }

    private static void updatePopup(int index) {
        if (playTime > popups[index].startTime + 1024) {
            popupStart = ++popupStart % 10;
            popupCount--;
            if (popupSingle) {
                needsRedraw = true;
            }
            return;
        }
        if (!popupSingle) {
            popups[index].y = popups[index].startY - (playTime - popups[index].startTime) * 37 / 1000;
        }
    }

    private static void drawPopups() {
        if (popupCount == 0) {
            return;
        }
        setClip(0, 26, 240, 226);
        int first;
        int last;
        int wrapFirst;
        int wrapLast;
        // Ring buffer: the part past the end is drawn from index 0
        if (popupStart + popupCount < 10) {
            first = popupStart;
            last = popupStart + popupCount - 1;
            wrapFirst = -1;
            wrapLast = -1;
        } else {
            first = popupStart;
            last = 9;
            wrapFirst = 0;
            wrapLast = popupStart + popupCount - 1 - 10;
        }
        int start = 0;
        if (first >= 0) {
            start = first;
        }
        for (int i = start; i <= last; i++) {
            drawPopup(i);
        }
        if (wrapFirst != -1) {
            int wrapStart = 0;
            if (wrapFirst >= 0) {
                wrapStart = wrapFirst;
            }
            for (int i = wrapStart; i <= wrapLast; i++) {
                drawPopup(i);
            }
        }
        setClip(0, 0, 240, 298);
    }

    private static void drawPopup(int index) {
        paintGraphics.setColor(popups[index].color);
        if (popups[index].blinkPeriod != 0 && (playTime - popups[index].startTime) / popups[index].blinkPeriod % 2 != 0) {
            textOutlineColor = 0;
        } else {
            textOutlineColor = popups[index].outlineColor;
        }
        drawText(1024, popups[index].text, popups[index].x, popups[index].y, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private static void addPopup(String text, int color, int x, int y, int blinkPeriod, int highlight) {
        if (popupSingle && popupCount != 0) {
            popupStart = 0;
            popupCount = 0;
            needsRedraw = true;
        }
        int halfWidth = getStringWidth(1024, text) >> 1;
        if (73 - halfWidth <= 9) {
            x = halfWidth + 9 + 1;
        } else if (halfWidth + 73 >= 137) {
            x = 137 - halfWidth - 1;
        }
        if (!popupSingle) {
            int spacing = getFontHeight(1024) + 4;
            int baseY = 139;
            int newY;
            if (popupCount != 0) {
                int first;
                int last;
                int wrapFirst;
                int wrapLast;
                if (popupStart + popupCount < 10) {
                    first = popupStart;
                    last = popupStart + popupCount - 1;
                    wrapFirst = -1;
                    wrapLast = -1;
                } else {
                    first = popupStart;
                    last = 9;
                    wrapFirst = 0;
                    wrapLast = popupStart + popupCount - 1 - 10;
                }
                int lowest = 26;
                int start = 0;
                if (first >= 0) {
                    start = first;
                }
                for (int i = start; i <= last; i++) {
                    if (popups[i].y > lowest) {
                        lowest = popups[i].y;
                    }
                }
                if (wrapFirst != -1) {
                    int wrapStart = 0;
                    if (wrapFirst >= 0) {
                        wrapStart = wrapFirst;
                    }
                    for (int i = wrapStart; i <= wrapLast; i++) {
                        if (popups[i].y > lowest) {
                            lowest = popups[i].y;
                        }
                    }
                }
                int below;
                if ((below = lowest + spacing) > baseY) {
                    newY = below;
                } else {
                    newY = baseY;
                }
            } else {
                newY = baseY;
            }
            y = newY;
            if (newY >= 252) {
                return;
            }
        }
        popupCount++;
        int slot = (popupStart + popupCount - 1) % 10;
        popups[slot].text = text;
        popups[slot].finished = false;
        popups[slot].color = color;
        popups[slot].y = y;
        popups[slot].x = x;
        popups[slot].startTime = playTime;
        popups[slot].startY = y;
        popups[slot].blinkPeriod = blinkPeriod;
        popups[slot].outlineColor = highlight;
    }

    // The shown score steps toward the real score
    private static int stepDisplayedScore() {
        if (displayedScore == score) {
            return displayedScore;
        }
        if (displayedScore == score - 1) {
            return ++displayedScore;
        }
        return displayedScore += score - displayedScore >> 1;
    }

    private static void awardScore(int count, boolean special) {
        int points;
        // Counts up to 3, which a bomb can clear, score like 4. The tail rule is meant for counts
        // of 11 and up.
        if (count <= 3) {
            points = 40;
        } else if (count == 4) {
            points = 40;
        } else if (count == 5) {
            points = 60;
        } else if (count == 6) {
            points = 100;
        } else if (count == 7) {
            points = 180;
        } else if (count == 8) {
            points = 250;
        } else if (count == 9) {
            points = 1000;
        } else if (count == 10) {
            points = 2000;
        } else {
            points = 2000 + (count - 10) * 1000;
        }
        score += points;
        if (comboCount != 0) {
            int comboSum = 0;
            for (int i = 1; i <= comboCount; i++) {
                comboSum += i;
            }
            int comboBonus = (90 + 10 * selectedLevel) * (comboSum + count - 4);
            score += comboBonus;
            if (comboCount == 1) {
                addPopup(labels[48], 16711680, 73, 139, 0, 16776960);
            } else {
                addPopup(labels[48], 16711680, 73, 139, 1000 / comboCount, 16776960);
            }
        } else if (count > 8) {
            addPopup(labels[49], 16711680, 73, 139, 250, 16776960);
        }
        if (!bonusActive) {
            int half = 0;
            // Fires when this clear moves lines from below to at least half of gemsGoal. The test
            // (2n−1)/goal ≥ 1 means 2n > goal.
            if (((gemsLeft + count << 1) - 1) / gemsGoal >= 1) {
                half = 1;
            }
            int over = 0;
            if (gemsLeft + count > 20) {
                over = 1;
            }
            if (half != 0 && ((gemsLeft << 1) - 1) / gemsGoal < 1) {
                addPopup(labels[52], 16711680, 73, 139, 250, 16776960);
            }
            // The over-20 message and blinkStart are set only on the clear that first crosses 20
            // lines.
            if (over != 0 && gemsLeft <= 20) {
                addPopup(labels[53], 16711680, 73, 139, 250, 16776960);
                blinkStart = playTime;
            }
        }
        if (special) {
            playSoundEffect(6, 1);
            return;
        }
        playSoundEffect(4, 1);
    }

    private static void clearMarkers() {
        // Only slots up to clusterLast are reset, and -1 marks both the slot and the whole list as
        // empty.
        for (int i = 0; i <= clusterLast; i++) {
            Cell marker = slots[i];
            marker.row = -1;
            marker.col = -1;
        }
        clusterLast = -1;
    }

   // flood-fills the group of equal usable tiles around the cell and returns the running count
   private static final int fillRegion(int col, int row, int count, boolean mark) {
      boolean seen = false;
      for (int i = 0; i <= clusterLast; ++i) {
         if (slots[i].col == col && slots[i].row == row) {
            seen = true;
            break;
         }
      }
      if (seen) {
         return count;
      }
      // Board cells are stored row-major as (row << 3) + col, so row selects a block of 8 and
      // col is the offset within it; row 3, col 5 is cell 29.
      int tile = board[(row << 3) + col];
      if (!canUseTile(tile)) {
         return count;
      }
      ++count;
      ++clusterLast;
      slots[clusterLast].col = col;
      slots[clusterLast].row = row;
      if (mark) {
         marked[(row << 3) + col] = true;
      }
      if (row > 0 && board[((row - 1) << 3) + col] == tile) {
         count = fillRegion(col, row - 1, count, mark);
      }
      if (row < 17 && board[((row + 1) << 3) + col] == tile) {
         count = fillRegion(col, row + 1, count, mark);
      }
      if (col < 7 && board[(row << 3) + (col + 1)] == tile) {
         count = fillRegion(col + 1, row, count, mark);
      }
      if (col > 0 && board[(row << 3) + (col - 1)] == tile) {
         count = fillRegion(col - 1, row, count, mark);
      }
      if (row % 2 == 1) {
         if (row > 0 && col > 0 && board[((row - 1) << 3) + (col - 1)] == tile) {
            count = fillRegion(col - 1, row - 1, count, mark);
         }
         if (row < 17 && col > 0 && board[((row + 1) << 3) + (col - 1)] == tile) {
            count = fillRegion(col - 1, row + 1, count, mark);
         }
      } else {
         if (row > 0 && col < 7 && board[((row - 1) << 3) + (col + 1)] == tile) {
            count = fillRegion(col + 1, row - 1, count, mark);
         }
         if (row < 17 && col < 7 && board[((row + 1) << 3) + (col + 1)] == tile) {
            count = fillRegion(col + 1, row + 1, count, mark);
         }
      }
      return count;
   }

   /**
    * Zero, values outside minGroupTile..maxGroupTile and any value listed in blockedTiles never join a
    * group.
    */
   private static final boolean canUseTile(int tile) {
      if (tile == 0) return false;
      if (tile < minGroupTile) return false;
      if (tile > maxGroupTile) return false;
      int i = 0;
      while (i < blockedTiles.length) {
         if (blockedTiles[i] == tile) return false;
         ++i;
      }
      return true;
   }

   /**
    * Only values 2..9 have a counter; they map to tileCounts and tileExhausted slots 0..7, and
    * other values are ignored.
    */
   private static final void awardSpecial(int tile, int amount) {
      if (tile >= 2 && tile <= 9) {
         tileCounts[tile - 2] -= amount;
         pieceTotal -= amount;
         if (tileCounts[tile - 2] <= 0) {
            tileExhausted[tile - 2] = true;
            boolean dropAllowed = gemsLeft == gemsGoal || pieceTotal > 0;
            if (dropAllowed) {
               // an exhausted tile type is replaced in the preview piece
               if (nextPiece.leftTile == tile) {
                  nextPiece.leftTile = randomTile();
               }
               if (nextPiece.rightTile == tile) {
                  nextPiece.rightTile = randomTile();
               }
               if (nextPiece.tipTile == tile) {
                  nextPiece.tipTile = randomTile();
               }
            }
            int index = tile - 2;
            // exhaustBonusGiven makes the bonus one-time per type. exhaustBonusCount is raised first, so
            // with selectedLevel 2 the first award is 250*2 + 1*50*2 = 600.
            if (!exhaustBonusGiven[index]) {
               ++exhaustBonusCount;
               exhaustBonusGiven[index] = true;
               score += 250 * selectedLevel + exhaustBonusCount * 50 * selectedLevel;
               addPopup(labels[51], 16711680, 73, 139, 250, 16776960);
               GameScreen.playSoundEffect(1, 1);
            }
         }
      }
   }

   private static final int randomTile() {
      int tile;
      while ((tile = minPiece + nextRandom() % (maxPiece - minPiece + 1)) <= 9) {
         if (!tileExhausted[tile - 2]) return tile;
      }
      return tile;
   }

   private static final void initPieces(boolean spawn) {
      currentPiece = new Piece();
      currentPiece.tickCreated = 0;
      currentPiece.col = 0;
      currentPiece.row = 0;
      currentPiece.wide = true;
      currentPiece.leftTile = 0;
      currentPiece.rightTile = 0;
      currentPiece.tipTile = 0;
      currentPiece.fallProgress = 0;
      nextPiece = new Piece();
      nextPiece.tickCreated = 0;
      nextPiece.col = 0;
      nextPiece.row = 0;
      nextPiece.wide = true;
      nextPiece.leftTile = 0;
      nextPiece.rightTile = 0;
      nextPiece.tipTile = 0;
      if (spawn) {
         spawnPiece();
      }
      dropping = false;
      lastRightMoveTime = (lastLeftMoveTime = 0);
      resetInput();
      lastRightMoveTime = (lastLeftMoveTime = 0);
   }

   private static final void settlePiece(boolean spawnNext) {
      dropRequested = true;
      // Play continues only while pieces of ordinary types remain on the board, or while gemsLeft
      // equals gemsGoal; otherwise the game ends here before anything else is checked.
      boolean dropAllowed = gemsLeft == gemsGoal || pieceTotal > 0;
      if (!dropAllowed) {
         gameOver = true;
         gameMode = 0;
         return;
      }
      // an ordinary tile left in row 1
      for (int col = 0; col <= 7; ++col) {
         int tile = board[col + 8];
         if (tile < 2) continue;
         if (tile > 9) continue;
         GameScreen.playSoundEffect(5, 1);
         gameMode = 7;
         loseStartTime = 0;
         return;
      }
      dropping = false;
      lastRightMoveTime = (lastLeftMoveTime = 0);
      resetInput();
      if (spawnNext) {
         spawnPiece();
      }
      gameMode = 0;
   }

   private static final boolean isBlockedBelow() {
      int nearFrom = 0;
      int nearTo = 0;
      int farFrom = 0;
      int farTo = 0;
      if (currentPiece.row == 16) return true;
      if (currentPiece.row % 2 == 1) {
         if (currentPiece.wide) {
            farFrom = currentPiece.col - 2 >> 1;
            farTo = currentPiece.col + 1 >> 1;
            nearFrom = currentPiece.col - 2 >> 1;
            nearTo = currentPiece.col - 1 >> 1;
         } else {
            farFrom = currentPiece.col - 1 >> 1;
            farTo = currentPiece.col >> 1;
            nearFrom = currentPiece.col - 3 >> 1;
            nearTo = currentPiece.col >> 1;
         }
         if (farFrom < 0) {
            if (farFrom != -64) {
               farFrom = 0;
            }
         }
         if (nearFrom < 0) {
            if (nearFrom != -64) {
               nearFrom = 0;
            }
         }
         if (farTo > 7) {
            farTo = 7;
         }
         if (nearTo > 6) {
            nearTo = 6;
         }
      } else {
         if (currentPiece.wide) {
            farFrom = currentPiece.col - 3 >> 1;
            farTo = currentPiece.col >> 1;
            nearFrom = currentPiece.col - 1 >> 1;
            nearTo = currentPiece.col >> 1;
         } else {
            farFrom = currentPiece.col - 2 >> 1;
            farTo = currentPiece.col - 1 >> 1;
            nearFrom = currentPiece.col - 2 >> 1;
            nearTo = currentPiece.col + 1 >> 1;
         }
         if (farFrom < 0) {
            if (farFrom != -64) {
               farFrom = 0;
            }
         }
         if (nearFrom < 0) {
            if (nearFrom != -64) {
               nearFrom = 0;
            }
         }
         if (farTo > 6) {
            farTo = 6;
         }
         if (nearTo > 7) {
            nearTo = 7;
         }
      }
      if (currentPiece.row + 2 >= 2) {
         if (farFrom != -64) {
            if (farTo != -64) {
               int i = farFrom;
               while (i <= farTo) {
                  if (board[(currentPiece.row + 2 << 3) + i] != 0) {
                     return true;
                  }
                  ++i;
               }
            }
         }
      }
      if (currentPiece.row + 1 >= 2) {
         if (nearFrom != -64) {
            if (nearTo != -64) {
               int i = nearFrom;
               while (i <= nearTo) {
                  if (board[(currentPiece.row + 1 << 3) + i] != 0) {
                     return true;
                  }
                  ++i;
               }
               return false;
            }
         }
         return false;
      }
      return false;
   }

   private static final void spawnPiece() {
      currentPiece.tickCreated = playTime;
      currentPiece.col = 8;
      currentPiece.row = 0;
      currentPiece.wide = nextPiece.wide;
      currentPiece.leftTile = nextPiece.leftTile;
      currentPiece.rightTile = nextPiece.rightTile;
      currentPiece.tipTile = nextPiece.tipTile;
      currentPiece.fallProgress = 0;
      nextPiece.wide = true;
      nextPiece.leftTile = randomTile();
      nextPiece.rightTile = randomTile();
      nextPiece.tipTile = randomTile();
      if (bombChance > 0 && 1 + nextRandom() % 100 <= bombChance) {
         int part = 1 + nextRandom() % 3;
         if (part == 1) {
            nextPiece.leftTile = 11;
         } else if (part == 2) {
            nextPiece.rightTile = 11;
         } else if (part == 3) {
            nextPiece.tipTile = 11;
         }
      }
      if (stoneChance > 0 && 1 + nextRandom() % 100 <= stoneChance) {
         int part = 1 + nextRandom() % 3;
         if (part == 1) {
            nextPiece.leftTile = 10;
         } else if (part == 2) {
            nextPiece.rightTile = 10;
         } else if (part == 3) {
            nextPiece.tipTile = 10;
         }
      }
      // drillCounter goes up by 3 each spawn until it reaches drillInterval; then one cell becomes 12 and
      // the counter resets to 0. With drillInterval 9 that happens every fourth spawn.
      if (drillInterval != 0) {
         if (drillCounter >= drillInterval) {
            int part = 1 + nextRandom() % 3;
            if (part == 1) {
               nextPiece.leftTile = 12;
            } else if (part == 2) {
               nextPiece.rightTile = 12;
            } else if (part == 3) {
               nextPiece.tipTile = 12;
            }
            drillCounter = 0;
         } else {
            drillCounter += 3;
         }
      }
      if (currentPiece.leftTile >= 2 && currentPiece.leftTile <= 9) {
         tileCounts[currentPiece.leftTile - 2]++;
         ++pieceTotal;
      }
      if (currentPiece.rightTile >= 2 && currentPiece.rightTile <= 9) {
         tileCounts[currentPiece.rightTile - 2]++;
         ++pieceTotal;
      }
      if (currentPiece.tipTile >= 2 && currentPiece.tipTile <= 9) {
         tileCounts[currentPiece.tipTile - 2]++;
         ++pieceTotal;
      }
      comboCount = 0;
   }

   private static final boolean canRotate() {
      int from;
      int aligned = 0;
      int oddRow = 0;
      if (currentPiece.row % 2 == 1) {
         oddRow = 1;
         if (currentPiece.col % 2 == 0) {
            aligned = 1;
         }
      } else if (currentPiece.col % 2 == 1) {
         aligned = 1;
      }
      if (currentPiece.wide) {
         if (aligned == 0) return true;
         from = max(0, currentPiece.col - 3 >> 1);
         int to = min(6 + oddRow, currentPiece.col + 1 >> 1);
         int i = from;
         while (i <= to) {
            if (board[(currentPiece.row << 3) + i] != 0) {
               return false;
            }
            ++i;
         }
         return true;
      }
      if (aligned == 0) return true;
      from = max(0, currentPiece.col - 3 >> 1);
      int to = min(7 - oddRow, currentPiece.col + 1 >> 1);
      int i = from;
      while (i <= to) {
         if (board[(currentPiece.row + 1 << 3) + i] != 0) {
            return false;
         }
         ++i;
      }
      return true;
   }

   /**
    * The first offset and limit check currentPiece.row, the second check row+1. Each half-column sum is
    * halved and clamped to 0..max before lookup; 999 means no upper clamp.
    */
   private static final boolean isFreeCell(int rowOffset, int belowOffset, int rowMax, int belowMax) {
      int column = 0;
      if (currentPiece.row >= 0) {
         column = currentPiece.col + rowOffset >> 1;
         if (column < 0) {
            column = 0;
         } else if (column > rowMax) {
            column = rowMax;
         }
         if (board[(currentPiece.row << 3) + column] != 0) {
            return false;
         }
      }
      column = currentPiece.col + belowOffset >> 1;
      if (column < 0) {
         column = 0;
      } else if (column > belowMax) {
         column = belowMax;
      }
      if (board[(currentPiece.row + 1 << 3) + column] != 0) {
         return false;
      }
      return true;
   }

   private static final boolean canMoveLeft() {
      if (currentPiece.col - 1 < 2) {
         return false;
      }
      if (currentPiece.row + 1 >= 0) {
         if (currentPiece.wide) {
            if (currentPiece.row % 2 != 1) return isFreeCell(-3, -3, 999, 999);
            return isFreeCell(-2, -4, 999, 999);
         }
         if (currentPiece.row % 2 != 1) return isFreeCell(-4, -2, 999, 999);
         return isFreeCell(-3, -3, 999, 999);
      }
      return true;
   }

   private static final boolean canMoveRight() {
      if (currentPiece.col + 1 > 14) {
         return false;
      }
      if (currentPiece.row + 1 >= 0) {
         if (currentPiece.wide) {
            if (currentPiece.row % 2 != 1) return isFreeCell(0, 2, 6, 7);
            return isFreeCell(1, 1, 7, 6);
         }
         if (currentPiece.row % 2 != 1) return isFreeCell(1, 1, 6, 7);
         return isFreeCell(2, 0, 7, 6);
      }
      return true;
   }

   private static final void saveGame() {
      try {
         saveBuffer = new ByteArrayOutputStream();
         saveWriter = new DataOutputStream(saveBuffer);
         saveWriter.writeInt(selectedLevel);
         saveWriter.writeInt(gameMode);
         saveWriter.writeInt(gemsLeft);
         saveWriter.writeInt(fallInterval);
         saveWriter.writeBoolean(speedBoosted);
         saveWriter.writeInt(drillCounter);
         // Times are stored as offsets from playTime so that a clock reset on load can be
         // rebased. This value works out to currentPiece.tickCreated - levelStartTime.
         saveWriter.writeInt(playTime - levelStartTime - (playTime - currentPiece.tickCreated));
         saveWriter.writeBoolean(restartClock);
         saveWriter.writeInt(playTime - levelEndTime);
         saveWriter.writeInt(playTime - loseStartTime);
         saveWriter.writeBoolean(gameOver);
         saveWriter.writeInt(gemsGoal);
         saveWriter.writeInt(score);
         int cell = 0;
         // All 144 cells (18 rows of 8) are written one byte each, so cell values must stay
         // within -128..127.
         while (cell < 144) {
            saveWriter.writeByte((byte) board[cell]);
            ++cell;
         }
         saveWriter.writeBoolean(currentPiece.wide);
         saveWriter.writeInt(currentPiece.leftTile);
         saveWriter.writeInt(currentPiece.rightTile);
         saveWriter.writeInt(currentPiece.tipTile);
         saveWriter.writeInt(currentPiece.fallProgress);
         saveWriter.writeInt(nextPiece.col);
         saveWriter.writeInt(nextPiece.row);
         saveWriter.writeBoolean(nextPiece.wide);
         saveWriter.writeInt(nextPiece.leftTile);
         saveWriter.writeInt(nextPiece.rightTile);
         saveWriter.writeInt(nextPiece.tipTile);
         int type = 0;
         while (type < 8) {
            saveWriter.writeBoolean(tileExhausted[type]);
            saveWriter.writeInt(tileCounts[type]);
            ++type;
         }
         saveWriter.writeInt(pieceTotal);
         saveWriter.writeInt(playTime - blinkStart);
         byte[] data = saveBuffer.toByteArray();
         saveBuffer = null;
         saveWriter = null;
         GameScreen.writeRecord("mrg_pup_sd", data);
         menuData[183] = 0;
         GameScreen.setNewGameConfirm(true);
         return;
      } catch (Exception ignored) {
         return;
      }
   }

   private static final void setNewGameConfirm(boolean enabled) {
      if (enabled)
         GameScreen.setItem(1, 3, 1);
      else
         GameScreen.setItem(1, 3, 0);
   }

   // returns 14 for cells outside the board
   private static final int cellAt(int col, int row) {
      int extra = -1;
      if (row % 2 == 1) {
         extra = 0;
      }
      if (col < 0) {
         return 14;
      }
      if (col > extra + 7) {
         return 14;
      }
      if (row > 17) {
         return 14;
      }
      return board[(row << 3) + col];
   }

   private static final boolean isShifted(int col, int row) {
      if (row % 2 == 1) {
         if (col % 2 == 0) {
            return true;
         }
      } else if (col % 2 == 1) {
         return true;
      }
      return false;
   }

   private static final int neighborColumn(int col, int row, int dir) {
      boolean shifted = isShifted(col, row);
      if (dir == 0) {
         if (shifted) {
            return col - 1 >> 1;
         }
         return col >> 1;
      }
      if (dir == 4) {
         if (shifted) {
            return col >> 1;
         }
         return col - 1 >> 1;
      }
      if (dir == 1) {
         if (shifted) {
            int result;
            if ((result = col - 3 >> 1) < 0) {
               return 0;
            }
            return result;
         }
         return col - 2 >> 1;
      }
      if (dir == 3) {
         if (shifted) {
            return col - 2 >> 1;
         }
         int result;
         if ((result = col - 3 >> 1) < 0) {
            return 0;
         }
         return result;
      }
      if (dir == 2) {
         if (shifted) {
            return col - 1 >> 1;
         }
         return col - 2 >> 1;
      }
      if (dir == 6) {
         if (shifted) {
            return col - 2 >> 1;
         }
         return col - 1 >> 1;
      }
      return -1;
   }

   private static final int neighborColumnAlt(int col, int row, int dir) {
      boolean shifted = isShifted(col, row);
      if (dir == 0) {
         if (shifted) {
            return col + 1 >> 1;
         }
         return col >> 1;
      }
      if (dir == 4) {
         if (shifted) {
            return col >> 1;
         }
         return col + 1 >> 1;
      }
      if (dir == 1) {
         if (shifted) {
            return col - 1 >> 1;
         }
         return col - 2 >> 1;
      }
      if (dir == 3) {
         if (shifted) {
            return col - 2 >> 1;
         }
         return col - 1 >> 1;
      }
      if (dir == 2) {
         if (shifted) {
            return col - 1 >> 1;
         }
         return col >> 1;
      }
      if (dir == 6) {
         if (shifted) {
            return col >> 1;
         }
         return col - 1 >> 1;
      }
      return -1;
   }

   private static final void markEdge(int col, int row, int dir) {
      int first = neighborColumn(col, row, dir);
      int second = neighborColumnAlt(col, row, dir);
      if (dir == 2 || dir == 1 || dir == 0) {
         ++row;
      }
      if (first == second) {
         board[(row << 3) + first] = 15;
         return;
      }
      if (board[(row << 3) + first] == 16) {
         board[(row << 3) + first] = 15;
      } else {
         board[(row << 3) + first] = 17;
      }
      if (board[(row << 3) + second] == 17) {
         board[(row << 3) + second] = 15;
         return;
      }
      board[(row << 3) + second] = 16;
   }

    // Chooses the next move of a falling cell at (x, y). Returns true while the cell keeps
    // moving; otherwise the cell is written to the board and false is returned.
    private static boolean placeCell(int x, int y, int value) {
        int row = y;
        int col = x;
        boolean shifted = isShifted(x, row);
        int oddRow;
        int belowLeft;
        int belowRight;
        int belowFarLeft;
        int belowFarRight;
        int sideLeft;
        int sideRight;
        if (row % 2 == 1) {
            oddRow = 1;
            belowLeft = cellAt(col - 2 >> 1, row + 1);
            belowRight = cellAt(col - 1 >> 1, row + 1);
            belowFarLeft = cellAt(col - 4 >> 1, row + 1);
            belowFarRight = cellAt(col + 1 >> 1, row + 1);
            sideLeft = cellAt(col - 2 >> 1, row);
            sideRight = cellAt(col + 1 >> 1, row);
        } else {
            oddRow = 0;
            belowLeft = cellAt(col - 1 >> 1, row + 1);
            belowRight = cellAt(col >> 1, row + 1);
            belowFarLeft = cellAt(col - 3 >> 1, row + 1);
            belowFarRight = cellAt(col + 2 >> 1, row + 1);
            sideLeft = cellAt(col - 3 >> 1, row);
            sideRight = cellAt(col >> 1, row);
        }
        int move;
        decide: {
            if (row != 17) {
                if (belowLeft == 0 && belowRight == 0) {
                    move = 2;
                    break decide;
                }
                if (!shifted && (belowLeft == 0 || belowLeft == 16) && (belowRight == 0 || belowRight == 17)) {
                    move = 2;
                    break decide;
                }
                if (!shifted && belowLeft == 0 && col >= 1) {
                    move = 1;
                    break decide;
                }
                if (!shifted && belowRight == 0 && col <= 16 - oddRow) {
                    move = 0;
                    break decide;
                }
                if (shifted && (belowLeft == 0 || belowLeft == 17) && (belowFarLeft == 0 || belowFarLeft == 16) && col >= 1 && shifted
                        && (belowRight == 0 || belowRight == 16) && (belowFarRight == 0 || belowFarRight == 17) && col <= 16 - oddRow) {
                    move = nextRandom() % 2 == 0 ? 1 : 0;
                    break decide;
                }
                if (shifted && (belowLeft == 0 || belowLeft == 17) && (belowFarLeft == 0 || belowFarLeft == 16) && col >= 1) {
                    move = 1;
                    break decide;
                }
                if (shifted && (belowRight == 0 || belowRight == 16) && (belowFarRight == 0 || belowFarRight == 17) && col <= 16 - oddRow) {
                    move = 0;
                    break decide;
                }
                if (belowLeft == 17 || belowLeft == 16 || belowLeft == 15 || belowRight == 17 || belowRight == 16 || belowRight == 15) {
                    move = 6;
                    break decide;
                }
            }
            move = shifted
                    ? sideLeft == 0 && sideRight != 0 && col > 1 ? 3
                    : sideLeft != 0 && sideRight == 0 && col < oddRow + 15 ? 4
                    : sideLeft == 0 && sideRight == 0 ? col == 1 ? 4 : col == oddRow + 15 ? 3 : nextRandom() % 2 == 0 ? 3 : 4 : 6 : 5;
        }
        if (move == 2) {
            pushSegment(x, y, value, 2);
            markEdge(x, y, 2);
            return true;
        }
        if (move == 1) {
            pushSegment(x, y, value, 1);
            markEdge(x, y, 1);
            return true;
        }
        if (move == 0) {
            pushSegment(x, y, value, 0);
            markEdge(x, y, 0);
            return true;
        }
        if (move == 3) {
            pushSegment(x, y, value, 3);
            markEdge(x, y, 3);
            return true;
        }
        if (move == 4) {
            pushSegment(x, y, value, 4);
            markEdge(x, y, 4);
            return true;
        }
        if (move == 6) {
            pushSegment(x, y, value, 6);
            markEdge(x, y, 6);
            return true;
        }
        int cellCol;
        if (y % 2 == 1) {
            cellCol = x >> 1;
        } else {
            cellCol = x - 1 >> 1;
        }
        board[(y << 3) + cellCol] = value;
        if (value < 2 || value > 10) {
            pendingCols[pendingCount] = cellCol;
            pendingRows[pendingCount] = y;
            pendingValues[pendingCount] = value;
            pendingCount++;
        }
        if (pieceLanding) {
            dropCols[dropCount] = cellCol;
            dropRows[dropCount] = y;
            dropTypes[dropCount] = value;
            dropCount++;
        }
        return false;
    }

    /**
     * Queues a moving cell: its half-column, row, cell value and move code.
     */
    private static void pushSegment(int col, int row, int value, int moveCode) {
        fallingGems[fallingGemCount].x = col;
        fallingGems[fallingGemCount].row = row;
        fallingGems[fallingGemCount].value = value;
        fallingGems[fallingGemCount].moveCode = moveCode;
        fallingGemCount++;
    }

    private static void removeSegment(int idx) {
        for (int i = idx; i < fallingGemCount - 1; i++) {
            fallingGems[i].x = fallingGems[i + 1].x;
            fallingGems[i].row = fallingGems[i + 1].row;
            fallingGems[i].value = fallingGems[i + 1].value;
            fallingGems[i].moveCode = fallingGems[i + 1].moveCode;
        }
        fallingGemCount--;
        if (idx <= movingIndex) movingIndex--;
        if (idx <= movingLimit) movingLimit--;
    }

    private static int segmentKey(int idx) {
        return (fallingGems[idx].row << 1 << 3) + (16 - fallingGems[idx].x);
    }

    private static void siftDown(int start, int end) {
        int key = segmentKey(start);
        int parent = start;
        int child;
        while ((child = 2 * parent + 1) < end) {
            if (child + 1 < end && segmentKey(child + 1) < segmentKey(child)) {
                child++;
            }
            if (key <= segmentKey(child)) break;
            swapSegments(parent, child);
            parent = child;
        }
    }

    private static void swapSegments(int a, int b) {
        int col = fallingGems[a].x;
        int row = fallingGems[a].row;
        int value = fallingGems[a].value;
        int kind = fallingGems[a].moveCode;
        fallingGems[a].x = fallingGems[b].x;
        fallingGems[a].row = fallingGems[b].row;
        fallingGems[a].value = fallingGems[b].value;
        fallingGems[a].moveCode = fallingGems[b].moveCode;
        fallingGems[b].x = col;
        fallingGems[b].row = row;
        fallingGems[b].value = value;
        fallingGems[b].moveCode = kind;
    }

    private static void beginSearch() {
        if (gameMode != 0) return;
        searchDone = false;
        elapsedTicks = 0;
        leftFirst = currentPiece.wide;
        pieceX = currentPiece.col;
        pieceY = currentPiece.row;
        firstSeg = 0;
        secondSeg = 1;
        thirdSeg = 2;
        pushSegment(currentPiece.col - 1, currentPiece.wide ? currentPiece.row + 1 : currentPiece.row, currentPiece.leftTile, 9);
        pushSegment(currentPiece.col + 1, currentPiece.wide ? currentPiece.row + 1 : currentPiece.row, currentPiece.rightTile, 9);
        pushSegment(currentPiece.col, currentPiece.wide ? currentPiece.row : currentPiece.row + 1, currentPiece.tipTile, 9);
        if (!stepSearch()) {
            commitSearch();
        } else {
            gameMode = 1;
        }
    }

    /**
     * Advances the three-cell piece by one step, storing the move code in each segment's moveCode.
     * Returns true while a move was made; once searchDone is set, the next call returns false.
     */
    private static boolean stepSearch() {
        if (searchDone) return false;
        boolean unshifted = false;
        boolean oddRow = false;
        if (pieceY % 2 == 1) {
            oddRow = true;
            unshifted = pieceX % 2 == 1;
        } else {
            oddRow = false;
            unshifted = pieceX % 2 == 0;
        }
        if (leftFirst) {
            boolean canDown = true;
            int lo, hi;
            if (oddRow) {
                lo = (pieceX - 2) >> 1;
                hi = (pieceX + 1) >> 1;
            } else {
                lo = (pieceX - 3) >> 1;
                hi = pieceX >> 1;
            }
            for (int c = lo; c <= hi; c++) {
                if (cellAt(c, pieceY + 2) != 0) canDown = false;
            }
            if (canDown) {
                pieceY++;
                fallingGems[firstSeg].moveCode = 2;
                fallingGems[secondSeg].moveCode = 2;
                fallingGems[thirdSeg].moveCode = 2;
                return true;
            }
            if (unshifted && cellAt((pieceX - 3) >> 1, pieceY + 2) != 0
                    && cellAt((pieceX - 1) >> 1, pieceY + 2) == 0
                    && cellAt((pieceX + 1) >> 1, pieceY + 2) == 0) {
                pieceX++;
                pieceY++;
                fallingGems[firstSeg].moveCode = 0;
                fallingGems[secondSeg].moveCode = 0;
                fallingGems[thirdSeg].moveCode = 0;
                return true;
            }
            if (unshifted && pieceX >= 3 && cellAt((pieceX - 3) >> 1, pieceY + 2) == 0
                    && cellAt((pieceX - 1) >> 1, pieceY + 2) == 0
                    && cellAt((pieceX + 1) >> 1, pieceY + 2) != 0) {
                pieceX--;
                pieceY++;
                fallingGems[firstSeg].moveCode = 1;
                fallingGems[secondSeg].moveCode = 1;
                fallingGems[thirdSeg].moveCode = 1;
                return true;
            }
            if (!unshifted && cellAt(pieceX >> 1, pieceY + 1) == 0
                    && cellAt((pieceX - 2) >> 1, pieceY + 2) != 0
                    && cellAt(pieceX >> 1, pieceY + 2) == 0) {
                leftFirst = false;
                pieceX++;
                pieceY++;
                int tmp = secondSeg;
                secondSeg = thirdSeg;
                thirdSeg = tmp;
                fallingGems[firstSeg].moveCode = 4;
                fallingGems[secondSeg].moveCode = 7;
                fallingGems[thirdSeg].moveCode = 2;
                return true;
            }
            if (!unshifted && pieceX >= 3 && cellAt((pieceX - 2) >> 1, pieceY + 1) == 0
                    && cellAt((pieceX - 2) >> 1, pieceY + 2) == 0
                    && cellAt(pieceX >> 1, pieceY + 2) != 0) {
                leftFirst = false;
                pieceX--;
                pieceY++;
                int tmp = firstSeg;
                firstSeg = thirdSeg;
                thirdSeg = tmp;
                fallingGems[firstSeg].moveCode = 8;
                fallingGems[secondSeg].moveCode = 3;
                fallingGems[thirdSeg].moveCode = 2;
                return true;
            }
            if (!unshifted && pieceX == 14
                    && cellAt((pieceX - 2) >> 1, pieceY + 2) != 0
                    && cellAt(pieceX >> 1, pieceY + 2) != 0) {
                leftFirst = true;
                fallingGems[firstSeg].moveCode = 3;
                fallingGems[secondSeg].moveCode = 3;
                fallingGems[thirdSeg].moveCode = 4;
                searchDone = true;
                return true;
            }
            if (!unshifted && pieceX == 2
                    && cellAt((pieceX - 2) >> 1, pieceY + 2) == 0
                    && cellAt(pieceX >> 1, pieceY + 2) == 0) {
                leftFirst = true;
                int tmp = firstSeg;
                firstSeg = secondSeg;
                secondSeg = tmp;
                fallingGems[firstSeg].moveCode = 4;
                fallingGems[secondSeg].moveCode = 4;
                fallingGems[thirdSeg].moveCode = 3;
                searchDone = true;
                return true;
            }
            if (!unshifted && pieceX >= 3
                    && cellAt((pieceX - 3) >> 1, pieceY + 1) == 0
                    && cellAt((pieceX + 1) >> 1, pieceY + 1) == 0
                    && cellAt((pieceX - 2) >> 1, pieceY + 2) != 0
                    && cellAt(pieceX >> 1, pieceY + 2) != 0) {
                leftFirst = false;
                pieceY++;
                fallingGems[firstSeg].moveCode = 3;
                fallingGems[secondSeg].moveCode = 4;
                fallingGems[thirdSeg].moveCode = 2;
                searchDone = true;
                return true;
            }
        } else {
            boolean canDown = true;
            int lo, hi, nearLo, nearHi;
            if (oddRow) {
                lo = (pieceX - 1) >> 1;
                hi = pieceX >> 1;
                nearLo = (pieceX - 3) >> 1;
                nearHi = pieceX >> 1;
            } else {
                lo = (pieceX - 2) >> 1;
                hi = (pieceX - 1) >> 1;
                nearLo = (pieceX - 2) >> 1;
                nearHi = (pieceX + 1) >> 1;
            }
            for (int c = lo; canDown && c <= hi; c++) {
                if (cellAt(c, pieceY + 2) != 0) canDown = false;
            }
            for (int c = nearLo; canDown && c <= nearHi; c++) {
                if (cellAt(c, pieceY + 1) != 0) canDown = false;
            }
            if (canDown) {
                pieceY++;
                fallingGems[firstSeg].moveCode = 2;
                fallingGems[secondSeg].moveCode = 2;
                fallingGems[thirdSeg].moveCode = 2;
                return true;
            }
            if (!unshifted && cellAt((pieceX + 1) >> 1, pieceY + 1) == 0
                    && cellAt((pieceX - 2) >> 1, pieceY + 2) != 0
                    && cellAt(pieceX >> 1, pieceY + 2) == 0) {
                pieceX++;
                pieceY++;
                fallingGems[firstSeg].moveCode = 0;
                fallingGems[secondSeg].moveCode = 0;
                fallingGems[thirdSeg].moveCode = 0;
                return true;
            }
            if (!unshifted && pieceX >= 3 && cellAt((pieceX - 3) >> 1, pieceY + 1) == 0
                    && cellAt((pieceX - 2) >> 1, pieceY + 2) == 0
                    && cellAt(pieceX >> 1, pieceY + 2) != 0) {
                pieceX--;
                pieceY++;
                fallingGems[firstSeg].moveCode = 1;
                fallingGems[secondSeg].moveCode = 1;
                fallingGems[thirdSeg].moveCode = 1;
                return true;
            }
        }
        return false;
    }

    private static void commitSearch() {
        elapsedTicks = 0;
        pendingCount = 0;
        int col1 = fallingGems[firstSeg].x;
        int row1 = fallingGems[firstSeg].row;
        int val1 = fallingGems[firstSeg].value;
        int col2 = fallingGems[secondSeg].x;
        int row2 = fallingGems[secondSeg].row;
        int val2 = fallingGems[secondSeg].value;
        int col3 = fallingGems[thirdSeg].x;
        int row3 = fallingGems[thirdSeg].row;
        int val3 = fallingGems[thirdSeg].value;
        removeSegment(2);
        removeSegment(1);
        removeSegment(0);
        dropCount = 0;
        pieceLanding = true;
        if (leftFirst) {
            placeCell(col1, row1, val1);
            placeCell(col2, row2, val2);
            placeCell(col3, row3, val3);
        } else {
            placeCell(col3, row3, val3);
            placeCell(col1, row1, val1);
            placeCell(col2, row2, val2);
        }
        gameMode = 2;
    }

    private static void drawBackground() {
        paintGraphics.setColor(16729105);
        paintGraphics.fillRect(3, 3, 234, 117);
        paintGraphics.setColor(14483456);
        paintGraphics.fillRect(3, 120, 234, 175);
        for (int x = 0; x <= 240; x += 8) {
            drawFrame(0, x, 120, Graphics.LEFT | Graphics.VCENTER, 0);
        }

        drawFrame(1, 3, 295, Graphics.LEFT | Graphics.BOTTOM, 0);
        paintGraphics.setColor(16763904);
        paintGraphics.fillRect(0, 0, 240, 2);
        paintGraphics.fillRect(0, 0, 2, 298);
        paintGraphics.fillRect(238, 0, 2, 298);
        paintGraphics.fillRect(0, 296, 240, 2);
        paintGraphics.setColor(12255232);
        drawHLine(2, 2, 237);
        drawVLine(2, 2, 296);
        drawVLine(237, 2, 296);
        drawHLine(2, 295, 237);
        paintGraphics.setColor(16776960);
        drawHLine(0, 0, 239);
        drawHLine(2, 296, 237);
    }

    private static void drawPanel(int x, int y, int w, int h) {
        paintGraphics.fillRect(x, y, w, h);
        drawFrame(4, x, y, Graphics.LEFT | Graphics.TOP, 5);
        drawFrame(4, x + w, y, Graphics.RIGHT | Graphics.TOP, 6);
        drawFrame(4, x, y + h, Graphics.LEFT | Graphics.BOTTOM, 0);
        drawFrame(4, x + w, y + h, Graphics.RIGHT | Graphics.BOTTOM, 4);
    }

    private static void drawButton(int x, int y, int w, int h, int label) {
        paintGraphics.setColor(12255232);
        drawHLine(x + 5, y, x + w - 5);
        drawVLine(x, y + 5, y + h - 5 - 1);
        drawVLine(x + w - 1, y + 5, y + h - 5 - 1);
        drawHLine(x + 5, y + h - 1, x + w - 5);
        drawFrame(3, x, y, Graphics.LEFT | Graphics.TOP, 0);
        drawFrame(3, x + w, y, Graphics.RIGHT | Graphics.TOP, 4);
        drawFrame(2, x, y + h, Graphics.LEFT | Graphics.BOTTOM, 0);
        drawFrame(2, x + w, y + h, Graphics.RIGHT | Graphics.BOTTOM, 4);
        paintGraphics.setColor(16763904);
        paintGraphics.fillRect(x + 1, y + 5, 2, h - 10);
        paintGraphics.fillRect(x + w - 3, y + 5, 2, h - 10);
        paintGraphics.fillRect(x + 5, y + 1, w - 10, 2);
        paintGraphics.fillRect(x + 5, y + h - 3, w - 10, 2);
        paintGraphics.setColor(16776960);
        paintGraphics.fillRect(x + 5, y + 1, w - 10 + 1, 1);
    }

    private static void drawBoard(boolean firstPass) {
        setClip(9, 26, 128, 226);
        // Start one row higher when row 1 already holds a cell.
        int top = 2;
        for (int c = 0; top == 2 && c <= 7; c++) {
            if (board[c + 8] != 0) top--;
        }
        for (int row = top; row <= 17; row++) {
            int py = 26 + 14 * (row - 2);
            for (int col = 0; col <= 7; col++) {
                int cell = board[row * 8 + col];
                if (cell == 0) continue;
                int px = columnOffset(row % 2 == 1 ? col << 1 : (col << 1) + 1);
                drawPiece(cell, 9 + px, py);
            }
        }
        setClip(0, 0, 240, 298);
    }

    private static void drawGrid(int x, int y) {
        int oddRow = 0;
        if (y % 2 == 1) {
            oddRow = 1;
        }
        int oddLastCol = 7 - oddRow;
        int evenLastCol = oddRow + 6;
        int firstRow = max(y - 5, 2);
        int lastRow = min(y + 5, 17);
        for (int row = firstRow; row <= lastRow; ++row) {
            int distance;
            if ((distance = row - y) < 0) {
                distance = -distance;
            }
            int halfDistance;
            halfDistance = distance >> 1;
            int firstCol;
            int lastCol;
            if (distance % 2 == 1) {
                firstCol = max(0, oddRow != 0 ? x + (halfDistance - 3) : x + (halfDistance - 2));
                lastCol = min(oddLastCol, oddRow != 0 ? x + (2 - halfDistance) : x + (3 - halfDistance));
            } else {
                firstCol = max(0, x + (halfDistance - 3));
                lastCol = min(evenLastCol, x + (3 - halfDistance));
            }
            int py = 26 + 14 * (row - 2);
            for (int col = firstCol; col <= lastCol; ++col) {
                int px = columnOffset(col << 1);
                px += 9;
                if (row % 2 != 1) {
                    px += 8;
                }
                drawFrame(47, px, py, Graphics.LEFT | Graphics.TOP, 0);
            }
        }

    }

    private static void drawPiece(int value, int x, int y) {
        if (value >= 2 && value <= 10) {
            drawFrame(13 + value - 2, x, y, Graphics.LEFT | Graphics.TOP, 0);
        } else if (value >= 34 && value <= 41) {
            drawFrame(39 + value - 34, x, y, Graphics.LEFT | Graphics.TOP, 0);
        } else if (value == 13) {
            drawFrame(22, x, y, Graphics.LEFT | Graphics.TOP, 0);
        } else if (value == 11) {
            drawFrame(23 + blinkFrame, x, y, Graphics.LEFT | Graphics.TOP, 0);
        } else {
            if (value == 12) {
                drawFrame(27 + blinkFrame, x, y, Graphics.LEFT | Graphics.TOP, 0);
            }
        }
    }

    /**
     * Draws only the first pendingCount queued cells; commitSearch resets the count to 0 before
     * each drop.
     */
    private static void drawPending() {
        setClip(9, 26, 128, 226);
        for (int idx = 0; idx < pendingCount; idx++) {
            int py = 26 + (pendingRows[idx] - 2) * 14;
            int px = 9 + columnOffset(pendingCols[idx] << 1);
            if (pendingRows[idx] % 2 != 1) px += 8;
            drawPiece(pendingValues[idx], px, py);
        }
        setClip(0, 0, 240, 298);
    }

    private static int columnOffset(int col) {
        return col % 2 == 0 ? col * 16 / 2 : (col >> 1) * 16 + 8;
    }

    private static void drawTimer() {
        int remaining;
        if (gameMode == 6) {
            remaining = 30000 - (levelEndTime - levelStartTime);
        } else if (gameMode == 8) {
            remaining = 30000;
        } else {
            remaining = 30000 - (playTime - levelStartTime);
        }
        if (frameDelta + remaining > 10000 && remaining <= 10000) {
            addPopup(labels[55], 16711680, 73, 139, 250, 16776960);
        }
        int seconds;
        if ((seconds = remaining / 1000) < 0) {
            seconds = 0;
        }
        paintGraphics.setColor(0);
        paintGraphics.fillRect(191, 202, 33, 19);
        // The counter blinks during the last ten seconds
        if (gameMode == 6 || gameMode == 7 || gameMode != 8 && remaining > 10000 || remaining / 250 % 2 == 0) {
            drawNumber(new StringBuffer().append(seconds).toString(), 207, 216, 33);
        }
    }

    private static void drawFallingGems() {
        setClip(9, 26, 128, 226);
        int progress = elapsedTicks;
        for (int i = 0; i < fallingGemCount; i++) {
            int motion = fallingGems[i].moveCode;
            int gem = fallingGems[i].value;
            int column = fallingGems[i].x;
            int row = fallingGems[i].row;
            int dx = 0;
            int dy = 0;
            dx -= 8;
            if (motion == 0) {
                dy = 0 + (14 - 14 * cos(progress * 90 / 1000, 1024) / 1024);
                dx = -8 + 8 * sin(progress * 90 / 1000, 1024) / 1024;
            } else if (motion == 1) {
                dy = 0 + (14 - 14 * cos(progress * 90 / 1000, 1024) / 1024);
                dx = -8 - (1 + 8 * sin(progress * 90 / 1000, 1024) / 1024);
            } else if (motion == 2) {
                dy = 0 + progress * 14 / 1000;
            } else if (motion == 4) {
                dx = -8 + progress * 8 / 1000;
            } else if (motion == 3) {
                dx = -8 - progress * 8 / 1000;
            } else if (motion == 7) {
                dy = 0 + (14 - 14 * cos(progress * 90 / 1000, 1024) / 1024);
                dx = -8 + 16 * sin(progress * 90 / 1000, 1024) / 1024;
            } else if (motion == 8) {
                dy = 0 + (14 - 14 * cos(progress * 90 / 1000, 1024) / 1024);
                dx = -8 - (1 + 16 * sin(progress * 90 / 1000, 1024) / 1024);
            }
            drawPiece(gem, 9 + columnOffset(column) + dx, 26 + 14 * (row - 2) + dy);
        }
        setClip(0, 0, 240, 298);
    }

    private static void startGame() {
        boxText = null;
        stopSound();
        leftHeld = false;
        rightHeld = false;
        dropRequested = false;
        levelClear = false;
        shownLevel = 0;
        loadStringGroup(3);
        loadGroup(2);
        loadSound(1);
        if (sineTable == null) {
            // Builds a 360-entry sine table with the cosine recurrence in fixed point
            int[] table = new int[360];
            long previous = 1073741824L;
            long current = 1073578287L;
            table[0] = (int) (previous >> 14);
            table[1] = (int) (current >> 14);
            for (int i = 2; i < 90; i++) {
                long next = (current * 2147156574L >> 30) - previous;
                table[i] = (int) (next >> 14);
                previous = current;
                current = next;
            }
            table[90] = 0;
            for (int i = 89; i > 0; i--) {
                table[i + 90] = -table[90 - i];
            }
            table[180] = -65536;
            for (int i = 179; i > 0; i--) {
                table[i + 180] = table[180 - i];
            }
            sineTable = new short[360];
            for (int i = 0; i < 360; i++) {
                sineTable[i] = (short) (table[(i + 270) % 360] >> 2);
            }
        }
        blinkFrameTime = 0;
        blinkFrame = 0;
        scoreStepTime = 0;
        clearAnimStart = 0;
        popups = new Effect[10];
        for (int i = 0; i < 10; i++) {
            popups[i] = new Effect();
        }
        popupStart = 0;
        popupCount = 0;
        popupSingle = false;
        for (int i = 48; i <= 55; i++) {
            if (getStringWidth(1024, labels[i]) >= 126) {
                popupSingle = true;
            }
        }
        score = 0;
        displayedScore = 0;
        exhaustBonusCount = 0;
        comboCount = 0;
        scoreChanged = true;
        exhaustBonusGiven = new boolean[8];
        for (int i = 0; i < 7; i++) {
            exhaustBonusGiven[i] = false;
        }
        minGroupTile = 2;
        maxGroupTile = 9;
        slots = new Cell[128];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Cell();
            slots[i].row = -1;
            slots[i].col = -1;
        }
        clusterLast = -1;
        marked = new boolean[144];
        for (int i = 0; i < marked.length; i++) {
            marked[i] = false;
        }
        blockedTiles = new int[0];
        tileExhausted = new boolean[8];
        tileCounts = new int[8];
        pieceTotal = 0;
        mouseDown = false;
        if (resumeSaved) {
            board = new int[144];
            for (int i = 0; i < 144; i++) {
                board[i] = 0;
            }
            initPieces(false);
            fallingGems = new FallingGem[240];
            fallingGemCount = 0;
            for (int i = 0; i < 240; i++) {
                fallingGems[i] = new FallingGem();
            }
            pendingCols = new int[3];
            pendingRows = new int[3];
            pendingValues = new int[3];
            pendingCount = 0;
            dropRows = new int[3];
            dropCols = new int[3];
            dropTypes = new int[3];
            dropCount = 0;
            byte[] saved = readRecord("mrg_pup_sd");
            // Restores the game that was saved when it was left
            try {
                loadBuffer = new ByteArrayInputStream(saved);
                selectedLevel = (dataInput = new DataInputStream(loadBuffer)).readInt();
                loadLevelParams();
                gameMode = dataInput.readInt();
                gemsLeft = dataInput.readInt();
                fallInterval = dataInput.readInt();
                speedBoosted = dataInput.readBoolean();
                drillCounter = dataInput.readInt();
                levelStartTime = playTime - dataInput.readInt();
                restartClock = dataInput.readBoolean();
                levelEndTime = playTime - dataInput.readInt();
                loseStartTime = playTime - dataInput.readInt();
                gameOver = dataInput.readBoolean();
                gemsGoal = dataInput.readInt();
                score = dataInput.readInt();
                displayedScore = score;
                scoreChanged = true;
                for (int i = 0; i < 144; i++) {
                    board[i] = dataInput.readByte();
                }
                currentPiece.tickCreated = playTime;
                currentPiece.col = 8;
                currentPiece.row = 0;
                currentPiece.wide = dataInput.readBoolean();
                currentPiece.leftTile = dataInput.readInt();
                currentPiece.rightTile = dataInput.readInt();
                currentPiece.tipTile = dataInput.readInt();
                currentPiece.fallProgress = dataInput.readInt();
                nextPiece.tickCreated = 0;
                nextPiece.col = dataInput.readInt();
                nextPiece.row = dataInput.readInt();
                nextPiece.wide = dataInput.readBoolean();
                nextPiece.leftTile = dataInput.readInt();
                nextPiece.rightTile = dataInput.readInt();
                nextPiece.tipTile = dataInput.readInt();
                nextPiece.fallProgress = 0;
                for (int i = 0; i < 8; i++) {
                    tileExhausted[i] = dataInput.readBoolean();
                    tileCounts[i] = dataInput.readInt();
                }
                pieceTotal = dataInput.readInt();
                blinkStart = playTime - dataInput.readInt();
            } catch (Exception e) {}
            resumeSaved = false;
            if (gameMode != 8) {
                beginPlay(false);
            }
        } else {
            loadLevelParams();
            board = new int[144];
            for (int i = 0; i < 144; i++) {
                board[i] = 0;
            }
            initPieces(true);
            fallingGems = new FallingGem[240];
            fallingGemCount = 0;
            for (int i = 0; i < 240; i++) {
                fallingGems[i] = new FallingGem();
            }
            pendingCols = new int[3];
            pendingRows = new int[3];
            pendingValues = new int[3];
            pendingCount = 0;
            dropRows = new int[3];
            dropCols = new int[3];
            dropTypes = new int[3];
            dropCount = 0;
            score = 0;
            displayedScore = 0;
            scoreChanged = true;
            prepareIntro();
            gameMode = 8;
        }
        gameFinished = false;
        needsRedraw = true;
    }

    private static void endGame() {
        clearStringGroup(3);
        unloadGroup(2);
        if (media_worktable_ok) {
            int group = 1;
            if (media_is_loaded[group]) {
                short first = menuData[group + 107];
                short count = menuData[group + 105];
                if (first <= current_sound && first + count > current_sound) {
                    stopSound();
                }
            }
            if (media_is_loaded[1]) {
                short first = menuData[108];
                short count = menuData[106];
                for (int entry = first; entry < first + count; entry++) {
                    switch (resource_types[entry]) {
                        case 1:
                        case 3:
                        case 4:
                        case 9:
                        case 15:
                        case 16:
                            {
                                soundData[menuData[entry + 109]] = null;
                                break;
                            }
                        default:
                            break;
                    }
                }
                media_is_loaded[1] = false;
            }
        }
        dropCount = 0;
        dropRows = null;
        dropCols = null;
        dropTypes = null;
        for (int i = 0; i < 240; i++) {
            fallingGems[i] = null;
        }
        fallingGems = null;
        fallingGemCount = 0;
        pendingCols = null;
        pendingRows = null;
        pendingValues = null;
        pendingCount = 0;
        currentPiece = null;
        nextPiece = null;
        if (board != null) {
            board = null;
        }
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
        slots = null;
        clusterLast = -1;
        marked = null;
        blockedTiles = null;
        exhaustBonusGiven = null;
        tileExhausted = null;
        tileCounts = null;
        for (int i = 0; i < 10; i++) {
            popups[i] = null;
        }
        popups = null;
        popupStart = 0;
        popupCount = 0;
        sineTable = null;
        if (selectedLevel > 30) {
            selectedLevel = 30;
        }
        stopSound();
        playSoundEffect(0, 0);
    }

    private static void handleGameInput(int event) {
        if (!idle && (playing || !gameStarted) && (gameMode == 6 || gameMode == 7 || gameMode == 8)) {
            int canScrollUp = 0;
            if (scrollLine > 0) {
                canScrollUp = 1;
            }
            int couldScrollUp = canScrollUp;
            int canScrollDown = 0;
            if (scrollLine < maxScroll) {
                canScrollDown = 1;
            }
            int couldScrollDown = canScrollDown;
            int stillUp = 0;
            int stillDown = 0;
            if (scrollLine > 0 && isKeyMapped(event, 131080) || isTouchZonePressed(2)) {
                scrollText(4);
                int after = 0;
                if (scrollLine > 0) {
                    after = 1;
                }
                stillUp = after;
            } else if (scrollLine < maxScroll && isKeyMapped(event, 131082) || isTouchZonePressed(3)) {
                scrollText(2);
                int after = 0;
                if (scrollLine < maxScroll) {
                    after = 1;
                }
                stillDown = after;
            }
            if (couldScrollUp != 0 && stillUp == 0 || couldScrollDown != 0 && stillDown == 0) {
                needsRedraw = true;
            }
        }
        if (gameMode == 8 && isKeyMapped(event, 196620)) {
            beginPlay(true);
            return;
        }
        if (isKeyMapped(event, 196626)) {
            returnToMenu();
        }
        if (gameMode == 8) {
            if (isKeyMapped(event, 199)) {
                beginPlay(true);
            }
            if (isKeyMapped(event, 251)) {
                beginPlay(true);
            }
            return;
        }
        if (gameMode == 0) {
            if (isKeyMapped(event, 131072) && !dropping && canRotate()) {
                int first = currentPiece.leftTile;
                int second = currentPiece.rightTile;
                int third = currentPiece.tipTile;
                if (currentPiece.wide) {
                    currentPiece.rightTile = third;
                    currentPiece.tipTile = second;
                } else {
                    currentPiece.leftTile = third;
                    currentPiece.tipTile = first;
                }
                currentPiece.wide = !currentPiece.wide;
            }
            if (isKeyMapped(event, 199) && !dropping) {
                int second = currentPiece.rightTile;
                currentPiece.rightTile = currentPiece.leftTile;
                currentPiece.leftTile = second;
            }
            if (isKeyMapped(event, 131074)) {
                dropping = true;
                while (!isBlockedBelow()) {
                    currentPiece.row++;
                }
                playSoundEffect(7, 1);
                beginSearch();
            }
            if (isAnyKeyDown(131076)) {
                leftHeld = true;
                if (!dropping) {
                    lastLeftMoveTime = playTime;
                    if (canMoveLeft()) {
                        currentPiece.col--;
                    }
                }
            }
            if (isAnyKeyDown(131078)) {
                rightHeld = true;
                if (!dropping) {
                    lastRightMoveTime = playTime;
                    if (canMoveRight()) {
                        currentPiece.col++;
                    }
                }
            }
            int y = touchY;
            int x = touchX;
            if (isKeyMapped(event, 251) && touchX >= 179 && touchX <= 197 && touchY >= 261 && touchY <= 279) {
                returnToMenu();
                resetInput();
                return;
            }
            if (isKeyMapped(event, 251) && y != -1 && x != -1) {
                if (y >= 260) {
                    if (37 <= x && x <= 55 && 261 <= y && y <= 279) {
                        dropping = true;
                        while (!isBlockedBelow()) {
                            currentPiece.row++;
                        }
                        playSoundEffect(7, 1);
                        beginSearch();
                    } else {
                        if (64 <= x && x <= 82 && 261 <= y && y <= 279) {
                            if (!dropping) {
                                int second = currentPiece.rightTile;
                                currentPiece.rightTile = currentPiece.leftTile;
                                currentPiece.leftTile = second;
                            }
                            resetInput();
                            return;
                        }
                        if (91 > x || x > 109 || 261 > y || y > 279) {
                            return;
                        }
                        if (!dropping && canRotate()) {
                            int first = currentPiece.leftTile;
                            int second = currentPiece.rightTile;
                            int third = currentPiece.tipTile;
                            if (currentPiece.wide) {
                                currentPiece.rightTile = third;
                                currentPiece.tipTile = second;
                            } else {
                                currentPiece.leftTile = third;
                                currentPiece.tipTile = first;
                            }
                            currentPiece.wide = !currentPiece.wide;
                        }
                    }
                    resetInput();
                    return;
                }
                if (9 <= x && x <= 137) {
                    mouseDown = true;
                }
            }
        }
    }

    /**
     * Leaves the level intro (state 8), or the state a saved game was restored in, for play in
     * state 0. From the intro the level clock and the piece start on the first play frame; a
     * restored game keeps its rebased times.
     */
    private static void beginPlay(boolean fromIntro) {
        gameMode = 0;
        needsRedraw = true;
        dropping = false;
        lastRightMoveTime = (lastLeftMoveTime = 0);
        resetInput();
        if (fromIntro) {
            restartClock = true;
        }
    }

    // A new game opens on the intro of its level, with the level's board and its first piece.
    private static void prepareIntro() {
        loadLevelBoard();
        spawnPiece();
    }

    private static void completeLevel(boolean finished) {
        gameOver = false;
        gameMode = 6;
        int reached;
        if ((reached = selectedLevel + 1) > options[3]) {
            if (reached >= 30) {
                options[3] = 30;
            } else {
                options[3] = (byte) reached;
            }
        }
        if (!bonusActive) {
            score += 1000 * selectedLevel;
        }
        for (int i = 0; i < 8; i++) {
            exhaustBonusGiven[i] = false;
        }
        exhaustBonusCount = 0;
        levelEndTime = 0;
        isSoundOff = !finished;
    }

    private static boolean updateState() {
        if (gameFinished) {
            return false;
        }

        dropRequested = false;

        if (levelClear) {

            if (gameMode == 0 || gameMode == 8 || gameMode == 7) {

                saveGame();
                gameFinished = true;
                return false;
            }

            elapsedTicks = 1000;
        }

        pieceFalling:
        if (gameMode == 0) {
            // restartClock restarts the level and fall timers from the current time, so the piece
            // begins falling again from zero progress.
            if (restartClock) {

                needsRedraw = true;
                restartClock = false;
                levelStartTime = playTime;
                currentPiece.tickCreated = playTime;
                currentPiece.fallProgress = 0;
            }

            // Level clear bonus, worked example: selectedLevel 3 and gemsLeft 20 give 3*500 + 10*3*20 =
            // 2100 points. This is paid only when no pieces remain and the gemsLeft counter has moved
            // off its starting value.
            if (gemsLeft != gemsGoal && pieceTotal <= 0) {

                score += selectedLevel * 500 + 10 * selectedLevel * gemsLeft;
                addPopup(labels[50], 16711680, 73, 139, 250, 16776960);
                playSoundEffect(2, 1);
                completeLevel(true);
                return true;
            }
            if (bonusActive) {

                if (playTime >= levelStartTime + 30000)
                {

                    playSoundEffect(8, 1);

                    completeLevel(false);
                    return true;
                }
            }
            else if (gemsLeft <= 0) {

                if (gemsLeft != gemsGoal && pieceTotal <= 0) {

                    score += selectedLevel * 500 + 10 * selectedLevel * gemsLeft;
                    addPopup(labels[50], 16711680, 73, 139, 250, 16776960);
                    playSoundEffect(2, 1);
                }

                completeLevel(true);
                return true;
            }
            else if (!speedBoosted && 400 * gemsLeft / gemsGoal <= 100) {

                speedBoosted = true;
                fallInterval = (fallInterval << 1) / 3;
                addPopup(labels[54], 16711680, 73, 139, 250, 16776960);
            }

            // Key repeat for held left or right keys, limited to one step per 100 ms. The left and
            // right directions keep separate timestamps, lastLeftMoveTime and lastRightMoveTime, so one
            // direction never throttles the other.
            if (isAnyKeyDown(131076) && leftHeld && !dropping && playTime >= lastLeftMoveTime + 100) {

                lastLeftMoveTime = playTime;

                if (canMoveLeft())
                    currentPiece.col--;
            }
            if (isAnyKeyDown(131078) && rightHeld && !dropping && playTime >= lastRightMoveTime + 100) {

                lastRightMoveTime = playTime;

                if (canMoveRight()) {
                    currentPiece.col++;
                }
            }

            if (touchX == -1 && touchY == -1) {
                mouseDown = false;
            }

            int mx = touchX, my = touchY;

            if (mouseDown && 9 <= mx && mx <= 137 && my <= 260) {

                // screen x of the piece's centre
                int playerPixelCenter = 9 + 16 * (currentPiece.col >> 1) + 8 * (currentPiece.col % 2);
                int mouseDistFromPlayerPixels = abs(mx - playerPixelCenter);

                int numTimesToSlide = 0;

                if (mouseDistFromPlayerPixels > 0) {
                    numTimesToSlide = mouseDistFromPlayerPixels / 8;
                }

                if (mx < playerPixelCenter) {

                    if (playTime >= lastLeftMoveTime + 100) {

                        leftHeld = true;

                        for (byte moves = 0; moves < numTimesToSlide; moves = (byte)(moves + 1)) {

                            if (!dropping) {

                                lastLeftMoveTime = playTime;

                                if (canMoveLeft()) {
                                    currentPiece.col--;
                                }
                            }
                        }
                    }
                }
                else if (mx > playerPixelCenter && playTime >= lastRightMoveTime + 100) {

                    rightHeld = true;

                    for (byte moves = 0; moves < numTimesToSlide; moves = (byte)(moves + 1)) {

                        if (!dropping) {

                            lastRightMoveTime = playTime;

                            if (canMoveRight()) {
                                currentPiece.col++;
                            }
                        }
                    }
                }
            }

            // expectedRow is the number of rows the piece should have fallen since it spawned,
            // at 18 rows per fallInterval. The piece moves down at most one row per frame, even
            // when it is further behind.
            int expectedRow = 18 * (playTime - currentPiece.tickCreated) / fallInterval;

            if (expectedRow > currentPiece.row) {

                if (isBlockedBelow() == true) {

                    playSoundEffect(7, 1);
                    currentPiece.fallProgress = 0;

                    beginSearch();

                    break pieceFalling;
                }

                currentPiece.row++;
            }

            if (expectedRow == 0) {
                currentPiece.fallProgress = 1000;
            } else {
                currentPiece.fallProgress = 18000 * (playTime - currentPiece.tickCreated) / fallInterval % (expectedRow * 1000);
            }
        }

        if (gameMode == 1) {
            int ticks = frameDelta * 1000 / 256;

            if ((elapsedTicks += ticks) >= 1000) {

                while (elapsedTicks >= 1000)
                    elapsedTicks -= 1000;
                int i;
                for (i = 0; i <= 2; i++) {

                    if (fallingGems[i].moveCode == 3 || fallingGems[i].moveCode == 1)
                    { fallingGems[i].x--; }
                    else if (fallingGems[i].moveCode == 4 || fallingGems[i].moveCode == 0)
                    { fallingGems[i].x++; }
                    else if (fallingGems[i].moveCode == 8)
                    { fallingGems[i].x -= 2; }
                    else if (fallingGems[i].moveCode == 7) { fallingGems[i].x += 2; }

                    if (fallingGems[i].moveCode == 1 || fallingGems[i].moveCode == 0 || fallingGems[i].moveCode == 8 || fallingGems[i].moveCode == 7 || fallingGems[i].moveCode == 2) {
                        fallingGems[i].row++;
                    }

                    // The search advances after fallingGems[2] has moved, and commits once
                    // stepSearchDone reports false.
                    if (i == 2 && !stepSearch()) {
                        commitSearch();
                    }
                }
            }
        }

        if (gameMode == 2) {
            int ticks = frameDelta * 1000 / 256;

            if (ticks < 1) {
                ticks = 1;
            }
            if ((elapsedTicks += ticks) >= 1000) {

                while (elapsedTicks >= 1000)
                    elapsedTicks -= 1000;
                int i;
                for (i = fallingGemCount >> 1; i >= 0; i--) {
                    siftDown(i, fallingGemCount);
                }
                for (i = fallingGemCount - 1; i > 0; i--) {

                    swapSegments(0, i);
                    siftDown(0, i);
                }
                movingLimit = fallingGemCount;

                for (movingIndex = 0; movingIndex < movingLimit; movingIndex++) {

                    int idx = movingIndex;
                    int tX = fallingGems[idx].x;
                    int tY = fallingGems[idx].row;
                    int tType = fallingGems[idx].moveCode;

                    int firstCol = neighborColumn(tX, tY, tType);
                    int secondCol = neighborColumnAlt(tX, tY, tType);

                    if (tType == 2 || tType == 1 || tType == 0) {
                        tY++;
                    }

                    if (firstCol == secondCol) {

                        board[(tY << 3) + firstCol] = 0;
                    } else {

                        if (board[(tY << 3) + firstCol] == 17) {
                            board[(tY << 3) + firstCol] = 0;
                        } else {
                            board[(tY << 3) + firstCol] = 16;
                        }
                        if (board[(tY << 3) + secondCol] == 16) {
                            board[(tY << 3) + secondCol] = 0;
                        } else {
                            board[(tY << 3) + secondCol] = 17;
                        }
                    }
                    int cX = fallingGems[idx].x;
                    int cY = fallingGems[idx].row;

                    if (fallingGems[idx].moveCode == 2 || fallingGems[idx].moveCode == 1 || fallingGems[idx].moveCode == 0)
                    {
                        cY++;
                    }

                    if (fallingGems[idx].moveCode == 3 || fallingGems[idx].moveCode == 1) {

                        cX--;
                    } else if (fallingGems[idx].moveCode == 4 || fallingGems[idx].moveCode == 0) {

                        cX++;
                    }

                    placeCell(cX, cY, fallingGems[idx].value);
                    fallingGems[idx].x = -1;
                }

                // compact the cells still in motion to the front
                int l, keep = -1;

                for (l = 0; l < fallingGemCount; l++) {

                    if (fallingGems[l].x != -1 && keep != l) {

                        keep++;
                        fallingGems[keep].x = fallingGems[l].x;
                        fallingGems[keep].row = fallingGems[l].row;
                        fallingGems[keep].value = fallingGems[l].value;
                        fallingGems[keep].moveCode = fallingGems[l].moveCode;
                        fallingGems[l].x = -1;
                    }
                }

                fallingGemCount = keep + 1;

                if (fallingGemCount == 0) {

                    if (pieceLanding) {
                        score += 10;
                    }
                    gameMode = 3;
                }
            }
        }

        if (gameMode == 3) {
            boolean broke = false;
            boolean found = false;

            if (dropCount != 0) {

                clearMarkers();

                int i;

                for (i = 0; i < dropCount; i++) {

                    int delType = dropTypes[i];

                    if (dropTypes[i] == 11) {

                        int y = dropRows[i];

                        int xDrop = dropCols[i];

                        int mod2 = 0;

                        if (y % 2 == 1) {
                            mod2 = 1;
                        }

                        int num = 0;

                        int oddLastCol = 7 - mod2;
                        int evenLastCol = mod2 + 6;

                        int minY = max(y - 5, 0);
                        int maxY = min(y + 5, 17);

                        int j;
                        for (j = minY; j <= maxY; j++) {

                            int yDist = j - y;

                            if (yDist < 0) {
                                yDist = -yDist;
                            }

                            int rowsFromCenter = yDist >> 1;

                            int minRX = 0, maxRX = 0;

                            if (yDist % 2 == 1) {

                                minRX = max(0, mod2 != 0 ? xDrop + (rowsFromCenter - 3) : xDrop + (rowsFromCenter - 2));
                                maxRX = min(oddLastCol, mod2 != 0 ? xDrop + (2 - rowsFromCenter) : xDrop + (3 - rowsFromCenter));
                            }
                            else {

                                minRX = max(0, xDrop + (rowsFromCenter - 3));
                                maxRX = min(evenLastCol, xDrop + (3 - rowsFromCenter));
                            }

                            for (int xx = minRX; xx <= maxRX; xx++) {

                                if (board[(j << 3) + xx] == 10) {

                                    board[(j << 3) + xx] = 42;
                                    num++;
                                }
                            }
                        }

                        board[(y << 3) + xDrop] = 43;

                        awardScore(num, false);

                        broke = true;
                    }
                    else if (dropTypes[i] == 12) {

                        int y = dropRows[i];

                        int xDrop = dropCols[i];
                        board[(y << 3) + xDrop] = 0;

                        int num = 1;

                        for (int yy = y + 1; yy <= 17; yy++) {

                            int offsetCurrentRow = 0;

                            if (yy % 2 == 1) {
                                offsetCurrentRow = 1;
                            }

                            int mod2 = offsetCurrentRow;

                            // 1: step to the right, 0: step to the left
                            int goRight;

                            if (xDrop != 0) {
                                if (xDrop >= mod2 + 6) {
                                    goRight = 0;
                                } else if (nextRandom() % 2 == 0) {
                                    goRight = 0;
                                } else {
                                    goRight = 1;
                                }
                            } else {
                                goRight = 1;
                            }

                            if (goRight != 0 && offsetCurrentRow != 0) {
                                xDrop++;
                            } else if (goRight == 0 && offsetCurrentRow == 0) {
                                xDrop--;
                            }

                            int item;

                            if ((item = board[(yy << 3) + xDrop]) >= 2 && item <= 9) {

                                awardSpecial(item, 1);

                                num++;
                            }

                            board[(yy << 3) + xDrop] = 44;
                        }

                        awardScore(num, true);

                        broke = true;
                    } else {
                        if (dropTypes[i] == 10) {

                            continue;
                        }

                        int x = dropCols[i];
                        int y = dropRows[i];

                        int num;
                        if ((num = fillRegion(x, y, 0, false)) >= 4) {

                            for (int j = 0; j <= clusterLast; j++) {

                                board[(slots[j].row << 3) + slots[j].col] = board[(slots[j].row << 3) + slots[j].col] + 32;
                            }

                            broke = true;
                            found = true;

                            gemsLeft -= num;

                            awardScore(num, false);

                            awardSpecial(delType, num);
                        }

                        clearMarkers();
                    }
                }

                dropCount = 0;
            }
            else {

                clearMarkers();

                int minimum = 4;

                for (int cellIdx = 0; cellIdx < marked.length; cellIdx++)
                {
                    marked[cellIdx] = false;
                }

                clearMarkers();

                for (int y = 0; y <= 17; y++) {

                    for (int x = 0; x <= 7; x++) {
                        int num;
                        if (canUseTile(board[(y << 3) + x]) && (num = fillRegion(x, y, 0, true)) < minimum && num > 0)
                        {
                            // drop groups that are too small from the slot list
                            int firstDead = clusterLast - num + 1;

                            int j;
                            for (j = firstDead; j <= clusterLast; j++) {

                                slots[j].row = -1;
                                slots[j].col = -1;
                            }

                            clusterLast -= num;
                        }
                    }
                }

                int num = clusterLast + 1;

                if (num >= minimum) {

                    broke = true;
                    found = true;
                }

                if (broke) {

                    for (int j = 0; j <= clusterLast; j++) {

                        int cellVal = board[(slots[j].row << 3) + slots[j].col];

                        board[(slots[j].row << 3) + slots[j].col] = cellVal + 32;

                        awardSpecial(cellVal, 1);
                    }

                    gemsLeft -= num;

                    awardScore(num, false);
                }
            }

            if (found) {

                comboCount++;
            }

            if (broke) {

                holdStartTime = -1;
                highlightToggleTime = -1;
                clearHighlight = false;
                gameMode = 4;
            } else {
                settlePiece(true);
            }
        }

        if (gameMode == 4) {
            if (holdStartTime == -1) {

                holdStartTime = playTime;
                highlightToggleTime = playTime;
                clearHighlight = true;
            } else if (playTime >= holdStartTime + 1024) {

                for (int cellIdx = 0; cellIdx < 144; cellIdx++) {

                    if (board[cellIdx] >= 34 && board[cellIdx] <= 44) {

                        board[cellIdx] = 0;
                    }
                }

                pendingCount = 0;
                elapsedTicks = 0;
                pieceLanding = false;

                int numFallen = 0;

                for (int y = 16; y >= 0; y--) {

                    int offsetCurrentRow = 0;

                    if (y % 2 == 1) {
                        offsetCurrentRow = 1;
                    }

                    for (int x = 0; x <= 7; x++) {

                        int cell;
                        if ((cell = board[(y << 3) + x]) != 0 && cell != 13 && cell != 16 && cell != 17 && cell != 15) {

                            // the two cells this one rests on in the row below
                            int belowLeft = cellAt(offsetCurrentRow != 0 ? x - 1 : x, y + 1);
                            int belowRight = cellAt(offsetCurrentRow != 0 ? x : x + 1, y + 1);

                            if (belowLeft == 0 || belowLeft == 16 || belowLeft == 17 || belowLeft == 15 || belowRight == 0 || belowRight == 16 || belowRight == 17 || belowRight == 15) {

                                board[(y << 3) + x] = 0;

                                placeCell(offsetCurrentRow != 0 ? (x << 1) + 1 : (x << 1) + 2, y, cell);

                                numFallen++;
                            }
                        }
                    }
                }

                if (numFallen == 0 && !bonusActive) {

                    settlePiece(true);
                } else {

                    gameMode = 5;
                }

            } else if (playTime >= highlightToggleTime + 64) {

                clearHighlight = !clearHighlight;
                highlightToggleTime = playTime;
            }
        }

        if (gameMode == 5) {
            gameMode = 2;
        }

        if (gameMode == 6) {
            if (levelEndTime == 0) {
                levelEndTime = playTime;
            } else if (!isSoundOff && playTime >= levelEndTime + 1200) {

                playSoundEffect(3, 1);
                isSoundOff = true;
            } else if (playTime >= levelEndTime + 4200) {

                popupStart = 0;
                popupCount = 0;

                if (++selectedLevel > 99) {
                    selectedLevel = 99;
                }
                loadLevelParams();
                loadLevelBoard();

                spawnPiece();

                saveGame();

                saveOptions();

                gameMode = 8;
            }
        }

        if (gameMode == 7) {
            if (loseStartTime == 0) {
                loseStartTime = playTime;
            } else if (playTime >= loseStartTime + 3500) {

                if (scoreTableId != 0) {

                    scoreTableId = 0;

                    loadScores(0);
                }

                if (score >= scores[9]) {

                    String nameBuf = readInput(labels[63], "", 64, maxNameLength);

                    int scoreVal = score;
                    int levelVal = selectedLevel;
                    int table = scoreTableId;

                    String emptyName = "";

                    if (cachedScoreTable != table || scores == null) {
                        loadScores(table);
                    }

                    int recordNum = -1;

                    for (int pos = 0; pos < 10; pos++) {
                        if (scoreVal > scores[pos]) {
                            // shift the lower entries down by one place
                            for (int j = 8; j >= pos; j--) {
                                for (int col = 0; col < 5; col++) {
                                    scores[j + 1 + col * 10] = scores[j + col * 10];
                                }
                                for (int col = 0; col < 2; col++) {
                                    highScoreNames[j + 1 + col * 10] = highScoreNames[j + col * 10];
                                }
                            }
                            scores[pos] = scoreVal;
                            scores[pos + 10] = pos;
                            scores[pos + 20] = levelVal;
                            scores[pos + 30] = (int) (System.currentTimeMillis() / 1000L);
                            scores[pos + 40] = 0;
                            highScoreNames[pos] = nameBuf;
                            highScoreNames[pos + 10] = emptyName;
                            recordNum = pos;
                            break;
                        }
                    }

                    if (recordNum >= 0) {
                        // renumber the ranks
                        int rank = 1;
                        int lastScore = -1;
                        for (int pos = 0; pos < 10; pos++) {
                            if (scores[pos] == lastScore && scores[pos + 40] != 0) {
                                scores[pos + 10] = rank;
                            } else {
                                scores[pos + 10] = pos + 1;
                                rank = pos + 1;
                                lastScore = scores[pos];
                            }
                        }
                        saveScores();
                    }
                }

                String storeName = "mrg_pup_sd";

                try {
                    RecordStore.deleteRecordStore(new StringBuffer("a").append(storeName).toString());
                }
                catch (Exception exception) {}

                menuData[183] = 2;

                setNewGameConfirm(false);
                pendingMenu = 5;
                firstView = true;
                gameFinished = true;
            }
        }

        if (gameFinished) {
            return false;
        }

        if (playTime > blinkFrameTime + 128) {

            blinkFrameTime = playTime;

            blinkFrame = (blinkFrame + 1) % 4;
        }

        int first = 0, last = 0, wrapFirst = 0, wrapLast = 0;

        // popups live in a ring of 10 slots; the active range may wrap around
        if (popupCount > 0) {

            if (popupStart + popupCount < 10) {

                first = popupStart;
                last = popupStart + popupCount - 1;

                wrapFirst = wrapLast = -1;
            }
            else {

                first = popupStart;
                last = 9;

                wrapFirst = 0;
                wrapLast = popupStart + popupCount - 1 - 10;
            }

            int k;

            for (k = first; k <= last; k++) {

                updatePopup(k);
            }

            if (wrapFirst != -1) {

                for (k = wrapFirst; k <= wrapLast; k++) {

                    updatePopup(k);
                }
            }
        }

        repaintRequested = true;

        return true;
    }

    /**
     * Draws the side panel, board and overlay for the current gameMode; skipped entirely while
     * gameOver, levelClear or dropRequested is set. When needsRedraw is set the full frame is
     * repainted, otherwise only the counters whose value changed.
     */
    private static void drawGame() {
        baseLine++;

        if (!gameOver && !levelClear && !dropRequested) {

            if (needsRedraw) {

                drawBackground();

                paintGraphics.setColor(0xFFCC00);

                paintGraphics.fillRect(9, 21, 129, 8);
                paintGraphics.fillRect(9, 250, 129, 8);
                paintGraphics.fillRect(9, 21, 3, 236);
                paintGraphics.fillRect(134, 21, 3, 236);

                paintGraphics.setColor(0xFFFF00);

                drawHLine(10, 252, 135);

                drawButton(6, 18, 134, 242, 3);

                drawFrame(8, 143, 18, Graphics.LEFT | Graphics.TOP, 0x0);

                paintGraphics.setColor(0xFFCC00);
                paintGraphics.fillRect(151, 155, 35, 37);

                paintGraphics.fillRect(151, 189, 74, 68);

                paintGraphics.setColor(0x0);

                drawPanel(151, 155, 35, 32);
                paintGraphics.setColor(0x0);

                drawPanel(190, 201, 35, 21);

                paintGraphics.setColor(0x0);
                drawPanel(151, 201, 35, 21);

                paintGraphics.setColor(0x0);
                drawPanel(151, 236, 74, 21);

                paintGraphics.setColor(0xBB0000);
                drawHLine(153, 152, 184);
                drawHLine(189, 186, 223);
                drawVLine(148, 157, 254);
                drawVLine(188, 157, 186);
                drawVLine(227, 191, 254);
                drawHLine(153, 259, 223);

                drawFrame(3, 148, 152, Graphics.LEFT | Graphics.TOP, 0x0);
                drawFrame(3, 189, 152, Graphics.RIGHT | Graphics.TOP, 4);
                drawFrame(12, 188, 187, Graphics.LEFT | Graphics.BOTTOM, 0x0);
                drawFrame(3, 228, 186, Graphics.RIGHT | Graphics.TOP, 4);
                drawFrame(2, 148, 260, Graphics.LEFT | Graphics.BOTTOM, 0x0);
                drawFrame(2, 228, 260, Graphics.RIGHT | Graphics.BOTTOM, 4);

                paintGraphics.setColor(0xFFCC00);
                paintGraphics.fillRect(153, 153, 31, 2);
                paintGraphics.fillRect(188, 187, 35, 2);
                paintGraphics.fillRect(149, 157, 2, 99);
                paintGraphics.fillRect(153, 257, 70, 2);
                paintGraphics.fillRect(225, 191, 2, 64);
                paintGraphics.fillRect(186, 157, 2, 34);
                paintGraphics.setColor(0xFFFF00);
                paintGraphics.fillRect(153, 153, 32, 1);
                paintGraphics.fillRect(189, 187, 35, 1);

                paintGraphics.setColor(0xFFFF00);
                drawHLine(152, 187, 184);
                drawHLine(152, 222, 184);
                drawHLine(191, 222, 223);
                drawHLine(152, 257, 223);

                drawFrame(9, 152, 200, Graphics.LEFT | Graphics.BOTTOM, 0x0);

                if (bonusActive) {
                    drawFrame(11, 191, 200, Graphics.LEFT | Graphics.BOTTOM, 0x0);
                } else {
                    drawFrame(10, 191, 200, Graphics.LEFT | Graphics.BOTTOM, 0x0);
                }

                // While gameStarted is set the second operand is just playing, so this runs
                // while a game is being played.
                if (gameStarted && (playing || !gameStarted)) {
                    drawFrame(48, 37, 261, Graphics.LEFT | Graphics.TOP, 0x0);
                    drawFrame(49, 64, 261, Graphics.LEFT | Graphics.TOP, 0x0);
                    drawFrame(50, 91, 261, Graphics.LEFT | Graphics.TOP, 0x0);
                    drawFrame(51, 179, 261, Graphics.LEFT | Graphics.TOP, 0x0);
                }

                shownLevel = selectedLevel;
                paintGraphics.setColor(0x0);
                paintGraphics.fillRect(152, 202, 33, 19);
                drawNumber(shownLevel + "", 168, 216, 33);

                // The best field is refreshed at most every 128 time units; scoreStepTime holds the
                // time of the last refresh.
                if (playTime > scoreStepTime + 128) {
                    scoreStepTime = playTime;
                    paintGraphics.setColor(0x0);
                    paintGraphics.fillRect(152, 237, 71, 19);
                    drawNumber(formatThousands(stepDisplayedScore()), 188, 251, 33);
                } else if (needsRedraw) {
                    paintGraphics.setColor(0x0);
                    paintGraphics.fillRect(152, 237, 71, 19);
                    drawNumber(formatThousands(displayedScore), 188, 251, 33);
                }

                if (bonusActive) {
                    drawTimer();
                } else {
                    // A negative gemsLeft is shown as 0.
                    shownGemsLeft = gemsLeft < 0 ? 0 : gemsLeft;
                    paintGraphics.setColor(0x0);
                    paintGraphics.fillRect(191, 202, 33, 19);
                    // a low counter blinks outside modes 6 and 7
                    if (gameMode == 6 || gameMode == 7 || (gameMode != 8 && shownGemsLeft > 20) || (playTime - blinkStart) / 250 % 2 == 0) {
                        drawNumber(shownGemsLeft + "", 207, 216, 33);
                    }
                }

            } else {

                if (selectedLevel != shownLevel) {
                    shownLevel = selectedLevel;
                    paintGraphics.setColor(0x0);
                    paintGraphics.fillRect(152, 202, 33, 19);
                    drawNumber(shownLevel + "", 168, 216, 33);
                }

                if (scoreChanged || score != displayedScore) {
                    if (playTime > scoreStepTime + 128) {
                        scoreStepTime = playTime;

                        paintGraphics.setColor(0x0);
                        paintGraphics.fillRect(152, 237, 71, 19);
                        drawNumber(formatThousands(stepDisplayedScore()), 188, 251, 33);
                    } else if (needsRedraw) {
                        paintGraphics.setColor(0x0);
                        paintGraphics.fillRect(152, 237, 71, 19);
                        drawNumber(formatThousands(displayedScore), 188, 251, 33);
                    }
                }

                if (bonusActive) {
                    drawTimer();
                } else if (shownGemsLeft <= 20 || gemsLeft != shownGemsLeft) {
                    shownGemsLeft = gemsLeft < 0 ? 0 : gemsLeft;
                    paintGraphics.setColor(0x0);
                    paintGraphics.fillRect(191, 202, 33, 19);
                    if (gameMode == 6 || gameMode == 7 || (gameMode != 8 && shownGemsLeft > 20) || (playTime - blinkStart) / 250 % 2 == 0) {
                        drawNumber(shownGemsLeft + "", 207, 216, 33);
                    }
                }

            }

            paintGraphics.setColor(0x0);
            paintGraphics.fillRect(152, 156, 33, 30);

            drawPiece(nextPiece.tipTile, 160, 156);
            drawPiece(nextPiece.leftTile, 152, 170);
            drawPiece(nextPiece.rightTile, 168, 170);

            paintGraphics.setColor(0x0);

            paintGraphics.fillRect(9, 26, 128, 226);

            drawFrame(4, 9, 26, Graphics.LEFT | Graphics.TOP, 5);
            drawFrame(4, 137, 26, Graphics.RIGHT | Graphics.TOP, 6);

            drawFrame(4, 9, 252, Graphics.LEFT | Graphics.BOTTOM, 0x0);
            drawFrame(4, 137, 252, Graphics.RIGHT | Graphics.BOTTOM, 4);

            drawBoard(true);

            if (gameMode == 8) {
                if (bonusActive) {
                    drawTimer();
                } else {
                    shownGemsLeft = gemsLeft < 0 ? 0 : gemsLeft;
                    paintGraphics.setColor(0x0);
                    paintGraphics.fillRect(191, 202, 33, 19);
                    if (gameMode == 6 || gameMode == 7 || (gameMode != 8 && shownGemsLeft > 20) || (playTime - blinkStart) / 250 % 2 == 0) {
                        drawNumber(shownGemsLeft + "", 207, 216, 33);
                    }
                }
                String introText = bonusActive ? (replacePlaceholder(labels[62], selectedLevel + "", 1)) : (replacePlaceholder(replacePlaceholder(labels[61], selectedLevel + "", 1), gemsLeft + "", 2));
                drawTextBox(introText, 7, 9, 12);
            } else if (gameMode == 0) {

                int y1;
                int y2;
                int y3;

                // the apex gem sits one row above or below the pair
                if (currentPiece.wide) {
                    y1 = (1 + currentPiece.row - 2) * 14;
                    y2 = (1 + currentPiece.row - 2) * 14;
                    y3 = (currentPiece.row - 2) * 14;
                } else {
                    y1 = (currentPiece.row - 2) * 14;
                    y2 = (currentPiece.row - 2) * 14;
                    y3 = (1 + currentPiece.row - 2) * 14;
                }

                // fall offset is kept in thousandths of a row
                int fall = 14 * currentPiece.fallProgress / 1000 - 14;
                y1 += fall;
                y2 += fall;
                y3 += fall;

                setClip(9, 26, 128, 226);
                drawPiece(currentPiece.leftTile, 9 + columnOffset(currentPiece.col - 2), y1 + 26);
                drawPiece(currentPiece.rightTile, 9 + columnOffset(currentPiece.col), y2 + 26);
                drawPiece(currentPiece.tipTile, 9 + columnOffset(currentPiece.col - 1), y3 + 26);
                setClip(0, 0, 240, 298);
            } else if (gameMode == 1) {
                drawFallingGems();
            } else if (gameMode == 2) {
                drawFallingGems();
                drawPending();
            } else if (gameMode == 3) {

            } else if (gameMode == 4) {
                for (int i = 2; i <= 17; i++) {
                    int y = 26 + 14 * (i - 2);
                    for (int j = 0; j <= 7; j++) {
                        int cell = board[(i << 3) + j];

                        int tx = 9 + columnOffset(j << 1);
                        if (i % 2 != 1) tx += 8;
                        if (cell >= 34 && cell <= 41) {
                            if (!clearHighlight) cell -= 32;
                            drawPiece(cell, tx, y);
                        } else if (cell == 42 || cell == 43) {

                            int animation;

                            // The animation cycles over 1536 units: frames 0, 1, 2 at 256-unit
                            // steps, then frame 3 from 768. clearAnimStart is reset when the cycle
                            // ends.
                            if (playTime >= clearAnimStart + 1536) {
                                clearAnimStart = playTime;
                                animation = 0;
                            } else if (playTime >= clearAnimStart + 768) {
                                animation = 3;
                            } else if (playTime >= clearAnimStart + 512) {
                                animation = 2;
                            } else if (playTime >= clearAnimStart + 256) {
                                animation = 1;
                            } else {
                                animation = 0;
                            }

                            if (cell == 42) {
                                drawFrame(35 + animation, tx, y, Graphics.LEFT | Graphics.TOP, 0);

                            } else if (cell == 43) {
                                if (playTime < clearAnimStart + 128) {
                                    drawGrid(j, i);
                                }
                                drawFrame(31 + animation, tx, y, Graphics.LEFT | Graphics.TOP, 0);
                            }
                        } else if (cell == 44) {
                            drawPiece(12, tx, y);
                        }
                    }
                }
            } else if (gameMode == 5) {
                drawFallingGems();
            } else if (gameMode == 7) {
                drawPopups();
                drawTextBox(labels[47], 7, 9, 12);
            } else if (gameMode == 6) {
                drawPopups();

                if (bonusActive && (gemsLeft == gemsGoal || pieceTotal > 0)) {
                    drawTextBox(labels[46], 7, 9, 12);
                } else if (selectedLevel >= 30) {
                    drawTextBox(replacePlaceholder(labels[45], selectedLevel + "", 1), 7, 9, 12);
                } else {

                    String bandLine = selectedLevel <= 5 ? labels[56] : (selectedLevel <= 10 ? labels[57] : (selectedLevel <= 15 ? labels[58] : labels[59]));

                    drawTextBox(replacePlaceholder(labels[44] + '\n' + bandLine, selectedLevel + "", 1), 7, 9, 12);
                }
            }

            if (gameMode != 7 && gameMode != 6)
                drawPopups();

            needsRedraw = false;
        }
    }

    private static void loadLevelParams() {
        int level = selectedLevel;

        level = level > 31 ? 31 : level;

        int[] params = loadIntChunk(dataTable[22 + 3 * (level)], dataTable[22 + 3 * (level) + 1], dataTable[22 + 3 * (level) + 2], null);

        bonusActive = 1 == params[0];
        gemsLeft = params[1];
        bombChance = params[2];
        drillInterval = params[3];
        stoneChance = params[4];
        speed = params[5];
        minPiece = params[6];
        maxPiece = params[7];

        if (gemsLeft == -1) {
            gemsLeft = 300 + 5 * (level - 16);

            gemsLeft = gemsLeft > 999 ? 999 : gemsLeft;
        }
    }

    /**
     * Loads the board layout for the level and seeds its random cells. loadLevelParams must run
     * first, since gemsLeft, speed, minPiece and maxPiece are read here.
     */
    private static void loadLevelBoard() {
        int choice = selectedLevel;

        choice = choice > 31 ? 31 : choice;

        gameOver = false;

        // board layouts follow the 31 bonus records in the data table
        int[] buf = loadIntChunk(dataTable[22 + 3 * (choice + 31)], dataTable[22 + 3 * (choice + 31) + 1], dataTable[22 + 3 * (choice + 31) + 2], null);

        for (int i = 0; i < 144; i++) {
            board[i] = buf[i];
        }

        gemsGoal = gemsLeft;
        shownGemsLeft = gemsLeft;

        fallInterval = 8192 * speed / 7;
        speedBoosted = false;

        clearMarkers();

        for (int i = 2; i <= 17; i++)
            for (int j = 0; j <= 7; j++) {

                if (board[(i << 3) + j] == 1) {

                    // reroll the cell until it does not complete a group
                    do {

                        clearMarkers();
                        board[(i << 3) + j] = minPiece + (nextRandom() % (maxPiece - minPiece + 1));

                    } while (fillRegion(j, i, 0, false) >= 4);

                    clearMarkers();
                }
            }

        pieceTotal = 0;

        for (int i = 0; i < 8; i++) {
            tileCounts[i] = 0;
            tileExhausted[i] = false;
        }

        for (int i = 0; i < 144; i++) {
            int cell = board[i];
            if (cell >= 0x2 && cell <= 0x9) {
                tileCounts[cell - 2]++;
                pieceTotal++;
            }
        }

        drillCounter = 3;
        restartClock = true;
    }

    public GameScreen() {
        super(false);
    }


    public GameScreen(GameMidlet midlet) {
        super(false);
        GameScreen.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
