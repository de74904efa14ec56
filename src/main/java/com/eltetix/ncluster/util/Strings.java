package com.eltetix.ncluster.util;

import java.io.IOException;
import java.util.Iterator;

/**
 * Helper methods for manipulating strings.
 */
public final class Strings {

    private Strings() {}

    /**
     * Returns a string that consists of {@code parts}, delimited by {@code delimiter}. The
     * {@code i}th occurrence of {@code delimiter} will appear after the {@code i}th element of
     * {@code parts}.
     * 
     * @see #joinInto(StringBuilder, String, Object...)
     * 
     * @throws NullPointerException
     *             if any argument is {@code null}.
     */
    public static String join(String delimiter, Object... parts) {
        Validate.nonNull(delimiter);
        // A null parts array is rejected, but null elements are allowed and print as null.
        Validate.nonNull(parts);

        StringBuilder stringBuilder = new StringBuilder();
        joinInto(stringBuilder, delimiter, parts);
        return stringBuilder.toString();
    }

    /**
     * Returns a string that consists of {@code parts}, delimited by {@code delimiter}. The
     * {@code i}th occurrence of {@code delimiter} will appear after the {@code i}th element of
     * {@code parts}.
     * 
     * @see #join(String, Object...)
     * @see #joinInto(StringBuilder, String, Iterable)
     * 
     * @throws NullPointerException
     *             if any argument is {@code null}.
     */
    public static String join(String delimiter, Iterable<?> parts) {
        Validate.nonNull(delimiter);
        Validate.nonNull(parts);

        StringBuilder stringBuilder = new StringBuilder();
        joinInto(stringBuilder, delimiter, parts);
        return stringBuilder.toString();
    }

    /**
     * Appends a string that consists of {@code parts}, delimited by {@code delimiter}. The
     * {@code i}th occurrence of {@code delimiter} will appear after the {@code i}th element of
     * {@code parts}. The resulting {@link StringBuilder} is returned.
     * 
     * @see #join(String, Object...)
     * @see StringBuilder#append(Object)
     * 
     * @throws NullPointerException
     *             if any argument is {@code null}.
     */
    public static StringBuilder joinInto(StringBuilder stringBuilder, String delimiter,
            Object... parts) {
        Validate.nonNull(stringBuilder);
        Validate.nonNull(delimiter);
        Validate.nonNull(parts);

        // Declared as Appendable so the generic overload is chosen. With a StringBuilder argument,
        // this overload is the more specific one and would call itself forever.
        Appendable appendable = stringBuilder;
        try {
            joinInto(appendable, delimiter, parts);
            return stringBuilder;
        } catch (IOException e) {
            // A StringBuilder should never throw an IO exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends a string that consists of {@code parts}, delimited by {@code delimiter}. The
     * {@code i}th occurrence of {@code delimiter} will appear after the {@code i}th element of
     * {@code parts}. The resulting {@link StringBuilder} is returned.
     * 
     * @see #join(String, Iterable)
     * @see StringBuilder#append(Object)
     * 
     * @throws NullPointerException
     *             if any argument is {@code null}.
     */
    public static StringBuilder joinInto(StringBuilder stringBuilder, String delimiter,
            Iterable<?> parts) {
        Validate.nonNull(stringBuilder);
        Validate.nonNull(delimiter);
        Validate.nonNull(parts);

        // Typed as Appendable for the same overload reason as the varargs version.
        Appendable appendable = stringBuilder;
        try {
            joinInto(appendable, delimiter, parts);
            return stringBuilder;
        } catch (IOException e) {
            // A StringBuilder should never throw an IO exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends a string that consists of {@code parts}, delimited by {@code delimiter}. The
     * {@code i}th occurrence of {@code delimiter} will appear after the {@code i}th element of
     * {@code parts}. The given {@code appendable} is returned.
     * 
     * @throws IOException
     *             if {@code appendable} throws an exception while building the string.
     * @see #join(String, Object...)
     * @see StringBuilder#append(Object)
     * 
     * @throws NullPointerException
     *             if any argument is {@code null}.
     */
    public static <AppendableT extends Appendable> AppendableT joinInto(AppendableT appendable,
            String delimiter, Object... parts) throws IOException {
        Validate.nonNull(appendable);
        Validate.nonNull(delimiter);
        Validate.nonNull(parts);

        // Delimiters go only between parts: "a", "b", "c" joined with ", " gives "a, b, c". No
        // parts appends nothing, and a single part appends no delimiter.
        if (parts.length > 0) {
            appendObject(appendable, parts[0]);
            for (int i = 1; i < parts.length; ++i) {
                // If appendable throws partway, the parts already appended stay in it.
                appendable.append(delimiter);
                appendObject(appendable, parts[i]);
            }
        }
        return appendable;
    }

    /**
     * Appends a string that consists of {@code parts}, delimited by {@code delimiter}. The
     * {@code i}th occurrence of {@code delimiter} will appear after the {@code i}th element of
     * {@code parts}. The given {@code appendable} is returned.
     * 
     * @throws IOException
     *             if {@code appendable} throws an exception while building the string.
     * @see #join(String, Iterable)
     * @see StringBuilder#append(Object)
     * 
     * @throws NullPointerException
     *             if any argument is {@code null}.
     */
    public static <AppendableT extends Appendable> AppendableT joinInto(AppendableT appendable,
            String delimiter, Iterable<?> parts) throws IOException {
        Validate.nonNull(appendable);
        Validate.nonNull(delimiter);
        Validate.nonNull(parts);

        Iterator<?> partIterator = parts.iterator();
        return joinInto(appendable, delimiter, partIterator);
    }

    /**
     * Appends a string that consists of {@code partIterator}'s elements, delimited by
     * {@code delimiter}. The {@code i}th occurrence of {@code delimiter} will appear after the
     * {@code i}th element of {@code partIterator}. The given {@code appendable} is returned.
     * 
     * @throws IOException
     *             if {@code appendable} throws an exception while building the string.
     * @see #join(String, Iterable)
     * @see StringBuilder#append(Object)
     * 
     * @throws NullPointerException
     *             if any argument is {@code null}.
     */
    public static <AppendableT extends Appendable> AppendableT joinInto(AppendableT appendable,
            String delimiter, Iterator<?> partIterator) throws IOException {
        Validate.nonNull(appendable);
        Validate.nonNull(delimiter);
        Validate.nonNull(partIterator);

        // This consumes partIterator, which is exhausted on return.
        if (partIterator.hasNext()) {
            appendObject(appendable, partIterator.next());
            while (partIterator.hasNext()) {
                appendable.append(delimiter);
                appendObject(appendable, partIterator.next());
            }
        }
        return appendable;
    }

    /**
     * Appends a string representation of {@code objectOrNull} to {@code appendable}. The current
     * implementation uses {@link String#valueOf(Object)}, but this implementation choice should
     * <strong>not</strong> be relied upon.
     */
    private static void appendObject(Appendable appendable, Object objectOrNull) throws IOException {
        assert appendable != null;
        // The parameter is typed Object, so String.valueOf(Object) is chosen: null becomes "null",
        // and a char[] element prints as an array reference, not its characters.
        appendable.append(String.valueOf(objectOrNull));
    }

}
