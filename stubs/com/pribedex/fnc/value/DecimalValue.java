package com.pribedex.fnc.value;

import java.math.BigDecimal;

/**
 * Stand-in for the database's decimal setting value.
 */
public class DecimalValue {
    private final BigDecimal value;

    public DecimalValue(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }
}
