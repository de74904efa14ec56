/*
 * Provides a BasicValueViewComparator for any requested SQL type; installTestProvider registers a
 * new instance through TestProviders.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueView;
import com.eltetix.ncluster.sqlmr.spi.ValueViewComparatorProvider;

import java.util.Comparator;

public class BasicValueViewComparatorProvider implements ValueViewComparatorProvider {
    public static void installTestProvider() {
        TestProviders.setValueViewComparatorProvider(new BasicValueViewComparatorProvider());
    }

    public Comparator<ValueView> getComparator(SqlType sqlType) {
        // Each call returns a new comparator, which picks and keeps its own inner comparator.
        return new BasicValueViewComparator(sqlType);
    }

}
