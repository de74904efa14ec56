/*
 * Static helpers for ByteBuffer creation, duplication, range copying and filling, plus a growth
 * formula for capacities. Only the static methods are meant to be used; the private constructor
 * blocks instances.
 */
package com.eltetix.ncluster.util.internal;

import com.eltetix.ncluster.util.Validate;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class Buffers
{
	private Buffers ()
	{ }

	public static ByteBuffer newByteBuffer (ByteOrder order, int capacity, boolean direct)
	{
		Validate.nonNull (order);
		Validate.atLeast (capacity, 0L);

		ByteBuffer buffer;
		if (direct)
			buffer = ByteBuffer.allocateDirect (capacity);
		else
			buffer = ByteBuffer.allocate (capacity);
		// allocate and allocateDirect return big-endian buffers, so the requested order has to be
		// set here.
		buffer.order (order);
		return buffer;
	}

	public static ByteBuffer newNativeByteBuffer (int capacity, boolean direct)
	{
		return newByteBuffer (ByteOrder.nativeOrder (), capacity, direct);
	}

	public static ByteBuffer newDuplicateBuffer (ByteBuffer buffer)
	{
		Validate.nonNull (buffer);
		return newDuplicateBuffer (buffer, /*makeReadOnly=*/false);
	}

	public static ByteBuffer newDuplicateBuffer (ByteBuffer buffer, boolean makeReadOnly)
	{
		Validate.nonNull (buffer);
		ByteBuffer duplicate;
		if (!makeReadOnly)
			duplicate = buffer.duplicate ();
		else
			duplicate = buffer.asReadOnlyBuffer ();
		// duplicate() and asReadOnlyBuffer() give a big-endian view whatever the source's order,
		// so the source's order is copied over.
		duplicate.order (buffer.order ());
		return duplicate;
	}

	public static void copyTo (ByteBuffer src, ByteBuffer dst)
	{
		Validate.nonNull (src);
		Validate.nonNull (dst);
		int srcPosition = src.position ();
		int srcLimit = src.limit ();
		copyTo (src, srcPosition, srcLimit, dst);
	}

	/**
	 * Copies src bytes in [srcPosition, srcLimit) into dst, advancing dst's position by srcLimit -
	 * srcPosition. src's position and limit are restored in the finally block, even if dst.put
	 * throws BufferOverflowException. Example: src at position 2, limit 10, copying 4..8 puts 4
	 * bytes into dst and leaves src at 2 and 10.
	 */
	public static void copyTo (ByteBuffer src, int srcPosition, int srcLimit, ByteBuffer dst)
	{
		Validate.nonNull (src);
		Validate.nonNull (dst);
		Validate.atMost (srcPosition, srcLimit);
		int amount = srcLimit - srcPosition;
		Validate.indexRange (srcPosition, amount, src.capacity ());
		int oldPosition = src.position ();
		int oldLimit = src.limit ();
		try {
			// The limit is set before the position, since a position past the current limit would
			// be rejected.
			src.limit (srcLimit);
			src.position (srcPosition);
			dst.put (src);
		}
		finally {
			src.limit (oldLimit);
			src.position (oldPosition);
		}
	}

	public static void fill (ByteBuffer buffer, int fromPosition, int toLimit, byte value)
	{
		Validate.nonNull (buffer);
		// Checks against the limit, not the capacity. The buffer's own position is not used or
		// moved.
		Validate.indexRange (fromPosition, toLimit - fromPosition, buffer.limit ());
		if (buffer.hasArray ()) {
			byte[] array = buffer.array ();
			int fromIndex = buffer.arrayOffset () + fromPosition;
			int toIndex = buffer.arrayOffset () + toLimit;
			Arrays.fill (array, fromIndex, toIndex, value);
		}
		else {
			// Used for buffers without an accessible array, such as direct buffers. Absolute puts
			// leave the position unchanged.
			for (int i = fromPosition; i < toLimit; ++i) buffer.put (i, value);
		}
	}

	/**
	 * Returns an int greater than <code>currentCapacity</code> that can be used
	 * to grow a collection with a given approximate growth factor that's
	 * at least 1.1.
	 */
	public static int getGrownCapacity (int currentCapacity, float growthFactor)
	{
		Validate.atLeast (currentCapacity, 1L);
		Validate.atLeast (growthFactor, 1.1);
		// Example: a capacity of 10 with a factor of 1.5 gives 16.0, which becomes 16. The +1
		// keeps the result above currentCapacity even for small values.
		float newCapacity = currentCapacity * growthFactor + 1;
		if (newCapacity > Integer.MAX_VALUE) throw new IllegalArgumentException ("Grow capacity overflows `int`");
		return (int) newCapacity;
	}
}
