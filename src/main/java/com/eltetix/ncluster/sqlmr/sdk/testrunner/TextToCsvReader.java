package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts a stream in text file format into a CSV stream.
 */
public class TextToCsvReader extends Reader {

    /**
     * Underlying reader to read from (text format)
     */
    private final Reader underlyingReader_;
    
    /**
     * Characters read so far that have not yet been read by the user
     */
    private CharBuffer charBuffer_;

    /**
     * Characters read so far that have not yet been used to flush the field
     */
    private CharBuffer currentFieldBuffer_;

    /**
     * If not null, then this character is the next one to be read and does not need
     * to be read from underlyingReader_ first.
     */
    private Character   peekCharacter_;
    
    /**
     * Format of the text input.
     */
    private final FileRowFormat.TextFileRowFormat inputFormat_;

    /**
     * This is the format to which we transformat input.
     */
    private final FileRowFormat.CsvFileRowFormat outputFormat_;
    
    /**
     * Default buffer size of input characters buffer.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Is being parsed escape sequence.
     */
    private boolean onEscape_;

    /**
     * Is at the beginning of a line.
     */
    private boolean atStartOfLine_;

    /**
     * Is at the end of the underlying stream.
     */
    private boolean atEndOfStream_;

    /**
     * Mapping of single-character backslash escapes to the characters they
     * stand for. The \x, octal and \N escapes are handled separately.
     */
    private Map<Character, Character> backslashSequenceMap_;

    public TextToCsvReader(Reader underlyingReader, 
                              FileRowFormat.TextFileRowFormat inputFormat, 
                              FileRowFormat.CsvFileRowFormat outputFormat) 
    {
        underlyingReader_ = underlyingReader;
        charBuffer_ = CharBuffer.allocate(BUFFER_SIZE);
        currentFieldBuffer_ = CharBuffer.allocate(BUFFER_SIZE);
        onEscape_ = false;
        atEndOfStream_ = false;
        atStartOfLine_ = true;
        peekCharacter_ = null;
        inputFormat_ = inputFormat;
        outputFormat_ = outputFormat;
        if (!inputFormat.getNullString().equals("\\N")) 
        {
            throw new RuntimeException(
                "TextToCsvReader only supports conversion between formats " +
                "using the default null characters.");
        }
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        if (atEndOfStream_) return -1;
        fillBufferAndFlip(len);
        int nAdded = Math.min(len, charBuffer_.remaining());
        charBuffer_.get(cbuf, off, nAdded);
        if (nAdded < len) 
        {
            atEndOfStream_ = true;
        }
        charBuffer_.compact();
        return nAdded;
    }

    @Override
    public void close() throws IOException
    {
        underlyingReader_.close();
    }

    private void fillBufferAndFlip(int requestedLength) throws IOException 
    {
        while (charBuffer_.position() < requestedLength) 
        {
            char[] readBuffer = new char[1];
            assert(readBuffer.length == 1);
            boolean done = readNext(readBuffer);
            if (done) 
            {
                // Always end lines by flushing the field.
                if (!atStartOfLine_) {
                    flushField(null);
                    atStartOfLine_ = true;
                }
                break;
            }
            char nextInUnderlying = readBuffer[0];
            atStartOfLine_ = false;
            if (!onEscape_) 
            {
                if (nextInUnderlying == '\\') 
                {
                    onEscape_ = true;
                }
                else if (nextInUnderlying == '\n')
                {
                    // End the field and the line
                    flushField("\n");
                    atStartOfLine_ = true;
                }
                else if (nextInUnderlying == '\r')
                {
                    // Keep \r\n as one line ending, and a lone \r as \r
                    char[] next = new char[1];
                    assert(next.length == 1);
                    boolean donePeeking = peekNext(next);
                    if (!donePeeking && (next[0] == '\n'))
                    {
                        // Skip the following "\n" character
                        flushField("\r\n");
                        readNext(next);
                    } 
                    else
                    {
                        flushField("\r");
                    }
                    atStartOfLine_ = true;
                }
                else if (nextInUnderlying == inputFormat_.getSeparatorCharacter())
                {
                    Character c = outputFormat_.getSeparatorCharacter();
                    flushField(c.toString());
                    
                }
                else if (nextInUnderlying == outputFormat_.getQuoteCharacter())
                {
                    addToCurrentField(outputFormat_.getQuoteCharacter());
                    addToCurrentField(outputFormat_.getQuoteCharacter());
                }
                else 
                {
                    addToCurrentField(nextInUnderlying);
                }
            }
            else 
            {
                onEscape_ = false;
                if (backslashSequenceMap_ == null) 
                {
                    backslashSequenceMap_ = new HashMap<Character, Character>();
                    backslashSequenceMap_.put('b', '\b');
                    backslashSequenceMap_.put('f', '\f');
                    backslashSequenceMap_.put('n', '\n');
                    backslashSequenceMap_.put('r', '\r');
                    backslashSequenceMap_.put('t', '\t');
                    backslashSequenceMap_.put('v', '\u000b');
                }
                if (nextInUnderlying == 'N')
                {
                    // protect the "\N" string quoting back
                    addToCurrentField('\\');
                    addToCurrentField('N');
                }
                else if (backslashSequenceMap_.containsKey(nextInUnderlying)) 
                {
                    addToCurrentField(backslashSequenceMap_.get(nextInUnderlying)); 
                }
                else if (nextInUnderlying == 'x') 
                {
                    // Peek the next 1-2 characters and parse as hex
                    String hex = "";
                    for (int i = 0; i < 2; i++)  
                    {
                        char[] next = new char[1];
                        assert next.length == 1;
                        boolean donePeeking = peekNext(next);
                        if (donePeeking || !isHexCharacter(next[0])) 
                        {
                            break;
                        }
                        boolean doneReading = readNext(next);
                        assert(!doneReading);
                        hex += next[0];
                    }
                    if (hex.length() < 1) 
                    {
                        throw new RuntimeException("invalid \\x escape sequence: no hex digits present");
                    }
                    
                    // Parse hex, check range, and add character if it's in range
                    short charValue = Short.parseShort(hex, 16);
                    if (0 < charValue && charValue < 128) 
                    {
                        addToCurrentField((char)charValue);
                    }
                    else 
                    {
                        throw new RuntimeException("non-ASCII characters not supported in " +
                                "Text format in TestRunner");
                    }
                }
                else if (isOctalCharacter(nextInUnderlying)) 
                {
                    // Peek the next 1-2 characters and parse as octal
                    String octal = "" + nextInUnderlying;
                    for (int i = 0; i < 2; i++)  
                    {
                        char[] next = new char[1];
                        assert next.length == 1;
                        boolean donePeeking = peekNext(next);
                        if (donePeeking || !isOctalCharacter(next[0])) 
                        {
                            break;
                        }
                        boolean doneReading = readNext(next);
                        assert(!doneReading);
                        octal += next[0];
                    }
                    // Parse octal, check range, and add character if it's in range
                    short charValue = Short.parseShort(octal, 8);
                    if (0 < charValue && charValue < 128) 
                    {
                        addToCurrentField((char)charValue);
                    }
                    else 
                    {
                        throw new RuntimeException("non-ASCII characters not supported in " +
                                "Text format in TestRunner");
                    }
                }
                else {
                    // \* to *, escaped again where CSV gives the character a meaning
                    if (nextInUnderlying == outputFormat_.getEscapeCharacter() || nextInUnderlying == outputFormat_.getQuoteCharacter())
                    {
                        addToCurrentField(outputFormat_.getEscapeCharacter());
                    }
                    addToCurrentField(nextInUnderlying);
                }
            }
        }
        charBuffer_.flip();
    }

    /**
     * Read one character (base) - unless it has been peeked.
     */
    private boolean readNext(char[] singleCharacterBuffer) throws IOException
    {
        assert(singleCharacterBuffer.length == 1);
        if (peekCharacter_ != null) 
        {
            singleCharacterBuffer[0] = peekCharacter_;
            peekCharacter_ = null;
            return false;
        }
        int nread = underlyingReader_.read(singleCharacterBuffer, 0, 1);
        boolean done = (nread < 0);
        return done;
    }

    /**
     * Peek at one character from reader stream.
     */
    private boolean peekNext(char[] singleCharacterBuffer) throws IOException
    {
        assert(singleCharacterBuffer.length == 1);
        if (peekCharacter_ != null) 
        {
            singleCharacterBuffer[0] = peekCharacter_;
            return false;
        }
        int nread = underlyingReader_.read(singleCharacterBuffer, 0, 1);
        boolean done = (nread < 0);
        if (!done) 
        {
            peekCharacter_ = singleCharacterBuffer[0];
        }
        return done;
    }

    private void addToCurrentField(char nextInUnderlying)
    {
        if (!currentFieldBuffer_.hasRemaining()) 
        {
            currentFieldBuffer_ = growCharBuffer(currentFieldBuffer_, 1.5);
        }
        currentFieldBuffer_.put(nextInUnderlying);
    }

    /**
     * Allocate new buffer growing by factor and copy the data into it.
     */
    private static CharBuffer growCharBuffer(CharBuffer buffer, double factor)
    {
        int oldCapacity = buffer.capacity();
        int newCapacity = (int)(factor * oldCapacity);
        if (newCapacity <= oldCapacity) 
        {
            // For too small numbers, factor does not work
            newCapacity = oldCapacity + 1;
        }
        CharBuffer newBuffer = CharBuffer.allocate(newCapacity);
        buffer.flip();
        newBuffer.put(buffer);
        return newBuffer; 
    }
    
    private static boolean isOctalCharacter(char c) 
    {
        return ('0' <= c) && (c <= '7');
    }
    
    private static boolean isHexCharacter(char c) 
    {
        return Character.isDigit(c) || ('A' <= c && c <= 'F') || ('a' <= c && c <= 'f');
    }
    
    /**
     * Append the current field, quoted, unless it is the null marker \N.
     * Then append the given characters.
     */
    private void flushField(String appendCharactersOrNull) 
    {
        currentFieldBuffer_.flip();
        int appendLength = (appendCharactersOrNull != null) ? appendCharactersOrNull.length() : 0;
        while (charBuffer_.remaining() < currentFieldBuffer_.remaining() + 2 + appendLength) 
        {
            // Grow char buffer but do not lose information.
            charBuffer_ = growCharBuffer(charBuffer_, 1.5);
        }
        if (!currentFieldBuffer_.toString().equals("\\N")) 
        {
            // A \N inside a longer field is a lone CSV escape before N, which reads as N.
            String processedString = currentFieldBuffer_.toString();
            charBuffer_.put(outputFormat_.getQuoteCharacter());
            charBuffer_.put(processedString);
            charBuffer_.put(outputFormat_.getQuoteCharacter());
        }
        if (appendCharactersOrNull != null) 
        {
            charBuffer_.put(appendCharactersOrNull);
        }
        currentFieldBuffer_.clear();
    }
}
