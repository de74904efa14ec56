package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.SqlValueFormatException;

/**
 * Thrown by a {@link SqlTypeFormat} for a value its type cannot be formatted
 * from, or a text it cannot parse.
 */
public class SqlTypeFormatException extends SqlValueFormatException {
    /**
     * Kept fixed so that serialized instances stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public SqlTypeFormatException() {}

    public SqlTypeFormatException(String message) {
        super(message);
    }
}
