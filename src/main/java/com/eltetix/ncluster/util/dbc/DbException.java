package com.eltetix.ncluster.util.dbc;

/**
 * Base exception class for the database classes.
 */
public class DbException extends RuntimeException {
    /**
     * Fixed id for Java serialization of this unchecked exception.
     */
    private static final long serialVersionUID = 1L;
}
