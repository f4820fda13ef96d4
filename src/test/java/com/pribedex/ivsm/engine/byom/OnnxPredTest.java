/*
 * Runs OnnxPred through Runner on the example tables, checking its JSON output, its per-output
 * columns and its refusal of input columns that take the names of its reserved outputs. Each test
 * opens a database of its own, so the model one test adds stays out of the other.
 */
package com.pribedex.ivsm.engine.byom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribedex.fnc.operator.TeradataResultSet;
import com.pribedex.fnc.value.StringVarValue;
import com.pribedex.ivsm.TestModels;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.Runner;

class OnnxPredTest {
    /**
     * Row 1 with the full model table; the linear model gives 14.5 for this row.
     */
    private static final List<String> INPUTS = List.of("SELECT * FROM demo.data WHERE id = 1", "SELECT * FROM demo.models");

    @Test
    void scoresToJsonOrToTheRequestedOutputColumnsAndRefusesReservedNames() throws Exception {
        Connection conn = TestModels.exampleDatabase("byom");
        TeradataResultSet json = Runner.runOperator(conn, OnnxPred.class.getName(), INPUTS,
                Map.of("MODELID", new StringVarValue("linear"), "ACCUMULATE", new StringVarValue("id")));
        json.next();
        // Without MODELOUTPUTFIELDS every output goes into json_score as one JSON object.
        assertEquals("{\"y\": [[14.5]]}", json.getString("json_score"));

        TeradataResultSet fields = Runner.runOperator(conn, OnnxPred.class.getName(), INPUTS, Map.of("MODELID",
                new StringVarValue("linear"), "ACCUMULATE", new StringVarValue("id"), "MODELOUTPUTFIELDS", new StringVarValue("y")));
        fields.next();
        // Naming y gives a column y holding just that output's value, no longer wrapped under its
        // name.
        assertEquals("[[14.5]]", fields.getString("y"));
        // Pins the output to three columns, id and y among them.
        assertEquals(3, fields.getMetaData().getColumnCount());

        for (String reserved : List.of("Prediction", "JSON_SCORE")) {
            SQLException e = assertThrows(SQLException.class, () -> Runner.runOperator(conn, OnnxPred.class.getName(),
                    List.of("SELECT id AS " + reserved + " FROM demo.data", "SELECT * FROM demo.models"),
                    Map.of("MODELID", new StringVarValue("linear"), "ACCUMULATE", new StringVarValue(reserved))));
            // Accumulating a column named Prediction or JSON_SCORE is refused whatever its case,
            // and the message names it in lower case.
            assertTrue(e.getMessage().contains(reserved.toLowerCase()), e.getMessage());
        }
    }

    @Test
    void scoresAModelWhoseInputIsUnsignedBytes() throws Exception {
        Connection conn = TestModels.exampleDatabase("byom_uint8");
        TestModels.addModel(conn, "linear_uint8", TestModels.linearOfBytes());
        TeradataResultSet json = Runner.runOperator(conn, OnnxPred.class.getName(), INPUTS,
                Map.of("MODELID", new StringVarValue("linear_uint8"), "ACCUMULATE", new StringVarValue("id")));
        json.next();
        // The byte input scores like the float model, since the graph casts it to float first.
        assertEquals("{\"y\": [[14.5]]}", json.getString("json_score"));
    }
}
