/*
 * Drives the MIDlet end to end: each test presses keys through Emulator, then waits on screen
 * pixels and on the game's static fields until the expected state appears or a timeout fails it.
 * Tests run in method-name order on one MIDlet, so each relies on what the previous ones left: the
 * main menu showing, settings changed by earlier tests and the high scores their games entered.
 * start seeds the score store before the first test. playUntil plays automatically between checks,
 * launching balls and pressing select.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test a job of shared/jobs.md, through the program as PinballMIDlet and PinballCanvas start
 * and join it, keys delivered as the host delivers them. The tests run in order on one running
 * MIDlet; each leaves it at the main menu, the last one exits it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Pixel colours read from the screen buffer. FRAME is the colour of the cursor box that
     * HighScores.enterName draws, so finding it marks the name entry screen.
     */
    static final int TITLE = 0x801010, WHITE = 0xFFFFFF, TEXT = 0xC0C0C0, FRAME = 0x5BD15D;

    @Rule
    public TestWatcher watcher = new TestWatcher() {
        // Prints each test's outcome, and the cause of a failure, to standard output as the test
        // finishes.
        protected void failed(Throwable e, Description description) {
            System.out.println("FAILED " + description.getMethodName() + ": " + e);
        }

        protected void succeeded(Description description) {
            System.out.println("PASSED " + description.getMethodName());
        }
    };

    /** After a failed test, leaves the game that it left running. */
    @Before
    public void backToTheMenu() {
        // A game counts as left running when loadMode is non-zero and the game thread is alive.
        // Failures here are only printed, so the next test still starts.
        if (Level.loadMode != 0 && Emulator.gameRunning()) {
            try {
                Emulator.press(Emulator.SELECT);
                quitGame();
            } catch (Throwable e) {
                System.out.println("could not leave the game: " + e);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // midp returns at once after its first call, so the MIDlet is started only once for the
        // whole run.
        Emulator.midp();
        // the phone holds a table with both unlocks reached and room below them
        HighScores saved = new HighScores();
        // Zeroing every entry lets any positive result qualify, since qualifiesFor needs a value
        // above the last entry.
        for (int i = 0; i < HighScores.ENTRIES; i++) {
            saved.scores[i] = saved.levels[i] = saved.stars[i] = 0;
        }
        // 10,000,000 and 30 lie above the defaults' 1,000,000 and 20. With 10,000,000 held at
        // place 0, a new game's score lands in place 1, as job02 expects.
        saved.scores[0] = 10000000;
        saved.names[0][0] = "TOP";
        saved.levels[0] = 30;
        saved.save();
    }

    static boolean showing(int x, int y, int colour) {
        // A failed pixel read gives 0, and none of the colour constants is 0, so a failure reads
        // as not showing.
        return Emulator.pixelOrZero(x, y) == colour;
    }

    static void waitForScreen(String what, final int x, final int y, final int colour, long millis) {
        Emulator.waitFor(what, new Emulator.Condition() {
            public boolean holds() {
                return showing(x, y, colour);
            }
        }, millis);
    }

    static void waitForMenu() {
        // The title colour at (64, 10) marks the main menu; the wait allows up to 20 s.
        waitForScreen("the main menu", 64, 10, TITLE, 20000);
    }

    /** Moves the menu's selection to the item and selects it. */
    static void choose(int item) {
        moveTo(item);
        Emulator.press(Emulator.SELECT);
    }

    static void moveTo(int item) {
        // At most ten single steps, re-reading selectedIndex after each press; if the item is not
        // reached, the assertion below fails instead of selecting the wrong item.
        for (int i = 0; i < 10 && Emulator.canvas().selectedIndex != item; i++) {
            Emulator.press(Emulator.canvas().selectedIndex < item ? Emulator.DOWN : Emulator.UP);
        }
        assertEquals("the menu's selection", item, Emulator.canvas().selectedIndex);
    }


    static void waitForTable(final int table) {
        Emulator.waitFor("table " + table, new Emulator.Condition() {
            public boolean holds() {
                // renderer and started show the table is built and its ball placed; state 0 rules
                // out a tilt (4) or a drain (5) still in progress.
                return GameUtil.currentTable == table && RaceCar.renderer != null && RaceCar.started && RaceCar.state == 0;
            }
        }, 40000);
    }

    static boolean resting() {
        // Positions and speeds are 16.16 fixed point, so 968 << 16 is map x 968, and a vertical
        // speed within ±200,000 is about ±3.05 whole units. A ball on table 0 beyond x 968 and y
        // 1600 with little vertical speed is taken to lie on the plunger.
        return GameUtil.currentTable == 0 && RaceCar.state != 5 && RaceCar.posX > 968 << 16 && RaceCar.posY > 1600 << 16
                && RaceCar.speedY < 200000 && RaceCar.speedY > -200000;
    }

    static void launch() {
        Emulator.waitFor("the ball on the plunger", new Emulator.Condition() {
            public boolean holds() {
                return resting();
            }
        }, 10000);
        // Pressed directly rather than through press, so DOWN is held for a known 1200 ms; the 500
        // ms afterwards lets the launch begin before the next check.
        Emulator.canvas().keyPressed(Emulator.DOWN);
        Emulator.sleep(1200);
        Emulator.canvas().keyReleased(Emulator.DOWN);
        Emulator.sleep(500);
    }

    /**
     * Plays as a patient player: launches each ball, lets it drain, and presses select for the
     * tallies, dialogs, name entries and tables, until the condition holds. Once the game is over
     * (loadMode 0) it presses nothing, so that the menu does not start another.
     */
    static void playUntil(String what, Emulator.Condition condition, long millis) {
        // Each round checks the condition first, then does one thing: a launch, one select at most
        // every 1.5 s, or a 50 ms wait.
        long end = System.currentTimeMillis() + millis;
        long nextSelect = 0;
        while (!condition.holds()) {
            assertTrue("timed out playing until " + what, System.currentTimeMillis() < end);
            if (resting()) {
                launch();
            } else if (System.currentTimeMillis() > nextSelect && Level.loadMode != 0) {
                Emulator.press(Emulator.SELECT);
                nextSelect = System.currentTimeMillis() + 1500;
            } else {
                Emulator.sleep(50);
            }
        }
    }

    static final Emulator.Condition GAME_MENU = new Emulator.Condition() {
        public boolean holds() {
            return Emulator.canvas().menuActive;
        }
    };

    static final Emulator.Condition MENU = new Emulator.Condition() {
        public boolean holds() {
            // Both the title pixel and loadMode 0 must hold.
            return showing(64, 10, TITLE) && Level.loadMode == 0;
        }
    };

    /** Opens the in-game menu and leaves the game paused there. */
    static void pause() {
        long end = System.currentTimeMillis() + 8000;
        // Presses SOFT_RIGHT again while the menu is not open, waiting up to a second after each
        // press, for at most 8 s in all.
        while (!Emulator.canvas().menuActive) {
            assertTrue("timed out waiting for the in-game menu", System.currentTimeMillis() < end);
            Emulator.press(Emulator.SOFT_RIGHT);
            for (int i = 0; i < 100 && !Emulator.canvas().menuActive; i++) {
                Emulator.sleep(10);
            }
        }
        Emulator.sleep(300);
    }

    static void quitGame() {
        pause();
        // Item 4 of the in-game menu leaves the game; job05 checks that this returns loadMode to
        // 0.
        choose(4);
        waitForMenu();
    }

    /** Hands a wall's event to GameUtil's queue while the game is paused, then plays on. */
    static void queueEvent(int type) {
        pause();
        // Only the first wall of the given type is queued; with no such wall nothing is queued,
        // and the wait below passes as soon as the slots are clear.
        for (int i = 0; i < RaceCar.renderer.tileObjects.length; i++) {
            if (RaceCar.renderer.tileObjects[i].type == type) {
                RaceCar.renderQueue.add(RaceCar.renderer.tileObjects[i]);
                break;
            }
        }
        // Item 0 resumes play, so the game thread can take the queued event.
        choose(0);
        Emulator.waitFor("the event handed on", HANDED_ON, 10000);
    }

    static final Emulator.Condition HANDED_ON = new Emulator.Condition() {
        public boolean holds() {
            // Handed on means every slotState entry is -1; a null array also counts as handed on.
            int[] slots = GameUtil.slotState;
            for (int i = 0; slots != null && i < slots.length; i++) {
                if (slots[i] != -1) {
                    return false;
                }
            }
            return true;
        }
    };

    @Test
    public void job01Start() throws Exception {
        // The white selector at (37, 63), with no title colour at (64, 10), tells the sound
        // question apart from the menu.
        waitForScreen("the sound question: its selector and no title", 37, 63, WHITE, 10000);
        assertFalse(showing(64, 10, TITLE));
        // One select answers the question with sound on; job11 relies on sound starting enabled.
        Emulator.press(Emulator.SELECT);
        assertTrue(SoundPlayer.enabled);
        waitForScreen("a splash logo on white", 64, 64, TITLE, 5000);
        assertTrue(showing(2, 2, WHITE));
        waitForMenu();
        assertEquals(0, Emulator.canvas().selectedIndex);
    }

    @Test
    public void job02OneGame() throws Exception {
        // Setting dismissed to true turns the info dialogs off, so none of them holds the game
        // during play.
        MessageBar.dismissed = true;
        choose(0);
        waitForTable(0);
        assertTrue(RaceCar.renderer instanceof BonusRound);
        assertEquals(1, Level.playerCount);
        launch();
        Emulator.waitFor("the launch", new Emulator.Condition() {
            public boolean holds() {
                return RaceCar.posY < 1400 << 16;
            }
        }, 3000);
        // While LEFT is held, flipper 0 reads 19 and flipper 2 stays 0, so the key moves one side
        // only.
        Emulator.canvas().keyPressed(Emulator.LEFT);
        Emulator.sleep(200);
        assertEquals(19, RaceCar.flippers[0].extra);
        assertEquals(0, RaceCar.flippers[2].extra);
        Emulator.canvas().keyReleased(Emulator.LEFT);
        playUntil("the drain", new Emulator.Condition() {
            public boolean holds() {
                return RaceCar.state == 5;
            }
        }, 180000);
        assertTrue(RaceCar.posTicks > 0);
        // raceStarted holds 3 through the first ball's drain and 2 once the second ball is in
        // play; job02PlayedWithTheFlippers treats 1 as the last ball.
        assertEquals(3, RaceCar.raceStarted);
        playUntil("the second ball", new Emulator.Condition() {
            public boolean holds() {
                return RaceCar.raceStarted == 2 && RaceCar.state == 0;
            }
        }, 30000);
        final int[] last = new int[1];
        playUntil("the name entry", new Emulator.Condition() {
            public boolean holds() {
                // Keeps the highest posTicks seen during play, which is the value the stored table
                // must hold.
                last[0] = Math.max(last[0], RaceCar.posTicks);
                return showing(55, 72, FRAME);
            }
        }, 120000);
        // One UP raises the first letter from A to B; the next select from playUntil confirms the
        // name as BAA.
        Emulator.press(Emulator.UP);
        playUntil("the menu", MENU, 30000);
        HighScores scores = new HighScores();
        scores.load();
        // Place 1, because the seeded 10,000,000 keeps place 0.
        assertEquals(last[0], scores.scores[1]);
        assertEquals("BAA", scores.names[0][1]);
    }

    /**
     * Table 0 played with the keys alone for a minute, as a player who presses the nearer flipper
     * for 250 ms whenever the ball comes down to the flippers or lies near them, each release lasting
     * until the game has seen it: no ball lies still for 5 s off the plunger while no flipper is held.
     */
    @Test
    public void job02PlayedWithTheFlippers() {
        startGame();
        long end = System.currentTimeMillis() + 60000, stillSince = 0, nextSelect = 0;
        while (System.currentTimeMillis() < end) {
            // a new game before the last ball, so that no game ends and no score is entered
            if (RaceCar.raceStarted == 1) {
                quitGame();
                startGame();
                stillSince = 0;
            }
            // A slow ball in play has both speed components under 200,000 in 16.16 units.
            boolean slow = RaceCar.state == 0 && RaceCar.started && Math.abs(RaceCar.speedX) < 200000 && Math.abs(RaceCar.speedY) < 200000;
            // A ball past x 968 is on the plunger lane and is never timed.
            if (!slow || RaceCar.posX > 968 << 16) {
                stillSince = 0;
            } else if (stillSince == 0) {
                stillSince = System.currentTimeMillis();
            } else {
                assertTrue("the ball lies still at " + (RaceCar.posX >> 16) + "," + (RaceCar.posY >> 16), System.currentTimeMillis() - stillSince < 5000);
            }
            if (resting()) {
                launch();
            } else if ((RaceCar.speedY > 0 || slow) && RaceCar.posY > 1840 << 16 && RaceCar.posY < 2040 << 16) {
                int key = RaceCar.posX < 485 << 16 ? Emulator.LEFT : Emulator.RIGHT;
                long held = System.currentTimeMillis();
                Emulator.canvas().keyPressed(key);
                Emulator.sleep(250);
                Emulator.release(key);
                // a ball held in a cradle until the poll has taken the release is not still
                if (stillSince != 0) {
                    // For example, if a press and release take 600 ms, stillSince moves 600 ms
                    // later, so the 5 s limit counts only time without a flipper held.
                    stillSince += System.currentTimeMillis() - held;
                }
            } else if (System.currentTimeMillis() > nextSelect) {
                Emulator.press(Emulator.SELECT);
                nextSelect = System.currentTimeMillis() + 1500;
            } else {
                Emulator.sleep(20);
            }
        }
        quitGame();
    }

    /**
     * Above map y 1400, the ball has left the plunger.
     */
    static Emulator.Condition moving = new Emulator.Condition() {
        public boolean holds() {
            return RaceCar.posY < 1400 << 16;
        }
    };

    /** A one-player game with the info dialogs turned off, its first ball launched. */
    static void startGame() {
        MessageBar.dismissed = true;
        choose(0);
        waitForTable(0);
        launch();
        Emulator.waitFor("the launch", moving, 3000);
    }

    @Test
    public void job03Players() throws Exception {
        choose(1);
        choose(0);
        // The wait needs table 0, two players and a current scene.
        Emulator.waitFor("two players on table 0", new Emulator.Condition() {
            public boolean holds() {
                return GameUtil.currentTable == 0 && Level.playerCount == 2 && PinballCanvas.currentScene != null;
            }
        }, 40000);
        Emulator.sleep(1500);
        // The clock read 1.5 s in must equal the one read 300 ms later: the start dialog stops the
        // game clock.
        long clock = GameUtil.getElapsedTime();
        Emulator.sleep(300);
        assertEquals("the start dialog holds the game", clock, GameUtil.getElapsedTime());
        final int[] saved = new int[1];
        playUntil("player 2's first ball", new Emulator.Condition() {
            public boolean holds() {
                // Player 1's score is sampled every round until the switch, so saved holds its
                // last value before player 2 takes over.
                saved[0] = Level.playerScore[0];
                return Level.currentPlayer == 1 && RaceCar.state == 0 && RaceCar.started;
            }
        }, 240000);
        assertTrue(saved[0] > 0);
        // Player 2 starts with score 0 and 3 balls, and player 1's score and ball count come back
        // with its turn, so each player's state is swapped in and out.
        assertEquals(0, RaceCar.posTicks);
        assertEquals(3, RaceCar.raceStarted);
        playUntil("player 1's second ball", new Emulator.Condition() {
            public boolean holds() {
                return Level.currentPlayer == 0 && RaceCar.state == 0 && RaceCar.started;
            }
        }, 240000);
        assertEquals(saved[0], RaceCar.posTicks);
        assertEquals(2, RaceCar.raceStarted);
        playUntil("the menu", MENU, 600000);
        HighScores scores = new HighScores();
        scores.load();
        int entered = 0;
        for (int i = 0; i < HighScores.ENTRIES; i++) {
            // Both players enter AAA because playUntil only presses select; a score above 0
            // excludes the zeroed entries from start.
            if (scores.names[0][i].equals("AAA") && scores.scores[i] > 0) {
                entered++;
            }
        }
        assertEquals("both players' results", 2, entered);
    }

    @Test
    public void job04NudgeAndTilt() throws Exception {
        startGame();
        Emulator.press(Emulator.UP);
        // The first UP is a nudge: lastNudgeTime is set and play goes on. A second UP straight
        // after tilts the ball: state 4, multiplier 0 and all 41 lights off.
        assertTrue(RaceCar.lastNudgeTime > 0);
        assertEquals(0, RaceCar.state);
        Emulator.press(Emulator.UP);
        assertEquals(4, RaceCar.state);
        assertEquals(0, RaceCar.bonusMultiplier);
        for (int i = 0; i < 41; i++) {
            assertFalse("light " + i, GameUtil.slotUsed[i]);
        }
        playUntil("the drain", new Emulator.Condition() {
            public boolean holds() {
                return RaceCar.state == 5;
            }
        }, 180000);
        // The score at the drain must equal the score once the next ball starts, so no end-of-ball
        // bonus was added.
        int score = RaceCar.posTicks;
        playUntil("the next ball", new Emulator.Condition() {
            public boolean holds() {
                return RaceCar.state == 0 && RaceCar.raceStarted == 2;
            }
        }, 30000);
        assertEquals("no bonus for a tilted ball", score, RaceCar.posTicks);
        quitGame();
    }

    @Test
    public void job05GameMenu() throws Exception {
        startGame();
        pause();
        // While the game is paused, neither the game clock nor the ball's y may change over 500
        // ms.
        long clock = GameUtil.getElapsedTime();
        int y = RaceCar.posY;
        Emulator.sleep(500);
        assertEquals(clock, GameUtil.getElapsedTime());
        assertEquals(y, RaceCar.posY);
        choose(0);
        Emulator.sleep(1500);
        assertFalse(Emulator.canvas().menuActive);
        assertTrue(GameUtil.getElapsedTime() > clock);
        ((PinballMIDlet) MIDletBridge.getCurrentMIDlet()).pauseApp();
        Emulator.waitFor("the menu after pauseApp", GAME_MENU, 3000);
        Emulator.sleep(300);
        choose(0);
        Emulator.sleep(300);
        Emulator.canvas().hideNotify();
        Emulator.waitFor("the menu after hideNotify", GAME_MENU, 3000);
        Emulator.sleep(300);
        // The select that opens item 3 leaves vibration off, and the next select turns it on;
        // job11 finds it on.
        choose(3);
        assertFalse(GameUtil.vibrateEnabled);
        Emulator.press(Emulator.SELECT);
        assertTrue(GameUtil.vibrateEnabled);
        choose(4);
        waitForMenu();
        assertEquals(0, Level.loadMode);
    }

    @Test
    public void job06BatTable() throws Exception {
        startGame();
        pause();
        // Queues every wall of types 8 to 11 and 16 at once, which brings on the free spin of
        // table 0.
        for (int i = 0; i < RaceCar.renderer.tileObjects.length; i++) {
            int type = RaceCar.renderer.tileObjects[i].type;
            if (type >= 8 && type <= 11 || type == 16) {
                RaceCar.renderQueue.add(RaceCar.renderer.tileObjects[i]);
            }
        }
        choose(0);
        Emulator.waitFor("the events handed on", HANDED_ON, 10000);
        Emulator.waitFor("the free spin", new Emulator.Condition() {
            public boolean holds() {
                return ((BonusRound) RaceCar.renderer).freeSpin && RaceCar.started;
            }
        }, 20000);
        Emulator.waitFor("the ball in play", moving, 5000);
        // Event 28, handed on while the free spin is in play, switches to table 1.
        queueEvent(28);
        waitForTable(1);
        assertTrue(RaceCar.renderer instanceof BatLevel);
        Emulator.waitFor("a bat hit", new Emulator.Condition() {
            public boolean holds() {
                return RaceCar.batsHit > 0;
            }
        }, 20000);
        final int[] best = new int[1];
        playUntil("table 0 again", new Emulator.Condition() {
            public boolean holds() {
                // The highest batsHit is tracked because BatLevel clears it when its tally ends;
                // playerCoins keeps the best count, which must match.
                best[0] = Math.max(best[0], RaceCar.batsHit);
                return GameUtil.currentTable == 0 && RaceCar.state == 0 && RaceCar.started;
            }
        }, 90000);
        assertEquals(best[0], Level.playerCoins[0]);
        assertTrue(RaceCar.renderer instanceof BonusRound);
        quitGame();
    }

    @Test
    public void job07GridTable() throws Exception {
        startGame();
        // the ramp, hit four times going up fast (the ball may also hit it on its own)
        for (int i = 0; i < 4 && Level.nextMode != 2; i++) {
            // -700,000 in 16.16 is about -10.7 whole units, set anew before each queued ramp
            // event.
            RaceCar.lastSpeedX = -700000;
            queueEvent(6);
        }
        assertEquals(2, Level.nextMode);
        waitForTable(2);
        assertTrue(RaceCar.renderer instanceof RailPuzzle);
        Emulator.waitFor("the ball in play", new Emulator.Condition() {
            public boolean holds() {
                return !RaceCar.animating && RaceCar.started;
            }
        }, 20000);
        Emulator.sleep(300);
        // Handing on a wall of type 8 on this table must clear a cell.
        queueEvent(8);
        Emulator.waitFor("a cell cleared", new Emulator.Condition() {
            public boolean holds() {
                return RaceCar.cellsCleared > 0;
            }
        }, 10000);
        final int[] best = new int[1];
        playUntil("table 0 again", new Emulator.Condition() {
            public boolean holds() {
                best[0] = Math.max(best[0], RaceCar.cellsCleared);
                return GameUtil.currentTable == 0 && RaceCar.state == 0 && RaceCar.started;
            }
        }, 120000);
        // As with the bats, the best cellsCleared must be the value kept in playerStars.
        assertEquals(best[0], Level.playerStars[0]);
        quitGame();
    }

    @Test
    public void job08UnlockedTable() throws Exception {
        // Item 2 starts the bat table alone, with loadMode 2; it is open because start seeded a
        // count of 30.
        choose(2);
        choose(0);
        Emulator.waitFor("the bat table alone", new Emulator.Condition() {
            public boolean holds() {
                return GameUtil.currentTable == 1 && Level.loadMode == 2 && RaceCar.started;
            }
        }, 40000);
        Emulator.waitFor("a bat hit", new Emulator.Condition() {
            public boolean holds() {
                return RaceCar.batsHit > 0;
            }
        }, 20000);
        final int[] best = new int[1];
        playUntil("the menu", new Emulator.Condition() {
            public boolean holds() {
                best[0] = Math.max(best[0], RaceCar.batsHit);
                return MENU.holds();
            }
        }, 90000);
        HighScores scores = new HighScores();
        scores.load();
        // The seeded 30 keeps place 0, and the best count goes to place 1 under AAA, as no letter
        // was changed.
        assertEquals(30, scores.levels[0]);
        assertEquals(best[0], scores.levels[1]);
        assertEquals("AAA", scores.names[1][1]);
        choose(2);
        assertEquals(0, Emulator.canvas().selectedIndex);
    }

    @Test
    public void job09HighScores() throws Exception {
        choose(3);
        // Each table's title puts text colour at a different point, (40, 15), (45, 15) and (42,
        // 15); the false checks show the previous title is gone.
        waitForScreen("the score table", 40, 15, TEXT, 5000);
        Emulator.press(Emulator.SELECT);
        waitForScreen("the bat table", 45, 15, TEXT, 5000);
        assertFalse(showing(40, 15, TEXT));
        Emulator.press(Emulator.SELECT);
        waitForScreen("the grid table", 42, 15, TEXT, 5000);
        assertFalse(showing(40, 15, TEXT));
        Emulator.press(Emulator.SELECT);
        waitForMenu();
    }

    @Test
    public void job10ResetScores() throws Exception {
        choose(4);
        choose(4);
        choose(0);
        HighScores scores = new HighScores();
        scores.load();
        // The choice with item 0 keeps the stored scores: the seeded top score is still there.
        assertEquals(10000000, scores.scores[0]);
        choose(4);
        // The choice with item 1 resets: the stored tables then equal a fresh HighScores, whose
        // constructor sets the defaults.
        choose(1);
        Emulator.sleep(300);
        scores.load();
        HighScores defaults = new HighScores();
        assertArrayEquals(defaults.scores, scores.scores);
        assertArrayEquals(defaults.levels, scores.levels);
        assertArrayEquals(defaults.stars, scores.stars);
        choose(5);
        choose(2);
        // With default scores the table is locked and shows a hint; select goes back without
        // loading a game, leaving loadMode 0 and no scene.
        waitForScreen("the hint of a locked table", 50, 93, TEXT, 3000);
        Emulator.press(Emulator.SELECT);
        Emulator.sleep(1000);
        assertEquals(0, Level.loadMode);
        assertNull(PinballCanvas.currentScene);
        choose(2);
        waitForMenu();
    }

    @Test
    public void job11Options() throws Exception {
        choose(4);
        // Sound is on from job01's answer; select turns it off and LEFT turns it back on.
        assertTrue(SoundPlayer.enabled);
        Emulator.press(Emulator.SELECT);
        assertFalse(SoundPlayer.enabled);
        Emulator.press(Emulator.LEFT);
        assertTrue(SoundPlayer.enabled);
        moveTo(1);
        // dismissed is still true from the earlier games; select, RIGHT and LEFT make it false,
        // true, false.
        assertTrue(MessageBar.dismissed);
        Emulator.press(Emulator.SELECT);
        assertFalse(MessageBar.dismissed);
        Emulator.press(Emulator.RIGHT);
        assertTrue(MessageBar.dismissed);
        Emulator.press(Emulator.LEFT);
        assertFalse(MessageBar.dismissed);
        moveTo(2);
        // Vibration is on from job05; RIGHT turns it off, and a second RIGHT leaves it off, so
        // RIGHT sets the value rather than toggling it.
        assertTrue(GameUtil.vibrateEnabled);
        Emulator.press(Emulator.RIGHT);
        assertFalse(GameUtil.vibrateEnabled);
        Emulator.press(Emulator.RIGHT);
        assertFalse(GameUtil.vibrateEnabled);
        choose(5);
        waitForMenu();
    }

    @Test
    public void job12TextPages() throws Exception {
        choose(5);
        // Item 5 shows help with the title still drawn; after select, its text at (20, 63) is
        // gone.
        waitForScreen("the help page", 20, 63, TEXT, 3000);
        assertTrue(showing(64, 10, TITLE));
        Emulator.press(Emulator.SELECT);
        Emulator.sleep(300);
        assertFalse(showing(20, 63, TEXT));
        choose(4);
        choose(3);
        // On the about pages, text at (40, 71) shows only on the second page, and text at (47, 63)
        // marks the first.
        waitForScreen("the first about page", 47, 63, TEXT, 3000);
        assertFalse(showing(40, 71, TEXT));
        Emulator.press(Emulator.SELECT);
        waitForScreen("the second about page", 40, 71, TEXT, 3000);
        Emulator.press(Emulator.SELECT);
        Emulator.sleep(300);
        choose(5);
        waitForMenu();
    }

    @Test
    public void job13InfoDialog() throws Exception {
        // dismissed is false from job11, so dialogs show; resetShown lets the launch hint,
        // infoShown[0][13], appear again.
        assertFalse(MessageBar.dismissed);
        MessageBar.resetShown();
        choose(0);
        waitForTable(0);
        Emulator.waitFor("the launch hint", new Emulator.Condition() {
            public boolean holds() {
                return MessageBar.infoShown[0][13];
            }
        }, 10000);
        Emulator.sleep(500);
        // The clock must stand still while the dialog is up.
        long clock = GameUtil.getElapsedTime();
        Emulator.sleep(300);
        assertEquals("the dialog holds the game", clock, GameUtil.getElapsedTime());
        // DOWN then SELECT in the dialog turns the dialogs off, and play resumes with the clock
        // moving.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        assertTrue(MessageBar.dismissed);
        Emulator.sleep(300);
        assertTrue(GameUtil.getElapsedTime() > clock);
        quitGame();
    }

    @Test
    public void job14Exit() throws Exception {
        // Item 6 exits, and the game thread must end within 10 s.
        choose(6);
        Emulator.waitFor("the game thread's end", new Emulator.Condition() {
            public boolean holds() {
                return !Emulator.gameRunning();
            }
        }, 10000);
        RecordStore store = RecordStore.openRecordStore("PMMSpSetting", false);
        // The settings record is read after exit and must hold exactly these two bytes.
        assertArrayEquals(new byte[] {0, 1}, store.getRecord(1));
        store.closeRecordStore();
    }
}
