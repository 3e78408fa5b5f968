/*
 * Tests RaceCar's contact search against a small built level, the event queue's merging and
 * cooldown, a ball falling under update, and the nudge and tilt timing. setUp builds a Recorder
 * level with one solid floor and one pass-through line, and a grid in which every cell lists both.
 * It then resets the RaceCar statics, the render queue and the start time before each test.
 * Positions and velocities are in 16.16 fixed point, so ONE stands for 1.0 and a world unit u is
 * stored as u * ONE.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ball against the walls through the grid, the event queue, and the nudge and tilt. */
public class RaceCarTest {
    static final int ONE = 65536;

    /** A level that takes every contact and records the events handed to it. */
    static class Recorder extends Level {
        List<Integer> events = new ArrayList<Integer>();
        int paints;

        /**
         * Refusing type 2 as a contact is what makes such a wall a pass-through line: it is still
         * queued as an event but never hit.
         */
        public boolean acceptsEvent(InputEvent event) {
            return event.type != 2;
        }

        public void onInput(InputEvent event) {
            events.add(event.type);
        }

        /**
         * Counts calls, so a test can check that update paints once per frame.
         */
        public void paint(boolean left, boolean right) {
            paints++;
        }
    }

    Recorder level;
    RaceCar car;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.idle();
    }

    /**
     * Endpoints are given in world units and scaled here, while the normal (nx, ny) is already in
     * fixed point; data combines the second endpoint with that normal through GameUtil.multiply.
     */
    static InputEvent wall(int x1, int y1, int x2, int y2, int nx, int ny, int type) {
        InputEvent wall = new InputEvent();
        wall.x1 = x1 * ONE;
        wall.y1 = y1 * ONE;
        wall.x2 = x2 * ONE;
        wall.y2 = y2 * ONE;
        wall.dirX = nx;
        wall.dirY = ny;
        wall.data = GameUtil.multiply(wall.x2, nx) + GameUtil.multiply(wall.y2, ny);
        wall.type = type;
        return wall;
    }

    /** A grid of 22 x 4 cells in which every cell lists the given walls, packed as loadGrid packs. */
    static int[][] grid(int... walls) {
        // Each cell holds its wall ids as bytes, four to an int with the lowest byte first,
        // followed by a 255 end mark, so it needs walls.length / 4 + 1 ints; for walls 0 and 1
        // that is one int, 0 | 1 << 8 | 255 << 16.
        int perCell = walls.length / 4 + 1;
        int packed[] = new int[88 * perCell];
        int starts[] = new int[88];
        for (int cell = 0; cell < 88; cell++) {
            starts[cell] = cell * perCell;
            for (int i = 0; i <= walls.length; i++) {
                int value = i < walls.length ? walls[i] : 255;
                // += is enough to place each byte because the new array starts at zero.
                packed[starts[cell] + i / 4] += value << (8 * (i % 4));
            }
        }
        return new int[][] {packed, starts};
    }

    @Before
    public void setUp() {
        level = new Recorder();
        level.tileObjects = new InputEvent[] {
            wall(0, 150, 1000, 150, 0, -ONE, 7),         // a floor that raises event 7
            wall(100, 0, 100, 200, ONE, 0, 2)            // a pass-through line
        };
        // Every one of the 88 cells lists both walls, so the grid never hides a wall from these
        // tests.
        level.railSlots = grid(0, 1);
        level.gameCanvas = RaceCar.sound;
        // 112 ints hold 16 records of seven ints each.
        PinballCanvas.pendingDraws = new int[112];
        RaceCar.renderer = level;
        RaceCar.flippers = new FlipFrame[0];
        RaceCar.renderQueue = new GameUtil();
        RaceCar.renderQueue.init(0, false);
        RaceCar.frozen = false;
        RaceCar.state = 0;
        GameUtil.setStartTime(100000);
        car = new RaceCar();
    }

    /**
     * Sets the world position and the car's own velocity, which are the values findContact is
     * tested against.
     */
    void place(int x, int y, int velocityX, int velocityY) {
        RaceCar.worldX = x * ONE;
        RaceCar.worldY = y * ONE;
        car.velX = velocityX;
        car.velY = velocityY;
    }

    @Test
    public void aBallAtAWallFindsItThroughTheGrid() {
        // The ball is 20 units above the floor at y 150 and moving down, so it touches wall 0;
        // relY takes the floor's y and offsetY takes its normal.
        place(500, 130, 0, ONE);
        assertEquals(0, car.findContact());
        assertEquals(150 * ONE, car.relY);
        assertEquals(-ONE, car.offsetY);
        place(500, 120, 0, ONE);
        // At 30 units off there is no contact, and 255 means none; so the reach lies between 20
        // and 30 units.
        assertEquals("more than a radius off", 255, car.findContact());
        place(500, 155, 0, ONE);
        assertEquals("behind the wall", 255, car.findContact());
        place(500, 130, 0, -ONE);
        assertEquals("moving away", 255, car.findContact());
        place(1040, 130, 0, ONE);
        assertEquals("past the wall's end", 255, car.findContact());
    }

    @Test
    public void aPassThroughLineRaisesItsEventButIsNotHit() {
        // The ball is 20 units right of the line at x 100 and moving left; the line is not hit,
        // but flushing the queue delivers its type 2 event to onInput.
        place(120, 100, -ONE, 0);
        assertEquals(255, car.findContact());
        RaceCar.renderQueue.flush();
        assertEquals(1, level.events.size());
        assertEquals(2, (int) level.events.get(0));
    }

    @Test
    public void aFrozenBallOrOneOutsideTheGridTouchesNothing() {
        place(500, 130, 0, ONE);
        RaceCar.frozen = true;
        assertEquals(255, car.findContact());
        RaceCar.frozen = false;
        // x 1200 lies beyond the grid's columns, so no cell is searched.
        place(1200, 130, 0, ONE);
        assertEquals(255, car.findContact());
    }

    @Test
    public void aQueuedEventReachesTheLevelOnceAndCoolsDown() {
        InputEvent floor = level.tileObjects[0];
        // Two adds before one flush give a single delivery; after that, eight further
        // add-and-flush rounds deliver nothing, and the ninth delivers again.
        RaceCar.renderQueue.add(floor);
        RaceCar.renderQueue.add(floor);
        RaceCar.renderQueue.flush();
        assertEquals(1, level.events.size());
        for (int i = 0; i < 8; i++) {
            RaceCar.renderQueue.add(floor);
            RaceCar.renderQueue.flush();
        }
        assertEquals("a solid wall cools down", 1, level.events.size());
        RaceCar.renderQueue.add(floor);
        RaceCar.renderQueue.flush();
        assertEquals(2, level.events.size());
        InputEvent line = level.tileObjects[1];
        RaceCar.renderQueue.add(line);
        RaceCar.renderQueue.flush();
        for (int i = 0; i < 30; i++) {
            RaceCar.renderQueue.add(line);
            RaceCar.renderQueue.flush();
        }
        // Once the line's event is delivered (the third), 30 more rounds deliver nothing, so its
        // cooldown is longer than the floor's.
        assertEquals("a pass-through line cools down longer", 3, level.events.size());
    }

    @Test
    public void aFallingBallBouncesOffTheFloorAndStaysAbove() {
        car.load(1, RaceCar.sound, true);
        level.tileObjects[0].type = 0;
        RaceCar.posX = 500 * ONE;
        RaceCar.posY = 60 * ONE;
        RaceCar.started = true;
        RaceCar.holdState = 0;
        // Dropped from y 60, the ball must never go below 126 on any of the 300 frames and must
        // end above 120, resting on the floor at 150.
        for (int frame = 0; frame < 300; frame++) {
            car.update(false, false, false);
            assertTrue(RaceCar.posY <= 126 * ONE);
        }
        assertTrue("at rest on the floor", RaceCar.posY > 120 * ONE);
        assertEquals(300, level.paints);
    }

    @Test
    public void oneNudgePushesTheBallTwoWithinASecondTilt() {
        car.load(1, RaceCar.sound, true);
        RaceCar.started = true;
        RaceCar.holdState = 0;
        RaceCar.posX = 400 * ONE;
        RaceCar.posY = 60 * ONE;
        RaceCar.speedX = 0;
        RaceCar.speedY = 10 * ONE;
        // The last nudge was 10 s ago, which counts as a free first nudge; the multiplier and
        // light 5 are set so the tilt's effects can be seen.
        RaceCar.bonusMultiplier = 4;
        RaceCar.lastNudgeTime = GameUtil.getElapsedTime() - 10000;
        MessageBar.init(128, 128);
        GameUtil.slotUsed[5] = true;
        car.update(false, false, true);
        assertEquals("a fall on the left half", 2, RaceCar.lastAction);
        assertTrue("is pushed right, toward the middle", RaceCar.speedX > 0);
        assertEquals(0, RaceCar.state);
        long first = RaceCar.lastNudgeTime;
        assertTrue(first > 0);
        // The key is still held, so no second nudge is registered and lastNudgeTime stays the
        // same.
        car.update(false, false, true);
        assertEquals("a held key nudges once", first, RaceCar.lastNudgeTime);
        car.update(false, false, false);
        // A release and a new press within a second tilt the ball (state 4): the multiplier is
        // cleared, and the lights go out but are kept in the current player's saved flags.
        car.update(false, false, true);
        assertEquals(4, RaceCar.state);
        assertEquals("no bonus multiplier", 0, RaceCar.bonusMultiplier);
        assertFalse("the lights go out", GameUtil.slotUsed[5]);
        assertTrue("and are kept", GameUtil.slotFlags[Level.currentPlayer][5]);
        RaceCar.lastNudgeTime = 0;
        car.update(false, false, false);
        // While tilted, a new press leaves lastNudgeTime at 0.
        car.update(false, false, true);
        assertEquals("no nudge while tilted", 0L, RaceCar.lastNudgeTime);
    }

    @Test
    public void aSecondNudgeWithinFiveSecondsPushesTheWindowOut() {
        car.load(1, RaceCar.sound, true);
        RaceCar.started = true;
        RaceCar.holdState = 0;
        RaceCar.posX = 600 * ONE;
        RaceCar.posY = 60 * ONE;
        RaceCar.speedX = 0;
        RaceCar.speedY = 10 * ONE;
        // A last nudge 3 s ago lies inside the five-second window: the ball is pushed without a
        // tilt, and lastNudgeTime moves about 4 s past now, checked with 100 ms of slack each way.
        RaceCar.lastNudgeTime = GameUtil.getElapsedTime() - 3000;
        car.update(false, false, true);
        assertTrue("a fall on the right half is pushed left, toward the middle", RaceCar.speedX < 0);
        assertEquals(0, RaceCar.state);
        long now = GameUtil.getElapsedTime();
        assertTrue(RaceCar.lastNudgeTime >= now + 3900 && RaceCar.lastNudgeTime <= now + 4100);
        assertTrue(MessageBar.readyUntil > now);
    }
}
