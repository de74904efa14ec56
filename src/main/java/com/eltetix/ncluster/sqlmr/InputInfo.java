package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.DuplicateEntryException;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.List;

/**
 * <p>
 * Type holding metadata about an input to a SQL-MR function.
 * </p>
 * 
 */
public final class InputInfo
{
	/**
	 * Works on a private copy of the builder. An unset kind becomes PartitionByAny. PartitionByKey
	 * without partitioning expressions throws IllegalStateException.
	 */
	public InputInfo(Builder builder)
	{
		Validate.nonNull(builder);
		uniqueBuilder_ = builder.clone();
		if (uniqueBuilder_.getInputKind() == null)
		{
			// The default is applied to the copy only, so the caller's builder keeps a null kind.
			// If partitioning expressions exist while the kind is null, setInputKind throws here.
			uniqueBuilder_.setInputKind(InputKind.PartitionByAny);
		}
		// The opposite mismatch, a non-key kind with expressions, is already rejected by the
		// builder setters.
		if (uniqueBuilder_.getInputKind() == InputKind.PartitionByKey && !uniqueBuilder_.hasPartitionKey())
		{
			throw new IllegalStateException("Input can be " + InputKind.PartitionByKey.asText()
			        + " if and only if it has row partitioning expressions");
		}
	}

	public String getInputName()
	{
		return uniqueBuilder_.getInputName();
	}

	public InputKind getInputKind()
	{
		return uniqueBuilder_.getInputKind();
	}

	public int getColumnCount()
	{
		return getColumns().size();
	}

	public String getColumnName(int columnIndex)
	{
		// columnIndex must lie in [0, getColumnCount()).
		Validate.index(columnIndex, getColumns().size());
		return getColumns().get(columnIndex).getColumnName();
	}

	public SqlType getColumnType(int columnIndex)
	{
		Validate.index(columnIndex, getColumns().size());
		return getColumns().get(columnIndex).getColumnType();
	}

	/**
	 * Throws NoSuchColumnException instead of passing on -1. How names are matched is decided by
	 * ColumnDefinition.indexOfColumn.
	 */
	public int getColumnIndex(String columnName)
	{
		int index = ColumnDefinition.indexOfColumn(getColumns(), columnName);
		if (index == -1)
		{
			throw NoSuchColumnException.forInputColumn(this, columnName);
		}
		assert index >= 0;
		return index;
	}

	public ImmutableList<ColumnDefinition> getColumns()
	{
		return uniqueBuilder_.getColumns();
	}

	/** Convenience routine. Same as getInputKind() == PartitionByKey */
	public boolean isInputPartitioned()
	{
		return getInputKind() == InputKind.PartitionByKey;
	}

	public ImmutableList<SqlType> getRowPartitioningExpressionTypes()
	{
		return uniqueBuilder_.getRowPartitioningExpressionTypes();
	}

	/** Convenience routine. Returns true iff ordering expressions have been specified explicitly */
	public boolean isInputOrdered()
	{
		// Ordering is independent of partitioning, so an input can be ordered without being
		// partitioned.
		return !getRowOrderingExpressionTypes().isEmpty();
	}

	public ImmutableList<SqlType> getRowOrderingExpressionTypes()
	{
		return uniqueBuilder_.getRowOrderingExpressionTypes();
	}

	/**
	 * Helper method to construct and return a String that represents the contents of this object as text.
	 * 
	 * @return the string representing the contents of this object
	 */
	@Override
	public String toString()
	{
		StringBuilder strb = new StringBuilder().append("InputInfo:\n").append("\t").append("InputName: ").append(
		        getInputName()).append("\n");
		strb.append("\t").append("Columns:\n");
		List<ColumnDefinition> cols = getColumns();
		int colsSize = cols.size();
		for (int i = 0; i < colsSize; i++)
		{
			ColumnDefinition col = cols.get(i);
			strb.append("\t\t").append("ColumnName: ").append(col.getColumnName());
			strb.append(", ").append("ColumnType: ").append(col.getColumnType());
			if (i != colsSize - 1)
			{
				strb.append("\n");
			}
		}
		return strb.toString();
	}

	public static final class Builder implements Cloneable
	{
		/**
		 * Requires inputColumns to be non-null and non-empty. Default values: no input kind,
		 * empty row partitioning and row ordering expression types, inputName == "".
		 * 
		 * @param inputColumns
		 * @throws ClientVisibleException if two or more columns have the same name
		 */
		public Builder(List<ColumnDefinition> inputColumns)
		{
			Validate.nonNull(inputColumns);
			if (inputColumns.isEmpty())
			{
				throw new IllegalArgumentException(
				        "No columns specified; input to a SQL-MR function must have at least one column");
			}

			// Verify that no two columns have the same name.
			try {
			    // The returned map is discarded; the call serves only as a duplicate-name check.
			    // For example, columns a, b, a throw ClientVisibleException with " (in input
			    // columns)" appended to the message.
			    ColumnDefinition.listToMap(inputColumns);
			} catch (DuplicateEntryException e) {
			    String msg = e.getMessage();
			    msg += " (in input columns); columns must be uniquely named.";
			    throw new ClientVisibleException(msg);
			}
			
			// The kind stays null until a setter chooses it. InputInfo turns a still-null kind
			// into PartitionByAny.
			inputKind_ = null;
			columns_ = ImmutableList.elementsOf(inputColumns);
			rowPartitioningExpressionTypes_ = ImmutableList.<SqlType> of();
			rowOrderingExpressionTypes_ = ImmutableList.<SqlType> of();
			inputName_ = "";
		}

		private Builder(Builder toClone)
		{
			inputName_ = toClone.inputName_;
			inputKind_ = toClone.inputKind_;
			// Sharing the lists is fine because columns_ is final and the other lists are
			// replaced, never modified.
			columns_ = toClone.columns_;
			rowPartitioningExpressionTypes_ = toClone.rowPartitioningExpressionTypes_;
			rowOrderingExpressionTypes_ = toClone.rowOrderingExpressionTypes_;
		}

		/** @see java.lang.Object#clone() */
		@Override
		public Builder clone()
		{
			return new Builder(this);
		}

		/**
		 * @param inputKind
		 * @return this object.
		 */
		public Builder setInputKind(InputKind inputKind)
		{
			// null resets the kind to undecided. Once partitioning expressions exist, only
			// PartitionByKey is accepted, in whichever order the setters are called.
			if (inputKind != null && inputKind != InputKind.PartitionByKey && hasPartitionKey())
			{
				throw new IllegalStateException("Partition Key is set for the input. A " + inputKind.asText()
				        + " input cannot have partitioning expressions.");
			}
			inputKind_ = inputKind;
			return this;
		}

		public InputKind getInputKind()
		{
			return inputKind_;
		}

		public String getInputName()
		{
			return inputName_;
		}

		/**
		 * Required to be non-null.
		 * 
		 * @param inputName
		 * @return this object.
		 */
		public Builder setInputName(String inputName)
		{
			Validate.nonNull(inputName);
			inputName_ = inputName;
			return this;
		}

		public ImmutableList<ColumnDefinition> getColumns()
		{
			return columns_;
		}

		public ImmutableList<SqlType> getRowPartitioningExpressionTypes()
		{
			return rowPartitioningExpressionTypes_;
		}

		/**
		 * Required to be non-null
		 * 
		 * @param partitioningExpressionTypes
		 * @return this object
		 * @throws IllegalStateException if this input does not have partitioning expressions but these are sought to be
		 *             set.
		 */
		public Builder setRowPartitioningExpressionTypes(List<SqlType> partitioningExpressionTypes)
		{
			Validate.nonNull(partitioningExpressionTypes);
			ImmutableList<SqlType> newList = ImmutableList.elementsOf(partitioningExpressionTypes);
			// A null kind with [INTEGER] becomes PartitionByKey, while a null kind with [] stays
			// null. A non-key kind with a non-empty list throws. An empty list under
			// PartitionByKey is accepted here but later fails in the InputInfo constructor.
			if (inputKind_ == null)
			{
				if (!newList.isEmpty())
				{
					inputKind_ = InputKind.PartitionByKey;
				}
			}
			else
			{
				if (inputKind_ != InputKind.PartitionByKey)
				{
					if (!newList.isEmpty())
					{
						throw new IllegalStateException(inputKind_.asText()
						        + " input cannot have partitioning expressions");
					}
				}
			}
			rowPartitioningExpressionTypes_ = newList;
			return this;
		}

		public ImmutableList<SqlType> getRowOrderingExpressionTypes()
		{
			return rowOrderingExpressionTypes_;
		}

		/**
		 * Required to be non-null
		 * 
		 * @param orderingExpressionTypes
		 * @return this object
		 */
		public Builder setRowOrderingExpressionTypes(List<SqlType> orderingExpressionTypes)
		{
			Validate.nonNull(orderingExpressionTypes);
			// Ordering types are not checked against the kind or the partitioning expressions.
			rowOrderingExpressionTypes_ = ImmutableList.elementsOf(orderingExpressionTypes);
			return this;
		}

		public InputInfo toInfo()
		{
			return new InputInfo(this);
		}

		public boolean hasPartitionKey()
		{
			return !rowPartitioningExpressionTypes_.isEmpty();
		}

		private String inputName_;
		private InputKind inputKind_;

		private final ImmutableList<ColumnDefinition> columns_;
		private ImmutableList<SqlType> rowPartitioningExpressionTypes_;
		private ImmutableList<SqlType> rowOrderingExpressionTypes_;
	}

	private final Builder uniqueBuilder_;
}
