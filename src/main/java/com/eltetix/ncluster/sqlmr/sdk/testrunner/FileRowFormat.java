package com.eltetix.ncluster.sqlmr.sdk.testrunner;

/**
 * Specifications for how to parse a text file as a set of SQL rows.
 */
public abstract class FileRowFormat {
    public static final CsvFileRowFormat CSV = new CsvFileRowFormat(',', '"', '\\');
    public static final TextFileRowFormat Text = new TextFileRowFormat('\t');
    
    /**
     * Returns the format matching the format declared by the data file.
     */
    public static FileRowFormat forDataFile(TestRunnerConfiguration.DataFile dataFile) {
        switch(dataFile.getFormat()) {
            case CSV:   return CSV;
            case Text:   return Text;
            // TSV is named explicitly so old configurations get a message pointing to Text rather
            // than the generic error.
            case TSV:   throw new RuntimeException("the 'TSV' format has been deprecated and replaced with the 'Text' format");
            default:    throw new RuntimeException("unsupported file format: " + dataFile.getFormat());
        }
    }
    
    /**
     * Package-private so only classes in this package, such as the two nested formats, can extend
     * it.
     */
    FileRowFormat() {}
    
    /**
     * The specifications for a text file: the separator character and the null string.
     */
    public static final class TextFileRowFormat extends FileRowFormat {
        private final char separatorCharacter_;
        private final String nullString_;

        public TextFileRowFormat(char separatorCharacter) {
            this.separatorCharacter_ = separatorCharacter;
            // The null marker is fixed to backslash-N and cannot be set through the constructor.
            this.nullString_ = "\\N";
        }
        
        public String getNullString() {
					      return nullString_;
					 }
        
        public char getSeparatorCharacter() {
            return separatorCharacter_;
        }
    }

    /**
     * The specifications for a CSV file: separator, quote and escape characters.
     */
    public static final class CsvFileRowFormat extends FileRowFormat {
        private final char quoteCharacter_;
        private final char escapeCharacter_;
        private final char separatorCharacter_;
        
        /**
         * Arguments go separator, quote, escape; for example, CSV passes comma, double quote and
         * backslash.
         */
        public CsvFileRowFormat(char separatorCharacter, char quoteCharacter, char escapeCharacter) {
            this.quoteCharacter_ = quoteCharacter;
            this.escapeCharacter_ = escapeCharacter;
            this.separatorCharacter_ = separatorCharacter;
        }
        
        public char getSeparatorCharacter() {
            return separatorCharacter_;
        }
        
        public char getQuoteCharacter() {
            return quoteCharacter_;
        }

        public char getEscapeCharacter() {
            return escapeCharacter_;
        }
    }
}
