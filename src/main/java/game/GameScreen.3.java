package game;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] colorTable;
   private static int dataPosition;
   private static int dataLength;
   private static byte[] plteChunk = "PLTE".getBytes();
   private static byte[] iendChunk = "IEND".getBytes();
   private static byte[] idatChunk = "IDAT".getBytes();
   private static boolean chunkFound = false;
   private static byte[] readBuffer = new byte[4096];
   private static byte[] imageBuffer = new byte[15967];
   private static int imageBufferLength;
   private static boolean imageReady;
   private static int imageLength;
   private static byte[] workBuffer = new byte[15967];
   private static Image[] images = new Image[68];
   private static int[] imageInfo = new int[68];
   private static boolean[] imageLoaded;
   private static int imageCount;
   private static byte[][] resourceData;
   private static PlayerListener playerListener = new SoundListener();
   private static Player player;
   private static boolean soundPlaying = false;
   private static Font textFont = Font.getFont(64, 1, 16);
   private static Font titleFont = Font.getFont(64, 1, 16);
   private static int drawColor;
   private static int lastClipX = -1;
   private static int lastClipY = -1;
   private static int clipX = 0;
   private static int clipY = 0;
   private static int clipWidth = 240;
   private static int clipHeight = 298;
   private static int frameCounter;
   private static boolean selectionChanged;
   private static int selectionTime;
   private static int frameTime;
   private static int frameDelta;
   private static int startTime;
   private static byte[] options;
   private static byte[] header;
   private static short[] menuData;
   private static int[] resourceTable;
   private static boolean initialized;
   private static boolean setupComplete;
   private static byte savedOption;
   private static boolean busy;
   private static int dragY;
   private static int pressX;
   private static int pressY;
   private static boolean pointerActive;
   private static DataInputStream input;
   private static String[] texts = new String[65];
   private static boolean dragging;
   private static int dragDistance;
   private static boolean repaintPending;
   private static boolean painted;
   private static boolean gameStarted;
   private static boolean playing;
   private static boolean waitingForPaint;
   public static boolean gameStopped;
   private static boolean repaintRequested;
   private static boolean fullRepaint;
   private static GameMidlet midlet;
   public static Thread gameThread;
   private static GameScreen instance;
   private static int lastWakeTime;
   private static Object sleepLock = new Object();
   private static boolean idle;
   private static boolean leaveMenu;
   private static boolean startScreen;
   private static boolean confirmShown;
   private static boolean startScreenReady;
   private static boolean menuPrepared;
   private static int confirmItem;
   private static String confirmText;
   private static int[] menuStack = new int[5];
   private static int[] selectionStack = new int[5];
   private static int[] visibleItems = new int[9];
   private static int menuDepth;
   private static int selectedIndex;
   private static int itemCount;
   private static int menuType;
   private static int menuParam;
   private static int scrollOffset;
   private static int pendingMenu;
   private static int resumeMenu;
   private static int textScroll;
   private static int visibleRows;
   private static int confirmSelection;
   private static int dragStartScroll;
   private static int currentTrack;
   private static int confirmOptionCount;
   private static int maxScroll;
   private static int listPosition;
   private static int messageStyle;
   private static int messageWidth;
   private static int messageHeight;
   private static String messageText;
   private static boolean redrawOnly;
   private static boolean commandIssued;
   private static int selectorHeight;
   private static int titleHeight;
   private static int arrowWidth;
   private static int selectorTop;
   private static int selectorWidth;
   private static int selectorLeft;
   private static int selectorRight;
   private static int textResourceId;
   private static String inputText;
   private static int startFrame;
   private static int startStep;
   private static boolean firstView;
   private static int pageScroll;
   private static int selectedLevel;
   private static boolean startNewGame;
   private static boolean continueGame;
   private static int maxCharWidth;
   private static int maxNameLength;
   private static int nameLength;

   /**
    * Blocks the game thread until a paint has finished after a repaint request. The next frame is
    * then marked for a full repaint. It does nothing if a paint is already pending.
    */
   private static void waitForPause() {
      if (!painted) {
         return;
      }
      repaintRequested = false;
      waitingForPaint = true;
      instance.requestRepaint();
      do {
         try {
            Thread.sleep(10L);
         } catch (Exception e) {
         }
      } while (!painted);
      waitingForPaint = false;
      fullRepaint = true;
   }

   /**
    * platformRequest returning true means the MIDlet has to exit before the request can be carried
    * out, so the app is closed. Any exception is reported as false.
    */
   private static boolean openUrl(String url) {
      try {
         if (midlet.platformRequest(url)) {
            exitApp();
         }
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public final void run() {
      initialized = false;
      currentTrack = -1;
      painted = true;
      try {
         // Resource "i" holds a 9-byte header, 257 menu shorts and 211 resource ints, read in that
         // order. A read error leaves the rest of the tables unfilled.
         openResource("i", 0L);
         header = new byte[9];
         readBytes(0, 9, header);
         menuData = new short[257];
         for (int index = 0; index < 257; index++) {
            menuData[index] = input.readShort();
         }
         resourceTable = new int[211];
         for (int index = 0; index < 211; index++) {
            resourceTable[index] = input.readInt();
         }
         closeResource();
      } catch (IOException e) {
      }
      if (!initialized) {
         startTime = (int) System.currentTimeMillis();
         frameCounter = 0;
         frameTime = 0;
         frameDelta = 0;
         clearInput();
         // A missing or wrong-sized options record is replaced by defaults. Option 0 is the music
         // switch and option 1 holds a value that is set aside in savedOption and cleared until
         // item 9 restores it.
         if ((options = loadRecord("ropt")) == null || options.length != 4) {
            options = new byte[4];
            for (int index = 0; index < 4; index++) {
               options[index] = 0;
            }
            options[0] = 1;
            options[1] = 0;
         }
         // Music starts off whatever was saved, and option 1 is held back until the start-screen
         // confirmation (item 9) puts it back.
         options[0] = 0;
         savedOption = options[1];
         options[1] = 0;
         initStage(0);
         startScreen = true;
         pendingMenu = -1;
         startScreenReady = false;
         menuPrepared = false;
         menuParam = -1;
         resumeMenu = -1;
         confirmShown = false;
         nameLength = 0;
         maxCharWidth = 0;
         // widest character that can be typed, used to size the name field
         for (char letter = 'a'; letter <= 'z'; letter++) {
            int width;
            if ((width = stringWidth(0, new StringBuffer().append(letter).toString())) > maxCharWidth) {
               maxCharWidth = width;
            }
         }
         for (char letter = 'A'; letter <= 'Z'; letter++) {
            int width;
            if ((width = stringWidth(0, new StringBuffer().append(letter).toString())) > maxCharWidth) {
               maxCharWidth = width;
            }
         }
         if (stringWidth(0, "_") > maxCharWidth) {
            maxCharWidth = stringWidth(0, "_");
         }
         if (stringWidth(0, "<") > maxCharWidth) {
            maxCharWidth = stringWidth(0, "<");
         }
         if (stringWidth(0, ">") > maxCharWidth) {
            maxCharWidth = stringWidth(0, ">");
         }
         // Number of widest characters that fit in the 213-pixel name field after leaving room for
         // the cursor underscore, capped at 8. For example, with a 12-pixel maximum width and a
         // 6-pixel underscore, (213-6)/12 = 17, which is then limited to 8.
         if ((maxNameLength = (213 - stringWidth(0, "_")) / maxCharWidth) > 8) {
            maxNameLength = 8;
         }
         selectedLevel = 1;
         startNewGame = false;
         textResourceId = -1;
         loadImageSet(0);
         initialized = true;
         loadStage(0);
         setupComplete = true;
      }
      gameStarted = false;
      playing = false;
      waitingForPaint = false;
      repaintRequested = false;
      fullRepaint = true;
      redrawOnly = false;
      busy = false;
      gameStopped = false;
      enterMenu();
      requestRedraw();
      mainLoop: while (true) {
         if (gameThread == null) {
            return;
         }
         idle = false;
         // While gameStopped is set, the loop only polls every 100 ms. Otherwise each pass handles
         // input, advances either the game or the menu, and then waits for the paint.
         do {
            if (!gameStopped) {
               updateInput();
               processKeys();
               if (gameThread == null) {
                  return;
               }
               if (redrawOnly) {
                  fullRepaint = false;
                  repaintRequested = true;
               } else if (playing) {
                  // updateGame returning false means play has ended: the loop tears the game down
                  // and goes back to the menu.
                  if (!updateGame()) {
                     if (gameThread == null) {
                        return;
                     }
                     endGame();
                     clearInput();
                     gameStarted = false;
                     playing = false;
                     fullRepaint = true;
                     repaintRequested = false;
                     enterMenu();
                     requestRedraw();
                  }
               } else if (!updateMenu()) {
                  if (gameThread == null) {
                     return;
                  }
                  repaintRequested = false;
                  fullRepaint = true;
                  playing = true;
                  if (!gameStarted) {
                     setState(2);
                     confirmText = null;
                     clearInput();
                     gameStarted = true;
                     startGame();
                  } else if (messageText != null) {
                     layoutText(messageStyle, messageText, messageWidth, messageHeight, false);
                  }
                  requestRedraw();
               }
               if (gameThread == null) {
                  return;
               }
               // Wait until the paint has run and no new repaint request came in during the wait,
               // so the next update never changes state that is still being drawn.
               if (repaintRequested) {
                  instance.requestRepaint();
                  do {
                     repaintPending = false;
                     try {
                        Thread.sleep(10L);
                     } catch (Exception e) {
                     }
                  } while (!painted || repaintPending);
                  repaintRequested = false;
               } else {
                  if (gameThread == null) {
                     return;
                  }
                  try {
                     Thread.sleep(10L);
                  } catch (Exception e) {
                  }
               }
               // The loop may only block when the menu is idle and no wake has happened in the
               // last 10 seconds. Then it waits on sleepLock for up to 10 s, to save power until
               // something notifies it.
               boolean canSleep = !playing & idle;
               boolean timedOut = false;
               // Time is compared as a truncated int. This works across wraparound only while the
               // difference stays small.
               if (lastWakeTime + 10000 < (int) System.currentTimeMillis()) {
                  timedOut = true;
               }
               if (canSleep & timedOut) {
                  synchronized (sleepLock) {
                     try {
                        sleepLock.wait(10000L);
                     } catch (Exception e) {
                        lastWakeTime = (int) System.currentTimeMillis();
                     }
                  }
               }
               continue mainLoop;
            }
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }
         } while (gameThread != null);
         return;
      }
   }

   public static void destroy() {
      gameThread = null;
      updateMusic();
      saveOptions();
   }

   private static void exitApp() {
      GameMidlet app;
      (app = midlet).destroyApp(false);
   }

   private static void returnToMenu() {
      int mode = 1;
      updateMusic();
      playing = false;
      fullRepaint = true;
      enterMenu();
   }

   private static void setItemState(int item, int state, int value) {
      menuData[185] = 3;
      menuData[186] = (short) value;
   }

   private static void enterMenu() {
      if (startScreen) {
         loadStage(1);
         loadImageSet(1);
         options[0] = 0;
         askConfirmation(9);
         return;
      }
      leaveMenu = false;
      menuDepth = -1;
      if (gameStarted) {
         if (resumeMenu != -1) {
            openMenu(resumeMenu);
            resumeMenu = -1;
         } else {
            openMenu(2);
         }
         updateMusic();
         return;
      }
      loadImageSet(2);
      if (!menuPrepared) {
         try {
            String appProperty;
            // With no GMG URL property, the item behind entry 243 is hidden (state 2).
            if ((appProperty = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("")) {
               menuData[243] = 2;
            }
         } catch (Exception e) {
            menuData[243] = 2;
         }
         int menuId = 3;
         int itemId = 15;
         int offset = 0;
         // insert item 15 into the main menu at the entry that follows item 3
         int position = findItem(0, 3);
         // A menu's record in menuData starts at 118 plus the base stored at 170 plus the menu
         // number. It holds the type, a parameter and a slot count, and the item ids follow from
         // offset 3.
         short base = menuData[170];
         short followingItem = menuData[118 + (base + 4 + position)];
         int insertedItem = 15;
         int insertAt = findItem(0, followingItem);
         int value = insertedItem;
         short menuBase = menuData[0 + 170];
         // Shift the main menu's slots right by one, from the last slot down to just past
         // insertAt, so the new item can go in without overwriting. Walking downward keeps each
         // slot from being copied over before it is moved.
         for (int slot = menuData[118 + (menuBase + 2)] - 1; slot > insertAt; slot--) {
            menuData[118 + (menuBase + slot + 3)] = menuData[118 + (menuBase + slot + 2)];
         }
         // The inserted item lands right after the entry found by insertAt. The menu's slot count
         // stored at base+2 is not raised here, so the last slot in the table drops out of the
         // loop bounds.
         menuData[118 + (menuBase + insertAt + 3)] = (short) value;
         if (!menuPrepared) {
            // Whether the "mrg_pup_sd" record exists decides if item entry 183 is shown (0) or
            // hidden (2).
            byte[] record = loadRecord("mrg_pup_sd");
            int found = 0;
            if (record != null) {
               found = 1;
            }
            int hasRecord = found;
            if (found != 0) {
               menuData[183] = 0;
               setRecordFound(true);
            } else {
               menuData[183] = 2;
               setRecordFound(false);
            }
            firstView = false;
            menuPrepared = true;
         }
      }
      openMenu(0);
      if (pendingMenu != -1) {
         openMenu(pendingMenu);
         pendingMenu = -1;
      }
   }

   private static boolean updateMenu() {
      if (startScreen) {
         if (!startScreenReady && !confirmShown) {
            startFrame = frameCounter;
            startStep = -1;
            startAnimation(0, 0);
            startScreenReady = true;
         }
         repaintRequested = true;
         return true;
      }
      if (leaveMenu) {
         return false;
      }
      if (pointerActive) {
         selectItemAtPointer();
      }
      if (!dragging) {
         dragStartScroll = textScroll;
      } else if (menuType == 1) {
         int lines = dragDistance / lineHeight(512);
         if ((textScroll = dragStartScroll + lines) < 0) {
            textScroll = 0;
            dragStartScroll = 0;
         }
         if (textScroll > maxScroll) {
            textScroll = maxScroll;
            dragStartScroll = maxScroll;
         }
      }
      // Keep the selected row inside the scrolled window. Either loop runs only as far as needed,
      // so a jump of several rows, such as wrapping from the top to the bottom, is absorbed in one
      // update.
      while (scrollOffset > selectedIndex) {
         scrollOffset--;
      }
      while (scrollOffset + visibleRows <= selectedIndex) {
         scrollOffset++;
      }
      if (menuType == 0) {
         lineHeight(512);
         lineHeight(1);
      }
      repaintRequested = true;
      return true;
   }

   private static boolean selectItemAtPointer() {
      int y = dragY;
      int rowHeight = lineHeight(512);
      int row;
      short state;
      // Map the pointer's y to a row index by subtracting the title band and dividing by the row
      // height, then offsetting by the scroll. The row must be on screen, within itemCount and
      // enabled (state 0), or the selection is left unchanged.
      if ((row = (y - (22 + lineHeight(1))) / rowHeight + scrollOffset) >= scrollOffset && row < visibleRows + scrollOffset && row < itemCount
            && (state = menuData[181 + ((visibleItems[row] << 2) + 2)]) == 0) {
         selectedIndex = row;
         return true;
      }
      return false;
   }

   /**
    * Items whose parameter is 1 need a confirmation first. The first activation only shows the
    * prompt and returns false. Item 13 later carries out confirmItem with the prompt already
    * marked as shown, so the call goes through.
    */
   private static boolean askConfirmation(int item) {
      short confirm = menuData[181 + ((item << 2) + 1)];
      if (!confirmShown && confirm == 1) {
         confirmShown = true;
         confirmItem = item;
         int itemId = item;
         if ((confirmText = item == 1 ? texts[43] : null) == null) {
            confirmText = formatText(texts[3], texts[menuData[181 + ((item << 2) + 3)]], 1);
         }
         layoutText(512, confirmText, 226, 297 - lineHeight(0) - (22 + lineHeight(1)), false);
         confirmSelection = 0;
         return false;
      }
      return true;
   }

   private static void activateItem(int item, int action) {
      // item records hold four shorts each: type, parameter, state, text
      short type = menuData[181 + (item << 2)];
      short param = menuData[181 + ((item << 2) + 1)];
      if (action == 1 && item == 15) {
         resumeGame();
      }
      if (type == 1 && action == 1) {
         openMenu(param);
      }
      if (type == 4 && action == 1) {
         // Toggle options hold 0 or 1. Flipping option 0 turns music on or off right away.
         options[param] = (byte) (1 - options[param]);
         saveOptions();
         if (param == 0) {
            updateMusic();
         }
      }
      if (type == 5) {
         if (action == 1) {
            changeOption(param, 100);
         }
         if (action == 2) {
            changeOption(param, 1);
         }
         if (action == 3) {
            changeOption(param, -1);
         }
         // When a slider option turns the music volume down to zero, the music is stopped.
         if (param == 0 && options[param] == 0) {
            updateMusic();
         }
         saveOptions();
      }
      if (type == 2 && action == 1 && askConfirmation(item)) {
         int command = item;
         if (item == 10) {
            leaveMenu = true;
         }
         if (command == 5) {
            exitApp();
         }
         if (command == 12) {
            closeMenu();
         }
         if (command == 13) {
            activateItem(confirmItem, 1);
            confirmShown = false;
         }
         if (command == 14) {
            confirmShown = false;
         }
         if (command == 7) {
            int track = currentTrack;
            for (int count = 0; count < 1; count++) {
               playTrack(0);
            }
            currentTrack = track;
         }
         // Restore the option value held back at startup, defaulting to 48 when none was saved,
         // and turn music on.
         if (command == 9) {
            options[1] = savedOption;
            if (options[1] == 0) {
               options[1] = 48;
            }
            options[0] = 1;
            applyOption(options[1]);
         }
      }
      if (type == 3 && action == 1 && askConfirmation(item)) {
         int command = item;
         commandIssued = true;
         if (command == 1) {
            openMenu(10);
            return;
         }
         if (command == 16) {
            inputText = null;
            openMenu(7);
            return;
         }
         if (command == 0) {
            startNewGame = true;
            leaveMenu = true;
            return;
         }
         if (command == 11) {
            continueGame = true;
            leaveMenu = true;
         }
      }
   }

   private static void handleKey(int key) {
      if (leaveMenu) {
         return;
      }
      if (confirmShown) {
         if (isKey(key, 196620)) {
            activateItem(13, 1);
         }
         if (isKey(key, 196623)) {
            activateItem(14, 1);
         }
         // The confirm selection is clamped at both ends and never wraps.
         if (isKey(key, 131080) && --confirmSelection < 0) {
            confirmSelection = 0;
         }
         if (isKey(key, 131082) && ++confirmSelection >= confirmOptionCount - 1) {
            confirmSelection = confirmOptionCount - 1;
         }
         return;
      }
      // Any key leaves the start screen, but only once its animation has begun.
      if (startScreen) {
         if (startScreenReady) {
            commandIssued = true;
            startScreen = false;
            loadScreen(1);
            setState(1);
            enterMenu();
            requestRedraw();
         }
         return;
      }
      switch (menuType) {
         case 0:
            {
               int step = 0;
               if (isKey(key, 131080)) {
                  step = -1;
               }
               if (isKey(key, 131082)) {
                  step = 1;
               }
               // skip over disabled entries
               while (step != 0) {
                  selectionChanged = true;
                  selectionTime = frameCounter;
                  if ((selectedIndex += step) < 0) {
                     selectedIndex = itemCount - 1;
                  }
                  if (selectedIndex >= itemCount) {
                     selectedIndex = 0;
                  }
                  short state;
                  if ((state = menuData[181 + ((visibleItems[selectedIndex] << 2) + 2)]) == 0) {
                     step = 0;
                  }
               }
               int item = visibleItems[selectedIndex];
               if (!isKey(key, 196620) && !isKey(key, 131098) && !isKey(key, 131100)) {
                  break;
               }
               int action = 1;
               if (!isKey(key, 196620)) {
                  if (isKey(key, 131098)) {
                     action = 2;
                  } else if (isKey(key, 131100)) {
                     action = 3;
                  }
               }
               activateItem(item, action);
               break;
            }
         case 1:
            {
               int menu = menuStack[menuDepth];
               int keyCode = key;
               int handled;
               if (menu == 6) {
                  int current = menuStack[menuDepth];
                  int code = keyCode;
                  if (isKey(keyCode, 131082)) {
                     if (listPosition < maxScroll) {
                        scrollList(2);
                     }
                  } else if (isKey(code, 131080)) {
                     if (listPosition > 0) {
                        scrollList(4);
                     }
                  } else if (isKey(code, 196623)) {
                     closeMenu();
                  } else if (isKey(code, 196620)) {
                     int target = current;
                     if (current == 6) {
                        resumeGame();
                     } else {
                        exitApp();
                     }
                  }
                  handled = 1;
               } else {
                  handled = 0;
               }
               if (handled != 0) {
                  return;
               }
               if (isKey(key, 131082)) {
                  textScroll++;
               }
               if (isKey(key, 131080)) {
                  textScroll--;
               }
               if (textScroll > maxScroll) {
                  textScroll = maxScroll;
               }
               if (textScroll < 0) {
                  textScroll = 0;
               }
               break;
            }
         case 2:
            {
               int menu = menuStack[menuDepth];
               int keyCode = key;
               if (menu == 10) {
                  int code = keyCode;
                  // The level picker wraps between 1 and options[3]. It only responds when more
                  // than one level is unlocked. Taps on the left or right arrow area step the
                  // level the same way the keys do.
                  if (options[3] > 1) {
                     if (isKeyDown(131100)) {
                        int level;
                        if ((level = selectedLevel) > 1) {
                           level--;
                           selectedLevel = level;
                        } else {
                           selectedLevel = options[3];
                        }
                     } else if (isKeyDown(131098)) {
                        int level;
                        if ((level = selectedLevel) < options[3]) {
                           level++;
                           selectedLevel = level;
                        } else {
                           selectedLevel = 1;
                        }
                     }
                  }
                  if (isKey(code, 196620)) {
                     leaveMenu = true;
                  } else if (isKey(code, 196623)) {
                     activateItem(12, 1);
                  } else {
                     int x = pressX;
                     int y = pressY;
                     if (x != -1 && y != -1) {
                        if (selectorLeft < x && x < selectorLeft + arrowWidth && selectorTop < y && y < selectorTop + selectorHeight) {
                           int level;
                           if ((level = selectedLevel) > 1) {
                              level--;
                              selectedLevel = level;
                           } else {
                              selectedLevel = options[3];
                           }
                           requestRedraw();
                        } else if (selectorRight - arrowWidth < x && x < selectorRight && selectorTop < y && y < selectorTop + selectorHeight) {
                           int level;
                           if ((level = selectedLevel) < options[3]) {
                              level++;
                              selectedLevel = level;
                           } else {
                              selectedLevel = 1;
                           }
                           requestRedraw();
                        }
                     }
                  }
               } else if (menu == 5) {
                  if (pageScroll < maxScroll && isKey(keyCode, 131082)) {
                     pageScroll++;
                  }
                  if (pageScroll > 0 && isKey(keyCode, 131080)) {
                     pageScroll--;
                  }
                  if (firstView && isKey(keyCode, 196620)) {
                     firstView = false;
                     activateItem(12, 1);
                  } else if (!firstView && isKey(keyCode, 196623)) {
                     activateItem(12, 1);
                  }
                  if (pageScroll < maxScroll && isScrolling(3)) {
                     pageScroll++;
                  } else if (pageScroll > 0 && isScrolling(2)) {
                     pageScroll--;
                  }
               }
               if (isKey(key, 131080) || isKey(key, 131082)) {
                  selectionChanged = true;
                  selectionTime = frameCounter;
               }
               return;
            }
         default:
            break;
      }
      // Back at the top menu either offers to exit (before a game) or goes to item 10, which
      // leaves the menu and so resumes play. In submenus it goes back one level.
      if (isKey(key, 196623)) {
         if (menuDepth == 0) {
            if (!gameStarted) {
               activateItem(5, 1);
               return;
            }
            activateItem(10, 1);
         } else {
            activateItem(12, 1);
         }
      }
   }

   private static void setupMenu() {
      int menu = menuStack[menuDepth];
      short base = menuData[menu + 170];
      menuType = menuData[base + 118];
      menuParam = menuData[118 + (base + 1)];
      itemCount = 0;
      scrollOffset = 0;
      int rowHeight = lineHeight(512);
      // Rows that fit between the title bar and the soft-key bar: the usable height is 297 minus
      // the soft-key line and a 22-pixel title band plus the title font line. Integer division
      // drops any partial row, so the last visible row is always drawn whole.
      visibleRows = (297 - lineHeight(0) - (22 + lineHeight(1))) / rowHeight;
      if (menuType == 0) {
         int firstEnabled = -1;
         // Collect the items to show: empty slots (-1) and items with state 2 (hidden) are
         // skipped. Items with state 1 are listed but can't be selected.
         for (int slot = 3; slot < menuData[118 + (base + 2)] + 3; slot++) {
            short item;
            if ((item = menuData[118 + (base + slot)]) != -1 && menuData[181 + ((item << 2) + 2)] != 2) {
               visibleItems[itemCount] = item;
               if (firstEnabled == -1 && menuData[181 + ((item << 2) + 2)] == 0) {
                  firstEnabled = itemCount;
               }
               itemCount++;
            }
         }
         // If the restored or default selection points at a disabled item, move it to the first
         // enabled one. When no item is enabled, the selection is kept as it is.
         if (menuData[181 + ((visibleItems[selectedIndex] << 2) + 2)] != 0 && firstEnabled > -1) {
            selectedIndex = firstEnabled;
         }
         return;
      }
      if (menuType == 1) {
         String text = "";
         short source = menuData[118 + (base + 2)];
         short textId = menuData[118 + (base + 3)];
         switch (source) {
            case 1:
               text = texts[textId];
               if (menu == 3) {
                  text = new StringBuffer().append(text).append("\n\n").append(texts[35]).toString();
               }
               break;
            case 2:
               if (textId < 256) {
                  text = getText(textId);
               }
               break;
            case 3:
               if (textId < 256) {
                  text = "";
               }
               break;
            default:
               break;
         }
         layoutText(512, text, 226, 297 - lineHeight(0) - (22 + lineHeight(1)), false);
         textScroll = 0;
         itemCount++;
         return;
      }
      if (menuType == 2) {
         int screen = menu;
         if (menu == 10) {
            requestRedraw();
            if ((selectedLevel = options[3]) < 1) {
               selectedLevel = 1;
            }
            selectorHeight = lineHeight(512);
            titleHeight = lineHeight(513);
            arrowWidth = stringWidth(512, "<");
            selectorTop = 18 + titleHeight + 1;
            selectorWidth = (arrowWidth << 2) + selectorHeight;
            // Center the level selector on the 240-pixel width. It is four arrow widths plus one
            // square of row height wide. For example, with a 6-pixel arrow and a 16-pixel row
            // height, it is 40 px wide and starts at x 100.
            selectorRight = (selectorLeft = 120 - (selectorWidth >> 1)) + selectorWidth;
            return;
         }
         if (screen == 5) {
            // Text resource 0 is opened only if it isn't already the current one. It is read in
            // full, closed, and then laid out with paging on.
            if (textResourceId != 0) {
               textResourceId = 0;
               openTextResource(0);
            }
            String text = readTextResource();
            textResourceId = -1;
            closeTextResource();
            layoutText(512, text, 226, 297 - lineHeight(0) - (22 + lineHeight(1)), true);
            pageScroll = 0;
         }
      }
   }

   /**
    * The selection of the current level is saved before pushing. The stack holds 5 levels, so
    * deeper nesting would overflow it.
    */
   private static void openMenu(int menu) {
      if (menuDepth >= 0) {
         selectionStack[menuDepth] = selectedIndex;
      }
      menuDepth++;
      menuStack[menuDepth] = menu;
      selectedIndex = 0;
      setupMenu();
   }

   /**
    * Pop one level and restore that menu's saved selection. This must not be called at depth 0.
    */
   private static void closeMenu() {
      menuDepth--;
      selectedIndex = selectionStack[menuDepth];
      setupMenu();
   }

   /**
    * Returns the slot index of the item in the menu, or -1 if it isn't there.
    */
   private static int findItem(int menu, int item) {
      short base = menuData[menu + 170];
      for (int index = 0; index < menuData[118 + (base + 2)]; index++) {
         if (menuData[118 + (base + 3 + index)] == item) {
            return index;
         }
      }
      return -1;
   }
}
