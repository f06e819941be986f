package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
  private GameScreen screen;

  protected void startApp()
  {
    // The screen and its thread are made once; a later start only shows the screen again.
    if (screen == null) {
      screen = new GameScreen(this);
      Display.getDisplay(this).setCurrent(screen);
      GameScreen.gameThread.start();
    } else {
      Display.getDisplay(this).setCurrent(screen);
    }
  }

  protected void pauseApp()
  {
    // hideNotify of the screen already stops the sound and pauses a running game.
  }

  protected void destroyApp(boolean unconditional)
  {
    GameScreen.destroy();
    notifyDestroyed();
  }
}
