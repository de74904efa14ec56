package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.util.Validate;

/**
 * Thrown if an SQL-MR function specified by name cannot be found among the ones
 * registered.
 */
public final class NoSuchFunctionException extends IllegalUsageException
{
	/**
	 * Private, so instances are only made through forFunction.
	 */
	private NoSuchFunctionException(String functionName)
	{
		Validate.nonNull(functionName);
		functionName_ = functionName;
	}
	
	public static NoSuchFunctionException forFunction(String functionName)
	{
		return new NoSuchFunctionException(functionName);
	}
	
	public String getFunctionName()
	{
		return functionName_;
	}
	
	//
	// `Object` overrides
	// 	
	
	@Override
	public String toString()
	{
		// The name is shown as given, not upper-cased. For example, "foo" gives "No such SQL-MR
		// function: foo".
		return "No such SQL-MR function: " + functionName_;
	}

	//
	// internal data
	// 

	private static final long serialVersionUID = -2175879911773128540L;
	
	//
	// internal fields
	//

	private final String functionName_;
}
