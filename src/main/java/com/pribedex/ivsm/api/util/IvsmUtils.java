/*
 * Shared helpers read and validate the custom settings map, whose values arrive as StringVarValue
 * objects or lists of them. They also build output column definitions that copy input column
 * metadata, check the layout of the two-column model table, and copy an input stream into a file.
 * Invalid settings or metadata are reported by throwing SQLException with a message that names the
 * setting or column. checkDebugArgs also sets the process-wide DbsTraceLogger flag, so the trace
 * and debug calls in this class print only after a settings map has turned it on.
 */
package com.pribedex.ivsm.api.util;

import com.pribedex.fnc.TeradataType;
import com.pribedex.fnc.operator.MetaData;
import com.pribedex.fnc.operator.TeradataResultSet;
import com.pribedex.fnc.runtime.ColumnDefinition;
import com.pribedex.fnc.runtime.InputInfo;
import com.pribedex.fnc.value.StringVarValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class IvsmUtils {
    /**
     * checkModelTableMetadata expects these column names in the model table and compares them
     * ignoring case.
     */
    public static final String MODEL_COLUMN_NAME = "model";
    public static final String MODEL_ID_COLUMN_NAME = "model_id";
    public static final String MODEL_TYPE_SETTING = "MODELTYPE";
    /**
     * Keys of the optional list settings read by getBinaryInputModeEnabled and
     * getBinaryOutputFields.
     */
    public static final String BINARY_INPUT_FIELDS_SETTING = "BINARYINPUTFIELDS";
    public static final String BINARY_OUTPUT_FIELDS_SETTING = "BINARYOUTPUTFIELDS";

    /**
     * Chunk size in bytes used by copyInputStreamToFile, which is 8192.
     */
    public static final int DEFAULT_BUFFER_SIZE = 8 * 1024;

    public static final String EXPLAIN_CUSTOM_SETTING = "EXPLANATION";

    /**
     * The accepted values of the EXPLANATION setting, which getLIMEEnabled matches by name
     * ignoring case.
     */
    public enum ExplanationType {NONE, LIME}

    public static  String EXPLAINER_COLUMN_NAME = "EXPLAINER";
    public static final String EXPLANATION_TARGET_CUSTOM_SETTING = "EXPLANATIONTARGET";
    public static final String KERNEL_WIDTH_CUSTOM_SETTING = "KERNELWIDTH";
    public static final String NUMBER_OF_FEATURES_TO_EXPLAIN_CUSTOM_SETTING = "NUMFEATURES";
    public static final String NUM_SAMPLES_CUSTOM_SETTING = "NUMSAMPLES";
    public static final String DB_ID_CUSTOM_SETTING = "DBID";
    public static final String MODEL_FILENAME_CUSTOM_SETTING = "MODELFILENAME";
    public static final String MODEL_ID_CUSTOM_SETTING = "MODELID";
    public static final String UIF_MODE_CUSTOM_SETTING = "UIFMODE";

    /**
     * Tracing is reset to off first, so a missing setting turns it off rather than keeping the
     * state left by an earlier call. The value must be a StringVarValue. After lowercasing, only
     * "true" and "false" are accepted: "TRUE" enables tracing, while "yes" throws.
     */
    public static void checkDebugArgs(Map<String, Object> settings, String debugCustomSetting) throws SQLException {
        Object o = settings.get(debugCustomSetting);
        DbsTraceLogger.setActive(false);
        if (o != null) {
            String debugStrVal = ((StringVarValue) o).getValue().toLowerCase();
            if (debugStrVal.equals("true")) {
                DbsTraceLogger.setActive(true);
            } else if (!debugStrVal.equals("false")) {
                throw new SQLException("Wrong value for \"" + debugCustomSetting +
                        "\". Instead of \"True\" or \"False\": " + debugStrVal);
            }
        }
    }

    /**
     * Turns a setting that may hold one string or a list of strings into a list. A missing key
     * throws when dropExceptionOnEmpty is true, and otherwise yields a new empty list. A single
     * StringVarValue is wrapped in a new one-element list. A List value is returned as the same
     * list object held in the settings map. Any other type throws.
     */
    public static List<StringVarValue> getStringListParameter(Map<String, Object> settings, String settingName, boolean dropExceptionOnEmpty) throws SQLException {
        Object settingObject = settings.get(settingName);
        if (settingObject == null) {
            if (dropExceptionOnEmpty) {
                throw new SQLException("Missing parameter: " + settingName);
            } else {
                return new ArrayList<>();
            }
        }

        List<StringVarValue> result;
        if (settingObject instanceof List) {
            result = (List) settingObject;
        } else if (settingObject instanceof StringVarValue) {
            result = new ArrayList<>();
            result.add((StringVarValue) settingObject);
        } else {
            throw new SQLException("Wrong datatype in parameter: " + settingName);
        }

        return result;
    }

    /**
     * Same as the three-argument form, but a missing setting is an error.
     */
    public static List<StringVarValue> getStringListParameter(Map<String, Object> settings, String settingName) throws SQLException {
        return getStringListParameter(settings, settingName, true);
    }

    /**
     * Builds one ColumnDefinition per requested name, in the requested order. Each copies name,
     * type, display length and period type from the metadata of in[0], plus the type-specific
     * attributes chosen by the switch. Names are compared ignoring case against restrictedNames,
     * but exactly against input column names. in must have at least one element, and in[0] must be
     * a TeradataResultSet.
     */
    public static ColumnDefinition[] getPreservedOutputColumnsDefinitions(List<StringVarValue> columnsToPreserve,
                                                                          ResultSet[] in,Collection<String> restrictedNames) throws SQLException {
        MetaData inCols = ((TeradataResultSet) in[0]).getTeradataMetaData();
        // Metadata columns are numbered from 1. If two input columns share a name, the later index
        // wins in this map.
        Map<String, Integer> colNameToIndex = new HashMap<>(inCols.getColumnCount());
        for (int i = 1; i <= inCols.getColumnCount(); i++) {
            colNameToIndex.put(inCols.getColumnName(i), i);
        }

        ColumnDefinition[] outCols = new ColumnDefinition[columnsToPreserve.size()];
        for (int ocount = 0; ocount < outCols.length; ocount++) {
            String columnToPreserveStr = columnsToPreserve.get(ocount).getValue();
            // This check runs before the lookup, so a restricted name throws even when the input
            // has no such column.
            if(restrictedNames.stream().anyMatch(columnToPreserveStr::equalsIgnoreCase)){
                throw new SQLException("Cannot use column names dedicated for scoring results in output dataset: "
                        + restrictedNames.stream().map(Object::toString).collect(Collectors.joining(",")));
            }
            // The lookup is case-sensitive: with an input column "Age", asking for "age" throws.
            Integer colIdx = colNameToIndex.get(columnToPreserveStr);
            if (colIdx == null) {
                throw new SQLException("Column provided to preserve is not exist in input data: " + columnToPreserveStr);
            }

            outCols[ocount] = new ColumnDefinition(columnToPreserveStr, inCols.getTeradataColumnType(colIdx));
            outCols[ocount].setDisplayLength(inCols.getColumnDisplaySize(colIdx));
            // Types not named in the switch get only the attributes set before and after it.
            TeradataType t = TeradataType.get(inCols.getTeradataColumnType(colIdx));
            switch (t) {
                case VARCHAR_DT:
                case CHAR_DT:
                    outCols[ocount].setCharset(inCols.getPrecision(colIdx));
                    break;

                case BLOB_REFERENCE_DT:
                case CLOB_REFERENCE_DT:
                case VARBYTE_DT:
                case XML_DT:
                case JSON_DT:
                case ST_GEOMETRY_DT:
                    outCols[ocount].setCharset(inCols.getPrecision(colIdx));
                    break;

                case DECIMAL1_DT:
                case DECIMAL2_DT:
                case DECIMAL4_DT:
                case DECIMAL8_DT:
                case DECIMAL16_DT:
                    outCols[ocount].setPrecision(inCols.getPrecision(colIdx));
                    outCols[ocount].setScale(inCols.getScale(colIdx));
                    //FALL THROUGH
                case NUMBER_DT:
                    outCols[ocount].setPrecision(inCols.getPrecision(colIdx));
                    outCols[ocount].setScale(inCols.getScale(colIdx));
                    break;

                case TIME_DT:
                case TIMESTAMP_DT:
                case TIME_WTZ_DT:
                case TIMESTAMP_WTZ_DT:
                case PERIOD_DT:
                    outCols[ocount].setPrecision(inCols.getPrecision(colIdx));
                    break;

                case INTERVAL_SECOND_DT:
                case INTERVAL_DTS_DT:
                case INTERVAL_HTS_DT:
                case INTERVAL_MTS_DT:
                case INTERVAL_DTM_DT:
                    outCols[ocount].setPrecision(inCols.getPrecision(colIdx));
                    outCols[ocount].setScale(inCols.getScale(colIdx));
                    break;
                // These types carry their type name instead of precision or scale.
                case ARRAY_DT:
                case UDT_DT:
                case MBR_DT:
                case MBB_DT:
                    outCols[ocount].setUdtName(inCols.getUdtTypeName(colIdx));
                    break;
            }
            outCols[ocount].setPeriodType(inCols.getPeriodType(colIdx));

            // Written only when tracing has been enabled through checkDebugArgs.
            DbsTraceLogger.trace(columnToPreserveStr + " - Display Size: "
                    + inCols.getColumnDisplaySize(colIdx)
                    + "; Precision: " + inCols.getPrecision(colIdx)
                    + "; PeriodType: " + inCols.getPeriodType(colIdx));
        }

        return outCols;
    }

    /**
     * Requires exactly two columns in this order: model_id of VARCHAR type, then model of
     * BLOB_REFERENCE type, with names compared ignoring case. Checks run in sequence, and the
     * first one that fails throws, so the message reports only that problem.
     */
    public static void checkModelTableMetadata(MetaData modelInputMetadata, InputInfo contractInputInfo) throws SQLException {
        DbsTraceLogger.debug("Model Input. Checking the columns num");
        if (modelInputMetadata.getColumnCount() != 2) {
            throw new SQLException("Wrong number columns in model table. Should be 2, got: " + modelInputMetadata.getColumnCount());
        }

        DbsTraceLogger.debug("Model Input. Checking the first column");
        if (!modelInputMetadata.getColumnName(1).equalsIgnoreCase(MODEL_ID_COLUMN_NAME)) {
            throw new SQLException("Wrong name for first column in model input. Should be " + MODEL_ID_COLUMN_NAME + ", got: " + modelInputMetadata.getColumnName(1));
        }

        if (!TeradataType.get(modelInputMetadata.getTeradataColumnType(1)).equals(TeradataType.VARCHAR_DT)) {
            throw new SQLException("Wrong type for first column in model input. Should be VARCHAR_DT, got: " + TeradataType.get(modelInputMetadata.getTeradataColumnType(1)));
        }

        DbsTraceLogger.debug("Model Input. Checking the second column");
        if (!modelInputMetadata.getColumnName(2).equalsIgnoreCase(MODEL_COLUMN_NAME)) {
            throw new SQLException("Wrong name for second column in model input. Should be " + MODEL_COLUMN_NAME + ", got: " + modelInputMetadata.getColumnName(2));
        }

        if (TeradataType.get(modelInputMetadata.getTeradataColumnType(2)) != TeradataType.BLOB_REFERENCE_DT) {
            throw new SQLException("Wrong type for second column in model input. Should be BLOB_REFERENCE_DT, got: " + TeradataType.get(modelInputMetadata.getTeradataColumnType(2)));
        }
    }

    /**
     * Truncates any existing file content instead of appending, then copies in DEFAULT_BUFFER_SIZE
     * chunks until read returns -1. Only the output stream is closed here; inputStream stays open
     * for the caller. For example, when every read fills the buffer, a 20000-byte stream is
     * written as 8192, 8192 and 3616 bytes.
     */
    public static void copyInputStreamToFile(InputStream inputStream, File file) throws IOException {
        try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
            int read;
            byte[] bytes = new byte[DEFAULT_BUFFER_SIZE];
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
        }
    }

    /**
     * The setting is optional, so an absent key yields an empty list. Each StringVarValue is
     * unwrapped to its string, keeping the order.
     */
    public static List<String> getBinaryInputModeEnabled(Map<String, Object> settings) throws SQLException {
        return getStringListParameter(settings, BINARY_INPUT_FIELDS_SETTING, false)
                .stream().map(svv -> svv.getValue()).collect(Collectors.toList());
    }

    /**
     * Same handling as getBinaryInputModeEnabled, applied to the output-field setting.
     */
    public static List<String> getBinaryOutputFields(Map<String, Object> settings) throws SQLException {
        return getStringListParameter(settings, BINARY_OUTPUT_FIELDS_SETTING, false)
                .stream().map(svv -> svv.getValue()).collect(Collectors.toList());
    }

    /**
     * An absent key means no explanation. A present value must be a StringVarValue equal, ignoring
     * case, to LIME (true) or NONE (false): "lime" gives true, and any other text throws
     * SQLException. A key mapped to null passes containsKey and then throws NullPointerException
     * at getValue.
     */
    public static boolean getLIMEEnabled(Map<String, Object> settings) throws SQLException {
        if (!settings.containsKey(EXPLAIN_CUSTOM_SETTING)) {
            return false;
        } else {
            String limeEnabledStr = ((StringVarValue) settings.get(EXPLAIN_CUSTOM_SETTING)).getValue();
            if(limeEnabledStr.equalsIgnoreCase(ExplanationType.LIME.name())) {
                return true;
            }
            else if(limeEnabledStr.equalsIgnoreCase(ExplanationType.NONE.name())) {
                return false;
            }
            else {
                throw new SQLException(String.format("Invalid value for LIME parameter: %s. Possible values: \"" + ExplanationType.LIME.name() + "\" and \"" + ExplanationType.NONE.name() + "\"", limeEnabledStr));
            }
        }
    }

}
