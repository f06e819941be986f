package game;

// A slot of the group found by the flood fill: a board row and column, -1 when empty.
final class Cell
{
  int row;
  int col;
}
