/*
 * Reads from a channel until the destination buffer is full. The private constructor keeps the
 * class static-only.
 */
package com.eltetix.ncluster.util.internal;

import com.eltetix.ncluster.util.Validate;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/** Implements useful methods that {@link java.nio.channels.Channels} doesn't. */
public final class Channels
{
	private Channels () { }

	/** Fully reads from <code>srcChannel</code> to <code>dstBuffer</code>. */
	public static void sourceToSink (ReadableByteChannel srcChannel, ByteBuffer dstBuffer) throws IOException
	{
		Validate.nonNull (srcChannel);
		Validate.nonNull (dstBuffer);
		try {
			// A partial read just loops again, so the buffer ends full, with its position at its
			// limit.
			while (dstBuffer.remaining () > 0) {
				int bytesRead = srcChannel.read (dstBuffer);
				if (bytesRead == -1) {
					// Only an IOException closes srcChannel. This RuntimeException passes through
					// with the channel still open.
					throw new RuntimeException ("Unexpectedly reached end-of-stream while reading");
				}
				assert bytesRead >= 0;
			}
		}
		catch (IOException e) {
			// A failed channel is closed before the original exception is rethrown. A failure
			// while closing is dropped so it does not hide the first one.
			try { srcChannel.close (); } catch (IOException e1) { /* ignore */ }
			throw e;
		}
	}
}
