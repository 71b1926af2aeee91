/*
 * Checks ScriptParser's reading of labels, which are @key=value pairs split by |, and
 * StageLoader.loadTables on level data written here with DataOutputStream into
 * StageLoader.rawData. Each assert maps a written value to the array, bounds or label it loads
 * into, ending with one script's sequence and its condition and action labels.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The script label parser and the level data reader, on text and bytes made here. */
public class ParserTest {
    @Test
    public void labelsGiveIdNameAndArguments() {
        // countArgs counts arg0 to arg2 as 3, and parseIntArg keeps the sign of arg1, giving -2.
        String label = "@id=10|@name=Spawn|@arg0=3|@arg1=-2|@arg2=1";
        assertEquals(10, ScriptParser.parseId(label));
        assertEquals("Spawn", ScriptParser.parseName(label));
        assertEquals(3, ScriptParser.countArgs(label));
        assertEquals(-2, ScriptParser.parseIntArg(label, 1));
        // the last argument runs to the end, colour tags and all
        String tip = "@id=0|@name=Tip|@arg0=key4/key6|@arg1=99990|@arg2=按|Y4键|/行走";
        assertEquals("key4/key6", ScriptParser.getStrArg(tip, 0));
        assertEquals("按|Y4键|/行走", ScriptParser.getStrArg(tip, 2));
        // A non-numeric argument and a label with no @id both read as -1.
        assertEquals(-1, ScriptParser.parseIntArg(tip, 0));
        assertEquals(-1, ScriptParser.parseId("no id here"));
    }

    /**
     * Writes a two-byte length and then the bytes. The length counts UTF-8 bytes, not characters,
     * so each Chinese character below adds three. Unlike writeUTF, this uses standard UTF-8 rather
     * than modified UTF-8.
     */
    static void utf(DataOutputStream out, String s) throws Exception {
        byte[] b = s.getBytes("UTF-8");
        out.writeShort(b.length);
        out.write(b);
    }

    @Test
    public void loadTablesReadsActorsCinematicsAndScripts() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // For each of the two actors, the four bounds shorts are x - 10, y - 20, x + 10 and y. The
        // second actor at (500, 200) therefore gives 490, 180, 510, 200 as entryBounds[4..7], and
        // the int written after the kind comes back as actorFlags.
        out.writeShort(2);
        int[][] actors = {{0, 0x10, 80, 208}, {7, 8, 500, 200}};
        for (int[] a : actors) {
            out.writeShort(18 + 4);
            out.writeShort(a[0]);
            out.writeInt(a[1]);
            out.writeShort(a[2]);
            out.writeShort(a[3]);
            out.writeShort(0);
            out.writeShort(a[2] - 10);
            out.writeShort(a[3] - 20);
            out.writeShort(a[2] + 10);
            out.writeShort(a[3]);
            out.writeShort(2);
            out.writeShort(-1);
            out.writeShort(5);
        }
        // One cinematic of length 30 with actor 1, whose 16 route bytes come back as one route
        // array of length 16.
        out.writeByte(1);
        out.writeShort(30);
        out.writeByte(1);
        out.writeShort(1);
        out.writeByte(2);
        out.write(new byte[] {3, 1, 0, 1, 44, 0, (byte) 208, 0, 3, 1, 0, 1, 48, 0, (byte) 208, 0});
        // One script: five zero bytes, bounds 100, 0, 300, 240, talk actor 1, then a sequence
        // whose flag bytes 0 and 1 load as unlocked false and repeats true, with one condition
        // label and two action labels whose @id values become their numbers.
        out.writeByte(1);
        out.write(new byte[5]);
        out.writeShort(100);
        out.writeShort(0);
        out.writeShort(300);
        out.writeShort(240);
        out.writeByte(1);
        out.writeShort(1);
        out.writeByte(1);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(1);
        utf(out, "@id=2|@arg0=1|@arg1=1");
        out.writeByte(2);
        utf(out, "@id=3|@name=Dialog|@arg0=1|@arg1=你好");
        utf(out, "@id=4|@name=Clear|@arg0=2");
        StageLoader.rawData = bytes.toByteArray();
        StageLoader.loadTables();

        assertEquals(2, StageLoader.entryCount);
        assertEquals(0x10, StageLoader.actorFlags[0]);
        assertEquals(8, StageLoader.actorFlags[1]);
        assertEquals(30, StageLoader.entryOffsets[1]);
        assertArrayEquals(new short[] {490, 180, 510, 200},
                java.util.Arrays.copyOfRange(StageLoader.entryBounds, 4, 8));
        assertEquals(30, StageLoader.cinematicLengths[0]);
        assertEquals(1, StageLoader.cinematicActors[0][0]);
        assertEquals(16, StageLoader.cinematicRoutes[0][0].length);
        SpriteDef script = StageLoader.scripts[0];
        assertArrayEquals(new short[] {100, 0, 300, 240}, script.bounds);
        assertArrayEquals(new short[] {1}, script.talkActors);
        ConditionChecker sequence = script.sequences[0];
        assertFalse(sequence.unlocked);
        assertTrue(sequence.repeats);
        assertEquals(2, sequence.conditions[0].number);
        assertEquals(3, sequence.actions[0].number);
        assertEquals(4, sequence.actions[1].number);
        assertEquals("@id=4|@name=Clear|@arg0=2", sequence.actions[1].label);
    }
}
