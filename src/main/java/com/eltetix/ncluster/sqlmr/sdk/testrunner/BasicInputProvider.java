package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.RowHolder;
import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.sqlmr.internal.InputProvider;
import com.eltetix.ncluster.sqlmr.util.internal.AbstractRowView;
import com.eltetix.ncluster.util.ByteAppendable;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A simple {@link InputProvider} implementation.
 */
public final class BasicInputProvider implements InputProvider
{
	/**
	 * BeforeStartOfPartition means a partition is chosen but no row has been read yet.
	 * OnRowInPartition means rowIndex_ is on a readable row. AtPartitionEnd means rowIndex_ sits
	 * on the first row of the next partition, or on 0 before the first advance. AtUnderlyingEnd
	 * means no rows remain.
	 */
	private enum State
	{
		BeforeStartOfPartition,
		OnRowInPartition,
		AtPartitionEnd,
		AtUnderlyingEnd,
	}
	
	/**
	 * Constructs a BasicInputProvider that views the entire input dataset as one partition.
	 * 
	 * @param allDataIterator  A {@link RowIterator} over input dataset in an unspecified order 
	 *                         (this iterator will be advanced to the end by the constructor).
	 * @param inputColumns     The column types of the input dataset.
	 */
	public BasicInputProvider(RowIterator allDataIterator, List<ColumnDefinition> inputColumns)
	{
		// With no partitioning or ordering columns, all rows form one partition in input order.
		this(allDataIterator, inputColumns, Collections.<String>emptyList(), Collections.<String>emptyList());
	}
	
	/**
	 * Constructs a BasicInputProvider. The partitioning is done by the names of the columns listed
	 * in partitioningColumns, and each partition is sorted by the names of the columns listed in
	 * orderingColumns.
	 * 
	 * @param allDataIterator      A {@link RowIterator} over input dataset in an unspecified order 
	 *                             (this iterator will be advanced to the end by the constructor).
	 * @param inputColumns         The column types of the input dataset.
	 * @param partitioningColumns  The list of columns by which to partition the input record-set.
	 * @param orderingColumns      The list of columns by which each partition 
	 *                             should be ordered.
	 */
	public BasicInputProvider(
			RowIterator allDataIterator, 
			List<ColumnDefinition> inputColumns, 
			List<String> partitioningColumns, 
			List<String> orderingColumns)
	{
		Validate.nonNull(allDataIterator);
		Validate.nonNull(inputColumns);
		Validate.nonNull(partitioningColumns);
		Validate.nonNull(orderingColumns);
		
		iterator_ = allDataIterator;
		inputColumns_ = inputColumns;
		partitioningColumnIndexes_ = new ArrayList<Integer>();
		
		for (String partitioningColumnName : partitioningColumns)
		{
			// Names are resolved to indexes once. An unknown name fails construction.
			int colIndex = ColumnDefinition.indexOfColumn(inputColumns_, partitioningColumnName);
			if (colIndex == -1)
			{
				throw new RuntimeException("partitioning column \"" + partitioningColumnName + "\" not found");
			}
			partitioningColumnIndexes_.add(colIndex);
		}
		
		orderingColumnIndexes_ = new ArrayList<Integer>();
		for (String orderingColumnName : orderingColumns)
		{
			int colIndex = ColumnDefinition.indexOfColumn(inputColumns_, orderingColumnName);
			if (colIndex == -1)
			{
				throw new RuntimeException("ordering column \"" + orderingColumnName + "\" not found");
			}
			orderingColumnIndexes_.add(colIndex);
		}
		
		List<SqlType> partitioningColumnTypes = new ArrayList<SqlType>();
		for (int pidx : partitioningColumnIndexes_)
		{
			partitioningColumnTypes.add(inputColumns_.get(pidx).getColumnType());
		}
		
		// Without partitioning columns currentPartition_ stays null, so no partition boundary is
		// ever reported.
		if (partitioningColumnTypes.size() > 0)
		{
			currentPartition_ = new CurrentPartitionDefinition(
					ImmutableList.elementsOf(partitioningColumnTypes),
					partitioningColumnIndexes_);
			// Scratch key, so the next row's key can be compared without overwriting the current
			// one.
			temporaryPartition_ = new CurrentPartitionDefinition(
					ImmutableList.elementsOf(partitioningColumnTypes),
					partitioningColumnIndexes_);
		}
		else
		{
			currentPartition_ = null;
			temporaryPartition_ = null;
		}
		
		// Construct the comparators needed to compare partitions and to order records within a
		// partition. Without partitioning or ordering columns no comparators are built and the
		// data stays in its original order.
		
		if (partitioningColumnTypes.size() > 0 || orderingColumnIndexes_.size() > 0)
		{
			// Sorting on partitioning columns first keeps each partition contiguous and ordered
			// inside. For example, partitioning [2] with ordering [0] sorts on columns 2, then 0.
			List<Integer> sortColumnIndexes = new ArrayList<Integer>();
			sortColumnIndexes.addAll(partitioningColumnIndexes_);
			sortColumnIndexes.addAll(orderingColumnIndexes_);
			
			List<SqlType> sortColumnTypes = new ArrayList<SqlType>();
			for (int i : sortColumnIndexes)
			{
				sortColumnTypes.add(inputColumns_.get(i).getColumnType());
			}
			
			// This compares CurrentPartitionDefinition views, whose columns are numbered 0..n-1,
			// not input indexes. For example, partitioning indexes [3,1] compare view columns
			// [0,1].
			partitioningComparator_ = 
				RowViewComparator.getPureJavaInstance(
						integerRange(0, partitioningColumns.size()), 
						partitioningColumnTypes);
			sortingComparator_ = 
				RowViewComparator.getPureJavaInstance(
						sortColumnIndexes,
						sortColumnTypes);
		}
		
		initializeInternalState();
	}
	
	private List<Integer> integerRange(int low, int high)
	{
		List<Integer> result = new ArrayList<Integer>();
		for (int i = low; i < high; ++i)
		{
			result.add(i);
		}
		return result;
	}
	
	private void initializeInternalState()
	{
		data_ = new ArrayList<RowHolder>();
		rowIndex_ = 0;
		// The whole input is copied into memory and the source iterator is left exhausted. Each
		// row gets its own RowHolder.
		while (iterator_.advanceToNextRow())
		{
			RowHolder cur = new RowHolder(iterator_.getColumnTypes());
			cur.copyFromRow(iterator_);
			data_.add(cur);
		}

		if (sortingComparator_ != null)
		{
			Collections.sort(data_, sortingComparator_);
		}
		
		rowIndex_ = 0;
		if (data_.size() > 0)
		{
			// Starting at AtPartitionEnd on index 0 makes the first advanceToNextPartition select
			// the first partition. The key comes from row 0.
			state_ = State.AtPartitionEnd;
			onNewPartition();
		}
		else
		{
			state_ = State.AtUnderlyingEnd;
		}
	}
	
	/************************************************************************************************
	 * Implementing InputProvider
	 ************************************************************************************************/
	
	public boolean advanceToNextPartition()
	{
		if (isInputSuppressed())
		{
			throw new IllegalUsageException("Input is suppressed. Cannot advance to next partition");
		}
		
		// Move to the next partition.
		while (state_ != State.AtPartitionEnd && state_ != State.AtUnderlyingEnd)
		{
			advanceToNextRow();
		}
		
		if (state_ == State.AtUnderlyingEnd)
		{
			// No more partitions available.
			return false;
		}
		
		// state_ == State.AtPartitionEnd. 
		// Set its state to the beginning of the partition and set up currentPartition_.
		state_ = State.BeforeStartOfPartition;
		// rowIndex_ already rests on the first row of the new partition, so the key is taken from
		// that row.
		onNewPartition();
		
		return true;
	}

	public PartitionDefinition getPartitionDefinition()
	{
		if ( (!isInputSuppressed()) && 
			(State.BeforeStartOfPartition == state_ || State.OnRowInPartition == state_) )
		{
			return currentPartition_;
		}
		else
		{
			return null;
		}
	}
	
	private boolean advanceToNextRow()
	{
		// While suppressed, reports no row and leaves the state unchanged.
		if (isInputSuppressed())
		{
			return false;
		}
		
		boolean hasRow;
		switch (state_)
		{
		case OnRowInPartition:	
			// If the records are from the same partition then simply increment pointer 
			++rowIndex_;
			if (rowIndex_ < data_.size() )
			{
				if (isCurrentDifferentPartitionThanLast())
				{
					hasRow = false;
					state_ = State.AtPartitionEnd; 
				}
				else
				{
					hasRow = true;
				}
			}
			else
			{
				hasRow = false;
				state_ = State.AtUnderlyingEnd;
			}
			break;
		case BeforeStartOfPartition:
			hasRow = true;
			state_ = State.OnRowInPartition; break;
		case AtPartitionEnd:
			hasRow = false;
			break;
		case AtUnderlyingEnd:
			hasRow = false;
			break;
		default:
			throw new Error();
		}
		
		return hasRow;
	}
	
	private boolean isCurrentDifferentPartitionThanLast()
	{
		assert (state_ == State.OnRowInPartition || state_ == State.AtPartitionEnd);
		
		if (currentPartition_ == null)
		{
			return false;
		}
	
		// Compare the partition of the current row against the current partition.
		temporaryPartition_.copyFromRowView(data_.get(rowIndex_));
		// The data is sorted on the partitioning columns first, so any difference from the current
		// key starts a new partition.
		return (partitioningComparator_.compare(currentPartition_, temporaryPartition_) != 0);
	}
	
	private void onNewPartition()
	{
		assert state_ != State.AtUnderlyingEnd;
		if (currentPartition_ != null)
		{
			currentPartition_.copyFromRowView(data_.get(rowIndex_));
		}
	}
	
	private static final class CurrentPartitionDefinition extends AbstractRowView implements PartitionDefinition
	{
		public CurrentPartitionDefinition(ImmutableList<SqlType> partitionTypes,  
				List<Integer> partitioningColumnIndexes)
		{
			super(partitionTypes);
			
			currentPartition_ = new ValueHolder[partitionTypes.size()];
			for (int i = 0; i < currentPartition_.length; ++i)
			{
				currentPartition_[i] = new ValueHolder(partitionTypes.get(i));
			}
			
			partitioningColumnIndexes_ = partitioningColumnIndexes; 
		}
		
		public void copyFromRowView(RowView rowView)
		{
			Validate.nonNull(rowView);

			for (int i = 0; i < currentPartition_.length; ++i)
			{
				int pidx = partitioningColumnIndexes_.get(i);
				// Position i of the view holds input column partitioningColumnIndexes_[i].
				rowView.getValueAt(pidx, currentPartition_[i]);	
			}
		}
		
		protected void getValueCore(int columnIndex, ValueHolder valueHolder)
		{
			valueHolder.copyFrom(currentPartition_[columnIndex]);
		}
		
		private final ValueHolder[] currentPartition_;
		private final List<Integer> partitioningColumnIndexes_;
	}
	
	/**
	 * Returns a row iterator over an internal stable buffer of rows of this partition.
	 * 
	 * This row iterator is stable until {@link #resetInput()} is called.
	 */
	public RowIterator getRowIterator()
	{
		// Before the first partition the state is AtPartitionEnd at index 0; past the last
		// partition it is AtUnderlyingEnd at a non-zero index.
		if (state_ == State.AtPartitionEnd && rowIndex_ == 0)
		{
			throw new RuntimeException("Row iterator cannot be obtained "
					+ "before the input provider is advanced to the first partition");
		}

		// With empty input the state is AtUnderlyingEnd at index 0, which passes both checks.
		if (state_ == State.AtUnderlyingEnd && rowIndex_ != 0)
		{
			throw new RuntimeException("Row iterator cannot be obtained "
					+ "after the input provider is advanced past the last partition");
		}
		// Every iterator reads the provider's shared position, so iterators from one provider
		// advance together.
		return new InternalRowIterator();
	}

	public void resetInput()
	{
		if (isInputSuppressed())
		{
			throw new IllegalUsageException("Cannot reset a suppressed input");
		}
		
		// Rewinds to before the first partition. The sorted in-memory rows are reused and the
		// source is not read again.
		rowIndex_ = 0;
		if (data_.size() > 0)
		{
			state_ = State.AtPartitionEnd;
			onNewPartition();
		}
		else
		{
			state_ = State.AtUnderlyingEnd;
		}
	}

	public boolean isEndOfInput()
	{
		return state_ == State.AtUnderlyingEnd;
	}

	/**
	 * While suppressed, rows read as absent, and advanceToNextPartition and resetInput throw. The
	 * position is kept.
	 */
	public void suppressInput()
	{
		suppressed_ = true;
	}

	public void unsuppressInput()
	{
		suppressed_ = false;
	}

	public boolean isInputSuppressed()
	{
		return suppressed_;
	}
	
	/**
	 * This method is only intended for test cases that need to implement co-grouping for multiple 
	 * inputs.
	 *
	 * @return the comparator used for this partition.
	 */
	public Comparator<RowView> getPartitioningComparator()
	{
		// Null when neither partitioning nor ordering columns were given.
		return partitioningComparator_;
	}

	private final class InternalRowIterator implements RowIterator
	{
		public boolean advanceToNextRow()
		{
			return BasicInputProvider.this.advanceToNextRow();
		}

		private void assertValidState()
		{
			// Reading is allowed only while positioned on a row.
			if (state_ == State.OnRowInPartition)
			{
				// This is the only valid state to access the iterator.
			}
			else if (state_ == State.BeforeStartOfPartition)
			{
				throw new RuntimeException("Row iterator cannot be accessed since it must be advanced before use");
			}
			else if (state_ == State.AtPartitionEnd || state_ == State.AtUnderlyingEnd)
			{
				throw new RuntimeException("Row iterator cannot be accessed since it has been advanced past its end");
			}
			else
			{
				throw new Error("Unknown state");
			}
		}

		public byte[] getBytesAt(int columnIndex)
		{
			assertValidState();
			return data_.get(rowIndex_).getBytesAt(columnIndex);
		}

		public void getBytesAt(int columnIndex, ByteAppendable appendable)
		{
			assertValidState();
			data_.get(rowIndex_).getBytesAt(columnIndex, appendable);
		};

		public int getColumnCount()
		{
			assertValidState();
			return data_.get(rowIndex_).getColumnCount();
		}

		public ImmutableList<SqlType> getColumnTypes()
		{
			assertValidState();
			return data_.get(rowIndex_).getColumnTypes();
		}

		public Date getDateAt(int columnIndex)
		{
			assertValidState();
			return data_.get(rowIndex_).getDateAt(columnIndex);
		}

		public double getDoubleAt(int columnIndex)
		{
			assertValidState();
			return data_.get(rowIndex_).getDoubleAt(columnIndex);
		}

		public float getFloatAt(int columnIndex)
		{
			assertValidState();
			return data_.get(rowIndex_).getFloatAt(columnIndex);
		}

		public int getIntAt(int columnIndex)
		{
			assertValidState();
			return data_.get(rowIndex_).getIntAt(columnIndex);
		}

		public long getLongAt(int columnIndex)
		{
			assertValidState();
			return data_.get(rowIndex_).getLongAt(columnIndex);
		}

		public short getShortAt(int columnIndex)
		{
			assertValidState();
			return data_.get(rowIndex_).getShortAt(columnIndex);
		}

		public String getStringAt(int columnIndex)
		{
			assertValidState();
			return data_.get(rowIndex_).getStringAt(columnIndex);
		}

		public void getStringAt(int columnIndex, Appendable appendable)
		{
			assertValidState();
			data_.get(rowIndex_).getStringAt(columnIndex, appendable);
		}
		
		public Time getTimeAt(int columnIndex)
		{
			assertValidState();
			return data_.get(rowIndex_).getTimeAt(columnIndex);
		}

		public Timestamp getTimestampAt(int columnIndex)
		{
			assertValidState();
			return data_.get(rowIndex_).getTimestampAt(columnIndex);
		}

		public void getValueAt(int columnIndex, ValueHolder valueHolder)
		{
			assertValidState();
			data_.get(rowIndex_).getValueAt(columnIndex, valueHolder);
		}

		public boolean isNullAt(int columnIndex)
		{
			assertValidState();
			return data_.get(rowIndex_).isNullAt(columnIndex);
		}
	}
	
	private RowIterator 				iterator_;
	private List<ColumnDefinition> 		inputColumns_;       
	private List<Integer>				partitioningColumnIndexes_;
	private List<Integer> 				orderingColumnIndexes_;   
	private List<RowHolder> 			data_;
	private int							rowIndex_;
	private Comparator<RowView>			partitioningComparator_;
	private Comparator<RowView>         sortingComparator_; 
	private State     			        state_;
	private final CurrentPartitionDefinition currentPartition_; 
	private final CurrentPartitionDefinition temporaryPartition_;
	private boolean suppressed_ = false;
}
