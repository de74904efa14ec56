package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.SqlType;

/**
 * Gives the {@link SqlTypeFormat} of each SQL type.
 *
 * @see BasicSqlTypeFormatProvider
 */
public interface SqlTypeFormatProvider {
    /**
     * @param type a non-null SQL type
     * @return the non-null format for values of that type
     */
    SqlTypeFormat getFormat(SqlType type);
}
