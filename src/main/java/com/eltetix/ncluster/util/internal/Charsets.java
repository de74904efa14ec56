package com.eltetix.ncluster.util.internal;

import com.eltetix.ncluster.util.Validate;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Various useful functions for {@link Charset}s that {@link java.nio.charset.StandardCharsets} doesn't provide.
 */
public final class Charsets
{
	private Charsets ()
	{ }

	/** Returns a CharsetEncoder that reports when errors occur. */
	public static CharsetEncoder newReportingEncoder (Charset charset)
	{
		Validate.nonNull (charset);
		CharsetEncoder encoder = charset.newEncoder ();
		// REPORT makes encode return an error CoderResult instead of replacing or skipping input;
		// handleCoderResult turns it into IllegalArgumentException.
		encoder.onMalformedInput (CodingErrorAction.REPORT);
		encoder.onUnmappableCharacter (CodingErrorAction.REPORT);
		return encoder;
	}

	// Decoder Methods

	public static CharsetDecoder newReportingDecoder (Charset charset)
	{
		Validate.nonNull (charset);
		CharsetDecoder decoder = charset.newDecoder ();
		decoder.onMalformedInput (CodingErrorAction.REPORT);
		decoder.onUnmappableCharacter (CodingErrorAction.REPORT);
		return decoder;
	}

	/**
	 * Encodes the <b>entire</b> input character buffer into <b>exactly</b> filling
	 * the given byte buffer. Will throw an exception on malformed input, unmappable characters,
	 * buffer underflow, buffer overflow, and other error cases.
	 * 
	 * @see CharsetEncoder#encode(CharBuffer, ByteBuffer, boolean)
	 * @see CharsetEncoder#flush(ByteBuffer)
	 */
	public static void encodeCharacters (CharBuffer in, ByteBuffer out, CharsetEncoder charsetEncoder)
	{
		Validate.nonNull (in);
		Validate.nonNull (out);
		Validate.nonNull (charsetEncoder);

		// Empty input returns at once, writing nothing to out and leaving the encoder state
		// untouched.
		if (in.remaining () == 0) return;

		// Reset lets a reused encoder start a new operation; after a finished one, encode would
		// otherwise throw IllegalStateException.
		charsetEncoder.reset ();
		CoderResult encodeResult = charsetEncoder.encode (in, out, /*endOfInput=*/true);
		handleCoderResult (encodeResult, charsetEncoder.charset (), in.remaining ());

		// flush writes any trailing bytes a stateful charset holds back; it is only allowed after
		// encode with endOfInput true.
		CoderResult flushResult = charsetEncoder.flush (out);
		handleCoderResult (flushResult, charsetEncoder.charset (), /*sourceBufferRemaining=*/0);
	}

	/**
	 * Decodes the <b>entire</b> byte buffer into <b>exactly</b> filling the given character buffer.
	 * Will throw an exception on malformed input, buffer underflow, buffer overflow, and
	 * other error cases.
	 * 
	 * @see CharsetDecoder#decode(ByteBuffer, CharBuffer, boolean)
	 * @see CharsetDecoder#flush(CharBuffer)
	 */
	public static void decodeCharacters (ByteBuffer in, CharBuffer out, CharsetDecoder charsetDecoder)
	{
		Validate.nonNull (in);
		Validate.nonNull (out);
		Validate.nonNull (charsetDecoder);

		if (in.remaining () == 0) return;

		charsetDecoder.reset ();
		CoderResult decodeResult = charsetDecoder.decode (in, out, /*endOfInput=*/true);
		handleCoderResult (decodeResult, charsetDecoder.charset (), in.remaining ());

		CoderResult flushResult = charsetDecoder.flush (out);
		handleCoderResult (flushResult, charsetDecoder.charset (), /*sourceBufferRemaining=*/in.remaining ());
	}

	/** Handles a {@link CoderResult} from {@link CharsetEncoder} or {@link CharsetDecoder}. */
	private static void handleCoderResult (CoderResult coderResult, Charset charset, int sourceBufferRemaining)
	{
		assert coderResult != null;
		assert charset != null;
		assert sourceBufferRemaining >= 0;

		// Underflow is the normal result, but counts as success only once all input is consumed.
		if (coderResult.isUnderflow ()) {
			// Check that there are no remaining input characters.
			if (sourceBufferRemaining == 0) {
				return;
			}
			else {
				throw new IllegalArgumentException ("Insufficient characters to encode or decode string");
			}
		}
		else if (coderResult.isOverflow ()) {
			// Overflow means the output buffer had too little room.
			throw new BufferOverflowException ();
		}
		else {
			assert coderResult.isError ();

			if (coderResult.isUnmappable ()) {
				throw new IllegalArgumentException ("No mapping to character set " + charset.displayName ());
			}
			else if (coderResult.isMalformed ()) {
				throw new IllegalArgumentException ("Illegal byte sequence for character set " + charset.displayName ());
			}
			else {
				// An error CoderResult is always malformed or unmappable, so this is not expected
				// to be reached.
				throw new Error ();
			}
		}
	}
}
