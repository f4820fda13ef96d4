package com.pribedex.ivsm.onnx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pribedex.ivsm.TestModels;
import com.pribedex.ivsm.api.ModelStreamProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** How OnnxModel writes the model's outputs as text. */
class OnnxOutputTest {

    static OnnxModel load(byte[] model) throws Exception {
        return new OnnxModel(new ModelStreamProvider() {
            @Override
            public InputStream getModelInputStream() {
                return new ByteArrayInputStream(model);
            }

            @Override
            public String getModelId() {
                return "test";
            }
        });
    }

    @Test
    void writesASequenceOfMapsWithEachClassLabelAndItsProbability() throws Exception {
        OnnxModel model = load(TestModels.zipMap());
        String score = model.score(model.convertRow(new JSONObject("{\"x_0_0\": 0.25, \"x_0_1\": 0.75}"))).getJsonResult();
        assertEquals("{\"probabilities\": [{0: 0.25,1: 0.75}]}", score);
    }
}
