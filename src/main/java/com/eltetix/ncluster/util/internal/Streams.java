package com.eltetix.ncluster.util.internal;

import com.eltetix.ncluster.util.Validate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Implements useful methods for copying between streams. */
public final class Streams
{
	private Streams () { }

	/** Reads from <code>input</code> until the end-of-stream and writes to <code>output</code>. */
	public static void copyInputToOutput (InputStream input, OutputStream output) throws IOException
	{
		// Uses a fresh 128 * 1024 = 131072 byte buffer.
		copyInputToOutput (input, output, null);
	}

	/**
	 * Reads from <code>input</code> until the end-of-stream and writes to <code>output</code>,
	 * using <code>inputBuffer</code> as the intermediate buffer during copying.
	 *
	 * @param inputBuffer The buffer to use, or null if up to a default number of bytes should be allocated.
	 */
	public static void copyInputToOutput (InputStream input, OutputStream output, byte[] inputBuffer) throws IOException
	{
		Validate.nonNull (input);
		Validate.nonNull (output);
		if (inputBuffer == null) inputBuffer = new byte[gDefaultInputBufferSize];
		// A zero-length buffer would make read return 0 forever and never reach end-of-stream.
		Validate.atLeast (inputBuffer.length, 1L);
		// Neither stream is closed or flushed here; the caller owns both.
		while (true) {
			int amountRead = input.read (inputBuffer);
			if (amountRead == -1) break;
			output.write (inputBuffer, 0, amountRead);
		}
	}

	private static final int gDefaultInputBufferSize = 128 * 1024;
}
