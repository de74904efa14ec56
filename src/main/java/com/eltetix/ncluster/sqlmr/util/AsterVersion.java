package com.eltetix.ncluster.sqlmr.util;

/**
 * Version of the Aster libraries.
 */
public final class AsterVersion {
    /**
     * The build version joins branch and revision: "6.20" + "-r" + "53245".
     */
    public static final String ASTER_BUILD_VERSION = "6.20-r53245"; 
    public static final String ASTER_BUILD_VERSION_BRANCH = "6.20";  
    public static final String ASTER_BUILD_VERSION_REV = "53245"; 
    public static final String ASTER_VERSION_STRING = "06.20.00.00"; 
    /**
     * Holds the four dot-separated fields of the version string, in order.
     */
    public static final String[] ASTER_VERSION_PART = {"06","20","00","00"}; 
    public static final String ASTER_PACKAGE_STRING = "Aster 6.20"; 
    public static final String ASTER_TC_BRANCH = "6.20"; 
    public static final String ASTER_COPYRIGHT_STRING = "Copyright (c) 2005-2015 by Teradata Corporation. All rights reserved."; 
}
