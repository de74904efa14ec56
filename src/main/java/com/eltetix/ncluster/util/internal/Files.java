/*
 * Builds case-insensitive FilenameFilters, by exact name or by suffix, over a shared suffix test.
 * Both filters ignore the directory argument and look only at the entry name.
 */
package com.eltetix.ncluster.util.internal;

import com.eltetix.ncluster.util.Validate;

import java.io.File;
import java.io.FilenameFilter;

public final class Files
{
	private Files () { }

	public static FilenameFilter newCaseInsensitiveFilter (String fileName)
	{
		Validate.nonNull (fileName);
		// Copied to a final local so the anonymous filter can capture it.
		final String finalName = fileName;
		return new FilenameFilter () {
			@Override
			public boolean accept (File dir, String name) {
				return finalName.equalsIgnoreCase (name);
			}
		};
	}

	/** Returns whether <code>fileName</code> ends with <code>suffix</code>, ignoring case. */
	public static boolean hasFileSuffix (String fileName, String suffix)
	{
		Validate.nonNull (fileName);
		Validate.nonNull (suffix);
		// A name shorter than the suffix cannot end with it. This check also keeps substring from
		// getting a negative index.
		if (fileName.length () < suffix.length ()) return false;
		// Takes the last suffix.length() characters. Example: "Foo.CLASS" with ".class" compares
		// ".CLASS" and returns true. An empty suffix matches every name.
		String actualSuffix = fileName.substring (fileName.length () - suffix.length ());
		return suffix.equalsIgnoreCase (actualSuffix);
	}

	/** Returns a filter that accepts files ending with <code>suffix</code>. */
	public static FilenameFilter newFileSuffixFilter (String suffix)
	{
		Validate.nonNull (suffix);
		final String finalSuffix = suffix;
		return new FilenameFilter () {
			@Override
			public boolean accept (File dir, String name) {
				return hasFileSuffix (name, finalSuffix);
			}
		};
	}
}
