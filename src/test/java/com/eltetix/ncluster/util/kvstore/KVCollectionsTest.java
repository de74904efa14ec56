/*
 * Checks the key-value collections KVHashSet, KVLinkedHashSet and KVLinkedList, built with
 * Serializer and, for the sets, a string comparator. Beforehand, the class-level setup installs
 * DbFactoryProviderImpl as DbFactory's provider. Each test opens its collection before use and
 * closes it at the end. listOf drains an iterator into a list so that orders can be compared.
 */
package com.eltetix.ncluster.util.kvstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eltetix.ncluster.sqlmr.util.dbc.DbFactoryProviderImpl;
import com.eltetix.ncluster.util.dbc.DbComparator;
import com.eltetix.ncluster.util.dbc.DbFactory;
import com.eltetix.ncluster.util.dbc.Serializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class KVCollectionsTest {

    @BeforeClass
    public static void setProvider() {
        DbFactory.setProvider(new DbFactoryProviderImpl());
    }

    static class StringComparator implements DbComparator<String> {
        public int compare(String k1, String k2) {
            return k1.compareTo(k2);
        }

        public String name() {
            return "string";
        }
    }

    /**
     * Consumes the iterator: afterwards it has no elements left.
     */
    private static <T> List<T> listOf(Iterator<T> iter) {
        List<T> list = new ArrayList<T>();
        while (iter.hasNext()) {
            list.add(iter.next());
        }
        return list;
    }

    @Test
    public void hashSetKeepsKeysSorted() {
        KVHashSet<String> set = new KVHashSet<String>(new StringComparator(), new Serializer<String>(), false);
        set.open();
        assertTrue(set.add("c"));
        assertTrue(set.add("a"));
        assertTrue(set.add("b"));
        // Adding a key that is already present returns false and leaves the set unchanged.
        assertFalse(set.add("a"));
        assertTrue(set.remove("c"));
        assertTrue(set.contains("b"));
        assertFalse(set.contains("c"));
        assertEquals(2, set.size());
        // Iteration follows the comparator, a then b, although c, a and b were added in that
        // order.
        assertEquals(Arrays.asList("a", "b"), listOf(set.iterator()));
        set.close();
    }

    @Test
    public void hashSetIteratorRemovesTheKeyItReturned() {
        KVHashSet<String> set = new KVHashSet<String>(new StringComparator(), new Serializer<String>(), false);
        set.open();
        set.addAll(Arrays.asList("a", "b", "c"));
        Iterator<String> iter = set.iterator();
        while (iter.hasNext()) {
            if (iter.next().equals("b")) {
                // Removing through the iterator drops b from both later iteration and size.
                iter.remove();
            }
        }
        assertEquals(Arrays.asList("a", "c"), listOf(set.iterator()));
        assertEquals(2, set.size());
        set.close();
    }

    @Test
    public void linkedHashSetKeepsInsertionOrder() {
        KVLinkedHashSet<String> set = new KVLinkedHashSet<String>(new StringComparator(),
                new Serializer<String>(), false, true);
        set.open();
        // The repeated a keeps its first position. After a is removed, c and b remain in insertion
        // order.
        set.addAll(Arrays.asList("c", "a", "b", "a"));
        assertTrue(set.remove("a"));
        assertTrue(set.contains("b"));
        assertFalse(set.contains("a"));
        assertEquals(2, set.size());
        assertEquals(Arrays.asList("c", "b"), listOf(set.iterator()));
        set.close();
    }

    @Test
    public void linkedListKeepsPositions() {
        KVLinkedList<String> list = new KVLinkedList<String>(new Serializer<String>());
        list.open();
        list.add("b");
        list.add("c");
        list.addFirst("a");
        list.add("b");
        // The list is a, b, c, b, and remove drops the first b. The last b stays, leaving a, c, b.
        assertTrue(list.remove("b"));
        assertTrue(list.contains("c"));
        assertEquals(3, list.size());
        assertEquals("b", list.getLast());
        assertEquals(Arrays.asList("a", "c", "b"), listOf(list.iterator()));
        list.close();
    }
}
