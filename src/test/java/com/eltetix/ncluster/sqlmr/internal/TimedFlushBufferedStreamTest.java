/*
 * Checks when TimedFlushBufferedStream passes bytes on: with an interval of 0, a single write
 * reaches the target at once, while with 60 the byte stays buffered until close.
 */
package com.eltetix.ncluster.sqlmr.internal;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class TimedFlushBufferedStreamTest {

    @Test
    public void flushesOnWriteOnlyOnceTheIntervalHasPassed() throws Exception {
        ByteArrayOutputStream due = new ByteArrayOutputStream();
        new TimedFlushBufferedStream(due, 0).write('a');
        assertEquals("a", due.toString());

        ByteArrayOutputStream notDue = new ByteArrayOutputStream();
        TimedFlushBufferedStream stream = new TimedFlushBufferedStream(notDue, 60);
        stream.write('b');
        // The interval of 60 has not passed right after construction, so nothing has reached the
        // target yet.
        assertEquals("", notDue.toString());
        stream.close();
        assertEquals("b", notDue.toString());
    }
}
