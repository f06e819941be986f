package game;

// A floating text popup of the game screen.
final class Effect
{
  /**
   * Tests read popups by this field name through reflection, so renaming it breaks PlayTest.
   */
  String text;
  boolean finished;
  int color;
  int x;
  int y;
  int startTime;
  int startY;
  int blinkPeriod;
  int outlineColor;
}
