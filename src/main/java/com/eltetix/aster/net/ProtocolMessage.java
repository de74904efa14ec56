package com.eltetix.aster.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the protocol messages.
 * <p>
 * A message is [int payload length][fields...], a field is [short id][value], and a
 * value is [int n][n bytes]. A nested message is a value of its own: [int payload length][fields...].
 * Numbers are big-endian. No type tag is written; the reader knows the message type.
 * <p>
 * The {@code tagged} flag of the serialize and deSerialize helpers stands for a length-prefixed
 * value (a string always carries its length). The {@code check} flag of the deSerialize helpers
 * has the length read checked against the value's size and the bytes left.
 */
public abstract class ProtocolMessage
{
    public static class InvalidInput extends Exception
    {
        public InvalidInput()
        {
            super();
        }

        public InvalidInput(String message)
        {
            super(message);
        }
    }

    /** Sets every field to its default and marks optional fields absent. */
    public abstract void reset();

    /**
     * Writes a 4-byte placeholder for the payload length, then the fields, and records
     * (placeholder offset, payload length) in subfrags.
     */
    protected abstract void serializeMessageType(ByteArrayOutputStream o,
            HashMap<Integer, Integer> subfrags)
    throws InvalidInput;

    protected abstract void deSerializeMessageType(ByteArrayInputStream in)
    throws InvalidInput;

    /**
     * Returns the message's bytes, the recorded payload lengths filled in.
     *
     * @throws InvalidInput if a required field is not set
     */
    public byte[] serialize()
    throws InvalidInput
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        HashMap<Integer, Integer> subfrags = new HashMap<Integer, Integer>();
        serializeMessageType(o, subfrags);
        // A message's payload length is known only after its fields are written, so the
        // placeholders are filled in afterwards.
        byte[] bytes = o.toByteArray();
        for (Map.Entry<Integer, Integer> frag : subfrags.entrySet()) {
            int pos = frag.getKey();
            int len = frag.getValue();
            for (int i = 0; i < 4; ++i) {
                // Big-endian, most significant byte first: a length of 300 at pos is written as 00
                // 00 01 2C.
                bytes[pos + i] = (byte) (len >>> (24 - 8 * i));
            }
        }
        return bytes;
    }

    /**
     * Resets this message, then reads its fields from bytes.
     *
     * @throws InvalidInput if the bytes are truncated or malformed, or lack a required field
     */
    public void deserialize(byte[] bytes)
    throws InvalidInput
    {
        // Reset first so that optional fields missing from the bytes don't keep values from an
        // earlier call.
        reset();
        deSerializeMessageType(new ByteArrayInputStream(bytes));
    }

    private static void writeFixed(long value, int size, boolean tagged, ByteArrayOutputStream o)
    {
        if (tagged) {
            // A tagged value is preceded by its size as a 4-byte int, so a tagged int takes 8
            // bytes.
            writeFixed(size, 4, false, o);
        }
        // ByteArrayOutputStream.write keeps only the low 8 bits of each shift, so a short of -2 is
        // written as FF FE.
        for (int i = size - 1; i >= 0; --i) {
            o.write((int) (value >>> (8 * i)));
        }
    }

    private static long readFixed(ByteArrayInputStream in, int size, boolean tagged,
            boolean check)
    throws InvalidInput
    {
        if (tagged) {
            // The prefix itself is read unchecked; it is compared against size instead.
            int len = (int) readFixed(in, 4, false, false);
            if (check && len != size) throw new InvalidInput("bad value length " + len);
        }
        // Guarantees that in.read() never returns -1 inside the loop below.
        if (in.available() < size) throw new InvalidInput("truncated input");
        long value = 0;
        for (int i = 0; i < size; ++i) {
            // Bytes are joined unsigned: FF FF FF FE comes back as 4294967294, and the callers'
            // narrowing casts restore -2.
            value = (value << 8) | in.read();
        }
        return value;
    }

    protected static void serializeBool(boolean value, boolean tagged, ByteArrayOutputStream o)
    {
        writeFixed(value ? 1 : 0, 1, tagged, o);
    }

    protected static void serializeShort(short value, boolean tagged, ByteArrayOutputStream o)
    {
        writeFixed(value, 2, tagged, o);
    }

    protected static void serializeInt(int value, boolean tagged, ByteArrayOutputStream o)
    {
        writeFixed(value, 4, tagged, o);
    }

    protected static void serializeLong(long value, boolean tagged, ByteArrayOutputStream o)
    {
        writeFixed(value, 8, tagged, o);
    }

    protected static void serializeString(String value, boolean tagged, ByteArrayOutputStream o)
    {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Strings always carry their length, whatever the tagged flag says.
        serializeInt(bytes.length, false, o);
        o.write(bytes, 0, bytes.length);
    }

    protected static boolean deSerializeBool(ByteArrayInputStream in, boolean tagged,
            boolean check)
    throws InvalidInput
    {
        return readFixed(in, 1, tagged, check) != 0;
    }

    protected static short deSerializeShort(ByteArrayInputStream in, boolean tagged,
            boolean check)
    throws InvalidInput
    {
        return (short) readFixed(in, 2, tagged, check);
    }

    /**
     * Reads an int; untagged with check set, it is a length, and must lie within the bytes left.
     */
    protected static int deSerializeInt(ByteArrayInputStream in, boolean tagged, boolean check)
    throws InvalidInput
    {
        int value = (int) readFixed(in, 4, tagged, check);
        // A negative or oversized length is refused before any caller allocates a buffer of that
        // size.
        if (check && !tagged && (value < 0 || value > in.available())) {
            throw new InvalidInput("bad length " + value);
        }
        return value;
    }

    protected static long deSerializeLong(ByteArrayInputStream in, boolean tagged, boolean check)
    throws InvalidInput
    {
        return readFixed(in, 8, tagged, check);
    }

    protected static String deSerializeString(ByteArrayInputStream in, boolean tagged,
            boolean check)
    throws InvalidInput
    {
        // The length is always checked against the bytes left, whatever the flags say.
        int len = deSerializeInt(in, false, true);
        byte[] bytes = new byte[len];
        in.read(bytes, 0, len);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
