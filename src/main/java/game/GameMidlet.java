package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Started by class name, both from the descriptor and from the tests.
 */
public final class GameMidlet extends MIDlet
{
  private GameScreen screen;

  protected void startApp()
  {
    // The screen and its thread are made once; a later start lets the paused loop run again, as showNotify
    // does, without setting the screen that is already current (the host would then hide it again).
    if (screen == null) {
      screen = new GameScreen(this);
      Display.getDisplay(this).setCurrent(screen);
      GameScreen.gameThread.start();
    } else {
      screen.showNotify();
    }
  }

  protected void pauseApp()
  {
    // The host pauses without calling hideNotify of the screen: stop the sound, open the in-game menu, idle the loop.
    screen.hideNotify();
  }

  /**
   * The screen is cleaned up before notifyDestroyed, after which the host treats the MIDlet as
   * ended.
   */
  protected void destroyApp(boolean unconditional)
  {
    GameScreen.destroy();
    notifyDestroyed();
  }
}
