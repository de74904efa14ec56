/*
 * Holds one session's fields, each paired with a presence flag, and turns them into and out of a
 * tagged binary body. Every setter both stores a value and sets its flag, and reset clears all
 * values to empty or zero and all flags to false. serializeMessageType writes a four-byte
 * placeholder and then each present field as a short id followed by its value, refusing to write
 * if any of ids 1 to 5 is missing. deSerializeMessageType reads a body length, then consumes
 * id-tagged fields until that length is used up, skipping ids it does not know.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class SessionToken
extends ProtocolMessage
{
    /**
     * Ids 1 to 5 (username through dbName) are required on both write and read; ids 6 to 9 are
     * optional, and only those four have their own reset methods.
     */
    private boolean usernameExists_;
    private String username_;
    private boolean authTokenExists_;
    private String authToken_;
    private boolean queenIpExists_;
    private String queenIp_;
    private boolean portExists_;
    private String port_;
    private boolean dbNameExists_;
    private String dbName_;
    private boolean dfsTokenExists_;
    private String dfsToken_;
    private boolean hiveTokenExists_;
    private String hiveToken_;
    private boolean statementIdExists_;
    private long statementId_;
    private boolean hs2TokenExists_;
    private String hs2Token_;
    
    /**
     * Because reset leaves every flag false, a new token cannot be serialized until all five
     * required setters have been called.
     */
    public SessionToken()
    {
        reset();
    }
    
    public String username()
    {
        return username_;
    }
    
    /**
     * The flag is set whatever the argument is, so usernameIs("") still satisfies the
     * required-field check.
     */
    public void usernameIs(String username)
    {
        usernameExists_ = true;
        username_ = username;
    }
    
    public String authToken()
    {
        return authToken_;
    }
    
    public void authTokenIs(String token)
    {
        authTokenExists_ = true;
        authToken_ = token;
    }
    
    public String queenIp()
    {
        return queenIp_;
    }
    
    public void queenIpIs(String ip)
    {
        queenIpExists_ = true;
        queenIp_ = ip;
    }
    
    public String port()
    {
        return port_;
    }
    
    public void portIs(String port)
    {
        portExists_ = true;
        port_ = port;
    }
    
    public String dbName()
    {
        return dbName_;
    }
    
    public void dbNameIs(String dbname)
    {
        dbNameExists_ = true;
        dbName_ = dbname;
    }
    
    public boolean dfsTokenExists()
    {
        return dfsTokenExists_;
    }
    
    /**
     * Clearing the flag is what drops id 6 from the output; the empty string only keeps the getter
     * from returning a stale token.
     */
    public void dfsTokenReset()
    {
        dfsTokenExists_ = false;
        dfsToken_ = "";
    }
    
    public String dfsToken()
    {
        return dfsToken_;
    }
    
    public void dfsTokenIs(String dfsToken)
    {
        dfsTokenExists_ = true;
        dfsToken_ = dfsToken;
    }
    
    public boolean hiveTokenExists()
    {
        return hiveTokenExists_;
    }
    
    public void hiveTokenReset()
    {
        hiveTokenExists_ = false;
        hiveToken_ = "";
    }
    
    public String hiveToken()
    {
        return hiveToken_;
    }
    
    public void hiveTokenIs(String hiveToken)
    {
        hiveTokenExists_ = true;
        hiveToken_ = hiveToken;
    }
    
    public boolean statementIdExists()
    {
        return statementIdExists_;
    }
    
    /**
     * After this call statementId() returns 0, and id 8 is left out of the serialized body.
     */
    public void statementIdReset()
    {
        statementIdExists_ = false;
        statementId_ = 0L;
    }
    
    public long statementId()
    {
        return statementId_;
    }
    
    public void statementIdIs(long statementId)
    {
        statementIdExists_ = true;
        statementId_ = statementId;
    }
    
    public boolean hs2TokenExists()
    {
        return hs2TokenExists_;
    }
    
    public void hs2TokenReset()
    {
        hs2TokenExists_ = false;
        hs2Token_ = "";
    }
    
    public String hs2Token()
    {
        return hs2Token_;
    }
    
    public void hs2TokenIs(String hs2Token)
    {
        hs2TokenExists_ = true;
        hs2Token_ = hs2Token;
    }
    
    /**
     * Deserialization sets only the fields it actually reads, so an instance reused without
     * calling this keeps the previous values and flags of any field missing from the new input.
     */
    @Override
    public void reset()
    {
        usernameExists_ = false;
        username_ = "";
        authTokenExists_ = false;
        authToken_ = "";
        queenIpExists_ = false;
        queenIp_ = "";
        portExists_ = false;
        port_ = "";
        dbNameExists_ = false;
        dbName_ = "";
        dfsTokenExists_ = false;
        dfsToken_ = "";
        hiveTokenExists_ = false;
        hiveToken_ = "";
        statementIdExists_ = false;
        statementId_ = 0L;
        hs2TokenExists_ = false;
        hs2Token_ = "";
    }
    
    @Override
    protected void serializeMessageType(ByteArrayOutputStream o, HashMap<Integer, Integer> subfrags)
    throws InvalidInput
    {
        // Records where the length placeholder starts, so the size can be measured from it and its
        // offset passed on through subfrags.
        int lengthPosOffset = o.size();
        // placeholder for the length, filled in later via subfrags
        for (int i = 0; i < 4; ++i) {
            o.write(0);
        }
        {
            // Required fields are checked in id order, so the first missing one is the one
            // reported, and bytes for earlier fields are already in o when it throws.
            if (!usernameExists_) throw new InvalidInput("username is required");
            serializeShort((short) 1, false, o);
            serializeString(username_, true, o);
        }
        {
            if (!authTokenExists_) throw new InvalidInput("authToken is required");
            serializeShort((short) 2, false, o);
            serializeString(authToken_, true, o);
        }
        {
            if (!queenIpExists_) throw new InvalidInput("queenIp is required");
            serializeShort((short) 3, false, o);
            serializeString(queenIp_, true, o);
        }
        {
            if (!portExists_) throw new InvalidInput("port is required");
            serializeShort((short) 4, false, o);
            serializeString(port_, true, o);
        }
        {
            if (!dbNameExists_) throw new InvalidInput("dbName is required");
            serializeShort((short) 5, false, o);
            serializeString(dbName_, true, o);
        }
        {
            // Each optional field is written only when its flag is set, so output can carry
            // anywhere from none to all four of ids 6 to 9.
            if (dfsTokenExists_) {
                serializeShort((short) 6, false, o);
                serializeString(dfsToken_, true, o);
            }
        }
        {
            if (hiveTokenExists_) {
                serializeShort((short) 7, false, o);
                serializeString(hiveToken_, true, o);
            }
        }
        {
            if (statementIdExists_) {
                serializeShort((short) 8, false, o);
                // Id 8 is the only field encoded as a long rather than a string.
                serializeLong(statementId_, true, o);
            }
        }
        {
            if (hs2TokenExists_) {
                serializeShort((short) 9, false, o);
                serializeString(hs2Token_, true, o);
            }
        }
        // For example, if the placeholder starts at offset 10 and the fields add 30 bytes,
        // o.size() is 44 and size is 44 - 10 - 4 = 30.
        int size = o.size() - lengthPosOffset - 4; // excluding int size
        subfrags.put(lengthPosOffset, size);
    }
    
    @Override
    protected void deSerializeMessageType(ByteArrayInputStream in)
    throws InvalidInput
    {
        // Only ids 1 to 5 are added, and a repeated id counts once, so the final check requires
        // each required id at least once.
        HashSet<Integer> hs = new HashSet<Integer>();
        int size = deSerializeInt(in, false, true);
        // Rejects a declared length larger than the bytes left in the stream before any field is
        // read.
        if (in.available() < size) throw new InvalidInput();
        while (size > 0) {
            short id = deSerializeShort(in, false, false);
            // Accounts for the two-byte id here, while the value's bytes are measured afterward
            // from the change in available().
            size -= 2;
            // Measuring consumption through available() makes the count correct for any value
            // encoding, including the skipped payload of an unknown id.
            int availOld = in.available();
            if (id == 1) {
                usernameExists_ = true;
                hs.add((int) id);
                username_ = deSerializeString(in, true, true);
            } else
            if (id == 2) {
                authTokenExists_ = true;
                hs.add((int) id);
                authToken_ = deSerializeString(in, true, true);
            } else
            if (id == 3) {
                queenIpExists_ = true;
                hs.add((int) id);
                queenIp_ = deSerializeString(in, true, true);
            } else
            if (id == 4) {
                portExists_ = true;
                hs.add((int) id);
                port_ = deSerializeString(in, true, true);
            } else
            if (id == 5) {
                dbNameExists_ = true;
                hs.add((int) id);
                dbName_ = deSerializeString(in, true, true);
            } else
            if (id == 6) {
                dfsTokenExists_ = true;
                dfsToken_ = deSerializeString(in, true, true);
            } else
            if (id == 7) {
                hiveTokenExists_ = true;
                hiveToken_ = deSerializeString(in, true, true);
            } else
            if (id == 8) {
                statementIdExists_ = true;
                statementId_ = deSerializeLong(in, true, true);
            } else
            if (id == 9) {
                hs2TokenExists_ = true;
                hs2Token_ = deSerializeString(in, true, true);
            } else {
                // unknown field: skip its length-prefixed payload
                int len = deSerializeInt(in, false, false);
                // A negative length is rejected; the four-byte length prefix plus the skipped
                // bytes are both counted in consumed below.
                if (len < 0) throw new InvalidInput();
                in.skip(len);
            }
            int availNew = in.available();
            int consumed = availOld - availNew;
            // For example, with size 20, an id followed by a value that uses 9 bytes leaves 20 - 2
            // - 9 = 9 for the remaining fields.
            size -= consumed;
        }
        // A negative remainder means the last field read ran past the declared body length.
        if (size < 0) throw new InvalidInput();
        // all five required fields must have been seen
        if (hs.size() < 5) throw new InvalidInput();
    }
}
