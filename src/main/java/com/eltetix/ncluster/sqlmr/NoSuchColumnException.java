/*
 * Exception for a required column name that an input does not have; InputInfo.getColumnIndex
 * throws it through forInputColumn when the lookup returns -1. It keeps the InputInfo and the
 * column name and builds its message from them only when getMessage is called.
 */
package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.util.Validate;

/** An illegal use has been attempted; a required input column is not present. */
public final class NoSuchColumnException extends IllegalUsageException
{
    /** Creates the exception for a column missing from the given input. */
    public static NoSuchColumnException forInputColumn(InputInfo containingInputInfo,
            String requiredColumnName)
    {
        return new NoSuchColumnException(containingInputInfo, 
                requiredColumnName);
    }

    private NoSuchColumnException(InputInfo containingInputInfo,
            String requiredColumnName)
    {
        // Both arguments must be non-null, which lets getMessage use them without checks.
        Validate.nonNull(containingInputInfo);
        Validate.nonNull(requiredColumnName);

        containingInputInfo_ = containingInputInfo;
        requiredColumnName_ = requiredColumnName;
    }

    public InputInfo getContainingInputInfo()
    {
        return containingInputInfo_;
    }

    public String getRequiredColumnName()
    {
        return requiredColumnName_;
    }
    
    @Override
    public String getMessage()
    {
        // The input's name is read at call time; column "age" missing from input "sales" gives
        // "Required input column is not present: age in input sales".
        return ("Required input column is not present: "
                + requiredColumnName_ + " in input " + containingInputInfo_.getInputName());
    }

    private static final long serialVersionUID = 980871156441777979L;

    private final InputInfo containingInputInfo_;
    private final String requiredColumnName_;
}
