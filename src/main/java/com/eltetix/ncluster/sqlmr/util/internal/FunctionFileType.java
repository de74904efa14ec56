package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.util.Validate;
import com.eltetix.ncluster.util.internal.Files;

import java.io.File;

/**
 * Identifies the types of SQL-Analytic function file inputs.
 */
public enum FunctionFileType {
    
    /** Java Class file */
    ClassFile(".class"),
    
    /** Java Archive (JAR) file */
    JarFile(".jar"),
    
    /** Compressed archive (ZIP) file */
    ZipFile(".zip"),
    ;

    private final String suffix_;
    
    FunctionFileType(final String suffix) {
        Validate.nonNull(suffix);
        suffix_ = suffix;
    }
    
    public String suffix() {
        return suffix_;
    }
    
    /**
     * Gets a value identifying the type of the specified
     * SQL-Analytic function file. 
     * Raises IllegalArgumentException for an illegal SQL-Analytic function file name.
     */
    public static FunctionFileType forFile(final File functionFile) {
        Validate.nonNull(functionFile);
        final String fileName = functionFile.getName();
        // Types are tried in declaration order and the first suffix match wins. Only the name from
        // getName() is checked; the path is not examined.
        for (FunctionFileType type : values()) {
            if (Files.hasFileSuffix(fileName, type.suffix()))
                return type;
        }
        // Reached when no suffix matches, e.g. "f.txt". A null file fails earlier, at the non-null
        // check.
        throw new IllegalArgumentException("Illegal SQL-MR function file name (file type not supported): " + fileName);
    }

}
