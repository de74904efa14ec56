package com.eltetix.ncluster.sqlmr;

/**
 * ByFunctionPredicate class holds a simple column constraint on the function's
 * output that the function itself will apply, as obtained from
 * {@link OnOutputPredicate#pushToFunction()}.
 */
public final class ByFunctionPredicate extends BasePredicate
{
    /**
     * The builder is used as given, with no checks. Build through toByFunctionPredicate() so that
     * checkState() runs first.
     */
    public ByFunctionPredicate(Builder builder)
    {
        super(builder);
    }

    /**
     * Helper method to construct and return a String that represents the
     * contents of this object as text.
     *
     * @return String that represents the contents of this object as text
     */
    @Override
    public String toString()
    {
        StringBuilder strb = new StringBuilder().append("ByFunctionPredicate:\n");
        strb.append(toStringHelper());
        return strb.toString();
    }

    /** A Builder for ByFunctionPredicate */
    public static final class Builder extends BasePredicate.Builder implements Cloneable
    {
        public Builder(OnOutputPredicate onOutputPredicate)
        {
            // Starts from the pushed predicate's own builder, so the function receives that
            // predicate's columns and constraints unchanged.
            super(onOutputPredicate.uniqueBuilder_);
        }

        private Builder(Builder toClone)
        {
            super(toClone);
        }

        /** @see java.lang.Object#clone() */
        @Override
        public Builder clone()
        {
            return new Builder(this);
        }

        public ByFunctionPredicate toByFunctionPredicate()
        {
            // Validation happens here rather than in the constructor.
            checkState();
            return new ByFunctionPredicate(this);
        }
    }
}
