/*
 * Scores each row of the first input with a model and writes one output row per input row.
 * contract declares the output columns: the preserved input columns first, then either one BLOB
 * column per binary output field or a VARCHAR score_result column, plus an explanation column when
 * LIME is enabled. execute parses the same custom settings again, loads the model from the custom
 * settings (UIF mode) or from the second input, and may attach an explainer read from a later
 * input. The column names declared in contract must match the names execute writes. Failures reach
 * the caller as SQLException, with the stack trace flattened into the message.
 */
package com.pribedex.ivsm.engine;

import com.pribedex.fnc.TeradataType;
import com.pribedex.fnc.operator.MetaData;
import com.pribedex.fnc.operator.TableOperator;
import com.pribedex.fnc.operator.TeradataResultSet;
import com.pribedex.fnc.runtime.ColumnDefinition;
import com.pribedex.fnc.runtime.RuntimeContract;
import com.pribedex.fnc.value.DecimalValue;
import com.pribedex.fnc.value.StringVarValue;
import com.pribedex.fnc.value.Value;
import com.pribedex.ivsm.api.ExplainableModel;
import com.pribedex.ivsm.api.Model;
import com.pribedex.ivsm.api.ModelStreamProvider;
import com.pribedex.ivsm.api.lime.ExplainedScoringResult;
import com.pribedex.ivsm.api.lime.Explainer;
import com.pribedex.ivsm.api.util.DbsTraceLogger;
import com.pribedex.ivsm.api.util.IvsmUtils;
import com.pribedex.ivsm.onnx.OnnxModel;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

public class SMO implements TableOperator {

    /**
     * Key of the custom setting that lists input column names copied unchanged into each output
     * row; both contract and execute read it.
     */
    public static final String COLUMNS_TO_PRESERVE_CUSTOM_SETTING = "COLUMNSTOPRESERVE";
    /**
     * Holds only the name execute writes string scores to; it is handed with the preserved list to
     * getPreservedOutputColumnsDefinitions.
     */
    private static Collection<String> RESTRICTED_COLUMNS = Arrays.asList("score_result");

    public SMO() { }

    /**
     * Builds the output schema from the custom settings and checks the model input; any exception
     * is rethrown as SQLException with the original as cause, and success returns 1.
     */
    public int contract(RuntimeContract rc, ResultSet[] in, ResultSet[] out) throws SQLException {
        try {
            Map<String, Object> settings = rc.getInputInfo().getCustom();
            IvsmUtils.checkDebugArgs(settings, "DEBUGGING");
            DbsTraceLogger.debug("Enter the contract method");
            DbsTraceLogger.debug("Check if Lime Enabled....");
            boolean limeEnabled = IvsmUtils.getLIMEEnabled(settings);
            DbsTraceLogger.debug("Check if Lime Enabled: " + limeEnabled);
            DbsTraceLogger.debug("Check number of inputs: " + limeEnabled);
            Object uifModeStting = settings.get( "UIFMODE");
            // Enabled only when UIFMODE is present and its text equals "True" ignoring case, so
            // "true" gives true and "yes" gives false; a value that is not a StringVarValue fails
            // the cast and ends up as SQLException.
            boolean uifModeEnabled = uifModeStting != null ? ((StringVarValue) uifModeStting).getValue().equalsIgnoreCase("True") : false;

            List<StringVarValue> columnsToPreserve = IvsmUtils.getStringListParameter(settings, COLUMNS_TO_PRESERVE_CUSTOM_SETTING);
            DbsTraceLogger.debug("Checking ColumnsToPreserve list");
            // The preserved columns come first, and every column added below is appended after
            // them in order.
            ColumnDefinition[] outCols = IvsmUtils.getPreservedOutputColumnsDefinitions(columnsToPreserve, in, RESTRICTED_COLUMNS);
            if(uifModeEnabled) {
                DbsTraceLogger.debug("We are in UIF mode, no need to check model table");
            } else {
                DbsTraceLogger.debug("Checking second input dataset (model)");
                // Outside UIF mode the second input is taken to be the model table, and its
                // metadata is checked against the input info.
                MetaData modelInputMetadata = ((TeradataResultSet) in[1]).getTeradataMetaData();
                IvsmUtils.checkModelTableMetadata(modelInputMetadata, rc.getInputInfo());
            }
            DbsTraceLogger.debug("Reading cache configd");
            // The returned cache type is not used here; execute reads the same setting again.
            ModelUtils.readCacheConfig(settings);
            DbsTraceLogger.debug("Setting up score output column");

            List<String> binaryOutputFields = IvsmUtils.getBinaryOutputFields(settings);
            // Binary output and string output exclude each other: with any binary field listed, no
            // score_result column is declared.
            if(binaryOutputFields.size() > 0){
                for (String binaryOutputField: binaryOutputFields) {
                    ColumnDefinition binaryColumn = new ColumnDefinition(binaryOutputField, TeradataType.BLOB_REFERENCE_DT);
                    // Each binary field becomes its own BLOB column with a display length of
                    // 2097088000.
                    binaryColumn.setDisplayLength(2097088000);
                    outCols = ArrayUtils.add(outCols, binaryColumn);
                }
            }else {
                DbsTraceLogger.debug("Regular sring output mode");
                ColumnDefinition jsonResultColumn = new ColumnDefinition("score_result", TeradataType.VARCHAR_DT);
                jsonResultColumn.setDisplayLength(6000);
                jsonResultColumn.setCharset(2);
                outCols = ArrayUtils.add(outCols, jsonResultColumn);
            }

            // The explanation column is appended whenever LIME is enabled, after the score
            // columns.
            if(limeEnabled){
                DbsTraceLogger.debug("Setting up explanation output column");
                ColumnDefinition jsonExplainColumn = new ColumnDefinition("explanation", TeradataType.VARCHAR_DT);
                jsonExplainColumn.setDisplayLength(6000);
                jsonExplainColumn.setCharset(2);
                outCols = ArrayUtils.add(outCols, jsonExplainColumn);
                DbsTraceLogger.debug("Checking the list of targets");
                // The returned list is discarded; execute reads EXPLANATIONTARGET again for its
                // values.
                IvsmUtils.getStringListParameter(settings, "EXPLANATIONTARGET");
                DbsTraceLogger.debug("Checking the list of targets - DONE!");
            }
            DbsTraceLogger.debug("Setting output info");
            // The output columns must be set for stream 0 before complete() is called.
            rc.setOutputInfo(0, outCols);
            DbsTraceLogger.debug("Setting output info - DONE!");
            rc.complete();
            DbsTraceLogger.debug("Contract method - DONE!");
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
        return 1;
    }

    @Override
    public void execute(RuntimeContract rc, ResultSet[] in, ResultSet[] out) throws SQLException {
        try {
            DbsTraceLogger.debug("Welcome to the function execution");
            List<StringVarValue> columnsToPreserve = IvsmUtils.getStringListParameter(rc.getInputInfo().getCustom(), COLUMNS_TO_PRESERVE_CUSTOM_SETTING);
            TeradataResultSet inputDataStream = (TeradataResultSet) in[0];
            TeradataResultSet outDataStream = (TeradataResultSet) out[0];
            ModelUtils.CacheType cacheType = ModelUtils.readCacheConfig(rc.getInputInfo().getCustom());
            DbsTraceLogger.debug("Cache mode: "+cacheType);
            ModelUtils.ModelType modelType = ModelUtils.readModelType(rc.getInputInfo().getCustom());
            Object uifModeStting = rc.getInputInfo().getCustom().get( "UIFMODE");
            boolean uifModeEnabled = uifModeStting != null ? ((StringVarValue) uifModeStting).getValue().equalsIgnoreCase("True") : false;
            DbsTraceLogger.debug("Checking if LIME ebabled....");
            boolean limeEnabled = IvsmUtils.getLIMEEnabled(rc.getInputInfo().getCustom());
            DbsTraceLogger.debug("Checking if LIME ebabled - "+limeEnabled);
            // These defaults stay in place when LIME is off, and only the LIME branch of scoring
            // uses them.
            List< String> explanationTargets = null;
            Integer numberOfFeaturesToExplain=0;
            Double kernelWidth = null;
            int numSamples = 0;
            if (limeEnabled){
                DbsTraceLogger.debug("Instanatiating explainer object");
                DbsTraceLogger.debug("Reading explanation targets");
                // The StringVarValue entries are reduced to their plain strings before being
                // passed to scoreAndExplain.
                explanationTargets = IvsmUtils.getStringListParameter(rc.getInputInfo().getCustom(), "EXPLANATIONTARGET").stream().map(column -> column.getValue()).collect(Collectors.toList());
                Object o = rc.getInputInfo().getCustom().get( "NUMFEATURES");
                if(o != null){
                    if(! (o instanceof Value) ){
                        throw new SQLException("Wrong Datatype for parameter NUMFEATURESGOT: " + o.getClass().getCanonicalName());
                    }
                    // NUMFEATURES is optional and, when absent, numberOfFeaturesToExplain stays 0.
                    numberOfFeaturesToExplain = ((Value) o).getInt();

                }
                o = rc.getInputInfo().getCustom().get( "KERNELWIDTH");
                if(o != null){
                    // KERNELWIDTH must be a DecimalValue, and kernelWidth stays null when it is
                    // absent.
                    if (!(o instanceof DecimalValue)) {
                        throw new SQLException("Wrong Datatype for parameter KERNELWIDTHGOT: " + o.getClass().getCanonicalName());
                    }
                    kernelWidth = ((DecimalValue) o).getValue().doubleValue();
                }
                o = rc.getInputInfo().getCustom().get( "NUMSAMPLES");
                // Unlike the other LIME settings, NUMSAMPLES is required whenever LIME is enabled.
                if (o == null) {
                    throw new SQLException("Parameter NUMSAMPLES not presented");
                }
                if(! (o instanceof Value) ){
                    throw new SQLException("Wrong Datatype for parameter NUMSAMPLESGOT: " + o.getClass().getCanonicalName());
                }
                numSamples = ((Value) o).getInt();
            }
            ModelStreamProvider modelStreamProvider;
            if(uifModeEnabled){
                modelStreamProvider = ModelUtils.readModelIdAndInputStreamUIF(rc.getInputInfo().getCustom());
            } else {
                modelStreamProvider = ModelUtils.readModelIdAndInputStream(rc.getInputInfo().getCustom(), in[1]);
            }
            // The model comes from ModelUtils, keyed by the cache type, the model id and the model
            // type.
            Model model = ModelUtils.getModel(cacheType, modelStreamProvider.getModelId(), modelStreamProvider, modelType);
            // An explainer is loaded only when the model has none yet, so a model object that
            // already holds one keeps it.
            if(limeEnabled && model instanceof ExplainableModel && !((ExplainableModel) model).hasExplainer()){
                // Without a model table input (UIF mode) the explainer is the second input, otherwise the third
                TeradataResultSet explainerResultSet = (TeradataResultSet) in[uifModeEnabled ? 1 : 2];
                DbsTraceLogger.debug("Reading BLOB field with explanation");
                // Only the first row of the explainer input is read, and the result of next() is
                // not checked before getBlob.
                explainerResultSet.next();
                Blob blob = explainerResultSet.getBlob(IvsmUtils.EXPLAINER_COLUMN_NAME);
                if(blob==null){
                    DbsTraceLogger.debug("Blob is null");
                    throw new SQLException("The explainer input holds no " + IvsmUtils.EXPLAINER_COLUMN_NAME + " BLOB");
                }
                Explainer e = new Explainer(blob.getBinaryStream());
                ((ExplainableModel) model).setExplainer(e);
            }

            List<String> binaryInputFields = IvsmUtils.getBinaryInputModeEnabled(rc.getInputInfo().getCustom());
            // Binary input fields are allowed only for ONNX models, and any other type is rejected
            // before any row is read.
            if(binaryInputFields.size()>0 & modelType != ModelUtils.ModelType.ONNX){
                throw new SQLException("Binary input mode availiable only for ONNX models");
            }

            Set<String> binaryOutputFields = new HashSet<>(IvsmUtils.getBinaryOutputFields(rc.getInputInfo().getCustom()));
            boolean binaryOutputMode = binaryOutputFields.size()>0;
            Map<String, Integer> binaryOutputFieldsIndices = new HashMap<>();
            if(binaryOutputMode){
                DbsTraceLogger.debug("Configuring binary output mode...");
                if(modelType != ModelUtils.ModelType.ONNX){
                    throw new SQLException("Binary output mode availiable only for ONNX models");
                }
                for (String binaryOutputField: binaryOutputFields) {
                    DbsTraceLogger.debug("Configuring binary output mode. Getting index for firld: " + binaryOutputField);
                    // findColumn returns a 1-based position, which the BLOB creation below turns
                    // into a 0-based index.
                    binaryOutputFieldsIndices.put(binaryOutputField, out[0].findColumn(binaryOutputField));
                }
            }

            DbsTraceLogger.debug("Starting records processing");
            // The counter is used only in the trace messages.
            long row = 1;
            while (inputDataStream.next()) {
                DbsTraceLogger.debug("Processing row " + row);
                // The preserved values are copied by column name before scoring, so they are in
                // place before insertRow.
                for (StringVarValue col : columnsToPreserve) {
                    outDataStream.updateObject(col.getValue(), inputDataStream.getObject(col.getValue()));
                    DbsTraceLogger.debug("Row "+row+"; Column to preseve: " + col.getValue() + " -> " + inputDataStream.getObject(col.getValue()));
                }
                DbsTraceLogger.debug("Row "+row+"; Columns to preseve collected...");
                String score = null;
                ExplainedScoringResult esr = null;
                try {
                    DbsTraceLogger.debug("Row conversion started...");
                    Object cRow = model.convertRow(inputDataStream, binaryInputFields);
                    DbsTraceLogger.debug("Row converted...");

                    if(binaryOutputMode){
                        DbsTraceLogger.debug("Binary output mode. Preparing record to write..");
                        // The cast to OnnxModel depends on the ONNX check above, which binary
                        // output mode enforces.
                        Map<String, byte[]> modelOutput = ((OnnxModel) model).scoreWithBinaryOutputs((Map) cRow, binaryOutputFields);
                        DbsTraceLogger.debug("Binary output mode. Scored. Preparing outut");
                        for(Map.Entry<String, byte[]> outputTensor: modelOutput.entrySet()){
                            DbsTraceLogger.debug("Binary output mode. Creating BLOB for field: " + outputTensor.getKey() + " Field number: " + (binaryOutputFieldsIndices.get(outputTensor.getKey()) - 1));
                            // The column position is made 0-based; for a field at position 3,
                            // findColumn gives 3 and createBlob receives 2.
                            Blob b = TeradataResultSet.createBlob(0, binaryOutputFieldsIndices.get(outputTensor.getKey()) - 1);
                            DbsTraceLogger.debug("Binary output mode. Scored. creating the output stream for writing to BLOB");

                            // JDBC Blob positions start at 1, so writing begins at the first byte.
                            OutputStream os = b.setBinaryStream(1);
                            DbsTraceLogger.debug("Binary output mode. Writing data to BLOB");
                            os.write(outputTensor.getValue());
                            DbsTraceLogger.debug("Binary output mode. Scored. Writing field to output");
                            outDataStream.updateObject(outputTensor.getKey(), b);
                            // The BLOB is freed only after updateObject has handed it to the
                            // output row.
                            b.free();
                        }
                    } else {
                        DbsTraceLogger.debug("Regular string output mode. Preparing record to write..");
                        if (limeEnabled){
                            DbsTraceLogger.debug("LIME Block in scoring...");
                            // The cast assumes an ExplainableModel, and any other model fails here
                            // and goes through the catch below.
                            esr = ((ExplainableModel)  model)
                                    .scoreAndExplain(cRow, explanationTargets, numberOfFeaturesToExplain, kernelWidth, numSamples);
                            // The explanation is written to the column that contract declared for
                            // LIME mode.
                            outDataStream.updateString("explanation", esr. getExplanation());
                            score = esr. getScoringResult().getJsonResult();
                        } else {
                            score = model.score(cRow).getJsonResult();
                        }
                        DbsTraceLogger.debug("Row " + row + "; Record scored...");
                        // String mode writes the JSON score into the score_result column that
                        // contract declared.
                        outDataStream.updateString("score_result", score);
                    }
                } catch (Throwable e) {
                    // Logs the row failure with its flattened stack trace and rethrows it, so one
                    // bad row stops the whole execution.
                    StringBuilder sb = new StringBuilder();
                    for (StackTraceElement ste : e.getStackTrace()) {
                        sb.append(ste.toString()).append('\t');
                    }
                    DbsTraceLogger.debug("Scoring row: " + String.valueOf(e.getMessage()).replace('\n', '\t') + " @ " + sb.toString());
                    throw e;
                }

                DbsTraceLogger.trace("Writing row " + row);
                // insertRow runs once per input row, after all of that row's columns are set.
                outDataStream.insertRow();
                row++;
            }
        } catch (Throwable e) {
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement ste : e.getStackTrace()) {
                sb.append(ste.toString()).append('\t');
            }
            // String.valueOf turns a null message into the text "null", and newlines become tabs
            // so the message stays on one line.
            String message = String.valueOf(e.getMessage()).replace('\n', '\t');
            DbsTraceLogger.debug(message + " @ " + sb.toString());
            // The new SQLException has no cause, so the original stack trace survives only inside
            // the message text.
            throw new SQLException(message + " @ " + sb.toString());
        }
    }
}
