/*
 * Standalone entry point that gets the ONNX Runtime environment, builds session options and reads
 * their config entries, then loads a model file from a fixed local path into a session without
 * running it.
 */
package com.pribedex.ivsm.onnx;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

public class TST {
    public static void main(String[] args) throws OrtException {
        OrtEnvironment env = OrtEnvironment.getEnvironment();

        OrtSession.SessionOptions so = new OrtSession.SessionOptions();
            so.getConfigEntries();

            OrtSession session = env.createSession("/Users/example-user/Downloads/TD_tokenizer/BART_fixed_dims.onnx");

    }
}
