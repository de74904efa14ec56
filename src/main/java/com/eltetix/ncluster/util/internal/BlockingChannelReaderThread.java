/*
 * Presents a blocking readable channel as a non-blocking pipe source by copying bytes on its own
 * thread. The constructor opens a pipe whose source end is non-blocking for the consumer and whose
 * sink end is blocking for this thread. Callers take nonblockingChannel() and then start the
 * thread. run() loops reading into buffer_ and writing to the sink until end-of-stream. It then
 * closes the input and the sink, so the consumer sees end-of-stream. On an I/O error it also
 * closes the source, so the consumer sees a closed channel instead.
 */
package com.eltetix.ncluster.util.internal;

import com.eltetix.ncluster.util.Validate;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.Pipe;
import java.nio.channels.ReadableByteChannel;

/** Turns a blocking {@link ReadableByteChannel} into a non-blocking {@link Pipe.SourceChannel}. */
public class BlockingChannelReaderThread extends Thread
{
	public BlockingChannelReaderThread (ReadableByteChannel blockingChannel) throws IOException
	{
		this (blockingChannel, 0);
	}

	public BlockingChannelReaderThread (ReadableByteChannel blockingChannel, int bufferCapacity) throws IOException
	{
		Validate.nonNull (blockingChannel);
		Validate.atLeast (bufferCapacity, 0L);
		// A capacity of zero means the default of 64 * 1024 = 65536 bytes.
		if (bufferCapacity == 0) bufferCapacity = 64 * 1024;

		blockingInputChannel_ = blockingChannel;
		buffer_ = ByteBuffer.allocate (bufferCapacity);

		Pipe pipe = Pipe.open ();
		readablePipeEnd_ = pipe.source ();
		readablePipeEnd_.configureBlocking (false);
		writablePipeEnd_ = pipe.sink ();
		// The sink blocks, so this thread waits while the consumer is behind instead of spinning
		// or dropping bytes.
		writablePipeEnd_.configureBlocking (true);
	}

	public Pipe.SourceChannel nonblockingChannel ()
	{ return readablePipeEnd_; }

	/**
	 * Closes the consumer's end and interrupts this thread. An interrupt during a blocking channel
	 * operation ends the loop with ClosedByInterruptException.
	 */
	public void closeAndInterrupt ()
	{
		try { readablePipeEnd_.close (); } catch (IOException e) { /* ignore */ }
		interrupt ();
	}

	// Thread

	@Override
	public void run ()
	{
		boolean error = false;
		try {
			while (blockingInputChannel_.read (buffer_) >= 0) {
				// Switches buffer_ from filling to draining, so the pipe write takes the bytes
				// just read.
				buffer_.flip ();
				writablePipeEnd_.write (buffer_);
				// Keeps any bytes the write left behind and makes room for the next read.
				buffer_.compact ();
			}
		}
		catch (ClosedByInterruptException e) {
			// okay, terminate thread
		}
		catch (IOException e) {
			error = true;
		}
		finally {
			try { blockingInputChannel_.close (); } catch (IOException e) { /* ignore */ }
			try { writablePipeEnd_.close (); } catch (IOException e) { /* ignore */ }
			if (error) { try { readablePipeEnd_.close (); } catch (IOException e) { /* ignore */ } }
		}
	}

	// BlockingChannelReaderThread

	private final ReadableByteChannel blockingInputChannel_;
	private final Pipe.SinkChannel writablePipeEnd_;
	private final Pipe.SourceChannel readablePipeEnd_;
	private final ByteBuffer buffer_;
}
