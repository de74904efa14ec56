/*
 * Checks a sorted snapshot database made by DbFactory, with DbFactoryProviderImpl installed as the
 * factory's provider once for the class. Entries are put, read, iterated in comparator order,
 * looked up with seek and removed. The iterator and database are then closed and the database
 * destroyed.
 */
package com.eltetix.ncluster.util.dbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.eltetix.ncluster.sqlmr.util.dbc.DbFactoryProviderImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DbFactoryTest {

    @BeforeClass
    public static void setProvider() {
        DbFactory.setProvider(new DbFactoryProviderImpl());
    }

    /**
     * Orders keys with String.compareTo; name returns a fixed label.
     */
    static class StringComparator implements DbComparator<String> {
        public int compare(String k1, String k2) {
            return k1.compareTo(k2);
        }

        public String name() {
            return "string";
        }
    }

    @Test
    public void sortedSnapshotDbKeepsEntriesInKeyOrder() {
        SnapshotSortedMapDb<String, List<Integer>> db = DbFactory.newSortedSnapshotDb(
                Db.DbFlushPolicy.FlushFromHead, new StringComparator(), new Serializer<String>(),
                new Serializer<List<Integer>>(), false);
        db.open();
        List<Integer> pear = new ArrayList<Integer>();
        db.put("pear", pear);
        db.put("apple", Arrays.asList(1));
        db.put("fig", Arrays.asList(2));
        // The list is changed after the put, yet assertSame shows that get returns that very list
        // object.
        pear.add(3);
        assertSame(pear, db.get("pear"));
        assertNull(db.get("kiwi"));

        SortedMapDb.DbIterator<String, List<Integer>> iter = db.iterator();
        List<String> keys = new ArrayList<String>();
        for (iter.seekToFirst(); iter.valid(); iter.next()) {
            keys.add(iter.key());
        }
        assertEquals(Arrays.asList("apple", "fig", "pear"), keys);
        // seek("b") lands on fig, the first key not less than b.
        iter.seek("b");
        assertEquals("fig", iter.key());

        db.remove("fig");
        assertFalse(db.containsKey("fig"));
        // With fig removed, the same seek lands on pear.
        iter.seek("b");
        assertEquals("pear", iter.key());
        iter.close();
        db.close();
        db.destroy();
    }
}
