/*
 * Runs SMO end to end through Runner on one example database shared by every test, checking the
 * score_result JSON of the linear model for each way a model can reach it: by id or as a table's
 * only row, from a UIF file, LZ4-compressed, with a byte input, in binary modes and from the
 * inter-query cache. State carries across tests: rows added by addModel stay in the database, and
 * the inter-query cache keeps what earlier calls loaded.
 */
package com.pribedex.ivsm.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribedex.fnc.operator.TeradataResultSet;
import com.pribedex.fnc.value.StringVarValue;
import com.pribedex.ivsm.TestModels;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Runner;

/** SMO's scoring jobs through the runner, on the shipped example's tables. */
class SMOScoringTest {
    /**
     * Opened once for the whole class, so rows one test adds stay visible to the others.
     */
    private static Connection conn;

    @BeforeAll
    static void open() throws Exception {
        conn = TestModels.exampleDatabase("scoring");
    }

    /**
     * Every call scores an ONNX model and preserves id by default; pairs given later replace these
     * defaults, as the PMML test does for MODELTYPE.
     */
    private static Map<String, Object> settings(String... pairs) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("MODELTYPE", new StringVarValue("ONNX"));
        settings.put("COLUMNSTOPRESERVE", new StringVarValue("id"));
        for (int i = 0; i < pairs.length; i += 2) {
            settings.put(pairs[i], new StringVarValue(pairs[i + 1]));
        }
        return settings;
    }

    /**
     * Inputs are SQL queries, in order: data first, then the model table when there is one.
     */
    private static TeradataResultSet smo(Map<String, Object> settings, String... inputs) throws Exception {
        return Runner.runOperator(conn, SMO.class.getName(), List.of(inputs), settings);
    }

    /**
     * Rows must come in the given order and no further row may follow them.
     */
    private static void assertScores(TeradataResultSet out, String... scores) throws Exception {
        for (String score : scores) {
            out.next();
            assertEquals(score, out.getString("score_result"));
        }
        assertFalse(out.next());
    }

    @Test
    void scoresWithTheModelChosenByIdOrTheOnlyOne() throws Exception {
        // An output of 14.5 from the linear model means x · (1, 2, 3) = 14 for row 1.
        assertScores(smo(settings("MODELID", "linear"), "SELECT * FROM demo.data WHERE id < 3", "SELECT * FROM demo.models"),
                "{\"y\": [[14.5]]}", "{\"y\": [[4.0]]}");
        // demo.one_model needs no MODELID, and the preserved id comes through next to the score.
        TeradataResultSet out = smo(settings(), "SELECT * FROM demo.data WHERE id = 3", "SELECT * FROM demo.one_model");
        out.next();
        assertEquals(3, out.getInt("id"));
        assertEquals("{\"y\": [[4.5]]}", out.getString("score_result"));
    }

    @Test
    void scoresWithAModelFileInUifMode() throws Exception {
        // UIF mode takes no model table input; the file comes from the store picked by DBID and
        // MODELFILENAME.
        assertScores(smo(settings("UIFMODE", "True", "MODELID", "uif", "DBID", "00-00-03-10", "MODELFILENAME", "linear.onnx"),
                "SELECT * FROM demo.data WHERE id = 4"), "{\"y\": [[12.5]]}");
    }

    @Test
    void scoresWithAnLz4CompressedModel() throws Exception {
        // The compressed model row is read with COMPRESSION set to lz4.
        assertScores(smo(settings("MODELID", "linear_lz4", "COMPRESSION", "lz4"),
                "SELECT * FROM demo.data WHERE id = 5", "SELECT * FROM demo.models"), "{\"y\": [[7.5]]}");
    }

    @Test
    void scoresAModelWhoseInputIsUnsignedBytes() throws Exception {
        TestModels.addModel(conn, "linear_uint8", TestModels.linearOfBytes());
        // A byte input scores the same 14.5 as the float model, since the graph casts to float
        // before the product.
        assertScores(smo(settings("MODELID", "linear_uint8"), "SELECT * FROM demo.data WHERE id = 1", "SELECT * FROM demo.models"),
                "{\"y\": [[14.5]]}");
    }

    @Test
    void readsAndWritesTensorsAsRawBytesInBinaryModes() throws Exception {
        TeradataResultSet out = smo(settings("MODELID", "linear", "BINARYINPUTFIELDS", "x", "BINARYOUTPUTFIELDS", "y"),
                "SELECT * FROM demo.binary_data WHERE id = 1", "SELECT * FROM demo.models");
        out.next();
        // In binary output mode y is the float's four raw bytes in native byte order rather than
        // JSON.
        byte[] expected = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putFloat(14.5f).array();
        assertArrayEquals(expected, out.getBlob("y").getBytes(1, 4));
    }

    @Test
    void interQueryCacheScoresWhenTheModelTableNoLongerHoldsTheModel() throws Exception {
        Map<String, Object> settings = settings("MODELID", "linear", "CACHING", "InterQuery");
        assertScores(smo(settings, "SELECT * FROM demo.data WHERE id = 1", "SELECT * FROM demo.models"), "{\"y\": [[14.5]]}");
        // The second model query returns no linear row, so this score can only come from the model
        // the first call cached.
        assertScores(smo(settings, "SELECT * FROM demo.data WHERE id = 2", "SELECT * FROM demo.models WHERE model_id = 'x'"),
                "{\"y\": [[4.0]]}");
    }

    @Test
    void refusesBinaryModesForModelTypesOtherThanOnnx() throws Exception {
        // The inter-query cache hands the ONNX model that the first call loads to any model type.
        smo(settings("MODELID", "linear", "CACHING", "interquery"), "SELECT * FROM demo.data WHERE id = 1", "SELECT * FROM demo.models");
        for (Map.Entry<String, String> mode : Map.of("BINARYINPUTFIELDS", "Binary input mode",
                "BINARYOUTPUTFIELDS", "Binary output mode").entrySet()) {
            // MODELTYPE PMML replaces the ONNX default; each mode is tried alone, and the error
            // message must start with that mode's name.
            Map<String, Object> settings = settings("MODELID", "linear", "CACHING", "interquery", "MODELTYPE", "PMML", mode.getKey(), "x");
            SQLException e = assertThrows(SQLException.class, () -> smo(settings, "SELECT * FROM demo.binary_data", "SELECT * FROM demo.models"));
            assertTrue(e.getMessage().startsWith(mode.getValue()), e.getMessage());
        }
    }
}
