/*
 * Each test launches the game through the emulator, answers the sound question with one soft key,
 * then polls named state until the splash or main menu is reached, checking the option bytes and
 * current_sound along the way; the shared field lets the @After method stop whichever emulator
 * ran.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Start-up: loading, the sound question, the splash pages and the main menu. */
public class StartupTest
{
  Emulator e;

  @After
  public void stop() throws Exception
  {
    e.stop();
  }

  @Test
  public void yesRestoresTheVolumeStartsTheMusicAndTheTimeoutOpensTheMainMenu() throws Exception
  {
    e = Emulator.start();
    assertTrue(e.is("loadingScreen"));
    // The first option byte is still 0 before the question is answered.
    assertEquals(0, ((byte[]) e.get("options"))[0]);
    e.key(LEFT_SOFT);
    e.waitFor("the menu music", () -> e.i("current_sound") == 0);
    byte[] options = (byte[]) e.get("options");
    assertEquals(1, options[0]);
    assertEquals(48, options[1]);
    assertTrue(e.is("startScreen"));
    // no key: the splash injects select after its two pages
    e.waitFor("the main menu", () -> !e.is("startScreen") && e.i("menuDepth") == 0);
    assertEquals(0, e.menu());
    assertEquals(0, e.i("current_sound"));
  }

  @Test
  public void noLeavesTheSoundOffAndAKeyLeavesTheSplash() throws Exception
  {
    e = Emulator.start();
    e.key(RIGHT_SOFT);
    e.waitFor("the splash", () -> e.is("startScreenReady"));
    assertEquals(0, ((byte[]) e.get("options"))[0]);
    // Choosing no leaves current_sound at -1, and it stays -1 through the main menu.
    assertEquals(-1, e.i("current_sound"));
    e.key(FIRE);
    e.waitFor("the main menu", () -> !e.is("startScreen") && e.i("menuDepth") == 0);
    assertEquals(-1, e.i("current_sound"));
  }
}
