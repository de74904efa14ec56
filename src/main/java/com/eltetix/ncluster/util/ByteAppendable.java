package com.eltetix.ncluster.util;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Represents an output stream of bytes. This interface is used so that sources of bytes (such as
 * {@link ByteVector}) can give their bytes to a sink (e.g. an OutputStream or Printer) without
 * first making an expensive copy of those bytes.
 * 
 * @see ByteSequence
 * @see ByteVector
 */
public interface ByteAppendable {

    /**
     * Adds one byte at the end of the sink and returns a ByteAppendable, so calls can be chained.
     */
    ByteAppendable append(byte byteToAppend) throws IOException;

    /**
     * Appends every byte of bytesToAppend in index order; a zero-length array appends nothing.
     */
    ByteAppendable append(byte[] bytesToAppend) throws IOException;

    /**
     * Appends a portion of a byte array.
     * 
     * @param appendFrom
     *            The array to append some bytes from.
     * @param startIndex
     *            The index to start appending from.
     * @param endIndex
     *            The index one past the end of the portion to append.
     * 
     * @throws NullPointerException
     *             if {@code appendFrom} refers to {@code null}.
     * @throws IndexOutOfBoundsException
     *             if {@code [startIndex, endIndex)} is not a range within the bounds of
     *             {@code appendFrom}.
     */
    ByteAppendable append(byte[] appendFrom, int startIndex, int endIndex) throws IOException;

    /**
     * Appends the byte sequence captured by {@code byteBufferToAppend} to the sequence of bytes
     * represented by this instance.
     * 
     * @throws NullPointerException
     *             if {@code byteBufferToAppend} refers to {@code null}.
     */
    ByteAppendable append(ByteBuffer byteBufferToAppend) throws IOException;
}
