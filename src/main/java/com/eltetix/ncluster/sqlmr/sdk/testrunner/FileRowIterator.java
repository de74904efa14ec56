package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import au.com.bytecode.opencsv.CSVReader;

import com.eltetix.ncluster.sqlmr.ClientVisibleException;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.util.internal.AbstractRowIterator;
import com.eltetix.ncluster.sqlmr.util.internal.ValueRowBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

/**
 * A row iterator that pulls data from a file. This implementation is CSV
 * parsing specific (it uses a {@link au.com.bytecode.opencsv.CSVReader} to do
 * the parsing).
 */
public final class FileRowIterator extends AbstractRowIterator {
    private final ValueRowBuilder currentRowBuilder_;
    private final CSVReader reader_;
    /**
     * Guards getValueCore: values may be read only after advanceToNextRow has been called at least
     * once.
     */
    private boolean advancedOnce_;
    /**
     * Set once the end of the file is reached. At that point the reader is already closed, so
     * later calls return false without touching it.
     */
    private boolean closed_;
    /**
     * Assigned by getReader during construction. For a text format it is FileRowFormat.CSV, the
     * format TextToCsvReader converts into.
     */
    private FileRowFormat.CsvFileRowFormat csvParserFormat_;

    /**
     * Construct an iterator from a CSV file.
     *
     * @param file file
     * @param format file format
     * @param columnTypes the column types in the rows
     * @throws FileNotFoundException file not found
     */
    public FileRowIterator(
            File file,
            FileRowFormat format,
            List<SqlType> columnTypes) throws FileNotFoundException {
        super(columnTypes);

        // getReader sets csvParserFormat_ as a side effect, so it must run before the assert and
        // before any use of that field.
        this.reader_ = getReader(
                new BufferedReader(new InputStreamReader(new FileInputStream(file))),
                format);
        assert csvParserFormat_ != null;
        currentRowBuilder_ = new ValueRowBuilder(getColumnTypes());
        advancedOnce_ = false;
    }

    /**
     * Construct an iterator from a CSV file.
     *
     * @param file file
     * @param format file format
     * @param firstColumnType the type of the first column in the rows
     * @param moreColumnTypes the type of the remaining columns in the rows
     * @throws FileNotFoundException file not found
     */
    public FileRowIterator(
            File file,
            FileRowFormat format,
            SqlType firstColumnType,
            SqlType ... moreColumnTypes) throws FileNotFoundException {
        super(firstColumnType, moreColumnTypes);

        this.reader_ = getReader(
                new BufferedReader(new InputStreamReader(new FileInputStream(file))),
        format);
        assert csvParserFormat_ != null;
        currentRowBuilder_ = new ValueRowBuilder(getColumnTypes());
        advancedOnce_ = false;
    }

    /**
     * Construction a row iterator for reaading rows from a data
     * file.
     *
     * @param inputFile the definition of the data file
     * @throws FileNotFoundException file not found
     */
    public FileRowIterator(TestRunnerConfiguration.DataFile inputFile) throws FileNotFoundException {
        this(
                new File(inputFile.getFilename()),
                FileRowFormat.forDataFile(inputFile),
                ColumnDefinition.typesFromColumns(inputFile.getSchema()));
    }

    /**
     * Text formats are converted to CSV on the fly, so a single CSVReader parses both kinds. Any
     * other FileRowFormat subtype throws an Error.
     */
    private CSVReader getReader(Reader reader,
                                FileRowFormat format) {
        Reader inputToParser = null;
        if (format instanceof FileRowFormat.CsvFileRowFormat) {
            csvParserFormat_ = (FileRowFormat.CsvFileRowFormat) format;
            inputToParser = reader;
        } else if (format instanceof FileRowFormat.TextFileRowFormat) {
            FileRowFormat.TextFileRowFormat inputFormat = (FileRowFormat.TextFileRowFormat) format;
            csvParserFormat_ = FileRowFormat.CSV;
            inputToParser = new TextToCsvReader(reader, inputFormat, csvParserFormat_);
        } else {
            throw new Error();
        }
        return new CSVReader(
                inputToParser,
                csvParserFormat_.getSeparatorCharacter(),
                csvParserFormat_.getQuoteCharacter(),
                csvParserFormat_.getEscapeCharacter(),
                0, // Do not skip lines at start of file
                false
        );
    }

    /**
     * Returns false at the end of the file and on every later call. Throws ClientVisibleException
     * when a row's column count differs from the column types.
     */
    public boolean advanceToNextRow() {
        // Set before the end check. After a call that returns false, getValueCore no longer
        // throws.
        advancedOnce_ = true;
        String[] currentRow;

        if (closed_) {
            return false; // read to the end and released
        }
        try {
            // Ignore empty lines (which are represented by singleton lists
            // with one empty String), unless a row has one column: then it is a NULL.
            currentRow = reader_.readNext();
            // A blank or whitespace-only line is skipped only when there are two or more columns.
            // With three columns a blank line disappears. With one column it becomes a row holding
            // a single NULL.
            while (currentRow != null && getColumnTypes().size() > 1 &&
                    currentRow.length == 1 &&
                    currentRow[0].trim().equals("")) {
                currentRow = reader_.readNext();
            }
            if (currentRow == null) {
                closed_ = true;
                reader_.close(); // no more rows: release the file
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (currentRow == null) {
            return false; // no more rows to read
        }

        // For example, 3 column types and the line "a,b" give "Expected row with 3 columns but got
        // 2 columns."
        if (getColumnTypes().size() != currentRow.length) { // NOPMD
            throw new ClientVisibleException(
                    "Expected row with " + getColumnTypes().size() + " columns" +
                            " but got " + currentRow.length + " columns." +
                            " Row data: '" + Arrays.toString(currentRow) + "'");
        }

        // The same builder is reused for every row, so the previous row's values must be cleared
        // first.
        currentRowBuilder_.clearRow();
        for (int i = 0; i < currentRow.length; i++) {
            // Only a zero-length field becomes NULL. A field of spaces stays a string, and an
            // empty string value cannot be written.
            if (currentRow[i].length() == 0) { // NOPMD
                currentRowBuilder_.addNull(); // empty CSV column = null
            } else {
                currentRowBuilder_.addString(currentRow[i]);
            }
        }
        return true;
    }

    protected void getValueCore(int columnIndex, ValueHolder valueHolder) {
        if (!advancedOnce_) {
            throw new RuntimeException(
               "Row iterator cannot be accessed since it must be advanced before use");
        }
        currentRowBuilder_.getValueAt(columnIndex, valueHolder);
    }
}
