package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.List;

/**
 * OnOutputPredicate class is used to express SQL constraints on columns in relation output to the client.
 * OnOutputPredicate, unlike OnInputPredicate, cannot express more than one column constraint and cannot reference
 * a column to value of another column. These predicates can be pushed up to ByFunctionPredicate if it expresses 
 * a simple column constraint, or down to an OnInputPredicate.
 *  
 */
public final class OnOutputPredicate extends BasePredicate
{
    public OnOutputPredicate(Builder builder)
    {
        super(builder);
    }

    /** 
      * Pushes the predicate down to an OnInputPredicate. One predicate instance 
      * can only be pushed down once either to input or the function. Once 
      * pushed, the column names are replaced by the columns specified as a 
      * parameter, while sharing the same set of constraints.  An exception is 
      * thrown if the number of columns input do not match the number of
      * columns in the predicate, or if the type of a mapped column does not
      * match the type of the corresponding predicate column.
      *
      * @param mappedColumns List of Columns to be used instead of original column names.
      */
    public OnInputPredicate pushToInput(List<ColumnDefinition> mappedColumns)
    {    
        // Both push methods share this flag, so each predicate can be pushed only once, to one
        // target.
        if (pushed_) 
        {
            throw new IllegalStateException(
                    "OnOutputPredicate can only be pushed once to the function or input.");
        }
        
        // mappedColumns must be non-null. Column i of mappedColumns replaces predicate column i.
        if (mappedColumns.size() != getColumns().size())
        {
            throw new IllegalStateException(
                "Number of mapped columns in the OnInputPredicate must match " +
                "number of columns in the OnOutputPredicate");
        }

        // Type check each column.
        ImmutableList<ColumnDefinition> outputColumns = getColumns();
        for (int ind = 0; ind < outputColumns.size(); ind++)
        {
            SqlType inputColType = (mappedColumns.get(ind)).getColumnType();
            SqlType outputColType = (outputColumns.get(ind)).getColumnType();

            // Types are compared by identity, so mapped column i must carry the same SqlType as
            // predicate column i.
            if (inputColType != outputColType)
            {
                throw new IllegalStateException("The type of mapped column  "        
                        + "at index " + ind + ": " + inputColType + 
                        " does not match the type of the corresponding output "     
                        + "column: " + outputColType);    
            }
        }

        OnInputPredicate.Builder builder = 
            new OnInputPredicate.Builder(this, mappedColumns);
        OnInputPredicate inputPred = builder.toOnInputPredicate();
        // The flag is set only after the new predicate is built. A push that throws leaves this
        // predicate free to be pushed again.
        pushed_ = true;
                
        return inputPred;    
    }
    
    /** 
      * Pushes the predicate as it is to ByFunctionPredicate. One predicate instance 
      * can only be pushed down once either to input or the function.
      * An exception is thrown if the predicate does not express a simple
      * column constraint.
      */
    public ByFunctionPredicate pushToFunction()
    {
        if (pushed_)
        {
            throw new IllegalStateException(
                    "OnOutputPredicate can only be pushed once to the function or input.");
        }

        // A non-simple predicate throws a client-visible error, while a repeated push throws
        // IllegalStateException.
        if (!isSimpleConstraint())
        {
            throw new ClientVisibleException(
                    "A predicate pushed to the function must be simple");
        }

        ByFunctionPredicate.Builder builder = 
            new ByFunctionPredicate.Builder(this);
        ByFunctionPredicate functionPred = builder.toByFunctionPredicate();
        pushed_ = true;

        return functionPred;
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
        StringBuilder strb = new StringBuilder().append("OnOutputPredicate:\n");
        strb.append(toStringHelper());
        return strb.toString();
    }

    /** A Builder for OnOutputPredicate */
    public static final class Builder extends BasePredicate.Builder implements Cloneable
    {
        public Builder()
        {}

        /**
         * Accepts any BasePredicate, copying its builder state into a new OnOutputPredicate
         * builder.
         */
        public Builder(BasePredicate predicate)
        {
            super(predicate.uniqueBuilder_);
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

        public OnOutputPredicate toOnOutputPredicate()
        {
            checkState();
            return new OnOutputPredicate(this);
        }

        protected Builder setId(Long id)
        {
            Validate.nonNull(id);
            // A duplicate id throws IllegalStateException before anything is recorded. An id
            // replaced on the same builder stays marked as used.
            if (usedIds_.contains(id))
                throw new IllegalStateException("Predicate id " + id +
                        " already in use");
            usedIds_.add(id);
            id_ = id;
            return this;
        }    
    }
}
