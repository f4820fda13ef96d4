package com.pribedex.fnc.runtime;

import com.pribedex.fnc.TeradataType;

/**
 * Stand-in for the database's column definition, used both for the output columns an operator
 * declares and for the columns of its inputs.
 */
public class ColumnDefinition {
    private final String name;
    private final TeradataType type;
    private int displayLength;
    private int charset;
    private int precision;
    private int scale;
    private String udtName;
    private int periodType;

    public ColumnDefinition(String name, TeradataType type) {
        this.name = name;
        this.type = type;
    }

    public ColumnDefinition(String name, int typeCode) {
        this(name, TeradataType.get(typeCode));
    }

    public String getName() {
        return name;
    }

    public TeradataType getType() {
        return type;
    }

    public int getDisplayLength() {
        return displayLength;
    }

    public void setDisplayLength(int displayLength) {
        this.displayLength = displayLength;
    }

    public void setCharset(int charset) {
        this.charset = charset;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getUdtName() {
        return udtName;
    }

    public void setUdtName(String udtName) {
        this.udtName = udtName;
    }

    public int getPeriodType() {
        return periodType;
    }

    public void setPeriodType(int periodType) {
        this.periodType = periodType;
    }

    @Override
    public String toString() {
        return name + " " + type;
    }
}
