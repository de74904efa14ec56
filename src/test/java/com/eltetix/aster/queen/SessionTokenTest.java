/*
 * Checks SessionToken serialization: a token with five fields, a statement id and a non-ASCII text
 * survives serialize and deserialize, and serializing a token with only a username throws
 * InvalidInput.
 */
package com.eltetix.aster.queen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eltetix.aster.net.ProtocolMessage.InvalidInput;
import org.junit.Test;

public class SessionTokenTest {

    private static SessionToken requiredOnly() {
        SessionToken t = new SessionToken();
        t.usernameIs("alice");
        t.authTokenIs("tok");
        t.queenIpIs("10.0.0.1");
        t.portIs("2406");
        t.dbNameIs("beehive");
        return t;
    }

    @Test
    public void roundTripKeepsRequiredAndOptionalFields() throws Exception {
        SessionToken t = requiredOnly();
        t.statementIdIs(1234567890123L);
        // The accented character checks that text survives the round trip beyond ASCII.
        t.hs2TokenIs("h\u00e9");

        SessionToken back = new SessionToken();
        // This is set before deserializing, so the later assertFalse shows that deserialize keeps
        // no field the serialized token lacked.
        back.hiveTokenIs("stale");
        back.deserialize(t.serialize());

        assertEquals("alice", back.username());
        assertEquals("beehive", back.dbName());
        assertEquals(1234567890123L, back.statementId());
        assertEquals("h\u00e9", back.hs2Token());
        assertFalse(back.hiveTokenExists());
        assertFalse(back.dfsTokenExists());
        assertTrue(back.statementIdExists());
    }

    @Test(expected = InvalidInput.class)
    public void missingRequiredFieldIsRefused() throws Exception {
        SessionToken t = new SessionToken();
        t.usernameIs("alice");
        t.serialize();
    }
}
