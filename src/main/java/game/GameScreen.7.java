package game;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] rgbData;
    private static int bufferPosition;
    private static int bufferLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] imageBuffer = new byte[15967];
    private static int imageBufferLength;
    private static int imageBufferOffset;
    private static VolumeControl volumeControl;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int timer;
    private static int state = 0;
    private static int cursorX;
    private static int cursorY;
    private static int offsetX;
    private static int offsetY;
    private static int[] keyValues = new int[4];
    private static boolean paused;
    private static byte currentByte;
    private static Graphics graphics2;
    private static DataInputStream dataInput;
    private static int[] slots = new int[5];
    private static int[] board;
    private static boolean[] flags;
    private static Piece player;
    private static int activeCount;
    private static int[] dropRows;
    private static int[] dropCols;
    private static int[] dropTypes;
    private static Cell[] cells;
    private static int cellCount;
    private static boolean comboActive;
    private static int movingLimit;
    private static int movingIndex;
    private static int elapsedTicks;
    private static int[] pendingCols;
    private static int[] pendingRows;
    private static int[] pendingKinds;
    private static int dropCounter;
    private static boolean leftFirst;
    private static int pieceX;
    private static int pieceY;
    private static int firstSeg;
    private static int secondSeg;
    private static int thirdSeg;
    private static boolean searchDone;
    private static int blinkFrame;
    private static int gameMode;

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
            // Row 17 is the last board row, so the downward checks are skipped there and only the
            // sideways choice below applies.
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
                // 16 - oddRow is the last half-column on this row parity; moving right past it
                // would leave the board.
                if (!shifted && belowRight == 0 && col <= 16 - oddRow) {
                    move = 0;
                    break decide;
                }
                if (shifted && (belowLeft == 0 || belowLeft == 17) && (belowFarLeft == 0 || belowFarLeft == 16) && col >= 1 && shifted
                        && (belowRight == 0 || belowRight == 16) && (belowFarRight == 0 || belowFarRight == 17) && col <= 16 - oddRow) {
                    // Both diagonals are open, so the side is chosen at random to avoid a fixed
                    // bias.
                    move = randomPositive() % 2 == 0 ? 1 : 0;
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
            // Falls through to here when no downward move applies: a shifted cell slides left (3)
            // or right (4) toward a free side, picking at random when both are free and forcing
            // inward at the edge columns; a blocked shifted cell gets 6, and an unshifted one
            // settles with 5.
            move = shifted
                    ? sideLeft == 0 && sideRight != 0 && col > 1 ? 3
                    : sideLeft != 0 && sideRight == 0 && col < oddRow + 15 ? 4
                    : sideLeft == 0 && sideRight == 0 ? col == 1 ? 4 : col == oddRow + 15 ? 3 : randomPositive() % 2 == 0 ? 3 : 4 : 6 : 5;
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
        // Reached only for move 5, the one code with no segment: the cell stops here and is
        // written into the board.
        int cellCol;
        if (y % 2 == 1) {
            cellCol = x >> 1;
        } else {
            cellCol = x - 1 >> 1;
        }
        // Board rows hold 8 cells each, so (y << 3) + cellCol addresses the cell; odd rows map
        // half-column x to x >> 1 and even rows to (x - 1) >> 1, e.g. x = 5 is cell 2 on both row
        // 3 and row 4.
        board[(y << 3) + cellCol] = value;
        // Values 2 to 10 are only stored on the board; every other value is also queued in the
        // pending lists that drawPending draws.
        if (value < 2 || value > 10) {
            pendingCols[dropCounter] = cellCol;
            pendingRows[dropCounter] = y;
            pendingKinds[dropCounter] = value;
            dropCounter++;
        }
        // While a combo is active, every settled cell is also recorded so the caller can examine
        // exactly the cells placed in this drop.
        if (comboActive) {
            dropCols[activeCount] = cellCol;
            dropRows[activeCount] = y;
            dropTypes[activeCount] = value;
            activeCount++;
        }
        return false;
    }

    /**
     * The kind parameter is stored in value and value in kind, so callers pass the cell type third
     * and the move code fourth.
     */
    private static void pushSegment(int col, int row, int kind, int value) {
        cells[cellCount].col = col;
        cells[cellCount].row = row;
        cells[cellCount].value = kind;
        cells[cellCount].kind = value;
        cellCount++;
    }

    /**
     * Shifts later segments down by one to keep the list packed. movingIndex and movingLimit are
     * lowered when the removed slot is at or before them, so they keep pointing at the same
     * segments.
     */
    private static void removeSegment(int idx) {
        for (int i = idx; i < cellCount - 1; i++) {
            cells[i].col = cells[i + 1].col;
            cells[i].row = cells[i + 1].row;
            cells[i].value = cells[i + 1].value;
            cells[i].kind = cells[i + 1].kind;
        }
        cellCount--;
        if (idx <= movingIndex) movingIndex--;
        if (idx <= movingLimit) movingLimit--;
    }

    /**
     * The key orders segments by row first (row * 16), then by column descending, e.g. row 3, col
     * 4 gives 48 + 12 = 60; a lower key means a higher row.
     */
    private static int segmentKey(int idx) {
        return (cells[idx].row << 1 << 3) + (16 - cells[idx].col);
    }

    /**
     * Standard min-heap sift-down over [start, end) using segmentKey, so the smallest key rises
     * toward start.
     */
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
        int col = cells[a].col;
        int row = cells[a].row;
        int value = cells[a].value;
        int kind = cells[a].kind;
        cells[a].col = cells[b].col;
        cells[a].row = cells[b].row;
        cells[a].value = cells[b].value;
        cells[a].kind = cells[b].kind;
        cells[b].col = col;
        cells[b].row = row;
        cells[b].value = value;
        cells[b].kind = kind;
    }

    private static void beginSearch() {
        if (gameMode != 0) return;
        searchDone = false;
        elapsedTicks = 0;
        leftFirst = player.flipped;
        pieceX = player.x;
        pieceY = player.y;
        firstSeg = 0;
        secondSeg = 1;
        thirdSeg = 2;
        // firstSeg, secondSeg and thirdSeg are fixed at 0, 1 and 2, so this relies on the segment
        // list being empty on entry. A flipped piece has its two side cells one row lower than its
        // middle cell.
        pushSegment(player.x - 1, player.flipped ? player.y + 1 : player.y, player.kindFirst, 9);
        pushSegment(player.x + 1, player.flipped ? player.y + 1 : player.y, player.kindSecond, 9);
        pushSegment(player.x, player.flipped ? player.y : player.y + 1, player.kindThird, 9);
        // If the piece cannot move even once, it is committed immediately without entering mode 1.
        if (!stepSearch()) {
            commitSearch();
        } else {
            gameMode = 1;
        }
    }

    /**
     * Advances the three-cell piece by one step, storing the move code in each segment's kind.
     * Returns true while a move was made; once searchDone is set, the next call returns false.
     */
    private static boolean stepSearch() {
        if (searchDone) return false;
        boolean evenX = false;
        boolean evenY = false;
        if (pieceY % 2 == 1) {
            evenY = true;
            evenX = pieceX % 2 == 1;
        } else {
            evenY = false;
            evenX = pieceX % 2 == 0;
        }
        if (leftFirst) {
            boolean canDown = true;
            int lo, hi;
            if (evenY) {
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
                cells[firstSeg].kind = 2;
                cells[secondSeg].kind = 2;
                cells[thirdSeg].kind = 2;
                return true;
            }
            // On these parity cases the piece slides diagonally right (code 0) or left (code 1)
            // when only one side below is blocked; pieceX >= 3 keeps a left move inside the board.
            if (evenX && cellAt((pieceX - 3) >> 1, pieceY + 2) != 0
                    && cellAt((pieceX - 1) >> 1, pieceY + 2) == 0
                    && cellAt((pieceX + 1) >> 1, pieceY + 2) == 0) {
                pieceX++;
                pieceY++;
                cells[firstSeg].kind = 0;
                cells[secondSeg].kind = 0;
                cells[thirdSeg].kind = 0;
                return true;
            }
            if (evenX && pieceX >= 3 && cellAt((pieceX - 3) >> 1, pieceY + 2) == 0
                    && cellAt((pieceX - 1) >> 1, pieceY + 2) == 0
                    && cellAt((pieceX + 1) >> 1, pieceY + 2) != 0) {
                pieceX--;
                pieceY++;
                cells[firstSeg].kind = 1;
                cells[secondSeg].kind = 1;
                cells[thirdSeg].kind = 1;
                return true;
            }
            // These branches rotate the piece as it drops: the segment indices are swapped so
            // firstSeg, secondSeg and thirdSeg still name the left, right and tip cells after the
            // turn.
            if (!evenX && cellAt(pieceX >> 1, pieceY + 1) == 0
                    && cellAt((pieceX - 2) >> 1, pieceY + 2) != 0
                    && cellAt(pieceX >> 1, pieceY + 2) == 0) {
                leftFirst = false;
                pieceX++;
                pieceY++;
                int tmp = secondSeg;
                secondSeg = thirdSeg;
                thirdSeg = tmp;
                cells[firstSeg].kind = 4;
                cells[secondSeg].kind = 7;
                cells[thirdSeg].kind = 2;
                return true;
            }
            if (!evenX && pieceX >= 3 && cellAt((pieceX - 2) >> 1, pieceY + 1) == 0
                    && cellAt((pieceX - 2) >> 1, pieceY + 2) == 0
                    && cellAt(pieceX >> 1, pieceY + 2) != 0) {
                leftFirst = false;
                pieceX--;
                pieceY++;
                int tmp = firstSeg;
                firstSeg = thirdSeg;
                thirdSeg = tmp;
                cells[firstSeg].kind = 8;
                cells[secondSeg].kind = 3;
                cells[thirdSeg].kind = 2;
                return true;
            }
            // Moves that end with searchDone set are final: they return true for this step, and
            // the following call reports that the piece has stopped.
            if (!evenX && pieceX == 14
                    && cellAt((pieceX - 2) >> 1, pieceY + 2) != 0
                    && cellAt(pieceX >> 1, pieceY + 2) != 0) {
                leftFirst = true;
                cells[firstSeg].kind = 3;
                cells[secondSeg].kind = 3;
                cells[thirdSeg].kind = 4;
                searchDone = true;
                return true;
            }
            if (!evenX && pieceX == 2
                    && cellAt((pieceX - 2) >> 1, pieceY + 2) == 0
                    && cellAt(pieceX >> 1, pieceY + 2) == 0) {
                leftFirst = true;
                int tmp = firstSeg;
                firstSeg = secondSeg;
                secondSeg = tmp;
                cells[firstSeg].kind = 4;
                cells[secondSeg].kind = 4;
                cells[thirdSeg].kind = 3;
                searchDone = true;
                return true;
            }
            if (!evenX && pieceX >= 3
                    && cellAt((pieceX - 3) >> 1, pieceY + 1) == 0
                    && cellAt((pieceX + 1) >> 1, pieceY + 1) == 0
                    && cellAt((pieceX - 2) >> 1, pieceY + 2) != 0
                    && cellAt(pieceX >> 1, pieceY + 2) != 0) {
                leftFirst = false;
                pieceY++;
                cells[firstSeg].kind = 3;
                cells[secondSeg].kind = 4;
                cells[thirdSeg].kind = 2;
                searchDone = true;
                return true;
            }
        } else {
            boolean canDown = true;
            int lo, hi, lo2, hi2;
            if (evenY) {
                lo = (pieceX - 1) >> 1;
                hi = pieceX >> 1;
                lo2 = (pieceX - 3) >> 1;
                hi2 = pieceX >> 1;
            } else {
                lo = (pieceX - 2) >> 1;
                hi = (pieceX - 1) >> 1;
                lo2 = (pieceX - 2) >> 1;
                hi2 = (pieceX + 1) >> 1;
            }
            for (int c = lo; canDown && c <= hi; c++) {
                if (cellAt(c, pieceY + 2) != 0) canDown = false;
            }
            for (int c = lo2; canDown && c <= hi2; c++) {
                if (cellAt(c, pieceY + 1) != 0) canDown = false;
            }
            if (canDown) {
                pieceY++;
                cells[firstSeg].kind = 2;
                cells[secondSeg].kind = 2;
                cells[thirdSeg].kind = 2;
                return true;
            }
            if (!evenX && cellAt((pieceX + 1) >> 1, pieceY + 1) == 0
                    && cellAt((pieceX - 2) >> 1, pieceY + 2) != 0
                    && cellAt(pieceX >> 1, pieceY + 2) == 0) {
                pieceX++;
                pieceY++;
                cells[firstSeg].kind = 0;
                cells[secondSeg].kind = 0;
                cells[thirdSeg].kind = 0;
                return true;
            }
            if (!evenX && pieceX >= 3 && cellAt((pieceX - 3) >> 1, pieceY + 1) == 0
                    && cellAt((pieceX - 2) >> 1, pieceY + 2) == 0
                    && cellAt(pieceX >> 1, pieceY + 2) != 0) {
                pieceX--;
                pieceY++;
                cells[firstSeg].kind = 1;
                cells[secondSeg].kind = 1;
                cells[thirdSeg].kind = 1;
                return true;
            }
        }
        // Every path that reaches here returns false, so the piece has come to rest.
        if (pieceY == 16) return false;
        return false;
    }

    private static void commitSearch() {
        elapsedTicks = 0;
        dropCounter = 0;
        int col1 = cells[firstSeg].col;
        int row1 = cells[firstSeg].row;
        int val1 = cells[firstSeg].value;
        int col2 = cells[secondSeg].col;
        int row2 = cells[secondSeg].row;
        int val2 = cells[secondSeg].value;
        int col3 = cells[thirdSeg].col;
        int row3 = cells[thirdSeg].row;
        int val3 = cells[thirdSeg].value;
        // Indices are removed from highest to lowest so each removal does not shift the ones still
        // to be removed; the fields were copied above because removeSegment overwrites these
        // slots.
        removeSegment(2);
        removeSegment(1);
        removeSegment(0);
        activeCount = 0;
        comboActive = true;
        // Placement order matters because each placeCell writes to the board and changes what the
        // next cell sees below it; the order follows the piece's orientation.
        if (leftFirst) {
            placeCell(col1, row1, val1);
            placeCell(col2, row2, val2);
            placeCell(col3, row3, val3);
        } else {
            placeCell(col3, row3, val3);
            placeCell(col1, row1, val1);
            placeCell(col2, row2, val2);
        }
        // Mode 2 follows a finished drop; mode 1 means the search still needs more steps.
        gameMode = 2;
    }

    private static void drawBackground() {
        graphics2.setColor(16729105);
        graphics2.fillRect(3, 3, 234, 117);
        graphics2.setColor(14483456);
        graphics2.fillRect(3, 120, 234, 175);
        for (int x = 0; x <= 240; x += 8) {
            drawFrame(0, x, 120, 6, 0);
        }

        drawFrame(1, 3, 295, 36, 0);
        graphics2.setColor(16763904);
        graphics2.fillRect(0, 0, 240, 2);
        graphics2.fillRect(0, 0, 2, 298);
        graphics2.fillRect(238, 0, 2, 298);
        graphics2.fillRect(0, 296, 240, 2);
        graphics2.setColor(12255232);
        drawHLine(2, 2, 237);
        drawVLine(2, 2, 296);
        drawVLine(237, 2, 296);
        drawHLine(2, 295, 237);
        graphics2.setColor(16776960);
        drawHLine(0, 0, 239);
        drawHLine(2, 296, 237);
    }

    private static void drawPanel(int x, int y, int w, int h) {
        graphics2.fillRect(x, y, w, h);
        drawFrame(4, x, y, 20, 5);
        drawFrame(4, x + w, y, 24, 6);
        drawFrame(4, x, y + h, 36, 0);
        drawFrame(4, x + w, y + h, 40, 4);
    }

    /**
     * The straight edges stop 5 pixels short of each corner, leaving room for the corner frames
     * drawn next.
     */
    private static void drawButton(int x, int y, int w, int h, int label) {
        graphics2.setColor(12255232);
        drawHLine(x + 5, y, x + w - 5);
        drawVLine(x, y + 5, y + h - 5 - 1);
        drawVLine(x + w - 1, y + 5, y + h - 5 - 1);
        drawHLine(x + 5, y + h - 1, x + w - 5);
        drawFrame(3, x, y, 20, 0);
        drawFrame(3, x + w, y, 24, 4);
        drawFrame(2, x, y + h, 36, 0);
        drawFrame(2, x + w, y + h, 40, 4);
        graphics2.setColor(16763904);
        graphics2.fillRect(x + 1, y + 5, 2, h - 10);
        graphics2.fillRect(x + w - 3, y + 5, 2, h - 10);
        graphics2.fillRect(x + 5, y + 1, w - 10, 2);
        graphics2.fillRect(x + 5, y + h - 3, w - 10, 2);
        graphics2.setColor(16776960);
        graphics2.fillRect(x + 5, y + 1, w - 10 + 1, 1);
    }

    /**
     * Board rows 2 to 17 are visible; rows below 2 stay hidden behind the clip except for the row
     * 1 case handled below.
     */
    private static void drawBoard(boolean firstPass) {
        setClip(9, 26, 128, 226);
        // Start one row higher when row 1 already holds a cell.
        int top = 2;
        for (int c = 0; top == 2 && c <= 7; c++) {
            if (board[c + 8] != 0) top--;
        }
        for (int row = top; row <= 17; row++) {
            // Each row is 14 pixels tall starting at y = 26, so row 2 is drawn at 26 and row 17 at
            // 236.
            int py = 26 + 14 * (row - 2);
            for (int col = 0; col <= 7; col++) {
                int cell = board[row * 8 + col];
                if (cell == 0) continue;
                // Odd rows start at half-column 0 and even rows at half-column 1, which produces
                // the staggered layout.
                int px = columnOffset(row % 2 == 1 ? col << 1 : (col << 1) + 1);
                drawPiece(cell, 9 + px, py);
            }
        }
        setClip(0, 0, 240, 298);
    }

    /**
     * Outlines the cells within five rows of (x, y); the column span shrinks as the row distance
     * grows, so the outline forms a hexagonal area. Rows are clamped to the visible range 2 to 17.
     */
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
                    // Even rows are offset by half a cell, 8 pixels, matching the board's stagger.
                    px += 8;
                }
                drawFrame(47, px, py, 20, 0);
            }
        }

    }

    /**
     * Maps a cell value to an image frame: 2 to 10 map to frames 13 to 21, 34 to 41 to frames 39
     * to 46, and 11 and 12 animate with blinkFrame. Any other value draws nothing.
     */
    private static void drawPiece(int n, int x, int y) {
        if (n >= 2 && n <= 10) {
            drawFrame(13 + n - 2, x, y, 20, 0);
        } else if (n >= 34 && n <= 41) {
            drawFrame(39 + n - 34, x, y, 20, 0);
        } else if (n == 13) {
            drawFrame(22, x, y, 20, 0);
        } else if (n == 11) {
            drawFrame(23 + blinkFrame, x, y, 20, 0);
        } else {
            if (n == 12) {
                drawFrame(27 + blinkFrame, x, y, 20, 0);
            }
        }
    }

    /**
     * Draws only the first dropCounter queued cells; commitSearch resets the count to 0 before
     * each drop.
     */
    private static void drawPending() {
        setClip(9, 26, 128, 226);
        for (int idx = 0; idx < dropCounter; idx++) {
            int py = 26 + (pendingRows[idx] - 2) * 14;
            int px = 9 + columnOffset(pendingCols[idx] << 1);
            if (pendingRows[idx] % 2 != 1) px += 8;
            drawPiece(pendingKinds[idx], px, py);
        }
        setClip(0, 0, 240, 298);
    }

    /**
     * Converts a half-column index to pixels; both branches give col * 8, e.g. col 3 gives 16 + 8
     * = 24.
     */
    private static int columnOffset(int col) {
        return col % 2 == 0 ? col * 16 / 2 : (col >> 1) * 16 + 8;
    }
}
