/*
 * Tests the message bar's priority rule, its number formatting, once-per-player info tracking, and
 * the blocking info dialog. The dialog is run on its own thread and driven by emulated key
 * presses. MessageBar's state is static and shared by all tests, so the tests reset priority and
 * dismissed afterwards.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The message bar's priorities, numbers and info dialogs. */
public class MessageBarTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.idle();
        // The bar is sized once before any message or dialog call.
        MessageBar.init(128, 128);
    }

    @Test
    public void aMessageReplacesOnlyALowerPriority() {
        // With a priority of -1, any message is accepted.
        MessageBar.priority = -1;
        MessageBar.showMessage("BUMPER", 5, 0, 30, 0);
        assertEquals(5, MessageBar.priority);
        // An equal priority of 5 and a lower one of 3 both leave the priority at 5; only the
        // higher 8 raises it.
        MessageBar.showMessage("LANE", 5, 0, 30, 0);
        MessageBar.showMessage("LANE", 3, 0, 30, 0);
        assertEquals(5, MessageBar.priority);
        MessageBar.showMessage("JACKPOT", 8, 0, 30, 0);
        assertEquals(8, MessageBar.priority);
        MessageBar.priority = -1;
    }

    @Test
    public void numbersAreGroupedInThrees() {
        // Dots group the digits in threes from the right, so 12000 keeps its zeros as "12.000",
        // and values below 1000 get no dot.
        assertEquals("1.234.567", MessageBar.formatNumber(1234567));
        assertEquals("123.456", MessageBar.formatNumber(123456));
        assertEquals("12.000", MessageBar.formatNumber(12000));
        assertEquals("7", MessageBar.formatNumber(7));
    }

    @Test
    public void eachInfoShowsOncePerPlayerAndNotWhenTurnedOff() {
        MessageBar.resetShown();
        // While info is turned off, loadInfo marks nothing as shown.
        MessageBar.dismissed = true;
        Level.currentPlayer = 0;
        MessageBar.loadInfo(13);
        assertFalse(MessageBar.infoShown[0][13]);
        MessageBar.dismissed = false;
        MessageBar.loadInfo(13);
        assertTrue(MessageBar.infoShown[0][13]);
        // infoShown is indexed by player and then by info number, and only the current player's
        // row is set.
        assertFalse(MessageBar.infoShown[1][13]);
        MessageBar.resetShown();
        assertFalse(MessageBar.infoShown[0][13]);
    }

    /**
     * showDialog blocks until a choice is made, so it runs on a separate thread; the 300 ms sleep
     * lets it reach its wait before the caller checks isAlive and presses keys.
     */
    static Thread dialog(final boolean gameStart) {
        Thread thread = new Thread() {
            public void run() {
                MessageBar.showDialog(gameStart);
            }
        };
        thread.start();
        Emulator.sleep(300);
        return thread;
    }

    @Test
    public void theSecondChoiceOfAnInfoDialogTurnsInfoOff() throws Exception {
        MessageBar.resetShown();
        MessageBar.dismissed = false;
        MessageBar.loadInfo(13);
        Thread thread = dialog(false);
        assertTrue("the dialog waits for a choice", thread.isAlive());
        // DOWN moves to the second choice and SELECT takes it; join waits at most 2 s, so a dialog
        // that never returns fails the next assertion instead of hanging the test.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertTrue(MessageBar.dismissed);
        MessageBar.dismissed = false;
    }

    @Test
    public void theStartDialogHasOnlyOneChoice() throws Exception {
        MessageBar.dismissed = false;
        Thread thread = dialog(true);
        assertTrue(thread.isAlive());
        // The start dialog has no second choice for DOWN to reach, so SELECT leaves info turned
        // on.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertFalse(MessageBar.dismissed);
    }
}
