/*
 * Writes emitted rows to a file as CSV through opencsv's CSVWriter. addValueCore buffers values in
 * curRow_ one column at a time, in ascending index order. emitRowCore then turns the buffered row
 * into strings, writes and flushes it, and clears the buffer for the next row. Only the CSV format
 * is accepted, and close must be called at the end to flush and release the file.
 */
package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import au.com.bytecode.opencsv.CSVWriter;

import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.util.internal.AbstractRowEmitter;
import com.eltetix.ncluster.sqlmr.util.internal.ValueRowBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Outputs rows to a file.
 * 
 **/
public final class FileRowEmitter extends AbstractRowEmitter {
    /**
     * Opened in the constructor on the target file and closed only by close().
     */
    private final CSVWriter writer_;
    /**
     * Holds the values of the row currently being built, typed by the emitter's column types.
     */
    private final ValueRowBuilder curRow_;
    
	/**************************************************/
	/*                                                */
	/*                 CONSTRUCTOR                    */
	/*                                                */
	/**************************************************/

    /**
     * Constructs a FileRowEmitter to write to the given file, using the given CSV format.
     * @param file
     * @param format
     * @param columnTypes
     * @throws IOException
     */
    public FileRowEmitter(File file, FileRowFormat format, List<SqlType> columnTypes) throws IOException {
        super(columnTypes);
        
        // Any other format, such as FileRowFormat.Text, is rejected before the file is opened.
        if (!(format instanceof FileRowFormat.CsvFileRowFormat)) {
            throw new RuntimeException("CSV is the only supported output format for FileRowEmitter");
        }
        
        FileRowFormat.CsvFileRowFormat csvFormat = (FileRowFormat.CsvFileRowFormat) format;
        
        // FileWriter truncates an existing file, so each emitter starts the file empty.
        writer_ = getWriter(new BufferedWriter(new FileWriter(file)), csvFormat);
        curRow_ = new ValueRowBuilder(columnTypes);
    }
    
	/**************************************************/
	/*                                                */
	/*                PUBLIC METHODS                  */
	/*                                                */
	/**************************************************/
    
    private CSVWriter getWriter(Writer writer, FileRowFormat.CsvFileRowFormat format) {
        // The writer uses the separator, quote and escape characters of the given format; for
        // FileRowFormat.CSV these are comma, double quote and backslash.
        return new CSVWriter(writer, format.getSeparatorCharacter(), format.getQuoteCharacter(), format.getEscapeCharacter());
    }
    
    /**
     * You <b>must</b> call this method when you are finished adding rows to this object.
     * @throws IOException
     */
    public void close() throws IOException {
        writer_.flush();
        writer_.close();
    }

    @Override
    protected void emitRowCore() {
        // The assert, active only when assertions are enabled, checks that every column was filled
        // before the row is emitted.
        int numCols = curRow_.getExpectedColumnTypes().size();
        assert numCols == curRow_.getAddedColumnCount();
        
        String[] rowData = new String[numCols];
        for(int i=0; i < numCols; i++) {
            if (curRow_.isNullAt(i)) {
                // A null value is handed to the writer as a null array entry rather than as a
                // string.
                rowData[i] = null;
            } else {
                rowData[i] = curRow_.getStringAt(i);
            }
        }
        
        try {
            writer_.writeNext(rowData);
            // Flushing after every row keeps the file current even before close is called.
            writer_.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        
        // Clearing resets the added-column count to zero, which lets addValueCore's assert expect
        // column 0 for the next row.
        curRow_.clearRow();
    }

    @Override
    protected void addValueCore(int addingColumnIndex, ValueHolder value) {
        // Values must arrive in column order: the index given must equal the number of values
        // already added.
        assert addingColumnIndex == curRow_.getAddedColumnCount();
        
        curRow_.addValue(value);
    }

    @Override
    protected void clearRowCore() {
        curRow_.clearRow();
    }
}
