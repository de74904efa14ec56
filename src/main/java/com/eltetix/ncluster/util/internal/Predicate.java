package com.eltetix.ncluster.util.internal;

/** Represents a predicate, or boolean-valued function. */
public interface Predicate<T>
{
	/** Returns whether this is true for <code>value</code>. */
	public boolean satisfies (T value);
}
