package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Strings;
import com.eltetix.ncluster.util.Validate;

/**
 * Thrown when argument clauses were specified but the function did not use
 * them, for example when a RuntimeContract is completed while some of its
 * argument clauses are unused.
 * <p>
 * Conversely, a missing required clause is reported with
 * NoSuchArgumentClauseException.
 *
 * @see NoSuchArgumentClauseException
 */
public final class UnusedArgumentClauseException extends IllegalUsageException {
    private static final long serialVersionUID = -6606819360367777032L;

    private final ImmutableList<String> unusedClauseNames_;

    private UnusedArgumentClauseException(ImmutableList<String> unusedClauseNames) {
        Validate.nonNull(unusedClauseNames);
        // At least one name is required, so forClauses() with no arguments or an empty Iterable
        // fails here, and the message always lists some clause.
        Validate.atLeast(unusedClauseNames.size(), 1L);

        unusedClauseNames_ = unusedClauseNames;
    }

    // Construct an exception instance from the names of all unused argument
    // clauses.
    public static UnusedArgumentClauseException forClauses(String... unusedClauseNames) {
        return new UnusedArgumentClauseException(ImmutableList.of(unusedClauseNames));
    }

    // Construct an exception instance from a collection of the names of all
    // unused argument clauses.
    public static UnusedArgumentClauseException forClauses(Iterable<String> unusedClauseNames) {
        return new UnusedArgumentClauseException(ImmutableList.elementsOf(unusedClauseNames));
    }

    public ImmutableList<String> getUnusedClauseNames() {
        return unusedClauseNames_;
    }

    @Override
    public String getMessage() {
        // The names are joined with ", ", so forClauses("a", "b") gives "Unexpected argument
        // clause(s): a, b".
        return "Unexpected argument clause(s): " + Strings.join(", ", unusedClauseNames_);
    }
}
