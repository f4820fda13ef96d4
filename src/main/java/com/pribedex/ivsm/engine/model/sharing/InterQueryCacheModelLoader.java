/*
 * Keeps one process-wide Caffeine cache of loaded models keyed by model id, configured from JVM
 * system properties when the class initializes. The first static block turns the size and
 * idle-time properties into a weight limit in kilobytes and a time-to-live in seconds, and the
 * second builds the cache from them, weighing each model by its measured object-graph size.
 * getOrLoadModel then returns the cached model or reads it once through
 * ModelUtils.readModelSynchro, so callers asking for the same id share one instance until it is
 * evicted.
 */
package com.pribedex.ivsm.engine.model.sharing;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.RemovalListener;
import com.github.benmanes.caffeine.cache.Weigher;
import com.pribedex.ivsm.api.Model;
import com.pribedex.ivsm.api.ModelStreamProvider;
import com.pribedex.ivsm.api.util.DbsTraceLogger;
import com.pribedex.ivsm.engine.ModelUtils;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.openjdk.jol.info.GraphLayout;

public class InterQueryCacheModelLoader {

    private static final String ENABLED_JVM_PARAMETER = "ivsm.interquerycache.enabled";
    private static final String MAXSIZE_JVM_PARAMETER = "ivsm.interquerycache.maxsize";
    private static final String TTL_JVM_PARAMETER = "ivsm.interquerycache.ttl";

    /**
     * On by default; any value other than a case-insensitive "true" disables the cache and leaves
     * the cache field null.
     */
    public static final boolean INTER_QUERY_CACHE_ENABLED = "true"
            .equalsIgnoreCase(System.getProperty(ENABLED_JVM_PARAMETER, "true"));

    public static long INTER_QUERY_CACHE_MAX_SIZE = 0;
    public static int INTER_QUERY_CACHE_TTL = 0;

    static {
        String maxCacheStr = System.getProperty(MAXSIZE_JVM_PARAMETER);
        if (maxCacheStr != null) {
            // Accepts digits followed by one unit letter, such as "512M", which gives 512 * 1024 =
            // 524288 KB; a value with no unit or with extra text falls to the 2 * 1024 * 1024 KB
            // default.
            Matcher m = Pattern.compile("([0-9]+)([KkMmGg])").matcher(maxCacheStr);
            if (m.matches()) {
                // size is kept in KB
                long multiplier;
                switch (m.group(2).toLowerCase()) {
                case "g":
                    multiplier = 1024 * 1024;
                    break;
                case "m":
                    multiplier = 1024;
                    break;
                // Only K or k reaches here, since the pattern allows no other letters.
                default:
                    multiplier = 1;
                }

                INTER_QUERY_CACHE_MAX_SIZE = Long.valueOf(m.group(1)) * multiplier;
            } else {
                // default
                INTER_QUERY_CACHE_MAX_SIZE = 2 * 1024 * 1024;
            }
        } else {
            // default
            INTER_QUERY_CACHE_MAX_SIZE = 2 * 1024 * 1024;
        }

        // Seconds of idle time; the default is 1200, and a non-numeric value becomes 0, which
        // leaves expiry off below.
        String ttlStr = System.getProperty(TTL_JVM_PARAMETER, "1200");
        if (ttlStr.matches("[0-9]+"))
            INTER_QUERY_CACHE_TTL = Integer.valueOf(ttlStr);
        else
            INTER_QUERY_CACHE_TTL = 0;

    }

    private static Cache<String, Model> MODEL_LOADERS_CACHE;
    static {

        if (InterQueryCacheModelLoader.INTER_QUERY_CACHE_ENABLED) {
            Caffeine<String, Model> cacheBuilder = Caffeine.newBuilder().maximumWeight(INTER_QUERY_CACHE_MAX_SIZE) // KB
                    .weigher(new Weigher<String, Model>() {
                        @Override
                        public @NonNegative int weigh(@NonNull String key, @NonNull Model model) {
                            // Measures the model's object graph in bytes and rounds up to whole
                            // KB, so 1500 bytes weighs 2, matching the KB unit of maximumWeight.
                            Long modelSizeBytes = GraphLayout.parseInstance(model).totalSize();
                            DbsTraceLogger.debug("IQC - Calculating size for model \"" + key
                                    + "\". Original size in bytes: " + modelSizeBytes + ", Size in KB: "
                                    + (int) Math.ceil(modelSizeBytes / 1024.0d));

                            return (int) Math.ceil(modelSizeBytes / 1024.0d);
                        }
                    }).removalListener(new RemovalListener<String, Model>() {

                        @Override
                        public void onRemoval(@Nullable String key, @Nullable Model value, @NonNull RemovalCause cause) {
                            DbsTraceLogger.debug("IQC - evicted model: " + "Name: " + key + "; Cause: " + cause);
                        }
                    });

            // Entries expire only after a period without reads; size-based eviction applies either
            // way.
            if (INTER_QUERY_CACHE_TTL > 0)
                cacheBuilder = cacheBuilder.expireAfterAccess(INTER_QUERY_CACHE_TTL, TimeUnit.SECONDS);

            MODEL_LOADERS_CACHE = cacheBuilder.build();
        } else {
            MODEL_LOADERS_CACHE = null;
        }
    }

    /**
     * The flag is checked first because the cache field is null when disabled. Caffeine runs the
     * loader at most once per absent key while other callers for that key wait, and an exception
     * from the read is wrapped in RuntimeException, which leaves get unchecked instead of as
     * SQLException.
     */
    public static Model getOrLoadModel(final String modelId, final ModelStreamProvider modelStreamProvider,
            final ModelUtils.ModelType modelType) throws SQLException {
        if (!INTER_QUERY_CACHE_ENABLED) {
            throw new SQLException(
                    "Cannot use inter-query model cache. It's turned off. Please contact your system administrator");
        }
        return MODEL_LOADERS_CACHE.get(modelId, new Function<String, Model>() {
            @Override
            public Model apply(String modelId) {
                DbsTraceLogger.debug("IQC - Caching model: " + modelId);
                try {
                    return ModelUtils.readModelSynchro(modelId, modelStreamProvider, modelType);
                } catch (Exception e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        });
    }
}
