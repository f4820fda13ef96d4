package com.pribedex.ivsm.onnx.outputprocessors;

import ai.onnxruntime.OnnxValue;

import java.sql.SQLException;

/**
 * Turns one ONNX scoring output into the text stored in a result column.
 */
public interface OnnxResultProcessor {
    /**
     * Processes the OnnxValue and converts it into a string representation.
     * @param value The {@link OnnxValue} to be processed.
     * @return        Converted value.
     */
    String process(final OnnxValue value) throws SQLException;
}
