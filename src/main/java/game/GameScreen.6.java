package game;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

   private static int[] pixelBuffer;

   private static int spareInt;

   private static int bitCount;

   private static byte[] iendTag = "IEND".getBytes();
   private static byte[] idatTag = "IDAT".getBytes();

   private static byte[] pngBuffer = new byte[15967];

   private static int cosAngle;

   private static VolumeControl volumeControl;

   private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   private static Graphics graphics = null;

   private static int elapsedTime2;

   private static int menu;

   private static boolean paused;

   private static int level;

   private static int[] columnBounds = new int[4];

   private static short[] flagBits;

   private static int[] dataTable;

   private static boolean gridFlag;

   private static String[] labels = new String[65];

   private static boolean[] achieved = new boolean[20];

   private static ByteArrayOutputStream saveBuffer;
   private static DataOutputStream saveWriter;
   private static DataInputStream dataInput;

   private static int[] highScores = new int[5];
   private static String[] highScoreNames;

   private static String currentMessage;

   private static int score;
   private static boolean[] achievementFlags;

   private static int bonusTimer;

   private static int comboCount2;
   // board cells, 8 per row
   private static int[] board;

   private static Slot[] slots;

   private static boolean[] cellFlags;

   private static int clusterLast;

   private static int[] blockedTiles;

   private static int minRowDrop;

   private static int maxRowDrop;

   private static boolean[] cellVisited;

   private static int[] columnHeights;

   private static int pieceTotal;

   private static Piece player;

   private static Piece cameraB;

   private static boolean inputLocked;

   private static int dragStartX;

   private static int dragStartY;

   private static int gameMode;

   private static int bestValue;

   private static int bonus;

   private static int bossInterval;

   private static int chanceSpecialA;
   private static int colCount;
   private static int chanceSpecialB;
   private static int fallInterval;
   private static boolean hasExtraBonus;

   private static int minPiece;

   private static int maxPiece;

   private static int gameSpeed;

   private static int levelStartTime;

   private static boolean hasUndo;

   private static int savedTimeF;

   private static int loseStartTime;

   private static boolean gameOver;

   private static boolean dropRequested;

   private static int blinkStart;

   // flood-fills the group of equal usable tiles around the cell and returns the running count
   private static final int addTile(int row, int col, int count, boolean mark) {
      boolean seen = false;
      // Slots 0..clusterLast hold the cells already gathered, so a cell reached twice through
      // different neighbours is counted only once.
      for (int i = 0; i <= clusterLast; ++i) {
         if (slots[i].row == row && slots[i].col == col) {
            seen = true;
            break;
         }
      }
      if (seen) {
         return count;
      }
      // Board cells are stored column-major as (col << 3) + row, so col selects a block of 8 and
      // row is the offset within it; col 3, row 5 is cell 29.
      int tile = board[(col << 3) + row];
      if (!canUseTile(tile)) {
         return count;
      }
      // The count and the slot are taken before recursing, so a neighbour that leads back here
      // stops at the seen check instead of looping.
      ++count;
      ++clusterLast;
      slots[clusterLast].row = row;
      slots[clusterLast].col = col;
      if (mark) {
         cellFlags[(col << 3) + row] = true;
      }
      if (col > 0 && board[((col - 1) << 3) + row] == tile) {
         count = addTile(row, col - 1, count, mark);
      }
      if (col < 17 && board[((col + 1) << 3) + row] == tile) {
         count = addTile(row, col + 1, count, mark);
      }
      if (row < 7 && board[(col << 3) + (row + 1)] == tile) {
         count = addTile(row + 1, col, count, mark);
      }
      if (row > 0 && board[(col << 3) + (row - 1)] == tile) {
         count = addTile(row - 1, col, count, mark);
      }
      // Odd and even col values take their two extra diagonal neighbours from opposite sides of
      // row, giving six neighbours in total on the staggered grid.
      if (col % 2 == 1) {
         if (col > 0 && row > 0 && board[((col - 1) << 3) + (row - 1)] == tile) {
            count = addTile(row - 1, col - 1, count, mark);
         }
         if (col < 17 && row > 0 && board[((col + 1) << 3) + (row - 1)] == tile) {
            count = addTile(row - 1, col + 1, count, mark);
         }
      } else {
         if (col > 0 && row < 7 && board[((col - 1) << 3) + (row + 1)] == tile) {
            count = addTile(row + 1, col - 1, count, mark);
         }
         if (col < 17 && row < 7 && board[((col + 1) << 3) + (row + 1)] == tile) {
            count = addTile(row + 1, col + 1, count, mark);
         }
      }
      return count;
   }

   /**
    * Zero, values outside minRowDrop..maxRowDrop and any value listed in blockedTiles never join a
    * group.
    */
   private static final boolean canUseTile(int tile) {
      if (tile == 0) return false;
      if (tile < minRowDrop) return false;
      if (tile > maxRowDrop) return false;
      int i = 0;
      while (i < blockedTiles.length) {
         if (blockedTiles[i] == tile) return false;
         ++i;
      }
      return true;
   }

   /**
    * Only values 2..9 have a counter; they map to columnHeights and cellVisited slots 0..7, and
    * other values are ignored.
    */
   private static final void awardSpecial(int tile, int amount) {
      if (tile >= 2 && tile <= 9) {
         columnHeights[tile - 2] -= amount;
         pieceTotal -= amount;
         // Once a type's count falls to zero it is marked exhausted, so randomTile stops choosing
         // it.
         if (columnHeights[tile - 2] <= 0) {
            cellVisited[tile - 2] = true;
            boolean dropAllowed = bonus == bossInterval || pieceTotal > 0;
            if (dropAllowed) {
               // an exhausted tile type is replaced in the preview piece
               if (cameraB.row0 == tile) {
                  cameraB.row0 = randomTile();
               }
               if (cameraB.row1 == tile) {
                  cameraB.row1 = randomTile();
               }
               if (cameraB.row2 == tile) {
                  cameraB.row2 = randomTile();
               }
            }
            int index = tile - 2;
            // achievementFlags makes the bonus one-time per type. bonusTimer is raised first, so
            // with bestValue 2 the first award is 250*2 + 1*50*2 = 600.
            if (!achievementFlags[index]) {
               ++bonusTimer;
               achievementFlags[index] = true;
               score += 250 * bestValue + bonusTimer * 50 * bestValue;
               addPopup(labels[51], 16711680, 73, 139, 250, 16776960);
               GameScreen.playSoundEffect(1, 1);
            }
         }
      }
   }

   /**
    * The loop draws again only while the value is an exhausted type in 2..9; a draw above 9 is
    * returned as it is. If every type that can be drawn is exhausted and maxPiece is 9 or less,
    * the loop never ends.
    */
   private static final int randomTile() {
      int tile;
      while ((tile = minPiece + randomPositive() % (maxPiece - minPiece + 1)) <= 9) {
         if (!cellVisited[tile - 2]) return tile;
      }
      return tile;
   }

   private static final void initPieces(boolean spawn) {
      player = new Piece();
      player.tickCreated = 0;
      player.col = 0;
      player.row = 0;
      player.wide = true;
      player.row0 = 0;
      player.row1 = 0;
      player.row2 = 0;
      player.pivotOffset = 0;
      cameraB = new Piece();
      cameraB.tickCreated = 0;
      cameraB.col = 0;
      cameraB.row = 0;
      cameraB.wide = true;
      cameraB.row0 = 0;
      cameraB.row1 = 0;
      cameraB.row2 = 0;
      if (spawn) {
         spawnPiece();
      }
      // The drag origin is zeroed on both sides of resetInput, so the call cannot leave a stale
      // origin behind.
      inputLocked = false;
      dragStartX = (dragStartY = 0);
      resetInput();
      dragStartX = (dragStartY = 0);
   }

   private static final void settlePiece(boolean spawnNext) {
      dropRequested = true;
      // Play continues only while pieces of ordinary types remain on the board, or while bonus
      // equals bossInterval; otherwise the game ends here before anything else is checked.
      boolean dropAllowed = bonus == bossInterval || pieceTotal > 0;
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
      inputLocked = false;
      dragStartX = (dragStartY = 0);
      resetInput();
      // The new piece's three cells are added to the per-type counts that awardSpecial later
      // decrements; special values above 9 are not counted.
      if (spawnNext) {
         spawnPiece();
         if (player.row0 >= 2 && player.row0 <= 9) {
            int tile = player.row0;
            columnHeights[tile - 2]++;
            ++pieceTotal;
         }
         if (player.row1 >= 2 && player.row1 <= 9) {
            int tile = player.row1;
            columnHeights[tile - 2]++;
            ++pieceTotal;
         }
         if (player.row2 >= 2 && player.row2 <= 9) {
            int tile = player.row2;
            columnHeights[tile - 2]++;
            ++pieceTotal;
         }
      }
      gameMode = 0;
   }

   /**
    * The piece uses half-column positions. Shifting a value right by one gives the board column,
    * and the result depends on row parity and whether the piece lies wide.
    */
   private static final boolean isBlockedBelow() {
      int nearFrom = 0;
      int nearTo = 0;
      int farFrom = 0;
      int farTo = 0;
      if (player.row == 16) return true;
      if (player.row % 2 == 1) {
         if (player.wide) {
            farFrom = player.col - 2 >> 1;
            farTo = player.col + 1 >> 1;
            nearFrom = player.col - 2 >> 1;
            nearTo = player.col - 1 >> 1;
         } else {
            farFrom = player.col - 1 >> 1;
            farTo = player.col >> 1;
            nearFrom = player.col - 3 >> 1;
            nearTo = player.col >> 1;
         }
         // -64 is kept as a marker that skips the row check below; any other negative start is
         // clamped to column 0.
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
         // The limits differ by parity, 7 or 6, because alternate rows hold one fewer usable
         // column (see cellAt).
         if (farTo > 7) {
            farTo = 7;
         }
         if (nearTo > 6) {
            nearTo = 6;
         }
      } else {
         if (player.wide) {
            farFrom = player.col - 3 >> 1;
            farTo = player.col >> 1;
            nearFrom = player.col - 1 >> 1;
            nearTo = player.col >> 1;
         } else {
            farFrom = player.col - 2 >> 1;
            farTo = player.col - 1 >> 1;
            nearFrom = player.col - 2 >> 1;
            nearTo = player.col + 1 >> 1;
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
      if (player.row + 2 >= 2) {
         if (farFrom != -64) {
            if (farTo != -64) {
               int i = farFrom;
               while (i <= farTo) {
                  if (board[(player.row + 2 << 3) + i] != 0) {
                     return true;
                  }
                  ++i;
               }
            }
         }
      }
      if (player.row + 1 >= 2) {
         if (nearFrom != -64) {
            if (nearTo != -64) {
               int i = nearFrom;
               while (i <= nearTo) {
                  if (board[(player.row + 1 << 3) + i] != 0) {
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

   /**
    * The preview piece becomes the active one at col 8 on the top row, and a fresh preview is
    * drawn, so the preview always runs one piece ahead.
    */
   private static final void spawnPiece() {
      player.tickCreated = elapsedTime2;
      player.col = 8;
      player.row = 0;
      player.wide = cameraB.wide;
      player.row0 = cameraB.row0;
      player.row1 = cameraB.row1;
      player.row2 = cameraB.row2;
      player.pivotOffset = 0;
      cameraB.wide = true;
      cameraB.row0 = randomTile();
      cameraB.row1 = randomTile();
      cameraB.row2 = randomTile();
      // Each chance is a percentage: a draw in 1..100 at or below the value replaces one of the
      // three cells chosen at random. Value 10 is applied after 11, so it wins if both land on the
      // same cell.
      if (chanceSpecialA > 0 && 1 + randomPositive() % 100 <= chanceSpecialA) {
         int part = 1 + randomPositive() % 3;
         if (part == 1) {
            cameraB.row0 = 11;
         } else if (part == 2) {
            cameraB.row1 = 11;
         } else if (part == 3) {
            cameraB.row2 = 11;
         }
      }
      if (chanceSpecialB > 0 && 1 + randomPositive() % 100 <= chanceSpecialB) {
         int part = 1 + randomPositive() % 3;
         if (part == 1) {
            cameraB.row0 = 10;
         } else if (part == 2) {
            cameraB.row1 = 10;
         } else if (part == 3) {
            cameraB.row2 = 10;
         }
      }
      // gameSpeed goes up by 3 each spawn until it reaches colCount; then one cell becomes 12 and
      // the counter resets to 0. With colCount 9 that happens every fourth spawn.
      if (colCount != 0) {
         if (gameSpeed >= colCount) {
            int part = 1 + randomPositive() % 3;
            if (part == 1) {
               cameraB.row0 = 12;
            } else if (part == 2) {
               cameraB.row1 = 12;
            } else if (part == 3) {
               cameraB.row2 = 12;
            }
            gameSpeed = 0;
         } else {
            gameSpeed += 3;
         }
      }
      comboCount2 = 0;
   }

   private static final boolean canRotate() {
      int from;
      int aligned = 0;
      int oddRow = 0;
      if (player.row % 2 == 1) {
         oddRow = 1;
         if (player.col % 2 == 0) {
            aligned = 1;
         }
      } else if (player.col % 2 == 1) {
         aligned = 1;
      }
      // Turning from an unaligned half-column needs no board check. An aligned wide piece checks
      // its own row, and an upright piece checks the row below.
      if (player.wide) {
         if (aligned == 0) return true;
         from = max(0, player.col - 3 >> 1);
         int to = min(6 + oddRow, player.col + 1 >> 1);
         int i = from;
         while (i <= to) {
            if (board[(player.row << 3) + i] != 0) {
               return false;
            }
            ++i;
         }
         return true;
      }
      if (aligned == 0) return true;
      from = max(0, player.col - 3 >> 1);
      int to = min(7 - oddRow, player.col + 1 >> 1);
      int i = from;
      while (i <= to) {
         if (board[(player.row + 1 << 3) + i] != 0) {
            return false;
         }
         ++i;
      }
      return true;
   }

   /**
    * The first offset and limit check player.row, the second check row+1. Each half-column sum is
    * halved and clamped to 0..max before lookup; 999 means no upper clamp.
    */
   private static final boolean isFreeCell(int leftOff, int rightOff, int leftMax, int rightMax) {
      int column = 0;
      if (player.row >= 0) {
         column = player.col + leftOff >> 1;
         if (column < 0) {
            column = 0;
         } else if (column > leftMax) {
            column = leftMax;
         }
         if (board[(player.row << 3) + column] != 0) {
            return false;
         }
      }
      column = player.col + rightOff >> 1;
      if (column < 0) {
         column = 0;
      } else if (column > rightMax) {
         column = rightMax;
      }
      if (board[(player.row + 1 << 3) + column] != 0) {
         return false;
      }
      return true;
   }

   private static final boolean canMoveLeft() {
      // Half-columns run from 2 to 14, so a piece at 2 cannot go further left and one at 14 cannot
      // go further right.
      if (player.col - 1 < 2) {
         return false;
      }
      if (player.row + 1 >= 0) {
         if (player.wide) {
            if (player.row % 2 != 1) return isFreeCell(-3, -3, 999, 999);
            return isFreeCell(-2, -4, 999, 999);
         }
         if (player.row % 2 != 1) return isFreeCell(-4, -2, 999, 999);
         return isFreeCell(-3, -3, 999, 999);
      }
      return true;
   }

   private static final boolean canMoveRight() {
      if (player.col + 1 > 14) {
         return false;
      }
      if (player.row + 1 >= 0) {
         if (player.wide) {
            if (player.row % 2 != 1) return isFreeCell(0, 2, 6, 7);
            return isFreeCell(1, 1, 7, 6);
         }
         if (player.row % 2 != 1) return isFreeCell(1, 1, 6, 7);
         return isFreeCell(2, 0, 7, 6);
      }
      return true;
   }

   private static final void saveGame() {
      try {
         saveBuffer = new ByteArrayOutputStream();
         saveWriter = new DataOutputStream(saveBuffer);
         saveWriter.writeInt(bestValue);
         saveWriter.writeInt(gameMode);
         saveWriter.writeInt(bonus);
         saveWriter.writeInt(fallInterval);
         saveWriter.writeBoolean(hasExtraBonus);
         saveWriter.writeInt(gameSpeed);
         // Times are stored as offsets from elapsedTime2 so that a clock reset on load can be
         // rebased. This value works out to player.tickCreated - levelStartTime.
         saveWriter.writeInt(elapsedTime2 - levelStartTime - (elapsedTime2 - player.tickCreated));
         saveWriter.writeBoolean(hasUndo);
         saveWriter.writeInt(elapsedTime2 - savedTimeF);
         saveWriter.writeInt(elapsedTime2 - loseStartTime);
         saveWriter.writeBoolean(gameOver);
         saveWriter.writeInt(bossInterval);
         saveWriter.writeInt(score);
         int cell = 0;
         // All 144 cells (18 columns of 8) are written one byte each, so cell values must stay
         // within -128..127.
         while (cell < 144) {
            saveWriter.writeByte((byte) board[cell]);
            ++cell;
         }
         saveWriter.writeBoolean(player.wide);
         saveWriter.writeInt(player.row0);
         saveWriter.writeInt(player.row1);
         saveWriter.writeInt(player.row2);
         saveWriter.writeInt(player.pivotOffset);
         saveWriter.writeInt(cameraB.col);
         saveWriter.writeInt(cameraB.row);
         saveWriter.writeBoolean(cameraB.wide);
         saveWriter.writeInt(cameraB.row0);
         saveWriter.writeInt(cameraB.row1);
         saveWriter.writeInt(cameraB.row2);
         int type = 0;
         while (type < 8) {
            saveWriter.writeBoolean(cellVisited[type]);
            saveWriter.writeInt(columnHeights[type]);
            ++type;
         }
         saveWriter.writeInt(pieceTotal);
         saveWriter.writeInt(elapsedTime2 - blinkStart);
         // Load must read the fields in exactly this order. Any exception drops the save silently,
         // and the record and menu flag are left unchanged.
         byte[] data = saveBuffer.toByteArray();
         saveBuffer = null;
         saveWriter = null;
         GameScreen.writeRecord("mrg_pup_sd", data);
         flagBits[183] = 0;
         GameScreen.selectMenu(true);
         return;
      } catch (Exception ignored) {
         return;
      }
   }

   private static final void selectMenu(boolean enabled) {
      if (enabled)
         GameScreen.setRecord(1, 3, 1);
      else
         GameScreen.setRecord(1, 3, 0);
   }

   // returns 14 for cells outside the board
   private static final int cellAt(int col, int row) {
      // Even rows have one fewer column: valid col is 0..6 for even rows and 0..7 for odd rows.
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

   /**
    * The result depends on dir (0, 1, 2, 3, 4, 6) and on whether col and row have opposite parity.
    * Any other dir gives -1, which must not be used as an index.
    */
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

   /**
    * Directions 0, 1 and 2 point one row down. When the two neighbour columns coincide, the cell
    * is set straight to 15. Otherwise the two sides toggle: 16 and 17 combine into 15.
    */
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
}
