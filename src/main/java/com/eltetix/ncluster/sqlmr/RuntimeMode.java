package com.eltetix.ncluster.sqlmr;

/**
 * The phase in which a SQL/MR function instance is constructed: while the
 * query is planned, or while it is executed.
 *
 * @see RuntimeContract#newIncompleteContract(FunctionKind, java.util.List, java.util.List, String, RuntimeMode)
 */
public enum RuntimeMode {
    /**
     * A contract's runtime mode may also be null, meaning neither phase.
     */
    Planning,
    Execution
}
