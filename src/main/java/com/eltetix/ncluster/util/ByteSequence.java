package com.eltetix.ncluster.util;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * {@code ByteSequence} is a common interface for representing a sequence of bytes. However, this
 * interface doesn't define how the byte sequence is represented. This interface is used to 
 * represent a sequence of bytes that is backed by a variety of data structures. 
 * 
 * @see ByteVector
 */
public interface ByteSequence {

    /**
     * The index of the next byte to insert into a {@link ByteSequence}, or the number of bytes in
     * the {@link ByteSequence}.
     */
    int size();

    /**
     * Retrieves the byte at the specified index.
     * 
     * @param index
     *            The index to read from.
     * 
     * @return the byte at {@code index}.
     * @throws IndexOutOfBoundsException
     *             if {@code index} is not in the range {@code [0, size())}.
     */
    byte byteAt(int index);

    /**
     * Appends the whole sequence, from index zero to size(), to buffer.
     */
    void appendTo(ByteAppendable buffer) throws IOException;

    /**
     * The range is half-open, [srcIndex, srcEndIndex), the same convention as subSequence; an
     * empty range appends nothing.
     */
    void appendTo(int srcIndex, int srcEndIndex, ByteAppendable buffer) throws IOException;

    void appendTo(ByteBuffer buffer);

    void appendTo(int srcIndex, int srcEndIndex, ByteBuffer buffer);

    /**
     * Copies to the start of array, which must hold at least size() bytes.
     */
    void copyTo(byte[] array);

    void copyTo(int srcIndex, int srcEndIndex, byte[] array);

    /**
     * Copies bytes from this sequence to {@code array}. Does not allocate a new byte array chunk,
     * so it is more efficient than {@link #toArray()}.
     * 
     * @param srcIndex
     *            The inclusive index at which to begin copying elements from this sequence.
     * @param srcEndIndex
     *            The exclusive index at which to stop copying elements from this sequence.
     * @param array
     *            The array to hold the copied bytes.
     * @param arrayOffset
     *            The index within {@code array} at which to begin copying.
     */
    void copyTo(int srcIndex, int srcEndIndex, byte[] array, int arrayOffset);

    /**
     * Returns a sequence backed by this sequence. The returned sequence starts at element
     * {@code srcIndex} and ends at {@code srcEndIndex-1}. The subsequence is backed by this
     * sequence, so changes to one affect the other.
     * 
     * @throws IndexOutOfBoundsException
     *             if {@code [srcIndex, srcEndIndex)} is not a range within the bounds of this
     *             sequence.
     */
    ByteSequence subSequence(int srcIndex, int srcEndIndex);

    byte[] toArray();

    /**
     * The result may be preferredArrayToUse or a new array, so callers must use the returned
     * reference.
     */
    byte[] toArray(byte[] preferredArrayToUse);
}
