package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.spi.InstalledFileProvider;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to installed files in a directory
 * that is provided when the Java SQL/MapReduce function executes.
 * The directory holds one subdirectory per schema, each of which
 * holds that schema's installed files.
 * <p>
 * All instances of this class are immutable.
 * </p>
 */
public final class DirectoryInstalledFileProvider
implements InstalledFileProvider {
    // ======================================
    // Private instance fields.

    private final File installedFileDirectory_;
    /**
     * Searched in index order for unqualified names; the first schema holding the file wins.
     */
    private final ImmutableList<String> searchPathSchemas_;

    // ======================================
    // Public constructors.

    /**
     * Creates a new instance of {@code DirectoryInstalledFileProvider} that
     * uses files in the given installed file directory.
     *
     * @param    installedFileDirectory
     *             The directory that holds the installed files; the
     *             installed file directory may not be null.
     * @param    searchPathSchemas
     *             The schema names in the search path, in the order in
     *             which they should be searched for installed files whose
     *             names are not schema-qualified.
     *             The search path schemas may not be null.
     */
    public DirectoryInstalledFileProvider(File installedFileDirectory,
    List<String> searchPathSchemas) {
        Validate.nonNull(installedFileDirectory);
        Validate.nonNull(searchPathSchemas);
        installedFileDirectory_ = installedFileDirectory;
        // Null elements are checked on the stored list, the one that is later searched.
        searchPathSchemas_ = ImmutableList.elementsOf(searchPathSchemas);
        Validate.nonNullElements(searchPathSchemas_);
    }

    // ======================================
    // Public methods.

    /** {@inheritDoc} */
    public ImmutableList<InstalledFileProvider.Instance> getInstalledFiles() {
        if (!installedFileDirectory_.exists()) {
            //
            // Directory doesn't exist; there must be no installed files.
            //
            return ImmutableList.of();
        }
        ArrayList<InstalledFileProvider.Instance> result;
        result = new ArrayList<InstalledFileProvider.Instance>();
        // File.listFiles gives no ordering guarantee, so the returned list follows file system
        // order, not schema or name order.
        File[] schemaDirectories = installedFileDirectory_.listFiles();
        for (File schemaDirectory : schemaDirectories) {
            // A single stray entry fails the whole listing with a RuntimeException; entries are
            // not skipped.
            validateSchemaDirectory(schemaDirectory);
            String schema = schemaDirectory.getName();
            File[] files = schemaDirectory.listFiles();
            for (File file : files) {
                validateFile(file);
                String name = file.getName();
                // Schema and name come from the path: root/s1/a.jar gives schema s1 and name
                // a.jar.
                result.add(new InstalledFile(schema, name, file));
            }
        }
        return ImmutableList.elementsOf(result);
    }

    /** {@inheritDoc} */
    public InstalledFileProvider.Instance getInstalledFile(
    String givenName) throws FileNotFoundException {
        Validate.nonNull(givenName);
        String schema;
        String name;
        File foundFile;
        // Only the first slash splits: "s1/a.jar" gives schema s1 and name a.jar, while
        // "s1/x/a.jar" leaves name x/a.jar and is rejected below.
        int slashIndex = givenName.indexOf('/');
        if (slashIndex < 0) {
            assert slashIndex == -1;
            name = givenName;
            //
            // Non schema-qualified name; search for it in the provided schema order.
            //
            int searchPathSchemaCount = searchPathSchemas_.size();
            // With an empty search path the loop never runs, foundFile stays null and the lookup
            // throws FileNotFoundException.
            schema = null;
            foundFile = null;
            for (int i = 0; i < searchPathSchemaCount; i++) {
                schema = searchPathSchemas_.get(i);
                // An entry with this name that is not a regular file throws here instead of
                // falling through to later schemas.
                foundFile = findSchemaQualifiedFile(schema, name);
                if (foundFile != null) {
                    break;
                }
            }
            if (foundFile == null) {
                throw new FileNotFoundException("No installed file " + name
                                                    + " in search path");
            }
        } else {
            //
            // Schema-qualified name.
            //
            schema = givenName.substring(0, slashIndex);
            name = givenName.substring(slashIndex + 1);
            if (name.indexOf('/') >= 0) {
                throw new IllegalArgumentException(
                    "Installed file name cannot have embedded slash: " + name);
            }
            foundFile = findSchemaQualifiedFile(schema, name);
            if (foundFile == null) {
                throw new FileNotFoundException("No installed file " + name
                                                    + " in schema " + schema);
            }
        }
        assert schema != null;
        assert name != null;
        assert foundFile != null;
        return new InstalledFile(schema, name, foundFile);
    }

    /**
     * Returns null when the schema directory or the file is absent, leaving callers to raise
     * FileNotFoundException; an existing entry of the wrong kind throws RuntimeException instead.
     */
    private File findSchemaQualifiedFile(String schema, String name) {
        File foundFileOrNull = null;
        File schemaDirectory = new File(installedFileDirectory_, schema);
        if (schemaDirectory.exists()) {
            validateSchemaDirectory(schemaDirectory);
            File file = new File(schemaDirectory, name);
            if (file.exists()) {
                validateFile(file);
                foundFileOrNull = file;
            }
        }
        return foundFileOrNull;
    }

    /**
     * Unchecked, so callers that handle only FileNotFoundException do not catch it.
     */
    private static void validateSchemaDirectory(File schemaDirectory) {
        if (!schemaDirectory.isDirectory()) {
            throw new RuntimeException("Installed file directory contains"
                                           + " non-directory "
                                           + schemaDirectory.getName()
                                           + " -- it should contain only"
                                           + " directories, one for each"
                                           + " schema");
        }
    }

    private static void validateFile(File file) {
        if (!file.isFile()) {
            throw new RuntimeException("Schema directory contains non-file "
                                           + file.getName() + " "
                                           + "-- it should only contain"
                                           + " regular files");
        }
    }

    // ======================================
    // private inner classes.

    private final class InstalledFile
    implements InstalledFileProvider.Instance {
        private final File file_;
        private final String schema_;
        private final String name_;

        public InstalledFile(String schema, String name, File file) {
            Validate.nonNull(schema);
            Validate.nonNull(name);
            Validate.nonNull(file);
            // Assertions run only when enabled; callers have already passed the file through
            // validateFile.
            assert file.exists();
            assert file.isFile();
            this.schema_ = schema;
            this.name_ = name;
            this.file_ = file;
        }

        public String getSchema() {
            return schema_;
        }

        public String getName() {
            return name_;
        }

        public long getSize() {
            // Read at call time; File.length returns 0 if the file was removed after lookup.
            return file_.length();
        }

        /**
         * Opens a new stream on each call; the caller owns it and must close it. A file removed
         * after lookup surfaces as a RuntimeException.
         */
        public InputStream getStream() {
            try {
                return new FileInputStream(file_);
            } catch (FileNotFoundException e) {
                throw new RuntimeException("File should exist", e);
            }
        }
    } // private class InstalledFile.
}
