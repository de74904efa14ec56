/*
 * Turns SQL type name strings such as "varchar(20)" or "timestamp with time zone" into type
 * instances that report a canonical name, every alias, a native value type and the parsed integer
 * modifiers. getInstance offers the name to each NameInfo in a static table. Each NameInfo tries
 * its AliasTemplate patterns in order, and a template walks a CharBuffer through its parts:
 * case-insensitive word tokens and at most one optional parenthesized integer list. The template
 * that consumes the whole string yields a ModifierInfo, which StandardType pairs with the
 * NameInfo. Names are rebuilt later by feeding those modifiers back through the same templates.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.NativeValueType;
import com.eltetix.ncluster.sqlmr.spi.SqlTypeProvider;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Strings;
import com.eltetix.ncluster.util.Validate;
import com.eltetix.ncluster.util.internal.JavaWorkarounds;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BasicSqlTypeProvider implements SqlTypeProvider
{
    //--------------------------------------------------------------------------
    // PUBLIC: INSTALL TEST PROVIDER
    //--------------------------------------------------------------------------

    /**
     * Install this provider as the SQL type provider.
     */
    public static void installTestProvider() {
        // Each call builds a fresh provider, but the provider keeps no instance state, so every
        // instance reads the same static type table.
        TestProviders.setSqlTypeProvider(new BasicSqlTypeProvider());
    }

    //--------------------------------------------------------------------------
    // PUBLIC: SQLTYPEPROVIDER INTERFACE METHODS
    //--------------------------------------------------------------------------

    @Override
    public Instance getInstance(String typeName)
    {
        // Every supported type is tried instead of stopping at the first match, and the asserts
        // check that at most one NameInfo accepts a name. For "time with time zone", timetz_
        // accepts it. Neither time_ template does: "with" fails against "without", and the bare
        // "time" template leaves " with time zone" unconsumed.
        NameInfo nameInfo = null;
        ModifierInfo modifierInfo = null;

        for (NameInfo possibleName : gSupportedTypes_) {
            ModifierInfo possibleModifier = possibleName.tryParse(typeName);
            if (possibleModifier != null) {
                assert nameInfo == null;
                assert modifierInfo == null;
                nameInfo = possibleName;
                modifierInfo = possibleModifier;
            }
        }

        // An empty string also lands here, because every template starts with a word token and a
        // buffer with 0 remaining characters is shorter than any token.
        if (nameInfo == null) {
            throw new IllegalArgumentException(
                    "Invalid SQL type name: " + typeName);
        }

        assert modifierInfo != null;
        return new StandardType(nameInfo, modifierInfo);
    }

    //--------------------------------------------------------------------------
    // PRIVATE NESTED CLASS: ALIAS TEMPLATE
    //--------------------------------------------------------------------------

    private static final class AliasTemplate
    {
        //--------------------------------------------------
        // PUBLIC API
        //--------------------------------------------------

        public AliasTemplate() {
            parts_ = new ArrayList<Part>();
        }

        /**
         * The text is split on runs of whitespace, so "bit varying" also matches "BIT   varying".
         * Returns this so the part calls can be chained when a template is built.
         */
        public AliasTemplate addRequired(String tokens) {
            parts_.add(new IdentifierPart(tokens));
            return this;
        }

        /**
         * A template holds at most one modifier list, and a second call throws. The placeholder
         * may sit between word parts, as in the "time" + modifier + "without time zone" template.
         */
        public AliasTemplate addOptionalModifier(int modifierCount) {
            if (hasModifier_)
                throw new IllegalStateException("Cannot add more than one modifier");

            parts_.add(new OptionalModifierPlaceholderPart(modifierCount));
            hasModifier_ = true;
            return this;
        }

        /**
         * A fresh buffer is wrapped on every call, so a part that fails after moving the position
         * does no harm to the next template tried. Every part advances that one buffer and appends
         * to one list. "VarChar ( 20 )" yields modifiers [20], while "varchar" yields an empty
         * list rather than null.
         */
        public ModifierInfo tryParse(String typeName) {
            Validate.nonNull(typeName);
            CharBuffer buffer = CharBuffer.wrap(typeName);
            List<Integer> modifiers = new ArrayList<Integer>();

            for (Part part : parts_) {
                if (!part.tryParse(buffer, modifiers))
                    return null;
            }

            // Only trailing whitespace may follow the last part; "numeric(10,2) extra" leaves text
            // behind and returns null.
            skipBufferWhitespace(buffer);
            if (buffer.remaining() != 0)
                return null;
            else
                return new ModifierInfo(modifiers);
        }

        /**
         * Builds a normalized alias: lower-case tokens as written in the template, single spaces,
         * and modifiers as "(a, b)". The numeric template with [10, 2] gives "numeric (10, 2)",
         * because the placeholder adds its own space before "(".
         */
        public String getAliasForModifier(ModifierInfo modifierInfo) {
            Validate.nonNull(modifierInfo);
            StringBuilder aliasBuilder = new StringBuilder();

            for (Part part : parts_)
                part.generate(modifierInfo, aliasBuilder);

            return aliasBuilder.toString();
        }

        //--------------------------------------------------
        // PRIVATE PART INTERFACE
        //--------------------------------------------------

        private static interface Part
        {
            boolean hasModifiers();
            /**
             * On success the buffer has moved past what the part matched and any modifiers were
             * appended. On failure the position is left wherever parsing stopped.
             */
            boolean tryParse(CharBuffer buffer, List<Integer> outModifiers);
            /**
             * Implementations add a space before their text when outString already holds
             * something, which is how consecutive parts get their separators.
             */
            void generate(ModifierInfo modifierInfo, StringBuilder outString);
        }

        //--------------------------------------------------
        // PRIVATE STATIC CLASS: IDENTIFIER PART
        //--------------------------------------------------

        private static final class IdentifierPart implements Part
        {
            public IdentifierPart(String tokens) {
                Validate.nonNull(tokens);
                // Parentheses belong to the modifier placeholder part, so a word part never has to
                // match them.
                assert !tokens.contains("(") && !tokens.contains(")");
                tokens_ = tokens.split("\\s+");
            }

            @Override
            public boolean hasModifiers() {
                return false;
            }

            @Override
            public boolean tryParse(
                    CharBuffer buffer, List<Integer> outModifiers) {
                Validate.nonNull(buffer);

                // Tokens must appear in order, with any amount of whitespace before each one.
                for (String token : tokens_) {
                    skipBufferWhitespace(buffer);

                    // Stops before reading past the end: "in" is shorter than "int" and fails
                    // here.
                    if (buffer.remaining() < token.length())
                        return false;

                    // Compares the next token.length() characters from the current position
                    // without moving it; the position only advances once the token has matched.
                    CharSequence potentialMatch =
                            JavaWorkarounds.subSequence(
                                    buffer, 0, token.length());

                    if (!token.equalsIgnoreCase(
                            potentialMatch.toString())) {
                        return false;
                    }

                    buffer.position(buffer.position() + token.length());

                    // Word-boundary check: a matched token must not be followed directly by a
                    // letter or digit. This stops "int" matching the start of "int4" and "time"
                    // matching the start of "timestamp".
                    if (buffer.remaining() != 0) {
                        char currentChar = buffer.get(buffer.position());
                        if (Character.isLetterOrDigit(currentChar)) {
                            return false;
                        }
                    }
                }

                return true;
            }

            @Override
            public void generate(
                    ModifierInfo modifierInfo, StringBuilder outString) {
                Validate.nonNull(outString);

                if (outString.length() != 0)
                    outString.append(" ");
                Strings.joinInto(outString, " ", (Object[])tokens_);
            }

            private final String[] tokens_;
        }

        //--------------------------------------------------
        // PRIVATE STATIC CLASS: OPTIONAL MODIFIER
        //--------------------------------------------------

        private static final class OptionalModifierPlaceholderPart
            implements Part
        {
            public OptionalModifierPlaceholderPart(int modifierCount) {
                // A placeholder with zero modifiers would be meaningless, so the count is
                // validated to be at least 1.
                Validate.atLeast(modifierCount, 1L);
                modifierCount_ = modifierCount;
            }

            @Override
            public boolean hasModifiers() {
                return true;
            }

            @Override
            public boolean tryParse(
                    CharBuffer buffer, List<Integer> outModifiers) {
                Validate.nonNull(buffer);
                Validate.nonNull(outModifiers);
                // Whitespace is skipped even when no "(" follows. The next word part skips
                // whitespace itself, so both spellings parse the same way.
                skipBufferWhitespace(buffer);

                // Check for opening paren
                if (buffer.remaining() == 0 ||
                        buffer.get(buffer.position()) != '(') {
                    // With no "(" the modifier list counts as omitted, which is allowed; nothing
                    // is added to outModifiers.
                    return true;
                }
                // Consumes the "(" that was only peeked at above.
                buffer.get();

                // The list must hold exactly modifierCount_ integers. A two-modifier placeholder
                // rejects "numeric(10)", because after 10 the comma check finds ")".
                for (int i = 0; i < modifierCount_; ++i) {
                    // Parse modifier
                    skipBufferWhitespace(buffer);
                    // Measures the run of letters and digits, then rewinds so the run can be read.
                    // In "( 20 )" the run starts at "2", stops at the space, and has length 2.
                    int modifierStart = buffer.position();
                    skipBufferIdentifierChars(buffer);
                    int modifierLength = buffer.position() - modifierStart;
                    buffer.position(modifierStart);
                    String modifier =
                            JavaWorkarounds.subSequence(buffer, 0, modifierLength)
                                    .toString();

                    int parsed;
                    try {
                        // Rejects an empty run, as in "()" or "(-5)" where "-" ends the run at
                        // once. It also rejects letters, as in "(abc)", and numbers too large for
                        // an int.
                        parsed = Integer.parseInt(modifier);
                    }
                    catch (NumberFormatException e) {
                        return false;
                    }

                    outModifiers.add(parsed);
                    // Moves past the modifier, since the position was rewound to its start for the
                    // read.
                    buffer.position(modifierStart + modifierLength);

                    // Check for comma
                    if (i + 1 < modifierCount_) {
                        skipBufferWhitespace(buffer);

                        // A comma must separate consecutive modifiers; buffer.get() consumes it. A
                        // missing comma, or running out of input, fails the match.
                        if (buffer.remaining() == 0 ||
                                buffer.get() != ',') {
                            return false;
                        }
                    }
                }

                // Check for closing paren
                skipBufferWhitespace(buffer);
                // The closing ")" is required and consumed; "varchar(20" fails here.
                if (buffer.remaining() == 0 || buffer.get() != ')')
                    return false;

                return true;
            }

            @Override
            public void generate(
                    ModifierInfo modifierInfo, StringBuilder outString) {
                Validate.nonNull(outString);

                List<Integer> modifiers = modifierInfo.getModifiers();
                // An empty list is allowed and prints nothing, so a type parsed without modifiers
                // gets bare names. Every NameInfo in the table uses the same count on all its
                // templates, so modifiers parsed by one template always fit the others.
                if (modifiers.size() != modifierCount_
                        && !modifiers.isEmpty()) {
                    throw new IllegalArgumentException(
                            "Type alias has " +
                            modifierCount_ + " modifiers, " +
                            "but given " + modifiers.size());
                }

                // Non-empty modifiers are printed as "(20)" or "(10, 2)", preceded by a space when
                // text already exists.
                if (!modifiers.isEmpty()) {
                    if (outString.length() != 0)
                        outString.append(" ");
                    outString.append("(");
                    Strings.joinInto(outString, ", ", modifiers);
                    outString.append(")");
                }
            }

            private final int modifierCount_;
        }

        //--------------------------------------------------
        // PRIVATE HELPER METHODS
        //--------------------------------------------------

        static void skipBufferWhitespace(CharBuffer buffer) {
            // Peeks with absolute get so the first non-whitespace character is left unconsumed.
            assert buffer != null;
            while (buffer.remaining() != 0) {
                int currentPosition = buffer.position();
                if (!Character.isWhitespace(buffer.get(currentPosition)))
                    break;
                buffer.position(currentPosition + 1);
            }
        }

        static void skipBufferIdentifierChars(CharBuffer buffer) {
            assert buffer != null;
            while (buffer.remaining() != 0) {
                int currentPosition = buffer.position();
                // Only letters and digits count, so signs, commas and ")" end a modifier.
                if (!Character.isLetterOrDigit(buffer.get(currentPosition)))
                    break;
                buffer.position(currentPosition + 1);
            }
        }

        //--------------------------------------------------
        // PRIVATE DATA
        //--------------------------------------------------

        private final List<Part> parts_;
        /**
         * Set once by addOptionalModifier, which refuses a second placeholder.
         */
        private boolean hasModifier_;
    }

    //--------------------------------------------------------------------------
    // PRIVATE NESTED CLASS: NAME INFO
    //--------------------------------------------------------------------------

    private static final class NameInfo
    {
        public NameInfo(
                NativeValueType nativeType, AliasTemplate... aliasTemplates) {
            Validate.nonNull(nativeType);
            Validate.nonNull(aliasTemplates);
            // At least one template is required, because the first one supplies the canonical
            // name.
            Validate.atLeast(aliasTemplates.length, 1L);
            nativeType_ = nativeType;

            allAliasTemplates_ =
                    new ArrayList<AliasTemplate>(aliasTemplates.length);
            for (AliasTemplate aliasTemplate : aliasTemplates)
                allAliasTemplates_.add(aliasTemplate);
        }

        /**
         * Templates are tried in order and the first match wins; null means none accepted the
         * name.
         */
        public ModifierInfo tryParse(String typeName) {
            ModifierInfo modifierInfo = null;
            for (AliasTemplate aliasTemplate : allAliasTemplates_) {
                modifierInfo = aliasTemplate.tryParse(typeName);
                if (modifierInfo != null)
                    break;
            }

            return modifierInfo;
        }

        public String getCanonicalAliasForModifier(ModifierInfo modifierInfo) {
            // The canonical name comes from the first template: "int4" resolves to "integer", and
            // "varchar(20)" to "character varying (20)".
            return getAllAliasesForModifier(modifierInfo).get(0);
        }

        /**
         * Returns one alias per template, in template order, all built from the same modifiers.
         */
        public ImmutableList<String> getAllAliasesForModifier(
                ModifierInfo modifierInfo) {
            Validate.nonNull(modifierInfo);

            ArrayList<String> aliases = new ArrayList<String>(
                    allAliasTemplates_.size());
            for (AliasTemplate aliasTemplate : allAliasTemplates_)
                aliases.add(aliasTemplate.getAliasForModifier(modifierInfo));

            return ImmutableList.elementsOf(aliases);
        }

        public NativeValueType getNativeType() {
            return nativeType_;
        }

        private final NativeValueType nativeType_;
        private final ArrayList<AliasTemplate> allAliasTemplates_;
    }

    //--------------------------------------------------------------------------
    // PRIVATE NESTED CLASS: MODIFIER INFO
    //--------------------------------------------------------------------------

    private static final class ModifierInfo
    {
        public ModifierInfo(List<Integer> modifiers) {
            Validate.nonNull(modifiers);
            // Null elements are rejected after the list is wrapped; parsed modifiers are always
            // non-null Integers.
            modifiers_ = ImmutableList.elementsOf(modifiers);
            Validate.nonNullElements(modifiers_);
        }

        public boolean hasModifiers() {
            return !modifiers_.isEmpty();
        }

        public ImmutableList<Integer> getModifiers() {
            return modifiers_;
        }

        /**
         * Equality and hash depend only on the modifier list.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof ModifierInfo))
                return false;
            ModifierInfo other = (ModifierInfo)obj;
            return modifiers_.equals(other.modifiers_);
        }

        public int hashCode() {
            return modifiers_.hashCode();
        }

        private final ImmutableList<Integer> modifiers_;
    }

    //--------------------------------------------------------------------------
    // PRIVATE STATIC CLASS: STANDARD TYPE
    //--------------------------------------------------------------------------

    private static final class StandardType implements Instance
    {
        public StandardType(NameInfo nameInfo, ModifierInfo modifierInfo) {
            Validate.nonNull(nameInfo);
            Validate.nonNull(modifierInfo);
            nameInfo_ = nameInfo;
            modifierInfo_ = modifierInfo;
        }

        public String getCanonicalName() {
            return nameInfo_.getCanonicalAliasForModifier(modifierInfo_);
        }

        /**
         * The set removes duplicate aliases and does not keep the canonical-first order.
         */
        public Set<String> getAllAliases() {
            return new HashSet<String>(
                    nameInfo_.getAllAliasesForModifier(modifierInfo_));
        }

        public NativeValueType getNativeType() {
            return nameInfo_.getNativeType();
        }

        public int getTypeModifierCount() {
            // Returns 0 when the modifier list was omitted, as in "varchar".
            return modifierInfo_.getModifiers().size();
        }

        public int getTypeModifier(int i) {
            return modifierInfo_.getModifiers().get(i);
        }

        // exact widening: smallint to integer, bigint, real and double
        // precision; integer to bigint and double precision; real to double
        public boolean hasNontrivialExactConversionTo(Instance other) {
            // A type converting to its own native type returns false. Long and every type not
            // named below also return false.
            NativeValueType from = getNativeType();
            NativeValueType to = other.getNativeType();
            switch (from) {
            case Short:
                return to == NativeValueType.Int || to == NativeValueType.Long
                        || to == NativeValueType.Float || to == NativeValueType.Double;
            case Int:
                return to == NativeValueType.Long || to == NativeValueType.Double;
            case Float:
                return to == NativeValueType.Double;
            default:
                return false;
            }
        }

        private final NameInfo nameInfo_;
        private final ModifierInfo modifierInfo_;
    }

    //--------------------------------------------------------------------------
    // PRIVATE STATIC DATA
    //--------------------------------------------------------------------------

    // Numeric, boolean, binary and character

    private static final NameInfo bigint_ = new NameInfo(
            NativeValueType.Long,
            new AliasTemplate().addRequired("bigint"),
            new AliasTemplate().addRequired("int8"));

    private static final NameInfo bit_ = new NameInfo(
            NativeValueType.Opaque,
            new AliasTemplate().addRequired("bit").addOptionalModifier(1));

    private static final NameInfo bitVarying_ = new NameInfo(
            NativeValueType.Opaque,
            new AliasTemplate().addRequired("bit varying")
                    .addOptionalModifier(1),
            new AliasTemplate().addRequired("varbit")
                    .addOptionalModifier(1));

    private static final NameInfo boolean_ = new NameInfo(
            NativeValueType.Opaque,
            new AliasTemplate().addRequired("boolean"),
            new AliasTemplate().addRequired("bool"));

    private static final NameInfo bytea_ = new NameInfo(
            NativeValueType.Bytes,
            new AliasTemplate().addRequired("bytea"));

    /**
     * Also rejects "character" followed by "varying": the character_ templates match "character"
     * and then leave " varying" unconsumed.
     */
    private static final NameInfo characterVarying_ = new NameInfo(
            NativeValueType.String,
            new AliasTemplate().addRequired("character varying")
                    .addOptionalModifier(1),
            new AliasTemplate().addRequired("varchar")
                    .addOptionalModifier(1));

    private static final NameInfo character_ = new NameInfo(
            NativeValueType.String,
            new AliasTemplate().addRequired("character")
                    .addOptionalModifier(1),
            new AliasTemplate().addRequired("char")
                    .addOptionalModifier(1),
            new AliasTemplate().addRequired("bpchar")
                    .addOptionalModifier(1));

    private static final NameInfo double_ = new NameInfo(
            NativeValueType.Double,
            new AliasTemplate().addRequired("double precision"),
            new AliasTemplate().addRequired("float8"));

    /**
     * "int4" does not fall to the "int" template, because the digit after "int" fails the boundary
     * check; the "int4" template matches instead.
     */
    private static final NameInfo integer_ = new NameInfo(
            NativeValueType.Int,
            new AliasTemplate().addRequired("integer"),
            new AliasTemplate().addRequired("int"),
            new AliasTemplate().addRequired("int4"));

    private static final NameInfo interval_ = new NameInfo(
            NativeValueType.Opaque,
            new AliasTemplate().addRequired("interval")
                    .addOptionalModifier(1));

    /**
     * Both templates need exactly two modifiers when parentheses are present; "numeric" alone
     * parses with none.
     */
    private static final NameInfo numeric_ = new NameInfo(
            NativeValueType.Opaque,
            new AliasTemplate().addRequired("numeric")
                    .addOptionalModifier(2),
            new AliasTemplate().addRequired("decimal")
                    .addOptionalModifier(2));

    private static final NameInfo real_ = new NameInfo(
            NativeValueType.Float,
            new AliasTemplate().addRequired("real"),
            new AliasTemplate().addRequired("float4"));

    private static final NameInfo smallint_ = new NameInfo(
            NativeValueType.Short,
            new AliasTemplate().addRequired("smallint"),
            new AliasTemplate().addRequired("int2"));

    private static final NameInfo text_ = new NameInfo(
            NativeValueType.String,
            new AliasTemplate().addRequired("text"));

    // Date/time

    private static final NameInfo date_ = new NameInfo(
            NativeValueType.Date,
            new AliasTemplate().addRequired("date"));

    /**
     * "time(3)" matches the second template, but its canonical name comes from the first: "time
     * (3) without time zone".
     */
    private static final NameInfo time_ = new NameInfo(
            NativeValueType.Time,
            new AliasTemplate().addRequired("time")
                    .addOptionalModifier(1)
                    .addRequired("without time zone"),
            new AliasTemplate().addRequired("time")
                    .addOptionalModifier(1));

    /**
     * "timetz(6)" resolves to the canonical "time (6) with time zone".
     */
    private static final NameInfo timetz_ = new NameInfo(
            NativeValueType.Time,
            new AliasTemplate().addRequired("time")
                    .addOptionalModifier(1)
                    .addRequired("with time zone"),
            new AliasTemplate().addRequired("timetz")
                    .addOptionalModifier(1));

    private static final NameInfo timestamp_ = new NameInfo(
            NativeValueType.Timestamp,
            new AliasTemplate().addRequired("timestamp")
                    .addOptionalModifier(1)
                    .addRequired("without time zone"),
            new AliasTemplate().addRequired("timestamp")
                    .addOptionalModifier(1));

    private static final NameInfo timestamptz_ = new NameInfo(
            NativeValueType.Timestamp,
            new AliasTemplate().addRequired("timestamp")
                    .addOptionalModifier(1)
                    .addRequired("with time zone"),
            new AliasTemplate().addRequired("timestamptz")
                    .addOptionalModifier(1));

    // Miscellaneous

    private static final NameInfo uuid_ = new NameInfo(
            NativeValueType.Opaque,
            new AliasTemplate().addRequired("uuid"));

    private static final NameInfo ip4_ = new NameInfo(
            NativeValueType.Opaque,
            new AliasTemplate().addRequired("ip4"));

    private static final NameInfo ip4range_ = new NameInfo(
            NativeValueType.Opaque,
            new AliasTemplate().addRequired("ip4range"));

    private static final NameInfo tid_ = new NameInfo(
            NativeValueType.Opaque,
            new AliasTemplate().addRequired("tid"));

    /**
     * Static fields are initialized in textual order, and gSupportedTypes_ below is declared after
     * every entry, so the array never holds null. Its order does not affect matching, since
     * getInstance tries every entry.
     */
    private static final NameInfo unknown_ = new NameInfo(
            NativeValueType.String,
            new AliasTemplate().addRequired("unknown"));

    // List of all supported types

    private static final NameInfo[] gSupportedTypes_ = {
        bigint_,
        bit_,
        bitVarying_,
        boolean_,
        bytea_,
        characterVarying_,
        character_,
        date_,
        double_,
        integer_,
        interval_,
        numeric_,
        real_,
        smallint_,
        text_,
        tid_,
        time_,
        timetz_,
        timestamp_,
        timestamptz_,
        uuid_,
        ip4_,
        ip4range_,
        unknown_
    };
}
