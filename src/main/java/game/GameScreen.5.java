package game;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int pngOffset;
    private static int pngLength;
    private static byte[] pngIendTag = "IEND".getBytes();
    private static byte[] pngIdatTag = "IDAT".getBytes();
    private static byte[] pngSource = new byte[15967];
    private static int chunkStart;
    private static int chunkLength;
    private static int chunkType;
    private static byte[] pngOutput = new byte[15967];
    private static VolumeControl volumeControl;
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static Font mediumFont = Font.getFont(0, 0, 8);
    private static int outlineColor;
    private static int pendingKey = -1;
    private static int lastKey = -1;
    private static int state;
    private static int gameTime;
    private static int tick;
    private static boolean muted;
    private static int[] directionKeys = new int[4];
    private static boolean busy;
    private static String[] texts = new String[65];
    private static int[] statValues = new int[20];
    private static boolean[] flags = new boolean[304];
    private static boolean repaintPending;
    private static Graphics graphics;
    private static boolean paintDone;
    private static boolean loading;
    private static boolean showProgress;
    public static boolean paused;
    private static boolean firstFrame;
    private static boolean fullRedraw;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int[] highScores;
    private static String[] highScoreNames;
    private static int visibleLines;
    private static int lineCount;
    private static int pageCount;
    private static int maxScroll;
    private static int[] lineAnchors = new int[140];
    private static String[] lineTexts = new String[140];
    private static String[] lineValues = new String[140];
    private static byte[] lineParagraphs = new byte[140];
    private static int highlightedParagraph;
    private static boolean layoutReady;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxW;
    private static int textBoxH;
    private static int textX;
    private static int textY;
    private static int maxLineWidth;
    private static int textFont;
    private static int scrollLine;
    private static int wrapWidth;
    private static int layoutFont;
    private static int layoutWidth;
    private static int layoutHeight;
    private static String layoutSource;
    private static String inputText;
    private static int inputMaxLength;
    private static String inputTitle;
    private static boolean inputActive;
    private static int inputMode;
    private static int inputReturnState;
    private static int inputCursor;
    private static boolean inputUpperCase;
    private static byte[] inputKeyMap;
    private static boolean inputDone;
    private static Random random;
    private static short[] sineTable;
    private static String boxText;
    private static int boxCachedX;
    private static int boxCachedY;
    private static int boxCachedAlign;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static FloatingText[] popups;
    private static int popupStart;
    private static int popupCount;
    private static boolean popupSingle;
    private static int targetScore;
    private static int displayedScore;
    private static int comboCount;
    private static Marker[] markers;
    private static int lastMarker;
    private static int level;
    private static int linesCleared;
    private static int stageGoal;
    private static boolean goalReached;
    private static int goalTime;

    // 按宽度断行；\u0015 把一行分成标签和数值两栏，\u0014/\u0016 切换对齐方式
    private static void wrapText(int font, String text, int width, int height, boolean remember) {
        // With remember set, the inputs are kept so the same layout can be rebuilt later.
        if (remember) {
            layoutFont = font;
            layoutSource = text;
            layoutWidth = width;
            layoutHeight = height;
        }
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int anchor = 17;
        for (int i = 0; i < 140; i++) {
            lineTexts[i] = null;
            lineValues[i] = null;
        }
        System.gc();
        wrapWidth = width;
        // A box shorter than one font line still shows one line, so paging never divides by zero.
        if ((visibleLines = height / fontHeight(font)) < 1) {
            visibleLines = 1;
        }
        lineCount = 0;
        String label = null;
        int valueStart = -1;
        int hasText = 0;
        highlightedParagraph = -1;
        int paragraph = 0;
        int lastTick = (int) System.currentTimeMillis();
        layoutReady = false;
        for (; pos < text.length(); pos++) {
            // During a long layout the busy indicator is refreshed at most every 250 ms, except
            // while loading with showProgress set.
            if ((!loading || !showProgress && loading) && (int) (System.currentTimeMillis() - lastTick) > 250) {
                busy = true;
                showBusy();
                lastTick = (int) System.currentTimeMillis();
            }
            int breakLine = 1;
            int splitWord = 0;
            int lineEnd = pos;
            int nextAnchor = -1;
            char ch;
            if ((ch = text.charAt(pos)) == '\n') {
                paragraph++;
            } else if (ch == '\u0014') {
                nextAnchor = 20;
            } else if (ch == '\u0016') {
                nextAnchor = 17;
            } else if (ch == '\u0015') {
                if (anchor == 20 && valueStart < 0) {
                    label = text.substring(lineStart + 1, pos);
                    valueStart = pos;
                    breakLine = 0;
                    ch = ' ';
                } else {
                    nextAnchor = 24;
                }
            } else {
                hasText = 1;
                breakLine = 0;
            }
            // Anchor markers before any visible text on the line take effect at once and are
            // skipped by advancing lineStart, so they never reach the output.
            if (hasText == 0 && nextAnchor != -1) {
                anchor = nextAnchor;
                breakLine = 0;
                nextAnchor = -1;
                lineStart++;
            } else if (breakLine == 0 && textWidth(font, text.substring(lineStart + 1, pos + 1)) >= wrapWidth) {
                breakLine = 1;
                if (valueStart >= 0) {
                    lineEnd = valueStart;
                    valueStart = -1;
                    nextAnchor = 24;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    // With no space to break at, the word is split. lineStart is stepped back
                    // below so the cut character starts the next line.
                    lineEnd = pos - 1;
                    splitWord = 1;
                }
            }
            if (ch == ' ') {
                lastSpace = pos;
            }
            // The last character always closes the final line, even when it does not fill the
            // width.
            if (breakLine == 0 && pos == text.length() - 1) {
                breakLine = 1;
                lineEnd = text.length();
            }
            if (breakLine != 0) {
                if (valueStart >= 0) {
                    lineTexts[lineCount] = label;
                    lineValues[lineCount] = text.substring(valueStart + 1, lineEnd);
                    // -65535 flags a two-column line for drawTextLines. The label is left-aligned
                    // and the value right-aligned at the wrap width.
                    lineAnchors[lineCount] = -65535;
                    valueStart = -1;
                } else {
                    lineTexts[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineAnchors[lineCount] = anchor;
                }
                lineStart = lineEnd;
                // The loop's pos++ resumes just after lineEnd, so the break character, usually the
                // space, is dropped.
                pos = lineEnd;
                if (splitWord != 0) {
                    lineStart--;
                }
                lineCount++;
                lastSpace = -1;
                hasText = 0;
                if (nextAnchor != -1) {
                    anchor = nextAnchor;
                }
                // The paragraph is stored for the next line, which is why the index is lineCount
                // after the increment. Line 0 keeps whatever it held before.
                lineParagraphs[lineCount] = (byte) paragraph;
                int lineWidth;
                // maxLineWidth only grows here. Callers reset it to 0 before a new layout.
                if ((lineWidth = textWidth(font, lineTexts[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
        }
        pageCount = 0;
        // Ceiling division by counting up. For example, 25 lines at 10 per page give 3 pages.
        while (pageCount * visibleLines < lineCount) {
            pageCount++;
        }
        // This is negative when everything fits. scrollText then clamps down-scrolling to that
        // value.
        maxScroll = lineCount - visibleLines;
        layoutReady = true;
        busy = false;
        System.gc();
    }

    /**
     * Draws up to visibleLines lines from firstLine down. Lines in highlightedParagraph are drawn
     * in black, and the caller's colour is restored afterwards.
     */
    private static void drawTextLines(int font, int x, int y, int firstLine) {
        if (!layoutReady) {
            return;
        }
        int line = firstLine;
        int color = graphics.getColor();
        while (line < firstLine + visibleLines && line < lineCount) {
            if (line >= 0 && line < 140) {
                int anchor = lineAnchors[line];
                int lineX = x;
                int twoColumns = 0;
                if (anchor == -65535) {
                    anchor = 20;
                    twoColumns = 1;
                }
                // Anchor bit 1 centres on half the wrap width and bit 8 right-aligns at the full
                // width.
                if ((anchor & 1) != 0) {
                    lineX = x + (wrapWidth >> 1);
                }
                if ((anchor & 8) != 0) {
                    lineX = x + wrapWidth;
                }
                if (lineParagraphs[line] == highlightedParagraph) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(color);
                }
                drawText(font, lineTexts[line], lineX, y, anchor);
                if (twoColumns != 0) {
                    drawText(font, lineValues[line], lineX + wrapWidth, y, 24);
                }
                y += fontHeight(font);
                line++;
                continue;
            }
            line++;
        }
        graphics.setColor(color);
    }

    /**
     * Direction 2 scrolls down and direction 4 scrolls up. Returns false when already at a limit,
     * after clamping scrollLine back.
     */
    private static boolean scrollText(int direction) {
        if (direction == 2 && ++scrollLine > maxScroll) {
            scrollLine = maxScroll;
            return false;
        }
        if (direction == 4 && --scrollLine < 0) {
            scrollLine = 0;
            return false;
        }
        return true;
    }

    /**
     * Runs a blocking modal loop until inputDone is set or gameThread is cleared, and returns the
     * edited text. showProgress is saved and restored around it. inputMaxLength is always set to
     * 64 whatever maxLength says.
     */
    private static String readInput(String title, String text, int maxLength, int mode) {
        inputUpperCase = false;
        inputTitle = title;
        inputMaxLength = 64;
        inputKeyMap = loadResource(0, 0, 52, (byte[]) null);
        inputMode = mode;
        inputText = text;
        inputCursor = 0;
        inputActive = true;
        inputDone = false;
        inputReturnState = state;
        boolean savedShowProgress = showProgress;
        showProgress = false;
        resetKeys();
        firstFrame = true;
        fullRedraw = true;
        while (!inputDone && gameThread != null) {
            // While paused, the loop sleeps in 100 ms steps but still leaves if the thread is
            // cleared.
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {}
                if (gameThread == null) {
                    break;
                }
            }
            readKeys();
            updateInput();
            if (gameThread == null) {
                break;
            }
            instance.renderFrame();
            // 等待本帧绘制完成
            do {
                repaintPending = false;
                try {
                    Thread.sleep(10L);
                } catch (Exception ignored) {}
            } while (!paintDone || repaintPending);
            firstFrame = false;
        }
        inputKeyMap = null;
        inputActive = false;
        showProgress = savedShowProgress;
        return inputText;
    }

    private static int min(int first, int second) {
        if (first <= second) {
            return first;
        }
        return second;
    }

    private static int max(int first, int second) {
        if (first >= second) {
            return first;
        }
        return second;
    }

    // 定点正弦：表值以 2^14 为 1
    private static int sin(int angle, int scale) {
        // angle % 360 is negative for negative angles, so callers must pass angles of 0 or more.
        return sineTable[angle % 360] * scale >> 14;
    }

    private static int cos(int angle, int scale) {
        // The scale argument is ignored, so the result is always cos·1024.
        return sin(angle + 90, 1024);
    }

    // 每三位数字加一个 '.' 分隔
    private static String formatThousands(int value) {
        String digits = new StringBuffer().append(value).toString();
        String result = "";
        int length = digits.length();
        for (int i = 0; i < length; i++) {
            result = new StringBuffer().append(digits.charAt(length - i - 1)).append(result).toString();
            if (i % 3 == 2 && i < length - 1) {
                result = new StringBuffer(".").append(result).toString();
            }
        }
        return result;
    }

    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    // 用精灵数字绘制居中的数字串
    private static void drawNumber(String text, int centerX, int y, int style) {
        y += 9;
        String digits = text;
        int width = 0;
        for (int i = 0; i < digits.length(); i++) {
            char ch = digits.charAt(i);
            int space = 0;
            if (ch == ' ') {
                space = 1;
            }
            int isSpace = space;
            if (ch >= '0' && ch <= '9') {
                width += glyphWidth(52 + (ch - 48));
            } else if (ch == '.') {
                width += 2;
            } else if (isSpace != 0) {
                width += 4;
            }
            if (isSpace == 0 && i < digits.length() - 1) {
                width += 2;
            }
        }
        int advance = width;
        int drawX = centerX - (advance >> 1);
        y -= 9;
        for (int i = 0; i < text.length(); i++) {
            int frame = -1;
            char ch;
            if ((ch = text.charAt(i)) >= '0' && ch <= '9') {
                advance = glyphWidth(frame = 52 + (ch - 48));
            } else if (ch == ' ') {
                drawX += 4;
            } else if (ch == '.') {
                frame = 62;
                advance = 2;
            }
            if (frame != -1) {
                drawSprite(frame, drawX, y, 36, 0);
                drawX += advance + 2;
            }
        }
    }

    private static String buildHighScoreText() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            // highScores holds three blocks of 10: scores at 0–9, the value at 10–19 and the value
            // at 20–29. All four fields are formatted through template texts[23].
            String[] values = {new StringBuffer().append(highScores[i + 10]).toString(), highScoreNames[i], formatThousands(highScores[i]),
                    new StringBuffer().append(highScores[i + 20]).toString()};
            buffer.append(formatText(texts[23], values));
        }
        return buffer.toString();
    }

    // 文本变化时重新排版并计算框位置，然后绘制带滚动箭头的文本框
    private static void drawTextBox(String text, int x, int y, int style) {
        if (boxText == null || !text.equals(boxText) || 7 != boxCachedX || 9 != boxCachedY || 12 != boxCachedAlign) {
            boxText = text;
            boxCachedX = 7;
            boxCachedY = 9;
            boxCachedAlign = 12;
            int align = 12;
            int top = 9;
            int left = 7;
            String source = text;
            maxLineWidth = 0;
            wrapText(0, source, 213, 264, true);
            textBoxX = left + 6;
            textBoxY = top + 8;
            textBoxW = 213;
            textBoxH = 264;
            textX = textBoxX;
            textY = textBoxY;
            int textHeight;
            // Text shorter than the box is centred vertically.
            if ((textHeight = lineCount * fontHeight(0)) < textBoxH) {
                textY = textY + (textBoxH >> 1) - (textHeight >> 1);
            }
            if (align != 0) {
                // Shrinking the box to the text height only happens when everything fits on one
                // page. Otherwise the full height is kept for scrolling.
                if (pageCount == 1) {
                    int spareHeight = 264 - textHeight;
                    if ((align & 4) != 0 && (align & 8) != 0) {
                        textBoxY += spareHeight >> 1;
                        textBoxH -= spareHeight;
                    } else if ((align & 4) != 0) {
                        textBoxY = textY = textBoxY + textBoxH - textHeight;
                        textBoxH = textHeight;
                    } else if ((align & 8) != 0) {
                        textY = textBoxY;
                        textBoxH = textHeight;
                    }
                }
                int spareWidth = 213 - maxLineWidth;
                if ((align & 1) != 0 && (align & 2) != 0) {
                    textBoxX += spareWidth >> 1;
                    textBoxW -= spareWidth;
                } else if ((align & 1) != 0) {
                    textBoxX += spareWidth >> 1;
                    textBoxW -= spareWidth >> 1;
                } else if ((align & 2) != 0) {
                    textBoxW -= spareWidth >> 1;
                }
            }
            // Adds back a 6 px horizontal and 8 px vertical margin around the text area to form
            // the frame rectangle.
            textBoxX -= 6;
            textBoxY -= 8;
            textBoxW += 12;
            textBoxH += 16;
            textFont = 0;
            scrollLine = 0;
            boxX = textBoxX;
            boxY = textBoxY;
            boxW = textBoxW;
            boxH = textBoxH;
        }
        graphics.setColor(16776960);
        drawFrame(boxX, boxY, boxW, boxH, 3);
        graphics.setColor(0);
        fillBox(boxX + 3, boxY + 3, boxW - 6, boxH - 6);
        graphics.setColor(16776960);
        drawHorizontalLine(boxX + 5, boxY + boxH - 3 + 1, boxX + boxW - 5);
        graphics.setColor(16776960);
        drawTextLines(textFont, textX, textY, scrollLine);
        boolean canScrollUp = false;
        if (scrollLine > 0) {
            canScrollUp = true;
        }
        boolean canScrollDown = false;
        if (scrollLine < maxScroll) {
            canScrollDown = true;
        }
        drawScrollArrows(canScrollUp, canScrollDown);
    }

    private static void updatePopup(int index) {
        // A popup lives 1024 ms. Popups expire oldest first from the ring head, so this assumes
        // the one being checked is the head.
        if (gameTime > popups[index].startTime + 1024) {
            popupStart = ++popupStart % 10;
            popupCount--;
            if (popupSingle) {
                fullRedraw = true;
            }
            return;
        }
        if (!popupSingle) {
            // Popups rise 37 px per second from startY. In single mode they stay still.
            popups[index].y = popups[index].startY - (gameTime - popups[index].startTime) * 37 / 1000;
        }
    }

    private static void drawPopups() {
        if (popupCount == 0) {
            return;
        }
        setClip(0, 26, 240, 226);
        int first;
        int last;
        int wrapFirst;
        int wrapLast;
        // 环形队列：超过末尾的部分从 0 开始绘制
        if (popupStart + popupCount < 10) {
            first = popupStart;
            last = popupStart + popupCount - 1;
            wrapFirst = -1;
            wrapLast = -1;
        } else {
            first = popupStart;
            last = 9;
            wrapFirst = 0;
            wrapLast = popupStart + popupCount - 1 - 10;
        }
        int start = 0;
        if (first >= 0) {
            start = first;
        }
        for (int i = start; i <= last; i++) {
            drawPopup(i);
        }
        if (wrapFirst != -1) {
            int wrapStart = 0;
            if (wrapFirst >= 0) {
                wrapStart = wrapFirst;
            }
            for (int i = wrapStart; i <= wrapLast; i++) {
                drawPopup(i);
            }
        }
        setClip(0, 0, 240, 298);
    }

    private static void drawPopup(int index) {
        graphics.setColor(popups[index].color);
        // During a blink the outline turns off every odd blinkPeriod interval.
        if (popups[index].blinkPeriod != 0 && (gameTime - popups[index].startTime) / popups[index].blinkPeriod % 2 != 0) {
            outlineColor = 0;
        } else {
            outlineColor = popups[index].outlineColor;
        }
        drawText(1024, popups[index].text, popups[index].x, popups[index].y, 33);
    }

    /**
     * In single mode any existing popup is dropped first. Otherwise the new popup is stacked below
     * the lowest live one, starting no higher than y 139, and it is discarded if it would start at
     * 252 or below.
     */
    private static void addPopup(String text, int color, int x, int y, int blinkPeriod, int highlight) {
        if (popupSingle && popupCount != 0) {
            popupStart = 0;
            popupCount = 0;
            fullRedraw = true;
        }
        int halfWidth = textWidth(1024, text) >> 1;
        // Clamps x so the text stays between 9 and 137 around a default centre of 73.
        if (73 - halfWidth <= 9) {
            x = halfWidth + 9 + 1;
        } else if (halfWidth + 73 >= 137) {
            x = 137 - halfWidth - 1;
        }
        if (!popupSingle) {
            int spacing = fontHeight(1024) + 4;
            int baseY = 139;
            int newY;
            if (popupCount != 0) {
                int first;
                int last;
                int wrapFirst;
                int wrapLast;
                if (popupStart + popupCount < 10) {
                    first = popupStart;
                    last = popupStart + popupCount - 1;
                    wrapFirst = -1;
                    wrapLast = -1;
                } else {
                    first = popupStart;
                    last = 9;
                    wrapFirst = 0;
                    wrapLast = popupStart + popupCount - 1 - 10;
                }
                int lowest = 26;
                int start = 0;
                if (first >= 0) {
                    start = first;
                }
                for (int i = start; i <= last; i++) {
                    if (popups[i].y > lowest) {
                        lowest = popups[i].y;
                    }
                }
                if (wrapFirst != -1) {
                    int wrapStart = 0;
                    if (wrapFirst >= 0) {
                        wrapStart = wrapFirst;
                    }
                    for (int i = wrapStart; i <= wrapLast; i++) {
                        if (popups[i].y > lowest) {
                            lowest = popups[i].y;
                        }
                    }
                }
                int below;
                if ((below = lowest + spacing) > baseY) {
                    newY = below;
                } else {
                    newY = baseY;
                }
            } else {
                newY = baseY;
            }
            y = newY;
            if (newY >= 252) {
                return;
            }
        }
        popupCount++;
        // The new slot is the ring tail. This assumes fewer than 10 popups are live; otherwise the
        // oldest is overwritten without being removed.
        int slot = (popupStart + popupCount - 1) % 10;
        popups[slot].text = text;
        popups[slot].finished = false;
        popups[slot].color = color;
        popups[slot].y = y;
        popups[slot].x = x;
        popups[slot].startTime = gameTime;
        popups[slot].startY = y;
        popups[slot].blinkPeriod = blinkPeriod;
        popups[slot].outlineColor = highlight;
    }

    // 显示分数逐步逼近目标分数
    private static int stepDisplayedScore() {
        if (displayedScore == targetScore) {
            return displayedScore;
        }
        if (displayedScore == targetScore - 1) {
            return ++displayedScore;
        }
        // Halves the remaining gap each step. Going from 0 toward 100 gives 50, 75, 87, 93 … and
        // the last step is forced to +1, because a halving gap of 1 adds 0.
        return displayedScore += targetScore - displayedScore >> 1;
    }

    private static void awardScore(int count, boolean special) {
        int points;
        // Counts below 3 and count 3 (which falls to the last branch) differ: 3 gives 2000 +
        // (3−10)·1000 = -5000. The tail rule is meant for counts of 11 and up.
        if (count < 3) {
            points = 40;
        } else if (count == 4) {
            points = 40;
        } else if (count == 5) {
            points = 60;
        } else if (count == 6) {
            points = 100;
        } else if (count == 7) {
            points = 180;
        } else if (count == 8) {
            points = 250;
        } else if (count == 9) {
            points = 1000;
        } else if (count == 10) {
            points = 2000;
        } else {
            points = 2000 + (count - 10) * 1000;
        }
        targetScore += points;
        if (comboCount != 0) {
            int comboSum = 0;
            for (int i = 1; i <= comboCount; i++) {
                comboSum += i;
            }
            // The combo bonus uses the triangular number of comboCount. With level 2, combo 3 and
            // count 5, it is 110·(6+1) = 770.
            int bonus = (90 + 10 * level) * (comboSum + count - 4);
            targetScore += bonus;
            if (comboCount == 1) {
                addPopup(texts[48], 16711680, 73, 139, 0, 16776960);
            } else {
                // Longer combos blink faster. Combo 4 blinks every 250 ms.
                addPopup(texts[48], 16711680, 73, 139, 1000 / comboCount, 16776960);
            }
        } else if (count > 8) {
            addPopup(texts[49], 16711680, 73, 139, 250, 16776960);
        }
        if (!goalReached) {
            int half = 0;
            // Fires when this clear moves lines from below to at least half of stageGoal. The test
            // (2n−1)/goal ≥ 1 means 2n > goal.
            if (((linesCleared + count << 1) - 1) / stageGoal >= 1) {
                half = 1;
            }
            int halfReached = half;
            int over = 0;
            if (linesCleared + count > 20) {
                over = 1;
            }
            int overReached = over;
            if (halfReached != 0 && ((linesCleared << 1) - 1) / stageGoal < 1) {
                addPopup(texts[52], 16711680, 73, 139, 250, 16776960);
            }
            // The over-20 message and goalTime are set only on the clear that first crosses 20
            // lines.
            if (overReached != 0 && linesCleared <= 20) {
                addPopup(texts[53], 16711680, 73, 139, 250, 16776960);
                goalTime = gameTime;
            }
        }
        if (special) {
            playSound(6, 1);
            return;
        }
        playSound(4, 1);
    }

    private static void clearMarkers() {
        // Only slots up to lastMarker are reset, and -1 marks both the slot and the whole list as
        // empty.
        for (int i = 0; i <= lastMarker; i++) {
            Marker marker = markers[i];
            marker.x = -1;
            marker.y = -1;
        }
        lastMarker = -1;
    }
}
