package com.pribedex.fnc.operator;

import com.pribedex.fnc.runtime.ColumnDefinition;

import java.util.List;

/**
 * Stand-in for the database's column metadata of an operator's input: columns are numbered from 1,
 * and the type is given as the code that TeradataType.get reads.
 */
public class MetaData {
    private final List<ColumnDefinition> columns;

    public MetaData(List<ColumnDefinition> columns) {
        this.columns = columns;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public String getColumnName(int column) {
        return columns.get(column - 1).getName();
    }

    public int getTeradataColumnType(int column) {
        return columns.get(column - 1).getType().ordinal();
    }

    public int getColumnDisplaySize(int column) {
        return columns.get(column - 1).getDisplayLength();
    }

    public int getPrecision(int column) {
        return columns.get(column - 1).getPrecision();
    }

    public int getScale(int column) {
        return columns.get(column - 1).getScale();
    }

    public int getPeriodType(int column) {
        return columns.get(column - 1).getPeriodType();
    }

    public String getUdtTypeName(int column) {
        return columns.get(column - 1).getUdtName();
    }
}
