/*
 * Holds fixed build and version strings for the client. The dotted version is also split into four
 * parts, and the driver parses the first two as its integer major and minor versions.
 */
package com.eltetix.ncluster;

/**
 * Constant values representing Aster versions.
 * 
 */
public final class AsterVersion {
  public static final String ASTER_BUILD_VERSION = "clients6.22.01-r59139";
  public static final String ASTER_BUILD_VERSION_BRANCH = "clients6.22.01";
  public static final String ASTER_BUILD_VERSION_REV = "59139";

  public static final String ASTER_VERSION_STRING = "06.22.01.00";
  public static final String[] ASTER_VERSION_PART = {
      "06",      // Major version
      "22",       // Minor version
      "01",      // maint version
      "00"       // build version
  };

  public static final String ASTER_PACKAGE_STRING = "Aster 6.22";

  public static final String ASTER_TC_BRANCH = "tcmain";
  public static final String ASTER_COPYRIGHT_STRING =
      "Copyright (c) 2005-2016 by Example Corporation. All rights reserved.";
};
