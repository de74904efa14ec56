package com.eltetix.ncluster.util.dbc;

import java.util.Comparator;

/**
 * Comparator interface for Db key type.
 */
public interface DbComparator<K> extends Comparator<K> {
    /**
     * Compare k1 with k2.
     * 
     * @param k1
     *            key 1
     * @param k2
     *            key 2
     * @return negative, 0, or positive if k1 is less than, equal, or larger
     *         than k2
     */
    @Override
    int compare(K k1, K k2);

    /**
     * Gets the name of this comparator. This call should be quick and it only
     * acts as getter. Naming may facilitate loading comparators dynamically for
     * persistent databases.
     */
    String name();
}
