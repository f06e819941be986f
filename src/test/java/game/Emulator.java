package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless host, sends it key and pointer events through the
 * display access and reads the game's state. Each start loads the game's classes afresh.
 */
final class Emulator
{
  /**
   * These are the MIDP key codes the headless host sends for these keys.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  final MIDlet midlet;
  final Class screen;

  private Emulator(MIDlet midlet) throws Exception
  {
    this.midlet = midlet;
    // The class is loaded through the MIDlet's loader; the test's own copy of GameScreen would
    // have separate static fields.
    screen = midlet.getClass().getClassLoader().loadClass("game.GameScreen");
  }

  static Emulator start(String... args) throws Exception
  {
    // Two slots for "--rms memory", so each run starts without saved records, and the last slot
    // for the MIDlet class.
    String[] all = new String[args.length + 3];
    all[0] = "--rms";
    all[1] = "memory";
    System.arraycopy(args, 0, all, 2, args.length);
    all[all.length - 1] = "game.GameMidlet";
    return startWith(all);
  }

  static Emulator startWith(String[] args) throws Exception
  {
    Headless.main(args);
    Emulator e = new Emulator(MIDletBridge.getCurrentMIDlet());
    // The screen's showNotify comes from the event thread, sometimes only after the question is up; a late one
    // on the start screen would inject a select key, so keys are sent only once the screen is shown.
    e.waitFor("the sound question", () -> e.is("confirmShown") && e.i("confirmItem") == 9
        && ((javax.microedition.lcdui.Displayable) e.get("instance")).isShown());
    return e;
  }

  /** Answers the sound question and skips the splash pages. */
  static Emulator toMainMenu(boolean sound, String... args) throws Exception
  {
    Emulator e = start(args);
    e.key(sound ? LEFT_SOFT : RIGHT_SOFT);
    e.waitFor("the splash", () -> e.is("startScreenReady"));
    e.key(FIRE);
    e.waitFor("the main menu", () -> !e.is("startScreen") && e.i("menuDepth") == 0 && e.i("menuType") == 0);
    return e;
  }

  /** From the main menu: new game at level 1, past the intro, into play. */
  static Emulator playing() throws Exception
  {
    Emulator e = toMainMenu(true);
    e.activate(1);
    e.waitFor("the level picker", () -> e.menu() == 10);
    e.key(FIRE);
    e.waitFor("the level intro", () -> e.is("playing") && e.i("gameMode") == 8 && e.get("currentPiece") != null);
    e.key(FIRE);
    e.waitFor("play", () -> e.i("gameMode") == 0);
    return e;
  }

  void stop() throws Exception
  {
    // A game that has already exited has no thread, so it is not destroyed a second time.
    if (get("gameThread") != null) {
      MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }
  }

  DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  void key(int code) throws Exception
  {
    display().keyPressed(code);
    display().keyReleased(code);
    // Waiting a few passes lets the loop handle the key before the test checks state.
    frames(3);
  }

  void tap(int x, int y) throws Exception
  {
    display().pointerPressed(x, y);
    // Passes between press and release let the loop see the press on its own.
    frames(2);
    display().pointerReleased(x, y);
    frames(3);
  }

  /** Waits until the game loop has run at least n more passes. */
  void frames(int n) throws Exception
  {
    int start = i("tickCount");
    // Ends early when the loop is held or gone; tickCount would never move then.
    waitFor(n + " frames", () -> i("tickCount") - start >= n || is("gameStopped") || get("gameThread") == null);
  }

  /** Moves the main-menu cursor to the item and selects it. */
  void activate(int item) throws Exception
  {
    int[] visible = (int[]) get("visibleItems");
    // Bounded by itemCount, so an item that is not in the menu fails instead of wrapping forever.
    for (int i = 0; i < i("itemCount") && visible[i("selectedIndex")] != item; i++) {
      key(DOWN);
    }
    if (visible[i("selectedIndex")] != item) {
      throw new AssertionError("item " + item + " is not in the menu");
    }
    key(FIRE);
  }

  int menu()
  {
    return ((int[]) get("menuStack"))[i("menuDepth")];
  }

  /** Holds the game loop, so that the test can call the game's own routines on a still state. */
  void hold() throws Exception
  {
    set("gameStopped", true);
    // The flag does not interrupt a pass already under way; the pause gives it time to end.
    Thread.sleep(300);
  }

  interface Condition
  {
    boolean holds() throws Exception;
  }

  void waitFor(String what, Condition c) throws Exception
  {
    // Polls every 5 ms for up to 15 s.
    long end = System.currentTimeMillis() + 15000;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(5);
    }
  }

  Object get(String name)
  {
    try {
      Field f = screen.getDeclaredField(name);
      f.setAccessible(true);
      // The game's fields are static, hence the null receiver.
      return f.get(null);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  void set(String name, Object value)
  {
    try {
      Field f = screen.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, value);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  int i(String name)
  {
    return ((Number) get(name)).intValue();
  }

  boolean is(String name)
  {
    return ((Boolean) get(name)).booleanValue();
  }

  Object call(String name, Object... args) throws Exception
  {
    for (Method m : screen.getDeclaredMethods()) {
      // Matches by name and argument count only, taking the first method found.
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
        m.setAccessible(true);
        try {
          return m.invoke(get("instance"), args);
        } catch (java.lang.reflect.InvocationTargetException ex) {
          // The game's own exception is rethrown so tests see it unwrapped.
          throw (Exception) ex.getCause();
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** Reads a field of a game object (Piece, Cell, FallingGem, Effect). */
  static Object member(Object o, String name) throws Exception
  {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static void setMember(Object o, String name, Object value) throws Exception
  {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(o, value);
  }
}
