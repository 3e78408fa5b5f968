/*
 * Keeps three best-first tables of eight names and values each, both in memory and in record 1 of
 * a record store. values maps a table number onto its int array, so load, save, qualifiesFor,
 * insertScore and drawTable share one code path for all three tables. load and save walk the
 * tables in the same order, table by table, each entry a UTF name followed by an int, so a change
 * to one must be matched in the other. enterName runs its own draw-and-poll loop on the canvas and
 * returns only when select is pressed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The three high-score tables, best first: table 0 the score (Level.playerScore), table 1 the bat
 * table's best count (Level.playerCoins) and table 2 the grid table's best (Level.playerStars).
 * They are kept in the record store PMMSpScores, as GameUtil keeps the settings.
 */
public final class HighScores {

    /**
     * Entry count per table; raising it makes a record saved earlier run out during load, which
     * then falls back to the defaults.
     */
    public static final int ENTRIES = 8;

    public int scores[] = new int[ENTRIES];
    public int levels[] = new int[ENTRIES];
    public int stars[] = new int[ENTRIES];
    /**
     * Names indexed [table][entry], parallel to the three value arrays.
     */
    public String names[][] = new String[3][ENTRIES];

    public HighScores() {
        resetDefaults();
    }

    /**
     * Any table number other than 0 or 1, negative ones included, selects the stars array.
     */
    private int[] values(int table) {
        if (table == 0) {
            return scores;
        }
        if (table == 1) {
            return levels;
        }
        return stars;
    }

    /**
     * The defaults stay below both unlocks: a top score of 1,000,000 and a top count of 20.
     */
    public final void resetDefaults() {
        // Worked values for entry 7: score 1,000,000 − 700,000 = 300,000, count 20 − 14 = 6, grid
        // value 8 − 7 = 1, so each table falls evenly to its last entry.
        for (int i = 0; i < ENTRIES; i++) {
            scores[i] = 1000000 - i * 100000;
            levels[i] = 20 - i * 2;
            stars[i] = ENTRIES - i;
            for (int table = 0; table < 3; table++) {
                names[table][i] = GameUtil.getLine(55);
            }
        }
    }

    public final void load() {
        byte bytes[] = null;
        RecordStore recordStore = null;
        try {
            // true creates the store when it is absent, so a first run opens an empty store, reads
            // nothing and keeps whatever values the object already holds.
            recordStore = RecordStore.openRecordStore("PMMSpScores", true);
            if (recordStore.getNumRecords() > 0) {
                bytes = recordStore.getRecord(1);
            }
            // The store is closed before parsing, so a short or malformed record only fails inside
            // the read loop below.
            recordStore.closeRecordStore();
            if (bytes != null) {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
                for (int table = 0; table < 3; table++) {
                    for (int i = 0; i < ENTRIES; i++) {
                        names[table][i] = input.readUTF();
                        values(table)[i] = input.readInt();
                    }
                }
            }
        } catch (Exception exception) {
            // Any failure, including a record that runs out part way, replaces every table with
            // the defaults, so entries read before the failure do not survive.
            resetDefaults();
        }
    }

    public final void save() {
        RecordStore recordStore = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            for (int table = 0; table < 3; table++) {
                for (int i = 0; i < ENTRIES; i++) {
                    // writeUTF throws on a null name; the catch below then drops the whole save
                    // and the store keeps its previous record.
                    output.writeUTF(names[table][i]);
                    output.writeInt(values(table)[i]);
                }
            }
            byte data[] = bytes.toByteArray();
            recordStore = RecordStore.openRecordStore("PMMSpScores", true);
            // The first save adds the record, which takes id 1 in a new store; later saves
            // overwrite record 1, the one load reads.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * A value enters a table when it beats the last entry.
     */
    public final boolean qualifiesFor(int value, int table) {
        // Strictly greater, so a value equal to the last entry stays out: with the defaults,
        // 300,000 does not qualify and 300,001 does.
        return value > values(table)[ENTRIES - 1];
    }

    /**
     * Puts the entry in its place, best first. The last entry falls out.
     */
    public final void insertScore(String name, int value, int table) {
        // The value is not checked here, so one not above the last entry still overwrites place 7.
        // Equal values stop the shift, so a newcomer goes below existing entries of the same
        // value: inserting 8 into 10, 8, 6 lands at place 2.
        int tableValues[] = values(table);
        int place = ENTRIES - 1;
        while (place > 0 && value > tableValues[place - 1]) {
            tableValues[place] = tableValues[place - 1];
            names[table][place] = names[table][place - 1];
            place--;
        }
        tableValues[place] = value;
        names[table][place] = name;
    }

    /**
     * Three letters, A to Z: up and down change the letter under the cursor, left and right move
     * the cursor, select confirms.
     */
    public final String enterName(PinballCanvas canvas, int width, int height, int table, int playerNumber, String previousName) {
        char letters[] = {'A', 'A', 'A'};
        if (previousName != null) {
            // getChars needs a name of at least three characters; only the first three are kept.
            previousName.getChars(0, 3, letters, 0);
        }
        int cursor = 0;
        int lineHeight = MessageBar.charHeight + 4;
        canvas.waitInput(false);
        while (true) {
            PinballCanvas.screenGraphics.setClip(0, 0, width, height);
            PinballCanvas.screenGraphics.setColor(0, 0, 0);
            PinballCanvas.screenGraphics.fillRect(0, 0, width, height);
            MessageBar.drawText(-1000, height / 2 - 3 * lineHeight, GameUtil.getLine(30) + playerNumber);
            MessageBar.drawText(-1000, height / 2 - 2 * lineHeight, GameUtil.getLine(51 + table));
            MessageBar.drawText(-1000, height / 2 - lineHeight, GameUtil.getLine(54));
            int x = (width - 3 * MessageBar.charWidth) / 2;
            MessageBar.drawText(x, height / 2 + lineHeight, new String(letters));
            PinballCanvas.screenGraphics.setClip(0, 0, width, height);
            PinballCanvas.screenGraphics.setColor(0x5B, 0xD1, 0x5D);
            // The frame surrounds the letter under the cursor, one pixel beyond it on each side.
            PinballCanvas.screenGraphics.drawRect(x + cursor * MessageBar.charWidth - 1, height / 2 + lineHeight - 2, MessageBar.charWidth + 1, MessageBar.charHeight + 3);
            canvas.flushGraphics();
            PinballCanvas.pollKeys();
            // Acting only when the key set differs from the last poll makes a held key count once
            // rather than once per 20 ms frame.
            if (PinballCanvas.keysPrevious != PinballCanvas.keysDown) {
                // Select is checked first, so it returns before any other key in the same poll can
                // change a letter.
                if ((PinballCanvas.keysDown & 0x01) > 0) {
                    canvas.waitInput(false);
                    return new String(letters);
                }
                if ((PinballCanvas.keysDown & 0x20) > 0) {
                    // Letters wrap: Z steps to A here, and A steps back to Z below.
                    letters[cursor] = letters[cursor] == 'Z' ? 'A' : (char) (letters[cursor] + 1);
                }
                if ((PinballCanvas.keysDown & 0x40) > 0) {
                    letters[cursor] = letters[cursor] == 'A' ? 'Z' : (char) (letters[cursor] - 1);
                }
                if ((PinballCanvas.keysDown & 0x08) > 0 && cursor > 0) {
                    cursor--;
                }
                if ((PinballCanvas.keysDown & 0x10) > 0 && cursor < 2) {
                    cursor++;
                }
            }
            GameUtil.sleep(20L);
        }
    }

    /**
     * Draws the title and the entries from y, and returns the height: two lines for the title and
     * one for each entry, 100 pixels with the 6-pixel font.
     */
    public final int drawTable(int table, int y) {
        int lineHeight = MessageBar.charHeight + 4;
        MessageBar.drawText(-1000, y, GameUtil.getLine(51 + table));
        for (int i = 0; i < ENTRIES; i++) {
            String value = table == 0 ? MessageBar.formatNumber(scores[i]) : String.valueOf(values(table)[i]);
            // Entries start two lines below y, which leaves a blank line under the title.
            int lineY = y + (i + 2) * lineHeight;
            MessageBar.drawText(4, lineY, (i + 1) + " " + names[table][i]);
            // Values are right-aligned 4 pixels from the screen edge by counting characters, which
            // relies on every character having the same width.
            MessageBar.drawText(MessageBar.screenWidth - 4 - value.length() * MessageBar.charWidth, lineY, value);
        }
        return (ENTRIES + 2) * lineHeight;
    }
}
