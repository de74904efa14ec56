package com.eltetix.ncluster.util.internal;

import com.eltetix.ncluster.util.Validate;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/** Functions as a URLClassLoader, but allows loading only of one given class name. */
public final class SingleClassLoader extends URLClassLoader
{
	/** Creates a loader for the class in <code>classFile</code>, searching its parent directory. */
	public SingleClassLoader (File classFile)
	{
		// The search root is the class file's directory, and the parent is this class's own
		// loader. Parent-first delegation means a same-named class visible to the parent is loaded
		// from the parent, not from the file.
		super (new URL[] { getFileUrl (classFile.getAbsoluteFile ().getParentFile ()) }, SingleClassLoader.class.getClassLoader ());
		String fileName = classFile.getName ();
		if (!Files.hasFileSuffix (fileName, JavaLanguage.ClassFileSuffix)) {
			throw new IllegalArgumentException ("File does not have a " + JavaLanguage.ClassFileSuffix + " suffix: "
					+ classFile);
		}
		// The class name is the file name minus the suffix, with no package part.
		className_ = fileName.substring (0, fileName.length () - JavaLanguage.ClassFileSuffix.length ());
	}

	// Overrides of URLClassLoader

	@Override
	protected Class<?> findClass (String name) throws ClassNotFoundException
	{
		Validate.nonNull (name);
		// Every other name fails here, including classes the loaded class refers to that the
		// parent cannot supply.
		if (!name.equals (className_)) {
			throw new ClassNotFoundException ("Could not find class: " + name);
		}
		return super.findClass (name);
	}

	// SingleClassLoader

	private static URL getFileUrl (File file)
	{
		Validate.nonNull (file);
		try {
			return file.toURI ().toURL ();
		}
		catch (MalformedURLException e) {
			throw new RuntimeException (e);
		}
	}

	private final String className_;
}
