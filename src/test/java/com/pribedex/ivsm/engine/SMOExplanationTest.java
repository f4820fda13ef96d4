/*
 * Runs SMO with LIME explanation on the linear test model. LimeAnalyze first writes column
 * statistics of a small table into demo.eq_stats, and SMO then takes the scored row, the model
 * table and those statistics as its three inputs, in that order.
 */
package com.pribedex.ivsm.engine;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pribedex.fnc.operator.TeradataResultSet;
import com.pribedex.fnc.value.StringVarValue;
import com.pribedex.fnc.value.Value;
import com.pribedex.ivsm.TestModels;
import com.pribedex.ivsm.engine.lime.bes.statistics.LimeAnalyze;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.Runner;

class SMOExplanationTest {

    @Test
    void ranksTheFeaturesOfALinearModelByTheirWeightsAndNeedsNumSamples() throws Exception {
        Connection conn = TestModels.exampleDatabase("explanation");
        try (Statement stmt = conn.createStatement()) {
            // Each feature takes the values -1, 0, 1, 0: equal spread, mean 0.
            stmt.execute("CREATE TABLE demo.eq (id INTEGER, x_0_0 REAL, x_0_1 REAL, x_0_2 REAL)");
            stmt.execute("INSERT INTO demo.eq VALUES (1, -1, 0, 1), (2, 0, 1, -1), (3, 1, -1, 0), (4, 0, 0, 0)");
        }
        // The statistics land in demo.eq_stats, which the third input reads back as EXPLAINER.
        LimeAnalyze.limeAnalyze("demo", "eq", "id", "", "eq", "overwrite", "demo", "eq_stats");
        Map<String, Object> settings = new HashMap<>(Map.of("MODELTYPE", new StringVarValue("ONNX"),
                "MODELID", new StringVarValue("linear"), "COLUMNSTOPRESERVE", new StringVarValue("id"),
                "EXPLANATION", new StringVarValue("LIME"), "EXPLANATIONTARGET", new StringVarValue("y")));
        // Row 4 is (0, 0, 0), at the mean of every feature.
        List<String> inputs = List.of("SELECT * FROM demo.eq WHERE id = 4", "SELECT * FROM demo.models",
                "SELECT coefficients AS EXPLAINER FROM demo.eq_stats");

        // Without NUMSAMPLES the same call is refused.
        assertThrows(SQLException.class, () -> Runner.runOperator(conn, SMO.class.getName(), inputs, settings));

        settings.put("NUMSAMPLES", new Value(300));
        TeradataResultSet out = Runner.runOperator(conn, SMO.class.getName(), inputs, settings);
        out.next();
        // The explanation is JSON keyed first by the target output, y, then by feature; since each
        // feature spreads the same, the model weights 1, 2, 3 of x_0_0, x_0_1, x_0_2 should set
        // their order.
        Map<String, Double> y = (Map<String, Double>) new ObjectMapper().readValue(out.getString("explanation"), Map.class).get("y");
        // The fit may spend one of its three slots on the bias, leaving out the weakest feature.
        assertTrue(y.get("x_0_2") > y.get("x_0_1") && y.get("x_0_1") > y.getOrDefault("x_0_0", 0.0) && y.getOrDefault("x_0_0", 0.0) >= 0,
                y.toString());

        // The same model with an input of unsigned bytes is explained too.
        TestModels.addModel(conn, "linear_uint8", TestModels.linearOfBytes());
        settings.put("MODELID", new StringVarValue("linear_uint8"));
        out = Runner.runOperator(conn, SMO.class.getName(), inputs, settings);
        out.next();
        // Only the start of the JSON is checked, that y leads with a feature, not the weights
        // themselves.
        assertTrue(out.getString("explanation").startsWith("{\"y\":{\"x_0_"), out.getString("explanation"));
    }
}
