package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.util.Validate;

import java.io.PrintStream;

/**
 * Logs one timed event of the SQL-MR runner, such as the construction of a
 * function instance: {@link #start()} notes the start time, and
 * {@link #finish(boolean)} prints one line with the outcome and the elapsed
 * time to the given stream.
 */
public final class SqlmrRunnerEventLogger {

    /**
     * Returns a logger for the construction of an instance of the given class.
     *
     * @param className the qualified name of the function class
     * @param out where the line is printed
     */
    public static SqlmrRunnerEventLogger newConstructionLogger(String className, PrintStream out) {
        Validate.nonNull(className);
        // The event reads "construction of <className>" in the printed line.
        return new SqlmrRunnerEventLogger("construction of " + className, out);
    }

    private SqlmrRunnerEventLogger(String event, PrintStream out) {
        Validate.nonNull(out);
        event_ = event;
        out_ = out;
    }

    /** Notes the start of the event. */
    public void start() {
        // nanoTime is used because only the difference matters.
        startNanos_ = System.nanoTime();
    }

    /**
     * Prints the outcome of the event and the time since {@link #start()}.
     *
     * @param success whether the event succeeded
     */
    public void finish(boolean success) {
        // Integer division truncates, so 1,999,999 ns prints as 1 ms.
        long elapsedMillis = (System.nanoTime() - startNanos_) / 1000000L;
        out_.println("SQL-MR runner: " + event_ + (success ? " succeeded" : " failed")
                + " in " + elapsedMillis + " ms");
    }

    private final String event_;
    private final PrintStream out_;
    private long startNanos_;
}
