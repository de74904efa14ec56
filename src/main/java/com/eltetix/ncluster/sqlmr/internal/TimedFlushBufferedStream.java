package com.eltetix.ncluster.sqlmr.internal;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered output stream that also flushes on a write once the flush interval has passed since
 * the last flush, so that a task's log output reaches its file while the task runs.
 */
public class TimedFlushBufferedStream extends BufferedOutputStream {

    private final long flushIntervalNanos_;

    private long lastFlushNanos_;

    /**
     * @param out stream to write to
     * @param flushInterval seconds between flushes
     */
    public TimedFlushBufferedStream(OutputStream out, long flushInterval) {
        super(out);
        // Seconds to nanoseconds: 60 gives 60,000,000,000.
        flushIntervalNanos_ = flushInterval * 1000000000L;
        lastFlushNanos_ = System.nanoTime();
    }

    @Override
    public synchronized void write(int b) throws IOException {
        super.write(b);
        flushIfDue();
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        flushIfDue();
    }

    @Override
    public synchronized void flush() throws IOException {
        super.flush();
        // Any flush, explicit or timed, restarts the interval.
        lastFlushNanos_ = System.nanoTime();
    }

    private void flushIfDue() throws IOException {
        // Comparing the difference of nanoTime values keeps the check correct if the counter
        // wraps. The check runs only on writes; no timer flushes idle output.
        if (System.nanoTime() - lastFlushNanos_ >= flushIntervalNanos_) {
            flush();
        }
    }
}
