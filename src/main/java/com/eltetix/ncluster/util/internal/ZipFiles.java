/*
 * Extracts zip archives into a directory and lists archive entries, optionally only the
 * non-directory entries whose last name segment matches a given name. unzip(File, File) opens the
 * archive, hands it to unzip(ZipFile, File) and closes it afterwards. That method walks the
 * entries with entriesOf, splits each name with entryParentAndFileName, and creates the parent
 * directories. It checks every resolved path with checkInsideDirectory before creating or writing
 * anything, then copies the bytes with copyEntryTo. Unfiltered entriesOf wraps the archive's
 * Enumeration lazily through iteratorFromEnumeration, while the filtered variants collect their
 * matches into a list at once.
 */
package com.eltetix.ncluster.util.internal;

import com.eltetix.ncluster.util.Validate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipFiles {
    public static final String ZipFileSuffix = ".zip";
    public static final String JarFileSuffix = ".jar";

    /**
     * Splits entry names, which the zip format writes with forward slashes whatever File.separator
     * is on the host.
     */
    public static final char PathSeparator = '/';

    private ZipFiles() {}

    public static void unzip(final File zipFile, final File destinationDirectory)
            throws IOException
    {
        Validate.nonNull(zipFile);
        // Existence is checked before opening, so a missing archive fails with a
        // FileNotFoundException that names the path.
        if (!zipFile.exists()) {
            throw new FileNotFoundException("Archive file does not exist: " + zipFile);
        }

        final ZipFile zip = new ZipFile(zipFile);
        // The finally block closes the archive even when extraction throws partway through; files
        // already written stay on disk.
        try {
            unzip(zip, destinationDirectory);
        }
        finally {
            zip.close();
        }
    }

    public static void unzip(final ZipFile zip, final File destinationDirectory)
            throws IOException
    {
        Validate.nonNull(zip);
        Validate.nonNull(destinationDirectory);

        // The destination must already exist as a directory; it is never created here.
        if (!destinationDirectory.isDirectory()) {
            throw new IllegalArgumentException("Destination must be a directory");
        }

        for (ZipEntry entry : ZipFiles.entriesOf(zip)) {
            // For "a/b/c.txt" this gives parent "a/b" and name "c.txt"; a top-level "c.txt" gives
            // parent "", so destinationParent is the destination itself.
            final String[] parentAndFileName = ZipFiles.entryParentAndFileName(entry);
            final File destinationParent =
                    new File(destinationDirectory, parentAndFileName[0]);
            // Checked before mkdirs, so a parent made of ".." segments is rejected before any
            // directory is created for it.
            checkInsideDirectory(destinationDirectory, destinationParent);

            // Directory entries are handled entirely by this mkdirs: "a/b/" splits into parent
            // "a/b" and an empty name, and the continue below skips the file step.
            if (!destinationParent.exists() && !destinationParent.mkdirs()) {
                throw new IOException("Could not create directory: " + destinationParent);
            }

            if (entry.isDirectory()) {
                continue;
            }

            final File destinationFile = new File(destinationParent, parentAndFileName[1]);
            // The last name segment can itself be "..", so the full file path is checked again,
            // apart from its parent.
            checkInsideDirectory(destinationDirectory, destinationFile);
            // Existing files are never overwritten; the exception stops extraction and leaves
            // earlier entries' files in place.
            if (destinationFile.exists()) {
                throw new RuntimeException("File in archive already exists: " +
                        destinationFile);
            }
            else {
                final FileOutputStream output = new FileOutputStream(destinationFile);
                try {
                    ZipFiles.copyEntryTo(zip, entry, output);
                }
                finally {
                    output.close();
                }
            }
        }
    }

    // Rejects archive entries whose path leads outside the destination directory
    private static void checkInsideDirectory(final File directory, final File file)
            throws IOException
    {
        // Canonical paths resolve ".." segments, so the prefix test compares the real locations
        // rather than the raw entry names.
        String directoryPath = directory.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/out2" from passing as inside "/out",
        // because "/out2/x/" does not start with "/out/".
        if (!directoryPath.endsWith(File.separator)) {
            directoryPath = directoryPath + File.separator;
        }
        // Appending the separator to filePath lets the destination itself pass: "/out" becomes
        // "/out/", which starts with "/out/".
        if (!(filePath + File.separator).startsWith(directoryPath)) {
            throw new IOException("Archive entry is outside of the destination: " + file);
        }
    }

    /**
     * Streams one entry's bytes into output. The entry stream is closed in finally, but output is
     * left open for the caller to close.
     */
    public static void copyEntryTo(
            final ZipFile zip,
            final ZipEntry entry,
            final OutputStream output)
            throws IOException
    {
        Validate.nonNull(zip);
        Validate.nonNull(entry);
        Validate.nonNull(output);

        final InputStream input = zip.getInputStream(entry);
        try {
            Streams.copyInputToOutput(input, output);
        }
        finally {
            input.close();
        }
    }
    public static String entryParentDirectoryPath(ZipEntry entry) {
        return entryParentAndFileName(entry)[0];
    }

    public static String entryFileName(ZipEntry entry) {
        return entryParentAndFileName(entry)[1];
    }

    /**
     * Splits at the last '/': "dir/sub/f.txt" gives {"dir/sub", "f.txt"}, "f.txt" gives {"",
     * "f.txt"} and the directory entry "dir/" gives {"dir", ""}.
     */
    public static String[] entryParentAndFileName(ZipEntry entry) {
        Validate.nonNull(entry);

        final String name = entry.getName();

        final int indexOfLastSlash = name.lastIndexOf(PathSeparator);

        if (indexOfLastSlash == -1) {
            return new String[]{ "", name };
        }

        final String directoryName = name.substring(0, indexOfLastSlash);
        final String fileName = name.substring(indexOfLastSlash + 1, name.length());
        return new String[]{ directoryName, fileName };
    }

    // Produces Iterables that can be used in enhanced for loops

    public static Iterable<? extends ZipEntry> entriesOf(final ZipFile zip) {
        // Each call to iterator() calls zip.entries() again, so the Iterable can be looped more
        // than once, but the archive must still be open whenever a loop starts.
        Validate.nonNull(zip);

        return new Iterable<ZipEntry>() {
            @Override
            public Iterator<ZipEntry> iterator() {
                return iteratorFromEnumeration(zip.entries());
            }
        };
    }

    public static Iterable<? extends JarEntry> entriesOf(final JarFile jar) {
        Validate.nonNull(jar);

        return new Iterable<JarEntry>() {
            @Override
            public Iterator<JarEntry> iterator() {
                return iteratorFromEnumeration(jar.entries());
            }
        };
    }

    /**
     * Reads all entries at once and keeps the matches in a list, so the result can be iterated
     * after the archive is closed.
     */
    public static Iterable<? extends ZipEntry> entriesOf(
            final ZipFile zip,
            final Predicate<ZipEntry> filter)
    {
        Validate.nonNull(zip);
        Validate.nonNull(filter);

        final ArrayList<ZipEntry> matches = new ArrayList<ZipEntry>();

        for (ZipEntry entry : ZipFiles.entriesOf(zip)) {
            if (filter.satisfies(entry)) {
                matches.add(entry);
            }
        }

        return matches;
    }

    /**
     * The filter takes Predicate<? super JarEntry>, so the ZipEntry-based name filters below can
     * be passed for jars.
     */
    public static Iterable<? extends JarEntry> entriesOf(
            final JarFile jar,
            final Predicate<? super JarEntry> filter)
    {
        Validate.nonNull(jar);
        Validate.nonNull(filter);

        final ArrayList<JarEntry> matches = new ArrayList<JarEntry>();

        for (JarEntry entry : ZipFiles.entriesOf(jar)) {
            if (filter.satisfies(entry)) {
                matches.add(entry);
            }
        }

        return matches;
    }

    /**
     * Matches by last segment only, so "lib/a.jar" and "a.jar" both match "a.jar" and the result
     * can hold several entries.
     */
    public static Iterable<? extends ZipEntry> getFileEntries(
            final ZipFile zip,
            final String matchingFileName)
    {
        final Predicate<ZipEntry> filter =
                MatchingFileNamePredicate.newCaseSensitiveFilter(matchingFileName);
        return ZipFiles.entriesOf(zip, filter);
    }


    public static Iterable<? extends JarEntry> getFileEntries(
            final JarFile jar,
            final String matchingFileName)
    {
        final Predicate<? super ZipEntry> filter =
                MatchingFileNamePredicate.newCaseSensitiveFilter(matchingFileName);
        return ZipFiles.entriesOf(jar, filter);
    }

    /**
     * Same as getFileEntries but compared with equalsIgnoreCase, so "A.JAR" matches "a.jar".
     */
    public static Iterable<? extends ZipEntry> getFileEntriesIgnoreCase(
            final ZipFile zip,
            final String matchingFileName)
    {
        final Predicate<ZipEntry> filter =
                MatchingFileNamePredicate.newCaseInsensitiveFilter(matchingFileName);
        return ZipFiles.entriesOf(zip, filter);
    }

    public static Iterable<? extends JarEntry> getFileEntriesIgnoreCase(
            final JarFile jar,
            final String matchingFileName)
    {
        final Predicate<? super ZipEntry> filter =
                MatchingFileNamePredicate.newCaseInsensitiveFilter(matchingFileName);
        return ZipFiles.entriesOf(jar, filter);
    }

    private static final class MatchingFileNamePredicate
            implements Predicate<ZipEntry>
    {
        public static MatchingFileNamePredicate newCaseSensitiveFilter(
                final String matchingFileName)
        {
            return new MatchingFileNamePredicate(matchingFileName, /* ignoreCase= */ false);
        }

        public static MatchingFileNamePredicate newCaseInsensitiveFilter(
                final String matchingFileName)
        {
            return new MatchingFileNamePredicate(matchingFileName, /* ignoreCase= */ true);
        }

        private MatchingFileNamePredicate(
                final String matchingFileName,
                final boolean ignoreCase)
        {
            // A null name is rejected when the filter is built rather than on the first
            // comparison.
            Validate.nonNull(matchingFileName);
            matchingFileName_ = matchingFileName;
            ignoreCase_ = ignoreCase;
        }

        @Override
        public boolean satisfies(final ZipEntry entry) {
            // Directory entries such as "dir/" have an empty file name; excluding them here keeps
            // an empty matching name from selecting every directory.
            if (entry.isDirectory()) {
                return false;
            }

            if (!ignoreCase_) {
                return matchingFileName_.equals(entryFileName(entry));
            }
            else {
                return matchingFileName_.equalsIgnoreCase(entryFileName(entry));
            }
        }

        private final String matchingFileName_;
        private final boolean ignoreCase_;
    }

    // Helpers
    static <E> Iterator<E> iteratorFromEnumeration(final Enumeration<? extends E> enumeration) {
        // Adapts an Enumeration for enhanced for loops; remove() always throws, so the iterator is
        // read-only, and next() passes on whatever nextElement() returns or throws.
        Validate.nonNull(enumeration);
        final Enumeration<? extends E> finalEnumeration = enumeration;

        return new Iterator<E>() {
            @Override
            public boolean hasNext() {
                return finalEnumeration.hasMoreElements();
            }

            @Override
            public E next() {
                return finalEnumeration.nextElement();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
