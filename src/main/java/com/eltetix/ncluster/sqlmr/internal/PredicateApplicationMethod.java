package com.eltetix.ncluster.sqlmr.internal;

/**
 * Ways a predicate constraint can be applied.
 * Exists only for protobuf planning helper.
 */
public enum PredicateApplicationMethod
{
    /**
     * Declaration order fixes ordinal(): onOutput 0, byFunction 1, onInput 2.
     */
    onOutput,
    byFunction,
    onInput
};
