/*
 * Tests ModelUtils' reading of settings and of model sources: the model table, the UIF model
 * store, the database number from a DBID and the model type factories. Settings are StringVarValue
 * maps built from key-value pairs, and the model column holds each id's own bytes, so reading a
 * stream back tells which row was picked.
 */
package com.pribedex.ivsm.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pribedex.fnc.TeradataType;
import com.pribedex.fnc.operator.MetaData;
import com.pribedex.fnc.operator.TeradataResultSet;
import com.pribedex.fnc.runtime.ColumnDefinition;
import com.pribedex.fnc.value.StringVarValue;
import com.pribedex.ivsm.TestModels;
import com.pribedex.ivsm.api.ModelStreamProvider;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ModelUtilsTest {

    /**
     * Keys and values alternate; an odd count throws on the missing last value.
     */
    private static Map<String, Object> settings(String... pairs) {
        Map<String, Object> settings = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            settings.put(pairs[i], new StringVarValue(pairs[i + 1]));
        }
        return settings;
    }

    private static TeradataResultSet modelTable(String... ids) {
        TeradataResultSet table = new TeradataResultSet(new MetaData(List.of(new ColumnDefinition("model_id", TeradataType.VARCHAR_DT),
                new ColumnDefinition("model", TeradataType.BLOB_REFERENCE_DT))));
        for (String id : ids) {
            table.addRow(id, id.getBytes());
        }
        return table;
    }

    @Test
    void settingsAreReadInAnyCaseAndOtherValuesRefused() throws SQLException {
        // MODELTYPE has no default.
        assertThrows(SQLException.class, () -> ModelUtils.readModelType(settings()));
        assertEquals(ModelUtils.CompressionType.LZ4, ModelUtils.getCompression(settings("COMPRESSION", "Lz4")));
        assertEquals(ModelUtils.CompressionType.None, ModelUtils.getCompression(settings("COMPRESSION", "NONE")));
        // Without the setting compression is None, and likewise caching falls back to InQuery
        // below.
        assertEquals(ModelUtils.CompressionType.None, ModelUtils.getCompression(settings()));
        assertThrows(SQLException.class, () -> ModelUtils.getCompression(settings("COMPRESSION", "zip")));
        assertEquals(ModelUtils.CacheType.InterQueryCache, ModelUtils.readCacheConfig(settings("CACHING", "INTERQUERY")));
        assertEquals(ModelUtils.CacheType.InQueryCache, ModelUtils.readCacheConfig(settings("CACHING", "InQuery")));
        assertEquals(ModelUtils.CacheType.InQueryCache, ModelUtils.readCacheConfig(settings()));
        assertThrows(SQLException.class, () -> ModelUtils.readCacheConfig(settings("CACHING", "always")));
    }

    @Test
    void theModelTableGivesTheModelByIdOrItsOnlyModel() throws Exception {
        // MODELID B picks row b, so ids match in any case.
        ModelStreamProvider chosen = ModelUtils.readModelIdAndInputStream(settings("MODELID", "B"), modelTable("a", "b"));
        assertEquals("b", new String(chosen.getModelInputStream().readAllBytes()));
        // Without MODELID a one-row table gives its model together with that row's id.
        ModelStreamProvider only = ModelUtils.readModelIdAndInputStream(settings(), modelTable("a"));
        assertEquals("a", only.getModelId());
        assertEquals("a", new String(only.getModelInputStream().readAllBytes()));

        // Opening the stream inside the lambda lets the test pass whether an unknown or ambiguous
        // choice fails at lookup or when the stream is opened.
        assertThrows(SQLException.class,
                () -> ModelUtils.readModelIdAndInputStream(settings("MODELID", "c"), modelTable("a", "b")).getModelInputStream());
        assertThrows(SQLException.class, () -> ModelUtils.readModelIdAndInputStream(settings(), modelTable("a", "b")).getModelInputStream());
        // An empty table fails at the lookup itself, with no stream opened.
        assertThrows(SQLException.class, () -> ModelUtils.readModelIdAndInputStream(settings(), modelTable()));
    }

    @Test
    void uifModeNeedsModelIdDbIdAndAFileNameInsideTheModelStore() throws SQLException {
        String[] all = {"UIFMODE", "true", "MODELID", "m", "DBID", "00-00-03-10", "MODELFILENAME", "linear.onnx"};
        // This call succeeds without opening the stream.
        assertEquals("m", ModelUtils.readModelIdAndInputStreamUIF(settings(all)).getModelId());
        // Starting at 2 leaves UIFMODE in place and drops MODELID, DBID and MODELFILENAME one at a
        // time; the dropped key is the failure message.
        for (int missing = 2; missing < all.length; missing += 2) {
            Map<String, Object> settings = settings(all);
            settings.remove(all[missing]);
            assertThrows(SQLException.class, () -> ModelUtils.readModelIdAndInputStreamUIF(settings), all[missing]);
        }
        Map<String, Object> outside = settings(all);
        // Once normalized, this name ends two levels above whatever directory it starts from, even
        // though it passes through tdbs_4099.
        outside.put("MODELFILENAME", new StringVarValue("../tdbs_4099/../../linear.onnx"));
        assertThrows(SQLException.class, () -> ModelUtils.readModelIdAndInputStreamUIF(outside).getModelInputStream());
    }

    @Test
    void theDatabaseNumberJoinsTheIdsPartsInTheOrder1032AsHex() {
        // Parts aa, bb, cc, dd are taken as bb, aa, dd, cc, the pairs swapped within each half,
        // and read as one hex number.
        assertEquals(0xbbaaddccL, ModelUtils.getDBNumber("aa-bb-cc-dd"));
    }

    @Test
    void aModelTypeWhoseFactoryIsNotHereIsAnSqlException() {
        // The provider hands out valid ONNX bytes, so the failure comes from asking for PMML and
        // not from the bytes.
        ModelStreamProvider provider = new ModelStreamProvider() {
            @Override
            public java.io.InputStream getModelInputStream() {
                return new ByteArrayInputStream(TestModels.linear());
            }

            @Override
            public String getModelId() {
                return "pmml";
            }
        };
        assertThrows(SQLException.class, () -> ModelUtils.readModelSynchro("pmml", provider, ModelUtils.ModelType.PMML));
    }
}
