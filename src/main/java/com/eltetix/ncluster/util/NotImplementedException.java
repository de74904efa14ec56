package com.eltetix.ncluster.util;

/**
 * Exception class indicating that the invoked operation is not implemented.
 */
public class NotImplementedException extends RuntimeException {
    private static final long serialVersionUID = -5484121159729269421L;

    /**
     * Unchecked, so methods may throw it without declaring it.
     */
    public NotImplementedException() {
        super();
    }

    public NotImplementedException(String message) {
        super(message);
    }
}
