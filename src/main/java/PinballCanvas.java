/*
 * Runs the whole game on its own thread: a loading screen, the menu loop, splash logos and, for
 * each table, a frame loop of key polling, plunger handling, scene update, camera follow and
 * layered drawing. Key events from the UI thread are merged into static bit masks under the class
 * lock, and pollKeys samples them, so each frame works from one fixed keysDown and keysPrevious
 * pair. Drawing works from flat int tables of fixed-size records: redraws queued for the tile
 * layer (pendingDraws), sprites drawn straight to the screen (animatedSprites, staticSprites), and
 * timed step sequences (stepStates, stepSequences) that feed scheduleDraw. setScene clears the
 * per-table state and creates the renderer and scene, so it must run before runFrame is used for a
 * table.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PinballCanvas extends GameCanvas implements Runnable {
    public Image mapImage;
    public Image ballImage;
    /**
     * Set in run from getGraphics; every drawing method here uses it, so none of them can run
     * before run has started.
     */
    public static Graphics screenGraphics;
    public Graphics tileGraphics;
    /**
     * Top y at which drawFrame last drew the ball image. It is left unchanged on frames where the
     * ball is hidden.
     */
    public static int cursorScreenY;
    public Image spriteSheet;
    /**
     * Y written into record 51 of pendingDraws while the plunger is held. It is 180 at rest and
     * grows by one pixel per held frame.
     */
    private int plungerY;
    /**
     * Screen position of the map's top left corner. updateCamera recomputes and clamps it each
     * frame, and sprite drawing adds it to map coordinates.
     */
    public static int mapOffsetX;
    public static int mapOffsetY;
    /**
     * Records of 7 ints: state, x, y in map pixels, source offset x and y, width, height. A state
     * of 1 or -1 draws the record once, and drawSprites then resets it to 0.
     */
    public int[] animatedSprites;
    /**
     * Flat (sprite index, mode) pairs. Each stepStates record selects one run of pairs by its base
     * and length.
     */
    public int[] stepSequences;
    /**
     * Next due time for each of 17 timer slots. A record picks its slot with stepStates[i+1], so
     * records that name the same slot share one clock.
     */
    public long[] stepTimes = new long[17];
    /**
     * Records of 6 ints: repeats left, timer slot, current offset, interval in ms, sequence
     * length, base into stepSequences. Only records with a positive first value are played.
     */
    public int[] stepStates;
    /**
     * Set when the whole map fits below the bar. drawFrame then clips to the map image, and
     * updateCamera skips its vertical clamp.
     */
    private boolean mapCentered = false;
    /**
     * stepData through nextStepTime form a scratch copy of one stepStates record. updateSteps
     * loads it, runStep advances it, and updateSteps writes the changed parts back.
     */
    private int[] stepData;
    private int stepEnd;
    private int stepBase;
    private int stepIndex;
    private int stepInterval;
    private int repeatCount = 1;
    private long nextStepTime;
    private long frameTime;
    /**
     * Indexes 1 and 2 gate the replay items whose argument is 1 or 2. They are set from the saved
     * high scores and cleared when the scores are reset.
     */
    private boolean[] unlockedFlags = new boolean[3];
    /**
     * Progress bar steps, kept in the range 0 to 36. Zero tells drawLoading that its background
     * and title are not drawn yet.
     */
    private int loadingProgress = 0;
    /**
     * Records of 7 ints: state, x, y on the tile layer, source offset x and y, width, height.
     * State 1 draws once; higher states count down as described in drawAnimations.
     */
    public static int[] pendingDraws = null;
    /**
     * Records of 6 ints: x, y in map pixels, source offset x and y, width, height.
     */
    public static int[] staticSprites = null;
    /**
     * Ball position in map pixels, shifted 2 pixels up and left by updateCamera.
     */
    private int ballPixelX;
    private int ballPixelY;
    /**
     * Pixel offset of the ball's reference point inside ballImage, subtracted when the image is
     * drawn.
     */
    public int hotspotX;
    public int hotspotY;
    /**
     * Fixed at 128 by the constructor, whatever the real display size is.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * True only while showMenu is inside runMenu. It is passed to new SoundPlayer instances and
     * stops runMenu from playing the start sound.
     */
    public boolean menuActive;
    public int selectedIndex;
    public Image titleImage;
    public Image titleLogo;
    /**
     * Shared sound player. It is created lazily and released by disposeMusicManager, so every use
     * first checks it for null.
     */
    public static SoundPlayer musicManager = null;
    public int mapWidth;
    /**
     * updateCamera treats screenHeight minus this value as the lowest allowed mapOffsetY.
     */
    public int mapBottomPadding;
    public PinballMIDlet midlet = null;
    public static int ballScreenX;
    public static int ballScreenY;
    public static RaceCar currentScene = null;
    private int progressStartY = 0;
    /**
     * Fixed-point divisors that turn scene coordinates into map pixels.
     */
    public int mapScaleX;
    public int mapScaleY;
    public long frameStartTime;
    public long frameEndTime;
    /**
     * Elapsed game time at the last frame, used by runFrame to detect long gaps.
     */
    public long lastFrameTime = 0;
    /**
     * When set during a game with more than one player, runFrame shows the message dialog once and
     * clears it.
     */
    public boolean needsMusicRestart;
    /**
     * Y of the first menu row, set by runMenu and read by drawMenuItems.
     */
    public static int menuTop;

    /**
     * Bit n is set while a key of row n of keyGroupCodes is held, as of the last pollKeys. Bit
     * 0x100000 stands for any unmapped key.
     */
    public static int keysDown = 0;

    public static int keysPrevious = 0;

    /**
     * Written only by keyPressed and keyReleased under the class lock, and copied into keysDown by
     * pollKeys.
     */
    public static int keysPending = 0;

    /**
     * Bits listed here are removed from keysPending right after pollKeys copies it. A press of -6
     * or -7 therefore shows in keysDown for a single poll even while the key is held.
     */
    public static int pendingCommands = 0;

    /**
     * Row n lists the key codes that map to bit 1 << n. The positive values are number-key
     * character codes, for example 52 is '4' and 56 is '8'. Row 1 is empty, so no key ever sets
     * bit 0x02.
     */
    public static final short[][] keyGroupCodes = {
            {53, -6, -5},
            new short[0],
            new short[]{-7},
            {52, -3},
            {54, -4},
            new short[]{50, -1},
            {56, -2}
    };

    /**
     * 0 means no hint. 1 or 2 selects the hint text for a locked replay item, and drawMenuItems
     * draws it.
     */
    private int hintLevel;

    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased. The screen size is then
     * fixed at 128 by 128.
     */
    public PinballCanvas() throws IOException {
        super(false);
        setFullScreenMode(true);
        screenWidth = 128;
        screenHeight = 128;
    }

    /**
     * Pauses and releases any player, then runs menu 5 with menuActive set. It returns the
     * argument of the item that ended runMenu.
     */
    public final int showMenu() {
        menuActive = true;
        if (musicManager != null) {
            musicManager.pause();
            disposeMusicManager();
        }
        int result = runMenu(5, false);
        menuActive = false;
        return result;
    }

    /**
     * Maps an index to a stepStates record base (a multiple of 6) and stores value as that
     * record's repeat count. For example, index 2 gives base 66 + 12 = 78. The bases for indexes
     * 7, 8, 11 and 12 depend on the current table. Zero or -1 stops the sequence, because
     * updateSteps plays only positive counts.
     */
    public final void setMenuState(int index, int value) {
        int baseIndex = -1;

        if (index >= 0 && index <= 4) {
            baseIndex = 66 + index * 6;
        } else if (index == 5) {
            // Index 5 writes record 16 (offset 96) directly. Stopping it schedules sprite 48 in
            // mode 1 instead of replaying a sequence.
            stepStates[96] = value;
            if (value == -1) {
                scheduleDraw(48, 1);
            }
            return;
        } else if (index == 7) {
            baseIndex = GameUtil.currentTable == 0 ? 60 : 36;
        } else if (index == 8) {
            baseIndex = GameUtil.currentTable == 0 ? 48 : 42;
        } else if (index == 9) {
            baseIndex = 54;
        } else if (index == 6) {
            baseIndex = 0;
            // Stopping index 6 schedules sprite 70 and returns before the record is touched.
            if (value == -1) {
                scheduleDraw(70, 1);
                return;
            }
        } else if (index == 11) {
            baseIndex = GameUtil.currentTable == 0 ? 18 : 24;
        } else if (index == 13) {
            if (GameUtil.currentTable == 0) {
                baseIndex = 12;
            }
        } else if (index == 12) {
            baseIndex = GameUtil.currentTable == 0 ? 6 : 30;
        }

        if (baseIndex != -1) {
            stepStates[baseIndex] = value;
        }

        // On -1, every sprite of the record's sequence is scheduled in mode 0, stepping by 2 over
        // the (sprite, mode) pairs.
        if (value == -1) {
            for (int j = 0; j < stepStates[baseIndex + 4]; j = j + 2) {
                scheduleDraw(stepSequences[stepStates[baseIndex + 5] + j], 0);
            }
        }
    }

    /**
     * Performs at most one step per call, and only after the due time has passed. Each step queues
     * one pair and moves on by 2. At the end of the sequence it wraps to 0 and takes one repeat
     * off. For example, with stepEnd 4 and interval 200, the pairs at offsets 0 and 2 fire 200 ms
     * apart, then the count drops by one.
     */
    private void runStep() {
        if (frameTime > nextStepTime) {
            {
                nextStepTime = frameTime + stepInterval;
                scheduleDraw(stepData[stepBase + stepIndex], stepData[stepBase + stepIndex + 1]);
                stepIndex += 2;
                if (stepIndex == stepEnd) {
                    stepIndex = 0;
                    repeatCount--;
                }
            }
        }
    }

    /**
     * Zeroes the repeat count of every record, which stops all sequences but leaves their offsets
     * and timers as they were.
     */
    public final void resetStates() {
        for (int i = 0; i < stepStates.length; i = i + 6) {
            stepStates[i] = 0;
        }
    }

    /**
     * Loads each active record into the scratch fields, runs one step, and writes back the count,
     * the slot time and the offset. Interval, length and base are not written back because runStep
     * never changes them.
     */
    public final void updateSteps() {
        frameTime = System.currentTimeMillis();
        for (int i = 0; i < stepStates.length; i = i + 6) {
            if (stepStates[i] > 0) {
                repeatCount = stepStates[i];
                nextStepTime = stepTimes[stepStates[i + 1]];
                stepIndex = stepStates[i + 2];
                stepInterval = stepStates[i + 3];
                stepEnd = stepStates[i + 4];
                stepBase = stepStates[i + 5];
                stepData = stepSequences;
                runStep();
                stepStates[i] = repeatCount;
                stepTimes[stepStates[i + 1]] = nextStepTime;
                stepStates[i + 2] = stepIndex;
            }
        }
    }

    /**
     * When endScene is set, records the scores of player flag on three boards (0 score, 1 coins, 2
     * stars) and saves them. When quit is set, shows the boards starting at levelIndex. The three
     * Level counters of that player are zeroed whether or not they qualify.
     */
    public final void showHighScores(boolean endScene, boolean quit, int flag, int levelIndex) {
        String playerName = null;
        // Waits until held keys are released, so a key still down from play does not skip name
        // entry.
        waitInput(false);

        HighScores scores = new HighScores();
        scores.load();

        if (endScene) {
            if (flag < Level.playerCount) {
                int i = flag;
                if (scores.qualifiesFor(Level.playerScore[i], 0)) {
                    playerName = scores.enterName(this, screenWidth, screenHeight, 0, i + 1, null);
                    scores.insertScore(playerName, Level.playerScore[i], 0);
                }
                Level.playerScore[i] = 0;

                if (scores.qualifiesFor(Level.playerCoins[i], 1)) {
                    // Later boards get the name entered for an earlier board as the starting text.
                    playerName = scores.enterName(this, screenWidth, screenHeight, 1, i + 1, playerName);
                    scores.insertScore(playerName, Level.playerCoins[i], 1);
                }
                Level.playerCoins[i] = 0;

                if (scores.qualifiesFor(Level.playerStars[i], 2)) {
                    playerName = scores.enterName(this, screenWidth, screenHeight, 2, i + 1, playerName);
                    scores.insertScore(playerName, Level.playerStars[i], 2);
                }
                Level.playerStars[i] = 0;
            }

            // A top level entry above 29 unlocks replay 1, and a top score above 9,999,999 unlocks
            // replay 2. These flags are only ever set here.
            if (scores.levels[0] > 29) {
                unlockedFlags[1] = true;
            }
            if (scores.scores[0] > 9999999) {
                unlockedFlags[2] = true;
            }

            scores.save();
            waitInput(false);
        }

        if (quit) {
            // drawTable(0, 0) is called only to get the height used to centre the tables. For
            // example, a height of 100 gives startY = 14.
            int tableHeight = scores.drawTable(0, 0);
            int startY = (screenHeight - tableHeight) / 2;
            for (int i = levelIndex; i < 3; i++) {
                waitInput(false);
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.setColor(0, 0, 0);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

                scores.drawTable(i, startY);
                flushGraphics();
                waitInput(true);

                // With levelIndex above 0, setting i to 100 ends the loop after one board. With 0,
                // boards 0, 1 and 2 are shown one per key press.
                if (levelIndex > 0) {
                    i = 100;
                }
            }
        }

        System.gc();
    }

    /**
     * Loops until an item of type 6 returns, or an item of type 5 returns when returnOnSelect is
     * set. Item types are: 0 toggles messages or vibration, 1 opens a menu, 2 starts a game, 3
     * starts an unlocked replay, 4 resets or shows scores, 5 switches sound, 7 shows text pages.
     * For example, 0x2101 starts game 1 and 0x1203 opens menu 2.
     */
    public final int runMenu(int menuId, boolean returnOnSelect) {
        // Item code: bits 12-15 action, bits 8-11 argument, low byte text id
        short[][] menuItems = {
                {0x2101, 0x1102, 0x1203, 0x4004, 0x1305, 0x7711, 0x6006},
                new short[]{0x2207, 0x2308, 0x2409, 0x100A},
                new short[]{0x310B, 0x320C, 0x100A},
                {0x570D, 0x0A0E, 0x0B17, 0x7610, 0x1862, 0x100A},
                {0x510D, 0x500D},
                {0x600F, 0x5B0D, 0x0A0E, 0x0B17, 0x6106},
                {0x0012, 0x0043, 0x0000, 0x0013, 0x0014, 0x0000, 0x0015, 0x0016},
                {0x0018, 0x0019, 0x001A, 0x001B, 0x001C, 0x001D, 0x007F, 0x0080},
                {0x1364, 0x4163},
                {0x0065, 0x0066, 0x0067, 0x0068, 0x0069, 0x006A, 0x006B, 0x006C}
        };
        int x = 0;
        short lastItem = 0;
        // The ball image doubles as the row selector.
        Image selectorImage = loadImage("ball.pim", '\0');
        MessageBar.init(screenWidth, screenHeight);
        GameUtil.loadLines();

        // Only the top menu refreshes the unlock flags from the saved scores.
        if (menuId == 0) {
            HighScores scores = new HighScores();
            scores.load();
            if (scores.levels[0] > 29) {
                unlockedFlags[1] = true;
            }
            if (scores.scores[0] > 9999999) {
                unlockedFlags[2] = true;
            }
        }

        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        int previousMenu = 0;
        selectedIndex = 0;
        int activateFlag = 0;
        int count = 0;
        int currentItem = menuId;
        short[] activeMenu = null;

        DeviceControl.setLights(0, 100);

        while (true) {
            GameUtil.sleep(5L);

            // The layout is recomputed only after a menu switch. menuTop centres 8 rows plus a
            // 60-pixel title, with a minimum of 60. With charHeight 8: (128 - 140) / 2 + 60 = 54,
            // which is raised to 60. Menu 5 is moved 15 pixels higher.
            if (currentItem != -1) {
                activeMenu = menuItems[currentItem];
                menuTop = (screenHeight - ((MessageBar.charHeight + 2) * 8 + 60)) / 2 + 60;
                if (menuTop < 60) {
                    menuTop = 60;
                }
                if (menuId == 5) {
                    menuTop = menuTop - 15;
                }

                int longestItem = 0;
                for (int i = 0; i < activeMenu.length; i++) {
                    int itemLength = GameUtil.getLine(activeMenu[i] & 255).length();
                    if (activeMenu[i] == 0x510D) {
                        itemLength = itemLength + GameUtil.getLine(71).length();
                    }
                    if (activeMenu[i] == 0x500D) {
                        itemLength = itemLength + GameUtil.getLine(72).length();
                    }
                    if (activeMenu[i] == 0x5B0D || activeMenu[i] == 0x570D || activeMenu[i] == 0xA0E || activeMenu[i] == 0xB17) {
                        itemLength = itemLength + GameUtil.getLine(71).length();
                        itemLength = itemLength + GameUtil.getLine(72).length();
                    }
                    if (itemLength > longestItem) {
                        longestItem = itemLength;
                    }
                }

                // Centres the widest row plus the selector and a 4-pixel gap. For example, 20
                // characters at width 5 with a 6-pixel selector give x = (128 - 110) / 2 = 9.
                x = (screenWidth - (longestItem * MessageBar.charWidth + selectorImage.getWidth() + 4)) / 2;

                previousMenu = currentItem;
                // -1 means no menu switch is pending. Resetting selectedIndex puts the selector on
                // the first row of each menu it opens.
                currentItem = -1;
                selectedIndex = 0;
            }

            // Moving off a locked replay row clears the hint, and resting on one sets hint 1 or 2.
            if (lastItem == 0x310B && activeMenu[selectedIndex] != 0x310B
                    || (lastItem == 0x320C && activeMenu[selectedIndex] != 0x320C)) {
                hintLevel = 0;
            }
            if (activeMenu[selectedIndex] == 0x310B && !unlockedFlags[1]) {
                hintLevel = 1;
            }
            if (activeMenu[selectedIndex] == 0x320C && !unlockedFlags[2]) {
                hintLevel = 2;
            }
            lastItem = activeMenu[selectedIndex];

            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

            // On the first pass the title images are only loaded, and they are drawn from the next
            // pass on. Menus 4 and 5 draw no title.
            if (titleImage == null) {
                if (menuId != 5 && menuId != 4) {
                    loadTitleImages();
                }
            } else {
                if (menuId != 5 && menuId != 4) {
                    drawTitle(false);
                }
            }

            drawMenuItems(activeMenu, x + selectorImage.getWidth() + 4, false);

            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            // The -6 and the later +6 cancel out, so the selector's top is aligned with the row's
            // top.
            int selectorY = menuTop + selectedIndex * (MessageBar.charHeight + 2) - 6;

            screenGraphics.setColor(0, 0, 0);
            // Blanks the selector column before drawing, so the old selector position is cleared.
            screenGraphics.fillRect(x, menuTop, selectorImage.getWidth(), activeMenu.length * 8);
            screenGraphics.drawImage(selectorImage, x, selectorY + 6, 0);

            flushGraphics();
            pollKeys();

            // Turns left or right on a toggle row into select, so that the switch below changes
            // the setting.
            keysDown = adjustKeyState(activeMenu[selectedIndex], keysDown);
            // Acts only when the key mask changed since the last poll, so a held key moves the
            // selector one row rather than repeating.
            if (keysPrevious != keysDown) {
                if ((keysDown & 0x40) > 0 && selectedIndex < activeMenu.length - 1) {
                    selectedIndex++;
                }
                if ((keysDown & 0x20) > 0 && selectedIndex > 0) {
                    selectedIndex--;
                }
                if ((keysDown & 0x01) > 0) {
                    activateFlag = 1;
                }
            }

            if (activateFlag != 0) {
                activateFlag = 0;

                int menuType = activeMenu[selectedIndex] >>> 12;
                int menuIndex = (activeMenu[selectedIndex] >>> 8) & 0x0F;

                switch (menuType) {
                    case 0:
                        // Argument 10 (item 0x0A0E) toggles MessageBar.dismissed. Any other type-0
                        // item, such as 0x0B17, toggles vibration.
                        if (menuIndex == 10) {
                            MessageBar.dismissed = !MessageBar.dismissed;
                        } else {
                            GameUtil.vibrateEnabled = !GameUtil.vibrateEnabled;
                        }
                        break;
                    case 1:
                        currentItem = menuIndex;
                        break;
                    case 2:
                        // menuTop is saved and restored around the game, and the top menu is shown
                        // again on return.
                        count = menuTop;
                        startLevel(0, menuIndex);
                        currentItem = 0;
                        menuTop = count;
                        selectedIndex = 0;
                        break;
                    case 3:
                        count = menuTop;
                        // A locked replay does nothing, and the same menu stays open.
                        if (unlockedFlags[menuIndex]) {
                            startLevel(1, menuIndex);
                        }
                        menuTop = count;
                        selectedIndex = 0;
                        break;
                    case 4:
                        // Argument 1 restores the default scores, saves them, relocks both replays
                        // and opens menu 3.
                        if (menuIndex == 1) {
                            HighScores scores = new HighScores();
                            scores.resetDefaults();
                            scores.save();
                            currentItem = 3;
                            unlockedFlags[2] = unlockedFlags[1] = false;
                        } else {
                            showHighScores(false, true, 0, 0);
                        }
                        selectedIndex = 0;
                        break;
                    case 5:
                        // 0x510D always turns sound on and 0x500D always turns it off. Other
                        // type-5 items, such as 0x570D and 0x5B0D, flip the current state.
                        if (!SoundPlayer.enabled && activeMenu[selectedIndex] != 0x500D
                                || (activeMenu[selectedIndex] == 0x510D)) {
                            SoundPlayer.enabled = true;
                            if (musicManager == null) {
                                musicManager = new SoundPlayer(true, true, menuActive);
                            }
                            musicManager.setVolume(-1);
                            if (!returnOnSelect && !menuActive) {
                                SoundPlayer.notifyEvent(0, 1, true);
                                GameUtil.sleep(1000L);
                            }
                            if (returnOnSelect) {
                                return menuIndex;
                            }
                        } else {
                            if (musicManager != null) {
                                musicManager.pause();
                            }
                            SoundPlayer.enabled = false;
                            if (returnOnSelect) {
                                return menuIndex;
                            }
                        }
                        // The menu to show is the argument shifted right by one. For example,
                        // 0x570D has argument 7, which gives menu 3; from inside menu 3 this is
                        // unchanged, so the menu stays open with its selection kept.
                        if (previousMenu != (menuIndex >>> 1)) {
                            currentItem = menuIndex >>> 1;
                        }
                        break;
                    case 6:
                        if (musicManager != null) {
                            musicManager.stop(0);
                        }
                        // Leaving menu 5 drops the title images to free memory.
                        if (menuId == 5) {
                            titleLogo = null;
                            titleImage = null;
                        }
                        return menuIndex;
                    case 7:
                        // Draws the text pages of menu menuIndex without a selector, waiting for a
                        // key after each page. Argument 6 shows menu 6 and then menu 9. The
                        // previous menu then reopens at its first row.
                        drawTitle(false);
                        drawMenuItems(menuItems[menuIndex], -1000, false);
                        if (menuIndex == 6) {
                            flushGraphics();
                            waitInput(true);
                            drawTitle(false);
                            drawMenuItems(menuItems[9], -1000, false);
                        }
                        flushGraphics();
                        waitInput(true);
                        currentItem = previousMenu;
                        break;
                }
            }
        }
    }

    /**
     * x is passed straight to MessageBar.drawText, and the text pages pass -1000. With accentColor
     * set, the rows are centred vertically with a top of at least 2 instead of starting at
     * menuTop.
     */
    public final void drawMenuItems(short[] menuItemCodes, int x, boolean accentColor) {
        int textHeight = 0;
        int startX = 0;
        int y = menuTop;

        if (accentColor) {
            int totalHeight = (MessageBar.charHeight + 2) * menuItemCodes.length;
            y = (screenHeight - totalHeight) / 2;
            if (y < 2) {
                y = 2;
            }
        }

        for (int i = 0; i < menuItemCodes.length; i++) {
            textHeight = -1;
            startX = -1;

            String menuText;

            menuText = GameUtil.getLine(menuItemCodes[i] & 255);

            if (menuItemCodes[i] == 0x510D) {
                menuText = menuText.concat(GameUtil.getLine(71));
            }
            if (menuItemCodes[i] == 0x500D) {
                menuText = menuText.concat(GameUtil.getLine(72));
            }
            // In this branch startX and textHeight hold character columns used to place the
            // setting box, not a position or a height.
            if ((menuItemCodes[i] == 0x570D) || (menuItemCodes[i] == 0x5B0D)
                    || (menuItemCodes[i] == 0xA0E) || (menuItemCodes[i] == 0xB17)) {
                startX = menuText.length() + 1;
                textHeight = startX + GameUtil.getLine(71).length();
                menuText = menuText.concat(GameUtil.getLine(71)).concat(GameUtil.getLine(72));
            }

            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            MessageBar.drawText(x, y + (MessageBar.charHeight + 2) * i, menuText);

            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            screenGraphics.setColor(0x5B, 0xD1, 0x5D);

            // Boxes the label that matches the current setting. For item 0xA0E the box is on the
            // first label while dismissed is false.
            if ((menuItemCodes[i] == 0x570D) || (menuItemCodes[i] == 0x5B0D)
                    || (menuItemCodes[i] == 0xA0E) || (menuItemCodes[i] == 0xB17)) {
                if ((SoundPlayer.enabled && ((menuItemCodes[i] == 0x570D) || (menuItemCodes[i] == 0x5B0D)))
                        || (!MessageBar.dismissed && (menuItemCodes[i] == 0xA0E))
                        || (GameUtil.vibrateEnabled && (menuItemCodes[i] == 0xB17))) {
                    screenGraphics.drawRect(x + startX * MessageBar.charWidth - 2, y + (MessageBar.charHeight + 2) * i - 2, (GameUtil.getLine(71).length() - 1) * MessageBar.charWidth + 3, MessageBar.charHeight + 2);
                } else {
                    screenGraphics.drawRect(x + textHeight * MessageBar.charWidth - 2, y + (MessageBar.charHeight + 2) * i - 2, (GameUtil.getLine(72).length() - 1) * MessageBar.charWidth + 3, MessageBar.charHeight + 2);
                }
            }

            // The hint starts 4 rows below the first row and is drawn again for each row at the
            // same place.
            if (hintLevel > 0) {
                int hintY = y + (MessageBar.charHeight + 2) * 4;
                hintY -= 2;

                MessageBar.drawText(-1000, hintY, GameUtil.getLine(115));

                menuText = null;
                if (hintLevel == 1) {
                    menuText = GameUtil.getLine(116);
                } else {
                    menuText = GameUtil.getLine(117);
                }

                // Splits the hint at the first space after its middle when it is wider than 90% of
                // the screen. For example, with character width 5 this happens at 24 or more
                // characters, since 24 * 5 * 10 = 1200 > 1152.
                if (menuText.length() * MessageBar.charWidth * 10 > screenWidth * 9) {
                    textHeight = menuText.indexOf(' ', menuText.length() / 2);
                    MessageBar.drawText(-1000, hintY + (MessageBar.charHeight + 2), menuText.substring(0, textHeight));
                    MessageBar.drawText(-1000, hintY + 2 * (MessageBar.charHeight + 2), menuText.substring(textHeight));
                } else {
                    MessageBar.drawText(-1000, hintY + (MessageBar.charHeight + 2), menuText);
                }
            }
        }
    }

    /**
     * Returns 0x01 (select) only when left or right would change the row's setting: left when it
     * is off, right when it is on. For 0xA0E, on means dismissed is false. For example, with
     * vibration off, left becomes select and runMenu then turns vibration on; with vibration on,
     * left is returned unchanged and has no effect.
     */
    public final int adjustKeyState(int menuCode, int keyState) {
        if (menuCode == 0xB17 && ((keyState & 0x08) > 0 && !GameUtil.vibrateEnabled || ((keyState & 0x10) > 0 && GameUtil.vibrateEnabled))
                || menuCode == 0xA0E && ((keyState & 0x08) > 0 && MessageBar.dismissed || (((keyState & 0x10) > 0 && !MessageBar.dismissed)))
                || (menuCode == 0x5B0D || menuCode == 0x570D) && ((keyState & 0x08) > 0 && !SoundPlayer.enabled || ((keyState & 0x10) > 0 && SoundPlayer.enabled))) {
            keyState = 0x01;
        }
        return keyState;
    }

    /**
     * Only marks Level.stageLoaded when the canvas is hidden.
     */
    public final void hideNotify() {
        Level.stageLoaded = true;
    }

    /**
     * Releases the player's resources and drops it, so the next user creates a fresh one.
     */
    private void disposeMusicManager() {
        if (musicManager != null) {
            musicManager.releaseAll();
        }
        musicManager = null;
    }

    /**
     * Both paths first wait for every mapped key to be released. True then also waits for a new
     * press of any mapped key.
     */
    public final void waitInput(boolean key) {
        if (key) {
            waitForKeys(true, -65535);
        } else {
            waitForKeys(false, -65535);
        }
    }

    /**
     * Bit 0x100000 (unmapped keys) is ignored in both loops. keys == -65535 means any mapped key;
     * any other value waits until keysDown equals exactly that mask. Each round sleeps 10 ms plus
     * the 5 ms inside pollKeys.
     */
    public final void waitForKeys(boolean wait, int keys) {
        while ((keysDown & ~0x100000) != 0) {
            GameUtil.sleep(10L);
            pollKeys();
        }
        keysDown = 0;
        if (wait) {
            if (keys == -65535) {
                while ((keysDown & ~0x100000) == 0) {
                    GameUtil.sleep(10L);
                    pollKeys();
                }
            } else {
                while (keysDown != keys) {
                    GameUtil.sleep(10L);
                    pollKeys();
                }
            }
        }
    }

    /**
     * The seed is passed on to SpriteEncoder.encodeVariant, and the returned bytes are decoded as an
     * image.
     */
    public static final Image loadImage(String path, char seed) {
        byte[] data;
        SpriteEncoder loader = new SpriteEncoder();
        data = loader.encodeVariant(path, seed);
        // Image.createImage decodes the array from offset 0 over its full length and throws if the
        // bytes are not an image format the platform supports.
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Unless updateMusic is set, shows three logos centred on white for one second each. mapImage
     * is used as the temporary holder and cleared after each logo. The start sound then plays if a
     * player exists and sound is on.
     */
    public final void showSplash(boolean updateMusic) {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(255, 255, 255);
        if (!updateMusic) {
            String[] logoFiles = {"universal.pim", "if_logo.pim", "PMlogo.pim"};
            for (int i = 0; i < logoFiles.length; i++) {
                screenGraphics.setColor(255, 255, 255);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

                mapImage = loadImage(logoFiles[i], '\0');
                screenGraphics.drawImage(mapImage, screenWidth / 2 - mapImage.getWidth() / 2, screenHeight / 2 - mapImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                flushGraphics();
                mapImage = null;
                System.gc();

                GameUtil.sleep(1000L);
            }
        }

        if (musicManager != null && SoundPlayer.enabled) {
            SoundPlayer.notifyEvent(0, 1, true);
        }
    }

    private void loadTitleImages() {
        // Loads both images only when both are missing.
        if (titleImage == null && titleLogo == null) {
            titleImage = loadImage("fam.pim", '\0');
            titleLogo = loadImage("MunstersLogo.pim", '\0');
        }
    }

    /**
     * The game loop runs in run on a minimum-priority thread, so the UI thread's key callbacks
     * keep their chance to run.
     */
    public final void startGame(PinballMIDlet midLet) {
        midlet = midLet;
        Thread gameThread = new Thread(this);
        gameThread.setPriority(Thread.MIN_PRIORITY);
        gameThread.start();
    }

    /**
     * Startup order: loading text, title images, settings, sound on with a new player, menu 4
     * (which returns on the first sound choice), logos, then the top menu until an exit item.
     * After that the settings are saved, the player is released and the MIDlet exits.
     */
    public final void run() {
        screenGraphics = getGraphics();
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        MessageBar.init(screenWidth, screenHeight);
        MessageBar.drawText(-1000, screenHeight / 2 - MessageBar.barHeight / 2, GameUtil.getLine(113));
        MessageBar.collectGarbage();
        System.gc();

        flushGraphics();
        loadTitleImages();

        loadingProgress = 0;
        GameUtil.sleep(500L);
        plungerY = 180;
        // Subtraction binds tighter than >>, so this gives ((128 - 115) >> 1) + 1 = 7.
        mapOffsetX = ((screenWidth - 78 - 37 >> 1) + 1);

        GameUtil.setSeed(0);
        GameUtil.loadSettings();
        SoundPlayer.enabled = true;

        if (musicManager == null) {
            musicManager = new SoundPlayer(true, true, false);
        }
        musicManager.setVolume(-1);

        runMenu(4, true);
        showSplash(false);
        runMenu(0, false);

        GameUtil.saveSettings();
        disposeMusicManager();
        GameUtil.sleep(1000L);
        midlet.exitApp();
    }

    /**
     * Frees the player before the game to save memory. After the Level call returns,
     * setScene(-111) clears all table state without loading a new table. A fresh player then plays
     * the start sound, and a one-second pause follows.
     */
    private void startLevel(int type, int levelIndex) {
        GameUtil.currentTable = -1;
        if (musicManager != null) {
            musicManager.stop(0);
            disposeMusicManager();
        }
        if (type == 0) {
            Level.startGame(this, levelIndex, true);
        } else {
            Level.startReplay(this, levelIndex, true);
        }
        disposeMusicManager();
        setScene(-111, false);
        if (musicManager == null) {
            musicManager = new SoundPlayer(true, true, false);
        }
        musicManager.setVolume(-1);
        SoundPlayer.notifyEvent(0, 1, true);
        GameUtil.sleep(1000L);
    }

    /**
     * A record in state 1 is drawn into the tile layer, clipped to its rectangle, and reset to 0.
     * Higher states count down by one per frame and skip the record after them. Values 50, 45, 40
     * and 35 hand off to a partner record. For example, 50 on record A draws A and sets B to 49; B
     * counts down to 45, draws and sets A to 44; A draws at 40 and sets B to 39; B draws at 35 and
     * sets A to 5, and A draws a last time once it reaches 1.
     */
    private void drawAnimations() {
        int x;
        int y;
        int animationX;
        int animationY;
        int width;
        int height;

        int j = pendingDraws.length;
        for (int i = 0; i < j; i = i + 7) {
            if (pendingDraws[i] == 1) {
                x = pendingDraws[i + 1];
                y = pendingDraws[i + 2];
                animationX = x - pendingDraws[i + 3];
                animationY = y - pendingDraws[i + 4];
                width = pendingDraws[i + 5];
                height = pendingDraws[i + 6];

                tileGraphics.setClip(x, y, width, height);
                tileGraphics.drawImage(spriteSheet, animationX, animationY, Graphics.TOP | Graphics.LEFT);

                pendingDraws[i] = 0;
            } else if (pendingDraws[i] > 1) {
                if (pendingDraws[i] == 50) {
                    pendingDraws[i + 7] = 49;
                    pendingDraws[i] = 1;
                } else if (pendingDraws[i] == 45) {
                    pendingDraws[i - 7] = 44;
                    pendingDraws[i] = 1;
                } else if (pendingDraws[i] == 40) {
                    pendingDraws[i + 7] = 39;
                    pendingDraws[i] = 1;
                } else if (pendingDraws[i] == 35) {
                    pendingDraws[i - 7] = 5;
                    pendingDraws[i] = 1;
                }

                if (pendingDraws[i] == 1) {
                    x = pendingDraws[i + 1];
                    y = pendingDraws[i + 2];
                    animationX = x - pendingDraws[i + 3];
                    animationY = y - pendingDraws[i + 4];
                    width = pendingDraws[i + 5];
                    height = pendingDraws[i + 6];

                    tileGraphics.setClip(x, y, width, height);
                    tileGraphics.drawImage(spriteSheet, animationX, animationY, Graphics.TOP | Graphics.LEFT);
                }
                pendingDraws[i]--;
                // Skip the following entry, which belongs to this animation
                i += 7;
            }
        }
    }

    /**
     * Alternates paired sprites by a flipper's step. A step above 9 gives states 0 and -1,
     * otherwise 1 and 0. States 1 and -1 draw, so exactly one sprite of each pair shows. Indexes
     * are multiples of 7 into animatedSprites, and which ones are used depends on the table.
     */
    private void drawSprites() {
        // State 1 draws the first sprite of each pair, and 1 - 1 = 0 leaves the second undrawn.
        // State 0 gives 0 and -1, which swaps the pair.
        int frameIndex1 = 1;
        if (RaceCar.flippers[0].extra > 9) {
            frameIndex1 = 0;
        }

        if (GameUtil.currentTable == 0) {
            animatedSprites[0] = frameIndex1;
            animatedSprites[28] = frameIndex1 - 1;

            animatedSprites[14] = frameIndex1;
            animatedSprites[42] = frameIndex1 - 1;
        } else if (GameUtil.currentTable == 1) {
            animatedSprites[56] = frameIndex1;
            animatedSprites[70] = frameIndex1 - 1;
        } else if (GameUtil.currentTable == 2) {
            animatedSprites[84] = frameIndex1;
            animatedSprites[98] = frameIndex1 - 1;
        }

        int frameIndex2 = 2;
        if (GameUtil.currentTable != 0) {
            frameIndex2 = 1;
        }
        // Table 0 reads flipper 2, the other tables flipper 1. After that the value is reused
        // as the frame state.
        if (RaceCar.flippers[frameIndex2].extra > 9) {
            frameIndex2 = 0;
        } else {
            frameIndex2 = 1;
        }

        if (GameUtil.currentTable == 0) {
            animatedSprites[7] = frameIndex2;
            animatedSprites[35] = frameIndex2 - 1;

            animatedSprites[21] = frameIndex2;
            animatedSprites[49] = frameIndex2 - 1;
        } else if (GameUtil.currentTable == 1) {
            animatedSprites[63] = frameIndex2;
            animatedSprites[77] = frameIndex2 - 1;
        } else if (GameUtil.currentTable == 2) {
            animatedSprites[91] = frameIndex2;
            animatedSprites[105] = frameIndex2 - 1;
        }

        // Draws records in state 1 or -1 straight to the screen, then resets them to 0, so each
        // needs to be set again next frame.
        int j = animatedSprites.length;
        int x;
        int y;
        int animationX;
        int animationY;
        int width;
        int height;
        for (int i = 0; i < j; i += 7) {
            if (animatedSprites[i] == 1 || animatedSprites[i] == -1) {
                x = mapOffsetX + animatedSprites[i + 1];
                y = mapOffsetY + animatedSprites[i + 2];
                animationX = x - animatedSprites[i + 3];
                animationY = y - animatedSprites[i + 4];
                width = animatedSprites[i + 5];
                height = animatedSprites[i + 6];

                // Cuts off the rows above the message bar strip. For example, with charHeight 8
                // and y 10, the sprite loses 3 rows and starts at y 13.
                if (y < MessageBar.charHeight + 5) {
                    height = height - (MessageBar.charHeight + 5 - y);
                    y = MessageBar.charHeight + 5;
                }

                screenGraphics.setClip(x, y, width, height);
                screenGraphics.drawImage(spriteSheet, animationX, animationY, Graphics.TOP | Graphics.LEFT);

                animatedSprites[i] = 0;
            }
        }
    }

    /**
     * Redraws only the static sprites whose rectangle overlaps the ball's 2 by 2 box in map
     * pixels, so they cover the ball image drawn just before. Nothing is drawn while
     * RaceCar.animating is set.
     */
    private void drawStaticSprites() {
        if (RaceCar.animating) {
            return;
        }

        int j = staticSprites.length;
        int x;
        int y;
        int animationX;
        int animationY;
        int width;
        int height;
        for (int i = 0; i < j; i += 6) {
            if (staticSprites[i] + staticSprites[i + 4] > ballPixelX && staticSprites[i] < ballPixelX + 2 && staticSprites[i + 1] + staticSprites[i + 5] > ballPixelY && staticSprites[i + 1] < ballPixelY + 2) {
                x = staticSprites[i] + mapOffsetX;
                y = staticSprites[i + 1] + mapOffsetY;
                animationX = x - staticSprites[i + 2];
                animationY = y - staticSprites[i + 3];
                width = staticSprites[i + 4];
                height = staticSprites[i + 5];

                screenGraphics.setClip(x, y, width, height);
                screenGraphics.drawImage(spriteSheet, animationX, animationY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Paints every static sprite into the tile layer at its raw map position, without the screen
     * offset used by drawStaticSprites.
     */
    public final void drawStaticLayer() {
        int j = staticSprites.length;
        for (int i = 0; i < j; i += 6) {
            tileGraphics.setClip(staticSprites[i + 0], staticSprites[i + 1], staticSprites[i + 4], staticSprites[i + 5]);
            tileGraphics.drawImage(spriteSheet, staticSprites[i + 0] - staticSprites[i + 2], staticSprites[i + 1] - staticSprites[i + 3], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Queued tile-layer draws run before updateSteps, so sprites scheduled by a step appear on the
     * next frame. The map is then drawn, clipped below the message bar unless it is centred, then
     * the ball, the animated sprites, and the static overlaps or the table 1 renderer.
     */
    private void drawFrame() {
        boolean drawCursor = true;

        drawAnimations();

        if (GameUtil.currentTable != 2) {
            updateSteps();
        }

        if (!mapCentered) {
            screenGraphics.setClip(mapOffsetX, MessageBar.charHeight + 3, screenWidth - mapOffsetX, (screenHeight - (MessageBar.charHeight + 3)));
        } else {
            screenGraphics.setClip(mapOffsetX, mapOffsetY, mapImage.getWidth(), mapImage.getHeight());
        }
        screenGraphics.drawImage(mapImage, mapOffsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);

        // On table 0 the ball is not drawn while it is inside x > 105, 56 < y < 121, unless
        // RaceCar.animating is set.
        if (GameUtil.currentTable == 0 && ballPixelX > 105 && !RaceCar.animating && ballPixelY > 56 && ballPixelY < 121) {
            drawCursor = false;
        }

        if (drawCursor) {
            cursorScreenY = ballPixelY + mapOffsetY - hotspotY + 1;
            screenGraphics.drawImage(ballImage, ballPixelX + mapOffsetX - hotspotX + 1, cursorScreenY, Graphics.TOP | Graphics.LEFT);
        }

        drawSprites();

        if (GameUtil.currentTable != 1) {
            drawStaticSprites();
        } else {
            // Table 1 passes the ball's rectangle to the renderer instead of drawing static
            // overlaps, clipped below the message bar.
            screenGraphics.setClip(0, MessageBar.charHeight + 3, screenWidth, screenHeight);
            ((BatLevel) RaceCar.renderer).drawAndHit(ballPixelX - ballImage.getWidth() / 2, ballPixelY - hotspotY, ballImage.getWidth(), ballImage.getHeight());
        }
    }

    /**
     * Uses the same centring as menuTop minus the 60-pixel title, with a minimum of 0. The logo
     * sits 33 pixels below the title image and 1 pixel to its left. releaseWhenDone drops both
     * images after drawing.
     */
    private void drawTitle(boolean releaseWhenDone) {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        int y = (screenHeight - ((MessageBar.charHeight + 2) * 8 + 60)) / 2;
        int x = screenWidth - titleImage.getWidth() >> 1;
        if (y < 0) {
            y = 0;
        }
        screenGraphics.drawImage(titleImage, x, y, Graphics.TOP | Graphics.LEFT);
        screenGraphics.drawImage(titleLogo, x - 1, y + 33, Graphics.TOP | Graphics.LEFT);
        if (releaseWhenDone) {
            titleLogo = null;
            titleImage = null;
            System.gc();
        }
    }

    /**
     * The first call after a reset paints the title, frees it and draws the loading text. Later
     * calls only extend the bar. The bar step is 128 / 37 = 3 pixels, so 36 steps fill 108 pixels
     * starting at x 10.
     */
    public final void drawLoading() {
        System.gc();
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        if (loadingProgress == 0) {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            progressStartY = (screenHeight - ((MessageBar.charHeight + 2) * 8 + 60)) / 2;
            progressStartY += 60 + 5;

            if (titleImage == null) {
                loadTitleImages();
            }
            drawTitle(true);

            // Keeps the text at y 65 or lower, since the title takes the rows above it.
            if (progressStartY < 65) {
                progressStartY = 65;
            }

            MessageBar.drawText(-1000, progressStartY, GameUtil.getLine(113));
            MessageBar.collectGarbage();
        }

        loadingProgress++;
        if (loadingProgress > 36) {
            loadingProgress = 36;
        }

        screenGraphics.setColor(0x00FF00);
        screenGraphics.fillRect(10, progressStartY + 7, (screenWidth / 37) * loadingProgress, 3);
        flushGraphics();
    }

    /**
     * Converts the scene position into map pixels by fixed-point division by the scale, then sets
     * the map offset in one of three vertical modes.
     */
    public final void updateCamera() {
        ballPixelX = GameUtil.fromFixed(GameUtil.fixedDiv(GameUtil.toFixed(ballScreenX), mapScaleX)) - 2;
        ballPixelY = GameUtil.fromFixed(GameUtil.fixedDiv(GameUtil.toFixed(ballScreenY), mapScaleY)) - 2;
        int ballMapY;
        // For the scrolling table, a camera y between 80 and 128 nudges the map one pixel per
        // frame against the vertical speed. Above 80 the offset eases toward the bar, keeping 5/6
        // of it. Below 128 it eases toward the bottom limit, keeping 5/8 of the remaining
        // distance.
        if (GameUtil.currentTable == GameUtil.scrollingTable) {
            ballMapY = GameUtil.fromFixed(GameUtil.fixedDiv(RaceCar.getCameraY(), mapScaleY));
            if (ballMapY > 80 && ballMapY < 128) {
                if (RaceCar.speedY < 0) {
                    mapOffsetY = mapOffsetY + 1;
                } else if (RaceCar.speedY > 0) {
                    mapOffsetY = mapOffsetY - 1;
                }
            } else if (ballMapY <= 80) {
                mapOffsetY = MessageBar.barHeight + (mapOffsetY * 5) / 6;
            } else if (ballMapY >= 128) {
                mapOffsetY = (screenHeight - mapBottomPadding) - ((screenHeight - mapBottomPadding - mapOffsetY) * 5) / 8;
            }

            if (mapOffsetY > MessageBar.barHeight) {
                mapOffsetY = MessageBar.barHeight;
            } else if (mapOffsetY < screenHeight - mapBottomPadding) {
                mapOffsetY = screenHeight - mapBottomPadding;
            }
        } else if (screenHeight - MessageBar.barHeight > mapImage.getHeight()) {
            mapOffsetY = (screenHeight - (mapImage.getHeight() - MessageBar.barHeight)) >> 1;
            mapCentered = true;
        } else {
            ballMapY = GameUtil.fromFixed(GameUtil.fixedDiv(RaceCar.getCameraY(), mapScaleY));
            // Example: camera y 150 and half screen 64 give centerOffset 86. An offset of -40
            // becomes -40 - 46 / 2 = -63, heading for -86.
            int halfScreen = screenHeight / 2;
            int centerOffset = ballMapY - halfScreen;

            // Move halfway towards centering the ball each frame
            mapOffsetY = mapOffsetY - (centerOffset + mapOffsetY) / 2;
        }

        // A wider map is clamped so that no gap shows at either edge; a narrower one is centred.
        if (mapWidth > screenWidth) {
            if (mapOffsetX > 0) {
                mapOffsetX = 0;
            } else if (mapOffsetX < screenWidth - mapWidth) {
                mapOffsetX = screenWidth - mapWidth;
            }
        } else {
            mapOffsetX = (screenWidth - mapWidth) / 2;
        }
        if (!mapCentered) {
            if (mapOffsetY > MessageBar.barHeight) {
                mapOffsetY = MessageBar.barHeight;
            } else if (mapOffsetY < screenHeight - mapBottomPadding) {
                mapOffsetY = screenHeight - mapBottomPadding;
            }
        }

        // When the lower limit lies below the bar, the offset is set midway between them,
        // replacing the result above. For example, bar 10 and padding 100 give 10 + 18 / 2 = 19.
        if ((screenHeight - mapBottomPadding) - MessageBar.barHeight > 0) {
            mapOffsetY = MessageBar.barHeight + ((screenHeight - MessageBar.barHeight - mapBottomPadding) / 2);
        }
        // A positive RaceCar.lastAction shifts the map 5 pixels down for this frame, after all
        // clamping, and is consumed.
        if (RaceCar.lastAction > 0) {
            mapOffsetY += 5;
            RaceCar.lastAction = 0;
        }
    }


    /**
     * Runs one frame in a fixed order: poll, plunger, scene update, camera, draw, message bar,
     * flush. It returns 1 when key bit 0x04 is down, otherwise 0. Left, right and up (0x08, 0x10,
     * 0x20) go to the scene, and down (0x40) goes to the plunger.
     */
    public final int runFrame() {
        frameStartTime = System.currentTimeMillis();
        // A gap of more than 2 s, as after a pause, is handed to GameUtil.setStartTime so that game
        // timers do not jump forward.
        if (GameUtil.getElapsedTime() - lastFrameTime > 2000L) {
            GameUtil.setStartTime(lastFrameTime);
        }
        lastFrameTime = GameUtil.getElapsedTime();
        pollKeys();
        updatePlunger();
        currentScene.update((keysDown & 8) > 0, (keysDown & 16) > 0, (keysDown & 32) > 0);
        ballScreenX = GameUtil.fromFixed(RaceCar.getCameraX());
        ballScreenY = GameUtil.fromFixed(RaceCar.getDisplayY());
        updateCamera();
        drawFrame();
        MessageBar.update();
        if (Level.playerCount > 1 && needsMusicRestart) {
            MessageBar.showDialog(true);
            needsMusicRestart = false;
        }
        flushGraphics();
        frameEndTime = System.currentTimeMillis();
        // Pads each frame to 28 ms. For example, 10 ms of work is followed by an 18 ms sleep.
        if (frameEndTime - frameStartTime < 28L) {
            GameUtil.sleep(28L - (frameEndTime - frameStartTime));
        }
        // Key -7 is a one-shot command, so one press returns 1 for a single frame.
        if ((keysDown & 4) > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Always releases the scene and every per-table array and image, and resets loadingProgress so
     * drawLoading repaints its background. -111 stops there. Otherwise the player is paused, and
     * released when free memory is below 125,000 bytes; the table number is set before createScene
     * so the right renderer is chosen.
     */
    public final void setScene(int sceneId, boolean restart) {
        MessageBar.collectGarbage();
        mapCentered = false;
        spriteSheet = null;
        staticSprites = null;
        pendingDraws = null;
        stepStates = null;
        stepSequences = null;
        animatedSprites = null;
        tileGraphics = null;
        loadingProgress = 0;
        ballImage = null;

        if (currentScene != null) {
            currentScene.release();
        }
        currentScene = null;

        if (sceneId == -111) {
            return;
        }

        if (musicManager != null) {
            musicManager.pause();
            if (Runtime.getRuntime().freeMemory() < 125000L) {
                disposeMusicManager();
            } else {
                musicManager.setVolume(-1);
            }
        }

        System.gc();
        GameUtil.currentTable = sceneId;
        createScene();

        // The new scene is loaded with this canvas after MessageBar is reset, and the screen is
        // then cleared to black.
        currentScene = new RaceCar();
        MessageBar.init(screenWidth, screenHeight);
        currentScene.load(GameUtil.currentTable, this, restart);

        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Creates a renderer only when RaceCar.renderer is null, chosen by table 0, 1 or 2; other
     * table numbers leave it null. In all cases it draws one loading step.
     */
    private void createScene() {
        if (RaceCar.renderer == null) {
            if (GameUtil.currentTable == 0) {
                RaceCar.renderer = new BonusRound(GameUtil.currentTable, this);
            } else if (GameUtil.currentTable == 1) {
                RaceCar.renderer = new BatLevel(GameUtil.currentTable, this);
            } else if (GameUtil.currentTable == 2) {
                RaceCar.renderer = new RailPuzzle(GameUtil.currentTable, this);
            }

            if (musicManager == null) {
                musicManager = new SoundPlayer(true, true, true);
            }
            musicManager.setVolume(-1);
        }
        drawLoading();
    }

    /**
     * Table 0 only: while down is held, a 7x19 area of the tile layer is refilled and the y of
     * record 51 (index 359) moves down one pixel per frame from 180. RaceCar.plungerPower follows
     * half of RaceCar.plungerFrames and is capped at 35. On release the y goes back to 180 and
     * RaceCar.plungerReleased is set.
     */
    public final void updatePlunger() {
        if (GameUtil.currentTable == 0) {
            // A hold counts only until the plunger has been released once. Filling the 7 by 19
            // area erases the plunger's previous image before record 51 is queued. Index 359 is 51
            // * 7 + 2, the y field of that record.
            if ((keysDown & 0x40) > 0 && !RaceCar.plungerReleased) {
                tileGraphics.setColor(0x6B4D1F);
                tileGraphics.setClip(106, 180, 7, 19);
                tileGraphics.fillRect(106, 180, 7, 19);
                pendingDraws[359] = plungerY;
                this.scheduleDraw(51, 1);
                plungerY++;
                RaceCar.plungerPower = RaceCar.plungerFrames / 2;
                if (RaceCar.plungerPower > 35) {
                    RaceCar.plungerPower = 35;
                }

                RaceCar.plungerFrames++;
            } else if ((keysDown & 0x40) == 0 && (keysPrevious & 0x40) > 0) {
                tileGraphics.setColor(0x6B4D1F);
                tileGraphics.setClip(106, 180, 7, 19);
                tileGraphics.fillRect(106, 180, 7, 19);
                pendingDraws[359] = 180;
                plungerY = 180;
                this.scheduleDraw(51, 1);
                // After a release plungerY is 181, so the next hold starts one pixel lower.
                plungerY++;
                RaceCar.plungerReleased = true;
            }
        }
    }

    /**
     * Turns a sprite index into a pendingDraws record. On table 0, indexes below 25 are doubled;
     * mode 1 marks that record, mode 0 marks the one after it, and mode 2 starts the countdown at
     * 50. For example, sprite 3 in mode 0 becomes 6 and sets pendingDraws[49]. On table 1, indexes
     * above 11 mark the next record in mode 1.
     */
    public final void scheduleDraw(int spriteIndex, int mode) {
        if (GameUtil.currentTable == 0) {
            if (spriteIndex < 25) {
                spriteIndex *= 2;
            }

            if (mode == 1) {
                pendingDraws[spriteIndex * 7] = 0x1;
            }
            if (mode == 0) {
                pendingDraws[spriteIndex * 7 + 7] = 1;
            }
            if (mode == 2) {
                pendingDraws[spriteIndex * 7] = 50;
            }
        }
        if (GameUtil.currentTable == 2) {
            pendingDraws[spriteIndex * 7] = 0x1;
        }
        if (GameUtil.currentTable == 1) {
            if (spriteIndex > 11) {
                if (mode == 1) {
                    pendingDraws[spriteIndex * 7 + 7] = 0x1;
                } else {
                    pendingDraws[spriteIndex * 7] = 0x1;
                }
            } else {
                pendingDraws[spriteIndex * 7] = 0x1;
            }
        }
    }

    /**
     * Copies the pending keys into keysDown under the same class lock that the key callbacks use,
     * so a frame never sees half of an update. It also drops one-shot bits.
     */
    public static final void pollKeys() {
        GameUtil.sleep(5L);

        synchronized (PinballCanvas.class) {
            keysPrevious = keysDown;
            keysDown = keysPending;
            keysPending &= ~pendingCommands;
            pendingCommands = 0;
        }
    }

    /**
     * Returns the bit of the first row that lists the code. Codes in no row map to 0x100000.
     */
    private int keyBit(int code) {
        for (int group = 0; group < keyGroupCodes.length; ++group) {
            for (int i = 0; i < keyGroupCodes[group].length; ++i) {
                if (code == keyGroupCodes[group][i]) {
                    return 1 << group;
                }
            }
        }
        return 1 << 20;
    }

    /**
     * Sets the key's group bit. -6 and -7 are also marked as one-shot.
     */
    public final void keyPressed(int keyCode) {
        synchronized (PinballCanvas.class) {
            keysPending |= keyBit(keyCode);
            super.keyPressed(keyCode);
            if (keyCode == -6) {
                pendingCommands |= 0x1;
            }
            if (keyCode == -7) {
                pendingCommands |= 0x4;
            }
        }
    }

    /**
     * Clears the whole group bit. For example, releasing 52 while -3 is still held clears bit
     * 0x08.
     */
    public final void keyReleased(int keyCode) {
        synchronized (PinballCanvas.class) {
            keysPending &= ~keyBit(keyCode);
            super.keyReleased(keyCode);
        }
    }
}
