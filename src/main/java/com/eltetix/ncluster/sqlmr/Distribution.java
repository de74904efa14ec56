package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class represents how the rows of an input or output are spread over
 * the nodes: a {@link DistributionType} and, for
 * {@link DistributionType#distributed}, the distribution key columns.
 * </p>
 */
public final class Distribution
{
    public Distribution(Builder builder)
    {
        Validate.nonNull(builder);
        // Keeps a private copy, so later setter calls on the caller's builder do not change this
        // Distribution.
        uniqueBuilder_ = builder.clone();
    }

    public DistributionType getDistributionType()
    {
        return uniqueBuilder_.getDistributionType();
    }

    public ImmutableList<ColumnDefinition> getDistributionKeyColumns()
    {
        return uniqueBuilder_.getDistributionKeyColumns();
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
        StringBuilder strb = new StringBuilder().append("Distribution:\n")
                .append("\tDistributionType: ").append(getDistributionType()).append("\n")
                .append("\tDistributionKeyColumns:\n");
        List<ColumnDefinition> cols = getDistributionKeyColumns();
        if (cols.isEmpty())
        {
            strb.append("\t    Empty");
        }
        else
        {
            int numCols = cols.size();
            // Each key column goes on its own line, with no newline after the last one.
            for (int i = 0; i < numCols; i++)
            {
                strb.append("\t\t").append(cols.get(i));
                if (i != numCols - 1)
                    strb.append("\n");
            }
        }
        return strb.toString();
    }

    public static final class Builder implements Cloneable
    {
        /** Creates a builder for a distribution of type {@link DistributionType#any} without keys */
        public Builder()
        {
            distributionType_ = DistributionType.any;
            // The defaults are type any with an empty key list, so getDistributionKeyColumns()
            // never returns null.
            keyColumns_ = ImmutableList.elementsOf(new ArrayList<ColumnDefinition>());
        }

        private Builder(Builder toClone)
        {
            Validate.nonNull(toClone);
            distributionType_ = toClone.distributionType_;
            // The key list can be shared because the setters replace it and never modify it.
            keyColumns_ = toClone.keyColumns_;
        }

        /** @see java.lang.Object#clone() */
        @Override
        public Builder clone()
        {
            return new Builder(this);
        }

        public Distribution toDistribution()
        {
            return new Distribution(this);
        }

        public Builder setDistributionType(DistributionType distributionType)
        {
            Validate.nonNull(distributionType);
            // The type and the key columns are set independently; nothing here ties key columns to
            // the distributed type.
            distributionType_ = distributionType;
            return this;
        }

        public DistributionType getDistributionType()
        {
            return distributionType_;
        }

        public Builder setDistributionKeyColumns(List<ColumnDefinition> keyColumns)
        {
            Validate.nonNull(keyColumns);
            // The caller's list is turned into an ImmutableList here, so a builder holds no
            // mutable list.
            keyColumns_ = ImmutableList.elementsOf(keyColumns);
            return this;
        }

        public ImmutableList<ColumnDefinition> getDistributionKeyColumns()
        {
            return keyColumns_;
        }

        private DistributionType distributionType_;
        private ImmutableList<ColumnDefinition> keyColumns_;
    }

    private final Builder uniqueBuilder_;
}
