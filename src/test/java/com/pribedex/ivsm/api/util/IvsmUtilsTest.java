/*
 * Unit tests for IvsmUtils' argument and metadata checks, run on hand-built setting maps and
 * TeradataResultSet metadata rather than on a database. Each test pairs accepted input with
 * refused input, where refusal is an SQLException.
 */
package com.pribedex.ivsm.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribedex.fnc.TeradataType;
import com.pribedex.fnc.operator.MetaData;
import com.pribedex.fnc.operator.TeradataResultSet;
import com.pribedex.fnc.runtime.ColumnDefinition;
import com.pribedex.fnc.value.StringVarValue;
import com.pribedex.fnc.value.Value;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class IvsmUtilsTest {

    private static ColumnDefinition column(String name, TeradataType type) {
        return new ColumnDefinition(name, type);
    }

    /**
     * Wraps names as StringVarValue, the form a string list setting takes here.
     */
    private static List<StringVarValue> names(String... names) {
        return Arrays.stream(names).map(StringVarValue::new).collect(Collectors.toList());
    }

    @Test
    void debuggingIsTrueOrFalseInAnyCase() throws SQLException {
        IvsmUtils.checkDebugArgs(Map.of("D", new StringVarValue("TRUE")), "D");
        IvsmUtils.checkDebugArgs(Map.of("D", new StringVarValue("fAlse")), "D");
        // Case is ignored, but any word other than true or false is refused.
        assertThrows(SQLException.class, () -> IvsmUtils.checkDebugArgs(Map.of("D", new StringVarValue("yes")), "D"));
    }

    @Test
    void stringListSettingsTakeOneValueOrAListAndReportWhatIsMissingOrMistyped() throws SQLException {
        StringVarValue one = new StringVarValue("a");
        // A single string value comes back as a one-element list.
        assertEquals(List.of(one), IvsmUtils.getStringListParameter(Map.of("S", one), "S"));
        // Without the key the two-argument form throws, while passing false makes the setting
        // optional and gives an empty list.
        assertThrows(SQLException.class, () -> IvsmUtils.getStringListParameter(Map.of(), "S"));
        assertTrue(IvsmUtils.getStringListParameter(Map.of(), "S", false).isEmpty());
        // A Value that isn't a string is refused.
        assertThrows(SQLException.class, () -> IvsmUtils.getStringListParameter(Map.of("S", new Value(1)), "S"));
    }

    @Test
    void preservedColumnsAreInputColumnsWithTheirTypesAndNoRestrictedName() throws SQLException {
        ColumnDefinition amount = column("amount", TeradataType.DECIMAL8_DT);
        amount.setPrecision(12);
        amount.setScale(3);
        ResultSet[] in = {new TeradataResultSet(new MetaData(List.of(column("id", TeradataType.INTEGER_DT), amount)))};
        // The output follows the order of the requested names rather than the input's, and keeps
        // each column's type, precision and scale.
        ColumnDefinition[] out = IvsmUtils.getPreservedOutputColumnsDefinitions(names("amount", "id"), in, List.of("score_result"));
        assertEquals(List.of("amount", 12, 3, TeradataType.DECIMAL8_DT, "id"),
                List.of(out[0].getName(), out[0].getPrecision(), out[0].getScale(), out[0].getType(), out[1].getName()));

        ResultSet[] withScore = {new TeradataResultSet(new MetaData(List.of(column("Score_Result", TeradataType.VARCHAR_DT))))};
        // Score_Result is refused although the restricted name is score_result, so the check
        // ignores case.
        assertThrows(SQLException.class, () -> IvsmUtils.getPreservedOutputColumnsDefinitions(names("Score_Result"), withScore, List.of("score_result")));
        // A requested column absent from the input is refused too.
        assertThrows(SQLException.class, () -> IvsmUtils.getPreservedOutputColumnsDefinitions(names("missing"), in, List.of()));
    }

    @Test
    void theModelTableIsModelIdVarcharThenModelBlob() throws SQLException {
        // Names match in any case; the second argument may be null here.
        IvsmUtils.checkModelTableMetadata(new MetaData(List.of(column("MODEL_ID", TeradataType.VARCHAR_DT),
                column("Model", TeradataType.BLOB_REFERENCE_DT))), null);
        // Each wrong table breaks one rule: too few columns, a wrong first name, a non-VARCHAR id,
        // a wrong second name, or a non-BLOB model; the table's own text is the failure message.
        for (List<ColumnDefinition> wrong : List.of(List.of(column("model_id", TeradataType.VARCHAR_DT)),
                List.of(column("id", TeradataType.VARCHAR_DT), column("model", TeradataType.BLOB_REFERENCE_DT)),
                List.of(column("model_id", TeradataType.INTEGER_DT), column("model", TeradataType.BLOB_REFERENCE_DT)),
                List.of(column("model_id", TeradataType.VARCHAR_DT), column("blob", TeradataType.BLOB_REFERENCE_DT)),
                List.of(column("model_id", TeradataType.VARCHAR_DT), column("model", TeradataType.VARBYTE_DT)))) {
            assertThrows(SQLException.class, () -> IvsmUtils.checkModelTableMetadata(new MetaData(wrong), null), wrong.toString());
        }
    }

    @Test
    void explanationIsLimeOrNoneInAnyCase() throws SQLException {
        assertTrue(IvsmUtils.getLIMEEnabled(Map.of("EXPLANATION", new StringVarValue("lime"))));
        assertFalse(IvsmUtils.getLIMEEnabled(Map.of("EXPLANATION", new StringVarValue("None"))));
        // With no EXPLANATION setting LIME is off.
        assertFalse(IvsmUtils.getLIMEEnabled(Map.of()));
        assertThrows(SQLException.class, () -> IvsmUtils.getLIMEEnabled(Map.of("EXPLANATION", new StringVarValue("SHAP"))));
    }
}
