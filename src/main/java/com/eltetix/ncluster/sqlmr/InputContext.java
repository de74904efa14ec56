/*
 * Holds the input-related parts of a statement: the input name, the input columns needed, and the
 * predicates applied on the input. Values are gathered in a mutable Builder through chained
 * setters. The Builder's toInputContext, or the constructor, then takes a clone of that builder,
 * and every getter on the context reads from that clone. The setters replace whole fields rather
 * than editing the lists in place, so later calls on the caller's builder never change a context
 * that has already been made. toString renders all three parts and prints "Empty" in place of an
 * empty list.
 */
package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the clauses of a statement that are all about the inputs.
 *
 */
public final class InputContext
{
    public InputContext(Builder builder)
    {
        Validate.nonNull(builder);
        // The clone is what freezes this context: it copies the field references, and the setters
        // only reassign the original builder's fields, so they do not reach this copy.
        uniqueBuilder_ = builder.clone();
    }

    public ImmutableList<OnInputPredicate> getOnInputPredicates()
    {
        return uniqueBuilder_.getOnInputPredicates();
    }

    public ImmutableList<ColumnDefinition> getInputColumnsNeeded()
    {
        return uniqueBuilder_.getInputColumnsNeeded();
    }

    public String getInputName()
    {
        return uniqueBuilder_.getInputName();
    }

    @Override
    public String toString()
    {
        StringBuilder strb = new StringBuilder().append("InputContext:\n");

        // Input name
        strb.append("\t").append("InputName: ").append(getInputName()).append("\n");

        // inputColumnsNeeded_
        List<ColumnDefinition> inputCols = getInputColumnsNeeded();
        strb.append("\t").append("InputColumnsNeeded:\n");
        // An empty column list still prints its header followed by an "Empty" line, so the output
        // always shows all three sections.
        if (inputCols.isEmpty())
        {
            strb.append("\t                 Empty\n");
        }
        else
        {
            for (ColumnDefinition col : inputCols)
            {
                strb.append("\t\t");
                strb.append("ColumnName: ").append(col.getColumnName()).append(
                        ", ColumnType: ").append(col.getColumnType()).append(
                        "\n");
            }
        }

        // onInputPredicates_
        strb.append("OnInputPredicates:\n");
        List<OnInputPredicate> preds = getOnInputPredicates();
        if (preds.isEmpty())
        {
            strb.append("\t                Empty");
        }
        else
        {
            int predSize = preds.size();
            // A newline is written only between predicates, so two predicates render as "p0\np1"
            // with no trailing newline.
            for (int i = 0; i < predSize; i++)
            {
                strb.append(preds.get(i));
                if (i < predSize - 1)
                    strb.append("\n");
            }
        }

        return strb.toString();
    }

    public static final class Builder implements Cloneable
    {
        public Builder()
        {
            // Defaults are empty lists and an empty name, so a context built from a fresh builder
            // returns empty values from its getters, never null.
            List<OnInputPredicate> emptyListPredicates = new ArrayList<OnInputPredicate>();
            onInputPredicates_ = ImmutableList
                    .elementsOf(emptyListPredicates);

            List<ColumnDefinition> emptyListColumnDefinition = new ArrayList<ColumnDefinition>();
            inputColumnsNeeded_ = ImmutableList
                    .elementsOf(emptyListColumnDefinition);

            inputColumnsProvided_ = false;

            inputName_ = "";
        }

        /**
         * Only references are copied; the clone and the original share the same list instances
         * until either one's setter replaces them.
         */
        private Builder(Builder toClone)
        {
            Validate.nonNull(toClone);

            onInputPredicates_ = toClone.onInputPredicates_;
            inputColumnsNeeded_ = toClone.inputColumnsNeeded_;
            inputName_ = toClone.inputName_;
        }

        @Override
        public Builder clone()
        {
            return new Builder(this);
        }

        public InputContext toInputContext()
        {
            return new InputContext(this);
        }

        public ImmutableList<OnInputPredicate> getOnInputPredicates()
        {
            return onInputPredicates_;
        }

        public ImmutableList<ColumnDefinition> getInputColumnsNeeded()
        {
            return inputColumnsNeeded_;
        }

        public String getInputName()
        {
            return inputName_;
        }

        public Builder setOnInputPredicates(
                List<OnInputPredicate> onInputPredicates)
        {
            Validate.nonNull(onInputPredicates);
            // Null is rejected before the field is touched, so a failed call leaves the previous
            // predicates in place; the builder is returned so that setters can be chained.
            onInputPredicates_ = ImmutableList.elementsOf(onInputPredicates);
            return this;
        }

        public Builder setInputColumnsNeeded(
                List<ColumnDefinition> inputColumnsNeeded)
        {
            Validate.nonNull(inputColumnsNeeded);
            inputColumnsNeeded_ = ImmutableList.elementsOf(inputColumnsNeeded);
            // This records that the columns were set explicitly, even when the list passed in is
            // empty.
            inputColumnsProvided_ = true;
            return this;
        }

        public Builder setInputName(String inputName)
        {
            // Null is rejected, but any non-null string is accepted and replaces the default name.
            Validate.nonNull(inputName);

            inputName_ = inputName;
            return this;
        }

        private ImmutableList<OnInputPredicate> onInputPredicates_;
        private ImmutableList<ColumnDefinition> inputColumnsNeeded_;
        private boolean inputColumnsProvided_;
        String inputName_;
    }

    private final Builder uniqueBuilder_;
}
