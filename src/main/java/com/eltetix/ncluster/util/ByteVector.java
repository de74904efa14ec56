package com.eltetix.ncluster.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Unlike most Java dynamic sequences, {@code ByteVector} allows direct access to byte arrays, to
 * aid in building efficient binary serialization.
 */
public final class ByteVector implements ByteSequence, ByteAppendable {

    /**
     * Holds the bytes of the sequence plus any spare capacity. Its position is the size of the
     * sequence, which is where subsequent bytes are inserted.
     */
    private ByteBuffer buffer_;

    /**
     * Create an empty sequence.
     */
    public ByteVector() {
        // This only sets the first allocation; the vector grows by half again when it fills.
        this(1024);
    }

    /**
     * Creates an empty sequence with an initial capacity of {@code initialCapacity} bytes.
     */
    public ByteVector(int initialCapacity) {
        // A negative initialCapacity fails here when the array is allocated, before any validation
        // runs.
        this(new byte[initialCapacity], 0, 0);
    }

    /**
     * Returns a sequence with backed by {@code initialArray} with an initial size of
     * {@code initialSize}.
     * 
     * @throws NullPointerException
     *             if {@code initialArray} is {@code null}.
     * @throws IndexOutOfBoundsException
     *             if {@code initialSize} is not within the bounds of {@code initialArray}.
     */
    public static ByteVector wrap(byte[] initialArray, int initialSize) {
        return wrap(initialArray, 0, initialSize);
    }

    /**
     * Returns a sequence with backed by {@code initialArray} with an initial size of
     * {@code initialSize}. The offset of {@code initialSize} is {@code arrayOffset}; that is, the
     * initial bytes of the sequence will be the bytes in the range
     * {@code [arrayOffset, arrayOffset + initialSize)} of {@code initialArray}.
     * 
     * @throws NullPointerException
     *             if {@code initialArray} is {@code null}.
     * @throws IndexOutOfBoundsException
     *             if {@code initialSize} is not within the bounds of {@code initialArray}.
     */
    public static ByteVector wrap(byte[] initialArray, int arrayOffset, int initialSize) {
        return new ByteVector(initialArray, arrayOffset, initialSize);
    }

    private ByteVector(byte[] initialArray, int arrayOffset, int initialSize) {
        Validate.nonNull(initialArray);
        Validate.indexRange(arrayOffset, initialSize, initialArray.length);
        this.buffer_ = ByteBuffer.wrap(initialArray);
        // Slicing makes index zero of the buffer line up with arrayOffset, so position, capacity
        // and absolute reads count from the sequence start. For example, an array of 100 with
        // arrayOffset 10 gives capacity 90.
        if (arrayOffset != 0) {
            this.buffer_.position(arrayOffset);
            this.buffer_ = this.buffer_.slice();
        }
        assert this.buffer_.hasArray();
        assert this.buffer_.arrayOffset() == arrayOffset;
        // The position holds the size, and the limit stays at capacity, so put does not stop short
        // once capacity has been ensured.
        this.buffer_.position(initialSize);
    }

    /**
     * The number of bytes inserted but not removed.
     * 
     * @see #setSize(int)
     */
    public int size() {
        return this.buffer_.position();
    }

    /**
     * The number of bytes which can be held by the sequence before it needs to be grown.
     * 
     * @see #ensureMinimumCapacity(int)
     */
    public int capacity() {
        return this.buffer_.capacity();
    }

    /**
     * Increases the capacity for the underlying array as necessary to ensure that this sequence can
     * hold at least {@code freeCapacity} more bytes than its current size.
     * 
     * @param freeCapacity
     *            the desired number of free bytes
     * @throws IllegalArgumentException
     *             if the resulting capacity would overflow
     */
    public void ensureFreeCapacity(int freeCapacity) {
        final int desiredSize = size() + freeCapacity;
        // The sum wraps negative past Integer.MAX_VALUE, for example size 10 plus
        // Integer.MAX_VALUE. A negative freeCapacity also fails this test.
        if (desiredSize < size()) {
            throw new IllegalArgumentException();
        }
        ensureMinimumCapacity(desiredSize);
    }

    /**
     * Increases the capacity for the underlying array as necessary to ensure that this sequence can
     * hold at least the number of elements specified by the minimum capacity argument.
     * 
     * @param minCapacity
     *            the desired minimum capacity
     */
    public void ensureMinimumCapacity(int minCapacity) {
        if (minCapacity > this.buffer_.capacity()) {
            final int originalSize = this.size();
            // Growing by half amortises repeated appends: 1024 becomes 1536. From capacity zero
            // the product is zero, so minCapacity alone decides.
            final int newChunkCapacity =
                    Math.max(minCapacity, (int) (1.5 * this.buffer_.capacity()));
            assert newChunkCapacity >= minCapacity;
            assert newChunkCapacity >= this.buffer_.capacity();
            // The new buffer has array offset zero. After growth, getCurrentArray and
            // getCurrentArrayOffset return new values, and earlier subsequences no longer share
            // bytes with this vector.
            ByteBuffer newBuffer = ByteBuffer.allocate(newChunkCapacity);
            // flip sets the limit to the size and the position to zero, so put copies exactly [0,
            // size()) and leaves newBuffer's position at the old size.
            this.buffer_.flip();
            newBuffer.put(this.buffer_);
            this.buffer_ = newBuffer;
            assert this.buffer_.hasArray();
            // The existing bytes were copied, so the size is unchanged.
            assert Integer.valueOf(size()).equals(originalSize);
            assert capacity() >= minCapacity;
        }
    }

    /**
     * Clears this ByteVector so that {@code size()} returns 0, but its capacity remains unchanged.
     */
    public void clear() {
        // Only the position and limit are reset. Old bytes stay in the array and can reappear
        // through setSize with reuseExistingArrayBytes.
        buffer_.clear();
    }

    /**
     * Increases or decreases the size of this ByteVector.
     *
     * <p>If the sequence size is increased, then the additional bytes will be filled with zeros.
     *
     * @see #clear()
     * @see #ensureMinimumCapacity(int)
     * @see #wrap(byte[], int)
     */
    public void setSize(int desiredSize) {
        setSize(desiredSize, false);
    }

    /**
     * Increases or decreases the size of this byte vector.
     * 
     * <p>
     * Exactly how the byte vector is resized depends on {@code reuseExistingArrayBytes}:
     * <ul>
     * <li>if {@code reuseExistingArrayBytes} is true, then the additional bytes will be filled with
     * whatever data happens to exist in the byte array which backs this vector; the capacity is
     * not grown.
     * <li>if {@code reuseExistingArrayBytes} is false, then the additional elements will be filled
     * with zeros, and this vector will have a capacity of at least {@code desiredSize}.
     * </ul>
     * 
     * @throws IndexOutOfBoundsException
     *             if {@code desiredSize} is negative.
     * @throws IllegalArgumentException
     *             if {@code reuseExistingArrayBytes} is true and {@code desiredSize} is larger
     *             than {@code this.capacity()}.
     * @see #clear()
     */
    public void setSize(int desiredSize, boolean reuseExistingArrayBytes) {
        if (desiredSize < 0) {
            throw new IndexOutOfBoundsException();
        }

        if (desiredSize > size()) {
            if (!reuseExistingArrayBytes) {
                // Grow before reading the array, because growth replaces it and zeroing the old
                // one would have no effect.
                ensureMinimumCapacity(desiredSize);
                byte[] array = getCurrentArray();
                int arrayOffset = getCurrentArrayOffset();
                int fromIndex = arrayOffset + size();
                int toIndex = arrayOffset + desiredSize;
                // Spare bytes may still hold data from before a clear or shrink, so they are
                // zeroed. For example, offset 0, size 4 and desiredSize 8 zero indices 4 to 7.
                Arrays.fill(array, fromIndex, toIndex, (byte) 0);
            } else if (desiredSize > capacity()) {
                throw new IllegalArgumentException();
            }
        }
        // Shrinking only moves the position; the dropped bytes stay in the array.
        this.buffer_.position(desiredSize);
    }

    /**
     * Returns the byte array backing this ByteVector. The returned byte array may contain arbitrary
     * bytes at positions greater than {@code size()}.
     * 
     * @see #getCurrentArrayOffset()
     */
    public byte[] getCurrentArray() {
        return this.buffer_.array();
    }

    /**
     * Returns the offset of the byte array backing this ByteVector at which the currently existing
     * bytes (those in the range {@code [0, size())} begin.
     * 
     * @see #getCurrentArray()
     */
    public int getCurrentArrayOffset() {
        return this.buffer_.arrayOffset();
    }

    @Override
    public byte byteAt(int index) {
        Validate.index(index, size());
        // An absolute get is relative to the slice, so no offset arithmetic is needed.
        return this.buffer_.get(index);
    }

    @Override
    public ByteVector append(byte byteToAppend) {
        // Capacity is ensured before put so put cannot overflow; this may replace buffer_.
        ensureFreeCapacity(1);
        this.buffer_.put(byteToAppend);
        return this;
    }

    @Override
    public ByteVector append(byte[] bytesToAppend) {
        Validate.nonNull(bytesToAppend);
        ensureFreeCapacity(bytesToAppend.length);
        this.buffer_.put(bytesToAppend);
        return this;
    }

    @Override
    public ByteVector append(byte[] appendFrom, int startIndex, int endIndex) {
        Validate.nonNull(appendFrom);
        int length = endIndex - startIndex;
        Validate.indexRange(startIndex, length, appendFrom.length);
        ensureFreeCapacity(length);
        this.buffer_.put(appendFrom, startIndex, length);
        return this;
    }

    @Override
    public ByteVector append(ByteBuffer byteBufferToAppend) {
        Validate.nonNull(byteBufferToAppend);
        ensureFreeCapacity(byteBufferToAppend.remaining());
        // This consumes the source: its position advances to its limit.
        this.buffer_.put(byteBufferToAppend);
        return this;
    }

    @Override
    public void appendTo(ByteAppendable buffer) throws IOException {
        appendTo(0, size(), buffer);
    }

    @Override
    public void appendTo(int srcIndex, int srcEndIndex, ByteAppendable buffer) throws IOException {
        Validate.startEndRange(srcIndex, srcEndIndex, size());
        Validate.nonNull(buffer);
        byte[] array = getCurrentArray();
        int arrayOffset = getCurrentArrayOffset();
        // ByteAppendable takes an end index, not a length, so both bounds are shifted by the array
        // offset. With offset 4, range [2, 6) becomes [6, 10).
        buffer.append(array, arrayOffset + srcIndex, arrayOffset + srcEndIndex);
    }

    @Override
    public void appendTo(ByteBuffer buffer) {
        appendTo(0, size(), buffer);
    }

    @Override
    public void appendTo(int srcIndex, int srcEndIndex, ByteBuffer buffer) {
        int length = srcEndIndex - srcIndex;
        Validate.indexRange(srcIndex, length, size());
        Validate.nonNull(buffer);
        byte[] array = getCurrentArray();
        int arrayOffset = getCurrentArrayOffset();
        // Unlike ByteAppendable, ByteBuffer.put takes a length. The target's position advances,
        // and a target with fewer than length bytes remaining throws BufferOverflowException.
        buffer.put(array, arrayOffset + srcIndex, length);
    }

    @Override
    public void copyTo(byte[] array) {
        Validate.nonNull(array);
        copyTo(0, size(), array, 0);
    }

    @Override
    public void copyTo(int srcIndex, int srcEndIndex, byte[] array) {
        copyTo(srcIndex, srcEndIndex, array, 0);
    }

    @Override
    public void copyTo(int srcStart, int srcEnd, byte[] array, int arrayOffset) {
        Validate.nonNull(array);
        int length = srcEnd - srcStart;
        Validate.indexRange(srcStart, length, size());
        // Both ranges are checked before the copy, so a bad range throws without writing any
        // bytes.
        Validate.indexRange(arrayOffset, length, array.length);
        byte[] thisArray = getCurrentArray();
        int thisArrayOffset = getCurrentArrayOffset();
        System.arraycopy(thisArray, thisArrayOffset + srcStart, array, arrayOffset, length);
    }

    /**
     * Returns a ByteVector comprised of a range of byte elements of this vector. The subsequence
     * starts with the byte at index {@code minIndex} and ends with the byte at index
     * {@code maxIndex - 1}.
     * 
     * <P>The returned vector is backed by this byte vector, so changes to one are reflected by
     * changes in the other.
     * 
     * <p>Note, however, that the returned vector does not follow this vector once this vector
     * grows into a new array.
     * 
     * @param minIndex
     *            low endpoint (inclusive) of the subsequence
     * @param maxIndex
     *            high endpoint (exclusive) of the subsequence
     * 
     * @return a subsequence of the specified range of this vector
     * @throws IndexOutOfBoundsException
     *             if minIndex < 0 or maxIndex > size()
     */
    public ByteVector subSequence(int minIndex, int maxIndex) {
        final int len = maxIndex - minIndex;
        Validate.indexRange(minIndex, len, size());
        // The new vector's capacity runs to the end of the shared array. Appending to it writes
        // over this vector's bytes from maxIndex onward until it has to grow.
        return wrap(getCurrentArray(), getCurrentArrayOffset() + minIndex, len);
    }

    /**
     * Returns a new byte array whose elements are copied from this ByteVector.
     * <em>The returned array is newly allocated and isn't referenced by this ByteVector!</em>
     * 
     * @see #toArray(byte[])
     */
    public byte[] toArray() {
        final byte[] array = new byte[this.size()];
        // For an empty vector this returns a zero-length array.
        return this.toArray(array);
    }

    /**
     * Returns a byte array whose elements are copied from this ByteVector. If {@code array} is too
     * small, a new array is allocated. <em>The returned array isn't referenced by this
     * ByteVector!</em>
     * 
     * @see #toArray()
     */
    public byte[] toArray(byte[] array) {
        Validate.nonNull(array);
        if (array.length < this.size()) {
            // A large enough array is returned as is. Bytes past size() keep their old values, so
            // callers need size() to know how many are valid.
            array = new byte[this.size()];
        }
        this.copyTo(array);
        return array;
    }

}
