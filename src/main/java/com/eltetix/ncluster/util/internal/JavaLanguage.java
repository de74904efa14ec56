package com.eltetix.ncluster.util.internal;

import com.eltetix.ncluster.util.Validate;

/**
 * Provides functions related to the Java language.
 */
public final class JavaLanguage
{
	private JavaLanguage () { }

	public static final String ClassFileSuffix = ".class";

	/** Computes the binary name from a class file path. */
	public static String binaryNameForClassFilePath (String classFilePath, char separatorChar)
	{
		Validate.nonNull (classFilePath);
		// Case-insensitive, so "Foo.CLASS" is accepted too.
		if (!Files.hasFileSuffix (classFilePath, ClassFileSuffix)) {
			throw new IllegalArgumentException ("Class files must end with .class extension: " + classFilePath);
		}
		String withoutSuffix = classFilePath.substring (0, classFilePath.length () - ClassFileSuffix.length ());
		// Dots are rejected before separators become dots, so paths like "./Foo.class" or
		// "a.b/Foo.class" cannot pass.
		if (withoutSuffix.indexOf ('.') != -1) {
			throw new IllegalArgumentException ("Path for class file may not contain '.' characters: " + classFilePath);
		}
		String binaryName = withoutSuffix.replace (separatorChar, '.');
		if (!JavaLanguage.isWellFormedBinaryName (binaryName)) {
			throw new IllegalArgumentException ("Illegal path for class file: " + classFilePath);
		}
		return binaryName;
	}

	/**
	 * Returns whether <code>s</code> is a well-formed Java class name,
	 * i.e., it has the form <code>simple_name[.simple_name]*</code>,
	 * each <code>simple_name</code> satisfying {@link #isWellFormedSimpleName(String)}.
	 */
	public static boolean isWellFormedBinaryName (String s)
	{
		Validate.nonNull (s);
		// Limit -1 keeps trailing empty parts, so "a.b." and "" fail on an empty simple name.
		String[] simpleParts = s.split ("\\.", -1);
		if (simpleParts.length == 0) {
			return isWellFormedSimpleName (s);
		}
		for (String simplePart : simpleParts) {
			if (!isWellFormedSimpleName (simplePart)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether <code>s</code> is a well-formed simple Java class name.
	 *
	 * Currently, it just checks whether all its characters are valid Java identifier characters.
	 */
	public static boolean isWellFormedSimpleName (String s)
	{
		Validate.nonNull (s);
		if (s.length () == 0) return false;
		// E.g. "$x" and "a1" pass, "1a" fails.
		if (!Character.isJavaIdentifierStart (s.codePointAt (0))) return false;
		for (int i = 1; i < s.length (); ++i) {
			if (!Character.isJavaIdentifierPart (s.codePointAt (i))) return false;
		}
		return true;
	}
}
