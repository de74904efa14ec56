/*
 * Supplies a value of type T on demand through get().
 */
package com.eltetix.ncluster.sqlmr.util.internal;

public interface Getter<T> {
    public T get();
}
