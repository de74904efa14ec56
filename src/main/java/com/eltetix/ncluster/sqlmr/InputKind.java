package com.eltetix.ncluster.sqlmr;

/**
 * Says how an input is partitioned or whether it is a dimension input; asText gives the matching
 * clause text.
 */
public enum InputKind
{
    /**
     * The {@code INPUT} clause has {@code PARTITION BY ANY} clause, potentially with row ordering expressions.
     * 
     * <p>
     * For definitions of row partitioning and row ordering, see:
     * <ul>
     * <li> {@link InputInfo#getRowPartitioningExpressionTypes()}</li>
     * <li> {@link InputInfo#getRowOrderingExpressionTypes()}</li>
     * </ul>
     * </p>
     */
    PartitionByAny,
    /**
     * The {@code INPUT} clause has {@code PARTITION BY <key>} clause, potentially with row ordering expressions.
     * 
     * <p>
     * For definitions of row partitioning and row ordering, see:
     * <ul>
     * <li> {@link InputInfo#getRowPartitioningExpressionTypes()}</li>
     * <li> {@link InputInfo#getRowOrderingExpressionTypes()}</li>
     * </ul>
     * </p>
     */
	PartitionByKey,
    /**
     * The {@code DIMENSION} annotation applies to the input.
     */
    Dimension;

	/**
	 * Helper method to return the String equivalent of this enumeration.
	 * 
	 * @return text corresponding to this enumeration.
	 */
	public String asText()
	{
		// Every constant needs a case here; a constant added without one falls through to the
		// Error below.
		switch (this)
		{
			case Dimension:
				return "DIMENSION";
			case PartitionByAny:
				return "PARTITION BY ANY";
			case PartitionByKey:
				return "PARTITION BY <key>";
		}
		// Unreachable while all constants are handled. An Error is not caught by catch
		// (Exception).
		throw new Error(); // shouldn't get here.
	}
}
