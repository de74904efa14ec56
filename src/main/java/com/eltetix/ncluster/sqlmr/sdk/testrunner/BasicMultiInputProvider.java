/*
 * Drives several BasicInputProvider instances, registered by name and input kind, in lockstep so a
 * function sees one partition at a time across all inputs. Callers add inputs, then repeatedly
 * call advanceToNextPartition and read the current state through getMultipleInputs, which wraps
 * the shared name list and maps. The first validation checks the mix of input kinds and turns on
 * co-grouping when two or more inputs are partitioned by key. With co-grouping, each advance finds
 * the smallest current key and suppresses inputs that are ahead of it, so they hold their
 * partition for a later advance.
 */
package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.sqlmr.InputKind;
import com.eltetix.ncluster.sqlmr.NoSuchInputNameException;
import com.eltetix.ncluster.sqlmr.data.MultipleInputs;
import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.internal.MultiInputProvider;
import com.eltetix.ncluster.util.Validate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public final class BasicMultiInputProvider implements MultiInputProvider
{

	public MultipleInputs getMultipleInputs()
	{
		validate();
		// Each wrapper takes fresh row iterators from every provider.
		// BasicInputProvider.getRowIterator throws if a provider has not yet been advanced to its
		// first partition, or has been advanced past its last one.
		return new MultipleInputsWrapper(inputNames_, inputProviderMap_, inputKindMap_);
	}
	
	public void addInput(String inputName, InputKind inputKind, BasicInputProvider inputProvider)
	{
		Validate.nonNull(inputProvider);
		Validate.nonNull(inputKind);
		Validate.nonNull(inputName);
		inputProviderMap_.put(inputName, inputProvider);
		inputKindMap_.put(inputName, inputKind);		
		// inputNames_ keeps insertion order, which fixes the order in which providers are advanced
		// and compared.
		inputNames_.add(inputName);
	}
	
	/**
     * Validates the inputs in BasicMultiInputProvider have valid input kinds and the number
     * of inputs are in a correct range.
     */
	private void validate()
	{				
		// Validation runs once, so the kind checks and needsCoGroup_ reflect the inputs present at
		// the first getMultipleInputs or advanceToNextPartition call.
		if (validated_)
		{
			return;
		}
		
		int partitionByAnyCount = countInputType(InputKind.PartitionByAny);
		int partitionByKeyCount = countInputType(InputKind.PartitionByKey);
		
		if (inputNames_.size() < 1)
		{
			throw new IllegalUsageException("Need atleast one input");
		}
		
		// PartitionByAny and PartitionByKey cannot be mixed, and at most one PartitionByAny input
		// is allowed; other kinds such as Dimension are not counted here.
		if ((partitionByAnyCount != 0) && (partitionByKeyCount != 0))
		{
			throw new IllegalUsageException(
				"Cannot specify input kind '" + InputKind.PartitionByAny.asText() +
				"' along with '" + InputKind.PartitionByKey.asText() + "'");
		}
		
		if (partitionByAnyCount >= 2)
		{
			throw new IllegalUsageException(
				"Cannot specifiy two inputs of kind '" + InputKind.PartitionByAny.asText() + "'");
		}
		
		if (partitionByKeyCount >= 2)
		{				
			// Example: keyed inputs with partitions A,C and B,C yield A with the second input
			// suppressed, then B with the first suppressed, then C from both.
			needsCoGroup_ = true;
		}

		validated_ = true;
	}
	
	public boolean advanceToNextPartition()
	{
		validate();
		boolean hasNewPartition = false;
		
		// Loop over the input providers to advance to the  next available new partition 
		for (int i = 0; i < inputNames_.size(); ++i)
		{
			String inputName = inputNames_.get(i);
			BasicInputProvider provider = inputProviderMap_.get(inputName);
			
			if (inputKindMap_.get(inputName) == InputKind.Dimension)
			{
				// Dimension inputs are rewound and re-entered at their first partition on every
				// advance, so they are offered again next to each partition of the other inputs.
				provider.resetInput();
			}
			
			if (provider.isEndOfInput())
			{
				continue;
			}
			
			// A suppressed input has not consumed its current partition yet, so it is only
			// unsuppressed here and counts as having a new partition without moving.
			if (provider.isInputSuppressed())
			{
				provider.unsuppressInput();
				hasNewPartition = true;
				continue;
			}
			
			boolean hasNewPartitionCurrent = provider.advanceToNextPartition();
			if (inputKindMap_.get(inputName) == InputKind.Dimension)
			{
				// A Dimension input's result is ignored, so dimension inputs alone never keep the
				// iteration going.
				continue;
			}
			hasNewPartition |= hasNewPartitionCurrent;
		}
		
		if (needsCoGroup_ && hasNewPartition)
		{
			prepareCogroupPartition();
		}
		return hasNewPartition;
	}    

	private void prepareCogroupPartition()
	{
		// Find the minimum partition to co-group
		PartitionDefinition minPartition = findMinimumPartitionDefinition();
		// Null when no keyed input is in a partition, for example when all of them have reached
		// the end.
		if (minPartition == null)
		{
			return;
		}
		
		// Suppress the inputs whose partition is greater than the minimum partition
		for (int i = 0; i < inputNames_.size(); ++i)
		{
			String inputName = inputNames_.get(i);
			BasicInputProvider provider = inputProviderMap_.get(inputName);
			
			if (inputKindMap_.get(inputName) == InputKind.Dimension)
			{
				continue;
			}
			
			if (provider.isEndOfInput())
			{
				continue;
			}
			
			PartitionDefinition pd = provider.getPartitionDefinition(); 
			if (pd == null)
			{
				continue;
			}
			
			// Each provider compares with its own comparator. Inputs equal to the minimum take
			// part in this partition, and inputs greater than it wait suppressed until the next
			// advance unsuppresses them.
			int cmpResult = provider.getPartitioningComparator().compare(pd, minPartition);
			assert cmpResult >= 0;
			if (cmpResult > 0)
			{
				provider.suppressInput();
				continue;
			}
		}
	}
	
	private PartitionDefinition findMinimumPartitionDefinition()
	{
		PartitionDefinition minPartition = null;
		for (int i = 0; i < inputNames_.size(); ++i)
		{
			String inputName = inputNames_.get(i);
			BasicInputProvider provider = inputProviderMap_.get(inputName);
			if (inputKindMap_.get(inputName) == InputKind.Dimension)
			{
				continue;
			}
			
			if (provider.isEndOfInput())
			{
				continue;
			}
			
			PartitionDefinition pd = provider.getPartitionDefinition(); 
			if (pd == null)
			{
				continue;
			}
			
			if (minPartition == null)
			{
				minPartition = pd;
			}
			else 
			{
				// Only a strictly smaller key replaces the minimum, so on ties the earliest input
				// in inputNames_ supplies the returned definition.
				if (provider.getPartitioningComparator().compare(pd, minPartition) < 0)
				{
					minPartition = pd;
				}
			}
		}
		return minPartition;
	}
	/**
     * counts the inputs for a particular input type.
     * 
     * @param inputKind the input kind to count.
     * @return count of the input kind.
     */
    private int countInputType(InputKind inputKind)
    {
        int count = 0;

        for (InputKind value : inputKindMap_.values())
        {
            if (value == inputKind)
            {
                ++count;
            }
        }
        return count;
    }
	
	public static final class MultipleInputsWrapper implements MultipleInputs
	{
		/**
		 * The wrapper shares the provider's list and maps rather than copying them, and fetches
		 * each input's row iterator once, here.
		 */
		MultipleInputsWrapper(List<String> inputNames, 
				HashMap<String, BasicInputProvider> inputProvider, 
				HashMap<String, InputKind> inputKind)
		{
			inputNames_ = inputNames;
			inputProviders_ = inputProvider;
			inputKind_ = inputKind;
			for (String name: inputNames)
			{
				rowIterators_.put(name, inputProviders_.get(name).getRowIterator());
			}
		}

		public int getInputCount()
		{
			return inputNames_.size();
		}

		public InputKind getInputKind(String inputName)
		{
			if (!inputNames_.contains(inputName))
			{
				throw NoSuchInputNameException.forInputName(inputName);
			}
			return inputKind_.get(inputName);
		}

		public List<String> getInputNames()
		{
			return inputNames_;
		}

		public PartitionDefinition getPartitionDefinition()
		{
			// find the first non-NULL (PD is NULL at BOF)
			for(BasicInputProvider provider: inputProviders_.values())
			{
				// Iterates in HashMap order and keeps the first non-null definition. Suppressed
				// inputs report null, so the key comes from an input taking part in this
				// partition; if all report null, the field ends up null.
				if ((partitionDefinition_ = provider.getPartitionDefinition()) != null)
				{
					break;
				}
			}
			return partitionDefinition_;
		}

		public RowIterator getRowIterator(String inputName)
		{
			if (!rowIterators_.containsKey(inputName))
			{
				throw NoSuchInputNameException.forInputName(inputName);
			}
			RowIterator rowIterator = rowIterators_.get(inputName);
			if (rowIterator == null)
			{
				throw NoSuchInputNameException.forInputName(inputName);
			}
			return rowIterator;
		}

		public boolean hasPartitionDefinition()
		{
			return getPartitionDefinition() != null;
		}

		public boolean isPartitionEmpty(String inputName)
		{
			if (!inputNames_.contains(inputName))
			{
				throw NoSuchInputNameException.forInputName(inputName);
			}
			if (inputKind_.get(inputName) != InputKind.PartitionByKey)
			{
				throw new IllegalUsageException("Input type of " + inputName + " is not " 
						+ InputKind.PartitionByKey.asText());
			}
			
			// A keyed input that is suppressed or past its last partition reports no definition,
			// which is what makes it count as empty here.
			if (inputProviders_.get(inputName).getPartitionDefinition() != null)
			{
				return false;
			}
			
			return true;
		}

		public boolean isAnyPartitionEmpty()
		{
			for (String inputName : inputNames_)
			{
				// isPartitionEmpty throws for inputs that are not PartitionByKey; the catch skips
				// them, so only keyed inputs are checked.
				try
				{
					if (! isPartitionEmpty(inputName))
					{
						continue;
					}
					return true;
				}
				catch (IllegalUsageException iue)
				{
				}
			}
			return false;
		}
		
		private final List<String> inputNames_;
		private final HashMap<String, BasicInputProvider> inputProviders_;
		private final HashMap<String, InputKind> inputKind_; 
		private PartitionDefinition partitionDefinition_ = null;
		private final HashMap<String, RowIterator> rowIterators_ = new HashMap<String, RowIterator>();
	}
	
	/**
	 * Names in insertion order; both maps are keyed by the same names.
	 */
	private final List<String> inputNames_ = new ArrayList<String>();
	private final HashMap<String, BasicInputProvider> inputProviderMap_ = 
		new HashMap<String, BasicInputProvider>();	
	private final HashMap<String, InputKind> inputKindMap_ = new HashMap<String, InputKind>();
	private boolean validated_ = false;
	/**
	 * Set by validate when two or more inputs are PartitionByKey; turns on the suppress-and-wait
	 * co-grouping in advanceToNextPartition.
	 */
	private boolean needsCoGroup_ = false;
}
