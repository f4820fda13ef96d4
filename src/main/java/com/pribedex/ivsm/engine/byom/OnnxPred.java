package com.pribedex.ivsm.engine.byom;

import ai.onnxruntime.OnnxTensor;

import com.pribedex.fnc.TeradataType;
import com.pribedex.fnc.operator.TeradataResultSet;
import com.pribedex.fnc.runtime.ColumnDefinition;
import com.pribedex.fnc.runtime.InputInfo;
import com.pribedex.ivsm.api.CallLevelContextualizedModel;
import com.pribedex.ivsm.api.Model;
import com.pribedex.ivsm.api.ScoringResult;
import com.pribedex.ivsm.engine.ModelUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * BYOM-fashioned predict operator for ONNX models: with MODELOUTPUTFIELDS each named model output
 * gets a column of its own, otherwise all outputs go to json_score as JSON.
 */
public class OnnxPred extends AbstractBYOMFashionedPredictFunction<Map<String, OnnxTensor>, Object> {

	/*
	 * An ONNX model has no prediction of its own; the prediction column stays empty.
	 */
	@Override
	protected boolean needPredictionColumn() {
		return false;
	}

	/**
	 * Always ONNX; the settings are never read, so a MODELTYPE setting has no effect on this
	 * operator.
	 */
	@Override
	protected ModelUtils.ModelType getModelType(Map<String, Object> settings) {
		return ModelUtils.ModelType.ONNX;
	}

	/**
	 * One VARCHAR column per requested output, named as requested and in the same order, each with
	 * display length 6000 and charset 2; an empty request gives no columns.
	 */
	@Override
	protected ColumnDefinition[] getModelOutputFieldsDefinitions(List<String> requestedFields, InputInfo inputInfo, ResultSet inputResultSet) {
		ColumnDefinition[] columns = new ColumnDefinition[requestedFields.size()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = new ColumnDefinition(requestedFields.get(i), TeradataType.VARCHAR_DT);
			columns[i].setDisplayLength(6000);
			columns[i].setCharset(2);
		}
		return columns;
	}

	/**
	 * ONNX needs nothing beyond the common setup.
	 */
	@Override
	protected void initializeModelSpecificSettings(InputInfo inputInfo, ResultSet inputResultSet) {
	}

	@Override
	protected void scoreAndProcessResults(Model model, Map<String, OnnxTensor> row, TeradataResultSet outputStream, List<String> requestedFields) throws SQLException {
		writeResults(model.score(row), outputStream, requestedFields);
	}

	/**
	 * Gives the same output as the plain path; only the scoring call takes the call-level context.
	 */
	@Override
	protected void scoreAndProcessResults(CallLevelContextualizedModel contextualizedModel, Map<String, OnnxTensor> cRow, TeradataResultSet outDataStream, List<String> requestedFields, Object callLevelContext) throws SQLException {
		writeResults(contextualizedModel.score(cRow, callLevelContext), outDataStream, requestedFields);
	}

	/*
	 * Each requested output's text is taken from the score's full result, a map of output name to
	 * text; an output the model doesn't have leaves its column empty.
	 */
	private void writeResults(ScoringResult result, TeradataResultSet outputStream, List<String> requestedFields) throws SQLException {
		// No MODELOUTPUTFIELDS means JSON mode: the whole result goes to json_score as one string.
		if (requestedFields.isEmpty()) {
			outputStream.updateString(JSON_OUTPUT_FFIELD_NAME, result.getJsonResult());
		} else {
			Map<String, String> outputs = (Map<String, String>) result.getFullResult();
			for (String field : requestedFields) {
				outputStream.updateString(field, outputs.get(field));
			}
		}
		outputStream.updateString(PREDICTION_OUTPUT_FFIELD_NAME, result.getPrimaryResult());
	}
}
