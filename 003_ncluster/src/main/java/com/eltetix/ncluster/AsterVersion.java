package com.eltetix.ncluster;

/**
 * Constant values representing Aster versions.
 * 
 */
public final class AsterVersion {
  public static final String ASTER_BUILD_VERSION = "clients6.20-r48130";
  public static final String ASTER_BUILD_VERSION_BRANCH = "clients6.20";
  public static final String ASTER_BUILD_VERSION_REV = "48130";

  public static final String ASTER_VERSION_STRING = "06.20.00.00";
  public static final String[] ASTER_VERSION_PART = {
      "06",      // Major version
      "20",       // Minor version
      "00",      // maint version
      "00"       // build version
  };

  public static final String ASTER_PACKAGE_STRING = "Aster 6.20";

  public static final String ASTER_TC_BRANCH = "tcmain";
  public static final String ASTER_COPYRIGHT_STRING =
      "Copyright (c) 2005-2015 by Teradata Corporation. All rights reserved.";
};
