/*
 * Drives the game's menus through the emulator: each test starts a fresh MIDlet through Emulator,
 * sends keys and taps, and checks the screen's static state read by reflection, such as the
 * visible item list, the menu stack and the stored options record. Item and menu numbers are those
 * of the item and menu tables in the index data, for example item 1 new game, 2 options, 4 help, 5
 * exit and 15 the link.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Menus, options, help texts, the link item, exit and interruptions. */
public class MenuTest
{
  Emulator e;

  @After
  public void stop() throws Exception
  {
    // Emulator.stop destroys the MIDlet only while its game thread still exists, so a test that
    // already ended it through exit or the link item is left as it is.
    if (e != null) {
      e.stop();
    }
  }

  int[] visible()
  {
    // Only the first itemCount entries are the rows of the open menu; trimming the copy lets
    // assertArrayEquals compare exactly those rows.
    int[] items = new int[e.i("itemCount")];
    System.arraycopy((int[]) e.get("visibleItems"), 0, items, 0, items.length);
    return items;
  }

  int selected()
  {
    return visible()[e.i("selectedIndex")];
  }

  @Test
  public void keysMoveWrapSkipGreyedItemsAndOpenAndCloseSubmenus() throws Exception
  {
    e = Emulator.toMainMenu(false);
    // continue (0) while no save exists and the link (15) without its property stay hidden
    assertArrayEquals(new int[] {1, 2, 4, 6, 3, 5}, visible());
    assertEquals(1, selected());
    // The cursor starts on the first visible item, and UP from the first row wraps to the last
    // one, Exit.
    e.key(UP);
    assertEquals(5, selected());
    e.key(DOWN);
    assertEquals(1, selected());
    ((short[]) e.get("menuData"))[181 + 2 * 4 + 2] = 1;
    // Item 2's state short was just set to 1 (menu data 181 + 4 * item + 2), which greys out
    // Options, so DOWN skips it from New game straight to Help; the state is restored right after.
    e.key(DOWN);
    assertEquals(4, selected());
    ((short[]) e.get("menuData"))[181 + 2 * 4 + 2] = 0;
    // UP goes back to Options and FIRE opens menu 1; the right soft key then backs out with the
    // cursor kept on the item that opened the submenu.
    e.key(UP);
    e.key(FIRE);
    assertEquals(1, e.menu());
    e.key(RIGHT_SOFT);
    assertEquals(0, e.menu());
    assertEquals(2, selected());
  }

  @Test
  public void touchSelectsRowsAndActsAsTheSoftKeys() throws Exception
  {
    e = Emulator.toMainMenu(false);
    // Rows are getFontHeight(512) high, and the list starts 22 pixels plus one getFontHeight(1)
    // below the top, so the tap hits the vertical centre of row 2.
    int rowHeight = (Integer) e.call("getFontHeight", 512);
    int top = 22 + (Integer) e.call("getFontHeight", 1);
    // row 2 is Help
    e.tap(120, top + 2 * rowHeight + rowHeight / 2);
    e.waitFor("the help text", () -> e.menu() == 4);
    assertEquals(1, e.i("menuType"));
    // the right soft-key area is back
    e.tap(230, 295);
    e.waitFor("the main menu", () -> e.i("menuDepth") == 0);
    assertEquals(4, selected());
    // the left soft-key area selects
    e.tap(10, 295);
    e.waitFor("the help text", () -> e.menu() == 4);
  }

  @Test
  public void soundToggleAndVolumeBarActAtOnceAndAreSaved() throws Exception
  {
    e = Emulator.toMainMenu(true);
    e.activate(2);
    // FIRE on the sound toggle acts at once: it stops the music and writes the options record,
    // without leaving the menu.
    assertArrayEquals(new int[] {17, 8, 7}, visible());
    e.key(FIRE);
    e.waitFor("the music to stop", () -> e.i("current_sound") == -1);
    assertEquals(0, ((byte[]) e.get("options"))[0]);
    assertEquals(0, ((byte[]) e.call("readRecord", "ropt"))[0]);
    e.key(FIRE);
    e.waitFor("the music", () -> e.i("current_sound") == 0);
    e.key(DOWN);
    assertEquals(8, selected());
    // RIGHT on the volume bar raises options[1] from 48 to 56; two more steps reach 0, which also
    // stops the music, and LEFT from 0 wraps round to 64.
    e.key(RIGHT);
    assertEquals(56, ((byte[]) e.get("options"))[1]);
    e.key(RIGHT);
    e.key(RIGHT);
    assertEquals(0, ((byte[]) e.get("options"))[1]);
    assertEquals(-1, e.i("current_sound"));
    e.key(LEFT);
    assertEquals(64, ((byte[]) e.get("options"))[1]);
    // FIRE on the bar mutes it to 0 and a second FIRE brings back 64; the record then holds 64
    // with sound on.
    e.key(FIRE);
    assertEquals(0, ((byte[]) e.get("options"))[1]);
    e.key(FIRE);
    byte[] saved = (byte[]) e.call("readRecord", "ropt");
    assertEquals(64, saved[1]);
    assertEquals(1, saved[0]);
  }

  @Test
  public void helpTextScrollsByKeysDragAndArrowsWithinItsLimits() throws Exception
  {
    e = Emulator.toMainMenu(false);
    e.activate(4);
    assertEquals(4, e.menu());
    // maxScroll counts rows; keys move the text one row at a time and stop at 0 and at maxScroll.
    int max = e.i("maxScroll");
    assertTrue("the help text is longer than one page", max > 0);
    e.key(UP);
    assertEquals(0, e.i("textScroll"));
    e.key(DOWN);
    assertEquals(1, e.i("textScroll"));
    for (int i = 0; i <= max; i++) {
      e.key(DOWN);
    }
    assertEquals(max, e.i("textScroll"));
    int rowHeight = (Integer) e.call("getFontHeight", 512);
    e.display().pointerPressed(120, 100);
    e.frames(2);
    // Dragging down by two rows scrolls the text back by two rows, as the content follows the
    // finger.
    e.display().pointerDragged(120, 100 + 2 * rowHeight);
    e.frames(3);
    e.display().pointerReleased(120, 100 + 2 * rowHeight);
    e.frames(3);
    assertEquals(max - 2, e.i("textScroll"));
    // the lower half of the centre of the soft-key bar scrolls down
    e.tap(120, 296);
    assertEquals(max - 1, e.i("textScroll"));
  }

  @Test
  public void linkItemOpensTheUrlAndClosesTheGame() throws Exception
  {
    // The JAD carries the link property, so item 15 appears just before Exit.
    File jad = File.createTempFile("game", ".jad");
    FileWriter w = new FileWriter(jad);
    w.write("MIDlet-1: Game, , game.GameMidlet\nMIDlet-Name: Game\nX-Mrg-GMG-URL: http://localhost/more\n");
    w.close();
    final String[] shown = new String[1];
    // The listener keeps the text of the last message the emulator reports; the link request is
    // expected to arrive this way once the game thread has ended.
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable thrown)
      {
        shown[0] = text;
      }
    });
    e = Emulator.toMainMenu(false, "--propertiesjad", jad.getPath());
    assertArrayEquals(new int[] {1, 2, 4, 6, 3, 15, 5}, visible());
    e.activate(15);
    e.waitFor("the end of the game thread", () -> e.get("gameThread") == null);
    e.waitFor("the URL request", () -> shown[0] != null);
    assertTrue(shown[0], shown[0].endsWith("http://localhost/more"));
  }

  @Test
  public void exitAsksFirstAndYesEndsTheMidletSavingTheOptions() throws Exception
  {
    e = Emulator.toMainMenu(true);
    // On the main menu the right soft key asks to confirm Exit (item 5) instead of leaving; a
    // second press answers no.
    e.key(RIGHT_SOFT);
    assertTrue(e.is("confirmShown"));
    assertEquals(5, e.i("confirmItem"));
    e.key(RIGHT_SOFT);
    assertFalse(e.is("confirmShown"));
    assertEquals(0, e.menu());
    e.activate(5);
    assertTrue(e.is("confirmShown"));
    // The left soft key answers yes: the game thread ends, the sound stops and the options record
    // is written with the untouched volume 48.
    e.key(LEFT_SOFT);
    e.waitFor("the end of the game thread", () -> e.get("gameThread") == null);
    assertEquals(-1, e.i("current_sound"));
    assertEquals(48, ((byte[]) e.call("readRecord", "ropt"))[1]);
  }

  @Test
  public void pausingTheMidletPausesTheGameAndStartingItResumesTheLoopInTheInGameMenu() throws Exception
  {
    e = Emulator.playing();
    // pauseApp calls the screen's hideNotify, which stops the game, opens the pause menu (2) and
    // silences the sound; the unchanged tick count over 500 ms shows that the loop idles.
    MIDletBridge.getMIDletAccess(e.midlet).pauseApp();
    assertTrue(e.is("gameStopped"));
    assertFalse(e.is("playing"));
    assertEquals(2, e.menu());
    assertEquals(-1, e.i("current_sound"));
    int tick = e.i("tickCount");
    Thread.sleep(500);
    assertEquals(tick, e.i("tickCount"));
    // startApp on an existing screen calls showNotify, which lets the loop run again but keeps the
    // pause menu, whose first item, Resume, returns to play.
    MIDletBridge.getMIDletAccess(e.midlet).startApp();
    e.frames(2);
    Thread.sleep(300);
    assertFalse(e.is("gameStopped"));
    assertEquals(2, e.menu());
    e.key(FIRE);
    e.waitFor("play", () -> e.is("playing"));
  }
}
