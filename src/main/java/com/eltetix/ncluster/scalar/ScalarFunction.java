package com.eltetix.ncluster.scalar;

import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;

/**
 * A SQL/MR function that computes one value from each input row.
 * <p>
 * A scalar function declares a public constructor taking a
 * {@link ScalarRuntimeContract}.
 */
public interface ScalarFunction {

    /**
     * Computes the value for one row.
     */
    ValueHolder computeValue(RowView row);
}
