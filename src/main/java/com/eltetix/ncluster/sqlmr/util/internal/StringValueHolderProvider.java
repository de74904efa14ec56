/*
 * Supplies value holders that keep every value as text. A StringValueHolder stores its content in
 * a StringBuilder, turns typed setters into text through the SqlTypeFormat chosen for its SQL
 * type, and parses that text back in the typed getters. For uuid, bool, ip4, ip4range and bit
 * types, a StringValidator checks text passed to setStringCore and writes a normalized copy, which
 * toString output then prefers; other types get no validator. installTestProvider builds the
 * provider around a format provider and registers it with TestProviders, whose delegating
 * ValueHolder provider then hands out holders from newInstance.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.ClientVisibleException;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.sqlmr.spi.ValueHolderProvider;
import com.eltetix.ncluster.util.ByteAppendable;
import com.eltetix.ncluster.util.ByteSequence;
import com.eltetix.ncluster.util.Validate;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.UUID;

public final class StringValueHolderProvider implements ValueHolderProvider 
{
    /**
     * Uses a BasicSqlTypeFormatProvider as the format source; the overload below does the
     * registration.
     */
    public static void installTestProvider()
    {
        SqlTypeFormatProvider basicFormatProvider =
            new BasicSqlTypeFormatProvider();
        StringValueHolderProvider.installTestProvider(basicFormatProvider);
    }
    
    public static void installTestProvider (SqlTypeFormatProvider
        typeFormatProvider)
    {
        Validate.nonNull(typeFormatProvider); 
        // Stores the provider in the value-holder slot of TestProviders. On the first set call,
        // TestProviders also installs a delegating provider into ValueHolder that reads this slot
        // on each request, so a later call here replaces the provider used from then on.
        TestProviders.setValueHolderProvider(
            new StringValueHolderProvider(typeFormatProvider)); 
    }
    
    public StringValueHolderProvider(SqlTypeFormatProvider typeFormatProvider)
    {
        Validate.nonNull(typeFormatProvider);
        
        typeFormatProvider_ = typeFormatProvider;
    }
    
    /**
     * Picks the format for valueType and its validator, which is null for types without one.
     * Passing null text leaves the returned holder in the no-value state.
     */
    public StringValueHolder newInstance(SqlType valueType) 
    {
        SqlTypeFormat typeFormat = typeFormatProvider_.getFormat(valueType);
        StringValidator.Instance stringValidator = StringValidator.newInstance(valueType);
        return new StringValueHolder(typeFormat, stringValidator, null); 
    }

    private final SqlTypeFormatProvider typeFormatProvider_;
    
    /**
     * A non-static inner class, so each holder is tied to the provider that made it. Its state is
     * hasValue_ plus two buffers: stringHolder_ holds the text the typed getters parse, and
     * canonicalString_ holds the validator's normalized text, which only setStringCore fills.
     */
    public final class StringValueHolder
        extends AbstractValueHolder {
        
        public StringValueHolder (SqlTypeFormat typeFormat,  StringValidator.Instance stringValidator,CharSequence
            stringValueOrNull) {
            Validate.nonNull(typeFormat);
            
            // Both fields are assigned before setStringCore runs below, because setStringCore
            // reads stringValidator_ to decide whether to validate.
            typeFormat_ = typeFormat;
            stringValidator_ = stringValidator;
            
            if (stringValueOrNull != null) {
                setStringCore(stringValueOrNull);
            } else {
                hasValue_ = false;
            }
        }
        
        
        /**
         * Set the state to no-value, and reset the backing storage.
         */
        private void reset() {
            hasValue_ = false;
            stringHolder_.setLength(0);
            // Dropping the canonical buffer makes later toString calls fall back to stringHolder_
            // until setStringCore validates again.
            canonicalString_ = null;
        }

        @Override
        protected StringValueHolder cloneCore() {
            // Passing stringHolder_ as the initial text makes the new holder's constructor run
            // setStringCore. That copies the characters into the clone's own buffer and re-runs
            // the validator on the raw text, so the two holders share no builder.
            return new StringValueHolder(typeFormat_, stringValidator_, hasValue_ ? stringHolder_ : null);
        }
        
        @Override
        protected boolean isNullCore() {
            return !hasValue_;
        }
        
        @Override
        protected void setNullCore() {
            // Only the flag changes; the buffers keep their old text until the next setter calls
            // reset.
            hasValue_ = false;
        }
        
        @Override
        protected void toStringCore(Appendable appendable)
            throws IOException {
            assert hasValue_;
            // Normalized text, when a validator produced it, wins over the raw input; for a bool
            // holder given "yes", this appends "t" rather than "yes".
            if (null != canonicalString_) {
                appendable.append(canonicalString_);                
            } else {
                appendable.append(stringHolder_);
            }
        }
        
        @Override
        protected String toStringCore() {
            if (null != canonicalString_) {
                return canonicalString_.toString();
            }
            return stringHolder_.toString();
        }
        
        @Override
        protected void setStringCore(CharSequence value) {
            // reset comes first and the raw text is appended only after validation, with hasValue_
            // set last. A validator exception therefore leaves the holder in the no-value state
            // rather than holding the previous value.
            reset();
            // If there is a validator, it will store the canonical string value in canonicalString_.
            // The original string is still stored in stringHolder_ for subsequent conversions.
            if (null != stringValidator_) {
                if(null == canonicalString_) {
                    canonicalString_ = new StringBuilder();
                }
                stringValidator_.validate(value, canonicalString_);
            }

            stringHolder_.append(value);
            hasValue_ = true;
        }
        
        @Override
        protected short toShortCore() {
            // Typed getters parse the raw text in stringHolder_, not the canonical form; parsing
            // rules and failures belong to typeFormat_.
            return typeFormat_.parseShort(stringHolder_);
        }
        
        @Override
        protected void setShortCore(short value) {
            // Each typed setter clears both buffers, formats the value into stringHolder_ and
            // marks the holder non-null. canonicalString_ stays null, so toString returns the
            // formatted text.
            reset();
            typeFormat_.formatShort(value, stringHolder_);
            hasValue_ = true;
        }
        
        @Override
        protected int toIntCore() {
            return typeFormat_.parseInt(stringHolder_);
        }
        
        @Override
        protected void setIntCore(int value) {
            reset();
            typeFormat_.formatInt(value, stringHolder_);
            hasValue_ = true;
        }
        
        @Override
        protected long toLongCore() {
            return typeFormat_.parseLong(stringHolder_);
        }
        
        @Override
        protected void setLongCore(long value) {
            reset();
            typeFormat_.formatLong(value, stringHolder_);
            hasValue_ = true;
        }
        
        @Override
        protected float toFloatCore() {
            return typeFormat_.parseFloat(stringHolder_);
        }
        
        @Override
        protected void setFloatCore(float value) {
            reset();
            typeFormat_.formatFloat(value, stringHolder_);
            hasValue_ = true;
        }
        
        @Override
        protected double toDoubleCore() {
            return typeFormat_.parseDouble(stringHolder_);
        }
        
        @Override
        protected void setDoubleCore(double value) {
            reset();
            typeFormat_.formatDouble(value, stringHolder_);
            hasValue_ = true;
        }
        
        @Override
        protected Date toDateCore() {
            return typeFormat_.parseDate(stringHolder_);
        }
        
        @Override
        protected void setDateCore(Date value) {
            reset();
            typeFormat_.formatDate(value, stringHolder_);
            hasValue_ = true;
        }
        
        @Override
        protected Time toTimeCore() {
            return typeFormat_.parseTime(stringHolder_);
        }
        
        @Override
        protected void setTimeCore(Time value) {
            reset();
            typeFormat_.formatTime(value, stringHolder_);
            hasValue_ = true;
        }
        
        @Override
        protected Timestamp toTimestampCore() {
            return typeFormat_.parseTimestamp(stringHolder_);
        }
        
        @Override
        protected void setTimestampCore(Timestamp value) {
            reset();
            typeFormat_.formatTimestamp(value, stringHolder_);
            hasValue_ = true;
        }
        
        @Override
        protected void toBytesCore(ByteAppendable appendable) throws IOException {
            assert hasValue_;
            
            // Parses the whole buffer, from index 0 to its length, into bytes appended to the
            // caller's sink.
            typeFormat_.parseBytes(stringHolder_, 0, stringHolder_.length(), appendable);
        }
        
        @Override
        protected void setBytesCore(ByteSequence value, int start, int end) {
            reset();
            // Only the range from start to end of value is formatted into text.
            typeFormat_.formatBytes(value, start, end, stringHolder_);
            hasValue_ = true;
        }
        
        private final SqlTypeFormat typeFormat_;
        
        private final StringValidator.Instance stringValidator_;
        
        /**
         * Raw text: either the input given to setStringCore or the output of a typed setter.
         */
        private StringBuilder stringHolder_ = new StringBuilder();
        /**
         * Set only by setStringCore when a validator exists, and cleared to null by reset.
         */
        private StringBuilder canonicalString_ = null;
        
        private boolean hasValue_;
    }


    // Validate classes here

    static final class StringValidator {
        /**
         * Chooses a validator by comparing type with == against the instances from SqlType.uuid(),
         * bool(), ip4() and ip4range(). After that it checks for a canonical name starting with
         * "bit", which covers both "bit(n)" and "bit varying". Any other type returns null, and
         * its holder stores text unchecked.
         */
        public static Instance newInstance(SqlType type) {
            if (type == SqlType.uuid()) {
                return new UuidValidator();
            }
            if (type == SqlType.bool()) {
                return new BoolValidator();
            }
            if (type == SqlType.ip4()) {
                return new Ip4Validator();
            }
            if (type == SqlType.ip4range()) {
                return new Ip4rangeValidator();
            }
            if (type.getCanonicalName().startsWith("bit")) {
                return new BitValidator(type);
            }
            return null;  // Return null for types we don't implement validate for yet.
        }

        abstract static class Instance {
            //validate value string and store it in stringBuilder after normalization
            abstract void validate(CharSequence value, StringBuilder stringBuilder);
        }

        /**
         * Accepts braced, hyphenless 32-character or hyphenated input and emits the lowercase
         * hyphenated form produced by UUID.toString. For example,
         * "{A0EEBC99-9C0B-4EF8-BB6D-6BB9BD380A11}" becomes "a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11".
         */
        static class UuidValidator extends Instance {
            public void validate(CharSequence value, StringBuilder stringBuilder) {
                assert value != null;
                assert stringBuilder != null;

                String s = value.toString();
                if (s.startsWith("{")) {
                    int len = s.length();
                    // A lone "{" or a missing closing brace is rejected here. "{}" passes this
                    // check but leaves an empty string, which UUID.fromString rejects below.
                    if (len <= 1 || s.charAt(len-1) != '}') {
                        throw new ClientVisibleException("ERROR:  invalid input syntax for uuid: \"" + s + "\"");
                    }
                    s = s.substring(1, len - 1);
                }
                else if (s.indexOf('-') == -1) {
                    // 32 digit hex string with no hyphen
                    if (s.length() != 32) {
                        throw new ClientVisibleException("ERROR:  invalid input syntax for uuid: \"" + s + "\"");
                    }
                    // Inserts hyphens in the 8-4-4-4-12 grouping so UUID.fromString can parse the
                    // text. Only the length is checked at this point; the parse checks the hex
                    // digits.
                    s = s.substring(0, 8) + '-' + s.substring(8, 12) + '-' + s.substring(12, 16) + '-'
                            + s.substring(16, 20) + '-' + s.substring(20);
                }

                try {
                    s = UUID.fromString(s).toString();
                }
                catch (IllegalArgumentException iae) {
                    // The message quotes s after brace stripping or hyphen insertion, so it may
                    // differ from the input as given.
                    throw new ClientVisibleException("ERROR:  invalid input syntax for uuid: \"" + s + "\"");
                }
                stringBuilder.append(s);
            }
        }

        static class BoolValidator extends Instance {
            /**
             * Keys are upper case, so lookups must trim and upper-case the input first.
             */
            static HashMap<String, Boolean> map_ = new HashMap<String, Boolean>();
            static {
                map_.put("TRUE", Boolean.TRUE);
                map_.put("T", Boolean.TRUE);
                map_.put("Y", Boolean.TRUE);
                map_.put("YES", Boolean.TRUE);
                map_.put("ON", Boolean.TRUE);
                map_.put("1", Boolean.TRUE);
                map_.put("FALSE", Boolean.FALSE);
                map_.put("F", Boolean.FALSE);
                map_.put("N", Boolean.FALSE);
                map_.put("NO", Boolean.FALSE);
                map_.put("OFF", Boolean.FALSE);
                map_.put("0", Boolean.FALSE);
            }
            public void validate(CharSequence value, StringBuilder stringBuilder) {
                assert value != null;
                assert stringBuilder != null;

                String s = value.toString();

                // For example, " Yes " trims and upper-cases to "YES", maps to TRUE and is stored
                // as "t"; "maybe" finds no key and throws.
                Boolean b = map_.get(s.trim().toUpperCase());

                if (b == null) {
                    throw new ClientVisibleException("ERROR:  invalid input syntax for type boolean: \"" + s + "\"");
                }
                stringBuilder.append(b ? 't' : 'f');
            }
        }

        static class Ip4Validator extends Instance {
            /**
             * Converts dotted-quad text to an unsigned 32-bit value held in a long. The pattern
             * admits exactly four dot-separated decimal fields from 0 to 255, so getByName
             * receives a numeric literal rather than a host name.
             */
            protected long ip4StringToLong(String ipStr) {
                byte[] rawIp = null;
                if (!ipStr.matches("((25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])")) {
                    throw new ClientVisibleException("ERROR:  invalid IP4 value: \"" + ipStr + "\"");
                }
                try {
                    rawIp = Inet4Address.getByName(ipStr).getAddress();
                }
                catch (UnknownHostException e) {
                    throw new ClientVisibleException("ERROR:  invalid IP4 value: \"" + ipStr + "\"");
                }
                return ((long)rawIp[0] & 0xFF) << 24 | ((long)rawIp[1] & 0xFF) << 16
                        | ((long)rawIp[2] & 0xFF) << 8  | ((long)rawIp[3] & 0xFF) << 0;
            }
            /**
             * Uses only the low 32 bits of ip, so a value with bits set above bit 31, such as the
             * CIDR end address built below, still converts to the right dotted quad.
             */
            protected String longToIp4String(long ip) {
                byte[] rawIp = new byte[4];
                rawIp[0] = (byte)(ip >> 24 & 0xff);
                rawIp[1] = (byte)(ip >> 16 & 0xff);
                rawIp[2] = (byte)(ip >> 8 & 0xff);
                rawIp[3] = (byte)(ip >> 0 & 0xff);
                try {
                    return Inet4Address.getByAddress(rawIp).getHostAddress();
                }
                catch (UnknownHostException e) {
                    throw new ClientVisibleException("ERROR:  invalid IP4 value: \"" + ip + "\"");
                }
            }
            public void validate(CharSequence value, StringBuilder stringBuilder) {
                assert value != null;
                assert stringBuilder != null;

                // The conversion serves only as a check; the original input is stored unchanged.
                ip4StringToLong(value.toString());
                stringBuilder.append(value);
            }
        }

        static class Ip4rangeValidator extends Ip4Validator {
            @Override
            public void validate(CharSequence value, StringBuilder stringBuilder)
            {
                assert value != null;
                assert stringBuilder != null;
                long[] range = new long[2];

                String s = value.toString();
                int idx = s.indexOf('/');
                if (-1 != idx) {
                    // range specified using a CIDR prefix
                    String ipStr = s.substring(0, idx);
                    long startIp = ip4StringToLong(ipStr);
                    String bitsStr = s.substring(idx+1, s.length());
                    // The prefix length must be one or two digits and at most 32. Checking the
                    // pattern first also keeps parseInt from failing on non-numeric text.
                    if (!bitsStr.matches("[0-9]{1,2}") || Integer.parseInt(bitsStr) > 32) {
                        throw new ClientVisibleException("ERROR:  invalid IP4R value: \"" + s + "\"");
                    }
                    int bits = Integer.parseInt(bitsStr);
                    long mask = ~((0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL);
                    if (0 != (startIp & mask)) {
                        throw new ClientVisibleException("ERROR:  invalid IP4R value: \"" + s + "\"");
                    }
                    range[0] = startIp;
                    range[1] = startIp | mask;
                }
                else {
                    idx = s.indexOf('-');
                    if (-1 != idx) {
                        // range specified using low-high
                        long startIp = ip4StringToLong(s.substring(0, idx));
                        long endIp = ip4StringToLong(s.substring(idx+1, s.length()));
                        if (startIp <= endIp) {
                            range[0] = startIp;
                            range[1] = endIp;
                        } else {
                            range[0] = endIp;
                            range[1] = startIp;
                        }
                    }
                    else {
                        // single value
                        range[0] = range[1] = ip4StringToLong(s);
                    }
                }
                stringBuilder.append(longToIp4String(range[0]));
                stringBuilder.append("-");
                stringBuilder.append(longToIp4String(range[1]));
            }
        }

        static class  BitValidator extends Instance {
            BitValidator(SqlType type) {
                this.type_ = type;
                String typeName = type_.getCanonicalName();

                // Reads the length from the parentheses in the canonical name, so "bit(8)" gives 8
                // and "bit varying(5)" gives 5. Without parentheses, the defaults below apply: 1
                // for fixed bit and Integer.MAX_VALUE for bit varying.
                int s = typeName.indexOf('(');
                if (s != -1) {
                    int e =  typeName.indexOf(')');
                    assert e != -1;
                    this.modifier_ = Integer.parseInt(typeName.substring(s + 1, e));
                }
                else {
                    this.modifier_ = -1;
                }

                if (typeName.startsWith("bit varying") ) {
                    isVar_ = true;
                    if (this.modifier_ == -1) {
                        this.modifier_ = Integer.MAX_VALUE; // Let Integer.MAX_VALUE be the limit for var_bit
                    }
                } else {
                    isVar_ = false;
                    if (this.modifier_ == -1) {
                        this.modifier_ = 1; // length is 1 if length modifier isn't specified for bit type
                    }
                }
            }

            public void validate(CharSequence value, StringBuilder stringBuilder) {
                assert value != null;
                assert stringBuilder != null;

                String valueStr = value.toString();
                // Only '0' and '1' characters are allowed. The pattern also matches the empty
                // string, which then faces the length rule.
                if ( !valueStr.matches("(0|1)*") ) {
                    throw new ClientVisibleException("ERROR:  " + valueStr + " is not a valid bit array");
                }

                int vlen = value.length();
                // Fixed-length bit needs exactly modifier_ digits, while bit varying allows at
                // most that many. For bit(3), "101" passes and "10" throws; bit varying(3) accepts
                // "10".
                if (isVar_ ? vlen <= modifier_ : vlen == modifier_) {
                    stringBuilder.append(value);
                    return;
                }
                throw new ClientVisibleException("bit string length " + vlen + " does not match type " + type_.getCanonicalName());
            }

            SqlType type_;
            int modifier_;
            boolean isVar_;
        }
    }
}
