/*
 * Checks the output columns SMO declares in its contract phase, given the example database's data
 * and model tables as its two inputs.
 */
package com.pribedex.ivsm.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pribedex.fnc.runtime.ColumnDefinition;
import com.pribedex.fnc.runtime.InputInfo;
import com.pribedex.fnc.runtime.RuntimeContract;
import com.pribedex.fnc.value.StringVarValue;
import com.pribedex.ivsm.TestModels;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Runner;

class SMOContractTest {

    @Test
    void declaresPreservedColumnsAndScoreResultAndRefusesAModelTableOfAnotherShape() throws Exception {
        Connection conn = TestModels.exampleDatabase("contract");
        Map<String, Object> settings = Map.of("COLUMNSTOPRESERVE", List.of(new StringVarValue("id"), new StringVarValue("x_0_1")));
        RuntimeContract rc = new RuntimeContract(new InputInfo(settings));
        new SMO().contract(rc, new ResultSet[] {Runner.load(conn, "SELECT * FROM demo.data"),
                Runner.load(conn, "SELECT * FROM demo.models")}, new ResultSet[1]);
        // Preserved columns come first, in the order given in COLUMNSTOPRESERVE, followed by
        // score_result.
        assertEquals(List.of("id", "x_0_1", "score_result"),
                Arrays.stream(rc.getOutputInfo()).map(ColumnDefinition::getName).collect(Collectors.toList()));

        // The same two columns in the order model, model_id are refused, so the model table is
        // checked by position as well as by name.
        ResultSet[] wrongModelTable = {Runner.load(conn, "SELECT * FROM demo.data"),
                Runner.load(conn, "SELECT model, model_id FROM demo.models")};
        assertThrows(SQLException.class,
                () -> new SMO().contract(new RuntimeContract(new InputInfo(settings)), wrongModelTable, new ResultSet[1]));
    }
}
