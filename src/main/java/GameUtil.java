/*
 * Static helpers shared across the game: a settings record holding the vibration and message-bar
 * flags, a small queue that hands input events to RaceCar.renderer with per-type cooldowns, a
 * pausable game clock, text lines from /s.txt, a packed resource reader, a seeded random generator
 * and 16.16 fixed-point math. Most state is static, so init and dispose act on shared arrays even
 * though they are instance methods. Callers must call setDisplay before vibrate, init before add
 * or flush, and open before the read helpers, which all read the one shared dataStream.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public final class GameUtil {

    public static int               scrollingTable      = 0;
    public static boolean           slotUsed[];
    /**
     * Four rows of 50 flags, allocated once by init and kept across later init and dispose calls,
     * unlike the other slot arrays.
     */
    public static boolean           slotFlags[][];
    /**
     * Stays -1 until init stores the level passed to it.
     */
    public static int               currentTable        = -1;
    /**
     * Five pending-event slots: -1 means free, 0 means an object is waiting in slotObjects at the
     * same index for the next flush.
     */
    public static int               slotState[];
    public static InputEvent        slotObjects[];
    /**
     * Ten cooldown entries: slotIds holds an event type and slotTimers at the same index counts
     * down flushes, with -1 marking an idle entry.
     */
    public static int               slotIds[];
    public static int               slotTimers[];
    private static Display          display;
    public static boolean           vibrateEnabled      = true;
    /**
     * The game clock is the current time minus elapsedBase; pauseStart holds the frozen clock
     * reading while paused and -1 while running.
     */
    private static long             elapsedBase;
    private static long             pauseStart;
    /**
     * Cached lines of /s.txt, null until the first getLine or after clearLines.
     */
    private static String           textLines[];
    public static DataInputStream   dataStream          = null;
    private static long             randomSeed;

    public static final void setDisplay(Display display) {
        GameUtil.display = display;
    }

    /**
     * Does nothing when vibration is off; if setDisplay was never called, the resulting exception
     * is caught and the call is skipped.
     */
    public static final void vibrate(int millis) {
        if (!vibrateEnabled) {
            return;
        }
        try {
            display.vibrate(millis);
        } catch (Exception exception) {
        }
    }

    /**
     * Reads record 1 of the settings store: byte 0 equal to 1 turns vibration on, byte 1 equal to
     * 1 sets MessageBar.dismissed, and any other value clears that flag. With no record both flags
     * keep their current values, and every failure is swallowed.
     */
    public static final void loadSettings() {
        byte bytes[] = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("PMMSpSetting", true);
            try {
                if (recordStore != null) {
                    bytes = recordStore.getRecord(1);
                }
            } catch (Exception exception) {
                bytes = null;
            }
            if (bytes != null) {
                vibrateEnabled = false;
                if (bytes[0] == 1) {
                    vibrateEnabled = true;
                }
                MessageBar.dismissed = false;
                if (bytes[1] == 1) {
                    MessageBar.dismissed = true;
                }
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Writes the two flags as bytes 0 and 1 in the layout loadSettings reads. When record 1 cannot
     * be read the bytes are added as a new record, which in a freshly created store receives id 1;
     * otherwise record 1 is overwritten.
     */
    public static final void saveSettings() {
        byte bytes[] = null;
        RecordStore recordStore = null;
        byte bytes2[] = null;
        try {
            recordStore = RecordStore.openRecordStore("PMMSpSetting", true);
            try {
                if (recordStore != null) {
                    bytes = recordStore.getRecord(1);
                }
            } catch (Exception exception) {
                bytes = null;
            }
            bytes2 = new byte[2];
            if (vibrateEnabled) {
                bytes2[0] = 1;
            } else {
                bytes2[0] = 0;
            }
            if (MessageBar.dismissed) {
                bytes2[1] = 1;
            } else {
                bytes2[1] = 0;
            }
            if (bytes == null) {
                recordStore.addRecord(bytes2, 0, bytes2.length);
            } else {
                recordStore.setRecord(1, bytes2, 0, bytes2.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * Drops the per-level slot arrays but leaves slotFlags, so those flags survive until the next
     * init.
     */
    public final void dispose() {
        slotUsed    = null;
        slotState   = null;
        slotObjects = null;
        slotIds     = null;
        slotTimers  = null;
    }

    /**
     * Rebuilds the pending and cooldown arrays for a new level: five free pending slots, ten idle
     * cooldown entries with timer -1 and 50 cleared slotUsed flags, then records level in
     * currentTable.
     */
    public final void init(int level, boolean keepObjects) {
        if (slotFlags == null) {
            slotFlags = new boolean[4][];
            slotFlags[0] = new boolean[50];
            slotFlags[1] = new boolean[50];
            slotFlags[2] = new boolean[50];
            slotFlags[3] = new boolean[50];
        }
        slotUsed    = new boolean[50];
        slotState   = new int[5];
        slotObjects = new InputEvent[5];
        slotIds     = new int[10];
        slotTimers  = new int[10];
        for (int i = 0; i < 10; i++) {
            slotIds[i]     = 0;
            slotTimers[i]  = -1;
        }
        for (int i = 0; i < slotState.length; i++) {
            slotState[i] = -1;
        }
        for (int i = 0; i < slotUsed.length; i++) {
            slotUsed[i] = false;
        }
        GameUtil.currentTable = level;
        System.gc();
    }

    /**
     * Queues the object in the first free pending slot; when all five are taken the object is
     * dropped without notice.
     */
    public final void add(InputEvent slotObject) {
        for (int i = 0; i < slotState.length; i++) {
            if (slotState[i] == -1) {
                slotState[i]    = 0;
                slotObjects[i]  = slotObject;
                return;
            }
        }
    }

    /**
     * Dispatches the object to RaceCar.renderer unless an entry with the same type is still
     * counting down. It then takes the first idle cooldown entry, giving 8 flushes if the renderer
     * accepts the event and 30 otherwise; with all ten entries busy the object is still dispatched
     * but no cooldown is recorded.
     */
    public final void scheduleObject(InputEvent slotObject) {
        // skip objects whose id is still cooling down
        for (int i = 0; i < 10; i++) {
            if (slotIds[i] == slotObject.type && slotTimers[i] > -1) {
                return;
            }
        }
        RaceCar.renderer.dispatchEvent(slotObject);
        for (int i = 0; i < 10; i++) {
            if (slotTimers[i] == -1) {
                slotIds[i] = slotObject.type;
                if (RaceCar.renderer.acceptsEvent(slotObject)) {
                    // Scheduled from flush, a timer of 8 is lowered to 7 by that same flush and
                    // reaches 0 after seven more, so the check above still blocks the type in the
                    // eighth following flush and frees it in the ninth.
                    slotTimers[i] = 8;
                } else {
                    slotTimers[i] = 30;
                }
                return;
            }
        }
    }

    /**
     * Sends every pending object through scheduleObject and frees its slot before ageing the
     * cooldowns, so an object scheduled here already loses one step of its timer in the same call.
     */
    public final void flush() {
        for (int i = 0; i < slotState.length; i++) {
            if (slotState[i] > -1) {
                scheduleObject(slotObjects[i]);
                slotState[i] = -1;
            }
        }
        for (int i = 0; i < 10; i++) {
            if (slotTimers[i] > -1) {
                slotTimers[i]--;
            }
        }
    }

    /**
     * startTime becomes the current clock reading: setStartTime(5000) makes getElapsedTime return
     * 5000 now and 6000 one second later. It also clears any pause.
     */
    public static final void setStartTime(long startTime) {
        elapsedBase = System.currentTimeMillis() - startTime;
        pauseStart  = -1L;
    }

    /**
     * Pausing freezes the clock in pauseStart; resuming recomputes elapsedBase so the clock
     * continues from the frozen value, e.g. paused at 5000 and resumed two seconds later it reads
     * 5000 and grows from there. Repeating the current state does nothing.
     */
    public static final void setPaused(boolean paused) {
        if (paused && pauseStart == -1L) {
            pauseStart = getElapsedTime();
        } else if (!paused && pauseStart != -1L) {
            elapsedBase = System.currentTimeMillis() - pauseStart;
            pauseStart  = -1L;
        }
    }

    public static final long getElapsedTime() {
        if (pauseStart == -1L) {
            return System.currentTimeMillis() - elapsedBase;
        }
        return pauseStart;
    }

    /**
     * An interrupted sleep simply returns early.
     */
    public static final void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception exception) {
        }
    }

    /**
     * Draws a flickering bolt twice, a grey pass then a blue-tinted pass, each from (x1,y1)
     * through points spaced a seventh of the run apart. Each point is pushed 0 to 15 pixels right
     * and down by nextRandom, and the seventh point is pinned to (x2,y2), so with segments equal
     * to 8 the last line ends exactly on the target. Map coordinates are shifted by
     * PinballCanvas.mapOffsetX and mapOffsetY.
     */
    public static final void drawJaggedLine(int x1, int y1, int x2, int y2, int segments) {
        int stepX = (x2 - x1) / 7;
        int stepY = (y2 - y1) / 7;
        for (int i = 0; i < 2; i++) {
            int x = x1 + PinballCanvas.mapOffsetX;
            int y = y1 + PinballCanvas.mapOffsetY;
            // nextRandom yields 0 to 15, so the grey level ranges from 111 to 246; the second pass
            // reuses it for red and green with full blue.
            int color = 111 + 9 * nextRandom();
            if (i == 0) {
                PinballCanvas.screenGraphics.setColor(color, color, color);
            } else {
                PinballCanvas.screenGraphics.setColor(color, color, 255);
            }
            for (int j = 1; j < segments; j++) {
                int oldX = x;
                int oldY = y;
                x = x1 + PinballCanvas.mapOffsetX + j * stepX + nextRandom();
                y = y1 + PinballCanvas.mapOffsetY + j * stepY + nextRandom();
                if (j == 7) {
                    x = x2 + PinballCanvas.mapOffsetX;
                    y = y2 + PinballCanvas.mapOffsetY;
                }
                PinballCanvas.screenGraphics.drawLine(oldX, oldY, x, y);
            }
        }
    }

    /**
     * Loads /s.txt on first use. Because readLines puts an empty string first, index 0 returns ""
     * and the file's first line is at index 1; indexes outside the array give null.
     */
    public static final String getLine(int lineIndex) {
        if (textLines == null) {
            loadLines();
        }
        String line = null;
        if (lineIndex >= 0 && lineIndex < textLines.length) {
            line = textLines[lineIndex];
        }
        return line;
    }

    public static final void clearLines() {
        textLines = null;
    }

    public static final void loadLines() {
        textLines = readLines("/s.txt", -1);
    }

    /**
     * With maxLines below zero, returns every line of the resource after a leading empty string.
     * With maxLines of zero or more, skips that many newline characters and returns a one-element
     * array holding the next line, e.g. maxLines 2 gives the file's third line. Each byte becomes
     * one char and carriage returns are dropped; on any exception, such as a missing resource, the
     * result is a one-element array holding null.
     */
    public static final String[] readLines(String resource, int maxLines) {
        String result[] = new String[1];
        Vector lines = new Vector();
        lines.addElement("");
        InputStream stream = null;
        char charBuf[] = new char[1];
        boolean limitLines = false;
        if (maxLines >= 0) {
            limitLines = true;
        }
        int character = 0;
        String line = "";
        try {
            stream = result.getClass().getResourceAsStream(resource);
            while (maxLines > 0) {
                character = stream.read();
                if (character == '\n') {
                    maxLines--;
                }
            }
            // The end of the stream also ends a last line that has no newline.
            while ((character = stream.read()) != -1 || line.length() > 0) {
                if (character == '\n' || character == -1) {
                    if (limitLines) {
                        result[0] = line;
                        stream.close();
                        return result;
                    }
                    lines.addElement(line);
                    line = "";
                } else if (character != '\r') {
                    charBuf[0] = (char) character;
                    String byteStr = new String(charBuf);
                    line = line.concat(byteStr);
                }
            }
            stream.close();
            result = new String[lines.size()];
            lines.copyInto(result);
        } catch (Exception e) {
        }
        System.gc();
        return result;
    }

    // looks the name up in the /head.bfc index and positions dataStream at its data
    public static final void open(String fileName) {
        try {
            // Index layout: an unsigned short entry count, then 24-byte entries of a 16-byte
            // zero-padded name, an int offset, a skipped unsigned short and an unsigned short file
            // number.
            dataStream = new DataInputStream(fileName.getClass().getResourceAsStream("/head.bfc"));
            byte nameBuf[] = new byte[16];
            int entryCount = dataStream.readUnsignedShort();
            for (int i = 0; i < entryCount; i++) {
                dataStream.read(nameBuf, 0, 16);
                int match = 0;
                // A zero at the name's last index means the entry is shorter than the name, e.g.
                // entry "ab" against "abc"; the loop then rejects any differing byte and any entry
                // byte past the name's end. A name longer than 16 chars or an empty name indexes
                // outside nameBuf, and the caught exception returns with dataStream still on the
                // index.
                if (nameBuf[fileName.length() - 1] == 0) {
                    match = 100;
                }
                for (int j = 0; j < 16; j++) {
                    if (nameBuf[j] == 0) {
                        break;
                    }
                    if (j >= fileName.length() || nameBuf[j] != fileName.charAt(j)) {
                        match = 100;
                    }
                }
                // On a match, match is reused to hold the byte offset into /<fileNumber>.bfc,
                // where dataStream is reopened and skipped forward. With no match dataStream is
                // left at the end of the index.
                if (match < 100) {
                    match = dataStream.readInt();
                    dataStream.readUnsignedShort();
                    int fileNumber = dataStream.readUnsignedShort();
                    dataStream.close();
                    dataStream = new DataInputStream(fileName.getClass().getResourceAsStream("/" + fileNumber + ".bfc"));
                    dataStream.skip(match);
                    break;
                }
                // Skips the offset and the two shorts of a rejected entry so the next read starts
                // on the following name.
                dataStream.skip(8L);
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Returns the caller's buffer rather than a count, and DataInputStream.read may fill fewer
     * than length bytes; null is returned on failure.
     */
    public static final byte[] readBytes(byte buffer[], int offset, int length) {
        try {
            dataStream.read(buffer, offset, length);
            return buffer;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Each read helper returns -1 on any failure, including a null dataStream after close.
     */
    public static final int readUnsignedShort() {
        try {
            return dataStream.readUnsignedShort();
        } catch (Exception exception) {
            return -1;
        }
    }

    public static final short readShort() {
        try {
            return dataStream.readShort();
        } catch (Exception exception) {
            return -1;
        }
    }

    public static final int readUnsignedByte() {
        try {
            return dataStream.readUnsignedByte();
        } catch (Exception exception) {
            return -1;
        }
    }

    public static final byte readByte() {
        try {
            return dataStream.readByte();
        } catch (Exception exception) {
            return -1;
        }
    }

    public static final int readInt() {
        try {
            return dataStream.readInt();
        } catch (Exception exception) {
            return -1;
        }
    }

    /**
     * A close error is ignored and dataStream is cleared in every case, so later reads give -1.
     */
    public static final void close() {
        try {
            dataStream.close();
        } catch (Exception exception) {
        }
        dataStream = null;
    }

    /**
     * The same seed replays the same sequence; unlike java.util.Random, no scrambling is applied
     * to it.
     */
    public static final void setSeed(int seed) {
        randomSeed = seed;
    }

    // 48-bit linear congruential generator, returns the top 4 bits
    public static final int nextRandom() {
        // The multiplier and increment are those of java.util.Random; shifting the 48-bit state
        // right by 44 leaves a value from 0 to 15.
        randomSeed = (randomSeed * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
        return (int) (randomSeed >>> 44);
    }

    // 16.16 fixed-point helpers
    public static final int toFixed(int value) {
        // toFixed(3) is 196608; values above 32767 overflow the int.
        return value << 16;
    }

    public static final int multiply(int a, int b) {
        // Widens to long so the full product fits before dropping 16 fraction bits:
        // multiply(toFixed(3), 32768) is 98304, that is 1.5.
        return (int) ((long) a * (long) b >> 16);
    }

    public static final int fixedDiv(int a, int b) {
        // Shifts a up first to keep the fraction: fixedDiv(toFixed(3), toFixed(2)) is 98304, or
        // 1.5; a b of 0 throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    public static final int fromFixed(int value) {
        // The arithmetic shift rounds toward negative infinity, so -1.5 (-98304) gives -2.
        return value >> 16;
    }

    // integer square root, digit pair by digit pair
    public static final int sqrt(int value, boolean isFixed) {
        // With isFixed only the integer part is rooted and the result is returned in 16.16, e.g.
        // toFixed(16) gives toFixed(4); fractions are dropped on the way in and out.
        int input;
        if (isFixed)  {
            input = value / 65536;
        } else {
            input = value;
        }
        int power   = 0;
        int temp    = input;
        int base    = 1;
        // Finds the largest power of 100 not above input; for 1234 power ends at 100. Zero or
        // negative input leaves power at 0, so the result is 0.
        for (; temp > 0; temp = input / base) {
            power   = base;
            base   *= 100;
        }
        int result  = 0;
        int sqNext  = 0;
        // Each pass brings in the next digit pair and keeps the largest next digit whose extended
        // root squared fits: for 1234 the pass at 100 compares against 12 and keeps 3, then the
        // pass at 1 compares against 1234, tries 30 to 39 and keeps 35, since 36 squared is 1296.
        for (; power > 0; power /= 100) {
            temp = input / power;
            int start;
            int limit;
            for (
                sqNext = start = 10 * result,
                limit = start + 10;
                 sqNext < limit && sqNext * sqNext <= temp; sqNext++) {
                result = sqNext;
            }
        }
        if (isFixed) {
            result *= 65536;
        }
        return result;
    }
}
