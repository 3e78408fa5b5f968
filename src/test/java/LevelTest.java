/*
 * Tests Level's per-player save and restore of the ball and table state, the score check that
 * raises the bonus tier, and how lights are copied, cleared, restored and drawn. Each test takes a
 * table from TableRulesTest.table and writes static fields of RaceCar, Level, GameUtil and
 * PinballCanvas directly. Because those statics are shared, a test puts back values such as
 * currentPlayer and stageTier when later tests depend on them.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level's turns, the players' saved state, the lights and the score tiers. */
public class LevelTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.idle();
    }

    @Test
    public void eachPlayerKeepsScoreBallsAndTableState() {
        // The cast shows that table 0 is a BonusRound, so freeSpin is a per-table field that is
        // saved alongside the RaceCar statics.
        BonusRound table = (BonusRound) TableRulesTest.table(0);
        RaceCar.posTicks = 111;
        RaceCar.raceStarted = 2;
        table.freeSpin = true;
        // Stores the current values under player 0, because currentPlayer is still 0 here; the
        // second saveSlot below stores player 1's values.
        Level.saveSlot();
        Level.currentPlayer = 1;
        RaceCar.posTicks = 222;
        RaceCar.raceStarted = 3;
        table.freeSpin = false;
        Level.saveSlot();
        Level.currentPlayer = 0;
        Level.loadSlot(true);
        assertEquals(111, RaceCar.posTicks);
        assertEquals(2, RaceCar.raceStarted);
        assertTrue(table.freeSpin);
        Level.currentPlayer = 1;
        RaceCar.posTicks = 5;
        // With false, only the table state is loaded: freeSpin takes player 1's false, while
        // posTicks keeps the 5 just written.
        Level.loadSlot(false);
        assertEquals("only the table state without a player switch", 5, RaceCar.posTicks);
        assertFalse(table.freeSpin);
        Level.loadSlot(true);
        assertEquals(222, RaceCar.posTicks);
        assertEquals(3, RaceCar.raceStarted);
        // Resets to player 0 so that later tests read and write player 0's slots.
        Level.currentPlayer = 0;
    }

    @Test
    public void theScoreLightsOneTierACallButNotInAReplay() {
        Level table = TableRulesTest.table(0);
        RaceCar.posTicks = 5000000;
        // With a score of 5,000,000 the first call raises tier 0 to 1 and sets light 36 in player
        // 0's saved flags, and three calls in all stop at tier 2.
        table.checkBonus();
        assertEquals(1, Level.stageTier[0]);
        assertTrue(GameUtil.slotFlags[0][36]);
        table.checkBonus();
        table.checkBonus();
        assertEquals(2, Level.stageTier[0]);
        Level.stageTier[0] = 0;
        // Load mode 2 is treated as a replay, so the same score leaves the tier at 0.
        Level.loadMode = 2;
        table.checkBonus();
        assertEquals(0, Level.stageTier[0]);
    }

    @Test
    public void lightsAreSavedPutOutAndRestored() {
        Level table = TableRulesTest.table(0);
        table.setFlag(9, true);
        table.setFlag(33, true);
        // copyFlags keeps the lit set in slotFlags[0], clearFlags puts out every slotUsed entry
        // without touching that copy, and restoreFlags relights exactly 9 and 33.
        table.copyFlags();
        table.clearFlags();
        for (int i = 0; i < GameUtil.slotUsed.length; i++) {
            assertFalse(GameUtil.slotUsed[i]);
        }
        assertTrue(GameUtil.slotFlags[0][9] && GameUtil.slotFlags[0][33]);
        table.restoreFlags();
        assertTrue(GameUtil.slotUsed[9] && GameUtil.slotUsed[33]);
        assertFalse(GameUtil.slotUsed[10]);
    }

    @Test
    public void lightsDrawTheirSpriteRecords() {
        Level table = TableRulesTest.table(0);
        // pendingDraws holds seven ints per sprite record, so record r starts at r * 7; zeroing
        // that first int lets the test see whether the record was queued.
        PinballCanvas.pendingDraws[76 * 7] = 0;
        PinballCanvas.pendingDraws[77 * 7] = 0;
        table.setFlag(33, true);
        assertTrue("flag 33 draws record 76 on table 0", PinballCanvas.pendingDraws[76 * 7] > 0);
        table.setFlag(33, false);
        // Putting flag 33 out queues record 77 with the value 1.
        assertEquals("and its unlit record after it", 1, PinballCanvas.pendingDraws[77 * 7]);
        PinballCanvas.pendingDraws[10 * 7] = 0;
        table.setFlag(5, true);
        assertTrue("flags below 25 draw record pairs", PinballCanvas.pendingDraws[10 * 7] > 0);
    }
}
