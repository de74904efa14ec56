package com.eltetix.ncluster.sqlmr;

/**
 * <p>
 * This class has different operators used to express column constraints in
 * OnInputPredicate and OnOutputPredicate. {@code EQ} represents equality, {@code
 * GE} greater than or equals to, {@code GT} greater than, {@code LE} 
 * less than or equals to, {@code LT} less than, {@code NE} not equals to, {@code
 * NL} represents that a column is null, {@code NNL} represents that a column is 
 * not null.
 * </p>
 * 
 */
public enum OperatorType
{
    /**
     * NL and NNL describe nullness alone; the other operators compare a column with a value.
     */
    EQ, GE, GT, LE, LT, NE, NL, NNL;
}
