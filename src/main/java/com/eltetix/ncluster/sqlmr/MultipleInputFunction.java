package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.MultipleInputs;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;

/**
 * <p>
 * Same as {@link PartitionFunction}, but can accept multiple inputs.
 * </p>
 */
public interface MultipleInputFunction {
	/**
	 * Receives all inputs in one call; result rows go to the emitter.
	 */
	public void operateOnMultipleInputs(MultipleInputs input,
			RowEmitter emitter);
}
