/*
 * An OutputStream that sends each write and flush to the PrintStream registered for the calling
 * thread in a concurrent map, or to the original stream when that thread has none. streamIs
 * replaces the calling thread's entry and closes the stream it replaces unless that is the
 * original. closeAll flushes and closes every registered non-original stream.
 */
package com.eltetix.ncluster.sqlmr.internal;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Output stream that routes writes to a per-thread PrintStream, falling back to the original
 * stream when the current thread has none.
 */
public class ThreadSpecificStream extends OutputStream {

    private final PrintStream orig_;

    public ThreadSpecificStream(PrintStream orig) {
        assert (orig != null);
        orig_ = orig;
        streamIs(orig);
    }

    public void streamIs(PrintStream strm) {
        // A null argument puts the original back as the stream for the calling thread.
        PrintStream strmToSet = (null == strm) ? orig_ : strm;
        PrintStream out = threadPrintStreamMap_.get(Thread.currentThread());
        threadPrintStreamMap_.put(Thread.currentThread(), strmToSet);
        // The replaced stream is closed only when it is neither the new stream nor the original,
        // so the shared original is never closed.
        if (out != null && out != strmToSet && out != orig_) {
            out.flush();
            out.close();
        }
    }
    
    public void closeAll(){
        // Entries stay in the map after their streams are closed here.
        Iterator iter = threadPrintStreamMap_.values().iterator();
        while (iter.hasNext()) {
            PrintStream out = (PrintStream) iter.next();
            try {
                if (out != orig_) {
                    out.flush();
                    out.close();
                }
            } catch(Exception e){
                System.err.println(e + " when closing " + out);
            }
        }
        orig_.flush();
    }

    @Override
    public void write(int bt) {
        // Threads with no entry fall back to the original stream.
        PrintStream out = threadPrintStreamMap_.get(Thread.currentThread());
        if (null == out) {
            orig_.write(bt);
        } else {
            out.write(bt);
        }
    }

    @Override
    public void flush() {
        PrintStream out = threadPrintStreamMap_.get(Thread.currentThread());
        if (null == out) {
            orig_.flush();
        } else {
            out.flush();
        }
    }

    @Override
    public void write(byte[] b, int off, int len) {
        PrintStream out = threadPrintStreamMap_.get(Thread.currentThread());
        if (null == out) {
            orig_.write(b, off, len);
        } else {
            out.write(b, off, len);
        }
    }

    /**
     * Field initializers run before the constructor body, so this map already exists when the
     * constructor calls streamIs.
     */
    private final ConcurrentHashMap<Thread, PrintStream> threadPrintStreamMap_ =
            new ConcurrentHashMap<Thread, PrintStream>();
}
