package game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] buffer;
    private static int width;
    private static int height;
    private static int bitDepth;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] inputBuffer = new byte[15967];
    private static VolumeControl volumeControl;
    private static int frameCounter;
    private static int time;
    private static int boardLeft;
    private static int boardTop;
    private static int score;
    private static int[] dataTable;
    private static int boardSize;
    private static int columnSize;
    private static int verticalPush;
    private static String[] labels = new String[65];
    private static int stackSize;
    private static boolean[] flags = new boolean[304];
    private static int randomIndex = 0;
    private static Graphics graphics;
    private static boolean fastMode;
    private static boolean allowInput;
    private static boolean needsRedraw;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int[] slots = new int[5];
    private static int keyQueueLength;
    private static int touchX;
    private static int progress;
    private static int bestTime;
    private static boolean musicOn;
    private static int[] board;
    private static boolean[] colorCleared;
    private static int[] heights;
    private static int pieceCount;
    private static Piece player;
    private static Piece cameraB;
    private static boolean hasHint;
    private static int bestScore;
    private static int hintTimer;
    private static int gameMode;
    private static int levelIndex;
    private static int shownLevel;
    private static int bonus;
    private static int shownBonus;
    private static int bossInterval;
    private static int chanceSpecialA;
    private static int colCount;
    private static int chanceSpecialB;
    private static int speed;
    private static int fps;
    private static boolean levelDone;
    private static int minPiece;
    private static int maxPiece;
    private static int lives;
    private static boolean bonusActive;
    private static boolean showCursor;
    private static boolean gameOver;
    private static boolean levelClear;
    private static boolean redrawAll;
    private static int baseLine;
    private static int blinkStart;

    /**
     * Draws the side panel, board and overlay for the current gameMode; skipped entirely while
     * gameOver, levelClear or redrawAll is set. When needsRedraw is set the full frame is
     * repainted, otherwise only the counters whose value changed.
     */
    private static void renderHud() {
        // baseLine advances once per call, even when the drawing below is skipped.
        baseLine++;

        if (!gameOver && !levelClear && !redrawAll) {

            if (needsRedraw) {

                drawFrame();

                graphics.setColor(0xFFCC00);

                graphics.fillRect(9, 21, 129, 8);
                graphics.fillRect(9, 250, 129, 8);
                graphics.fillRect(9, 21, 3, 236);
                graphics.fillRect(134, 21, 3, 236);

                graphics.setColor(0xFFFF00);

                drawHLine(10, 252, 135);

                drawButton(6, 18, 134, 242, 3);

                drawFrame(8, 143, 18, 20, 0x0);

                graphics.setColor(0xFFCC00);
                graphics.fillRect(151, 155, 35, 37);

                graphics.fillRect(151, 189, 74, 68);

                graphics.setColor(0x0);

                drawPanel(151, 155, 35, 32);
                graphics.setColor(0x0);

                drawPanel(190, 201, 35, 21);

                graphics.setColor(0x0);
                drawPanel(151, 201, 35, 21);

                graphics.setColor(0x0);
                drawPanel(151, 236, 74, 21);

                graphics.setColor(0xBB0000);
                drawHLine(153, 152, 184);
                drawHLine(189, 186, 223);
                drawVLine(148, 157, 254);
                drawVLine(188, 157, 186);
                drawVLine(227, 191, 254);
                drawHLine(153, 259, 223);

                drawFrame(3, 148, 152, 20, 0x0);
                drawFrame(3, 189, 152, 24, 4);
                drawFrame(12, 188, 187, 36, 0x0);
                drawFrame(3, 228, 186, 24, 4);
                drawFrame(2, 148, 260, 36, 0x0);
                drawFrame(2, 228, 260, 40, 4);

                graphics.setColor(0xFFCC00);
                graphics.fillRect(153, 153, 31, 2);
                graphics.fillRect(188, 187, 35, 2);
                graphics.fillRect(149, 157, 2, 99);
                graphics.fillRect(153, 257, 70, 2);
                graphics.fillRect(225, 191, 2, 64);
                graphics.fillRect(186, 157, 2, 34);
                graphics.setColor(0xFFFF00);
                graphics.fillRect(153, 153, 32, 1);
                graphics.fillRect(189, 187, 35, 1);

                graphics.setColor(0xFFFF00);
                drawHLine(152, 187, 184);
                drawHLine(152, 222, 184);
                drawHLine(191, 222, 223);
                drawHLine(152, 257, 223);

                drawFrame(9, 152, 200, 36, 0x0);

                if (bonusActive) {
                    drawFrame(11, 191, 200, 36, 0x0);
                } else {
                    drawFrame(10, 191, 200, 36, 0x0);
                }

                // The second operand is always true when fastMode is true, so this runs exactly
                // when fastMode is set.
                if (fastMode && (allowInput || !fastMode)) {
                    drawFrame(48, 37, 261, 20, 0x0);
                    drawFrame(49, 64, 261, 20, 0x0);
                    drawFrame(50, 91, 261, 20, 0x0);
                    drawFrame(51, 179, 261, 20, 0x0);
                }

                shownLevel = levelIndex;
                graphics.setColor(0x0);
                graphics.fillRect(152, 202, 33, 19);
                drawText(shownLevel + "", 168, 216, 33);

                // The best field is refreshed at most every 128 time units; bestScore holds the
                // time of the last refresh.
                if (time > bestScore + 128) {
                    bestScore = time;
                    graphics.setColor(0x0);
                    graphics.fillRect(152, 237, 71, 19);
                    drawText(getTime(nextBest()), 188, 251, 33);
                } else if (needsRedraw) {
                    graphics.setColor(0x0);
                    graphics.fillRect(152, 237, 71, 19);
                    drawText(getTime(bestTime), 188, 251, 33);
                }

                if (bonusActive) {
                    drawTimer();
                } else {
                    // A negative bonus is shown as 0.
                    shownBonus = bonus < 0 ? 0 : bonus;
                    graphics.setColor(0x0);
                    graphics.fillRect(191, 202, 33, 19);
                    // a low counter blinks outside modes 6 and 7
                    if (gameMode == 6 || gameMode == 7 || (gameMode != 8 && shownBonus > 20) || (time - blinkStart) / 250 % 2 == 0) {
                        drawText(shownBonus + "", 207, 216, 33);
                    }
                }

            } else {

                if (levelIndex != shownLevel) {
                    shownLevel = levelIndex;
                    graphics.setColor(0x0);
                    graphics.fillRect(152, 202, 33, 19);
                    drawText(shownLevel + "", 168, 216, 33);
                }

                // The best field is only considered when music is on or progress differs from
                // bestTime.
                if (musicOn || progress != bestTime) {
                    if (time > bestScore + 128) {
                        bestScore = time;

                        graphics.setColor(0x0);
                        graphics.fillRect(152, 237, 71, 19);
                        drawText(getTime(nextBest()), 188, 251, 33);
                    } else if (needsRedraw) {
                        graphics.setColor(0x0);
                        graphics.fillRect(152, 237, 71, 19);
                        drawText(getTime(bestTime), 188, 251, 33);
                    }
                }

                if (bonusActive) {
                    drawTimer();
                } else if (shownBonus <= 20 || bonus != shownBonus) {
                    shownBonus = bonus < 0 ? 0 : bonus;
                    graphics.setColor(0x0);
                    graphics.fillRect(191, 202, 33, 19);
                    if (gameMode == 6 || gameMode == 7 || (gameMode != 8 && shownBonus > 20) || (time - blinkStart) / 250 % 2 == 0) {
                        drawText(shownBonus + "", 207, 216, 33);
                    }
                }

            }

            graphics.setColor(0x0);
            graphics.fillRect(152, 156, 33, 30);

            drawPiece(cameraB.apex, 160, 156);
            drawPiece(cameraB.left, 152, 170);
            drawPiece(cameraB.right, 168, 170);

            graphics.setColor(0x0);

            // The board area is cleared each frame before the pieces are redrawn.
            graphics.fillRect(9, 26, 128, 226);

            drawFrame(4, 9, 26, 20, 5);
            drawFrame(4, 137, 26, 24, 6);

            drawFrame(4, 9, 252, 36, 0x0);
            drawFrame(4, 137, 252, 40, 4);

            drawBoard(true);

            // Mode 8 redraws the counter on every frame, not just on redraw, before drawing its
            // message panel.
            if (gameMode == 8) {
                if (bonusActive) {
                    drawTimer();
                } else {
                    shownBonus = bonus < 0 ? 0 : bonus;
                    graphics.setColor(0x0);
                    graphics.fillRect(191, 202, 33, 19);
                    if (gameMode == 6 || gameMode == 7 || (gameMode != 8 && shownBonus > 20) || (time - blinkStart) / 250 % 2 == 0) {
                        drawText(shownBonus + "", 207, 216, 33);
                    }
                }
                // Placeholder 1 takes the level number and placeholder 2 the counter value.
                String line3 = bonusActive ? (replacePlaceholder(labels[62], levelIndex + "", 1)) : (replacePlaceholder(replacePlaceholder(labels[61], levelIndex + "", 1), bonus + "", 2));
                drawPanel(line3, 7, 9, 12);
            } else if (gameMode == 0) {

                int y1;
                int y2;
                int y3;

                // the apex gem sits one row above or below the pair
                if (player.apexUp) {
                    // Rows are 14 pixels tall and drawing starts at board row 2, so row 2 maps to
                    // y = 0.
                    y1 = (1 + player.row - 2) * 14;
                    y2 = (1 + player.row - 2) * 14;
                    y3 = (player.row - 2) * 14;
                } else {
                    y1 = (player.row - 2) * 14;
                    y2 = (player.row - 2) * 14;
                    y3 = (1 + player.row - 2) * 14;
                }

                // fall offset is kept in thousandths of a row
                int fall = 14 * player.fallOffset / 1000 - 14;
                y1 += fall;
                y2 += fall;
                y3 += fall;

                // The falling piece is clipped to the board so parts above row 2 are hidden. The
                // clip is then reset to the full 240 x 298 screen.
                setClip(9, 26, 128, 226);
                drawPiece(player.left, 9 + columnOffset(player.column - 2), y1 + 26);
                drawPiece(player.right, 9 + columnOffset(player.column), y2 + 26);
                drawPiece(player.apex, 9 + columnOffset(player.column - 1), y3 + 26);
                setClip(0, 0, 240, 298);
            } else if (gameMode == 1) {
                drawBoard();
            } else if (gameMode == 2) {
                drawBoard();
                drawPending();
            } else if (gameMode == 3) {

            } else if (gameMode == 4) {
                for (int i = 2; i <= 17; i++) {
                    int y = 26 + 14 * (i - 2);
                    for (int j = 0; j <= 7; j++) {
                        // The board is 8 cells wide, so the index is row * 8 + column.
                        int pixel = board[(i << 3) + j];

                        int tx = 9 + columnOffset(j << 1);
                        // Even rows are shifted 8 pixels right, giving the offset hex-like layout.
                        if (i % 2 != 1) tx += 8;
                        if (pixel >= 34 && pixel <= 41) {
                            // Without a hint, values 34..41 are drawn as the plain pieces 2..9.
                            if (!hasHint) pixel -= 32;
                            drawPiece(pixel, tx, y);
                        } else if (pixel == 42 || pixel == 43) {

                            int animation;

                            // The animation cycles over 1536 units: frames 0, 1, 2 at 256-unit
                            // steps, then frame 3 from 768. hintTimer is reset when the cycle
                            // ends.
                            if (time >= hintTimer + 1536) {
                                hintTimer = time;
                                animation = 0;
                            } else if (time >= hintTimer + 768) {
                                animation = 3;
                            } else if (time >= hintTimer + 512) {
                                animation = 2;
                            } else if (time >= hintTimer + 256) {
                                animation = 1;
                            } else {
                                animation = 0;
                            }

                            if (pixel == 42) {
                                drawFrame(35 + animation, tx, y, 20, 0);

                            } else if (pixel == 43) {
                                // The grid under pixel 43 is only drawn in the first 128 units of
                                // each cycle.
                                if (time < hintTimer + 128) {
                                    drawGrid(j, i);
                                }
                                drawFrame(31 + animation, tx, y, 20, 0);
                            }
                        } else if (pixel == 44) {
                            drawPiece(12, tx, y);
                        }
                    }
                }
            } else if (gameMode == 5) {
                drawBoard();
            } else if (gameMode == 7) {
                drawPopups();
                drawPanel(labels[47], 7, 9, 12);
            } else if (gameMode == 6) {
                drawPopups();

                if (bonusActive && (bonus == bossInterval || pieceCount > 0)) {
                    drawPanel(labels[46], 7, 9, 12);
                } else if (levelIndex >= 30) {
                    drawPanel(replacePlaceholder(labels[45], levelIndex + "", 1), 7, 9, 12);
                } else {

                    // The second line depends on the level band: up to 5, 6..10, 11..15, and above
                    // 15.
                    String line1 = levelIndex <= 5 ? labels[56] : (levelIndex <= 10 ? labels[57] : (levelIndex <= 15 ? labels[58] : labels[59]));

                    drawPanel(replacePlaceholder(labels[44] + '\n' + line1, levelIndex + "", 1), 7, 9, 12);
                }
            }

            // Modes 6 and 7 have already drawn popups above, before their panel.
            if (gameMode != 7 && gameMode != 6)
                drawPopups();

            needsRedraw = false;
        }
    }

    /**
     * Loads the per-level parameters. Levels above 31 reuse the level 31 record. Each record is
     * three data-table entries starting at index 22.
     */
    private static void loadLevelBonus() {
        int level = levelIndex;

        level = level > 31 ? 31 : level;

        int[] ar1 = loadIntChunk(dataTable[22 + 3 * (level)], dataTable[22 + 3 * (level) + 1], dataTable[22 + 3 * (level) + 2], null);

        bonusActive = 1 == ar1[0];
        bonus = ar1[1];
        chanceSpecialA = ar1[2];
        colCount = ar1[3];
        chanceSpecialB = ar1[4];
        speed = ar1[5];
        minPiece = ar1[6];
        maxPiece = ar1[7];

        // -1 means "derived from the level". For example, level 20 gives 300 + 5 * 4 = 320. The
        // result is capped at 999.
        if (bonus == -1) {
            bonus = 300 + 5 * (level - 16);

            bonus = bonus > 999 ? 999 : bonus;
        }
    }

    /**
     * Loads the board layout for the level and seeds its random cells. loadLevelBonus must run
     * first, since bonus, speed, minPiece and maxPiece are read here.
     */
    private static void loadLevelBoard() {
        int choice = levelIndex;

        choice = choice > 31 ? 31 : choice;

        gameOver = false;

        // board layouts follow the 31 bonus records in the data table
        int[] buf = loadIntChunk(dataTable[22 + 3 * (choice + 31)], dataTable[22 + 3 * (choice + 31) + 1], dataTable[22 + 3 * (choice + 31) + 2], null);

        // The board holds 144 cells: 18 rows of 8. Rows 0 and 1 lie above the visible area.
        for (int i = 0; i < 144; i++) {
            board[i] = buf[i];
        }

        bossInterval = bonus;
        shownBonus = bonus;

        // For example, speed 7 gives fps 8192, and speed 14 gives 16384.
        fps = 8192 * speed / 7;
        levelDone = false;

        clearSlots();

        for (int i = 2; i <= 17; i++)
            for (int j = 0; j <= 7; j++) {

                // A cell value of 1 marks a random piece to be filled in.
                if (board[(i << 3) + j] == 1) {

                    // reroll the cell until it does not complete a group
                    do {

                        clearSlots();
                        // The new piece is drawn uniformly from minPiece..maxPiece. This needs
                        // maxPiece >= minPiece.
                        board[(i << 3) + j] = minPiece + (randomPositive() % (maxPiece - minPiece + 1));

                    } while (fillRegion(j, i, 0, false) >= 4);

                    // fillRegion marks visited cells in slots, so slots are cleared before and
                    // after each check.
                    clearSlots();
                }
            }

        pieceCount = 0;

        for (int i = 0; i < 8; i++) {
            heights[i] = 0;
            colorCleared[i] = false;
        }

        // Counts pieces per color; values 2..9 map to heights indexes 0..7.
        for (int i = 0; i < 144; i++) {
            int cell = board[i];
            if (cell >= 0x2 && cell <= 0x9) {
                heights[cell - 2]++;
                pieceCount++;
            }
        }

        // Each level starts with 3 lives.
        lives = 3;
        showCursor = true;
    }

    public GameScreen() {
        super(false);
    }


    /**
     * Stores the midlet and this instance in statics, so only the most recently built screen is
     * used. The thread is created here but not started.
     */
    public GameScreen(GameMidlet midlet) {
        super(false);
        GameScreen.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
