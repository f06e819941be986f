package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable
{ 
	private static int[] pixelBuffer;
	private static int bufferWidth;
	private static int bufferHeight;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static short[][] tileTable;
	private static boolean keyStateFlag = false;
	private static byte[] inflateBuffer = new byte[4096];
	private static byte[] pngBuffer = new byte[15967];
	private static int currentFontSlot;
	private static boolean hasPendingMove;
	private static byte[] outputBuffer = new byte[15967];
	private static Image[] spriteImages = new Image[68];
	private static boolean[] itemEnabled;
	private static int animTime;
	private static Font fontLarge = Font.getFont(64, 1, 16);
	private static Font bodyFont = Font.getFont(64, 1, 16);
	private static Font largeFont = Font.getFont(64, 1, 16);
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static int blinkState;
	private static int lastKey = -1;
	private static int currentState = -1;
	private static int clipX = 0;
	private static int clipY = 0;
	private static int clipWidth = 240;
	private static int screenHeight = 298;
	private static int tickCount;
	private static int elapsedTime;
	private static int playTime;
	private static int frameDelta;
	private static boolean audioPlaying;
	private static int blinkTimer;
	private static boolean paused;
	private static int level;
	private static int previousTime;
	private static int sampleCount;
	private static int yPos;
	private static int startMillis;
	private static int[] columnBounds = new int[4];
	private static byte[] levelData;
	private static short[] flagBits;
	private static int[] dataTable;
	private static boolean gridFlag;
	private static boolean loadingScreen;
	private static boolean loadingDotsPending;
	private static int dotAnim;
	private static int touchX;
	private static int touchY;
	private static int pressX;
	private static int pressY;
	private static boolean needsCacheFlush;
	private static DataInputStream resourceStream;
	private static String[] labels = new String[65];
	private static boolean pointerEvent = false;
	private static boolean dragging;
	private static int dragDelta;
	private static int[] gridRowCounts = new int[20];
	private static boolean[] keyHeld = new boolean[304];
	private static boolean[] achieved = new boolean[20];
	private static int keyQueueLength = 0;
	private static boolean frameReady;
	private static Graphics graphics2;
	private static boolean needsPaint = false;
	private static boolean loaded;
	private static boolean allowInput;
	private static boolean loadingActive;
	public static boolean gameRunning;
	private static boolean initialized;
	private static boolean needsRedraw;
	private static GameScreen instance;
	private static int lastKeyTime;
	private static Object keyLock = new Object();
	private static boolean firstRun;
	private static boolean commandDisabled;
	private static int menuMode;
	private static String inputText;
	private static int defaultSize;
	private static String titleText;
	private static boolean busy;
	private static int maxInputLength;
	private static int cursorBlinkStart;
	private static int charIndex;
	private static boolean cancelled;
	private static byte[] charset;
	private static boolean finished;
	private static int loadingStartTime;
	private static int lastTickTime;
	private static int progressWidth;
	private static boolean actionPending;
	private static boolean leftHeld;
	private static boolean rightHeld;
	private static boolean mouseDown;
	private static int entryCount;
	private static int charsPerLine;
	
	private static Font getFont(final int n) {
		// Only the low 7 bits choose the font, so flag bits such as 512 or 1024 added by callers
		// are ignored here; unknown ids give null.
		switch (n & 0x7F) {
			case 0: {
				return GameScreen.fontLarge;
			}
			case 1: {
				return GameScreen.bodyFont;
			}
			case 2: {
				return GameScreen.largeFont;
			}
			case 16: {
				return GameScreen.smallFont;
			}
			default: {
				return null;
			}
		}
	}
	
	private static int getFontHeight(final int n) {
		switch (n & 0x7F) {
			case 0: {
				return GameScreen.fontLarge.getHeight();
			}
			case 1: {
				return GameScreen.bodyFont.getHeight();
			}
			case 2: {
				return GameScreen.largeFont.getHeight();
			}
			case 16: {
				return GameScreen.smallFont.getHeight();
			}
			default: {
				// Returns -1 for unknown ids, which callers feed straight into layout arithmetic.
				return -1;
			}
		}
	}
	
	private static void setClip(final int n, final int n2, final int n3, final int j) {
		GameScreen.clipX = n;
		GameScreen.clipY = n2;
		GameScreen.clipWidth = n3;
		GameScreen.screenHeight = j;
		GameScreen.graphics2.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.clipWidth, GameScreen.screenHeight);
	}
	
	private static void drawHLine(int x1, final int y, int x2) {
		if (x2 < x1) {
			final int n = x1;
			x1 = x2;
			x2 = n;
		}
		// The width is x2 - x1, so the end pixel is excluded and equal ends draw nothing.
		GameScreen.graphics2.fillRect(x1, y, x2 - x1, 1);
	}
	
	private static void drawVLine(final int x, int y1, int y2) {
		if (y2 < y1) {
			final int n = y1;
			y1 = y2;
			y2 = n;
		}
		GameScreen.graphics2.fillRect(x, y1, 1, y2 - y1);
	}
	
	private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// sort the corners by y
		if (y2 < y1) {
			final int n = y1;
			y1 = y2;
			y2 = n;
			final int n2 = x1;
			x1 = x2;
			x2 = n2;
		}
		if (y3 < y2) {
			final int n3 = y2;
			y2 = y3;
			y3 = n3;
			final int n4 = x2;
			x2 = x3;
			x3 = n4;
		}
		if (y2 < y1) {
			final int n5 = y1;
			y1 = y2;
			y2 = n5;
			final int n6 = x1;
			x1 = x2;
			x2 = n6;
		}
		// Triangles wholly above or below the 298-pixel-high screen are skipped; partly visible
		// ones are still drawn in full and left to the clip.
		if (y3 < 0 || y1 > 298) {
			return;
		}
		final int n7 = y2 - y1;
		final int n8 = y3 - y1;
		final int n9 = y3 - y2;
		// edge slopes in 8-bit fixed point
		int n10 = 0;
		int n11 = 0;
		int n12 = 0;
		if (n7 != 0) {
			// Shifted left 8 bits before dividing so that slopes keep a fraction: x going from 0
			// to 3 over 2 rows gives 384, or 1.5 pixels per row.
			n10 = (x2 - x1 << 8) / n7;
		}
		if (n8 != 0) {
			n11 = (x3 - x1 << 8) / n8;
		}
		if (n9 != 0) {
			n12 = (x3 - x2 << 8) / n9;
		}
		int n13 = 0;
		int n14 = 0;
		// Upper half, from y1 to y2, spans the short edge and the long edge from the top corner;
		// the row at y3 itself is never filled.
		for (int i = y1; i < y2; ++i) {
			drawHLine(x1 + (n13 >> 8), i, x1 + (n14 >> 8));
			n13 += n10;
			n14 += n11;
		}
		int n15 = 0;
		// Lower half restarts the short edge from corner 2, while the long edge carries on from
		// where the upper loop left n14.
		for (int j = y2; j < y3; ++j) {
			drawHLine(x2 + (n15 >> 8), j, x1 + (n14 >> 8));
			n15 += n12;
			n14 += n11;
		}
	}
	
	private static void drawTriangle(final int n, final int n2, int n3, final int n4, final int n5, final int n6) {
		// The third argument is always overwritten, so the first two edges meet at x 121 whatever
		// value the caller passes.
		n3 = 121;
		GameScreen.graphics2.drawLine(n, n2, n3, n4);
		GameScreen.graphics2.drawLine(n3, n4, n5, n6);
		GameScreen.graphics2.drawLine(n5, n6, n, n2);
	}
	
	private static void resetTimer() {
		GameScreen.tickCount = 0;
		GameScreen.sampleCount = 0;
		GameScreen.frameDelta = 0;
		GameScreen.playTime = 0;
		GameScreen.paused = false;
		// elapsedTime is kept relative to startMillis, so resetting starts it from the real time
		// since start and not from zero.
		GameScreen.elapsedTime = (int)System.currentTimeMillis() - GameScreen.startMillis;
		for (int n = 0; n < 4; ++n) {
			GameScreen.columnBounds[n] = 0;
		}
		GameScreen.audioPlaying = true;
		GameScreen.blinkTimer = 0;
	}
	
	private static void updateTimer() {
		++GameScreen.tickCount;
		GameScreen.previousTime = GameScreen.elapsedTime;
		GameScreen.level = (int)System.currentTimeMillis() - GameScreen.startMillis;
		final int delta = GameScreen.level - GameScreen.previousTime;
		// columnBounds holds the last four sample times, oldest first; shift left so index 3
		// always takes the newest sample.
		for (int i = 0; i < 3; ++i) {
			GameScreen.columnBounds[i] = GameScreen.columnBounds[i + 1];
		}
		GameScreen.columnBounds[3] = GameScreen.level;
		if (GameScreen.sampleCount < 4) {
			++GameScreen.sampleCount;
		}
		if (GameScreen.sampleCount > 1) {
			// Average interval over the filled samples: with samples 0, 20, 40, 60 and sampleCount
			// 4, yPos = (60 - 0) / 3 = 20.
			GameScreen.yPos = (GameScreen.level - GameScreen.columnBounds[4 - GameScreen.sampleCount]) / (GameScreen.sampleCount - 1);
		}
		else {
			GameScreen.yPos = 0;
		}
		// advance by the average interval, then pull a quarter of the way towards the real time
		GameScreen.frameDelta = GameScreen.elapsedTime;
		GameScreen.elapsedTime += GameScreen.yPos;
		// Moves a quarter of the remaining gap: if elapsedTime is 100 after the step and the real
		// time is 120, it becomes 105.
		GameScreen.elapsedTime += GameScreen.level - GameScreen.elapsedTime >> 2;
		GameScreen.frameDelta = GameScreen.elapsedTime - GameScreen.frameDelta;
		// A jump of over a second in real time, such as a clock change or a long stall, is
		// replaced by a fixed step of 10 so the game does not leap forward.
		if (delta < -1000 || delta > 1000) {
			GameScreen.frameDelta = 10;
		}
		// The smoothing can pull elapsedTime backwards; frameDelta is clamped so that time spent
		// never goes negative.
		if (GameScreen.frameDelta < 0) {
			GameScreen.frameDelta = 0;
		}
		// playTime only advances while allowInput is set, so time spent in other screens is not
		// counted.
		if (GameScreen.allowInput) {
			GameScreen.playTime += GameScreen.frameDelta;
		}
		// Flips audioPlaying every 300 ms of smoothed time; it is also set directly elsewhere to
		// restart the blink from the shown state.
		if (GameScreen.elapsedTime - GameScreen.blinkTimer > 300) {
			GameScreen.audioPlaying = !GameScreen.audioPlaying;
			GameScreen.blinkTimer = GameScreen.elapsedTime;
		}
	}
	
	private static void loadOptions() {
		writeRecord("ropt", GameScreen.levelData);
	}
	
	private static void updateDuringLoad(int n, final int n2) {
		if (!GameScreen.gridFlag) {
			return;
		}
		updateTimer();
		// actionPending is raised once a second has passed since the last tick, and paint consumes
		// it to redraw the loading frame.
		if (GameScreen.elapsedTime - GameScreen.lastTickTime >= 1000) {
			GameScreen.actionPending = true;
		}
		if (GameScreen.elapsedTime - GameScreen.lastTickTime >= 100) {
			waitForPause();
			GameScreen.lastTickTime = GameScreen.elapsedTime;
		}
		GameScreen.needsRedraw = true;
	}
	
	public final void hideNotify() {
		if (GameScreen.firstRun && !GameScreen.commandDisabled) {
			GameScreen.instance.keyPressed(GameScreen.flagBits[12] - 204);
		}
		GameScreen.needsRedraw = true;
		stopSound();
		if (GameScreen.allowInput) {
			resetState();
		}
		GameScreen.gameRunning = true;
	}
	
	public final void showNotify() {
		resetInput();
		GameScreen.needsRedraw = true;
		GameScreen.initialized = true;
		if (GameScreen.firstRun && !GameScreen.commandDisabled) {
			GameScreen.instance.keyPressed(GameScreen.flagBits[12] - 204);
		}
		GameScreen.gameRunning = false;
	}
	
	private static byte[] readRecord(final String str) {
		RecordStore recordStore = null;
		byte[] record = null;
		try {
			// Store names are the key with "a" in front; any failure, including a missing store or
			// record 1, yields null.
			recordStore = RecordStore.openRecordStore(new StringBuffer().append("a").append(str).toString(), false);
			record = recordStore.getRecord(1);
		}
		catch (Exception ex) {}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		}
		catch (Exception ex2) {}
		return record;
	}
	
	private static boolean writeRecord(final String str, final byte[] buf) {
		RecordStore recordStore = null;
		boolean b = true;
		try {
			recordStore = RecordStore.openRecordStore(new StringBuffer().append("a").append(str).toString(), true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byteArrayOutputStream.write(buf, 0, buf.length);
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			// The data always lives in record 1: the first write adds it and later writes
			// overwrite it in place.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(byteArray, 0, byteArray.length);
			}
			else {
				recordStore.setRecord(1, byteArray, 0, byteArray.length);
			}
		}
		catch (Exception ex) {
			b = false;
		}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		}
		catch (Exception ex2) {}
		return b;
	}
	
	private static void closeStream() {
		if (GameScreen.resourceStream != null) {
			try {
				GameScreen.resourceStream.close();
			}
			catch (Exception ex) {}
			GameScreen.resourceStream = null;
		}
	}
	
	private static void openResource(final String str, long n) {
		try {
			// Each resource open advances the timer and the loading animation, so long loads keep
			// redrawing.
			updateDuringLoad(4, (int)n);
			closeStream();
			final DataInputStream resourceStream = new DataInputStream(GameScreen.instance.getClass().getResourceAsStream(new StringBuffer().append("/a/").append(str).toString()));
			// skip may return less than asked, so it loops until the whole offset into the
			// resource has been passed.
			for (; n > 0L; n -= resourceStream.skip(n)) {}
			GameScreen.resourceStream = resourceStream;
		}
		catch (Exception ex) {}
	}
	
	private static void readBytes(int n, int i, final byte[] b) {
		try {
			// read may return fewer bytes than asked, so it loops until length bytes have arrived;
			// a -1 from end of stream is added back and would not end the loop.
			while (i > 0) {
				final int read = GameScreen.resourceStream.read(b, n, i);
				n += read;
				i -= read;
			}
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	private static byte[] loadChunk(final int fileIndex, final int offset, final int length, final byte[] unused) {
		final byte[] b = new byte[length];
		try {
			// keeps the IOException handler reachable for the compiler
			if (false) {
				throw (IOException) null;
			}
			openResource(new StringBuffer().append("b").append(fileIndex).toString(), offset);
			readBytes(0, length, b);
			closeStream();
		}
		catch (IOException ex) {}
		return b;
	}
	
	private static int[] loadIntChunk(final int fileIndex, final int offset, final int length, final int[] unused) {
		// Lengths are in bytes and make big-endian ints, 4 bytes each; length should be a multiple
		// of 4, or the last read runs past the array.
		final int[] array2 = new int[length >> 2];
		final byte[] array3 = loadChunk(fileIndex, offset, length, (byte[])null);
		for (int i = 0; i < length; i += 4) {
			array2[i >> 2] = ((array3[i] & 0xFF) << 24) + ((array3[i + 1] & 0xFF) << 16) + ((array3[i + 2] & 0xFF) << 8) + (array3[i + 3] & 0xFF);
		}
		return array2;
	}
	
	private static void clearStringGroup(final int n) {
		// flagBits from index 33 holds where each string group starts; group n covers labels from
		// flagBits[33+n] up to flagBits[34+n].
		for (int n2 = GameScreen.flagBits[n + 33]; n2 < GameScreen.flagBits[33 + (n + 1)]; ++n2) {
			GameScreen.labels[n2] = null;
		}
	}
	
	private static void loadStringGroup(final int n) {
		// A group counts as loaded when its first label is non-null, so it is read from the "l"
		// resource only once until cleared.
		if (GameScreen.labels[GameScreen.flagBits[n + 33]] != null) {
			return;
		}
		try {
			openResource("l", GameScreen.dataTable[n]);
			for (int n2 = GameScreen.flagBits[n + 33]; n2 < GameScreen.flagBits[33 + (n + 1)]; ++n2) {
				GameScreen.labels[n2] = GameScreen.resourceStream.readUTF();
			}
			closeStream();
		}
		catch (Exception ex) {}
	}
	
	private static String replacePlaceholder(final String s, final String obj, final int i) {
		final int index;
		if ((index = s.indexOf(new StringBuffer().append("%").append(i).toString())) == -1) {
			return s;
		}
		// Skips 2 characters after the match, so only one-digit placeholders %1 to %9 are
		// replaced, and only the first one of each.
		return new StringBuffer().append(s.substring(0, index)).append(obj).append(s.substring(index + 2, s.length())).toString();
	}
	
	private static String replacePlaceholders(String s, final String[] array) {
		for (int n = 0; n < array.length; ++n) {
			s = replacePlaceholder(s, array[n], n + 1);
		}
		return s;
	}
	
	public final void pointerDragged(final int n, final int n2) {
		GameScreen.dragging = true;
		GameScreen.dragDelta = GameScreen.pressY - n2;
		GameScreen.touchX = n;
		GameScreen.touchY = n2;
		GameScreen.pointerEvent = true;
	}
	
	public final void pointerPressed(final int n, final int n2) {
		GameScreen.touchX = n;
		GameScreen.touchY = n2;
		GameScreen.pressX = n;
		GameScreen.pressY = n2;
		GameScreen.pointerEvent = true;
		GameScreen.dragDelta = 0;
		// Touches inside the 240 by 298 screen are queued as key 47, which appears as 251 once the
		// 204 offset is added.
		if (GameScreen.touchX >= 0 && GameScreen.touchX < 240 && GameScreen.touchY >= 0 && GameScreen.touchY < 298) {
			keyPressed(47);
		}
	}
	
	public final void pointerReleased(final int n, final int n2) {
		GameScreen.touchX = n;
		GameScreen.touchY = n2;
		GameScreen.pointerEvent = true;
		GameScreen.dragging = false;
		GameScreen.dragDelta = 0;
		if (GameScreen.touchX >= 0 && GameScreen.touchX < 240 && GameScreen.touchY >= 0 && GameScreen.touchY < 298) {
			keyReleased(47);
		}
	}
	
	private static void resetInput() {
		GameScreen.keyQueueLength = 0;
		for (int i = 0; i < 304; ++i) {
			GameScreen.keyHeld[i] = false;
		}
		GameScreen.touchX = -1;
		GameScreen.touchY = -1;
		GameScreen.pressX = -1;
		GameScreen.pressY = -1;
	}
	
	public final void keyPressed(int n) {
		GameScreen.lastKeyTime = (int)System.currentTimeMillis();
		synchronized (GameScreen.keyLock) {
			GameScreen.keyLock.notifyAll();
		}
		boolean b = false;
		// Key codes are stored offset by 204, so only codes from -204 to 99 fit the 304-entry
		// keyHeld table; others are dropped.
		if (n + 204 >= 304) {
			b = true;
		}
		boolean b2 = false;
		if (n < -204) {
			b2 = true;
		}
		if (b | b2) {
			return;
		}
		GameScreen.frameReady = true;
		// The queue holds 20 events; when it fills, everything pending and all held keys are
		// dropped so nothing stays stuck down.
		if (GameScreen.keyQueueLength >= 19) {
			resetInput();
		}
		n += 204;
		// Presses and releases share one queue in arrival order, with achieved telling them apart,
		// so processInput replays them in sequence.
		GameScreen.gridRowCounts[GameScreen.keyQueueLength] = n;
		GameScreen.achieved[GameScreen.keyQueueLength] = true;
		++GameScreen.keyQueueLength;
	}
	
	public final void keyReleased(int n) {
		boolean b = false;
		if (n + 204 >= 304) {
			b = true;
		}
		boolean b2 = false;
		if (n < -204) {
			b2 = true;
		}
		if (b | b2) {
			return;
		}
		GameScreen.frameReady = true;
		if (GameScreen.keyQueueLength >= 19) {
			resetInput();
		}
		n += 204;
		GameScreen.gridRowCounts[GameScreen.keyQueueLength] = n;
		GameScreen.achieved[GameScreen.keyQueueLength] = false;
		++GameScreen.keyQueueLength;
	}
	
	private static void processInput() {
		if (GameScreen.pointerEvent) {
			GameScreen.pointerEvent = false;
			GameScreen.needsCacheFlush = true;
		}
		else {
			GameScreen.needsCacheFlush = false;
		}
		// Each queued press sets keyHeld and a release clears it; releases of keys not held are
		// ignored.
		for (int n = 0; n < GameScreen.keyQueueLength; ++n) {
			final int key = GameScreen.gridRowCounts[n];
			if (GameScreen.achieved[n]) {
				GameScreen.keyHeld[key] = true;
				if (GameScreen.busy) {
					// cycle through the character set
					if (isKeyMapped(key, 131082) || isKeyMapped(key, 131080)) {
						if (isKeyMapped(key, 131082)) {
							++GameScreen.charIndex;
						}
						else {
							--GameScreen.charIndex;
						}
						if (GameScreen.charIndex >= GameScreen.charset.length) {
							GameScreen.charIndex = 0;
						}
						if (GameScreen.charIndex < 0) {
							GameScreen.charIndex = GameScreen.charset.length - 1;
						}
						// Cycling replaces the last character instead of adding one, so the
						// character being chosen stays at the end of the text.
						if (GameScreen.inputText.length() > 0) {
							GameScreen.inputText = GameScreen.inputText.substring(0, GameScreen.inputText.length() - 1);
						}
						final String text = GameScreen.inputText;
						GameScreen.inputText = new StringBuffer().append(text).append((char)GameScreen.charset[GameScreen.charIndex]).toString();
					}
					if (isKeyMapped(key, 200)) {
						// At maxInputLength the last character is replaced, so the text never
						// grows past the limit.
						if (GameScreen.inputText.length() == GameScreen.maxInputLength) {
							GameScreen.inputText = GameScreen.inputText.substring(0, GameScreen.inputText.length() - 1);
						}
						final String text = GameScreen.inputText;
						GameScreen.inputText = new StringBuffer().append(text).append((char)GameScreen.charset[GameScreen.charIndex]).toString();
					}
					if (isKeyMapped(key, 201)) {
						if (GameScreen.inputText.length() > 0) {
							GameScreen.inputText = GameScreen.inputText.substring(0, GameScreen.inputText.length() - 1);
							GameScreen.audioPlaying = true;
						}
					}
					else if (!isKeyMapped(key, 196620)
							&& (!isKeyMapped(key, 251) || !(GameScreen.touchY > 297 - getFontHeight(1024) && GameScreen.touchX < 120 - (getFontHeight(512) << 1)))) {
						if (isKeyMapped(key, 196638)
								|| isKeyMapped(key, 251) && GameScreen.touchY > 297 - getFontHeight(1024) && GameScreen.touchX > 120 + (getFontHeight(512) << 1)) {
							if (GameScreen.inputText.length() > 0) {
								GameScreen.inputText = GameScreen.inputText.substring(0, GameScreen.inputText.length() - 1);
								GameScreen.charIndex = 0;
								GameScreen.audioPlaying = true;
							}
							GameScreen.cancelled = true;
							GameScreen.cursorBlinkStart = GameScreen.elapsedTime;
						}
					}
					else {
						GameScreen.finished = true;
					}
				}
				else if (!GameScreen.allowInput) {
					handleInput(key);
				}
				else {
					handleKey(key);
				}
			}
			else if (GameScreen.keyHeld[key]) {
				GameScreen.keyHeld[key] = false;
				if (GameScreen.busy) {
					if (isKeyMapped(key, 251) && GameScreen.touchY > 297 - getFontHeight(1024)) {
						// Releasing a touch in the bottom bar left or right of centre queues the
						// soft keys 62 or 63 for the next pass.
						if (GameScreen.touchX < 120 - getFontHeight(512)) {
							GameScreen.instance.keyPressed(62);
						}
						else if (GameScreen.touchX > 120 + getFontHeight(512)) {
							GameScreen.instance.keyPressed(63);
						}
					}
				}
				else if (!GameScreen.allowInput) {
					if (isKeyMapped(key, 251)) {
						if (GameScreen.touchY > 297 - getFontHeight(1024)) {
							if (GameScreen.touchX < 120 - getFontHeight(512)) {
								GameScreen.instance.keyPressed(62);
							}
							else if (GameScreen.touchX > 120 + getFontHeight(512)) {
								GameScreen.instance.keyPressed(63);
							}
							if (GameScreen.menuMode != 2 && !GameScreen.busy) {
								if (isTouchZonePressed(1)) {
									GameScreen.instance.keyPressed(61);
								}
								if (isTouchZonePressed(0)) {
									GameScreen.instance.keyPressed(60);
								}
								if (isTouchZonePressed(2)) {
									GameScreen.instance.keyPressed(58);
								}
								if (isTouchZonePressed(3)) {
									GameScreen.instance.keyPressed(59);
								}
							}
						}
						else if (isTouchZonePressed(1)) {
							GameScreen.instance.keyPressed(61);
						}
						else if (isTouchZonePressed(0)) {
							GameScreen.instance.keyPressed(60);
						}
						else if (!GameScreen.commandDisabled && GameScreen.menuMode == 0 && hitTestCursor()) {
							GameScreen.instance.keyPressed(GameScreen.flagBits[12] - 204);
						}
					}
				}
				else if (isKeyMapped(key, 131076)) {
					GameScreen.leftHeld = false;
				}
				else if (isKeyMapped(key, 131078)) {
					GameScreen.rightHeld = false;
				}
				else if (isKeyMapped(key, 251)) {
					GameScreen.mouseDown = false;
				}
			}
		}
		GameScreen.keyQueueLength = 0;
	}
	
	// A mapping of 65536 or more holds a count in its high 16 bits and an offset into flagBits in its low 16 bits.
	private static boolean isAnyKeyDown(final int n) {
		if (n >= 65536) {
			for (int n2 = 0; n2 < n >> 16; ++n2) {
				final short n3;
				if ((n3 = GameScreen.flagBits[(n & 0xFFFF) + n2]) < 304 && GameScreen.keyHeld[n3]) {
					return true;
				}
			}
			return false;
		}
		if (n < 304) {
			return GameScreen.keyHeld[n];
		}
		return false;
	}
	
	private static boolean isKeyMapped(final int n, final int n2) {
		if (n2 < 65536) {
			boolean b = false;
			if (n == n2) {
				b = true;
			}
			return b;
		}
		for (int n3 = 0; n3 < n2 >> 16; ++n3) {
			if (GameScreen.flagBits[(n2 & 0xFFFF) + n3] == n) {
				return true;
			}
		}
		return false;
	}
	
	private void requestRedraw() {
		GameScreen.loaded = false;
		GameScreen.needsPaint = true;
		repaint();
		serviceRepaints();
	}
	
	public final void paint(final Graphics graphics) {
		GameScreen.lastKey = -1;
		// paint draws only after requestRedraw sets needsPaint, so system repaints do not redraw
		// over a frame in progress.
		if (!GameScreen.needsPaint) {
			return;
		}
		GameScreen.needsPaint = false;
		GameScreen.graphics2 = graphics;
		if (GameScreen.loadingActive) {
			if (GameScreen.loadingDotsPending) {
				String s = GameScreen.labels[18];
				for (int i = 0; i < 1 + GameScreen.dotAnim % 3; ++i) {
					s = new StringBuffer().append(s).append('.').toString();
				}
				++GameScreen.dotAnim;
				final int textW = textWidth(512, new StringBuffer().append(GameScreen.labels[18]).append("...").toString());
				final int boxWidth = textW + (textW >> 2);
				final int height = GameScreen.fontLarge.getHeight();
				// Puts the two-line box centred on the vertical middle, 149, of the 298-pixel
				// screen.
				final int boxY = 149 - (height >> 1) - height;
				GameScreen.graphics2.setColor(0);
				GameScreen.graphics2.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
				GameScreen.graphics2.setColor(14483456);
				GameScreen.graphics2.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
				GameScreen.graphics2.setColor(16763904);
				GameScreen.graphics2.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
				drawText(512, s, 120 - (textWidth(512, new StringBuffer().append(GameScreen.labels[18]).append("...").toString()) >> 1), 149, 36);
				GameScreen.loadingDotsPending = false;
			}
			else {
				if (GameScreen.loadingScreen && GameScreen.elapsedTime >= 1000) {
					if (GameScreen.actionPending) {
						GameScreen.loadingStartTime = GameScreen.elapsedTime;
						drawFrame();
						GameScreen.actionPending = false;
					}
				}
				else {
					GameScreen.graphics2.setColor(14483456);
					GameScreen.graphics2.fillRect(0, 0, 240, 298);
				}
				// The bar fills 120 pixels over 3000 ms and then starts again: 1500 ms in gives
				// 60.
				if ((GameScreen.progressWidth = 120 * (GameScreen.elapsedTime - GameScreen.loadingStartTime) / 3000) >= 120) {
					GameScreen.progressWidth = 0;
					GameScreen.loadingStartTime = GameScreen.elapsedTime;
				}
				if (GameScreen.loadingScreen) {
					GameScreen.graphics2.setColor(16763904);
					GameScreen.blinkState = 0;
					drawText(512, GameScreen.labels[18], 120, 149, 33);
				}
				final int n19 = min(getFontHeight(512), 37);
				GameScreen.graphics2.setColor(16776960);
				GameScreen.graphics2.drawRect(59, 150, 122, n19);
				GameScreen.graphics2.setColor(0);
				GameScreen.graphics2.drawRect(60, 151, 120, n19 - 2);
				GameScreen.graphics2.fillRect(60, 151, 120, n19 - 2);
				GameScreen.graphics2.setColor(16776960);
				GameScreen.graphics2.drawRect(60, 151, GameScreen.progressWidth, n19 - 2);
				GameScreen.graphics2.fillRect(60, 151, GameScreen.progressWidth, n19 - 2);
			}
		}
		else if (GameScreen.busy) {
			drawFrame();
			GameScreen.graphics2.setColor(16763904);
			GameScreen.blinkState = 0;
			drawText(513, GameScreen.titleText, 120, 18, 17);
			final int n = textWidth(0, "_") + GameScreen.entryCount * GameScreen.charsPerLine;
			final int n2 = n + 15;
			final int n3 = getFontHeight(0) + 15;
			final int n6 = 22 + getFontHeight(1) + (297 - getFontHeight(0) - (22 + getFontHeight(1)) - getFontHeight(512) - n3) / 3;
			final int n7 = 120 - (n2 >> 1);
			final int n8 = n6 + getFontHeight(512) + 2;
			GameScreen.graphics2.setColor(16763904);
			GameScreen.blinkState = 0;
			drawText(512, GameScreen.labels[25], 120, n6, 17);
			drawButton(n7, n8, n2, n3, 3);
			GameScreen.graphics2.setColor(0);
			drawPanel(n7 + 3, n8 + 3, n2 - 6, n3 - 6);
			GameScreen.graphics2.setColor(16776960);
			drawHLine(n7 + 5, n8 + n3 - 3 + 1, n7 + n2 - 5 - 1);
			GameScreen.graphics2.setColor(16763904);
			GameScreen.blinkState = 0;
			String s = GameScreen.inputText;
			// The cursor shows once cancelled, or when a second has passed since the last delete.
			if (GameScreen.cancelled || GameScreen.elapsedTime - GameScreen.cursorBlinkStart > 1000) {
				s = new StringBuffer().append(s).append('_').toString();
			}
			drawText(0, s, n7 + (n2 >> 1), n8 + (n3 >> 2), 17);
			drawSoftKeys(GameScreen.defaultSize, 60);
		}
		else if (!GameScreen.allowInput) {
			drawScreen();
		}
		else {
			drawMenuScreen();
		}
		GameScreen.loaded = true;
	}

}
