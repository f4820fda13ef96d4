package com.pribedex.fnc.value;

/**
 * Stand-in for the database's quoted string setting value.
 */
public class StringVarValue extends StringValue {
    public StringVarValue(String value) {
        super(value);
    }
}
