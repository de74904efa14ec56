package com.eltetix.ncluster.sqlmr.spi;

import java.io.File;

/**
 * Provider interface for the temporary storage of an SQL-MR function. The
 * default provider instance used by the
 * {@link com.eltetix.ncluster.sqlmr.data.TemporaryStorage} class is set by the
 * SQL-MR driver via
 * {@link com.eltetix.ncluster.sqlmr.data.TemporaryStorage#setProvider}.
 */
public interface TemporaryStorageProvider {
  /** Same contract as {@link com.eltetix.ncluster.sqlmr.data.TemporaryStorage#getTemporaryDirectory()}. */
  File getTemporaryDirectory();
}
