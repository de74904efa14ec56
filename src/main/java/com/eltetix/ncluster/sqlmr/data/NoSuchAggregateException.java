package com.eltetix.ncluster.sqlmr.data;

/**
 * An implementation of
 * {@link com.eltetix.ncluster.sqlmr.spi.SqlAggregateProvider} uses this
 * exception to indicate that the specified aggregate name is not recognized.
 */
public class NoSuchAggregateException
    extends IllegalArgumentException
{
    /**
     * Because this extends IllegalArgumentException, callers catching bad arguments also catch
     * unknown aggregate names.
     */
    private static final long serialVersionUID = 4242788895617610748L;

    public NoSuchAggregateException()
    {
        super();
    }

    public NoSuchAggregateException(String message)
    {
        super(message);
    }
}
