/*
 * Enforces that startOutput and endOutput strictly alternate, using the active_ flag. Each public
 * final method checks and flips the flag, then delegates to a protected hook. A subclass
 * implements those hooks to create the row emitter and to return the collected rows.
 */
package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;

import java.util.List;

/**
 * Base implementation of output providers.
 */
public abstract class AbstractOutputProvider implements OutputProvider
{
	public final RowEmitter startOutput(List<ColumnDefinition> columnDefinition) 
	{
		if (active_)
		{
			throw new RuntimeException("startOutput() cannot be called twice without an intervening endOutput() call");
		}
		// The flag is set before the hook runs. If startOutputCore throws, the provider still
		// counts as active, so endOutput must be called before another start.
		active_ = true;
		return startOutputCore(columnDefinition);
	}
	
	public final RowIterator endOutput()
	{
		if (!active_)
		{
			throw new RuntimeException("a call to endOutput() must be preceeded by a call to startOutput()");
		}
		active_ = false;
		return endOutputCore();
	}
	
	protected abstract RowEmitter startOutputCore(List<ColumnDefinition> columnDefinition);
	protected abstract RowIterator endOutputCore();
	
	private boolean active_;
}
