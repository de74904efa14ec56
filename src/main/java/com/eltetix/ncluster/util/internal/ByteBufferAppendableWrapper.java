/*
 * Adapts a ByteBuffer to ByteAppendable by relative puts into the wrapped buffer. Each put
 * advances the buffer's position, and a put that does not fit throws BufferOverflowException.
 */
package com.eltetix.ncluster.util.internal;

import com.eltetix.ncluster.util.ByteAppendable;
import com.eltetix.ncluster.util.Validate;

import java.nio.ByteBuffer;

/** Wraps a ByteBuffer to make it {@link ByteAppendable}. */
public final class ByteBufferAppendableWrapper
	implements ByteAppendable
{
	public ByteBufferAppendableWrapper (ByteBuffer buffer)
	{
		Validate.nonNull (buffer);
		buffer_ = buffer;
	}

	// ByteAppendable

	@Override
	public ByteBufferAppendableWrapper append (byte b)
	{
		buffer_.put (b);
		return this;
	}

	@Override
	public ByteBufferAppendableWrapper append (byte[] array)
	{
		buffer_.put (array);
		return this;
	}

	@Override
	public ByteBufferAppendableWrapper append (byte[] array, int start, int end)
	{
		// end is exclusive. Example: start 2, end 5 puts 3 bytes, array[2] through array[4].
		int amount = end - start;
		buffer_.put (array, start, amount);
		return this;
	}

	@Override
	public ByteBufferAppendableWrapper append (ByteBuffer buffer)
	{
		// Consumes all remaining bytes of the argument, advancing its position to its limit.
		buffer_.put (buffer);
		return this;
	}

	// ByteBufferAppendableWrapper

	private final ByteBuffer buffer_;
}
