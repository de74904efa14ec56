package com.eltetix.ncluster.sqlmr.data;

import com.eltetix.ncluster.sqlmr.spi.SqlTypeProvider;
import com.eltetix.ncluster.util.Validate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A database data type. A given type has a canonical name in the database and a
 * (potentially empty) set of aliases that name the type in a non-canonical
 * manner.
 */
public final class SqlType
{

    /**
     * Makes a type known by name. There may be multiple names by which a type
     * may be known: its canonical name and its exported aliases.
     */
    public static SqlType getType(String typeName)
    {
        Validate.nonNull(typeName);
        // The provider resolves aliases, and the cache is keyed by canonical name, so every alias
        // of a type yields the same SqlType object.
        SqlTypeProvider.Instance providerInstance = getProvider()
            .getInstance(typeName);

        String canonicalName = providerInstance.getCanonicalName();

        // This is the fast path for a cached type, with no allocation.
        SqlType type = extantSqlTypes_.get(canonicalName);

        if (type == null)
        {
            type = new SqlType(providerInstance);
            // Two threads may both build a SqlType for the same name. putIfAbsent keeps the first
            // one, and the loser discards its own and returns the winner's.
            SqlType alreadyExists =
                extantSqlTypes_.putIfAbsent(canonicalName, type);
            if (alreadyExists != null)
            {
                type = alreadyExists;
            }
        }
        return type;
    }

    /**
     * These helpers each go through the provider and the cache, so they throw
     * IllegalStateException until a provider is set.
     */
    public static SqlType bigint()
    {
        return getType("bigint");
    }

    public static SqlType integer()
    {
        return getType("integer");
    }

    public static SqlType numeric()
    {
        return getType("numeric");
    }

    public static SqlType smallint()
    {
        return getType("smallint");
    }

    public static SqlType varchar()
    {
        return getType("varchar");
    }

    public static SqlType bool()
    {
        return getType("boolean");
    }

    public static SqlType bytea()
    {
        return getType("bytea");
    }

    public static SqlType date()
    {
        return getType("date");
    }

    public static SqlType doublePrecision()
    {
        // The space is part of the name and is passed as is.
        return getType("double precision");
    }

    public static SqlType real()
    {
        return getType("real");
    }

    public static SqlType time()
    {
        return getType("time");
    }

    public static SqlType timeWithTimeZone()
    {
        return getType("time with time zone");
    }

    public static SqlType timestamp()
    {
        return getType("timestamp");
    }

    public static SqlType timestampWithTimeZone()
    {
        return getType("timestamp with time zone");
    }

    public static SqlType uuid()
    {
        return getType("uuid");
    }

    public static SqlType ip4()
    {
        return getType("ip4");
    }

    public static SqlType ip4range()
    {
        return getType("ip4range");
    }

    /**
     * Gets the one official name for this type.
     * 
     * @see #getAllAliases()
     */
    public String getCanonicalName()
    {
        return canonicalName_;
    }

    /**
     * Returns a set containing all the names and aliases under which this type
     * is known.
     */
    public Set<String> getAllAliases()
    {
        return instance_.getAllAliases();
    }

    /**
     * For assignment-appropriate determination of casts.
     * 
     * @param otherType
     *        the type to convert to.
     * @return true if you can cast to otherType with no rounding.
     */
    public boolean hasExactConversionTo(SqlType otherType)
    {
        Validate.nonNull(otherType);
        // equals is checked first, so a type always converts exactly to itself without asking the
        // provider.
        return equals(otherType)
            || instance_.hasNontrivialExactConversionTo(otherType.instance_);

    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof SqlType))
        {
            return false;
        }
        SqlType otherType = (SqlType) other;
        // Equality rests on the canonical name alone, matching hashCode, so the map keys and
        // equals agree.
        return canonicalName_.equals(otherType.canonicalName_);
    }

    @Override
    public int hashCode()
    {
        return canonicalName_.hashCode();
    }

    @Override
    public String toString()
    {
        return canonicalName_;
    }

    /**
     * Sets the implementation of the {@link SqlTypeProvider}. The reference is
     * only set once.
     * 
     * @param provider
     *        a non-null service provider
     * @throws IllegalStateException
     *         if a provider has already been set
     */
    public static void setProvider(SqlTypeProvider provider)
    {
        Validate.nonNull(provider);
        // Only the first call sets the provider; concurrent or later calls throw.
        if (!staticProvider_.compareAndSet(null, provider))
        {
            throw new IllegalStateException(
                "SqlTypeProvider has already been set");
        }
    }

    private static SqlTypeProvider getProvider()
    {
        SqlTypeProvider provider = staticProvider_.get();
        if (provider == null)
        {
            throw new IllegalStateException("SqlTypeProvider has not been set");
        }
        return provider;
    }

    private static AtomicReference<SqlTypeProvider> staticProvider_ =
        new AtomicReference<SqlTypeProvider>();

    private SqlType(SqlTypeProvider.Instance instance)
    {
        Validate.nonNull(instance);
        instance_ = instance;
        // The canonical name is read once here, so equals and hashCode stay fixed for the object's
        // life.
        canonicalName_ = instance_.getCanonicalName();
    }

    private final SqlTypeProvider.Instance instance_;

    private final String canonicalName_;

    /**
     * Entries are never removed, so each cached type lives as long as this class.
     */
    private static final ConcurrentHashMap<String, SqlType> extantSqlTypes_ =
        new ConcurrentHashMap<String, SqlType>();

}
