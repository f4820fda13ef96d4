package com.pribedex.fnc.value;

/**
 * Stand-in for the database's integer setting value.
 */
public class Value {
    private final int value;

    public Value(int value) {
        this.value = value;
    }

    public int getInt() {
        return value;
    }
}
