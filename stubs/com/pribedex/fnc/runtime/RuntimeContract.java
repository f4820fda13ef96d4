package com.pribedex.fnc.runtime;

/**
 * Stand-in for the database's contract of an operator call: hands in the settings and takes the
 * declared output columns.
 */
public class RuntimeContract {
    private final InputInfo inputInfo;
    private ColumnDefinition[] outputInfo;

    public RuntimeContract(InputInfo inputInfo) {
        this.inputInfo = inputInfo;
    }

    public InputInfo getInputInfo() {
        return inputInfo;
    }

    /** Only one output stream, 0, is taken. */
    public void setOutputInfo(int stream, ColumnDefinition[] columns) {
        this.outputInfo = columns;
    }

    public ColumnDefinition[] getOutputInfo() {
        return outputInfo;
    }

    public void complete() {
    }
}
