/*
 * Holds a predicate message and converts it to and from a tagged binary form. The message has
 * lists of column definitions, mapped column definitions and values, an optional operator and a
 * required simple flag. serializeMessageType writes a four-byte size slot, then each field as a
 * short id followed by its payload, with nested ColumnDefinition and ValueWrapper messages writing
 * into the same stream. It records the body size in subfrags under the slot's offset.
 * deSerializeMessageType reads that size and loops over field ids until the counted bytes are used
 * up. The presence flags say which single-valued fields were set, either by the setters or by
 * decoding.
 */
package com.eltetix.ncluster.sqlmr.internal.protomsg;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class Predicate
extends ProtocolMessage
{
    /**
     * Sent as its ordinal, so the order of the constants is part of the wire format: reordering
     * them, or inserting one before existing ones, changes what a received number decodes to.
     */
    public enum OperatorType
    {
        op_EQ, op_GE, op_GT, op_LE, op_LT, op_NE, op_NL, op_NNL
    }
    
    public enum PredicateAppType
    {
        app_onOutput, app_byFunction, app_onInput
    }
    
    private final Vector<ColumnDefinition> columns_ = new Vector<ColumnDefinition>();
    private final Vector<ColumnDefinition> mappedColumns_ = new Vector<ColumnDefinition>();
    /**
     * Each presence flag records whether its field was set; reset clears them, and serialization
     * leaves out an unset opType but rejects an unset isSimple.
     */
    private boolean opTypeExists_;
    private OperatorType opType_;
    private final Vector<ValueWrapper> values_ = new Vector<ValueWrapper>();
    private boolean isSimpleExists_;
    private boolean isSimple_;
    
    public Predicate()
    {
        reset();
    }
    
    public List<ColumnDefinition> columns()
    {
        return Collections.unmodifiableList(columns_);
    }
    
    /**
     * Returns the backing vector itself, so edits through it change what is serialized, while
     * columns() gives a read-only view of the same list.
     */
    public Vector<ColumnDefinition> columnsMutable()
    {
        return columns_;
    }
    
    public List<ColumnDefinition> mappedColumns()
    {
        return Collections.unmodifiableList(mappedColumns_);
    }
    
    public Vector<ColumnDefinition> mappedColumnsMutable()
    {
        return mappedColumns_;
    }
    
    /** Returns the operator type, or null if none is set. */
    public OperatorType opType()
    {
        return opType_;
    }
    
    /**
     * The flag is set even for a null argument, and serialization then reads the ordinal, so
     * callers must pass a non-null operator.
     */
    public void opTypeIs(OperatorType opType)
    {
        opTypeExists_ = true;
        opType_ = opType;
    }
    
    public List<ValueWrapper> values()
    {
        return Collections.unmodifiableList(values_);
    }
    
    public Vector<ValueWrapper> valuesMutable()
    {
        return values_;
    }
    
    public boolean isSimple()
    {
        return isSimple_;
    }
    
    /**
     * isSimple is the one required field: serialization throws InvalidInput until this is called,
     * even though the field already defaults to false.
     */
    public void isSimpleIs(boolean isSimple)
    {
        isSimpleExists_ = true;
        isSimple_ = isSimple;
    }
    
    @Override
    public void reset()
    {
        columns_.clear();
        mappedColumns_.clear();
        opTypeExists_ = false;
        opType_ = null;
        values_.clear();
        isSimpleExists_ = false;
        isSimple_ = false;
    }
    
    @Override
    protected void serializeMessageType(ByteArrayOutputStream o, HashMap<Integer, Integer> subfrags)
    throws InvalidInput
    {
        // The body's start offset, so the recorded size covers only bytes written after the slot;
        // a slot at offset 10 with a final stream size of 40 gives 40 - 10 - 4 = 26.
        int lengthPosOffset = o.size();
        // placeholder for the length, filled in later via subfrags
        for (int i = 0; i < 4; ++i) {
            o.write(0);
        }
        // Repeated fields are written once per element under the same id, in list order, so
        // decoding rebuilds the lists in that order.
        for (ColumnDefinition column : columns_) {
            serializeShort((short) 1, false, o);
            column.serializeMessageType(o, subfrags);
        }
        for (ColumnDefinition column : mappedColumns_) {
            serializeShort((short) 2, false, o);
            column.serializeMessageType(o, subfrags);
        }
        {
            if (opTypeExists_) {
                serializeShort((short) 3, false, o);
                serializeInt(opType_.ordinal(), true, o);
            }
        }
        for (ValueWrapper value : values_) {
            serializeShort((short) 4, false, o);
            value.serializeMessageType(o, subfrags);
        }
        {
            // Checked after the earlier fields were written, so the exception leaves those bytes
            // in o.
            if (!isSimpleExists_) throw new InvalidInput("isSimple is required");
            serializeShort((short) 5, false, o);
            serializeBool(isSimple_, true, o);
        }
        int size = o.size() - lengthPosOffset - 4; // excluding int size
        subfrags.put(lengthPosOffset, size);
    }
    
    @Override
    protected void deSerializeMessageType(ByteArrayInputStream in)
    throws InvalidInput
    {
        // Collects the ids of required fields seen; isSimple (id 5) is the only one, so a single
        // entry is enough.
        HashSet<Integer> hs = new HashSet<Integer>();
        int size = deSerializeInt(in, false, true);
        // Rejects a declared body longer than the remaining input before any field is read.
        if (in.available() < size) throw new InvalidInput();
        while (size > 0) {
            short id = deSerializeShort(in, false, false);
            size -= 2;
            // The bytes a payload used are measured from the drop in available(), which covers
            // nested messages and skipped unknown fields of any length.
            int availOld = in.available();
            if (id == 1) {
                ColumnDefinition column = new ColumnDefinition();
                column.deSerializeMessageType(in);
                columns_.add(column);
            } else
            if (id == 2) {
                ColumnDefinition column = new ColumnDefinition();
                column.deSerializeMessageType(in);
                mappedColumns_.add(column);
            } else
            if (id == 3) {
                int ordinal = deSerializeInt(in, true, true);
                // OperatorType has eight constants, so only ordinals 0 to 7 are accepted.
                if (ordinal < 0 || ordinal >= OperatorType.values().length) {
                    throw new InvalidInput("unknown operator type " + ordinal);
                }
                opTypeExists_ = true;
                opType_ = OperatorType.values()[ordinal];
            } else
            if (id == 4) {
                ValueWrapper value = new ValueWrapper();
                value.deSerializeMessageType(in);
                values_.add(value);
            } else
            if (id == 5) {
                isSimpleExists_ = true;
                hs.add((int) id);
                isSimple_ = deSerializeBool(in, true, true);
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
        // A last field that ran past the declared size leaves size below zero.
        if (size < 0) throw new InvalidInput();
        // the required field must have been seen
        if (hs.size() < 1) throw new InvalidInput();
    }
}
