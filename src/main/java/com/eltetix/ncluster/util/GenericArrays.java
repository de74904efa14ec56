package com.eltetix.ncluster.util;

import java.lang.reflect.Array;

/**
 * This class provides methods that simplify copying and creating arrays of generic element types.
 */
public final class GenericArrays {

    private GenericArrays() {}

    /**
     * Copies the specified array to return a new array of the same size.
     * 
     * <p>The resulting array is of exactly the same class as the original array. To change the type
     * of the returned array, use {@link #copyOf(Object[], int, Class)}.
     * 
     * @see #copyOf(Object[], int)
     * @see #copyOf(Object[], int, Class)
     */
    public static <T> T[] copyOf(T[] original) {
        return copyOf(original, original.length);
    }

    /**
     * Copies the specified array to return a new array of the same size with a different type.
     * 
     * @see #copyOf(Object[], int)
     */
    public static <T, U> T[] copyOf(U[] original, Class<? extends T[]> newType) {
        return copyOf(original, original.length, newType);
    }

    /**
     * Copies the specified array to return a new array of the specified size.
     */
    public static <T> T[] copyOf(T[] original, int newLength) {
        // The result's class comes from original's runtime class, so an Object[] reference to a
        // String[] copies to a String[].
        T[] result = newArray(newLength, original);
        // Shorter lengths truncate and longer ones pad with nulls: copying length 3 to 5 leaves
        // indices 3 and 4 null.
        int countToCopy = Math.min(original.length, newLength);
        System.arraycopy(original, 0, result, 0, countToCopy);
        return result;
    }

    /**
     * Copies the specified array to return a new array of the specified size and type.
     * 
     * @see #copyOf(Object[], int)
     */
    public static <T, U> T[] copyOf(U[] original, int newLength, Class<? extends T[]> newType) {
        T[] result = newArray(newLength, newType);
        int countToCopy = Math.min(original.length, newLength);
        // An element not assignable to newType's component type makes System.arraycopy throw
        // ArrayStoreException.
        System.arraycopy(original, 0, result, 0, countToCopy);
        return result;
    }

    /**
     * Creates a new array of type {@code T[]}. The component type is extracted from the class
     * of {@code a}.
     * 
     * @see #newArray(int, Class)
     */
    private static <T> T[] newArray(int length, T[] a) {
        // The cast is unchecked; the component type is read from a's own class. A negative length
        // throws NegativeArraySizeException.
        return (T[]) Array.newInstance(a.getClass().getComponentType(), length);
    }

    /**
     * Creates a new array of type {@code T[]}. The component type is extracted from
     * {@code type}.
     * 
     * @see #newArray(int, Object[])
     */
    private static <T> T[] newArray(int length, Class<? extends T[]> type) {
        Validate.nonNull(type);
        return (T[]) Array.newInstance(type.getComponentType(), length);
    }

}
