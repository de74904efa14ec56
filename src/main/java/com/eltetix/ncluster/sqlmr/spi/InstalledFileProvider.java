package com.eltetix.ncluster.sqlmr.spi;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

/** Provider interface to access the installed content of an SQL-MR function
 * installation.
 */
public interface InstalledFileProvider {
  /** Represents a file installed with an SQL/MR function. */
  interface Instance {
    /** Returns the schema associated with this installed file. */
    String getSchema();

    /** Returns the base name of the installed file, i.e., name of the file
     * without a leading schema name this file belongs to, or a leading `/path/'.
     */
    String getName();

    /** Returns the size of the installed file. */
    long getSize();

    /** Returns a stream over the contents of this installed file. */
    InputStream getStream();
  }

  /** Same contract as {@link com.eltetix.ncluster.sqlmr.executor.InstalledFileProvider#getInstalledFiles} */
  List<Instance> getInstalledFiles();

  /** Same contract as {@link com.eltetix.ncluster.sqlmr.executor.InstalledFileProvider#getInstalledFile} */
  Instance getInstalledFile(String name) throws FileNotFoundException;
}
