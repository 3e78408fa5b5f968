/*
 * Tests the record stores behind the settings and high scores, and the menu's option toggles.
 * Settings round-trip through saveSettings and loadSettings. HighScores is checked for qualifying,
 * best-first insertion, save and load, and reset to its defaults, and PinballCanvas.adjustKeyState
 * for how left and right act on option items. The tests write the emulated record stores and the
 * shared statics, so each test puts back vibration on, info on and sound on before it ends.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The settings' and the high scores' record stores, and the option toggles of the menus. */
public class SettingsTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.idle();
    }

    @Test
    public void settingsSurviveARestart() {
        // Values are saved, changed in memory, then reloaded, and the check is done in both
        // directions, so a load that ignores the store fails one of the two halves.
        GameUtil.vibrateEnabled = false;
        MessageBar.dismissed = true;
        GameUtil.saveSettings();
        GameUtil.vibrateEnabled = true;
        MessageBar.dismissed = false;
        GameUtil.loadSettings();
        assertFalse(GameUtil.vibrateEnabled);
        assertTrue(MessageBar.dismissed);
        GameUtil.vibrateEnabled = true;
        MessageBar.dismissed = false;
        GameUtil.saveSettings();
        GameUtil.vibrateEnabled = false;
        GameUtil.loadSettings();
        assertTrue(GameUtil.vibrateEnabled);
        assertFalse(MessageBar.dismissed);
    }

    @Test
    public void aValueEntersOnlyAboveTheLastEntry() {
        HighScores scores = new HighScores();
        int last = scores.scores[HighScores.ENTRIES - 1];
        // The second argument selects the table (0 scores, 1 levels, 2 stars); a value equal to
        // the last entry does not qualify, and one above it does.
        assertFalse(scores.qualifiesFor(last, 0));
        assertTrue(scores.qualifiesFor(last + 1, 0));
        assertFalse(scores.qualifiesFor(scores.levels[HighScores.ENTRIES - 1], 1));
        assertTrue(scores.qualifiesFor(scores.stars[HighScores.ENTRIES - 1] + 1, 2));
    }

    @Test
    public void entriesStayBestFirstAndTheLastFallsOut() {
        HighScores scores = new HighScores();
        int top = scores.scores[0];
        int second = scores.scores[1];
        int last = scores.scores[HighScores.ENTRIES - 1];
        scores.insertScore("TOP", top + 1, 0);
        // After TOP takes place 0, the old top moves to 1 and the old second to 2; MID ties the
        // old second, so it goes in below it at 3.
        scores.insertScore("MID", second, 0);
        assertEquals("TOP", scores.names[0][0]);
        assertEquals(top, scores.scores[1]);
        assertEquals(second, scores.scores[2]);
        assertEquals("equal values go below the entry they tie", "MID", scores.names[0][3]);
        for (int i = 1; i < HighScores.ENTRIES; i++) {
            assertTrue(scores.scores[i - 1] >= scores.scores[i]);
            // Each insertion pushes out the previous last entry, so every remaining score is above
            // it.
            assertTrue(scores.scores[i] > last);
        }
        // The level table is separate: a value one above the score table's last entry goes to the
        // top of the default levels.
        scores.insertScore("END", last + 1, 1);
        assertEquals(last + 1, scores.levels[0]);
    }

    @Test
    public void tablesSurviveARestartAndResetToTheDefaults() {
        HighScores scores = new HighScores();
        // One entry is put in each table and saved, then loaded into a fresh object, which must
        // match field for field.
        scores.insertScore("ABC", 5000000, 0);
        scores.insertScore("DEF", 25, 1);
        scores.insertScore("GHI", 12, 2);
        scores.save();
        HighScores loaded = new HighScores();
        loaded.load();
        assertArrayEquals(scores.scores, loaded.scores);
        assertArrayEquals(scores.levels, loaded.levels);
        assertArrayEquals(scores.stars, loaded.stars);
        assertEquals("GHI", loaded.names[2][0]);
        // resetDefaults followed by save overwrites the store, so loading into scores gives
        // exactly the defaults a new HighScores has.
        loaded.resetDefaults();
        loaded.save();
        scores.load();
        assertArrayEquals(new HighScores().scores, scores.scores);
        assertTrue("the defaults keep the tables locked", scores.scores[0] <= 9999999 && scores.levels[0] <= 29);
    }

    @Test
    public void leftAndRightFlipAToggleOnlyTowardsTheOtherState() {
        PinballCanvas canvas = Emulator.canvas();
        GameUtil.vibrateEnabled = true;
        // With vibration on, one direction turns into 0x01 for the item and the other passes
        // through unchanged; the cases below check info and sound the same way.
        assertEquals(0x01, canvas.adjustKeyState(0x0B17, 0x10));
        assertEquals(0x08, canvas.adjustKeyState(0x0B17, 0x08));
        MessageBar.dismissed = true;
        assertEquals(0x01, canvas.adjustKeyState(0x0A0E, 0x08));
        assertEquals(0x10, canvas.adjustKeyState(0x0A0E, 0x10));
        SoundPlayer.enabled = false;
        assertEquals(0x01, canvas.adjustKeyState(0x570D, 0x08));
        assertEquals(0x10, canvas.adjustKeyState(0x5B0D, 0x10));
        // An item that holds no toggle returns the key it was given.
        assertEquals("other items keep their keys", 0x10, canvas.adjustKeyState(0x2101, 0x10));
        SoundPlayer.enabled = true;
        MessageBar.dismissed = false;
    }
}
