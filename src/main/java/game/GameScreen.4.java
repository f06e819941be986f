package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

	private static int[] pixelBuffer;

	private static int frameCount;

	private static int bitCount;

	/** Block code IEND */
	private static byte[] iendTag = "IEND".getBytes();

	/** Block code IDAT */
	private static byte[] idatTag = "IDAT".getBytes();

	private static byte[] inflateBuffer = new byte[4096];

	private static int currentFontSlot;

	private static boolean hasPendingMove;

	private static byte[][] chunkData;

	private static Player musicPlayer;

	private static boolean musicMuted = false;

	/** Large font */
	private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_LARGE);

	private static int blinkState;

	private static int lastKey = -1;

	/** Height of the game screen */
	private static int screenHeight = 298;

	private static int tickCount;

	private static int elapsedTime;

	private static boolean audioPlaying;

	private static int yPos;

	private static byte[] levelData;

	private static short[] flagBits;

	private static boolean loadingDotsPending;

	private static int touchX;

	private static int touchY;

	/** Menu textes */
	private static String[] labels = new String[65];

	/** Object of graphical context */
	private static Graphics graphics2;

	/** Data buffer output stream */
	private static ByteArrayOutputStream saveBuffer;

	/** Data output stream */
	private static DataOutputStream saveWriter;

	/** Data buffer input stream */
	private static ByteArrayInputStream levelDataStream;

	/** Data input stream */
	private static DataInputStream dataInput;

	private static boolean fastMode;

	private static boolean needsRedraw;

	/** Instantiated midlet object */
	private static GameMidlet midlet;

	/** Instantiated canvas object */
	private static GameScreen instance;

	private static boolean idleFlag;

	private static boolean firstRun;

	private static boolean commandDisabled;

	private static int[] highScores = new int[5];

	/** Indices of the items shown in the current menu */
	private static int[] itemOrder = new int[9];

	private static int pageIndex;

	/** Menu cursor */
	private static int cursor;

	/** Number of items in the current menu */
	private static int itemCount;

	private static int menuMode;

	private static int screenArg;

	private static int scrollTop;

	private static int scrollOffset;

	private static int boardLeft;

	private static int boardTop;

	private static int lastCachedScore;

	private static int[] scores;

	private static String[] highScoreNames;

	private static int linesPerPage;

	private static int pageCount;

	private static int maxScroll;

	private static int barSize;

	private static int barY;

	private static int barWidth;

	private static int barX;

	private static int barX2;

	private static int lastRowSaved;

	private static int lastRow;

	private static boolean barDragging;

	private static int scrollSlider;

	private static int bestValue;

	private static boolean isTouchZonePressed(int side) {
		int leftBtn = 0;
		int rightBtn = 0;
		int rightLabel = 0;
		int leftLabel = 0;
		if (screenArg != -1) {
			int itemIndex = itemOrder[cursor];
			short kind = flagBits[181 + (itemIndex << 2)];
			// The arrow hit zones on either side of a selected item apply only above the soft-key
			// strip. The strip starts at y = 297 minus the soft-key font height.
			if (touchY <= 297 - getFontHeight(1024)) {
				if (kind == 5 || kind == 6) {
					int labelWidth = textWidth(
							512,
							new StringBuffer()
									.append(labels[flagBits[181 + ((itemIndex << 2) + 3)]])
									.append(kind == 5 ? " : " : "").toString());
					int gap = (kind == 5 ? 60 : 1);
					// Half of the full row width: label, gap (60 for a volume bar, 1 otherwise),
					// and 5 pixels of padding. This must match the arrow placement in drawScreen.
					int halfWidth = labelWidth + gap + 2 + 3 >> 1;
					// The left zone is a band one half font height wide, to the left of the row.
					// When the row reaches the screen edge, the band instead starts at the edge.
					if (((touchX < 120 - halfWidth || (touchX < (getFontHeight(512) + 1 >> 1))) && (touchX >= 120
							- halfWidth - (getFontHeight(512) + 1 >> 1)))) {
						leftLabel = 1;
					}
					if (((touchX > halfWidth + 120 || (touchX > 240 - (getFontHeight(512) + 1 >> 1))) && (touchX <= halfWidth
							+ 120 + (getFontHeight(512) + 1 >> 1)))) {
						rightLabel = 1;
					}
				}
			}
		}
		// The centre scroll-arrow button sits in the soft-key strip, horizontally within half a
		// font height of x = 120. Its upper half counts as up and its lower half as down.
		if (touchY > 297 - getFontHeight(1024)) {
			if (touchX > 120 - (getFontHeight(512) >> 1)) {
				if (touchX < 120 + (getFontHeight(512) >> 1)) {
					if (touchY < 297 - getFontHeight(1024)
							+ (getFontHeight(512) >> 1)) {
						rightBtn = 1;
					}
					if (touchY > 297 - getFontHeight(1024)
							+ (getFontHeight(512) >> 1)) {
						leftBtn = 1;
					}
				}
			}
		}
		// side selects the zone: 0 left item arrow, 1 right item arrow, 2 scroll up, 3 scroll
		// down.
		if (side == 0) {
			if (leftLabel != 0) {
				return true;
			}
		}
		if (side == 1) {
			if (rightLabel != 0) {
				return true;
			}
		}
		if (side == 2) {
			if (rightBtn != 0) {
				return true;
			}
		}
		if (side == 3) {
			if (leftBtn != 0) {
				return true;
			}
		}
		return false;
	}

	private static void checkStartupUrl() {
		String url = midlet.getAppProperty("X-Mrg-GMG-URL");
		// When the property URL opens successfully, the application shuts itself down.
		boolean launched = openUrl(url);
		if (launched) {
			destroyMidlet();
		}
	}

	private static void drawScrollArrows(boolean upArrow, boolean downArrow) {
		if (loadingDotsPending) {
			return;
		}
		// Arrow height is half the soft-key strip height. The arrows are centred one pixel above
		// and below the strip's midline, y = c.
		int h = 298 - (297 - getFontHeight(1024)) >> 1;
		int c = 298 - h;
		int m = h;
		c--;
		// A touched arrow is drawn in white. Otherwise it is drawn in the accent colour.
		boolean upLit = isTouchZonePressed(2);
		boolean downLit = isTouchZonePressed(3);
		if (upLit) {
			graphics2.setColor(16777215);
		} else {
			graphics2.setColor(16763904);
		}
		if (upArrow) {
			fillTriangle(121 - m, c - 1, 120 + 1, c - h - 1, m + 121, c - 1);
		}
		if (downLit) {
			graphics2.setColor(16777215);
		} else {
			graphics2.setColor(16763904);
		}
		if (downArrow) {
			fillTriangle(121 - m, c + 1, 120 + 1, c + h + 1, m + 121, c + 1);
		}
		// Black outlines are drawn after the fills so they stay visible on top.
		graphics2.setColor(0);
		if (upArrow) {
			drawTriangle(121 - m, c - 1, 120 + 1, c - h - 1, m + 121, c - 1);
		}
		if (downArrow) {
			drawTriangle(121 - m, c + 1, 120 + 1, c + h + 1, m + 121, c + 1);
		}
	}

	private static void drawSoftKeys(int leftLabel, int rightLabel) {
		if (loadingDotsPending) {
			return;
		}
		blinkState = 0;
		boolean leftHighlight = false;
		boolean rightHighlight = false;
		// Soft-key highlighting uses the strip minus a font-height band around the centre. That
		// band is left for the scroll arrows.
		if (touchY > 297 - getFontHeight(1024) && touchY < 298) {
			if (touchX < 120 - getFontHeight(512)) {
				leftHighlight = true;
			} else if (touchX > 120 + getFontHeight(512)) {
				rightHighlight = true;
			}
		}
		graphics2.setColor(16763904);
		if (leftHighlight) {
			graphics2.setColor(16777215);
		}
		if (leftLabel != -1) {
			drawText(1024, labels[leftLabel], 3, 297 - getFontHeight(1024),
					Graphics.LEFT | Graphics.TOP);
		}
		graphics2.setColor(16763904);
		if (rightHighlight) {
			graphics2.setColor(16777215);
		}
		if (rightLabel != -1) {
			drawText(1024, labels[rightLabel], 240 - 3, 297 - getFontHeight(1024),
					Graphics.RIGHT | Graphics.TOP);
		}
	}

	private static void drawScreen() {
		setClip(0, 0, 240, 298);
		if (commandDisabled) {
			drawFrame();
			int y = 22 + getFontHeight(1);
			graphics2.setColor(16763904);
			drawLines(512, 7, y, boardTop * linesPerPage);
			boolean hasUp = boardTop > 0;
			boolean hasDown = boardTop < pageCount - 1;
			drawScrollArrows(hasUp, hasDown);
			int leftKey = 1;
			drawSoftKeys(leftKey, 2);
			return;
		}
		if (firstRun) {
			// The second page appears after 2 seconds, after 3 more a key press is simulated
			int row = 0;
			if (elapsedTime >= lastRowSaved + 2000) {
				row = 1;
			}
			if (elapsedTime >= lastRowSaved + 2000 + 3000) {
				instance.keyPressed(flagBits[12] - 204);
			} else if (needsRedraw || row > lastRow) {
				if (row == 0) {
					graphics2.setColor(14483456);
					graphics2.drawRect(0, 0, 240, 298);
					graphics2.fillRect(0, 0, 240, 298);
					drawMessage(5, 120, 119, 3, 0);
				} else {
					graphics2.setColor(14483456);
					graphics2.drawRect(0, 0, 240, 298);
					graphics2.fillRect(0, 0, 240, 298);
					drawMessage(6, 120, 103, 3, 0);
					drawMessage(7, 120, 222, 3, 0);
				}
				lastRow = row;
			}
			int rightKey = -1;
			int leftKey = 32;
			drawSoftKeys(leftKey, rightKey);
			return;
		}
		idleFlag = true;
		drawFrame();
		int y = 22 + getFontHeight(1);
		blinkState = 0;
		graphics2.setColor(16763904);
		drawText(513, labels[screenArg], 120, 18, Graphics.HCENTER
				| Graphics.TOP);
		int leftKey = -1;
		boolean hasUp = false;
		boolean hasDown = false;
		// The right soft key shows label 5 on any page after the first. On the first page it shows
		// 8 or 7 depending on fastMode.
		int rightKey = (pageIndex > 0 ? 5 : fastMode ? 8 : 7);
		switch (menuMode) {
		case 0:
			// At most boardLeft rows are drawn, starting at scrollTop.
			for (int row = scrollTop; row < itemCount && (row - scrollTop < boardLeft); row++) {
				// Each item record holds four shorts: type, setting index, disabled flag, label
				int flagBase = itemOrder[row] << 2;
				short flag = flagBits[flagBase + 181];
				short ref = flagBits[181 + (flagBase + 1)];
				short value1 = flagBits[181 + (flagBase + 2)];
				short label = flagBits[181 + (flagBase + 3)];
				String text = labels[label];
				int color = 16763904;
				if (flag == 4) {
					text = new StringBuffer().append(text).append(" : ")
							.toString();
					if (levelData[ref] == 1) {
						text = new StringBuffer().append(text)
								.append(labels[9]).toString();
					} else {
						text = new StringBuffer().append(text)
								.append(labels[10]).toString();
					}
				}
				int textX = 120;
				if (flag == 5) {
					text = new StringBuffer().append(text).append(" : ")
							.toString();
					int textWidth = textWidth(512, text);
					// The label plus a 60-pixel bar is centred on x = 120. The bar starts right
					// after the label, and the label is re-centred to its own left part.
					int barLeft = 120 - (textWidth + 60 >> 1) + textWidth;
					textX = barLeft - (textWidth >> 1);
					if (ref == 0) {
						// Item setting 0 uses slot 1 for its level, the same slot that
						// adjustVolume changes.
						drawVolumeBar(barLeft, y, 60, getFontHeight(512),
								levelData[1]);
					} else {
						drawVolumeBar(barLeft, y, 60, getFontHeight(512),
								levelData[ref]);
					}
				}
				if (value1 == 1) {
					color = 5592405;
				} else {
					if (row == cursor) {
						color = 16777215;
						if (flag == 4) {
							leftKey = 6;
						} else if (flag == 5) {
							if (ref == 0) {
								// The left soft key chooses label 9 or 10 depending on whether the
								// level is zero.
								leftKey = (levelData[1] == 0 ? 0 : 1) + 9;
							} else {
								leftKey = (levelData[ref] == 0 ? 0 : 1) + 9;
							}
						} else {
							leftKey = 4;
						}
					}
				}
				blinkState = 0;
				graphics2.setColor(color);
				drawText(512, text, textX, y, Graphics.HCENTER
						| Graphics.TOP);
				if (((flag == 5 || flag == 6) && row == cursor)) {
					int labelWidth = textWidth(
							512,
							new StringBuffer()
									.append(labels[flagBits[181 + ((flagBase >> 2 << 2) + 3)]])
									.append(flag == 5 ? " : " : "")
									.toString());
					int gap = (flag == 5 ? 60 : 1);
					int fullWidth = labelWidth + gap + 2 + 3;
					if (!loadingDotsPending) {
						int midY = y + (getFontHeight(512) >> 1);
						int arrowHalf = getFontHeight(512) >> 1;
						int halfWidth = fullWidth >> 1;
						int l = 120 - halfWidth;
						int r = halfWidth + 120;
						// The arrow width is forced to be odd so the triangle tip lands on a whole
						// pixel.
						int m = ((arrowHalf & 1) != 0 ? arrowHalf : arrowHalf + 1);
						boolean outLeft = false;
						// When the arrows would leave the screen they are clamped to the edge.
						// They are then drawn only while audioPlaying is set.
						if (l - m < 0) {
							l = m;
							outLeft = true;
						}
						if (r + m >= 240) {
							r = 240 - m;
							outLeft = true;
						}
						if (!outLeft || audioPlaying) {
							graphics2
									.setColor(isTouchZonePressed(0)
											? 16777215
											: 16763904);
							fillTriangle(l - 1, midY - arrowHalf, l - m, midY,
									l - 1, midY + arrowHalf);
							graphics2
									.setColor(isTouchZonePressed(1)
											? 16777215
											: 16763904);
							fillTriangle(r + 1, midY - arrowHalf, r + m, midY,
									r + 1, midY + arrowHalf);
						}
					}
				}
				y += getFontHeight(512);
			}
			hasUp = scrollTop > 0;
			// Down stays possible until the last page of items starts at scrollTop.
			hasDown = scrollTop < (itemCount - boardLeft);
			drawScrollArrows(hasUp, hasDown);
			drawSoftKeys(leftKey, rightKey);
			return;
		case 1:
			graphics2.setColor(16763904);
			drawLines(512, 7, 22 + getFontHeight(1), scrollOffset);
			hasUp = scrollOffset > 0;
			hasDown = scrollOffset < maxScroll;
			drawScrollArrows(hasUp, hasDown);
			drawSoftKeys(-1, rightKey);
			return;
		case 2: {
			int value = highScores[pageIndex];
			if (value == 10) {
				drawFrame();
				int titleWidth = textWidth(513, labels[41]);
				graphics2.setColor(16763904);
				blinkState = 0;
				drawText(513, labels[41], 120 - (titleWidth >> 1), 18,
						Graphics.LEFT | Graphics.TOP);
				int shown = bestValue;
				if (shown < 1) {
					shown = 1;
				}
				boolean enabledLeft = (levelData[3] > 1 ? true : false);
				boolean enabledRight = (levelData[3] > 1 ? true : false);
				// The triangle height is rounded down to even so its midpoint is a whole pixel.
				int markHeight = barSize - barSize % 2;
				int x1 = barX;
				int y1 = barY + (markHeight >> 1);
				int x2 = barX + (markHeight >> 1);
				int y2 = barY;
				int x3 = barX + (markHeight >> 1);
				int y3 = barY + markHeight;
				graphics2.setColor(0);
				// A black copy offset by (-1, +1) acts as a drop shadow under each arrow.
				fillTriangle(x1 - 1, y1 + 1, x2 - 1, y2 + 1, x3 - 1,
						y3 + 1);
				if (enabledLeft) {
					if (touchX >= x1 && touchX <= x2 && touchY >= y2
							&& touchY <= y3) {
						graphics2.setColor(16777215);
					} else {
						graphics2.setColor(16763904);
					}
				} else {
					graphics2.setColor(5592405);
				}
				fillTriangle(x1, y1, x2, y2, x3, y3);
				String valueStr = new StringBuffer().append(shown)
						.toString();
				graphics2.setColor(16763904);
				blinkState = 0;
				drawText(512, valueStr, barX + (barWidth >> 1), barY
						+ (barSize >> 3), Graphics.HCENTER | Graphics.TOP);
				x1 = barX2;
				y1 = barY + (markHeight >> 1);
				x2 = barX2 - (markHeight >> 1);
				y2 = barY;
				x3 = barX2 - (markHeight >> 1);
				y3 = barY + markHeight;
				graphics2.setColor(0);
				fillTriangle(x1 - 1, y1 + 1, x2 - 1, y2 + 1, x3 - 1,
						y3 + 1);
				if (enabledRight) {
					if (touchX >= x2 && touchX <= x1 && touchY >= y2
							&& touchY <= y3) {
						graphics2.setColor(16777215);
					} else {
						graphics2.setColor(16763904);
					}
				} else {
					graphics2.setColor(5592405);
				}
				fillTriangle(x1, y1, x2, y2, x3, y3);
				drawSoftKeys(36, 5);
				return;
			}
			if (value == 5) {
				drawFrame();
				int titleWidth = textWidth(513, labels[37]);
				graphics2.setColor(16763904);
				blinkState = 0;
				drawText(513, labels[37], 120 - (titleWidth >> 1), 18,
						Graphics.LEFT | Graphics.TOP);
				drawLines(512, 7, 22 + getFontHeight(1), scrollSlider);
				hasUp = scrollSlider > 0;
				hasDown = scrollSlider < maxScroll;
				drawScrollArrows(hasUp, hasDown);
				int softRight = -1;
				int softLeft = -1;
				if (barDragging) {
					softLeft = 17;
				} else {
					softRight = 5;
				}
				drawSoftKeys(softLeft, softRight);
			}
			break;
		}
		default:
			break;
		}
	}

	private static void adjustVolume(int channel, int step) {
		if (channel == 0) {
			// A step of 100 toggles between mute and full level: any level above 0 becomes 0, and
			// 0 becomes 64.
			if (step == 100) {
				if (levelData[1] > 0) {
					levelData[1] = 0;
				} else {
					levelData[1] = 64;
				}
			} else if (step > 0) {
				// Stepping past 64 wraps to 0, and stepping below 0 wraps to 64. Levels therefore
				// cycle through 0, 8, …, 64.
				levelData[1] += 8;
				if (levelData[1] > 64) {
					levelData[1] = 0;
				}
			} else {
				levelData[1] -= 8;
				if (levelData[1] < 0) {
					levelData[1] = 64;
				}
			}
			// Slot 0 mirrors whether sound is on, so a level of 0 means off.
			if (levelData[1] == 0) {
				levelData[0] = 0;
			} else {
				levelData[0] = 1;
			}
			setVolume(levelData[1]);
			return;
		}
	}

	private static void drawVolumeBar(int x, int y, int width, int height,
			int level) {
		int segCount = 8;
		// Segment width is kept in 8.8 fixed point. For example, width 60 gives 15360 per segment,
		// and 15360 >> 8 gives 7.5 truncated to 7 pixels.
		int segWidth = (width << 8) / segCount;
		for (int i = 0; i < segCount; i++) {
			// Lit segment count is level*8/64, so level 64 lights all 8 segments and level 8
			// lights one.
			if (((level << 3) >> 6) > i) {
				graphics2.setColor(-1);
			} else {
				graphics2.setColor(-12303292);
			}
			// Segment heights rise linearly to make a staircase. Every segment is at least 1 pixel
			// tall.
			int seg_h = (i + 1) * (height - 2) / (segCount + 1);
			if (seg_h <= 0) {
				seg_h = 1;
			}
			int x3 = i * (segWidth >> 8);
			int y3 = 1 + (height - 2) - seg_h;
			graphics2.fillRect(x + x3, y + y3, (segWidth >> 8) - 1, seg_h);
		}
	}

	private static boolean loadScores(int level) {
		boolean success = false;
		if (scores == null) {
			// Score table of 50 ints in five blocks of 10 entries. In order: score, rank number, a
			// block reset to 0, a seconds timestamp, and a last block reset to 0.
			scores = new int[10 * 5];
			// Name table of 20 strings in two blocks of 10. The first block holds the shown names
			// and the second block is reset to empty strings.
			highScoreNames = new String[10 * 2];
		}
		lastCachedScore = level;
		// Records are keyed by "420" followed by the level number, so level 3 reads record "4203".
		// This key must match the one in saveScores.
		byte[] data = readRecord("420" + lastCachedScore);
		if (data != null) {
			// A truncated or malformed record is silently ignored and still reported as success.
			// Entries read before the failure keep their new values and the rest keep the old
			// ones.
			try {
				levelDataStream = new ByteArrayInputStream(data);
				dataInput = new DataInputStream(levelDataStream);
				for (int i = 0; i < scores.length; i++) {
					scores[i] = dataInput.readInt();
				}
				for (int i = 0; i < highScoreNames.length; i++) {
					highScoreNames[i] = dataInput.readUTF();
				}
				levelDataStream = null;
				dataInput = null;
			} catch (Exception e) {
			}
			success = true;
		} else {
			// A missing record is replaced by a freshly reset table, which is also written back.
			// The caller still gets false.
			resetScores(level);
			return false;
		}
		return success;
	}

	private static boolean saveScores() {
		// A negative cached level means no table is loaded, so there is nothing to write.
		if (lastCachedScore < 0) {
			return false;
		}
		boolean success = false;
		try {
			saveBuffer = new ByteArrayOutputStream();
			saveWriter = new DataOutputStream(saveBuffer);

			for (int i = 0; i < scores.length; i++) {
				saveWriter.writeInt(scores[i]);
			}
			for (int i = 0; i < highScoreNames.length; i++) {
				saveWriter.writeUTF(highScoreNames[i]);
			}

			byte[] data = saveBuffer.toByteArray();
			saveBuffer = null;
			saveWriter = null;
			// The write order must mirror loadScores exactly: all 50 ints first, then all 20 UTF
			// strings.
			return writeRecord("420" + lastCachedScore, data);
		} catch (Exception e) {
		}
		return success;
	}

	private static void resetScores(int level) {
		if (scores == null) {
			scores = new int[10 * 5];
			highScoreNames = new String[10 * 2];
		}
		lastCachedScore = level;
		for (int i = 0; i < 10; i++) {
			// Ranks are 1-based, so entry 0 shows rank 1 and entry 9 shows rank 10.
			scores[i + 10] = i + 1;
			scores[i] = 0;
			scores[i + 10 * 2] = 0;
			highScoreNames[i] = labels[24];
			scores[i + 10 * 4] = 0;
			// Every entry is stamped with the current time in whole seconds. The value is
			// truncated to an int.
			scores[i + 10 * 3] = (int) (System.currentTimeMillis() / 1000);
			highScoreNames[i + 10] = "";
		}
		// The reset table is persisted immediately, so a later load finds a record.
		saveScores();
	}

	private static void clearScores() {
		if (scores != null) {
			// Name references are dropped before the arrays themselves are released. The next load
			// or reset allocates the arrays again.
			for (int i = 0; i < 10 * 2; i++) {
				highScoreNames[i] = null;
			}
			scores = null;
			highScoreNames = null;
		}
	}

	private static String getScoresText(int level) {
		// The record is reread only when the level changes. Repeated calls for the same level
		// reuse the cached arrays.
		if (lastCachedScore != level) {
			loadScores(level);
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			// Each line is framed by control characters 0x14 and 0x15 between the rank/name part
			// and the score. Whatever renders this text must interpret them.
			sb.append('\u0014');
			sb.append(scores[i + 10]);
			sb.append(' ');
			sb.append(highScoreNames[i]);
			sb.append('\u0015');
			sb.append(scores[i]);
		}
		return sb.toString();
	}

}
