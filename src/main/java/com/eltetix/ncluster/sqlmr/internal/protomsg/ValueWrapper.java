/*
 * Holds a value string with its type string and converts the pair to and from the same tagged
 * layout used by Predicate: a four-byte size slot, then field 1 (value) and field 2 (typeString),
 * each a short id followed by a string. Both fields are required: serialization throws
 * InvalidInput if either setter was not called, and deserialization checks that both ids were
 * read. The strings default to empty, but that default does not count as set.
 */
package com.eltetix.ncluster.sqlmr.internal.protomsg;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ValueWrapper
extends ProtocolMessage
{
    /**
     * Presence flags for the two required fields; only the setters and decoding turn them on.
     */
    private boolean valueExists_;
    private String value_;
    private boolean typeStringExists_;
    private String typeString_;
    
    public ValueWrapper()
    {
        reset();
    }
    
    public String value()
    {
        return value_;
    }
    
    public void valueIs(String value)
    {
        valueExists_ = true;
        value_ = value;
    }
    
    public String typeString()
    {
        return typeString_;
    }
    
    public void typeStringIs(String typeString)
    {
        typeStringExists_ = true;
        typeString_ = typeString;
    }
    
    @Override
    public void reset()
    {
        valueExists_ = false;
        value_ = "";
        typeStringExists_ = false;
        typeString_ = "";
    }
    
    @Override
    protected void serializeMessageType(ByteArrayOutputStream o, HashMap<Integer, Integer> subfrags)
    throws InvalidInput
    {
        // The recorded size excludes the four-byte slot, so a reader that has taken those four
        // bytes knows exactly how many follow.
        int lengthPosOffset = o.size();
        // placeholder for the length, filled in later via subfrags
        for (int i = 0; i < 4; ++i) {
            o.write(0);
        }
        {
            // The value is always written before typeString, though the reader accepts the two ids
            // in either order.
            if (!valueExists_) throw new InvalidInput("value is required");
            serializeShort((short) 1, false, o);
            serializeString(value_, true, o);
        }
        {
            if (!typeStringExists_) throw new InvalidInput("typeString is required");
            serializeShort((short) 2, false, o);
            serializeString(typeString_, true, o);
        }
        int size = o.size() - lengthPosOffset - 4; // excluding int size
        subfrags.put(lengthPosOffset, size);
    }
    
    @Override
    protected void deSerializeMessageType(ByteArrayInputStream in)
    throws InvalidInput
    {
        HashSet<Integer> hs = new HashSet<Integer>();
        int size = deSerializeInt(in, false, true);
        // Guards against a declared size longer than the input that remains.
        if (in.available() < size) throw new InvalidInput();
        while (size > 0) {
            short id = deSerializeShort(in, false, false);
            size -= 2;
            // Consumed bytes come from the change in available(), so strings and skipped fields of
            // any length are counted.
            int availOld = in.available();
            if (id == 1) {
                valueExists_ = true;
                // A repeated id adds the same entry again and the later string wins, so a message
                // that sends the value twice but no typeString still fails the final count.
                hs.add((int) id);
                value_ = deSerializeString(in, true, true);
            } else
            if (id == 2) {
                typeStringExists_ = true;
                hs.add((int) id);
                typeString_ = deSerializeString(in, true, true);
            } else {
                // unknown field: skip its length-prefixed payload
                int len = deSerializeInt(in, false, false);
                if (len < 0) throw new InvalidInput();
                in.skip(len);
            }
            int availNew = in.available();
            int consumed = availOld - availNew;
            size -= consumed;
        }
        // A field that ran past the declared size leaves size below zero.
        if (size < 0) throw new InvalidInput();
        // both required fields must have been seen
        if (hs.size() < 2) throw new InvalidInput();
    }
}
