package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.spi.TaskInfoProvider;
import com.eltetix.ncluster.util.Validate;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Information about the task in which a SQL/MR function instance runs: its
 * index among the tasks of the function, the task count, and the ids of the
 * session, statement and function instance.
 */
public final class TaskInfo
{
    /**
     * Only static access; instances cannot be created.
     */
    private TaskInfo()
    {
    }

    /**
     * Gets the 0-based index of this task among the tasks running the function.
     */
    public static int getTaskIndex()
    {
        return getProvider().getTaskIndex();
    }

    /**
     * Gets the number of tasks running the function.
     */
    public static int getTaskCount()
    {
        return getProvider().getTaskCount();
    }

    public static long getSessionId()
    {
        return getProvider().getSessionId();
    }

    public static long getStatementId()
    {
        return getProvider().getStatementId();
    }

    public static long getFunctionInstanceId()
    {
        return getProvider().getFunctionInstanceId();
    }

    /**
     * Returns whether the task index and count may be read.
     */
    public static boolean isTaskInfoAvailable()
    {
        return getProvider().isTaskInfoAvailable();
    }

    public static void setTaskInfoAvailable(boolean value)
    {
        getProvider().setTaskInfoAvailable(value);
    }

    /**
     * Sets the implementation of the {@link TaskInfoProvider}. The reference is
     * only set once.
     *
     * @param provider
     *        a non-null service provider
     * @throws IllegalStateException
     *         if a provider has already been set
     */
    public static void setProvider(TaskInfoProvider provider)
    {
        Validate.nonNull(provider);
        // compareAndSet lets only the first call win, even across threads. A second call throws,
        // even with the same provider.
        if (!staticProvider_.compareAndSet(null, provider))
        {
            throw new IllegalStateException("TaskInfoProvider has already been set");
        }
    }

    private static TaskInfoProvider getProvider()
    {
        // Every accessor goes through here, so any call before setProvider throws
        // IllegalStateException.
        TaskInfoProvider provider = staticProvider_.get();
        if (provider == null)
        {
            throw new IllegalStateException("TaskInfoProvider has not been set");
        }
        return provider;
    }

    /**
     * Starts null and, once set, is never replaced or cleared.
     */
    private static AtomicReference<TaskInfoProvider> staticProvider_ =
        new AtomicReference<TaskInfoProvider>();
}
