/*
 * Base for a table operator that scores each row of an input stream with a model read from a
 * second input, writing copied input columns plus model results. contract validates the ACCUMULATE
 * and MODELOUTPUTFIELDS settings, builds the output schema and checks the model table's metadata.
 * execute then loads the model through ModelUtils and loops over the rows. Subclasses supply the
 * model type, definitions for requested output fields and the per-row scoring that fills the
 * output columns. Both phases parse the settings the same way, so the columns execute writes by
 * name match the schema fixed in contract.
 */
package com.pribedex.ivsm.engine.byom;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.pribedex.fnc.TeradataType;
import com.pribedex.fnc.operator.MetaData;
import com.pribedex.fnc.operator.TableOperator;
import com.pribedex.fnc.operator.TeradataResultSet;
import com.pribedex.fnc.runtime.ColumnDefinition;
import com.pribedex.fnc.runtime.InputInfo;
import com.pribedex.fnc.runtime.RuntimeContract;
import com.pribedex.fnc.value.StringValue;
import com.pribedex.fnc.value.StringVarValue;
import com.pribedex.ivsm.api.CallLevelContextualizedModel;
import com.pribedex.ivsm.api.Model;
import com.pribedex.ivsm.api.ModelStreamProvider;
import com.pribedex.ivsm.api.util.DbsTraceLogger;
import com.pribedex.ivsm.api.util.IvsmUtils;
import com.pribedex.ivsm.engine.ModelUtils;
import com.pribedex.ivsm.engine.model.sharing.SynchronizedModelLoader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

/*
 * This class implements generic TableOperator method for BYOM-fashioned prediction. 
 * It expects input data stream 
 * containing features and some possible "preserve" columns (specified by ACCUMULATE)
 */

public abstract class AbstractBYOMFashionedPredictFunction<T, C> implements TableOperator {

	  
	/**
	 * Shared Jackson mapper; the static block makes it leave null and empty values out of its
	 * output, and in this class it only renders the requested field list for the debug log.
	 */
	public static final ObjectMapper MAPPER = new ObjectMapper();
	
	/**
	 * Caffeine cache keyed by string that holds its loaders weakly, so an entry can be collected
	 * once nothing else references the loader.
	 */
	private static Cache<String, SynchronizedModelLoader> modelLoadersCache = Caffeine.newBuilder().weakValues().build();
	/**
	 * Custom-setting key listing input columns copied unchanged into each output row; these names
	 * are compared case-insensitively with the other output names.
	 */
	public static final String COLUMNS_TO_PRESERVE_CUSTOM_SETTING = "ACCUMULATE";
	/**
	 * Custom-setting key for extra model output fields; when it holds at least one name, those
	 * columns replace json_score in the schema.
	 */
	public static final String MODEL_OUTPUTS_CUSTOM_SETTING = "MODELOUTPUTFIELDS";
	/**
	 * Output column that contract always appends last; no preserved or model output column may use
	 * this name in any letter case.
	 */
	public static final String PREDICTION_OUTPUT_FFIELD_NAME = "prediction";
	/**
	 * VARCHAR output column added only when MODELOUTPUTFIELDS is absent or empty.
	 */
	public static final String JSON_OUTPUT_FFIELD_NAME = "json_score";
	
	static {
		MAPPER.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
	}
	
	/*
	 * needPredictionColumn - whether the subclass needs a prediction output column
	 */
	protected abstract boolean needPredictionColumn();
	
	/*
	 * getModelType - model type derived from the custom settings
	 */
	protected abstract ModelUtils.ModelType getModelType(Map<String, Object> settings) throws SQLException;
	
	/*
	 * getModelOutputFieldsDefinitions - column definitions for the requested extra outputs to be 
	 * retrieved from data row object.
	 */
	protected abstract ColumnDefinition[] getModelOutputFieldsDefinitions(List<String> requestedFields, InputInfo inputInfo, ResultSet inputResultSet) throws SQLException;
	
	/*
	 * initializeModelSpecificSettings - class specific initialization (if any)
	 */
	protected abstract void initializeModelSpecificSettings(InputInfo inputInfo, ResultSet inputResultSet);
	
	/*
	 * scoreAndProcessResults - model specific processing of "predict" function results stored in model row object
	 */
	protected abstract void scoreAndProcessResults(Model model, T row, TeradataResultSet outputStream, List<String> requestedFields) throws SQLException;
	
	/*
	 * scoreAndProcessResults - call specific processing of "predict" function results stored in model row object for context dependent models
	 */
	protected abstract void scoreAndProcessResults(CallLevelContextualizedModel contextualizedModel, T cRow, TeradataResultSet outDataStream, List<String> requestedFields, C callLevelContext) throws SQLException;

	/**
	 * Accepts either a list of string values or a single string, so MODELOUTPUTFIELDS given as one
	 * value "prob" yields ["prob"]; any other type raises SQLException.
	 */
	private List<String> parseModelOutputFields(Map<String, Object> settings) throws SQLException {
		Object modelOutputFIeldsObject = settings.get(MODEL_OUTPUTS_CUSTOM_SETTING);
		if (modelOutputFIeldsObject != null) {
			List<String> modelOutputFIelds;
			if(modelOutputFIeldsObject instanceof List) {
				// Each list element is cast to StringValue while mapping, so an element of another
				// type fails here.
				modelOutputFIelds = ((List<StringValue>)modelOutputFIeldsObject).stream().map(StringValue::getValue).collect(Collectors.toList());
			} 
			else if(modelOutputFIeldsObject instanceof StringVarValue) {
				modelOutputFIelds = new ArrayList<>();
				modelOutputFIelds.add(((StringVarValue) modelOutputFIeldsObject).getValue());
			} 
			else {
				throw new SQLException("Wrong datatype in parameter: " + MODEL_OUTPUTS_CUSTOM_SETTING);
			}
			return modelOutputFIelds;
		}
		else {
			// Returns the shared immutable empty list, so callers must not add to the result.
			return Collections.EMPTY_LIST;
		}
	}
	
	@Override
	public int contract(RuntimeContract contract, ResultSet in[], ResultSet out[])
			throws SQLException {
		try{
			Map<String, Object> settings = contract.getInputInfo().getCustom();
	        IvsmUtils.checkDebugArgs(settings, "DEBUGGING");
	        DbsTraceLogger.debug("Enter the contract method");
	        List<StringVarValue> columnsToPreserve = IvsmUtils.getStringListParameter(settings, COLUMNS_TO_PRESERVE_CUSTOM_SETTING);
	        DbsTraceLogger.debug("columns2Preserve: " + columnsToPreserve);
	        
	        // Definitions for the ACCUMULATE columns are derived from the input result sets and
	        // always lead the output schema.
	        ColumnDefinition[] outPreservedCols = IvsmUtils.getPreservedOutputColumnsDefinitions(columnsToPreserve, in, Collections.EMPTY_LIST);
	        DbsTraceLogger.debug("columns2Preserve: " + Arrays.toString(outPreservedCols));

	        List<String> requestedFeilds = parseModelOutputFields(settings);
			DbsTraceLogger.debug("List of fields to collect from model output: " + requestedFeilds);
			ColumnDefinition[] outputSchema;
			// With requested fields the schema is the preserved columns, then the subclass's
			// definitions, then prediction; e.g. ACCUMULATE=id and MODELOUTPUTFIELDS=p1 gives id,
			// the p1 definitions, prediction.
			if(requestedFeilds != null && requestedFeilds.size() != 0) {
				DbsTraceLogger.debug("Enter modeloutputfields mode");
				for (StringVarValue columnToPreserve : columnsToPreserve) {
					// A preserved column whose name matches any requested field ignoring case is
					// rejected; e.g. ACCUMULATE=Prob with MODELOUTPUTFIELDS=prob fails.
					if(requestedFeilds.stream().anyMatch(columnToPreserve.getValue()::equalsIgnoreCase)) {
						throw new SQLException(COLUMNS_TO_PRESERVE_CUSTOM_SETTING + " parameter contains restricted value from " + 
								MODEL_OUTPUTS_CUSTOM_SETTING + ": " + columnToPreserve.getValue());
					}
				}
				DbsTraceLogger.debug("REQUESTED FIELDS: " + MAPPER.writeValueAsString(requestedFeilds));
				// The first input is passed so the subclass can build its definitions from the
				// input info and data stream.
				ColumnDefinition[] modelOutputFields = getModelOutputFieldsDefinitions(requestedFeilds, contract.getInputInfo(), in[0]);
				outputSchema = ArrayUtils.addAll(outPreservedCols, modelOutputFields);
			}
			else {
				if(columnsToPreserve.stream().map(StringValue::getValue).
						anyMatch(value-> JSON_OUTPUT_FFIELD_NAME.equalsIgnoreCase(value))) {
					throw new SQLException("List of columns in " + COLUMNS_TO_PRESERVE_CUSTOM_SETTING + 
							"cannot contain name for JSON scoring output :" + JSON_OUTPUT_FFIELD_NAME);				
				}
				// Without requested fields the model's result goes into one VARCHAR column of
				// display length 6000; e.g. ACCUMULATE=id gives id, json_score, prediction.
				ColumnDefinition jsonResultColumn = new ColumnDefinition(JSON_OUTPUT_FFIELD_NAME, TeradataType.VARCHAR_DT);
		        jsonResultColumn.setDisplayLength(6000);
		        jsonResultColumn.setCharset(2);	
		        outputSchema = ArrayUtils.add(outPreservedCols, jsonResultColumn);  
			}
			// Runs on the combined schema, so it catches prediction in ACCUMULATE and in the
			// subclass's definitions alike.
			if(Arrays.stream(outputSchema).map(ColumnDefinition::getName).anyMatch(value-> PREDICTION_OUTPUT_FFIELD_NAME.equalsIgnoreCase(value))) {
				throw new SQLException("Restrictd field \""  + PREDICTION_OUTPUT_FFIELD_NAME + "\" in \"" + COLUMNS_TO_PRESERVE_CUSTOM_SETTING + "\" or \"" + 
						MODEL_OUTPUTS_CUSTOM_SETTING + "\"");				
			}
			ColumnDefinition prdictionResultColumn = new ColumnDefinition(PREDICTION_OUTPUT_FFIELD_NAME, TeradataType.VARCHAR_DT);
			prdictionResultColumn.setDisplayLength(6000);
			prdictionResultColumn.setCharset(2);
			outputSchema = ArrayUtils.add(outputSchema, prdictionResultColumn);  
			
	        contract.setOutputInfo(0, outputSchema);
	        
	        /* Check the metadata of the model input */
	        DbsTraceLogger.debug("Checking second input dataset (model)");
	        // in[1] must be a TeradataResultSet holding the model table; its metadata is checked
	        // against the input info before the contract completes.
	        MetaData modelInputMetadata = ((TeradataResultSet) in[1]).getTeradataMetaData();
	        IvsmUtils.checkModelTableMetadata(modelInputMetadata, contract.getInputInfo());
	        // The return value is dropped here; any exception from reading the cache settings
	        // surfaces at contract time through the catch below.
	        ModelUtils.readCacheConfig(settings);
            contract.complete();
            return 1;
		} catch (Exception e) {
			// Wraps every exception, SQLException included, keeping its message and cause.
			throw new SQLException(e.getMessage(), e);
		}
	}
	
	@Override
	public void execute(RuntimeContract contract, ResultSet in[], ResultSet out[]) throws SQLException {
		try{
            // Settings are parsed exactly as in contract, so the preserved names and requested
            // fields agree with the schema set there.
            Map<String, Object> settings = contract.getInputInfo().getCustom();
			
			List<StringVarValue> columnsToPreserve = IvsmUtils.getStringListParameter
					(contract.getInputInfo().getCustom(), COLUMNS_TO_PRESERVE_CUSTOM_SETTING);
			List<String> requestedFeilds = parseModelOutputFields(settings);
		    
			TeradataResultSet inputDataStream = (TeradataResultSet) in[0];
	    	TeradataResultSet outDataStream = (TeradataResultSet) out[0];
	    	ModelUtils.CacheType cacheType = ModelUtils.readCacheConfig(contract.getInputInfo().getCustom());
			// The model id and stream come from the settings and the model input in[1]; cache
			// type, id, provider and model type are all passed to ModelUtils.getModel.
			ModelStreamProvider modelStreamProvider = ModelUtils.readModelIdAndInputStream(settings, in[1]);
			ModelUtils.ModelType modelType = getModelType(settings);
			Model<T> model = ModelUtils.getModel(cacheType, modelStreamProvider.getModelId(), modelStreamProvider, modelType);
			boolean isContextualizedModel = false;
			CallLevelContextualizedModel<T, C> contextualizedModel = null;
			C callLevelContext = null;
	        // For a call-level contextualized model the context is parsed once from the settings
	        // before the loop and reused for every row; other models use the plain scoring
	        // overload.
	        if(model instanceof CallLevelContextualizedModel) {
	        	isContextualizedModel = true;
	        	contextualizedModel = (CallLevelContextualizedModel)model;
	        	callLevelContext = contextualizedModel.parseCallLevelContext(settings);
	        }
	        
	        // Row counter used only in log messages, starting at 1.
	        long row = 1;
	        DbsTraceLogger.debug("Starting records processing");
	        while (inputDataStream.next()) {
	            DbsTraceLogger.debug("Processing row " + row);
	        	// Copies each preserved column by name from the current input row into the pending
	        	// output row before scoring.
	        	for (StringVarValue col : columnsToPreserve) {
	        		outDataStream.updateObject(col.getValue(), inputDataStream.getObject(col.getValue()));
	        	}
	        	DbsTraceLogger.debug("Row " + row  + "; Columns to preseve collected...");
	        	try {
	        		DbsTraceLogger.debug("Row conversion started...");
	        		T cRow = model.convertRow(inputDataStream);
	        		DbsTraceLogger.debug("Row converted...");
	        		if(isContextualizedModel) {
	        			scoreAndProcessResults(contextualizedModel, cRow, outDataStream, requestedFeilds, callLevelContext);
	        		}
	        		else {
	        			scoreAndProcessResults(model, cRow, outDataStream, requestedFeilds);
	        		}
	        		DbsTraceLogger.debug("Row processed");
	        	}
	        	catch (Throwable e)
	        	{
	                // Joins the stack frames and the message with tabs instead of newlines so the
	                // whole failure lands on one log line, then rethrows, stopping at the first
	                // failing row; Exceptions are wrapped by the outer catch while Errors pass it
	                // unwrapped.
	                StringBuilder sb = new StringBuilder();
	                for(StackTraceElement ste : e.getStackTrace())
	                    sb.append(ste.toString()).append('\t');
	                DbsTraceLogger.debug("Scoring row: " + String.valueOf(e.getMessage()).replace('\n', '\t') + " @ " + sb.toString());
	                throw e;
	        	}
	        	
	        	DbsTraceLogger.trace("Writing row " + row);
	        	// Writes exactly one output row per input row, after the preserved values and the
	        	// subclass's outputs have been set.
	        	outDataStream.insertRow();
	        	row++;
	        }
			
        } 
		catch (Exception e) 
		{
			throw new SQLException(e.getMessage(), e);
		}
	}
	
}
