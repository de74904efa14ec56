package com.eltetix.ncluster.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * An {@code ImmutableList<E>} is a list that cannot be modified after it is created. Any
 * operation which would modify the list throws an {@link UnsupportedOperationException}.
 * 
 * <p>
 * <em>Note to code maintainers:</em> This list should not store any data except for the immutable
 * underlying list. In particular, <em>this list must not cache the result of any method calls
 * (eg <code>hashCode</code>)</em>.
 */
public final class ImmutableList<E> implements List<E>, RandomAccess {

    /**
     * Contains the actual data of the list. The class maintains the invariant that this list is
     * unchanged. That is, this instance of {@code ImmutableList} is immutable, and any operation
     * acting on this instance which would otherwise mutate the list will instead throw an
     * {@link UnsupportedOperationException}.
     * 
     * <p>
     * <strong>public modifying methods</strong> This list is immutable, but any operation which
     * modifies this list will (erroneously) compile (the compiler won't catch this because we
     * inherit from List). Such immutable modifying methods should always throw
     * {@link UnsupportedOperationException}
     */
    private final List<E> unmodifiable_;

    /**
     * Creates a list wrapping an unmodifiable view of {@code uniqueList}.
     */
    private ImmutableList(List<E> uniqueList) {
        Validate.nonNull(uniqueList);
        // The list is wrapped, not copied. Immutability depends on callers passing a list nobody
        // else can change, which is why the factories build or copy their own.
        this.unmodifiable_ = Collections.unmodifiableList(uniqueList);
    }

    /**
     * Returns an empty immutable list. Note that it is <em>not</em> guaranteed that two calls to
     * this method will return the same instance.
     */
    public static <E> ImmutableList<E> of() {
        List<E> list = Collections.emptyList();
        return new ImmutableList<E>(list);
    }

    /**
     * Returns an immutable list whose <em>implementation</em> is optimized for singletons.
     */
    public static <E> ImmutableList<E> of(E uniqueElement) {
        // A null element is allowed here.
        List<E> list = Collections.singletonList(uniqueElement);
        return new ImmutableList<E>(list);
    }

    /**
     * Returns an immutable list containing a copy of each of the supplied elements, in the order
     * received.
     */
    public static <E> ImmutableList<E> of(E... elements) {
        // The array is copied because Arrays.asList is backed by the given array, which the caller
        // still holds and could change.
        E[] array = GenericArrays.copyOf(elements);
        List<E> list = Arrays.asList(array);
        return new ImmutableList<E>(list);
    }

    /**
     * Returns an immutable list containing {@code firstElement} followed by each of
     * {@code moreElements}, in the order received.
     */
    public static <E> ImmutableList<E> of(E firstElement, E[] moreElements) {
        // Only the array must be non-null; a null firstElement or null array elements are kept.
        Validate.nonNull(moreElements);
        ArrayList<E> list = new ArrayList<E>(1 + moreElements.length);
        list.add(firstElement);
        for (E element : moreElements) {
            list.add(element);
        }
        return new ImmutableList<E>(list);
    }

    /**
     * Returns an immutable list containing each of the elements in {@code elements}. <em>This method
     * returns {@code elements} itself if it is already an {@link ImmutableList}.</em>
     * 
     * <p>
     * The iteration order of the return value is the same as the iteration order of the elements.
     */
    public static <E> ImmutableList<E> elementsOf(Iterable<? extends E> elements) {
        Validate.nonNull(elements);

        // The same instance is returned rather than copied. Any other Iterable is copied, so later
        // changes to it are not seen.
        if (elements instanceof ImmutableList) {
            return castToImmutableList(elements);
        }

        List<E> list = new ArrayList<E>();
        for (E element : elements) {
            list.add(element);
        }
        return new ImmutableList<E>(list);
    }

    /**
     * Returns an immutable list containing each of the elements in {@code elements}. <em>This method
     * returns {@code elements} itself if it is already an {@link ImmutableList}.</em>
     * The order of the return value is the same as the order of the elements.
     */
    public static <E> ImmutableList<E> elementsOf(Collection<? extends E> elements) {
        Validate.nonNull(elements);

        if (elements instanceof ImmutableList) {
            return castToImmutableList(elements);
        }
        // This is a snapshot: later changes to elements are not seen.
        ArrayList<E> list = new ArrayList<E>(elements);
        return new ImmutableList<E>(list);
    }

    /**
     * Unchecked cast used by the "{@code elementsOf()}" methods to return an existing
     * {@link ImmutableList} instead of copying it. This is safe because an
     * {@link ImmutableList} can never have elements added to it.
     */
    @SuppressWarnings("unchecked")
    private static <E> ImmutableList<E> castToImmutableList(Iterable<? extends E> elements) {
        return (ImmutableList<E>) elements;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else {
            // Delegating keeps the List contract: the list equals any list, mutable or not, with
            // the same elements in the same order, and hashCode agrees.
            return unmodifiable_.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        return unmodifiable_.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        // This is passed as an Iterable: elements 1, 2, 3 give "[1, 2, 3]", and null elements
        // print as null.
        Strings.joinInto(builder, ", ", this);
        builder.append("]");
        return builder.toString();
    }

    /***************************************************************************
     * 
     * <p>
     * Immutable methods (these can all be implemented as delegates to
     * {@link Collections#unmodifiableList}).
     * 
     **************************************************************************/

    @Override
    public boolean isEmpty() {
        return unmodifiable_.isEmpty();
    }

    @Override
    public int size() {
        return unmodifiable_.size();
    }

    @Override
    public boolean contains(Object o) {
        return unmodifiable_.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return unmodifiable_.containsAll(c);
    }

    @Override
    public E get(int index) {
        return unmodifiable_.get(index);
    }

    @Override
    public int indexOf(Object o) {
        return unmodifiable_.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return unmodifiable_.lastIndexOf(o);
    }

    @Override
    public Iterator<E> iterator() {
        // The iterator comes from the unmodifiable view, so its remove throws
        // UnsupportedOperationException, as do listIterator's set and add.
        return unmodifiable_.iterator();
    }

    @Override
    public ListIterator<E> listIterator() {
        return unmodifiable_.listIterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return unmodifiable_.listIterator(index);
    }

    @Override
    public ImmutableList<E> subList(int fromIndex, int toIndex) {
        // The sublist is a view of the same backing list, re-wrapped so it is also immutable.
        // Out-of-range indices throw from the underlying subList.
        return new ImmutableList<E>(unmodifiable_.subList(fromIndex, toIndex));
    }

    @Override
    public Object[] toArray() {
        return unmodifiable_.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return unmodifiable_.toArray(a);
    }

    /***************************************************************************
     * 
     * @throws UnsupportedOperationException
     *             Modification methods are not supported.
     **************************************************************************/
    @Override
    public boolean add(E element) {
        // Mutators throw even when the call would change nothing, such as clear on an empty list
        // or addAll of an empty collection.
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(int index, E element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public E remove(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public E set(int index, E element) {
        throw new UnsupportedOperationException();
    }
}
