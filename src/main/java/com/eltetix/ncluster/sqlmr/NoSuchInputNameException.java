package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.util.Validate;

/** An illegal use has been attempted; a required input name is not present. */
public final class NoSuchInputNameException extends IllegalUsageException
{
    /** Creates the exception for the given missing input name. */
    public static NoSuchInputNameException forInputName(String requiredInputName)
    {
        // Null is rejected by the constructor's Validate check.
        return new NoSuchInputNameException(requiredInputName);
    }

    private NoSuchInputNameException(String requiredInputName)
    {
        Validate.nonNull(requiredInputName);
        requiredInputName_ = requiredInputName;
    }

    public String getRequiredInputName()
    {
        return requiredInputName_;
    }
    
    @Override
    public String getMessage()
    {
        // For the name orders, this gives "Input name 'orders' is not present".
        return ("Input name '" + requiredInputName_ + "' is not present");
    }

    /**
     * A fixed serialVersionUID keeps the serialized form compatible.
     */
    private static final long serialVersionUID = -9174678525259623167L;

    private final String requiredInputName_;
}
