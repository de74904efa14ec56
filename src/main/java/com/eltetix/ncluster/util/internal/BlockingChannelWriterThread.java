/*
 * Presents a blocking writable channel as a non-blocking pipe sink by copying bytes on its own
 * thread. The producer writes into the non-blocking sink end. run() does blocking reads from the
 * source end into buffer_ and writes them to the blocking output. When the sink is closed, the
 * source read returns -1 once the buffered bytes are drained. The thread then closes the output
 * and the source. On an I/O error it also closes the sink, so the producer's later writes fail.
 */
package com.eltetix.ncluster.util.internal;

import com.eltetix.ncluster.util.Validate;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.Pipe;
import java.nio.channels.WritableByteChannel;

/** Turns a blocking {@link WritableByteChannel} into a non-blocking {@link Pipe.SinkChannel}. */
public class BlockingChannelWriterThread extends Thread
{
	public BlockingChannelWriterThread (WritableByteChannel blockingChannel) throws IOException
	{
		this (blockingChannel, 0);
	}

	public BlockingChannelWriterThread (WritableByteChannel blockingChannel, int bufferCapacity) throws IOException
	{
		Validate.nonNull (blockingChannel);
		Validate.atLeast (bufferCapacity, 0L);
		if (bufferCapacity == 0) bufferCapacity = 64 * 1024;

		blockingOutputChannel_ = blockingChannel;
		buffer_ = ByteBuffer.allocate (bufferCapacity);

		Pipe pipe = Pipe.open ();
		readablePipeEnd_ = pipe.source ();
		// The source blocks, so this thread sleeps until the producer writes or closes the sink.
		readablePipeEnd_.configureBlocking (true);
		writablePipeEnd_ = pipe.sink ();
		writablePipeEnd_.configureBlocking (false);
	}

	public Pipe.SinkChannel nonblockingChannel ()
	{ return writablePipeEnd_; }

	/**
	 * Closing the sink lets run() drain the pending bytes and close the output. join() then waits
	 * for that to finish, so everything written before this call reaches the blocking channel.
	 */
	public void closeAndJoin () throws InterruptedException
	{
		try { writablePipeEnd_.close (); } catch (IOException e) { /* ignore */ }
		join ();
	}

	/**
	 * Stops without waiting. Bytes still in the pipe or in buffer_ may never reach the output.
	 */
	public void closeAndInterrupt ()
	{
		try { writablePipeEnd_.close (); } catch (IOException e) { /* ignore */ }
		interrupt ();
	}

	// Thread

	@Override
	public void run ()
	{
		boolean error = false;
		try {
			while (readablePipeEnd_.read (buffer_) >= 0) {
				buffer_.flip ();
				blockingOutputChannel_.write (buffer_);
				// Keeps any bytes the output write did not take at the front of buffer_ for the
				// next pass.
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
			try { blockingOutputChannel_.close (); } catch (IOException e) { /* ignore */ }
			try { readablePipeEnd_.close (); } catch (IOException e) { /* ignore */ }
			if (error) { try { writablePipeEnd_.close (); } catch (IOException e) { /* ignore */ } }
		}
	}

	// BlockingChannelWriterThread

	private final WritableByteChannel blockingOutputChannel_;
	private final Pipe.SinkChannel writablePipeEnd_;
	private final Pipe.SourceChannel readablePipeEnd_;
	private final ByteBuffer buffer_;
}
