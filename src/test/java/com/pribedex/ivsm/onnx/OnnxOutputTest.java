package com.pribedex.ivsm.onnx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.TensorInfo;

import com.pribedex.fnc.TeradataType;
import com.pribedex.fnc.operator.MetaData;
import com.pribedex.fnc.operator.TeradataResultSet;
import com.pribedex.fnc.runtime.ColumnDefinition;
import com.pribedex.ivsm.TestModels;
import com.pribedex.ivsm.api.ModelStreamProvider;
import com.pribedex.ivsm.onnx.outputprocessors.TensorToStringConverter;
import com.pribedex.ivsm.onnx.utils.StringTensorIndexIterator;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialException;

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
    void readsABinaryInputWhoseStreamHandsItOverInChunks() throws Exception {
        OnnxModel model = load(TestModels.linear());
        TeradataResultSet rs = new TeradataResultSet(new MetaData(List.of(new ColumnDefinition("x", TeradataType.BLOB_REFERENCE_DT))));
        byte[] x = ByteBuffer.allocate(12).order(ByteOrder.nativeOrder()).putFloat(1).putFloat(2).putFloat(3).array();
        rs.addRow(new SerialBlob(x) {
            @Override
            public InputStream getBinaryStream() throws SerialException {
                return new FilterInputStream(super.getBinaryStream()) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 4));
                    }
                };
            }
        });
        rs.next();
        assertEquals("{\"y\": [[14.5]]}", model.score(model.convertRow(rs, List.of("x"))).getJsonResult());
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
