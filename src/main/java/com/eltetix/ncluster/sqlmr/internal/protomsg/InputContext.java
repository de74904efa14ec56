/*
 * Wire message describing one input: a required name, the columns needed from it and the
 * predicates on it, where both lists may hold zero or more entries. Each list entry is written as
 * its own tag, 2 or 3, followed by the nested message's body. That body carries its own length
 * placeholder registered in the same subfrags map, so nested sizes are filled in together with the
 * outer one. Reading dispatches tags 2 and 3 to fresh ColumnDefinition or Predicate instances,
 * which consume their own size-prefixed bodies.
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

public class InputContext
extends ProtocolMessage
{
    private boolean inputNameExists_;
    private String inputName_;
    private final Vector<ColumnDefinition> inputColumnsNeeded_ = new Vector<ColumnDefinition>();
    private final Vector<Predicate> onInputPredicates_ = new Vector<Predicate>();
    
    public InputContext()
    {
        reset();
    }
    
    public String inputName()
    {
        return inputName_;
    }
    
    public void inputNameIs(String inputName)
    {
        inputNameExists_ = true;
        inputName_ = inputName;
    }
    
    public List<ColumnDefinition> inputColumnsNeeded()
    {
        return Collections.unmodifiableList(inputColumnsNeeded_);
    }
    
    /**
     * Returns the live field rather than a copy: entries added here go into the next serialization
     * and are removed by reset.
     */
    public Vector<ColumnDefinition> inputColumnsNeededMutable()
    {
        return inputColumnsNeeded_;
    }
    
    public List<Predicate> onInputPredicates()
    {
        return Collections.unmodifiableList(onInputPredicates_);
    }
    
    public Vector<Predicate> onInputPredicatesMutable()
    {
        return onInputPredicates_;
    }
    
    @Override
    public void reset()
    {
        inputNameExists_ = false;
        inputName_ = "";
        inputColumnsNeeded_.clear();
        onInputPredicates_.clear();
    }
    
    @Override
    protected void serializeMessageType(ByteArrayOutputStream o, HashMap<Integer, Integer> subfrags)
    throws InvalidInput
    {
        int lengthPosOffset = o.size();
        // placeholder for the length, filled in later via subfrags
        for (int i = 0; i < 4; ++i) {
            o.write(0);
        }
        {
            if (!inputNameExists_) throw new InvalidInput("inputName is required");
            serializeShort((short) 1, false, o);
            serializeString(inputName_, true, o);
        }
        // Entries keep their list order on the wire, and reading appends them in the order read,
        // so the order survives a round trip.
        for (ColumnDefinition column : inputColumnsNeeded_) {
            serializeShort((short) 2, false, o);
            column.serializeMessageType(o, subfrags);
        }
        for (Predicate predicate : onInputPredicates_) {
            serializeShort((short) 3, false, o);
            predicate.serializeMessageType(o, subfrags);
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
        // A declared size larger than the bytes left is rejected before any nested message is
        // read.
        if (in.available() < size) throw new InvalidInput();
        while (size > 0) {
            short id = deSerializeShort(in, false, false);
            size -= 2;
            // The consumed count below covers a nested message's own size prefix as well as its
            // fields, so size falls by the whole nested message.
            int availOld = in.available();
            if (id == 1) {
                inputNameExists_ = true;
                hs.add((int) id);
                inputName_ = deSerializeString(in, true, true);
            } else
            if (id == 2) {
                // Read entries are appended to the list without clearing it. Entries already
                // present stay in the list unless reset was called beforehand.
                ColumnDefinition column = new ColumnDefinition();
                column.deSerializeMessageType(in);
                inputColumnsNeeded_.add(column);
            } else
            if (id == 3) {
                Predicate predicate = new Predicate();
                predicate.deSerializeMessageType(in);
                onInputPredicates_.add(predicate);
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
        // A nested message that runs past the declared body drives size below zero and is rejected
        // here.
        if (size < 0) throw new InvalidInput();
        // the required field must have been seen
        if (hs.size() < 1) throw new InvalidInput();
    }
}
