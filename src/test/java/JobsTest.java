import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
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
    static final int TITLE = 0x801010, WHITE = 0xFFFFFF, TEXT = 0xC0C0C0, FRAME = 0x5BD15D;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.midp();
        // the phone holds a table with both unlocks reached and room below them
        HighScores saved = new HighScores();
        for (int i = 0; i < HighScores.ENTRIES; i++) {
            saved.scores[i] = saved.levels[i] = saved.stars[i] = 0;
        }
        saved.scores[0] = 10000000;
        saved.levels[0] = 30;
        saved.save();
    }

    static boolean showing(int x, int y, int colour) {
        try {
            return Emulator.pixel(x, y) == colour;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void waitForScreen(String what, final int x, final int y, final int colour, long millis) {
        Emulator.waitFor(what, new Emulator.Condition() {
            public boolean holds() {
                return showing(x, y, colour);
            }
        }, millis);
    }

    static void waitForMenu() {
        waitForScreen("the main menu", 64, 10, TITLE, 20000);
    }

    /** Moves the menu's selection to the item and selects it. */
    static void choose(int item) {
        while (Emulator.canvas().selectedIndex < item) {
            Emulator.press(Emulator.DOWN);
        }
        while (Emulator.canvas().selectedIndex > item) {
            Emulator.press(Emulator.UP);
        }
        Emulator.press(Emulator.SELECT);
    }

    static void waitForTable(final int table) {
        Emulator.waitFor("table " + table, new Emulator.Condition() {
            public boolean holds() {
                return GameUtil.currentTable == table && RaceCar.renderer != null && RaceCar.started && RaceCar.state == 0;
            }
        }, 40000);
    }

    static boolean resting() {
        return GameUtil.currentTable == 0 && RaceCar.state == 0 && RaceCar.posX == 1000 << 16 && RaceCar.posY > 1600 << 16
                && RaceCar.speedY < 200000 && RaceCar.speedY > -200000;
    }

    static void launch() {
        Emulator.waitFor("the ball on the plunger", new Emulator.Condition() {
            public boolean holds() {
                return resting();
            }
        }, 10000);
        Emulator.canvas().keyPressed(Emulator.DOWN);
        Emulator.sleep(1200);
        Emulator.canvas().keyReleased(Emulator.DOWN);
        Emulator.sleep(500);
    }

    /**
     * Plays as a patient player: launches each ball, lets it drain, and presses select for the
     * tallies, dialogs, name entries and tables, until the condition holds.
     */
    static void playUntil(String what, Emulator.Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        long nextSelect = 0;
        while (!condition.holds()) {
            assertTrue("timed out playing until " + what, System.currentTimeMillis() < end);
            if (System.getenv("DBG") != null) System.out.println("DBG " + GameUtil.currentTable + " st " + RaceCar.state + " balls " + RaceCar.raceStarted + " lm " + Level.loadMode + " pos " + (RaceCar.posX >> 16) + "," + (RaceCar.posY >> 16) + " sp " + RaceCar.speedX + "," + RaceCar.speedY + " score " + RaceCar.posTicks + " paused " + RaceCar.paused + " cd " + RaceCar.countdown + " rc " + RaceCar.resetCount + " g " + grace() + " kd " + PinballCanvas.keysDown + " slots " + java.util.Arrays.toString(GameUtil.slotIds) + java.util.Arrays.toString(GameUtil.slotTimers));
            if (resting()) {
                launch();
            } else if (System.currentTimeMillis() > nextSelect) {
                Emulator.press(Emulator.SELECT);
                nextSelect = System.currentTimeMillis() + 1500;
            } else {
                Emulator.sleep(50);
            }
        }
    }

    static int grace() { try { java.lang.reflect.Field f = BonusRound.class.getDeclaredField("graceTicks"); f.setAccessible(true); return f.getInt(RaceCar.renderer); } catch (Exception e) { return -999; } }

    static final Emulator.Condition MENU = new Emulator.Condition() {
        public boolean holds() {
            return showing(64, 10, TITLE) && Level.loadMode == 0;
        }
    };

    /** Opens the in-game menu and leaves the game paused there. */
    static void pause() {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the in-game menu", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.canvas().menuActive;
            }
        }, 5000);
        Emulator.sleep(300);
    }

    static void quitGame() {
        pause();
        choose(4);
        waitForMenu();
    }

    /** Hands a wall's event to GameUtil's queue while the game is paused, then plays on. */
    static void queueEvent(int type) {
        pause();
        for (int i = 0; i < RaceCar.renderer.tileObjects.length; i++) {
            if (RaceCar.renderer.tileObjects[i].type == type) {
                RaceCar.renderQueue.add(RaceCar.renderer.tileObjects[i]);
                break;
            }
        }
        choose(0);
        Emulator.sleep(600);
    }

    @Test
    public void job01Start() throws Exception {
        waitForScreen("the sound question: its selector and no title", 37, 63, WHITE, 10000);
        assertFalse(showing(64, 10, TITLE));
        Emulator.press(Emulator.SELECT);
        assertTrue(SoundPlayer.enabled);
        waitForScreen("a splash logo on white", 64, 64, TITLE, 5000);
        assertTrue(showing(2, 2, WHITE));
        waitForMenu();
        assertEquals(0, Emulator.canvas().selectedIndex);
    }

    @Test
    public void job02OneGame() throws Exception {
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
        Emulator.canvas().keyPressed(Emulator.LEFT);
        Emulator.sleep(200);
        assertEquals(19, RaceCar.tracks[0].extra);
        assertEquals(0, RaceCar.tracks[1].extra);
        Emulator.canvas().keyReleased(Emulator.LEFT);
        Emulator.waitFor("the drain", new Emulator.Condition() {
            public boolean holds() {
                return RaceCar.state == 5;
            }
        }, 60000);
        assertTrue(RaceCar.posTicks > 0);
        assertEquals(3, RaceCar.raceStarted);
        playUntil("the second ball", new Emulator.Condition() {
            public boolean holds() {
                return RaceCar.raceStarted == 2 && RaceCar.state == 0;
            }
        }, 30000);
        final int[] last = new int[1];
        playUntil("the name entry", new Emulator.Condition() {
            public boolean holds() {
                last[0] = Math.max(last[0], RaceCar.posTicks);
                return showing(55, 72, FRAME);
            }
        }, 120000);
        Emulator.press(Emulator.UP);
        playUntil("the menu", MENU, 30000);
        HighScores scores = new HighScores();
        scores.load();
        assertEquals(last[0], scores.scores[1]);
        assertEquals("BAA", scores.names[0][1]);
    }
}
