/*
 * Wire message with no known fields. Serializing writes only the 4-byte length placeholder and
 * registers a body size of 0. Deserializing skips whatever body the sender declared.
 */
package com.eltetix.ncluster.sqlmr.internal.protomsg;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class DistributionInfo
extends ProtocolMessage
{
    public enum PlanDistributionType
    {
        distr_DISTRIBUTED, distr_REPLICATED, distr_ANY, distr_ONENODE
    }
    
    public DistributionInfo()
    {
        reset();
    }
    
    @Override
    public void reset()
    {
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
        // Always 0 here, because nothing is written after the placeholder.
        int size = o.size() - lengthPosOffset - 4; // excluding int size
        subfrags.put(lengthPosOffset, size);
    }
    
    @Override
    protected void deSerializeMessageType(ByteArrayInputStream in)
    throws InvalidInput
    {
        // The declared body is skipped unread, so a sender that includes fields still leaves the
        // stream at the end of this message.
        int size = deSerializeInt(in, false, true);
        // no known fields: skip them all
        in.skip(size);
    }
}
