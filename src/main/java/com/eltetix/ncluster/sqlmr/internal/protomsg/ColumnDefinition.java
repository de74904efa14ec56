/*
 * Wire message for one column: its name and its type, both required. Each setter stores the value
 * and marks it present, and reset blanks both values and clears both marks, so a new instance
 * cannot be serialized until both setters have been called. Serializing writes a 4-byte length
 * placeholder, then each field as a short id followed by its string, and records the placeholder
 * offset and body size in subfrags. Deserializing reads id-tagged fields until the declared size
 * is used up, skips unknown ids, and rejects input that lacks either field.
 */
package com.eltetix.ncluster.sqlmr.internal.protomsg;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ColumnDefinition
extends ProtocolMessage
{
    /**
     * Presence is tracked apart from the value because reset stores empty strings. The flags, not
     * the strings, decide whether serialization accepts the message.
     */
    private boolean columnNameExists_;
    private String columnName_;
    private boolean columnTypeExists_;
    private String columnType_;
    
    public ColumnDefinition()
    {
        reset();
    }
    
    public String columnName()
    {
        return columnName_;
    }
    
    public void columnNameIs(String columnName)
    {
        columnNameExists_ = true;
        columnName_ = columnName;
    }
    
    public String columnType()
    {
        return columnType_;
    }
    
    public void columnTypeIs(String columnType)
    {
        columnTypeExists_ = true;
        columnType_ = columnType;
    }
    
    @Override
    public void reset()
    {
        columnNameExists_ = false;
        columnName_ = "";
        columnTypeExists_ = false;
        columnType_ = "";
    }
    
    @Override
    protected void serializeMessageType(ByteArrayOutputStream o, HashMap<Integer, Integer> subfrags)
    throws InvalidInput
    {
        // Offset of the placeholder within o. When this message is nested, it sits after the
        // parent's earlier bytes, so the size below is measured from here and not from the start
        // of o.
        int lengthPosOffset = o.size();
        // placeholder for the length, filled in later via subfrags
        for (int i = 0; i < 4; ++i) {
            o.write(0);
        }
        {
            if (!columnNameExists_) throw new InvalidInput("columnName is required");
            serializeShort((short) 1, false, o);
            serializeString(columnName_, true, o);
        }
        {
            if (!columnTypeExists_) throw new InvalidInput("columnType is required");
            serializeShort((short) 2, false, o);
            serializeString(columnType_, true, o);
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
        // A declared size larger than the bytes left in the stream is rejected before any field is
        // read.
        if (in.available() < size) throw new InvalidInput();
        while (size > 0) {
            short id = deSerializeShort(in, false, false);
            size -= 2;
            // Bytes consumed are measured through available() before and after each payload, so
            // any field length works. For example, a field whose payload takes 7 bytes lowers size
            // by 2 for its id and then by 7 more.
            int availOld = in.available();
            // If an id repeats, the later value overwrites the earlier one, and hs counts that id
            // once.
            if (id == 1) {
                columnNameExists_ = true;
                hs.add((int) id);
                columnName_ = deSerializeString(in, true, true);
            } else
            if (id == 2) {
                columnTypeExists_ = true;
                hs.add((int) id);
                columnType_ = deSerializeString(in, true, true);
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
        if (size < 0) throw new InvalidInput();
        // both required fields must have been seen
        if (hs.size() < 2) throw new InvalidInput();
    }
}
