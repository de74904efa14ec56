package com.eltetix.ncluster.util.internal;

import com.eltetix.ncluster.sqlmr.SqlValueFormatException;

import java.io.IOException;

public final class PrimitiveTypes
{
	private PrimitiveTypes ()
	{ }

	// Parsing

	/**
	 * Returns the short represented by the given string.
	 *
	 * @throws NumberFormatException if the string doesn't represent a valid short.
	 */
	public static short parseShort (CharSequence value)
	{
		// A null value throws NullPointerException. Surrounding whitespace is rejected by the
		// integer parsers.
		return Short.parseShort (value.toString ());
	}

	/**
	 * Returns the int represented by the given string.
	 *
	 * @throws NumberFormatException if the string doesn't represent a valid int.
	 */
	public static int parseInt (CharSequence value)
	{
		return Integer.parseInt (value.toString ());
	}

	/**
	 * Returns the long represented by the given string.
	 *
	 * @throws NumberFormatException if the string doesn't represent a valid long.
	 */
	public static long parseLong (CharSequence value)
	{
		return Long.parseLong (value.toString ());
	}

	/**
	 * Returns the float represented by the given string.
	 *
	 * @throws NumberFormatException if the string doesn't represent a valid float.
	 */
	public static float parseFloat (CharSequence value)
	{
		String valueStr = value.toString ();
		// Magnitudes beyond the float range parse to infinity, for example "1e39". Only a literal
		// infinity string may produce one here. NaN and values that underflow to zero are
		// accepted.
		float val = Float.parseFloat (valueStr);
		// Raise an "out of range" error if the user is giving
		// a non-infinity value which would be stored as an infinity.
		if (!isInfiniteString (valueStr) && Float.isInfinite (val)) {
			// This is an IllegalArgumentException, not its subclass NumberFormatException, so a
			// handler for NumberFormatException alone will not catch it. The cause carries a
			// SqlValueFormatException.
			IllegalArgumentException ex = new IllegalArgumentException (value + " is out of range" + " for type real");
			if (ex.getCause () == null)
				ex.initCause (new SqlValueFormatException (ex.getLocalizedMessage ()));
			throw ex;
		}
		return val;
	}

	/**
	 * Returns the double represented by the given string.
	 *
	 * @throws NumberFormatException if the string doesn't represent a valid double.
	 */
	public static double parseDouble (CharSequence value)
	{
		String valueStr = value.toString ();
		// As with float, only the literal infinity strings may yield an infinite result; "1e400"
		// is rejected.
		double val = Double.parseDouble (value.toString ());
		if (!isInfiniteString (valueStr) && Double.isInfinite (val)) {
			IllegalArgumentException ex = new IllegalArgumentException (value + " is out of range"
					+ " for type double precision");
			if (ex.getCause () == null)
				ex.initCause (new SqlValueFormatException (ex.getLocalizedMessage ()));
			throw ex;
		}
		return val;
	}

	// To-String Conversion

	/** Converts <code>value</code> to a string. */
	public static String toString (short value)
	{
		return Short.toString (value);
	}

	/** Converts <code>value</code> to a string. */
	public static String toString (int value)
	{
		return Integer.toString (value);
	}

	/** Converts <code>value</code> to a string. */
	public static String toString (long value)
	{
		return Long.toString (value);
	}

	/** Converts <code>value</code> to a string. */
	public static String toString (float value)
	{
		return Float.toString (value);
	}

	/** Converts <code>value</code> to a string. */
	public static String toString (double value)
	{
		return Double.toString (value);
	}

	// To-String Conversion (Appending to an Appendable)

	/** Converts <code>value</code> to a string and appends it to <code>appendable</code>. */
	public static void toString (short value, Appendable appendable) throws IOException
	{
		appendable.append (Short.toString (value));
	}

	/** Converts <code>value</code> to a string and appends it to <code>appendable</code>. */
	public static void toString (int value, Appendable appendable) throws IOException
	{
		appendable.append (Integer.toString (value));
	}

	/** Converts <code>value</code> to a string and appends it to <code>appendable</code>. */
	public static void toString (long value, Appendable appendable) throws IOException
	{
		appendable.append (Long.toString (value));
	}

	/** Converts <code>value</code> to a string and appends it to <code>appendable</code>. */
	public static void toString (float value, Appendable appendable) throws IOException
	{
		appendable.append (Float.toString (value));
	}

	/** Converts <code>value</code> to a string and appends it to <code>appendable</code>. */
	public static void toString (double value, Appendable appendable) throws IOException
	{
		appendable.append (Double.toString (value));
	}

	/** Returns whether a string represents an infinity. */
	private static boolean isInfiniteString (String str)
	{
		// The float parsers ignore surrounding whitespace, so " Infinity " parses to infinity and
		// must also count as literal. The match is case-sensitive.
		String trimmed = str.trim ();
		return trimmed.equals ("Infinity") || trimmed.equals ("-Infinity") || trimmed.equals ("+Infinity");
	}
}
