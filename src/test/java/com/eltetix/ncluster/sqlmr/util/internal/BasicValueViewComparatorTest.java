/*
 * Checks the ordering BasicValueViewComparator gives for several SQL types. sorted() builds
 * one-column rows from text with ValueRowBuilder and sorts them with a comparator that loads
 * column 0 of each row into fresh ValueHolders. It then returns the rows' texts in their new
 * order. Providers are installed once, into a new temporary directory, before the tests.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import static org.junit.Assert.assertEquals;

import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.data.ValueView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rows ordered on each of the types used for partitioning. */
public class BasicValueViewComparatorTest {

    @BeforeClass
    public static void installProviders() throws Exception {
        TestProviders.setTestRunnerProviders(Files.createTempDirectory("cmp").toFile());
    }

    /** Sorts rows of one column of the given type given as text; returns their texts. */
    private static List<String> sorted(String typeName, String... texts) {
        final SqlType type = SqlType.getType(typeName);
        ValueRowBuilder builder = new ValueRowBuilder(Arrays.asList(type));
        List<RowView> rows = new ArrayList<RowView>();
        for (String text : texts) {
            // Clearing before each text keeps each row at a single value.
            builder.clearRow();
            builder.addString(text);
            rows.add(builder.toRowView());
        }
        final Comparator<ValueView> comparator = new BasicValueViewComparator(type);
        Collections.sort(rows, new Comparator<RowView>() {
            public int compare(RowView r1, RowView r2) {
                // New holders are made on every comparison, so no value carries over from an
                // earlier comparison.
                ValueHolder v1 = new ValueHolder(type);
                ValueHolder v2 = new ValueHolder(type);
                r1.getValueAt(0, v1);
                r2.getValueAt(0, v2);
                return comparator.compare(v1, v2);
            }
        });
        List<String> result = new ArrayList<String>();
        for (RowView row : rows) {
            result.add(row.getStringAt(0));
        }
        return result;
    }

    @Test
    public void ordersValuesOfPartitioningTypes() {
        // Values compare as numbers: -3, 9, 10, whereas text order would put 10 before 9.
        assertEquals(Arrays.asList("-3", "9", "10"), sorted("integer", "10", "-3", "9"));
        assertEquals(Arrays.asList("-1", "2", "10"), sorted("bigint", "2", "10", "-1"));
        assertEquals(Arrays.asList("-0.5", "2.5", "10"), sorted("double precision", "2.5", "10", "-0.5"));
        // Numeric values also compare by value, so 2 precedes 10.5.
        assertEquals(Arrays.asList("2", "10.5"), sorted("numeric", "10.5", "2"));
        // Bob sorts before ann because capital letters come before lower-case ones in character
        // codes.
        assertEquals(Arrays.asList("Bob", "ann", "bob"), sorted("varchar", "bob", "ann", "Bob"));
        assertEquals(Arrays.asList("Bob", "ann", "bob"), sorted("text", "bob", "ann", "Bob"));
        assertEquals(Arrays.asList("1999-12-31", "2000-01-02", "2000-10-01"),
                sorted("date", "2000-10-01", "1999-12-31", "2000-01-02"));
        assertEquals(Arrays.asList("2000-01-01 09:00:00", "2000-01-01 10:00:00"),
                sorted("timestamp", "2000-01-01 10:00:00", "2000-01-01 09:00:00"));
        assertEquals(Arrays.asList("f", "t"), sorted("boolean", "t", "f"));
    }

    @Test
    public void ordersIntervalsByTotalLength() {
        // 25 hours outranks 1 day, and 40 days outranks 1 month, so an interval's length, not its
        // written form, decides the order.
        assertEquals(Arrays.asList("1 day", "25:00:00"), sorted("interval", "25:00:00", "1 day"));
        assertEquals(Arrays.asList("1 mon", "40 days"), sorted("interval", "40 days", "1 mon"));
    }

    @Test
    public void ordersTimesWithZoneByUtc() {
        // 10:00+03 is 07:00 UTC, before 08:00 UTC
        assertEquals(Arrays.asList("10:00:00+03", "08:00:00"),
                sorted("time with time zone", "08:00:00", "10:00:00+03"));
    }
}
