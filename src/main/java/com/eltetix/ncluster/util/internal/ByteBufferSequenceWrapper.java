/*
 * Exposes the bytes between a buffer's position and limit as a ByteSequence. The constructor keeps
 * a read-only duplicate, so later moves of the caller's position or limit do not change the
 * window. Every read goes through absolute gets or through fresh duplicates from duplicateThis, so
 * buffer_'s position and limit never move. That lets a sequence be read any number of times.
 */
package com.eltetix.ncluster.util.internal;

import com.eltetix.ncluster.util.ByteAppendable;
import com.eltetix.ncluster.util.ByteSequence;
import com.eltetix.ncluster.util.Validate;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Wraps a ByteBuffer to make it a {@link ByteSequence}. */
public final class ByteBufferSequenceWrapper
	implements ByteSequence
{
	public ByteBufferSequenceWrapper (ByteBuffer buffer)
	{
		Validate.nonNull (buffer);
		// The duplicate shares content with the caller's buffer, so changes to the bytes
		// themselves still show through.
		buffer_ = Buffers.newDuplicateBuffer (buffer, /*makeReadOnly=*/true);
	}

	// ByteSequence

	@Override
	public int size ()
	{ return buffer_.remaining (); }

	/**
	 * Indexes from the window's start. Example: position 4 and index 2 read absolute byte 6.
	 */
	@Override
	public byte byteAt (int index)
	{ return buffer_.get (buffer_.position () + index); }

	/** Returns a duplicate ByteBuffer that contains the given range and is read-only. */
	private ByteBuffer duplicateThis (int start, int end)
	{
		// The range is relative to the window. Example: position 4, start 1, end 3 gives a
		// duplicate over absolute bytes 5 to 7, exclusive.
		Validate.startEndRange (start, end, buffer_.remaining ());
		ByteBuffer duplicate = Buffers.newDuplicateBuffer (buffer_);
		duplicate.position (buffer_.position () + start);
		duplicate.limit (buffer_.position () + end);
		return duplicate;
	}

	@Override
	public void appendTo (ByteAppendable appendable) throws IOException
	{
		appendTo (0, size (), appendable);
	}

	@Override
	public void appendTo (int start, int end, ByteAppendable appendable) throws IOException
	{
		// Hands over a fresh duplicate, because the appendable may consume its position.
		appendable.append (duplicateThis (start, end));
	}

	@Override
	public void appendTo (ByteBuffer buffer)
	{
		appendTo (0, size (), buffer);
	}

	@Override
	public void appendTo (int start, int end, ByteBuffer buffer)
	{
		buffer.put (duplicateThis (start, end));
	}

	@Override
	public void copyTo (byte[] array)
	{
		copyTo (0, size (), array, 0);
	}

	@Override
	public void copyTo (int start, int end, byte[] array)
	{
		copyTo (start, end, array, 0);
	}

	@Override
	public void copyTo (int start, int end, byte[] array, int arrayStart)
	{
		ByteBuffer duplicate = duplicateThis (start, end);
		// remaining() here equals end - start, so exactly that many bytes land at
		// array[arrayStart] onward.
		duplicate.get (array, arrayStart, duplicate.remaining ());
	}

	@Override
	public ByteBufferSequenceWrapper subSequence (int start, int end)
	{
		return new ByteBufferSequenceWrapper (duplicateThis (start, end));
	}

	@Override
	public byte[] toArray ()
	{
		byte[] array = new byte[size ()];
		return toArray (array);
	}

	@Override
	public byte[] toArray (byte[] outArray)
	{
		// Reuses outArray when it is big enough; the bytes then start at index 0 and any extra
		// elements keep their old values. Otherwise a new array of exactly size() is returned.
		if (outArray.length < size ()) outArray = new byte[size ()];
		copyTo (outArray);
		return outArray;
	}

	// ByteBufferSequenceWrapper

	private final ByteBuffer buffer_;
}
