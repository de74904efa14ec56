package com.eltetix.ncluster.util;

import java.util.List;

/*
 * Argument checks that, unlike language asserts, are always enabled.
 */
public final class Validate {
    
    /**
     * Only static checks; no instances.
     */
    private Validate() {
    }
    
    /** Ensures that an object reference passed as a parameter to the calling method is not null
     *  Example: Validate.nonNull(string_argument); 
     * @param argument an object reference 
     */
    public static void nonNull(Object argument) {
        if (argument == null) {
            throw new NullPointerException(String.format("Reference argument is null"));
        }
    }
    
    
   
    /**
     * A null iterable throws NullPointerException; the first null element throws
     * IllegalArgumentException. An empty iterable passes. The whole iterable is walked, so a
     * single-use iterable is used up.
     */
    public static void nonNullElements(Iterable<?> argument) {
        nonNull(argument);
        for (Object o : argument) {
            if( o == null ) {
                throw new IllegalArgumentException("Argument contains a null element");
            } 
        }
    }
    
    
    /**
     * A null list throws NullPointerException; an empty list throws IllegalArgumentException.
     */
    public static void nonNullNorEmpty(java.util.List<?> argument) {
        nonNull(argument);
        
        if ( argument.isEmpty()) {
            throw new IllegalArgumentException("Argument is an empty list");
        }
    }
   
    /**
     * Same rules as the Iterable overload: a null array throws NullPointerException, an empty
     * array passes.
     */
    public static void nonNullElements(Object [] argument) {
        nonNull(argument);
        for (Object o : argument) {
            if( o == null ) {
                throw new IllegalArgumentException("Argument contains a null element");
            } 
        }
    }
    
    
    
    /**
     * Ensures that 'argument' is greater than or equal to minValue
     * 
     * @param argument
     *            the long argument
     * @param minValue
     *            the minimum permitted value for the argument
     * @throws IllegalArgumentException
     *             if 'argument' is less than minValue
     */
    public static void atLeast(long argument, long minValue) {
        if (argument < minValue) {
            throw new IllegalArgumentException("Value " + argument + " less than " + minValue);
        }
    }

    /**
     * Ensures that 'argument' is less than or equal to maxValue
     * 
     * @param argument
     *            the long argument
     * @param maxValue
     *            the maximum permitted value for the argument
     * @throws IllegalArgumentException
     *             if 'argument' exceeds maxValue
     */
    public static void atMost(long argument, long maxValue) {
        if (argument > maxValue) {
            throw new IllegalArgumentException("Value " + argument + " exceeds " + maxValue);
        }
    }

    /**
     * Ensures that 'argument' is greater than or equal to minValue
     * 
     * @param argument
     *            the double argument
     * @param minValue
     *            the minimum permitted value for the argument
     * @throws IllegalArgumentException
     *             if 'argument' is less than minValue
     */
    public static void atLeast(double argument, double minValue) {
        // A NaN argument compares false against any bound, so it passes both atLeast and atMost.
        if (argument < minValue) {
            throw new IllegalArgumentException("Value " + argument + " less than " + minValue);
        }
    }

    /**
     * Ensures that 'argument' is less than or equal to maxValue
     * 
     * @param argument
     *            the double argument
     * @param maxValue
     *            the maximum permitted value for the argument
     * @throws IllegalArgumentException
     *             if 'argument' exceeds maxValue
     */
    public static void atMost(double argument, double maxValue) {
        if (argument > maxValue) {
            throw new IllegalArgumentException("Value " + argument + " exceeds " + maxValue);
        }
    }

    /**
     * Ensures that 'indexArgument' is a valid index into a sequence of size
     * 'count'.
     * 
     * @param indexArgument
     *            the index value
     * @param count
     *            the size of the list
     * @throws IndexOutOfBoundsException
     *             if the index is negative or not less than count
     */
    public static void index(int indexArgument, int count) {
        // With count 0 every index is rejected.
        if ((indexArgument < 0) || (indexArgument >= count)) {
            throw new IndexOutOfBoundsException("Index " + indexArgument + " invalid for count " + count);
        }
    }

    /**
     * Ensures that index argument and length arguments reference a valid list
     * of size 'count'.
     *
     * @param indexArgument
     *            index for a list
     * @param lengthArgument
     *            number of entries beyond the index
     * @param count
     *            the actual length of the list
     * @throws IndexOutOfBoundsException
     *             if index and length are incorrect
     */
    public static void indexRange(int indexArgument, int lengthArgument, int count) {
        // This sum can wrap past Integer.MAX_VALUE. The check endIndex < indexArgument rejects
        // both that case and a negative length. For example, index MAX_VALUE with length 1 wraps
        // to MIN_VALUE; index 5 with length -2 gives end 3. A length of 0 with index == count
        // passes as an empty range.
        final int endIndex = indexArgument + lengthArgument;
        if ((indexArgument < 0) || (endIndex < indexArgument) || (endIndex > count)) {
            throw new IndexOutOfBoundsException("Index " + indexArgument + " and length " + lengthArgument
                    + " are not a valid range for a sequence of size " + count);
        }
    }

    /**
     * Ensures that start and end argument reference a valid list
     * of size 'count'.
     *
     * @param startArgument
     *            start index for a list
     * @param endArgument
     *            end index for the list
     * @param count
     *            the actual length of the list
     * @throws IndexOutOfBoundsException
     *             if start and end are incorrect
     */
    public static void startEndRange(int startArgument, int endArgument, int count) {
        // start == end == count passes as an empty range at the end.
        if ((startArgument < 0) || (endArgument < startArgument) || (endArgument > count)) {
            throw new IndexOutOfBoundsException("Start " + startArgument + " and end " + endArgument
                    + " are not a valid range for a sequence of size " + count);
        }
        
    }

    /**
     * Ensures that 'argument' is true
     * 
     * @param argument
     *            the boolean argument
     * @throws IllegalArgumentException
     *             if 'argument' is false
     */
    public static void  isSet(boolean argument) {
        if (false == argument ) {
            throw new IllegalArgumentException("Argument is an empty list");
        }
    }
    
}
