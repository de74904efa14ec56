package com.eltetix.ncluster.sqlmr;

/**
 * Marks a SQL/MR function that takes part in collaborative planning, that is,
 * one whose planning information is exchanged through a
 * {@link PlanningContract}. It is implemented together with one of the
 * function interfaces (such as {@link RowFunction} or
 * {@link PartitionFunction}), never alone.
 */
public interface CollaborativePlanning {
}
