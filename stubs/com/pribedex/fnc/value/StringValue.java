package com.pribedex.fnc.value;

/**
 * Stand-in for the database's string setting value.
 */
public class StringValue {
    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
