package game;

// A cell that moves on the board: half-column, row, cell value and move code.
final class FallingGem
{
  int x;
  int row;
  int value;
  /**
   * Move codes as PlayTest checks them: 2 down, 1 down-left, 0 down-right, 3 left, 4 right.
   */
  int moveCode;
}
