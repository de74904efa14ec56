package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.util.Validate;

import java.io.File;

/**
 * Thrown if an SQL-MR function specified by name cannot be found in a
 * given file.
 */
public final class NoSuchFunctionClassException extends IllegalUsageException
{
	public NoSuchFunctionClassException(String functionName, File file)
	{
		// Both are required, and toString relies on the name being non-null when it upper-cases
		// it.
		Validate.nonNull(functionName);
		Validate.nonNull(file);
		functionName_ = functionName;
		file_ = file;
	}
	
	public String getFunctionName()
	{
		return functionName_;
	}
	
	public File getFile()
	{
		return file_;
	}
	
	//
	// `Object` overrides
	// 	
	
	@Override
	public String toString()
	{
		// For example, name "foo" and file "f.jar" give "No such SQL-MR function FOO in file:
		// f.jar".
		return "No such SQL-MR function " + functionName_.toUpperCase()
			+ " in file: " + file_;
	}

	//
	// internal data
	// 

	private static final long serialVersionUID = -2175879911773128540L;
	
	//
	// internal fields
	//

	private final String functionName_;
	private final File file_;
}
