package com.pribedex.ivsm.onnx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.TensorInfo;

import com.pribedex.ivsm.TestModels;
import com.pribedex.ivsm.api.ModelStreamProvider;
import com.pribedex.ivsm.onnx.outputprocessors.TensorToStringConverter;
import com.pribedex.ivsm.onnx.utils.StringTensorIndexIterator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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

    @Test
    void namesTensorElementsInRowMajorOrderAndRefusesAZeroDimension() {
        List<String> names = new ArrayList<>();
        new StringTensorIndexIterator(new long[] {2, 3}).forEach(names::add);
        assertEquals(List.of("0_0", "0_1", "0_2", "1_0", "1_1", "1_2"), names);
        assertThrows(IllegalArgumentException.class, () -> new StringTensorIndexIterator(new long[] {2, 0}));
    }

    @Test
    void writesATensorAsNestedListsAndAScalarAsItsNumber() throws Exception {
        OrtEnvironment env = OrtEnvironment.getEnvironment();
        try (OnnxTensor matrix = OnnxTensor.createTensor(env, new float[][] {{1, 2, 3}, {4, 5, 6}});
                OnnxTensor cube = OnnxTensor.createTensor(env, new long[][][] {{{1, 2}, {3, 4}}, {{5, 6}, {7, 8}}});
                OnnxTensor scalar = OnnxTensor.createTensor(env, 2.5)) {
            assertEquals("[[1.0,2.0,3.0],[4.0,5.0,6.0]]", new TensorToStringConverter((TensorInfo) matrix.getInfo()).process(matrix));
            assertEquals("[[[1,2],[3,4]],[[5,6],[7,8]]]", new TensorToStringConverter((TensorInfo) cube.getInfo()).process(cube));
            assertEquals("2.5", new TensorToStringConverter((TensorInfo) scalar.getInfo()).process(scalar));
        }
    }
}
