/*
 * Provides the output side of a test run backed by a single file. startOutputCore checks the
 * function's output columns against an optional expected schema and opens a FileRowEmitter on the
 * file. endOutputCore closes that emitter and returns a FileRowIterator that reads the same file
 * back with the emitter's column types. Because emitter_ carries the open emitter between the two
 * calls, startOutputCore must run before endOutputCore.
 */
package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.Validate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * An output provider that writes to a file. The file is specified in the constructor.
 *
 */
public class FileRowEmitterProvider extends AbstractOutputProvider {
    private final File file_;
    private final FileRowFormat format_;
    /**
     * Never null; an empty list disables the schema check.
     */
    private final List<ColumnDefinition> expectedSchemaOrEmpty_;
    /**
     * Set by startOutputCore and read by endOutputCore.
     */
    private FileRowEmitter emitter_;
    
    /**
     * The format comes from FileRowFormat.forDataFile, which throws for the TSV format and for
     * unknown formats.
     */
    public FileRowEmitterProvider(TestRunnerConfiguration.DataFile dataFile) {
        this(
                new File(dataFile.getFilename()), 
                FileRowFormat.forDataFile(dataFile), 
                dataFile.getSchema()
        );
    }
    
    public FileRowEmitterProvider(File file, FileRowFormat format) {
        // With no expected schema, any output columns are accepted.
        this(file, format, null);
    }
    
    public FileRowEmitterProvider(File file, FileRowFormat format, List<ColumnDefinition> expectedSchema) {
        Validate.nonNull(file);
        Validate.nonNull(format);
        
        file_ = file;
        format_ = format;
        
        // A null schema is stored as an empty list, so an empty expected schema also turns the
        // check off.
        if (expectedSchema == null) {
            expectedSchemaOrEmpty_ = Collections.emptyList();
        } else {
            expectedSchemaOrEmpty_ = expectedSchema;
        }
    }

    @Override
    protected RowEmitter startOutputCore(List<ColumnDefinition> columns) {
        List<SqlType> sqlTypes = ColumnDefinition.typesFromColumns(columns);
        
        // List.equals requires the same column definitions in the same order, so a reordered
        // schema also fails.
        if (!expectedSchemaOrEmpty_.isEmpty() && !expectedSchemaOrEmpty_.equals(columns)) {
            throw new RuntimeException("schema for output doesn't match expected schema");
        }
        
        try {
            emitter_ = new FileRowEmitter(file_, format_, sqlTypes);
        } catch (IOException e) {
            // The IOException is replaced by a message that names the backing file.
            throw new RuntimeException("failed to open backing file \"" + file_ + "\"");
        }
        
        return emitter_;
    }

    @Override
    protected RowIterator endOutputCore() {
        try {
            // Closing flushes and releases the file before it is reopened for reading.
            emitter_.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        
        try {
            // The iterator reads the file in the same format used to write it, with the column
            // types the emitter was built with.
            return new FileRowIterator(file_, format_, emitter_.getExpectedColumnTypes());
        } catch (FileNotFoundException e) {
            throw new RuntimeException("backing file for this FileRowEmitter (" + file_ + ") no longer exists");
        }
    }
}
