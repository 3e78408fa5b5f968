/*
 * Draws a striped message bar with a bitmap font, shows a blinking ready line or a status line,
 * and runs a blocking info dialog. init must run first: it builds the character map, loads the
 * font strips and sets the sizes that every drawing method uses. showMessage stores a message and
 * its animation settings, and each call to update advances it through entry (phase 0), hold (phase
 * 1) and exit (phase 2) by dispatching to one of the mode helpers. A helper sets priority back to
 * -1 when the animation finishes, and update then returns to the status line. loadInfo queues one
 * line of info text, and the next update shows it through showDialog, which loops until a key with
 * bit 1 is pressed.
 */
import javax.microedition.lcdui.Image;

/**
 * Message bar display, font rendering, HUD, and info dialogs.
 * Handles text rendering with a custom bitmap font, message slide
 * animations, the status HUD, and modal info dialogs loaded from info.txt.
 */
public final class MessageBar {
    /**
     * While the elapsed time is at or below this value, update blinks the ready text instead of a
     * message or the status line.
     */
    public static long readyUntil;
    public static Image fontImage;
    public static Image fontHalfImage;
    public static int charWidth;
    public static int charHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int barTop;
    public static int barHeight = 20;
    /**
     * The posTicks value last drawn as the status line; -1 forces the next status draw.
     */
    public static int lastStatus = -1;
    /**
     * X of the rightmost status character: the last slot of a 13-character field centred on
     * screen.
     */
    private static int statusRight;
    private static String message;
    /**
     * Priority of the current message, or -1 when none is showing; a new message needs a strictly
     * higher value.
     */
    public static int priority;
    private static int mode;
    /**
     * Hold length for phase 1, counted in updateMessage calls; values above 1000 make the text
     * blink.
     */
    private static int modeParam;
    private static int secondaryMode;
    private static int[] charX;
    private static int[] charY;
    /**
     * 0 entering, 1 holding, 2 leaving; slideChars also reaches 3 to finish, and a key skip sets
     * -1.
     */
    private static int phase;
    private static int startX;
    /**
     * slideChars uses it as the index of the one character now moving; bounceChars uses it as a
     * call counter.
     */
    private static int step;
    /**
     * Distance left for the sliding character; it restarts at screenWidth - startX for each
     * character.
     */
    private static int scrollX;
    /**
     * Indexed by character code minus 30; holds the glyph's position in the character set, or -1
     * for characters the font lacks.
     */
    private static short[] charMap;
    /**
     * Once set by choosing the second dialog option, loadInfo queues no more info text.
     */
    public static boolean dismissed;
    public static Image smallFontImage;
    private static int smallCharWidth;
    private static int lineHeight;
    private static String pendingInfo;
    /**
     * Indexed by Level.currentPlayer, then by info index.
     */
    public static boolean[][] infoShown = new boolean[4][40];
    /**
     * Counts skipped calls so that the throttled scrolling phases move only on every 8th update.
     */
    private static int frameDelay = 0;
    /**
     * Starts at 0 because screenWidth is still 0 when this initializer runs, so the first
     * drawStatus clears the bar.
     */
    private static int drawnWidth = screenWidth;


    public static final void init(int iScreenW, int iScreenH) {
        message = "";
        priority = -1;
        // Once both fonts exist, later calls only reset the message state; the screen sizes are
        // not updated.
        if (fontImage != null && smallFontImage != null)
            return;
        charMap = new short[200];
        String sCharSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ.0123456789<$\u00c4\u00d6\u00dc\u00ca\u00c9'\u00c7\u00db\u00b0\u00d4\u00c0\u00d3\u00c1\u00cd\u00c3\u00d9\u00c8!;-,\u00cc\u00d5:\u00c2%\u00d1";
        int sLen = sCharSet.length();
        for(short i = 0; i < 200; ++i)
            charMap[i] = -1;
        // Each character's code minus 30 is its slot; the highest code in the set stays below 230,
        // so every slot falls inside the 200 entries.
        for(short i = 0; i < sLen; ++i)
            charMap[sCharSet.charAt(i) - 30] = i;
        fontImage = PinballCanvas.loadImage("font.pim", '\0');
        fontHalfImage = PinballCanvas.loadImage("fonthalf.pim", '\0');
        int width;
        // A strip wider than 4 pixels gets its own small font with no extra gap; otherwise the
        // main font is reused and one pixel is added between characters.
        if((width = fontImage.getWidth()) > 4) {
            smallFontImage = PinballCanvas.loadImage("smlfont.pim", '\0');
            charWidth = width;
        } else {
            smallFontImage = fontImage;
            charWidth = width + 1;
        }
        smallCharWidth = smallFontImage.getWidth() + 1;
        charHeight = 6;
        lineHeight = 6;
        barHeight = charHeight + 3;
        MessageBar.screenWidth = iScreenW;
        screenHeight = iScreenH;
        // Example: screenWidth 128 and charWidth 6 give (128 - 78) / 2 + 72 = 97.
        statusRight = (MessageBar.screenWidth - 13 * charWidth) / 2 + 12 * charWidth;
        // Per-character positions for the message, so a message may hold at most 60 characters.
        charX = new int[60];
        charY = new int[60];
    }

    public static final void collectGarbage() {
        System.gc();
    }

    /**
     * delay acts as the message priority. mode chooses the entry animation, modeParam the hold
     * length, and secondaryMode the exit animation.
     */
    public static final void showMessage(String text, int delay,
                                    int mode, int modeParam, int secondaryMode) {

        // Equal or lower priorities are dropped, so a running message is only replaced by a more
        // important one.
        if (delay <= priority) return;

        // Text wider than the screen is always scrolled
        if (mode != 1 && text.length() * charWidth > MessageBar.screenWidth) {
            mode = 1;
            modeParam = 0;
            secondaryMode = 1;
        }

        MessageBar.message = text;
        priority = delay;
        MessageBar.mode = mode;
        MessageBar.modeParam = modeParam;
        MessageBar.secondaryMode = secondaryMode;
        frameDelay = 0;
        drawnWidth = MessageBar.screenWidth;
        MessageBar.drawBar();
        int msgLen = text.length();
        phase = 0;
        // The centred start of the text; setCentered and moveUp aim for this x, and slideChars
        // uses it to work out the travel distance.
        MessageBar.startX = (MessageBar.screenWidth - msgLen * charWidth) / 2;
        for(int i = 0; i < msgLen; ++i) {
            // Mode 3 drops the characters from just above the bar into their final columns; every
            // other mode lines them up off the right edge at row 1.
            if(mode != 3) {
                charX[i] = MessageBar.screenWidth + i * charWidth;
                charY[i] = 1;
            } else {
                charX[i] = MessageBar.startX + i * charWidth;
                charY[i] = -charHeight;
            }
        }

        step = 0;
        scrollX = MessageBar.screenWidth - MessageBar.startX;
    }

    /**
     * Draws the message bar: animates the current message, blinks the
     * ready text, or shows the status line once messages have expired.
     */
    public static final void update() {
        if (GameUtil.currentTable == 1 && ((BatLevel) RaceCar.renderer).active)
            ((BatLevel) RaceCar.renderer).paintOverlay();

        // showDialog blocks until the player closes the dialog, so the bar is drawn only after it
        // returns.
        if (pendingInfo != null)
            showDialog(false);

        long currentTime = GameUtil.getElapsedTime();
        // Skips redrawing when the status value is unchanged and no message or ready text is due;
        // the RaceCar flags are still set each call.
        if(lastStatus == RaceCar.posTicks && priority == -1 && currentTime > readyUntil) {
            RaceCar.started = true;
            RaceCar.holdState = 0;
            return;
        }

        // Scrolling phases only advance every 8th frame
        if((MessageBar.mode == 1 && phase == 0) ||
           (MessageBar.secondaryMode == 1 && phase == 2)) {

            ++frameDelay;
            if(frameDelay < 8) {
                return;
            }

            frameDelay = 0;
        }

        PinballCanvas.screenGraphics.setClip(0, barTop, screenWidth,
                                             barTop + barHeight);

        // Paints two-tone green stripes from the bottom row up; with barHeight 9 the dark rows are
        // 8, 6, 4, 2, 0 and the light rows are 7, 5, 3, 1, -1.
        int i = barHeight;
        while(--i >= 0) {

            PinballCanvas.screenGraphics.setColor(0, 0x25, 0);

            PinballCanvas.screenGraphics.drawLine(0, barTop + i,
                                             MessageBar.screenWidth,
                                             barTop + i);

            --i;
            PinballCanvas.screenGraphics.setColor(0, 0x50, 0);
            PinballCanvas.screenGraphics.drawLine(0, barTop + i,
                                             MessageBar.screenWidth,
                                             barTop + i);
        }

        // The text is hidden whenever bit 0x80 of the remaining time is set, so it toggles every
        // 128 time units.
        if(readyUntil >= currentTime) {
            // Blink the ready text
            if((readyUntil - currentTime & 0x80L) == 0x80L)
                return;

            String countdownText = GameUtil.getLine(118);
            int textLen = countdownText.length();

            int x = (MessageBar.screenWidth - charWidth * textLen) / 2;

            for(int j = 0; j < textLen; ++j) {

                drawChar(x, 1, countdownText.charAt(j),
                          true);

                x += charWidth;
            }
        } else {
            // Any priority of 0 or more keeps the message animating; lastStatus is cleared so the
            // status line is redrawn once the message ends.
            if(priority >= 0) {
                updateMessage();
                lastStatus = -1;
                return;
            }

            // The status line is drawn only once the ready time has passed and no message is
            // active.
            drawStatus();
            lastStatus = RaceCar.posTicks;
            priority = -1;
            RaceCar.started = true;
            RaceCar.enabled = true;
            RaceCar.holdState = 0;
            RaceCar.hidden = false;
        }
    }

    /**
     * Paints the same stripes as update, but from y 0 instead of barTop.
     */
    public static final void drawBar() {
        PinballCanvas.screenGraphics.setClip(0, 0, screenWidth, barHeight);
        int i = barHeight;
        while(--i >= 0) {
            PinballCanvas.screenGraphics.setColor(0, 0x25, 0);
            PinballCanvas.screenGraphics.drawLine(0, i, screenWidth, i);
            --i;
            PinballCanvas.screenGraphics.setColor(0, 0x50, 0);
            PinballCanvas.screenGraphics.drawLine(0, i, screenWidth, i);
        }

    }

    private static void updateMessage() {
        // While holding, large hold values make the text blink
        if(phase != 1 || modeParam <= 1000 || (modeParam & 4) != 4) {
            int msgLen = message.length();

            for(int i = msgLen; --i >= 0; )
                drawChar(charX[i], charY[i], message.charAt(i),
                          true);
        }

        // The entry uses mode and the exit uses secondaryMode, so the same helpers serve both
        // directions.
        int currentMode = MessageBar.mode;
        if(phase == 2)
            currentMode = MessageBar.secondaryMode;

        // Only a fresh press counts (bit 1 down now but not before). It ends the message at once
        // unless RaceCar.state is 4.
        if((PinballCanvas.keysDown & 1) > 0 &&
            (PinballCanvas.keysPrevious & 1) == 0 &&
            RaceCar.state != 4) {

            frameDelay = 0;
            drawnWidth = screenWidth;
            phase = -1;
            MessageBar.drawBar();
            priority = -1;
            return;
        }

        // Outside the hold phase, the animation helpers move the characters; each helper decides
        // when to change phase or end the message.
        if(phase != 1) {
            switch(currentMode) {
                case 0:
                    setCentered();
                    return;
                case 1:
                    moveUp();
                    return;
                case 2:
                    slideChars();
                    return;
                case 3:
                    bounceChars();
                    return;
                case 4:
                    waveChars();
                    break;
                default:
                    break;
            }
            return;
        }

        // An expired hold moves on to the exit phase and resets the counters the exit helpers use.
        if(MessageBar.modeParam <= 0) {
            phase = 2;
            step = 0;
            MessageBar.scrollX = MessageBar.screenWidth - MessageBar.startX;
            return;
        }
        // Reaching exactly 1000 jumps to 0: a value of 1010 blinks for 10 calls, then the next
        // call starts the exit.
        --modeParam;
        if(MessageBar.modeParam == 1000)
            MessageBar.modeParam = 0;
    }

    /**
     * On entry it snaps the characters into the centred columns and starts the hold; on exit it
     * ends the message at once.
     */
    private static void setCentered() {
        if(phase == 2) {
            priority = -1;
        } else {
            int msgLen = message.length();
            for(int i = 0; i < msgLen; ++i)
                charX[i] = (MessageBar.screenWidth - msgLen * charWidth) / 2
                            + i * charWidth;

            phase = 1;
        }
    }

    /**
     * Only the character at index step moves, 20 pixels per call. Example: screenWidth 128 and 4
     * characters of width 6 give startX 52 and scrollX 76, and the scrollX values 56, 36, 16, -4
     * mean 80 pixels of travel, from 128 to 48.
     */
    private static void slideChars() {
        charX[MessageBar.step] -= 20;
        scrollX -= 20;
        // After the last character, phase moves from 0 to 1 (hold) or from 2 to 3, and phase 3
        // ends the message.
        if(MessageBar.scrollX < 0) {
            MessageBar.scrollX = MessageBar.screenWidth - MessageBar.startX;
            ++step;
            if(step >= message.length()) {
                step = 0;
                ++phase;
                if(phase == 3)
                    priority = -1;

            }
        }
    }

    /**
     * The left half moves left and the right half moves right, faster toward the edges. With 4
     * characters, characters 0 and 1 move 6 and 3 pixels left and characters 2 and 3 move 6 and 3
     * pixels right.
     */
    private static void waveChars() {
        int msgLen;
        int wave = (msgLen = message.length()) / 2;

        for(int i = 0; i < wave; ++i)
            charX[i] -= 3 * (wave - i);

        for(int i = wave; i < msgLen; ++i)
            charX[i] += 3 * (msgLen - i);

        if(charX[wave - 1] < 0)
            priority = -1;

    }

    /**
     * Moves every character 16 pixels left per step; the hold starts once the first character
     * passes startX, and the message ends when the last one is past x 0.
     */
    private static void moveUp() {
        int msgLen = message.length();
        for(int i = msgLen; --i >= 0; )
            charX[i] -= 16;

        if(phase == 0 && charX[0] < MessageBar.startX)
            phase = 1;

        if(charX[msgLen - 1] < 0)
            priority = -1;

    }

    /**
     * Character i starts falling 3 pixels per call only after 5 * (i + 1) calls, so the fall is
     * staggered from left to right.
     */
    private static void bounceChars() {
        int msgLen = message.length();

        for(int i = 0; i < msgLen && i < step / 5; ++i)
            charY[i] += 3;

        // During entry, landed characters are pinned to row 1. The loop stops at the first
        // character not yet past row 1. Example: from y -6 the steps -3, 0, 3 lead to a clamp at
        // 1.
        if(phase == 0 && charY[0] >= 1) {
            for(int i = 0; i < msgLen && charY[i] > 1; ++i)
                charY[i] = 1;

        }

        ++step;
        if(charY[msgLen - 1] > MessageBar.barHeight)
            priority = -1;

        if(charY[msgLen - 1] >= 1 && phase == 0)
            phase = 1;

    }

    /**
     * Table 1 shows the bats count and table 2 the cleared cells, each with a text line; any other
     * table shows the dotted posTicks value.
     */
    private static void drawStatus() {
        String status = null;
        if(GameUtil.currentTable == 1)
            status = String.valueOf(RaceCar.batsHit).concat(" ").concat(GameUtil.getLine(119));
         else if(GameUtil.currentTable == 2)
            status = String.valueOf(RaceCar.cellsCleared).concat(" ").concat(GameUtil.getLine(120));
         else
            status = formatNumber(RaceCar.posTicks);

        if(drawnWidth != screenWidth) {
            MessageBar.drawBar();
            frameDelay = 0;
            drawnWidth = screenWidth;
        }
        // Right-aligned: draw from the last character leftwards
        int digitX = statusRight;
        for(int i = status.length() - 1; i >= 0; --i) {
            drawChar(digitX, 1, status.charAt(i),
                      true);
            digitX -= charWidth;
        }

    }

    /**
     * An x of -1000 centres the text. Characters are not clipped to the bar, so this also serves
     * the dialog.
     */
    public static final void drawText(int x, int y, String text) {
        if(fontImage == null)
            return;
        int textLen = text.length();
        if(x == -1000)
            x = (screenWidth - textLen * charWidth) / 2;
        for(int i = 0; i < textLen; ++i)
            drawChar(x + i * charWidth, y, text.charAt(i), false);

    }

    public static final void drawChar(int x, int y, char c, boolean clip) {

        // Skips characters entirely off screen, those below the bar when clipping, and codes below
        // 30.
        if(x > screenWidth ||
            x + charWidth < 0 ||
            y + charHeight < barTop ||
            (y > barTop + barHeight && clip) ||
            c < 30)
            return;

        // The font strips stack glyphs vertically, each charHeight tall, so the image is shifted
        // up by glyph * charHeight. Example: 'B' (glyph 1) is drawn at y - 6.
        char index = (char)(c - 30);
        short glyph = charMap[index];
        if(glyph == -1)
            return;

        int clipY1 = y;
        int clipY2 = y + charHeight;

        if(clip) {
            if(clipY1 < barTop)
                clipY1 = barTop;
            if(clipY2 > barTop + barHeight)
                clipY2 = barTop + barHeight;
        }
        // The clip is one character wide, so only the chosen glyph's rows of the shifted strip
        // show.
        PinballCanvas.screenGraphics.setClip(x, clipY1, charWidth,
                                             clipY2 - clipY1);
        // Glyphs past 32 live in the second font strip
        if(glyph > 32) {
            PinballCanvas.screenGraphics.drawImage(fontHalfImage, x,
                                                   y - charHeight * (glyph - 33),
                                                   0);
        } else {
            PinballCanvas.screenGraphics.drawImage(fontImage, x,
                                                   y - charHeight * glyph, 0);
        }
    }

    /**
     * Inserts '.' between groups of three digits. Example: 1234567 has length 7, so the first
     * group is 1 digit, giving 1.234.567.
     */
    public static final String formatNumber(int n) {
        String numStr = String.valueOf(n);
        String output = "";
        int numLen = numStr.length();
        // When the length is a multiple of 3, this is 0: the first pass adds nothing, and the
        // later passes take 3 digits each, so 123456 gives 123.456.
        int numLenDiv3 = numLen % 3;
        for(int i = 0; i < numLen; numLenDiv3 = 3) {
            if(numLenDiv3 > 0)
                if(i + numLenDiv3 < numLen)
                    output = output.concat(numStr.substring(i, i + numLenDiv3)).concat(".");
                else
                    output = output.concat(numStr.substring(i, i + numLenDiv3));

            i += numLenDiv3;
        }

        return output;
    }

    public static final void resetShown() {
        for(int i = 0; i < 4; ++i) {
            for(int j = 0; j < infoShown[i].length; ++j)
                infoShown[i][j] = false;

        }
    }

    public static final void loadInfo(int idx) {
        // Each info entry is shown at most once per level until resetShown clears the flags;
        // Level.currentPlayer must be between 0 and 3 and idx below 40.
        if(dismissed || infoShown[Level.currentPlayer][idx])
            return;
        // Keeps the first string that readLines returns for this index. It is shown on the next
        // update, not here.
        MessageBar.pendingInfo = GameUtil.readLines("/info.txt", idx)[0];
        infoShown[Level.currentPlayer][idx] = true;
    }

    /**
     * isGameStart shows the player-start text with one option. Otherwise it shows the queued info
     * text with a second option that sets dismissed.
     */
    public static final void showDialog(boolean isGameStart) {
        if(!isGameStart && pendingInfo == null)
            return;
        GameUtil.setPaused(true);
        String title = GameUtil.getLine(91);
        if(!isGameStart) {
            // The first character selects the dialog title
            char infoType = pendingInfo.charAt(0);
            if(infoType == 'H')
                title = GameUtil.getLine(86).concat(GameUtil.getLine(92));
            if(infoType == 'G')
                title = GameUtil.getLine(87).concat(GameUtil.getLine(92));
            if(infoType == 'E')
                title = GameUtil.getLine(88).concat(GameUtil.getLine(92));
            if(infoType == 'L')
                title = GameUtil.getLine(89).concat(GameUtil.getLine(92));
            if(infoType == 'M')
                title = GameUtil.getLine(90).concat(GameUtil.getLine(92));
            pendingInfo = pendingInfo.substring(1, pendingInfo.length());
        } else {
            title = GameUtil.getLine(30).concat(String.valueOf(Level.currentPlayer + 1));
            pendingInfo = GameUtil.getLine(85);
        }
        int textLen = pendingInfo.length();
        String lines[] = new String[16];
        int lineCount = 0;
        int maxLen = 12;
        // Word-wrap at most 22 characters per line
        for(int i = 0; i < textLen;) {
            int j;
            // A rest that fits in 22 characters becomes the last line. Otherwise the break is the
            // last space at or before i + 22, and that space is dropped.
            if(i + 22 >= textLen) {
                j = textLen;
            } else {
                for(j = i + 22; j > i && pendingInfo.charAt(j) != ' '; --j);
            }
            lines[lineCount] = pendingInfo.substring(i, j);
            if(lines[lineCount].length() > maxLen)
                maxLen = lines[lineCount].length();
            ++lineCount;
            i = j + 1;
        }

        // The width comes from the longest line, at least 12 characters. The vertical centring
        // allows for the title row, a blank row and three option rows.
        int boxWidth = maxLen * smallCharWidth;
        int xPadding = (MessageBar.screenWidth - 4 - boxWidth) / 2;
        int yPadding = (MessageBar.screenHeight - 4 - (lineHeight * (lineCount + 2) +
                                                   lineHeight * 3)) /
                    2;
        // This equals lineHeight * (lineCount + 8) - 6. With lineHeight 6 and 3 lines it is 60.
        int boxHeight = 6 + lineHeight * (lineCount + 2) +
                        lineHeight * 6 - 12;
        boxWidth += 4;
        // Move the box away from the cursor if it would cover it
        int effectiveCursorScreenY = PinballCanvas.cursorScreenY + 3;
        if((effectiveCursorScreenY > yPadding) &&
            (effectiveCursorScreenY < (yPadding + boxHeight)) && !RaceCar.hidden) {
            // A cursor in the upper half pushes the box below it, if that fits on screen. A cursor
            // lower down puts the box above it, between the bar and the cursor, if that fits.
            // Example: screen height 160, box 60, top 54 and cursor 63 move the top to 63 + (160 -
            // 63 - 60) / 2 = 81.
            if((effectiveCursorScreenY - yPadding) < (boxHeight / 2)) {
                if((effectiveCursorScreenY + boxHeight) < MessageBar.screenHeight)
                    yPadding = effectiveCursorScreenY +
                                (MessageBar.screenHeight - effectiveCursorScreenY -
                                 boxHeight) /
                                2;
            } else if((MessageBar.barHeight + boxHeight) < effectiveCursorScreenY) {
                yPadding = (effectiveCursorScreenY -
                            boxHeight -
                            MessageBar.barHeight) / 2 +
                            8;
            }
        }
        PinballCanvas.screenGraphics.setClip(0, 0, MessageBar.screenWidth,
                                             MessageBar.screenHeight);
        ++xPadding;
        ++yPadding;
        PinballCanvas.screenGraphics.setColor(0, 0, 0);
        // The colour is left black, so the fillRect inside the loop also erases the previous
        // marker.
        PinballCanvas.screenGraphics.fillRect(xPadding - 3, yPadding - 3,
                                              boxWidth + 1 + 6, boxHeight);
        drawText(xPadding + smallCharWidth, yPadding - charHeight / 6, title);
        for(int i = 0; i < lineCount; ++i)
            drawText(xPadding + smallCharWidth,
                      yPadding + (i + 2) * lineHeight - 4, lines[i]);

        drawText(xPadding + 4 * smallCharWidth + 0,
                  yPadding - 4 + (lineCount + 2 + 2) * lineHeight,
                  GameUtil.getLine(93));
        if(!isGameStart) {
            drawText(xPadding + 4 * smallCharWidth + 0,
                      yPadding + (lineCount + 2 + 3) * lineHeight,
                      GameUtil.getLine(94));
        }
        // 0 is the first option row, 1 the second. The marker moves 10 pixels, which matches the
        // option spacing of lineHeight + 4 when lineHeight is 6.
        int selected = 0;
        do {
            PinballCanvas.screenGraphics.fillRect(xPadding + 1 * smallCharWidth + 0,
                                                  yPadding + (lineCount + 2 + 2) * lineHeight - 4,
                                                  smallCharWidth,
                                                  lineHeight * 3 + 4);
            drawChar(xPadding + 1 * smallCharWidth + 0,
                      yPadding + (lineCount + 2 + 2) * lineHeight + selected * 10 - 4,
                      'X',
                      false);
            RaceCar.sound.flushGraphics();
            // Each pass redraws the marker, shows the screen and waits for input. Key bit 0x20
            // picks the first option, and bit 0x40 picks the second unless it is the game start.
            RaceCar.sound.waitInput(true);

            if ((PinballCanvas.keysDown & 0x20) > 0)
                selected = 0;

            if ((PinballCanvas.keysDown & 0x40) > 0 && !isGameStart)
                selected = 1;

        } while((PinballCanvas.keysDown & 1) <= 0);

        // Choosing the second option stops all later info dialogs until dismissed is cleared.
        if(selected == 1)
            MessageBar.dismissed = true;

        MessageBar.pendingInfo = null;
        RaceCar.sound.waitInput(false);
        GameUtil.setPaused(false);
    }
}
