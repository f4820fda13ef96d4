/*
 * Scores feature rows against models stored as files under per-database folders. Both predictUIF
 * overloads get the model through readModel, which hands ModelUtils.getModel a stream provider
 * that opens the file lazily, decompressing as set by compression, plus a cache strategy chosen
 * from cacheType. The features are then converted by the model, scored, and the result returned as
 * JSON text.
 */
package com.pribedex.ivsm.engine.scalar;

import com.pribedex.ivsm.api.Model;
import com.pribedex.ivsm.api.ModelStreamProvider;
import com.pribedex.ivsm.api.ScoringResult;
import com.pribedex.ivsm.engine.ModelUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

import org.json.JSONObject;

public class SMOScalar {

	private static File resolveModelFile(String baseDir, String filename) throws SQLException {
		try {
			// Both paths are canonicalized so that a filename such as "../x.pmml" resolving
			// outside the database folder is rejected rather than opened.
			File base = new File(baseDir).getCanonicalFile();
			File file = new File(baseDir + filename).getCanonicalFile();
			if (!file.toPath().startsWith(base.toPath())) {
				throw new SQLException("Model file is outside of the models storage folder: " + filename);
			}
			return file;
		} catch (IOException e) {
			throw new SQLException("Some problems with model file opening: ", e);
		}
	}

	private static Model readModel(final String modelId, String cacheType, String modelType, String dbId, String filename,
			String compression) throws SQLException {
		// modelType must name a ModelUtils.ModelType constant exactly, or valueOf throws
		// IllegalArgumentException.
		return ModelUtils.getModel(ModelUtils.readCacheConfig(cacheType), modelId, new ModelStreamProvider() {      
    		@Override
    		public InputStream getModelInputStream() throws SQLException {
    			try {
    				// The folder is the storage base plus "tdbs_" and the number derived from
    				// dbId, ending in a slash because filename is appended directly.
    				return ModelUtils.prepareInputStream(ModelUtils.getCompression(compression), new FileInputStream(resolveModelFile(ModelUtils.UIF_MODELS_STORAGE_BASE_DIR+"tdbs_"+ModelUtils.getDBNumber(dbId)+"/", filename)));
    			} catch (FileNotFoundException e) {
                    throw new SQLException("Some problems with model file opening: ", e);
                }
    		}

    		@Override
    		public String getModelId() {
    			return modelId;
    		}

    	}, ModelUtils.ModelType.valueOf(modelType));
	}

    public static String predictUIF(String features, String modelId, String cacheType, String modelType, String dbId, String filename,String compression) throws SQLException {
        Model m = readModel(modelId, cacheType, modelType, dbId, filename,compression);
        JSONObject jsonObject = new JSONObject(features);
        return m.score(m.convertRow(jsonObject)).getJsonResult();
    }

    /**
     * Times four stages with currentTimeMillis: model lookup, feature conversion, scoring and JSON
     * building. benchmark must be non-null because the comparison unboxes it; a value of 1 appends
     * the millisecond figures after "; ", and any other value returns the JSON alone.
     */
    public static String predictUIF (Blob features, String modelId, String cacheType, String modelType, String dbId, String filename, String compression, Integer benchmark) throws SQLException {
        long ts;
        ts = System.currentTimeMillis();

        Model m = readModel(modelId, cacheType, modelType, dbId, filename,compression);
        long model_collection_latency = System.currentTimeMillis()-ts;
        ts = System.currentTimeMillis();

        Object converted = m.convertRow(features);
        long feature_loading_latency = System.currentTimeMillis()-ts;
        ts = System.currentTimeMillis();

        ScoringResult sr = m.score(converted);
        long scoring_latency = System.currentTimeMillis()-ts;
        ts = System.currentTimeMillis();

        String result = sr.getJsonResult();
        long json_collection_latency = System.currentTimeMillis()-ts;

        if (benchmark == 1){
            return result + "; " +
                    "model_collection: " + model_collection_latency + "; " +
                    "feature_loading: " + feature_loading_latency + "; " +
                    "scoring: " + scoring_latency + "; " +
                    "json_collection: " + json_collection_latency;
        }
        return result;
    }
}
