package game;

// The falling piece and the preview piece: three cells on the staggered board.
final class Piece
{
  /**
   * Fall clock start in play time; a value far ahead keeps the piece hanging in place.
   */
  int tickCreated;
  /**
   * A half-column, like FallingGem.x; moves stop at 2 on the left and 14 on the right.
   */
  int col;
  int row;
  boolean wide;
  int leftTile;
  int rightTile;
  int tipTile;
  int fallProgress;
}
