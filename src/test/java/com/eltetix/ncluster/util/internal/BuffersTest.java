package com.eltetix.ncluster.util.internal;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class BuffersTest {

    /** Ranges before the source's position and past its limit are copied; the source is left as it was. */
    @Test
    public void copyToCopiesARangeOutsideTheSourceWindow() {
        ByteBuffer src = ByteBuffer.wrap(new byte[] { 1, 2, 3, 4, 5, 6 });
        // Position and limit are both 3, so the source window is empty and both copied ranges lie
        // outside it.
        src.position(3).limit(3);
        ByteBuffer dst = ByteBuffer.allocate(4);
        // The end index is exclusive. 0..2 copies 1,2 and 4..6 copies 5,6, each appended at the
        // destination's position.
        Buffers.copyTo(src, 0, 2, dst);
        Buffers.copyTo(src, 4, 6, dst);
        assertEquals(ByteBuffer.wrap(new byte[] { 1, 2, 5, 6 }), dst.flip());
        assertEquals(3, src.position());
        assertEquals(3, src.limit());
    }
}
