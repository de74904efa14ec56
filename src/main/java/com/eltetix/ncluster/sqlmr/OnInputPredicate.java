package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.List;

/**
 * OnInputPredicate class is used to express SQL constraints on the columns in the input relation on which the SQL-MR
 * function is applied. These constraints can be used by:
 * <ul>
 * <li> the query planner to optimize the query</li>
 * <li> SQL-MR framework to enforce the constraints</li>
 * </ul>
 * OnInputPredicate, unlike OnOutputPredicate, can express constraints on more than one column and can reference a column
 * to the value of another column if the types of those columns are compatible. We push predicates to input either by
 * explicitly specifying them in one of the functions {@code EXPECTS} or by rephrasing and pushing the predicates
 * applied on an output column to the input columns.
 * 
 */
public final class OnInputPredicate extends BasePredicate
{     
    /**
     * Hands the builder to BasePredicate. getMappedColumns reads it back through uniqueBuilder_.
     */
    public OnInputPredicate(Builder builder)
    {
        super(builder);
    }

    public ImmutableList<ColumnDefinition> getMappedColumns()
    {
        // The cast holds because the constructor only accepts an OnInputPredicate.Builder.
        return ((Builder)uniqueBuilder_).getMappedColumns();
    }

    /**
     * Helper method to construct and return a String that represents the contents of this object as text.
     * 
     * @return String that represents the contents of this object as text
     */
    @Override
    public String toString()
    {
        StringBuilder strb = new StringBuilder().append("OnInputPredicate:\n");
        // Base predicate fields come first, then the mapped columns.
        strb.append(toStringHelper());

        // uniqueBuilder_.mappedColumns_
        strb.append("\n\t").append("MappedColumns:\n");
        List<ColumnDefinition> mcols = getMappedColumns();
        if (mcols.isEmpty())
        {
            strb.append("\t            Empty");
        }
        else
        {
            int mcolsSize = mcols.size();
            for (int i = 0; i < mcolsSize; i++)
            {
                ColumnDefinition col = mcols.get(i);
                strb.append("\t\t").append("ColumnName: ").append(col
                        .getColumnName());
                strb.append(", ").append("ColumnType: ").append(col
                        .getColumnType());
                // A newline goes only between columns, so the text has no trailing newline.
                if (i < mcolsSize - 1)
                    strb.append("\n");
            }
        }

        return strb.toString();
    }

    /** A Builder for an OnInputPredicate  */
    public static final class Builder extends BasePredicate.Builder implements Cloneable
    {    
        /**
         * Unlike the OnOutputPredicate form, there is no non-empty check on the list here.
         */
        public Builder(List<ColumnDefinition> mappedColumns)
        {
            mappedColumns_ = ImmutableList.elementsOf(mappedColumns);
        }     
        
        /**
         * Takes over the output predicate's constraint through its builder and maps it onto the
         * given input columns. The list must be non-null and non-empty.
         */
        public Builder(OnOutputPredicate onOutputPredicate,
                List<ColumnDefinition> mappedColumns)
        {
            super(onOutputPredicate.uniqueBuilder_);       
            Validate.nonNullNorEmpty(mappedColumns);
            mappedColumns_ = ImmutableList.elementsOf(mappedColumns);
        }

        /**
         * Shares the mappedColumns_ reference with the source builder.
         */
        private Builder(Builder toClone)
        {
            super(toClone);
            mappedColumns_ = toClone.mappedColumns_;                
        }
        
        /** @see java.lang.Object#clone() */
        @Override
        public Builder clone()
        {
            return new Builder(this);
        }
        
        public OnInputPredicate toOnInputPredicate()
        {
            // Base-class state is checked first, then mapped columns must be non-null.
            checkState();
            Validate.nonNull(mappedColumns_);        
            return new OnInputPredicate(this);
        }    
    
        public ImmutableList<ColumnDefinition> getMappedColumns()
        {
            return mappedColumns_;
        }
       
        @Override
        public OperatorType getOperatorType()
        {
            // An operator exists only for a simple constraint; a complex one throws instead of
            // returning.
            if (!isSimpleConstraint())
                throw new ClientVisibleException("OperatorType does not exist " +
                    "with a complex column constraint");        
            return opType_;
        }
       
        @Override
        public ImmutableList<ValueHolder> getValues()
        {
            // Values exist only for a simple constraint; a complex one throws instead of
            // returning.
            if (!isSimpleConstraint())
                throw new ClientVisibleException("Values do not exist with a " +
                    "complex column constraint");            
            return values_;
        }    
    
        private ImmutableList<ColumnDefinition> mappedColumns_;       
    }
    
}
