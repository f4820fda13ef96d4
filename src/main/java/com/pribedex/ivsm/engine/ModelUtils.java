/*
 * Works out how a scoring request gets its model from a settings map whose values are
 * StringVarValue objects. Settings choose the model type, the compression and the caching mode.
 * Lazy ModelStreamProvider objects supply the model bytes, either from rows of a model result set
 * or from a file under the UIF storage directory. getModel sends loading either through a loader
 * shared by calls of one statement or through the inter-query loader. readModelSynchro creates the
 * factory by reflection.
 */
package com.pribedex.ivsm.engine;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.pribedex.fnc.DbsInfo;
import com.pribedex.fnc.operator.TeradataResultSet;
import com.pribedex.fnc.value.StringVarValue;
import com.pribedex.ivsm.api.Model;
import com.pribedex.ivsm.api.ModelFactory;
import com.pribedex.ivsm.api.ModelStreamProvider;
import com.pribedex.ivsm.api.util.DbsTraceLogger;
import com.pribedex.ivsm.engine.model.sharing.InterQueryCacheModelLoader;
import com.pribedex.ivsm.engine.model.sharing.SynchronizedModelLoader;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.function.Function;

import net.jpountz.lz4.LZ4FrameInputStream;

import org.apache.commons.io.IOUtils;

public class ModelUtils {

	/**
	 * Key in the custom parameters map whose value getCompression reads; a missing key means no
	 * compression.
	 */
	public static final String COMPRESSION_SETTING = "COMPRESSION";
	
	/**
	 * Key read by readCacheConfig; a missing key means InQueryCache.
	 */
	public static final String CACHING_CUSTOM_SETTING = "CACHING";
	public static final String DEBUG_CUSTOM_SETTING = "DEBUGGING";
	

	/**
	 * Each constant holds the fully qualified class name of its ModelFactory, which
	 * readModelSynchro loads by reflection, so that class only has to be present when a model of
	 * this type is first loaded.
	 */
	public static enum ModelType {
		PMML("com.pribedex.ivsm.pmml.PMMLModelFactory"),
		ONNX("com.pribedex.ivsm.onnx.OnnxModelFactory"),
		H2OMOJO("com.pribedex.ivsm.h2o.mojo.H2OMojoModelFactory"),
		H2ODAI("com.pribedex.ivsm.h2o.mojo2.H2OMojo2ModelFactory"),
		H2O("com.pribedex.h2o.unified.H2OModelFactory"),
		DATAIKU("com.pribedex.ivsm.dataiku.DataIkuModelFactory");

		public final String factory;

		private ModelType(String factory) {
			this.factory = factory;
		}
	}

	/**
	 * InQueryCache shares one loader among calls with the same model and statement identity in
	 * getModel; InterQueryCache hands off to InterQueryCacheModelLoader.
	 */
	public static enum CacheType {
		InQueryCache, InterQueryCache
	}

	public static enum CompressionType {
		LZ4, None
	}

	public static final String SCORE_COLUMN_NAME = "score_result";
	public static final String EXPLANATION_COLUMN_NAME = "explanation";

    /**
     * Enum.valueOf is case-sensitive, so MODELTYPE must match a constant exactly, such as "ONNX";
     * an unknown name throws IllegalArgumentException, not SQLException.
     */
    public static ModelType readModelType(Map<String, Object> settings) throws SQLException {
        if (!settings.containsKey("MODELTYPE")) {
            throw new SQLException("You must specify the ModelType");
        }
        String modelType = ((StringVarValue) settings.get("MODELTYPE")).getValue();
        return ModelType.valueOf(modelType);
    }

    /**
     * Only a UIFMODE of "true" in any letter case is accepted. MODELID, DBID, MODELFILENAME and
     * the compression are checked now, but the file is opened only in getModelInputStream, and
     * each call opens a new stream.
     */
    public static ModelStreamProvider readModelIdAndInputStreamUIF(Map<String, Object> customParameters) throws SQLException {
        Object uifModeStting = customParameters.get("UIFMODE");
        if ((uifModeStting != null) && (((StringVarValue) uifModeStting).getValue().equalsIgnoreCase("True"))) {
            Object modelIdSetting = customParameters.get("MODELID");
            if (modelIdSetting == null)
                throw new SQLException("We are in UIF mode but no model ID set, this will not work");
            final String modelId = ((StringVarValue) modelIdSetting).getValue();

            Object dbIdSetting = customParameters.get("DBID");
            if (dbIdSetting == null)
                throw new SQLException("We are in UIF mode but no DB id set, please do something with that");
            final String dbId = ((StringVarValue) dbIdSetting).getValue();

            Object modelFileNameSetting = customParameters.get("MODELFILENAME");
            if (modelFileNameSetting == null)
                throw new SQLException("We are in UIF mode but no model filename set, please do something with that");
            final String modelFileName = ((StringVarValue) modelFileNameSetting).getValue();

            final CompressionType compressionType = getCompression(customParameters);

            return new ModelStreamProvider() {
                @Override
                public InputStream getModelInputStream() throws SQLException {
                    try {
                        // The base directory must end with a separator because no slash is added
                        // before "tdbs_"; the database number is written in decimal.
                        String dbDir = UIF_MODELS_STORAGE_BASE_DIR + "tdbs_" + getDBNumber(dbId);
                        String modelPath = dbDir + "/" + modelFileName;
                        // The check runs before the file is opened, so a filename such as
                        // "../other" is rejected without touching the file system.
                        checkInsideDirectory(dbDir, modelPath, modelFileName);
                        return prepareInputStream(compressionType,
                                new FileInputStream(modelPath));
                    } catch (FileNotFoundException e) {
                        throw new SQLException("Some problems with model file opening: ", e);
                    }
                }

                @Override
                public String getModelId() {
                    return modelId;
                }
            };

        } else {
            throw new SQLException("Somehow we are in UIF mode branch of code, but no UIF mode in settings. This is bug");
        }

    }

    /**
     * Both paths are made absolute and normalized, which removes "." and ".." segments before the
     * comparison. For example, "/d/tdbs_5/../x" becomes "/d/x" and fails startsWith("/d/tdbs_5").
     * Path.startsWith compares whole name elements, so "/d/tdbs_55/m" is also outside. A path
     * equal to the directory itself is refused.
     */
    private static void checkInsideDirectory(String dir, String filePath, String fileName) throws SQLException {
        try {
            Path base = Paths.get(dir).toAbsolutePath().normalize();
            Path file = Paths.get(filePath).toAbsolutePath().normalize();
            if (file.equals(base) || !file.startsWith(base)) {
                throw new SQLException("Model filename points outside of the models storage directory: " + fileName);
            }
        } catch (InvalidPathException e) {
            throw new SQLException("Some problems with model file opening: ", e);
        }
    }

    /**
     * With MODELID set, the provider searches the rows when the stream is requested. Without it,
     * the first row is read now to learn the id, and the table must hold exactly one model. The
     * result set must be a TeradataResultSet with "model_id" and "model" columns.
     */
    public static ModelStreamProvider readModelIdAndInputStream(Map<String, Object> customParameters, final ResultSet modelResultSet) throws SQLException {
        Object modelIdSetting = customParameters.get("MODELID");
        final CompressionType compressionType = getCompression(customParameters);

        if (modelIdSetting != null) {
            final String modelId = ((StringVarValue) modelIdSetting).getValue();
            return new ModelStreamProvider() {
                @Override
                public InputStream getModelInputStream() throws SQLException {
                    DbsTraceLogger.trace("Searching in input data model for model ID: " + modelId);
                    InputStream is = null;
                    // The search starts from the cursor's current position and stops on the first
                    // match, which is compared without regard to case. A second call therefore
                    // continues after the earlier match instead of starting again.
                    TeradataResultSet modelStream = (TeradataResultSet) modelResultSet;
                    while (modelStream.next()) {
                        DbsTraceLogger.trace("Checking model ID: " + modelStream.getString("model_id"));
                        if (modelStream.getString("model_id").equalsIgnoreCase(modelId)) {
                            DbsTraceLogger.trace("Model found: " + modelId);
                            is = modelStream.getBlob("model").getBinaryStream();
                            break;
                        }
                    }
                    if (is == null) {
                        throw new SQLException("Model with provided model ID was not found in model input table: " + modelId);
                    }
                    return prepareInputStream(compressionType, is);
                }

                @Override
                public String getModelId() {
                    return modelId;
                }
            };

        } //we have to read first and detect modelId
        else {
            final TeradataResultSet modelStream = (TeradataResultSet) modelResultSet;
            // Moving the cursor here consumes the first row when the provider is built, so
            // getModelId works before any stream is requested.
            if (modelStream.next()) {
                final String modelId = modelStream.getString("model_id");
                return new ModelStreamProvider() {
                    @Override
                    public InputStream getModelInputStream() throws SQLException {
                        // The blob must be taken before next() moves the cursor; in the other
                        // order the second row would be read, or the read would fail after the
                        // last row.
                        InputStream is = modelStream.getBlob("model").getBinaryStream();
                        if (modelStream.next()) {
                            throw new SQLException("More than one model provided in model input table. This is not allowed in implicit model mode");
                        }
                        return prepareInputStream(compressionType, is);
                    }

                    @Override
                    public String getModelId() {
                        return modelId;
                    }
                };
            }
        }
        // Reached only in implicit mode when the first next() finds no row; the explicit branch
        // has already returned.
        throw new SQLException("Empty model table provided. This is not allowed in implicit model mode");
    }

    /**
     * A null map or a missing COMPRESSION key both give None through the String overload.
     */
    public static CompressionType getCompression(Map<String, Object> customParameters) throws SQLException {
        Object compressionParameterObj = null;
        if ((customParameters != null) && ((compressionParameterObj = customParameters.get(COMPRESSION_SETTING)) != null)) {
            return getCompression(((StringVarValue) compressionParameterObj).getValue());
        }
        return getCompression((String) null);
    }

    /**
     * Matching ignores letter case, so "LZ4" and "Lz4" both give LZ4; the error message shows the
     * value already lowercased.
     */
    public static CompressionType getCompression(String compressionSettingStr) throws SQLException {
        if (compressionSettingStr == null) {
            return CompressionType.None;
        } else {
            String compressionTypeStr = compressionSettingStr.toLowerCase();
            if (compressionTypeStr.equals("none")) {
                return CompressionType.None;
            } else if (compressionTypeStr.equals("lz4")) {
                return CompressionType.LZ4;
            } else {
                throw new SQLException("Wrong model compression setting: " + compressionTypeStr);
            }
        }
    }

    /**
     * Both branches buffer the source stream. The LZ4 frame stream's constructor can throw
     * IOException, and in that case the caller's stream is closed here because no wrapper exists
     * that the caller could close.
     */
    public static InputStream prepareInputStream(CompressionType compressionType, InputStream inputStream) throws SQLException {
        switch (compressionType) {
        case LZ4:
            try {
                return new LZ4FrameInputStream(new BufferedInputStream(inputStream));
            } catch (IOException e) {
                IOUtils.closeQuietly(inputStream);
                throw new SQLException("I/O Error  during decompression of LZ4 compressed model: " + e.getMessage(), e);
            }
        case None:
            return new BufferedInputStream(inputStream);
        default:
            throw new SQLException("For some reason I don't know how to interpret compression type: " + compressionType);
        }
    }

    /**
     * Class.newInstance needs a public no-argument constructor on the factory class. Any
     * Throwable, including a linkage error from a missing factory class, becomes an SQLException.
     * The stack trace is joined with tabs so the debug entry stays on one line.
     */
    public static Model readModelSynchro(final String modelId, ModelStreamProvider modelStreamProvider, ModelType modelType) throws SQLException {
        Model model = null;
        DbsTraceLogger.trace("Starting execution reading the model");
        try {
            ModelFactory factory = (ModelFactory) Class.forName(modelType.factory).newInstance();
            model = factory.createModel(modelStreamProvider);
        } catch (Throwable e) {
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement ste : e.getStackTrace()) {
                sb.append(ste.toString()).append('\t');
            }
            DbsTraceLogger.debug("Error loading model: " + String.valueOf(e.getMessage()).replace('\n', '\t') + " @ " + sb.toString());
            throw new SQLException(e);
        }
        DbsTraceLogger.debug("Model Loaded");
        return model;
    }

    /**
     * Same lookup pattern as getCompression: a null map or a missing CACHING key gives the
     * default.
     */
    public static CacheType readCacheConfig(Map<String, Object> customParameters) throws SQLException {
        Object cacheParameterObj = null;
        if ((customParameters != null) && ((cacheParameterObj = customParameters.get(CACHING_CUSTOM_SETTING)) != null)) {
            return readCacheConfig(((StringVarValue) cacheParameterObj).getValue());
        }
        return readCacheConfig((String) null);
    }

    /**
     * Matching ignores letter case. "interquery" is accepted only while
     * InterQueryCacheModelLoader.INTER_QUERY_CACHE_ENABLED is true; otherwise the request fails
     * instead of falling back to in-query caching.
     */
    public static CacheType readCacheConfig(String cacheParameterStr) throws SQLException {
        if (cacheParameterStr == null) { // Default on mode
            return CacheType.InQueryCache;
        }

        switch (cacheParameterStr.toLowerCase()) {
        case "inquery":
            return CacheType.InQueryCache;
        case "interquery":
            if (InterQueryCacheModelLoader.INTER_QUERY_CACHE_ENABLED) {
                return CacheType.InterQueryCache;
            } else {
                throw new SQLException("Cannot use inter-query model cache. It's turned off. Please contact your system administrator");
            }
        default:
            throw new SQLException("Invalid caching setting: \"" + cacheParameterStr + "\". The only possible options are \"inquery\" and \"interquery\"");
        }
    }

    // Caching   

	private static Cache<String, SynchronizedModelLoader> modelLoadersCache = Caffeine.newBuilder().weakValues().build();

	/**
	 * The key joins the model id with the user, session, request, host and statement numbers, so
	 * calls of one statement for one model share a single SynchronizedModelLoader. The cache holds
	 * weak values, so an entry can be dropped once no caller still refers to its loader.
	 */
	public static Model getModel(CacheType cacheType, String modelId, ModelStreamProvider modelStreamProvider, ModelType modelType) throws SQLException {
		switch (cacheType) {
		case InQueryCache:
			DbsTraceLogger.debug("This is inquery caching mode!");
			String queryUniqueID = modelId + "@" + DbsInfo.getUserId() + "-" + DbsInfo.getSessionNo() + "-" + DbsInfo.getRequestNo() + "-" + DbsInfo.getHost() + "-" + DbsInfo.getStatementNo();
			// Caffeine runs the mapping function only when the key is absent, and runs it
			// atomically for that key, so concurrent callers get the same loader.
			SynchronizedModelLoader modelLoader = modelLoadersCache.get(queryUniqueID, new Function<String, SynchronizedModelLoader>() {
				@Override
				public SynchronizedModelLoader apply(String t) {
					return new SynchronizedModelLoader();
				}
			});
			return modelLoader.getOrLoadModel(modelId, modelStreamProvider, modelType);
		case InterQueryCache:
			DbsTraceLogger.debug("This is interquery caching mode!");
			return InterQueryCacheModelLoader.getOrLoadModel(modelId, modelStreamProvider, modelType);
		default:
			throw new SQLException("Unknown cache configuration");
		}
	}

	/**
	 * The id must have at least four dash-separated hex parts. Parts 1, 0, 3 and 2 are joined in
	 * that order and read as base 16. For example, "0a-0b-0c-0d" gives "0b0a0d0c", which is
	 * 185208076. Fewer parts cause ArrayIndexOutOfBoundsException; non-hex text causes
	 * NumberFormatException.
	 */
	public static long getDBNumber(String databaseid) {
		String[] hexes = databaseid.split("-");
		return Long.parseLong(hexes[1] + hexes[0] + hexes[3] + hexes[2], 16);
	}

	private static final String UIF_MODELS_STORAGE_BASE_DIR_JVM_PARAMETER = "ivsm.uif.models.storage.base.dir";
	/**
	 * Read once when the class is initialized; the JVM property can override it. The default ends
	 * with "/", which the path building in readModelIdAndInputStreamUIF needs.
	 */
	public static final String UIF_MODELS_STORAGE_BASE_DIR = System.getProperty(UIF_MODELS_STORAGE_BASE_DIR_JVM_PARAMETER, "/var/opt/teradata/tdtemp/uiflib/");

}
