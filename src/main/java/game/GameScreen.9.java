package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen
        extends GameCanvas
        implements Runnable
{
    private static int[] pixelBuffer;
    private static int frameCount;
    private static int bitCount;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] pngBuffer = new byte[15967];
    private static byte[] outputBuffer = new byte[15967];
    private static int cosAngle;
    private static Image[] spriteImages = new Image[68];
    private static int mirrorMode;
    private static int animTime;
    private static VolumeControl volumeControl;
    private static boolean musicMuted = false;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int lastKey = -1;
    private static int elapsedTime2;
    private static int frameDelta;
    private static int blinkTimer;
    private static boolean keyHeld;
    private static int keyStates;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int[] columnBounds = new int[4];
    private static byte[] saveData;
    private static short[] flagBits;
    private static int[] dataTable;
    private static boolean dataLoaded;
    private static byte byteScratch;
    private static int touchX;
    private static int touchY;
    private static String[] labels = new String[65];
    private static int animFrame;
    private static int[] gridRowCounts = new int[20];
    private static int keyQueueLength = 0;
    private static boolean initialized;
    private static boolean needsRedraw;
    private static int[] highScores = new int[5];
    private static int pendingScreen;
    private static int lastCachedScore;
    private static int[] scores;
    private static String[] highScoreNames;
    private static int pendingRecordCount;
    private static int comboCount;
    private static int comboTimer;
    private static int score;
    private static int comboCount2;
    private static int[] board;
    private static Slot[] slots;
    private static boolean[] cellFlags;
    private static int clusterLast;
    private static int pieceTotal;
    private static Piece player;
    private static boolean inputLocked;
    private static int dragStartY;
    private static int dragStartX;
    private static boolean barDragging;
    private static int activeCount;
    private static int[] dropRows;
    private static int[] dropCols;
    private static int[] dropTypes;
    private static int holdStartTime;
    private static int holdLastTime;
    private static boolean hasHint;
    private static Cell[] cells;
    private static int cellCount;
    private static boolean comboActive;
    private static int movingLimit;
    private static int movingIndex;
    private static int elapsedTicks;
    private static int dropCounter;
    private static int bonusMultiplier;
    private static int blinkFrame;
    private static boolean gameFinished;
    private static int gameMode;
    private static int bestValue;
    private static int bonus;
    private static int bossInterval;
    private static int fallInterval;
    private static boolean hasExtraBonus;
    private static boolean bonusActive;
    private static int levelStartTime;
    private static boolean hasUndo;
    private static int savedTimeF;
    private static int loseStartTime;
    private static boolean levelClear;
    private static boolean dropRequested;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean isSoundOff;
    private static boolean mouseDown;
    private static int charsPerLine;

    /**
     * Advances one frame of the game state machine selected by gameMode. Returns false once the
     * game has finished, true otherwise. Modes run in order within a single call, so a step that
     * switches gameMode (for example 5 to 2, or 3 to 4) lets the next mode run in the same frame.
     */
    private static boolean updateState() {
        if (gameFinished) {
            return false;
        }

        dropRequested = false;

        // When the level is cleared in modes 0, 7 or 8 the game is saved and ends. In any other
        // mode elapsedTicks is set to 1000 so that a timed mode steps on its next check.
        if (levelClear) {

            if (gameMode == 0 || gameMode == 8 || gameMode == 7) {

                saveGame();
                gameFinished = true;
                return false;
            }

            elapsedTicks = 1000;
        }

        // The label lets a piece that lands hand off to the search and leave the mode-0 block
        // without updating fallProgress for the landed piece.
        pieceFalling:
        if (gameMode == 0) {
            // hasUndo restarts the level and fall timers from the current time, so the piece
            // begins falling again from zero progress.
            if (hasUndo) {

                needsRedraw = true;
                hasUndo = false;
                levelStartTime = elapsedTime2;
                player.startTime = elapsedTime2;
                player.fallProgress = 0;
            }

            // Level clear bonus, worked example: bestValue 3 and bonus 20 give 3*500 + 10*3*20 =
            // 2100 points. This is paid only when no pieces remain and the bonus counter has moved
            // off its starting value.
            if (bonus != bossInterval && pieceTotal <= 0) {

                score += bestValue * 500 + 10 * bestValue * bonus;
                addPopup(labels[50], 16711680, 73, 139, 250, 16776960);
                playSoundEffect(2, 1);
                beginLevel(true);
                return true;
            }
            // In a bonus level the round ends after 30000 ms, whatever the board holds.
            if (bonusActive) {

                if (elapsedTime2 >= levelStartTime + 30000)
                {

                    playSoundEffect(8, 1);

                    beginLevel(false);
                    return true;
                }
            }
            else if (bonus <= 0) {

                if (bonus != bossInterval && pieceTotal <= 0) {

                    score += bestValue * 500 + 10 * bestValue * bonus;
                    addPopup(labels[50], 16711680, 73, 139, 250, 16776960);
                    playSoundEffect(2, 1);
                }

                beginLevel(true);
                return true;
            }
            else if (!hasExtraBonus && 400 * bonus / bossInterval <= 100) {

                hasExtraBonus = true;
                fallInterval = (fallInterval << 1) / 3;
                addPopup(labels[54], 16711680, 73, 139, 250, 16776960);
            }

            // Key repeat for held left or right keys, limited to one step per 100 ms. The left and
            // right directions keep separate timestamps, dragStartX and dragStartY, so one
            // direction never throttles the other.
            if (isAnyKeyDown(131076) && leftHeld && !inputLocked && elapsedTime2 >= dragStartX + 100) {

                dragStartX = elapsedTime2;

                if (canMoveLeft())
                    player.column--;
            }
            if (isAnyKeyDown(131078) && rightHeld && !inputLocked && elapsedTime2 >= dragStartY + 100) {

                dragStartY = elapsedTime2;

                if (canMoveRight()) {
                    player.column++;
                }
            }

            // A touch position of (-1, -1) means no touch, which ends any drag.
            if (touchX == -1 && touchY == -1) {
                mouseDown = false;
            }

            int mx = touchX, my = touchY;

            // Drag steering applies only inside the board area, x from 9 to 137 and y no more than
            // 260. Each 8 px of horizontal distance from the piece centre gives one column step.
            // Columns are half-cell steps of 8 px, so column 3 is centred at 9 + 16 + 8 = 33.
            if (mouseDown && 9 <= mx && mx <= 137 && my <= 260) {

                // screen x of the piece's centre
                int playerPixelCenter = 9 + 16 * (player.column >> 1) + 8 * (player.column % 2);
                int mouseDistFromPlayerPixels = absolute(mx - playerPixelCenter);

                int numTimesToSlide = 0;

                if (mouseDistFromPlayerPixels > 0) {
                    numTimesToSlide = mouseDistFromPlayerPixels / 8;
                }

                if (mx < playerPixelCenter) {

                    if (elapsedTime2 >= dragStartX + 100) {

                        leftHeld = true;

                        for (byte moves = 0; moves < numTimesToSlide; moves = (byte)(moves + 1)) {

                            if (!inputLocked) {

                                dragStartX = elapsedTime2;

                                if (canMoveLeft()) {
                                    player.column--;
                                }
                            }
                        }
                    }
                }
                else if (mx > playerPixelCenter && elapsedTime2 >= dragStartY + 100) {

                    rightHeld = true;

                    for (byte moves = 0; moves < numTimesToSlide; moves = (byte)(moves + 1)) {

                        if (!inputLocked) {

                            dragStartY = elapsedTime2;

                            if (canMoveRight()) {
                                player.column++;
                            }
                        }
                    }
                }
            }

            // framesPerDrop is the number of rows the piece should have fallen since it spawned,
            // at 18 rows per fallInterval. The piece moves down at most one row per frame, even
            // when it is further behind.
            int framesPerDrop = 18 * (elapsedTime2 - player.startTime) / fallInterval;

            if (framesPerDrop > player.row) {

                // On landing, the piece stops and the cluster search starts. The label break skips
                // the progress update below.
                if (isBlockedBelow() == true) {

                    playSoundEffect(7, 1);
                    player.fallProgress = 0;

                    beginSearch();

                    break pieceFalling;
                }

                player.row++;
            }

            // fallProgress is kept in thousandths. Before the first row is reached it is held at
            // 1000.
            if (framesPerDrop == 0) {
                player.fallProgress = 1000;
            } else {
                player.fallProgress = 18000 * (elapsedTime2 - player.startTime) / fallInterval % (framesPerDrop * 1000);
            }
        }

        // Mode 1 moves the cells by one grid step each time 1000 ticks build up. frameDelta is in
        // 1/256 units, so 256 gives 1000 ticks, which is one step. Directions 8 and 7 move two
        // columns; the directions that fall also drop one row.
        if (gameMode == 1) {
            int ticks = frameDelta * 1000 / 256;

            if ((elapsedTicks += ticks) >= 1000) {

                while (elapsedTicks >= 1000)
                    elapsedTicks -= 1000;
                int i;
                for (i = 0; i <= 2; i++) {

                    if (cells[i].direction == 3 || cells[i].direction == 1)
                    { cells[i].x--; }
                    else if (cells[i].direction == 4 || cells[i].direction == 0)
                    { cells[i].x++; }
                    else if (cells[i].direction == 8)
                    { cells[i].x -= 2; }
                    else if (cells[i].direction == 7) { cells[i].x += 2; }

                    if (cells[i].direction == 1 || cells[i].direction == 0 || cells[i].direction == 8 || cells[i].direction == 7 || cells[i].direction == 2) {
                        cells[i].y++;
                    }

                    // The search advances after cells[2] has moved, and commits once
                    // stepSearchDone reports false.
                    if (i == 2 && !stepSearchDone()) {
                        commitSearch();
                    }
                }
            }
        }

        if (gameMode == 2) {
            // Mode 2 drops the loose cells. At least one tick is counted each frame, so a zero
            // frameDelta cannot stall the fall.
            int ticks = frameDelta * 1000 / 256;

            if (ticks < 1) {
                ticks = 1;
            }
            if ((elapsedTicks += ticks) >= 1000) {

                while (elapsedTicks >= 1000)
                    elapsedTicks -= 1000;
                int i;
                // Heap sort the moving cells using siftDown and swapSegments before they are
                // processed. The order the heap gives decides which cell writes to the board
                // first.
                for (i = cellCount >> 1; i >= 0; i--) {
                    siftDown(i, cellCount);
                }
                for (i = cellCount - 1; i > 0; i--) {

                    swapSegments(0, i);
                    siftDown(0, i);
                }
                movingLimit = cellCount;

                for (movingIndex = 0; movingIndex < movingLimit; movingIndex++) {

                    int idx = movingIndex;
                    int tX = cells[idx].x;
                    int tY = cells[idx].y;
                    int tType = cells[idx].direction;
                    int tOrigY = tY;
                    int tOrigX = tX;

                    int idxTri1 = neighborColumn(tX, tY, tType);
                    int idxTri2 = neighborColumnAlt(tOrigX, tOrigY, tType);

                    if (tType == 2 || tType == 1 || tType == 0) {
                        tY++;
                    }

                    // When both neighbour columns are the same, the cell fills one slot. Otherwise
                    // the two half-slots are marked 16 and 17, and a half that already holds the
                    // opposite marker is cleared to 0 instead.
                    if (idxTri1 == idxTri2) {

                        board[(tY << 3) + idxTri1] = 0;
                    } else {

                        if (board[(tY << 3) + idxTri1] == 17) {
                            board[(tY << 3) + idxTri1] = 0;
                        } else {
                            board[(tY << 3) + idxTri1] = 16;
                        }
                        if (board[(tY << 3) + idxTri2] == 16) {
                            board[(tY << 3) + idxTri2] = 0;
                        } else {
                            board[(tY << 3) + idxTri2] = 17;
                        }
                    }
                    int cX = cells[idx].x;
                    int cY = cells[idx].y;

                    if (cells[idx].direction == 2 || cells[idx].direction == 1 || cells[idx].direction == 0)
                    {
                        cY++;
                    }

                    if (cells[idx].direction == 3 || cells[idx].direction == 1) {

                        cX--;
                    } else if (cells[idx].direction == 4 || cells[idx].direction == 0) {

                        cX++;
                    }

                    releaseCell(cX, cY, cells[idx].tile);
                    // An x of -1 marks the cell as released, so the compaction loop below skips
                    // it.
                    cells[idx].x = -1;
                }

                // compact the cells still in motion to the front
                int l, keep = -1;

                for (l = 0; l < cellCount; l++) {

                    // The keep != l check avoids copying a cell onto itself and then marking it
                    // -1.
                    if (cells[l].x != -1 && keep != l) {

                        keep++;
                        cells[keep].x = cells[l].x;
                        cells[keep].y = cells[l].y;
                        cells[keep].tile = cells[l].tile;
                        cells[keep].direction = cells[l].direction;
                        cells[l].x = -1;
                    }
                }

                cellCount = keep + 1;

                // When every cell has settled, play moves on to match checking in mode 3. A
                // cascade that was under way earns 10 points.
                if (cellCount == 0) {

                    if (comboActive) {
                        score += 10;
                    }
                    gameMode = 3;
                }
            }
        }

        if (gameMode == 3) {
            boolean broke = false;
            boolean found = false;

            // When drops are pending, each dropped piece is resolved by type: 11 clears nearby
            // type-10 cells, 12 cuts a random path down to the bottom row, 10 is skipped, and any
            // other type clears a same-type region of 4 or more.
            if (activeCount != 0) {

                clearSlots();

                int i;

                for (i = 0; i < activeCount; i++) {

                    int delType = dropTypes[i];

                    if (dropTypes[i] == 11) {

                        int x = dropCols[i];
                        int y = dropRows[i];

                        int xDrop = x;

                        int mod2 = 0;

                        if (y % 2 == 1) {
                            mod2 = 1;
                        }

                        int num = 0;

                        // The row width depends on row parity. Odd rows use x from 0 to 6 and even
                        // rows from 0 to 7, so maxX and minX are chosen to fit the parity of y.
                        int maxX = 7 - mod2;
                        int minX = mod2 + 6;

                        // Scans rows within 5 of the centre, limited to 0..17. The column span
                        // shrinks by one every two rows, which gives a roughly hexagonal area.
                        // Each cleared cell holding 10 becomes 42.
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
                                maxRX = min(maxX, mod2 != 0 ? xDrop + (2 - rowsFromCenter) : xDrop + (3 - rowsFromCenter));
                            }
                            else {

                                minRX = max(0, xDrop + (rowsFromCenter - 3));
                                maxRX = min(minX, xDrop + (3 - rowsFromCenter));
                            }

                            for (int xx = minRX; xx <= maxRX; xx++) {

                                if (board[(j << 3) + xx] == 10) {

                                    board[(j << 3) + xx] = 42;
                                    num++;
                                }
                            }
                        }

                        board[(y << 3) + xDrop] = 43;

                        grantBonus(num, false);

                        broke = true;
                    }
                    else if (dropTypes[i] == 12) {

                        int x = dropCols[i];
                        int y = dropRows[i];

                        int xDrop = x;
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

                            // The path is forced right at column 0 and left at the right edge of
                            // the row. Between those it picks left or right at random. xDrop only
                            // changes where the row offset calls for it.
                            if (xDrop != 0) {
                                if (xDrop >= mod2 + 6) {
                                    goRight = 0;
                                } else if (randomPositive() % 2 == 0) {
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

                            // Tile types 2 to 9 on the path are consumed and counted. Every path
                            // cell is then set to 44 for the clear animation.
                            if ((item = board[(yy << 3) + xDrop]) >= 2 && item <= 9) {

                                consumeTile(item, 1);

                                num++;
                            }

                            board[(yy << 3) + xDrop] = 44;
                        }

                        grantBonus(num, true);

                        broke = true;
                    } else {
                        if (dropTypes[i] == 10) {

                            continue;
                        }

                        int x = dropCols[i];
                        int y = dropRows[i];

                        int num;
                        // fillRegion records the region in slots[0..clusterLast]. Adding 32 to
                        // each cell there marks it as clearing, and mode 4 removes cells in the
                        // range 34 to 44.
                        if ((num = fillRegion(x, y, 0, false)) >= 4) {

                            for (int j = 0; j <= clusterLast; j++) {

                                board[(slots[j].row << 3) + slots[j].col] = board[(slots[j].row << 3) + slots[j].col] + 32;
                            }

                            broke = true;
                            found = true;

                            bonus -= num;

                            grantBonus(num, false);

                            consumeTile(delType, num);
                        }

                        clearSlots();
                    }
                }

                activeCount = 0;
            }
            else {

                clearSlots();

                int minimum = 4;

                // With no drops pending, the whole board is scanned. Groups found with fewer than
                // 4 cells are removed from the slot list, so only qualifying groups stay in
                // slots[0..clusterLast].
                for (int cellIdx = 0; cellIdx < cellFlags.length; cellIdx++)
                {
                    cellFlags[cellIdx] = false;
                }

                clearSlots();

                for (int y = 0; y <= 17; y++) {

                    for (int x = 0; x <= 7; x++) {
                        int num;
                        if (isFillable(board[(y << 3) + x]) && (num = fillRegion(x, y, 0, true)) < minimum && num > 0)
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

                        consumeTile(cellVal, 1);
                    }

                    bonus -= num;

                    grantBonus(num, false);
                }
            }

            if (found) {

                comboCount2++;
            }

            // A clear leads to mode 4, which blinks for 1024 ms and then removes the cells. With
            // nothing cleared, the piece settles right away.
            if (broke) {

                holdStartTime = -1;
                holdLastTime = -1;
                hasHint = false;
                gameMode = 4;
            } else {
                settlePiece(true);
            }
        }

        if (gameMode == 4) {
            if (holdStartTime == -1) {

                holdStartTime = elapsedTime2;
                holdLastTime = elapsedTime2;
                hasHint = true;
            } else if (elapsedTime2 >= holdStartTime + 1024) {

                // Cells of 34 and above up to 44 are the ones marked for clearing; they become
                // empty after the blink.
                for (int cellIdx = 0; cellIdx < 144; cellIdx++) {

                    if (board[cellIdx] >= 34 && board[cellIdx] <= 44) {

                        board[cellIdx] = 0;
                    }
                }

                dropCounter = 0;
                elapsedTicks = 0;
                comboActive = false;

                int numFallen = 0;

                // Scans bottom up from row 16. A cell falls when either cell beneath it is empty
                // or a half marker (16, 17 or 15). Cells 13, 15, 16 and 17 never fall.
                for (int y = 16; y >= 0; y--) {

                    int offsetCurrentRow = 0;

                    if (y % 2 == 1) {
                        offsetCurrentRow = 1;
                    }

                    for (int x = 0; x <= 7; x++) {

                        int cell;
                        if ((cell = board[(y << 3) + x]) != 0 && cell != 13 && cell != 16 && cell != 17 && cell != 15) {

                            // the two cells this one rests on in the row below
                            int nZero = gridAt(offsetCurrentRow != 0 ? x - 1 : x, y + 1);
                            int nTri2 = gridAt(offsetCurrentRow != 0 ? x : x + 1, y + 1);

                            if (nZero == 0 || nZero == 16 || nZero == 17 || nZero == 15 || nTri2 == 0 || nTri2 == 16 || nTri2 == 17 || nTri2 == 15) {

                                board[(y << 3) + x] = 0;

                                // Converts the board column to a half-cell x for the moving cell,
                                // allowing for the row offset. For example, x 2 on an odd row
                                // gives 5, and on an even row gives 6.
                                releaseCell(offsetCurrentRow != 0 ? (x << 1) + 1 : (x << 1) + 2, y, cell);

                                numFallen++;
                            }
                        }
                    }
                }

                // If nothing falls and this is not a bonus level, the turn ends. Otherwise mode 5
                // hands over to mode 2 to drop the cells.
                if (numFallen == 0 && !bonusActive) {

                    settlePiece(true);
                } else {

                    gameMode = 5;
                }

            } else if (elapsedTime2 >= holdLastTime + 64) {

                hasHint = !hasHint;
                holdLastTime = elapsedTime2;
            }
        }

        if (gameMode == 5) {
            gameMode = 2;
        }

        if (gameMode == 6) {
            // The first frame only records the start time. The sound plays once after 1200 ms, and
            // the next level loads after 4200 ms.
            if (savedTimeF == 0) {
                savedTimeF = elapsedTime2;
            } else if (!isSoundOff && elapsedTime2 >= savedTimeF + 1200) {

                playSoundEffect(3, 1);
                isSoundOff = true;
            } else if (elapsedTime2 >= savedTimeF + 4200) {

                comboCount = 0;
                comboTimer = 0;

                // The level number is capped at 99.
                if (++bestValue > 99) {
                    bestValue = 99;
                }
                loadLevelBonus();
                loadLevelBoard();

                spawnPiece();

                saveGame();

                loadOptions();

                gameMode = 8;
            }
        }

        if (gameMode == 7) {
            if (loseStartTime == 0) {
                loseStartTime = elapsedTime2;
            } else if (elapsedTime2 >= loseStartTime + 3500) {

                if (pendingRecordCount != 0) {

                    pendingRecordCount = 0;

                    loadScores(0);
                }

                // scores[9] holds the lowest score in the table. The table is split into blocks of
                // 10: score, rank, level, time in seconds and a tie flag. highScoreNames uses two
                // blocks of 10.
                if (score >= scores[9]) {

                    String nameBuf = runDialog(labels[63], "", 64, charsPerLine);

                    int scoreVal = score;
                    int levelVal = bestValue;
                    int table = pendingRecordCount;

                    String emptyName = "";

                    if (lastCachedScore != table || scores == null) {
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
                        storeScores();
                    }
                }

                String storeName = "mrg_pup_sd";

                try {
                    // A failure to delete the store is ignored on purpose, for instance when the
                    // store does not exist.
                    RecordStore.deleteRecordStore(new StringBuffer("a").append(storeName).toString());
                }
                catch (Exception exception) {}

                flagBits[183] = 2;

                selectMenu(false);
                pendingScreen = 5;
                barDragging = true;
                gameFinished = true;
            }
        }

        if (gameFinished) {
            return false;
        }

        // blinkFrame steps through 0 to 3 once every 128 ms.
        if (elapsedTime2 > bonusMultiplier + 128) {

            bonusMultiplier = elapsedTime2;

            blinkFrame = (blinkFrame + 1) % 4;
        }

        int f1st = 0, l1st = 0, f2nd = 0, l2nd = 0;

        // popups live in a ring of 10 slots; the active range may wrap around
        if (comboTimer > 0) {

            // Worked example: with comboCount 8 and comboTimer 4, slots 8 and 9 are updated, then
            // slots 0 and 1, since 8 + 4 - 1 - 10 = 1.
            if (comboCount + comboTimer < 10) {

                f1st = comboCount;
                l1st = comboCount + comboTimer - 1;

                f2nd = l2nd = -1;
            }
            else {

                f1st = comboCount;
                l1st = 9;

                f2nd = 0;
                l2nd = comboCount + comboTimer - 1 - 10;
            }

            int k;

            for (k = f1st; k <= l1st; k++) {

                updatePopup(k);
            }

            if (f2nd != -1) {

                for (k = f2nd; k <= l2nd; k++) {

                    updatePopup(k);
                }
            }
        }

        initialized = true;

        return true;
    }
}
