/*
 * Holds the attribute values of a HelpInfo annotation as an immutable object, so that help data
 * collected by the visitor can be passed around as a HelpInfo without loading the annotated class.
 * Every field is set once in the constructor and returned unchanged by its accessor.
 * annotationType reports HelpInfo, so code that treats this value as an annotation sees that type.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.HelpInfo;
import com.eltetix.ncluster.util.NotImplementedException;
import com.eltetix.ncluster.util.Validate;

import java.lang.annotation.Annotation;

/**
 * An instance of the HelpInfo value type, for internal use only.
 */
public final class FunctionHelpInfoValue implements HelpInfo {

    /** See usageSyntax(); non-null */
    private final String usageSyntax_;

    /** See shortDescription; non-null */
    private final String shortDescription_;

    /** See longDescription; non-null */
    private final String longDescription_;

    /** See inputColumns; non-null */
    private final String inputColumns_;

    /** See outputColumns; non-null */
    private final String outputColumns_;

    /** See author; non-null */
    private final String author_;

    /** See version; non-null */
    private final String version_;
    
    /** See apiVersion() */
    private final int apiVersion_;
    
    /** See executionMode(); non-null */
    private final String executionMode_;

    /** Returns a new FunctionHelpInfoValue. */
    public FunctionHelpInfoValue(final String usageSyntax,
            final String shortDescription,
            final String longDescription,
            final String inputColumns,
            final String outputColumns,
            final String author,
            final String version,
            final int apiVersion,
            final String executionMode) {
        // Each string argument is checked with Validate.nonNull before it is stored, which keeps
        // the non-null rule stated on each field, so a caller that leaves out any text attribute
        // fails here rather than in a later getter.
        Validate.nonNull(usageSyntax);
        usageSyntax_ = usageSyntax;

        Validate.nonNull(shortDescription);
        shortDescription_ = shortDescription;

        Validate.nonNull(longDescription);
        longDescription_ = longDescription;

        Validate.nonNull(inputColumns);
        inputColumns_ = inputColumns;

        Validate.nonNull(outputColumns);
        outputColumns_ = outputColumns;

        Validate.nonNull(author);
        author_ = author;
        
        Validate.nonNull(version);
        version_ = version;
        
        Validate.nonNull(apiVersion);
        apiVersion_ = apiVersion;
        
        Validate.nonNull(executionMode);
        executionMode_ = executionMode;
    }
    
    // properties

    @Override
    public String usageSyntax() {
        // The accessors return the stored values as given, and the strings are non-null because of
        // the constructor checks.
        return usageSyntax_;
    }

    @Override
    public String shortDescription() {
        return shortDescription_;
    }

    @Override
    public String longDescription() {
        return longDescription_;
    }

    @Override
    public String inputColumns() {
        return inputColumns_;
    }
    
    @Override
    public String outputColumns() {
        return outputColumns_;
    }

    @Override
    public String author() {
        return author_;
    }
    
    @Override
    public String version() {
        return version_;
    }
    
    @Override
    public int apiVersion() {
        // apiVersion is a primitive int, so it has no null case; the visitor supplies 6 when the
        // annotation leaves it out.
        return apiVersion_;
    }
    
    @Override
    public String executionMode() {
        return executionMode_;
    }

    // annotation methods
    
    @Override
    public Class<? extends Annotation> annotationType() {
        // Reports HelpInfo as the annotation type, as a reflected HelpInfo annotation would, so
        // this value can stand wherever that annotation is expected.
        return HelpInfo.class;
    }
    
    @Override
    public boolean equals(final Object obj) {
        throw new NotImplementedException();
    }

    @Override
    public int hashCode() {
        throw new NotImplementedException();
    }

    @Override
    public String toString() {
        throw new NotImplementedException();
    }

}
