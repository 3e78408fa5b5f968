/*
 * Tests the PNGs that SpriteEncoder builds from archive entries, first their chunk and zlib
 * checksums and then their decoded sizes. It also drops balls across all three tables to check
 * that they stay in bounds and drain, rests a ball on the plunger, and checks that each table's
 * grid lists every wall and flipper near it. The last test checks that the flipper sprite records
 * cover their pivots. Tables come from TableRulesTest.table and are run with its shared car.
 */
import static org.junit.Assert.*;

import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The archive's images and the tables' walls, grids and flippers, as the code reads them. */
public class TableDataTest {
    static final int ONE = 65536;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.idle();
    }

    /**
     * Reads four bytes as a big-endian int, as PNG stores lengths and checksums.
     */
    static int readInt(byte[] b, int at) {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
    }

    /** Every chunk's CRC and the zlib Adler-32 match the bytes SpriteEncoder builds. */
    static void assertSums(byte[] png) {
        // Starts after the 8-byte signature; each chunk is length, type, data and CRC, so the CRC
        // covers the type and data at at + 4 and sits at at + 8 + length, and the next chunk
        // starts 12 + length further on.
        int at = 8;
        while (at < png.length) {
            int length = readInt(png, at);
            CRC32 crc = new CRC32();
            crc.update(png, at + 4, length + 4);
            assertEquals("the CRC of chunk at " + at, (int) crc.getValue(), readInt(png, at + 8 + length));
            if (png[at + 4] == 'I' && png[at + 5] == 'D') {
                Adler32 adler = new Adler32();
                // The zlib stream starts after its 2 header bytes and is walked as stored blocks:
                // one header byte, a little-endian length, its complement, then that many raw
                // bytes, which feed the Adler-32 kept in the last 4 bytes of IDAT.
                for (int block = at + 10; block < at + 8 + length - 4; ) {
                    int size = (png[block + 1] & 255) | (png[block + 2] & 255) << 8;
                    adler.update(png, block + 5, size);
                    block += 5 + size;
                }
                assertEquals((int) adler.getValue(), readInt(png, at + 8 + length - 4));
            }
            at += 12 + length;
        }
        // The chunks must end exactly at the array's end.
        assertEquals(png.length, at);
    }

    @Test
    public void eachImageModeDecodesToItsSize() {
        byte[] ball = new SpriteEncoder().encodePng("ball.pim");
        assertSums(ball);
        Image image = Image.createImage(ball, 0, ball.length);
        assertEquals(6, image.getWidth());
        assertEquals(6, image.getHeight());
        byte[] map = new SpriteEncoder().encodePng("main.ptd");
        assertSums(map);
        image = Image.createImage(map, 0, map.length);
        assertEquals(114, image.getWidth());
        assertEquals(250, image.getHeight());
        // For this entry the encoder returns just two big-endian 16-bit values, 8 and 8.
        assertArrayEquals("a pixel layer gives its size", new byte[] {0, 8, 0, 8}, new SpriteEncoder().encodePng("d.pir"));
        assertEquals(5, PinballCanvas.loadImage("font.pim", '\0').getWidth());
    }

    /** Drops the ball at the top and lets it run, flippers idle, until its level ends the ball. */
    static void dropUntilTheDrain(int table, int x, int bottom) {
        Level level = TableRulesTest.table(table);
        RaceCar.animating = false;
        RaceCar.posX = x * ONE;
        RaceCar.posY = 200 * ONE;
        RaceCar.speedX = 0;
        RaceCar.speedY = 0;
        RaceCar.holdState = 0;
        // Stops after 4000 frames, on state 5, or on table 2 once it is animating after the first
        // 10 frames.
        for (int frame = 0; frame < 4000 && RaceCar.state != 5 && (table != 2 || frame < 10 || !RaceCar.animating); frame++) {
            if (!RaceCar.started && !RaceCar.animating) {
                // the status bar starts the ball again once its messages end
                RaceCar.started = true;
                RaceCar.holdState = 0;
            }
            TableRulesTest.car.update(false, false, false);
            if (!RaceCar.animating && !RaceCar.hidden) {
                // Bounds are checked only while the ball is shown and not animating.
                assertTrue("table " + table + " from " + x + ": x " + (RaceCar.posX >> 16), RaceCar.posX > 30 * ONE && RaceCar.posX < 1027 * ONE);
                assertTrue("table " + table + " from " + x + ": y " + (RaceCar.posY >> 16), RaceCar.posY > 30 * ONE && RaceCar.posY < bottom * ONE);
            }
            if (frame % 50 == 0) {
                Emulator.sleep(2);
            }
        }
        assertTrue("table " + table + " from " + x + " drains", RaceCar.state == 5 || table == 2 && RaceCar.animating);
        RaceCar.frozen = false;
    }

    @Test
    public void eachTableHoldsTheBallAndItsDrainEndsIt() {
        // Drops from x 150, 350, 550 and 750; table 2 is shifted 20 units right.
        for (int x = 150; x < 950; x += 200) {
            dropUntilTheDrain(0, x, 2200);
            dropUntilTheDrain(1, x, 950);
            dropUntilTheDrain(2, x + 20, 950);
        }
    }

    @Test
    public void aBallInTheLaneComesToRestOnThePlunger() {
        TableRulesTest.table(0);
        RaceCar.posY = 900 * ONE;
        RaceCar.started = true;
        RaceCar.holdState = 0;
        for (int frame = 0; frame < 300; frame++) {
            TableRulesTest.car.update(false, false, false);
        }
        // From y 900, 300 frames bring the ball to rest at x 1000 with y between 1670 and 1676,
        // still in state 0.
        assertEquals(1000 * ONE, RaceCar.posX);
        assertTrue(RaceCar.posY > 1670 * ONE && RaceCar.posY < 1676 * ONE);
        assertEquals(0, RaceCar.state);
    }

    static boolean listed(Level level, int x, int y, int id) {
        // Cells are 50 units square with a 25-unit offset; for example, x 130, y 80 gives column 2
        // and row 1. The slots are read until the 255 end mark.
        int cell = (y - 25) / 50 * level.columns + (x - 25) / 50;
        for (int slot = 0; level.cellAt(cell, slot) != 255; slot++) {
            if (level.cellAt(cell, slot) == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theGridListsEveryWallABallCanTouch() {
        for (int table = 0; table < 3; table++) {
            Level level = TableRulesTest.table(table);
            for (int id = 0; id < level.tileObjects.length; id++) {
                InputEvent wall = level.tileObjects[id];
                // Each wall is sampled at 11 points, one every tenth of its length, and each point
                // is moved 1, 13 and 25 units out along the normal; points outside x 25 to 1100 or
                // above y 25 are skipped.
                for (int step = 0; step <= 10; step++) {
                    for (int off = 1; off <= 25; off += 12) {
                        int x = (wall.x1 + (wall.x2 - wall.x1) / 10 * step + off * wall.dirX) >> 16;
                        int y = (wall.y1 + (wall.y2 - wall.y1) / 10 * step + off * wall.dirY) >> 16;
                        if (x > 25 && y > 25 && x < 1100) {
                            assertTrue("table " + table + " wall " + id + " at " + x + "," + y, listed(level, x, y, id));
                        }
                    }
                }
            }
            for (int f = 0; f < RaceCar.flippers.length; f++) {
                for (int pose = 0; pose < 10; pose++) {
                    InputEvent piece = RaceCar.flippers[f].points[pose];
                    // Each of a flipper's ten poses is checked 10 units out from its end along its
                    // normal, under the grid id 200 + 10 * f.
                    int x = (piece.x2 + 10 * piece.dirX) >> 16;
                    int y = (piece.y2 + 10 * piece.dirY) >> 16;
                    assertTrue("table " + table + " flipper " + f, listed(level, x, y, 200 + 10 * f));
                }
            }
        }
    }

    /** Each flipper's lowered and raised sprites cover its pivot on the map, as drawSprites pairs them with the flippers. */
    @Test
    public void theFlipperSpritesStandOnTheirFlippers() {
        // Each row maps a table's lowered records to flipper indexes, and record counts on across
        // tables. The raised records follow pairs later, so table 0 uses records 0 to 7, and the
        // extra record += pairs moves table 1 on to 8.
        int[][] trackOfRecord = {{0, 2, 1, 2}, {0, 1}, {0, 1}};
        int record = 0;
        for (int table = 0; table < 3; table++) {
            TableRulesTest.table(table);
            int[] sprites = RaceCar.sound.animatedSprites;
            int pairs = trackOfRecord[table].length;
            for (int i = 0; i < pairs; i++, record++) {
                FlipFrame flipper = RaceCar.flippers[trackOfRecord[table][i]];
                // The pivot is divided by the map scale to get map pixels, which are compared with
                // each record's x, y, width and height at offsets 1, 2, 5 and 6.
                int x = GameUtil.fromFixed(GameUtil.fixedDiv(flipper.groupId, RaceCar.sound.mapScaleX));
                int y = GameUtil.fromFixed(GameUtil.fixedDiv(flipper.groupSize, RaceCar.sound.mapScaleY));
                for (int r = record; r <= record + pairs; r += pairs) {
                    int at = 7 * r;
                    assertTrue("record " + r, x >= sprites[at + 1] && x <= sprites[at + 1] + sprites[at + 5]
                            && y >= sprites[at + 2] && y <= sprites[at + 2] + sprites[at + 6]);
                }
                assertTrue("record " + record + " rises", sprites[7 * (record + pairs) + 2] < sprites[7 * record + 2]);
            }
            record += pairs;
        }
    }
}
