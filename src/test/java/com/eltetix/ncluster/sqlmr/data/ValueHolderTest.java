/*
 * Sets values of each SQL type through ValueHolder and checks the text that toString gives. It
 * then parses that text into a new holder of the same type and compares the result. It also covers
 * setting a holder twice and texts that a type refuses, either at setString or, for date, only
 * when the value is read as a date.
 */
package com.eltetix.ncluster.sqlmr.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eltetix.ncluster.sqlmr.ClientVisibleException;
import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.sqlmr.util.internal.TestProviders;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Values of each SQL type set through ValueHolder, written as text and parsed back. */
public class ValueHolderTest {

    @BeforeClass
    public static void installProviders() throws Exception {
        TestProviders.setTestRunnerProviders(Files.createTempDirectory("vh").toFile());
    }

    /** A holder of the same type, set from the text of the given one. */
    private static ValueHolder parsed(ValueHolder value, String expectedText) {
        // The expected text is checked before parsing, so each call states both the format and the
        // round trip.
        assertEquals(expectedText, value.toString());
        ValueHolder back = new ValueHolder(value.getValueType());
        back.setString(value.toString());
        return back;
    }

    private static ValueHolder of(String typeName) {
        return new ValueHolder(SqlType.getType(typeName));
    }

    @Test
    public void numbersAndStrings() {
        ValueHolder v = new ValueHolder(SqlType.smallint());
        v.setShort((short) -7);
        assertEquals(-7, parsed(v, "-7").toShort());
        v = new ValueHolder(SqlType.integer());
        v.setInt(123456);
        assertEquals(123456, parsed(v, "123456").toInt());
        v = new ValueHolder(SqlType.bigint());
        v.setLong(-9000000000L);
        assertEquals(-9000000000L, parsed(v, "-9000000000").toLong());
        v = new ValueHolder(SqlType.real());
        v.setFloat(1.5f);
        assertEquals(1.5f, parsed(v, "1.5").toFloat(), 0f);
        v = new ValueHolder(SqlType.doublePrecision());
        v.setDouble(-2.25);
        assertEquals(-2.25, parsed(v, "-2.25").toDouble(), 0.0);
        // The character and numeric types keep "12.50" as given, trailing zero included.
        for (String type : new String[] {"varchar", "text", "char(4)", "numeric(6,2)"}) {
            v = of(type);
            v.setString("12.50");
            assertEquals("12.50", parsed(v, "12.50").toString());
        }
    }

    @Test
    public void datesAndTimes() {
        ValueHolder v = new ValueHolder(SqlType.date());
        v.setDate(new Date(2012, 3, 4));
        assertEquals(new Date(2012, 3, 4), parsed(v, "2012-03-04").toDate());

        v = new ValueHolder(SqlType.time());
        v.setTime(new Time(SqlType.time(), 13, 14, 15, 500000000));
        // 500000000 nanoseconds print as ".5", with the trailing zeros dropped.
        assertEquals(new Time(SqlType.time(), 13, 14, 15, 500000000),
                parsed(v, "13:14:15.5").toTime());

        // An offset of minus 5 hours 30 minutes, printed as "-05:30".
        Time zoned = new Time(SqlType.timeWithTimeZone(), 1, 2, 3, 0, new Time.TimeZone(-5, -30));
        v = new ValueHolder(SqlType.timeWithTimeZone());
        v.setTime(zoned);
        assertEquals(zoned, parsed(v, "01:02:03-05:30").toTime());

        Timestamp ts = new Timestamp(SqlType.timestamp(), 2012, 3, 4, 13, 14, 15, 250000000);
        v = new ValueHolder(SqlType.timestamp());
        v.setTimestamp(ts);
        // 250000000 nanoseconds print as ".25".
        assertEquals(ts, parsed(v, "2012-03-04 13:14:15.25").toTimestamp());

        v = new ValueHolder(SqlType.timestampWithTimeZone());
        v.setString("2012-03-04 01:00:00+02");
        // 01:00 at +02 is 23:00 of the day before in UTC, so 2012-03-04 becomes 2012-03-03
        // 23:00:00.
        Timestamp utc = new Timestamp(SqlType.timestampWithTimeZone(), 2012, 3, 3, 23, 0, 0, 0);
        assertEquals(utc, v.toTimestamp());
        v.setTimestamp(v.toTimestamp());
        // Once set back from the timestamp, the value prints with offset +00.
        assertEquals(utc, parsed(v, "2012-03-03 23:00:00+00").toTimestamp());
    }

    @Test
    public void bytesAndOpaqueTypes() {
        byte[] bytes = {0, 'a', '\\', (byte) 200};
        ValueHolder v = new ValueHolder(SqlType.bytea());
        v.setBytes(bytes);
        // In the text, byte 0 is the octal escape \000, 'a' stays as is, the backslash is doubled,
        // and 200 is octal \310 (3×64 + 1×8 + 0).
        assertArrayEquals(bytes, parsed(v, "\\000a\\\\\\310").toBytes());

        String[][] texts = {
            {"boolean", "true"},
            {"uuid", "a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11"},
            {"ip4", "10.1.2.3"},
        };
        // For these types the test takes whatever text the value prints, round-trips it and copies
        // the result into a third holder, whose text must match.
        for (String[] typeAndText : texts) {
            v = of(typeAndText[0]);
            v.setString(typeAndText[1]);
            ValueHolder copy = of(typeAndText[0]);
            copy.copyFrom(parsed(v, v.toString()));
            assertEquals(v.toString(), copy.toString());
        }
    }

    @Test
    public void opaqueTypeSetFromTextThenFromNumber() {
        ValueHolder v = of("boolean");
        v.setString("yes");
        // The number set after the text replaces it, and the holder prints the digit "1".
        v.setInt(1);
        assertEquals("1", v.toString());
    }

    /** Asserts that setting the text into a holder of the type is refused. */
    private static void assertRefused(String typeName, String text) {
        try {
            of(typeName).setString(text);
            fail(typeName + " accepted " + text);
        } catch (ClientVisibleException expected) {
            // invalid input for the type
        }
    }

    @Test
    public void badOpaqueTextIsRefused() {
        // Fixed-length bit(3) refuses two bits, while bit varying(3) accepts them.
        assertRefused("bit(3)", "10");
        ValueHolder v = of("bit varying(3)");
        v.setString("10");
        assertEquals("10", v.toString());
        // ip4 refuses a host name, empty text and IPv6 text.
        assertRefused("ip4", "localhost");
        assertRefused("ip4", "");
        assertRefused("ip4", "::1");
    }

    @Test
    public void badDateTextIsRefused() {
        ValueHolder v = new ValueHolder(SqlType.date());
        // setString accepts the out-of-range month and day; the failure comes only from toDate.
        v.setString("2012-13-40");
        try {
            v.toDate();
            fail();
        } catch (IllegalArgumentException expected) {
            // SqlTypeFormatException
        }
    }
}
