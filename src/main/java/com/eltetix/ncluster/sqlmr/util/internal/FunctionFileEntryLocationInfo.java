/*
 * Names where a function's class lives: a binary class name, plus, for classes from a ZIP, the
 * path of the containing JAR inside the ZIP. toString writes "class" or "class/jarPath", and
 * fromString parses that form back. For example, "pkg.Func/lib/func.jar" gives class "pkg.Func"
 * and JAR path "lib/func.jar".
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.util.Validate;
import com.eltetix.ncluster.util.internal.JavaLanguage;

public final class FunctionFileEntryLocationInfo {
    private final String className_;
    /**
     * Null for a class file or a standalone JAR, and set only through forZipFileEntry.
     */
    private final String jarFilePathInZipOrNull_;
    
    private FunctionFileEntryLocationInfo(String className, String jarFilePathInZipOrNull) {
        Validate.nonNull(className);

        if (!JavaLanguage.isWellFormedBinaryName(className)) {
            throw new IllegalArgumentException("Invalid class name: " + className);
        }

        // Class names use dots, never '/', so the first '/' in the string form always marks where
        // the JAR path begins.
        assert className.indexOf('/') == -1;
        
        this.className_ = className;
        this.jarFilePathInZipOrNull_ = jarFilePathInZipOrNull;
    }

    public static FunctionFileEntryLocationInfo forClassEntry(String className) {
        return new FunctionFileEntryLocationInfo(className, null);
    }
    
    public static FunctionFileEntryLocationInfo forZipFileEntry(String className, String jarFilePathInZip) {
        return new FunctionFileEntryLocationInfo(className, jarFilePathInZip);
    }
    
    public static FunctionFileEntryLocationInfo fromString(String functionLocation) {
        Validate.nonNull(functionLocation);
        // Splits at the first slash only, so any later slashes stay in the JAR path. A string
        // without a slash is a plain class location.
        int firstSlashIndex = functionLocation.indexOf('/');
        if (firstSlashIndex == -1) {
            String className = functionLocation;
            return forClassEntry(className);
        } else {
            String className = functionLocation.substring(0, firstSlashIndex);
            String jarFilePathInZipOrNull = functionLocation.substring(firstSlashIndex + 1);
            return forZipFileEntry(className, jarFilePathInZipOrNull);
        }
    }
    
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(className_);
        if (jarFilePathInZipOrNull_ != null) {
            result.append('/');
            result.append(jarFilePathInZipOrNull_);
        }
        return result.toString();
    }
    
    public String getClassName() {
        return className_;
    }
    
    public boolean hasJarFilePathInZip() {
        return jarFilePathInZipOrNull_ != null;
    }
    
    public String getJarFilePathInZip() {
        if (jarFilePathInZipOrNull_ == null) {
            throw new IllegalStateException();
        }
        return jarFilePathInZipOrNull_;
    }
}
