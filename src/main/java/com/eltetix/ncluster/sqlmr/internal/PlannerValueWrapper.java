package com.eltetix.ncluster.sqlmr.internal;

/**
 * Bundle value string and type string together for planning.
 * Protobuf planning helper requires this object.
 */
public final class PlannerValueWrapper {
    /**
     * Fields are never reassigned after construction, so an instance keeps one value/type pair.
     */
    private String valueString_; /* actual value passed as String */
    private String typeString_; /* type of the value */

    /**
     * Neither argument is checked, so either getter may return null.
     */
    public PlannerValueWrapper(String valueString, String typeString) {
        valueString_ = valueString;
        typeString_ = typeString;
    }

    /**
     * Returns the value string.
     */
    public String getValueString() {
        return valueString_;
    }

    /**
     * Returns the value type string.
     */
    public String getTypeString() {
        return typeString_;
    }
}
