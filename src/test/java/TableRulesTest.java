/*
 * Tests the scoring rules of the three tables by building a table, feeding it InputEvents through
 * dispatchEvent (or drawAndHit for bats) and checking static fields on RaceCar, GameUtil and
 * Level. All tables share that static state, so table() resets it before each test and some tests
 * clear flags they leave set. The end-of-ball tests use skipTally to finish the tally in one paint
 * before checking the result.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the three tables: BonusRound, BatLevel and RailPuzzle, as GameUtil hands events on. */
public class TableRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.idle();
    }

    /**
     * Builds an event of the given type; every event made here carries the same dirY.
     */
    static InputEvent event(int type) {
        InputEvent event = new InputEvent();
        event.type = type;
        event.dirY = -65536;
        return event;
    }

    static RaceCar car;

    /** A table as setScene makes it: its level, then the slots and onEnter through RaceCar.load. */
    static Level table(int number) {
        GameUtil.currentTable = number;
        // Cleared before load so nothing from the previous test is left in them.
        RaceCar.renderer = null;
        GameUtil.slotFlags = null;
        // Number 0 builds BonusRound, 1 BatLevel and any other number RailPuzzle.
        Level level = number == 0 ? new BonusRound(0, RaceCar.sound) : number == 1 ? new BatLevel(1, RaceCar.sound) : new RailPuzzle(2, RaceCar.sound);
        car = new RaceCar();
        car.load(number, RaceCar.sound, true);
        level.onReset();
        // These are set after load and onReset, so scores and modes start from these values rather
        // than from whatever those calls or earlier tests left.
        Level.currentPlayer = 0;
        Level.loadMode = 1;
        Level.slotSwitch = false;
        MessageBar.dismissed = true;
        PinballCanvas.keysDown = 0;
        RaceCar.posTicks = 0;
        RaceCar.bonus = 0;
        return level;
    }

    /** The select key held through one paint runs the rest of the end tally at once. */
    static void skipTally(Level table) {
        // The key is released right after the one paint so later paints do not see it held.
        PinballCanvas.keysDown = 1;
        table.paint(false, false);
        PinballCanvas.keysDown = 0;
    }

    @Test
    public void bumpersPayAndEveryTenthPaysMore() {
        Level table = table(0);
        for (int i = 0; i < 9; i++) {
            // Cycles through types 100 to 104, so the ten-hit count spans different bumpers.
            table.dispatchEvent(event(100 + i % 5));
        }
        // Nine hits at 3590 each give 32310.
        assertEquals(9 * 3590, RaceCar.posTicks);
        table.dispatchEvent(event(101));
        // The tenth hit pays 50000 on top of 3590, so the total rises to 35900 plus 50000 over the
        // first nine.
        assertEquals(9 * 3590 + 50000, RaceCar.posTicks);
    }

    @Test
    public void fourTargetsLightTheHoleAndTheHoleGivesAFreeSpin() {
        BonusRound table = (BonusRound) table(0);
        for (int i = 0; i < 3; i++) {
            table.dispatchEvent(event(8 + i));
        }
        assertTrue(GameUtil.slotUsed[9] && GameUtil.slotUsed[11] && !GameUtil.slotUsed[12]);
        assertFalse(GameUtil.slotUsed[45]);
        table.dispatchEvent(event(11));
        assertTrue("the hole is lit", GameUtil.slotUsed[45]);
        assertFalse(table.freeSpin);
        int score = RaceCar.posTicks;
        table.dispatchEvent(event(16));
        assertTrue(table.freeSpin);
        assertEquals(score + 65820, RaceCar.posTicks);
        assertFalse("the targets reset", GameUtil.slotUsed[9]);
    }

    @Test
    public void fourLanesRaiseTheMultiplierOnce() {
        Level table = table(0);
        assertEquals(1, RaceCar.bonusMultiplier);
        for (int i = 0; i < 4; i++) {
            table.dispatchEvent(event(20 + i));
        }
        assertEquals(2, RaceCar.bonusMultiplier);
        assertTrue(GameUtil.slotUsed[37]);
        // Four lanes at 530 give 2120, plus 30000 for the full set, for 32120.
        assertEquals(4 * 530 + 30000, RaceCar.posTicks);
        table.dispatchEvent(event(20));
        assertEquals("lanes score nothing right after a full set", 4 * 530 + 30000, RaceCar.posTicks);
    }

    @Test
    public void aStakeOverSixtyThousandIsPaidByTheHoleOnce() {
        Level table = table(0);
        for (int i = 0; i < 7; i++) {
            table.dispatchEvent(event(12));
        }
        // Seven hits at 3590 make a stake of 25130.
        assertEquals(7 * 3590, RaceCar.posTicks);
        table.dispatchEvent(event(16));
        assertEquals(7 * 3590 + 71650, RaceCar.posTicks);
        int score = RaceCar.posTicks;
        table.dispatchEvent(event(16));
        // Either outcome passes, since the test cannot control the random draw.
        assertTrue("then only the small award, at random", RaceCar.posTicks == score || RaceCar.posTicks == score + 13130);
    }

    @Test
    public void fourLoopsStartBumperFrenzyWhoseTenthHitPaysHalfAMillion() {
        Level table = table(0);
        for (int i = 0; i < 4; i++) {
            // Speeds are set again before each loop event so all four are seen with the same ball
            // speed.
            RaceCar.lastSpeedX = 900000;
            RaceCar.lastSpeedY = -1100000;
            table.dispatchEvent(event(7));
        }
        assertEquals(1, RaceCar.state);
        int score = RaceCar.posTicks;
        for (int i = 0; i < 9; i++) {
            table.dispatchEvent(event(100));
        }
        assertEquals(score + 9 * 3590, RaceCar.posTicks);
        table.dispatchEvent(event(100));
        assertEquals(score + 9 * 3590 + 550000, RaceCar.posTicks);
        // Cleared so the frenzy does not carry into later tests through the shared static state.
        RaceCar.animating = false;
    }

    @Test
    public void theTallyPaysTheMultipliedBonusAndEndsTheBall() {
        Level table = table(0);
        RaceCar.posTicks = 1000;
        RaceCar.bonus = 300;
        RaceCar.bonusMultiplier = 4;
        table.dispatchEvent(event(2));
        assertEquals(5, RaceCar.state);
        assertTrue(RaceCar.frozen);
        skipTally(table);
        // A bonus of 300 times a multiplier of 4 adds 1200 to 1000, giving 2200.
        assertEquals(1000 + 4 * 300, RaceCar.posTicks);
        assertEquals(1, RaceCar.bonusMultiplier);
        assertTrue(Level.slotSwitch);
        assertEquals(2, RaceCar.raceStarted);
    }

    @Test
    public void aDrainRightAfterTheLaunchSavesTheBall() {
        Level table = table(0);
        // A released plunger with power 20 makes event 1 a launch.
        RaceCar.plungerReleased = true;
        RaceCar.plungerPower = 20;
        table.dispatchEvent(event(1));
        assertTrue("the launch", RaceCar.speedY <= -200 * 65536);
        table.dispatchEvent(event(2));
        // The first drain after the launch leaves the state at 0 and does not switch the slot.
        assertEquals(0, RaceCar.state);
        assertFalse(Level.slotSwitch);
        table.dispatchEvent(event(2));
        assertEquals("only once", 5, RaceCar.state);
    }

    @Test
    public void aBatUnderTheBallCountsOnceUntilItIsBack() {
        BatLevel table = (BatLevel) table(1);
        RaceCar.hidden = false;
        RaceCar.state = 0;
        // A bat is expected under a ball at these coordinates; the hit scores 7530 in loadMode 1.
        table.drawAndHit(18, 16, 6, 6);
        assertEquals(1, RaceCar.batsHit);
        assertTrue(table.active);
        assertEquals(7530, RaceCar.posTicks);
        table.drawAndHit(18, 16, 6, 6);
        assertEquals("a hit bat is down", 1, RaceCar.batsHit);
        table.drawAndHit(0, 90, 6, 6);
        assertEquals("no bat there", 1, RaceCar.batsHit);
        // In loadMode 2 the bat still counts but adds no score.
        Level.loadMode = 2;
        table.drawAndHit(48, 10, 6, 6);
        assertEquals(2, RaceCar.batsHit);
        assertEquals("played alone it scores nothing", 7530, RaceCar.posTicks);
        RaceCar.hidden = true;
        table.drawAndHit(80, 16, 6, 6);
        assertEquals("a hidden ball hits nothing", 2, RaceCar.batsHit);
    }

    @Test
    public void theBatTallyKeepsTheBestCountAndHandsPlayBack() {
        Level table = table(1);
        Level.playerCoins[0] = 5;
        RaceCar.batsHit = 3;
        table.dispatchEvent(event(2));
        assertEquals(5, RaceCar.state);
        // Three bats do not beat the stored five, so the count stays.
        assertEquals(5, Level.playerCoins[0]);
        table = table(1);
        RaceCar.batsHit = 7;
        table.dispatchEvent(event(2));
        // Seven beats five and replaces it.
        assertEquals(7, Level.playerCoins[0]);
        skipTally(table);
        assertTrue(Level.slotSwitch);
        assertEquals(0, RaceCar.batsHit);
    }

    static void hit(Level table, int cell, int speed) {
        RaceCar.speedX = speed;
        RaceCar.speedY = 0;
        table.dispatchEvent(event(30 + cell));
    }

    @Test
    public void cellsFallRightToLeftAndOnlyToFastHits() {
        Level table = table(2);
        RaceCar.cellsCleared = 0;
        hit(table, 3, 100000);
        assertEquals("too slow", 0, RaceCar.cellsCleared);
        // Cell 2 is fast enough but its right neighbour, cell 3, has not fallen yet.
        hit(table, 2, -600000);
        assertEquals("its right neighbour still stands", 0, RaceCar.cellsCleared);
        hit(table, 3, -600000);
        // Once cell 3 falls, cell 2 falls to a hit of either direction; cleared cells pay 0 then
        // 9170.
        hit(table, 2, 600000);
        assertEquals(2, RaceCar.cellsCleared);
        assertEquals(9170, RaceCar.posTicks);
        // Type 33 is cell 3, already cleared; type 34 is cell 4, still standing.
        assertFalse("a cleared cell lets the ball through", table.acceptsEvent(event(33)));
        assertTrue(table.acceptsEvent(event(34)));
    }

    @Test
    public void theFullGridPaysTwoMillionOutsideAReplay() {
        for (int replay = 0; replay < 2; replay++) {
            Level table = table(2);
            Level.loadMode = replay == 0 ? 1 : 2;
            RaceCar.cellsCleared = 0;
            // Cleared first so the last assertion shows whether the full grid set it.
            GameUtil.slotFlags[0][7] = false;
            for (int row = 0; row < 4; row++) {
                for (int column = 3; column >= 0; column--) {
                    // Each row is hit from column 3 down to 0, so every cell's right neighbour has
                    // fallen first.
                    hit(table, row * 4 + column, 600000);
                }
            }
            assertEquals(16, RaceCar.cellsCleared);
            // The n-th cleared cell, counting from 0, pays 9170 times (n+1)/2 rounded down; the
            // factors sum to 64, giving 586880.
            int cells = 9170 * (0 + 1 + 1 + 2 + 2 + 3 + 3 + 4 + 4 + 5 + 5 + 6 + 6 + 7 + 7 + 8);
            assertEquals(replay == 0 ? cells + 2000000 : cells, RaceCar.posTicks);
            assertEquals(replay == 0, GameUtil.slotFlags[0][7]);
        }
    }

    @Test
    public void theGridGivesOneRetryThenKeepsTheBest() {
        Level table = table(2);
        RaceCar.cellsCleared = 2;
        // With a star count of 1 already stored, clearing 2 cells is the better result.
        Level.playerStars[0] = 1;
        table.dispatchEvent(event(2));
        // The first drain is retried, so the state stays at 0.
        assertEquals("the first miss is retried", 0, RaceCar.state);
        table.dispatchEvent(event(2));
        assertEquals(5, RaceCar.state);
        assertEquals(2, Level.playerStars[0]);
        skipTally(table);
        assertTrue(Level.slotSwitch);
        assertEquals(0, RaceCar.cellsCleared);
    }
}
