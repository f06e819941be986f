package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int chunkStart;
    private static int chunkLength;
    private static int dataLength;
    private static byte[] plteTag = "PLTE".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] pngBuffer = new byte[4096];
    private static byte[] resourceBuffer = new byte[15967];
    private static boolean imagesReady;
    private static int animFrame;
    private static int animTimer;
    private static int animSpeed;
    private static Image[] images = new Image[68];
    private static boolean[] groupLoaded;
    private static int playingResource;
    private static byte[][] resourceData;
    private static boolean resourcesOpen = false;
    private static int pendingSound = -1;
    private static int soundCounter = 0;
    private static int currentTime;
    private static int frameDelta;
    private static boolean soundEnabled;
    private static int loadStep;
    private static byte[] saveData;
    private static byte[] resourceTypes;
    private static short[] resourceIndex;
    private static int[] resourceOffsets;
    private static int dragStartX;
    private static int pointerX;
    private static int pointerY;
    private static int dragStartY;
    private static String[] texts = new String[65];
    private static int menuIndex;
    private static int menuOffset = 0;
    private static Graphics graphics;
    private static ByteArrayInputStream byteInput;
    private static DataInputStream dataInput;
    private static boolean pointerMode;
    private static boolean keyMode;
    private static boolean redrawAll;
    private static boolean inputLocked;
    private static int[] popupValues = new int[5];
    private static int[] popupTimes = new int[5];
    private static int scrollMax;
    private static int scrollPos;
    private static short[] sineTable;
    private static String message;
    private static Effect[] effects;
    private static int effectCount;
    private static int effectTimer;
    private static boolean longTexts;
    private static int score;
    private static int shownScore;
    private static boolean scoreChanged;
    private static boolean[] comboFlags;
    private static int comboCount;
    private static int chainCount;
    private static int[] board;
    private static Cell[] matches;
    private static boolean[] marked;
    private static int lastMatch;
    private static int[] clearedCells;
    private static int topRow;
    private static int bottomRow;
    private static boolean[] bonusActive;
    private static int[] bonusTimes;
    private static int bonusCount;
    private static Piece currentPiece;
    private static Piece nextPiece;
    private static boolean dropping;
    private static int rightMoveTime;
    private static int leftMoveTime;
    private static int sparkCount;
    private static int[] sparkX;
    private static int[] sparkY;
    private static int[] sparkType;
    private static FallingGem[] fallingGems;
    private static int fallingCount;
    private static int fallProgress;
    private static int[] labelX;
    private static int[] labelY;
    private static int[] labelValue;
    private static int labelCount;
    private static int totalCleared;
    private static int totalChains;
    private static int totalCombos;
    private static int totalBonuses;
    private static boolean gameEnded;
    private static int gameState;
    private static int level;
    private static int stateTimer;
    private static int gemsToNext;
    private static int speed;
    private static int levelGems;
    private static boolean bonusMode;
    private static int bonusValue;
    private static int levelStartTime;
    private static boolean practiceMode;
    private static boolean timeFrozen;
    private static int stateStartTime;
    private static int pauseStartTime;
    private static boolean levelActive;
    private static boolean resumeSaved;
    private static boolean downPressed;
    private static boolean upPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean levelSkipped;
    private static boolean pointerOnBoard;
    private static int bonusStartTime;

    private static void drawTimer() {
        int remaining;
        if (gameState == 6) {
            // While state 6 is shown the clock stays frozen at the moment that state began, so the
            // remaining time no longer counts down.
            remaining = 30000 - (stateStartTime - levelStartTime);
        } else if (gameState == 8) {
            remaining = 30000;
        } else {
            remaining = 30000 - (currentTime - levelStartTime);
        }
        // Fires on the one frame where the remaining time crosses ten seconds: the previous frame
        // still had more than 10000 ms left, this one has 10000 or less.
        if (frameDelta + remaining > 10000 && remaining <= 10000) {
            showPopup(texts[55], 16711680, 73, 139, 250, 16776960);
        }
        int seconds;
        // Remaining time goes negative once the limit has passed, so the displayed seconds are
        // clamped at zero.
        if ((seconds = remaining / 1000) < 0) {
            seconds = 0;
        }
        graphics.setColor(0);
        graphics.fillRect(191, 202, 33, 19);
        // The counter blinks during the last ten seconds
        if (gameState == 6 || gameState == 7 || gameState != 8 && remaining > 10000 || remaining / 250 % 2 == 0) {
            drawCenteredText(new StringBuffer().append(seconds).toString(), 207, 216, 33);
        }
    }

    private static void drawFallingGems() {
        // Limits drawing to the board area so gems sliding in from above row 2 stay hidden; the
        // clip is restored to the full screen afterwards.
        setClipArea(9, 26, 128, 226);
        int progress = fallProgress;
        for (int i = 0; i < fallingCount; i++) {
            int motion = fallingGems[i].motion;
            int gem = fallingGems[i].gem;
            int column = fallingGems[i].column;
            int row = fallingGems[i].row;
            int dx = 0;
            int dy = 0;
            // Every gem is drawn 8 pixels to the left of its column position unless its motion
            // sets dx itself.
            dx -= 8;
            if (motion == 0) {
                // Progress runs from 0 to 1000 and maps to 0 to 90 degrees, so a curved move ends
                // a full 14-pixel row lower; at progress 500 the angle is 45 and dy is about 14 -
                // 14 * 0.707, roughly 4.
                dy = 0 + (14 - 14 * cosine(progress * 90 / 1000, 1024) / 1024);
                dx = -8 + 8 * sine(progress * 90 / 1000, 1024) / 1024;
            } else if (motion == 1) {
                dy = 0 + (14 - 14 * cosine(progress * 90 / 1000, 1024) / 1024);
                // The extra 1 pixel makes the leftward curve end one pixel further than the
                // rightward one of the same width.
                dx = -8 - (1 + 8 * sine(progress * 90 / 1000, 1024) / 1024);
            } else if (motion == 2) {
                dy = 0 + progress * 14 / 1000;
            } else if (motion == 4) {
                dx = -8 + progress * 8 / 1000;
            } else if (motion == 3) {
                dx = -8 - progress * 8 / 1000;
            } else if (motion == 7) {
                dy = 0 + (14 - 14 * cosine(progress * 90 / 1000, 1024) / 1024);
                // Motions 7 and 8 curve across 16 pixels, twice the sideways travel of motions 0
                // and 1.
                dx = -8 + 16 * sine(progress * 90 / 1000, 1024) / 1024;
            } else if (motion == 8) {
                dy = 0 + (14 - 14 * cosine(progress * 90 / 1000, 1024) / 1024);
                dx = -8 - (1 + 16 * sine(progress * 90 / 1000, 1024) / 1024);
            }
            // Rows 0 and 1 lie above the visible board, which starts at row 2, 14 pixels per row.
            drawGem(gem, 9 + columnX(column) + dx, 26 + 14 * (row - 2) + dy);
        }
        setClipArea(0, 0, 240, 298);
    }

    private static void startGame() {
        message = null;
        stopSound();
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        downPressed = false;
        stateTimer = 0;
        // Graphics, sounds and resources for play are loaded before any state is built, because
        // the restore path and the intro both draw right away.
        loadImageGroup(3);
        loadSoundGroup(2);
        loadResourceGroup(1);
        if (sineTable == null) {
            // Builds a 360-entry sine table with the cosine recurrence in fixed point
            int[] table = new int[360];
            // The recurrence cos((n+1)a) = 2cos(a)cos(n a) - cos((n-1)a) is seeded with cos 0 and
            // cos 1 degree in 2^30 fixed point; the multiplier is 2cos(1 degree) in the same
            // scale, so each step needs one multiply and a 30-bit shift.
            long previous = 1073741824L;
            long current = 1073578287L;
            // Shifting by 14 leaves 16-bit fixed point, so table[0] is 65536 for 1.0.
            table[0] = (int) (previous >> 14);
            table[1] = (int) (current >> 14);
            for (int i = 2; i < 90; i++) {
                long next = (current * 2147156574L >> 30) - previous;
                table[i] = (int) (next >> 14);
                previous = current;
                current = next;
            }
            // Pinned to exactly zero rather than taken from the recurrence, whose rounding error
            // grows with every step.
            table[90] = 0;
            // Mirrors the first quadrant into the second with its sign flipped, giving cosine up
            // to 180 degrees.
            for (int i = 89; i > 0; i--) {
                table[i + 90] = -table[90 - i];
            }
            // Pinned to exactly -1.0 for the same reason as the zero at 90 degrees.
            table[180] = -65536;
            // Cosine is symmetric about 180 degrees, so the second half repeats the first half in
            // reverse.
            for (int i = 179; i > 0; i--) {
                table[i + 180] = table[180 - i];
            }
            sineTable = new short[360];
            for (int i = 0; i < 360; i++) {
                // Shifting the phase by 270 degrees turns the cosine table into sine, and the
                // extra shift by 2 scales 1.0 down to 16384 so every entry fits in a short.
                sineTable[i] = (short) (table[(i + 270) % 360] >> 2);
            }
        }
        totalCleared = 0;
        totalChains = 0;
        totalCombos = 0;
        totalBonuses = 0;
        effects = new Effect[10];
        for (int i = 0; i < 10; i++) {
            effects[i] = new Effect();
        }
        effectCount = 0;
        effectTimer = 0;
        longTexts = false;
        // Any of the texts 48 to 55 that is 126 pixels or wider switches every label to the long
        // layout.
        for (int i = 48; i <= 55; i++) {
            if (textWidth(1024, texts[i]) >= 126) {
                longTexts = true;
            }
        }
        score = 0;
        shownScore = 0;
        comboCount = 0;
        chainCount = 0;
        scoreChanged = true;
        comboFlags = new boolean[8];
        for (int i = 0; i < 7; i++) {
            comboFlags[i] = false;
        }
        topRow = 2;
        bottomRow = 9;
        matches = new Cell[128];
        for (int i = 0; i < matches.length; i++) {
            matches[i] = new Cell();
            matches[i].row = -1;
            matches[i].column = -1;
        }
        lastMatch = -1;
        marked = new boolean[144];
        for (int i = 0; i < marked.length; i++) {
            marked[i] = false;
        }
        clearedCells = new int[0];
        bonusActive = new boolean[8];
        bonusTimes = new int[8];
        bonusCount = 0;
        pointerOnBoard = false;
        // The order of reads below must match the order the game was written in exactly;
        // DataInputStream carries no field tags, and one field out of place shifts every value
        // after it.
        if (resumeSaved) {
            board = new int[144];
            for (int i = 0; i < 144; i++) {
                board[i] = 0;
            }
            initBoard(false);
            fallingGems = new FallingGem[240];
            fallingCount = 0;
            for (int i = 0; i < 240; i++) {
                fallingGems[i] = new FallingGem();
            }
            labelX = new int[3];
            labelY = new int[3];
            labelValue = new int[3];
            labelCount = 0;
            sparkX = new int[3];
            sparkY = new int[3];
            sparkType = new int[3];
            sparkCount = 0;
            byte[] saved = readRecord("mrg_pup_sd");
            // Restores the game that was saved when it was left
            try {
                byteInput = new ByteArrayInputStream(saved);
                level = (dataInput = new DataInputStream(byteInput)).readInt();
                // Reset right after the level is read, so that the saved values read next
                // overwrite the defaults reset gives.
                resetLevel();
                gameState = dataInput.readInt();
                gemsToNext = dataInput.readInt();
                levelGems = dataInput.readInt();
                bonusMode = dataInput.readBoolean();
                bonusValue = dataInput.readInt();
                // Times are stored as elapsed milliseconds and rebuilt against the current clock,
                // so time spent away from the game does not count.
                levelStartTime = currentTime - dataInput.readInt();
                timeFrozen = dataInput.readBoolean();
                stateStartTime = currentTime - dataInput.readInt();
                pauseStartTime = currentTime - dataInput.readInt();
                levelActive = dataInput.readBoolean();
                speed = dataInput.readInt();
                int savedScore;
                score = savedScore = dataInput.readInt();
                shownScore = savedScore;
                scoreChanged = true;
                for (int i = 0; i < 144; i++) {
                    board[i] = dataInput.readByte();
                }
                currentPiece.spawnTime = currentTime;
                // The falling piece always restarts at the top in column 8 rather than at its
                // saved position.
                currentPiece.column = 8;
                currentPiece.row = 0;
                currentPiece.flipped = dataInput.readBoolean();
                currentPiece.first = dataInput.readInt();
                currentPiece.second = dataInput.readInt();
                currentPiece.third = dataInput.readInt();
                currentPiece.fallTime = dataInput.readInt();
                nextPiece.spawnTime = 0;
                nextPiece.column = dataInput.readInt();
                nextPiece.row = dataInput.readInt();
                nextPiece.flipped = dataInput.readBoolean();
                nextPiece.first = dataInput.readInt();
                nextPiece.second = dataInput.readInt();
                nextPiece.third = dataInput.readInt();
                nextPiece.fallTime = 0;
                for (int i = 0; i < 8; i++) {
                    bonusActive[i] = dataInput.readBoolean();
                    bonusTimes[i] = dataInput.readInt();
                }
                bonusCount = dataInput.readInt();
                bonusStartTime = currentTime - dataInput.readInt();
            } catch (Exception e) {}
            resumeSaved = false;
            // State 8 is the intro screen; every other restored state goes straight back into
            // play.
            if (gameState != 8) {
                beginPlay(false);
            }
        } else {
            resetLevel();
            board = new int[144];
            for (int i = 0; i < 144; i++) {
                board[i] = 0;
            }
            initBoard(true);
            fallingGems = new FallingGem[240];
            fallingCount = 0;
            for (int i = 0; i < 240; i++) {
                fallingGems[i] = new FallingGem();
            }
            labelX = new int[3];
            labelY = new int[3];
            labelValue = new int[3];
            labelCount = 0;
            sparkX = new int[3];
            sparkY = new int[3];
            sparkType = new int[3];
            sparkCount = 0;
            score = 0;
            shownScore = 0;
            scoreChanged = true;
            prepareIntro();
            // New games open on the intro screen and wait for a key before play begins.
            gameState = 8;
        }
        gameEnded = false;
        redrawAll = true;
    }

    private static void endGame() {
        freeImageGroup(3);
        freeSoundGroup(2);
        // The sound playing is stopped first when it belongs to group 1, so no entry is cleared
        // while it is still in use.
        if (resourcesOpen) {
            int group = 1;
            if (groupLoaded[group]) {
                short first = resourceIndex[group + 107];
                short count = resourceIndex[group + 105];
                // Entry indices in group 1 fall within first to first + count - 1.
                if (first <= playingResource && first + count > playingResource) {
                    stopSound();
                }
            }
            if (groupLoaded[1]) {
                short first = resourceIndex[108];
                short count = resourceIndex[106];
                for (int entry = first; entry < first + count; entry++) {
                    byte type;
                    // Only these entry types hold buffers in resourceData; the other types own
                    // nothing to release.
                    switch (type = resourceTypes[entry]) {
                        case 1:
                        case 3:
                        case 4:
                        case 9:
                        case 15:
                        case 16:
                            {
                                short dataIndex = resourceIndex[entry + 109];
                                resourceData[dataIndex] = null;
                                break;
                            }
                        default:
                            break;
                    }
                }
                groupLoaded[1] = false;
            }
        }
        sparkCount = 0;
        sparkX = null;
        sparkY = null;
        sparkType = null;
        for (int i = 0; i < 240; i++) {
            fallingGems[i] = null;
        }
        fallingGems = null;
        fallingCount = 0;
        labelX = null;
        labelY = null;
        labelValue = null;
        labelCount = 0;
        currentPiece = null;
        nextPiece = null;
        if (board != null) {
            board = null;
        }
        for (int i = 0; i < matches.length; i++) {
            matches[i] = null;
        }
        matches = null;
        lastMatch = -1;
        marked = null;
        clearedCells = null;
        comboFlags = null;
        bonusActive = null;
        bonusTimes = null;
        for (int i = 0; i < 10; i++) {
            effects[i] = null;
        }
        effects = null;
        effectCount = 0;
        effectTimer = 0;
        sineTable = null;
        // Levels above 30 are clamped back to 30.
        if (level > 30) {
            level = 30;
        }
        stopSound();
        playSound(0, 0);
    }

    private static void handleGameInput(int event) {
        // List scrolling only reacts to key input, not pointer input, on the end-of-level, intro
        // and related screens.
        if (!inputLocked && (keyMode || !pointerMode) && (gameState == 6 || gameState == 7 || gameState == 8)) {
            int canScrollUp = 0;
            if (scrollPos > 0) {
                canScrollUp = 1;
            }
            int couldScrollUp = canScrollUp;
            int canScrollDown = 0;
            if (scrollPos < scrollMax) {
                canScrollDown = 1;
            }
            int couldScrollDown = canScrollDown;
            int stillUp = 0;
            int stillDown = 0;
            if (scrollPos > 0 && matchesKey(event, 131080) || isDirectionHeld(2)) {
                scrollList(4);
                int after = 0;
                if (scrollPos > 0) {
                    after = 1;
                }
                stillUp = after;
            } else if (scrollPos < scrollMax && matchesKey(event, 131082) || isDirectionHeld(3)) {
                scrollList(2);
                int after = 0;
                if (scrollPos < scrollMax) {
                    after = 1;
                }
                stillDown = after;
            }
            // Repaints everything once a scroll reaches either end, so the scroll arrow disappears
            // from the screen.
            if (couldScrollUp != 0 && stillUp == 0 || couldScrollDown != 0 && stillDown == 0) {
                redrawAll = true;
            }
        }
        if (gameState == 8 && matchesKey(event, 196620)) {
            beginPlay(true);
            return;
        }
        if (matchesKey(event, 196626)) {
            togglePause();
        }
        if (gameState == 8) {
            if (matchesKey(event, 199)) {
                beginPlay(true);
            }
            if (matchesKey(event, 251)) {
                beginPlay(true);
            }
            return;
        }
        if (gameState == 0) {
            if (matchesKey(event, 131072) && !dropping && canRotate()) {
                int first = currentPiece.first;
                int second = currentPiece.second;
                int third = currentPiece.third;
                // Turning swaps a different pair of gems depending on the piece's orientation, so
                // two turns undo each other.
                if (currentPiece.flipped) {
                    currentPiece.second = third;
                    currentPiece.third = second;
                } else {
                    currentPiece.first = third;
                    currentPiece.third = first;
                }
                currentPiece.flipped = !currentPiece.flipped;
            }
            if (matchesKey(event, 199) && !dropping) {
                int second = currentPiece.second;
                currentPiece.second = currentPiece.first;
                currentPiece.first = second;
            }
            if (matchesKey(event, 131074)) {
                dropping = true;
                // A hard drop moves the piece down one row at a time until it lands, then locks it
                // on the same input.
                while (!hasLanded()) {
                    currentPiece.row++;
                }
                playSound(7, 1);
                lockPiece();
            }
            if (isActionHeld(131076)) {
                leftPressed = true;
                if (!dropping) {
                    leftMoveTime = currentTime;
                    if (canMoveLeft()) {
                        currentPiece.column--;
                    }
                }
            }
            if (isActionHeld(131078)) {
                rightPressed = true;
                if (!dropping) {
                    rightMoveTime = currentTime;
                    if (canMoveRight()) {
                        currentPiece.column++;
                    }
                }
            }
            int y = pointerY;
            int x = pointerX;
            // The pause button is tested before the other touch buttons so a tap on it is not read
            // as a board tap.
            if (matchesKey(event, 251) && pointerX >= 179 && pointerX <= 197 && pointerY >= 261 && pointerY <= 279) {
                togglePause();
                clearPointer();
                return;
            }
            if (y != -1 && x != -1) {
                if (y >= 260) {
                    if (37 <= x && x <= 55 && 261 <= y && y <= 279) {
                        dropping = true;
                        while (!hasLanded()) {
                            currentPiece.row++;
                        }
                        playSound(7, 1);
                        lockPiece();
                    } else {
                        if (64 <= x && x <= 82 && 261 <= y && y <= 279) {
                            if (!dropping) {
                                int second = currentPiece.second;
                                currentPiece.second = currentPiece.first;
                                currentPiece.first = second;
                            }
                            clearPointer();
                            return;
                        }
                        // A tap in the lower strip that misses every button is dropped without
                        // clearing the pointer.
                        if (91 > x || x > 109 || 261 > y || y > 279) {
                            return;
                        }
                        if (!dropping && canRotate()) {
                            int first = currentPiece.first;
                            int second = currentPiece.second;
                            int third = currentPiece.third;
                            if (currentPiece.flipped) {
                                currentPiece.second = third;
                                currentPiece.third = second;
                            } else {
                                currentPiece.first = third;
                                currentPiece.third = first;
                            }
                            currentPiece.flipped = !currentPiece.flipped;
                        }
                    }
                    clearPointer();
                    return;
                }
                if (9 <= x && x <= 137) {
                    pointerOnBoard = true;
                }
            }
        }
    }

    private static void completeLevel(boolean finished) {
        levelActive = false;
        gameState = 6;
        int reached;
        // Level progress is only ever raised, never lowered, and is capped at 30 so it still fits
        // in a byte.
        if ((reached = level + 1) > saveData[3]) {
            if (reached >= 30) {
                saveData[3] = 30;
            } else {
                saveData[3] = (byte) reached;
            }
        }
        if (!practiceMode) {
            // The level bonus is only added outside practice mode; at level 5 that is 5000 points.
            score += 1000 * level;
        }
        for (int i = 0; i < 7; i++) {
            comboFlags[i] = false;
        }
        comboCount = 0;
        stateStartTime = 0;
        // Records whether the level ended without being finished, for the screen shown next.
        levelSkipped = !finished;
    }
}
