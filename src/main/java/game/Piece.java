package game;

// The falling piece and the preview piece: three cells on the staggered board.
final class Piece
{
  int tickCreated;
  int col;
  int row;
  boolean wide;
  int row0;
  int row1;
  int row2;
  int fallProgress;
}
