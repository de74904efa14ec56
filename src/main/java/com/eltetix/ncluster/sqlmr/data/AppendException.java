package com.eltetix.ncluster.sqlmr.data;

import java.io.IOException;

/**
 * Thrown when writing a value to an {@link Appendable} or
 * {@link com.eltetix.ncluster.util.ByteAppendable} fails; wraps the
 * {@link IOException} thrown by the destination.
 */
public class AppendException
    extends RuntimeException
{
    /**
     * Unchecked, so append paths can surface an IOException without declaring it. The original
     * exception stays available as the cause.
     */
    public AppendException(IOException cause)
    {
        super(cause);
    }

    private static final long serialVersionUID = 1L;
}
