/*
 * Scores table rows with an ONNX Runtime model and can explain the scores with LIME. The
 * constructor reads the model's input and output metadata once and builds tables keyed by input
 * name: shape, element type, per-thread byte buffer and index iterator. It also keys a value
 * converter by field name and a text processor by output name. Every convertRow overload fills
 * this thread's buffer for each input, from fields named input, underscore, index, or from raw
 * blob or array bytes, and wraps it as an OnnxTensor. score, scoreWithBinaryOutputs and
 * scoreTargets run the session and close the row's tensors afterwards, so a converted map serves
 * exactly one run. scoreAndExplain reads the row's values back from its tensors before scoring,
 * then lets the Explainer score sample points through convertRow and scoreTargets.
 */
package com.pribedex.ivsm.onnx;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxJavaType;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.OrtSession.Result;
import ai.onnxruntime.SequenceInfo;
import ai.onnxruntime.TensorInfo;
import ai.onnxruntime.ValueInfo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pribedex.fnc.operator.TeradataResultSet;
import com.pribedex.ivsm.api.ExplainableModel;
import com.pribedex.ivsm.api.FieldReader;
import com.pribedex.ivsm.api.Model;
import com.pribedex.ivsm.api.ModelStreamProvider;
import com.pribedex.ivsm.api.ScoringResult;
import com.pribedex.ivsm.api.lime.ExplainedScoringResult;
import com.pribedex.ivsm.api.lime.Explainer;
import com.pribedex.ivsm.api.util.DbsTraceLogger;
import com.pribedex.ivsm.api.util.FieldConverter;
import com.pribedex.ivsm.api.util.IvsmUtils;
import com.pribedex.ivsm.onnx.outputprocessors.OnnxResultProcessor;
import com.pribedex.ivsm.onnx.outputprocessors.SequenceToStringConvertor;
import com.pribedex.ivsm.onnx.outputprocessors.TensorToStringConverter;
import com.pribedex.ivsm.onnx.utils.StringTensorIndexIterator;
import com.pribedex.ivsm.onnx.utils.ThreadLocalTensorBuffer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.BSONObject;
import org.json.JSONObject;

public class OnnxModel implements Model<Map<String, OnnxTensor>>, ExplainableModel<Map<String, OnnxTensor>> {


    private final static Logger logger = LogManager.getLogger();

    /**
     * One runtime environment shared by every instance; all sessions and tensors here are created
     * against it.
     */
    private final static OrtEnvironment ONNX_ENVIRONMENT;

    static {
        ONNX_ENVIRONMENT = OrtEnvironment.getEnvironment();
    }

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Reads a feature map of LIME's sampled points by the same field names that convertRow uses.
     */
    private static final FieldReader<Map<String, Double>> FEATURE_MAP_READER = Map::get;

    /**
     * Session built from the model bytes, closed only in finalize.
     */
    private final OrtSession model;

    /**
     * Null until setExplainer is called; hasExplainer reports whether it is set.
     */
    private Explainer explainer;

    /**
     * Input name to a per-thread buffer sized to the input's element count times its bytes per
     * element, reused by every convertRow call on that thread.
     */
    private final Map<String, ThreadLocal<ByteBuffer>> tensorInputBuffers = new HashMap<>();
    /**
     * Input name to a per-thread iterator over the index strings of the input's shape; iteration
     * order fixes both the field names and the order values are written to the buffer.
     */
    private final Map<String, ThreadLocal<StringTensorIndexIterator>> tensorIndexIterators = new HashMap<>();
    private final Map<String, OnnxJavaType> tensorTypes = new HashMap<>();
    /**
     * Shapes with each negative dimension replaced by its absolute value, so a declared [-1, 3] is
     * stored as [1, 3].
     */
    private final Map<String, long[]> tensorShapes = new HashMap<>();
    /**
     * Output name to the processor that renders that output as text in score.
     */
    private final Map<String, OnnxResultProcessor> resultProocessors = new HashMap<>();
    /**
     * Field name, such as the input name plus "_" plus an index string, to the converter that
     * turns a read value into the input's Java type.
     */
    private final Map<String, FieldConverter> colConverters = new HashMap<>();

    /**
     * Loads the whole model stream into memory and builds the session with every graph
     * optimization on. It then derives the per-input tables from the session metadata. An input
     * that is not a tensor, or whose element type is not float, double or an 8, 16, 32 or 64-bit
     * integer, fails construction with SQLException, as does an output that is neither a tensor
     * nor a sequence.
     */
    public OnnxModel(ModelStreamProvider is) throws SQLException {
        byte[] modelBytes;
        try {
            modelBytes = IOUtils.toByteArray(is.getModelInputStream());
        }catch (IOException e){
            throw new SQLException("Cannot read model to byte array", e);
        }
        try{
            OrtSession.SessionOptions so = new OrtSession.SessionOptions();
            so.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
            this.model = ONNX_ENVIRONMENT.createSession(modelBytes, so);
        }catch (OrtException e){
            throw new SQLException("Cannot load model to ONNX oject", e);
        }

        Map<String,NodeInfo> modelInputInfo;

        try {
            modelInputInfo = model.getInputInfo();
        }catch (OrtException e){
            throw new SQLException("Cannot get model input information", e);
        }
        for(Entry<String, NodeInfo> e : modelInputInfo.entrySet()){
            ValueInfo vi = e.getValue().getInfo();
            // Field names for this input are this prefix followed by each index string from the
            // iterator.
            String fieldNamePrefix = e.getKey() + "_";

            if (vi instanceof TensorInfo){
                TensorInfo ti = (TensorInfo) vi;
                OnnxJavaType type = ti.type;

                // initialValue gives each thread its own iterator over the same shape, created on
                // that thread's first get.
                this.tensorIndexIterators.put(e.getKey(), new ThreadLocal<StringTensorIndexIterator>(){
                    @Override
                    protected StringTensorIndexIterator initialValue() {
                        return new StringTensorIndexIterator(ti.getShape());
                    }
                });

                this.tensorTypes.put(e.getKey(), ti.type);
                this.tensorShapes.put(e.getKey(), Arrays.stream(ti.getShape()).map(l -> l < 0 ? -1l*l : l).toArray());

                // The constructing thread's iterator, used here only for the buffer capacity and
                // for enumerating field names.
                StringTensorIndexIterator stringTensorIndexIterator = this.tensorIndexIterators.get(e.getKey()).get();
                FieldConverter fConverter = null;
                // UINT8 shares the byte converter with INT8; readNumber later masks it back to 0
                // to 255.
                if (type == OnnxJavaType.FLOAT){
                    fConverter = FieldConverter.NUMBER_TO_FLOAT;
                }else if (type == OnnxJavaType.DOUBLE){
                    fConverter = FieldConverter.NUMBER_TO_DOUBLE;
                }else if (type == OnnxJavaType.INT8 || type == OnnxJavaType.UINT8){
                    fConverter = FieldConverter.NUMBER_TO_BYTE;
                }else if (type == OnnxJavaType.INT16){
                    fConverter = FieldConverter.NUMBER_TO_SHORT;
                }else if (type == OnnxJavaType.INT32){
                    fConverter = FieldConverter.NUMBER_TO_INT;
                }else if (type == OnnxJavaType.INT64) {
                    fConverter = FieldConverter.NUMBER_TO_LONG;
                }else {
                    throw new SQLException("Not supported datatype in model: " + type);
                }
                // Capacity is the iterator's total element count times bytes per element, for
                // example 4 float elements give 16 bytes.
                this.tensorInputBuffers.put(e.getKey(), new ThreadLocalTensorBuffer((int) stringTensorIndexIterator.getTotalCapacity() * type.size));

                // One converter entry per element, so the number of fields a row must supply
                // equals the input's element count.
                for (String indxs : stringTensorIndexIterator){
                    String fieldName = fieldNamePrefix + indxs;
                    this.colConverters.put(fieldName, fConverter);
                }


            } else{
                throw new SQLException("Not supported value type \"" + vi.getClass().getCanonicalName() + "\" for model input \"" + e.getKey() + "\"");
            }
        }

        Map<String,NodeInfo> outputInfo;
        try{
            outputInfo = this.model.getOutputInfo();
        }catch(OrtException e){
            throw new SQLException("Cannot read model output info", e);
        }
        for (Entry<String, NodeInfo> e : outputInfo.entrySet()){
            String name = e.getKey();

            NodeInfo ni = e.getValue();
            // Tensor and sequence outputs each get their own text converter; any other kind stops
            // construction.
            if (ni.getInfo() instanceof TensorInfo){
                TensorInfo ti = (TensorInfo)ni.getInfo();
                this.resultProocessors.put(name, new TensorToStringConverter(ti));
            }else if (ni.getInfo() instanceof SequenceInfo){
                this.resultProocessors.put(name, new SequenceToStringConvertor((SequenceInfo)ni.getInfo()));
            }else{
                throw new SQLException ("Unsupported output type: " + ni.getInfo().getClass().getCanonicalName());
            }
        }
    }

    /**
     * Runs only the requested outputs and returns each as a new byte array of its raw tensor
     * contents. Each requested output is read as an OnnxTensor.
     */
    public Map<String, byte[]> scoreWithBinaryOutputs (Map<String, OnnxTensor> row, Set<String> requestedBinaryFields) throws SQLException {
        DbsTraceLogger.debug("ONNX SCORE WITH BINARIES. Entered");
        try(Result onnxResult = model.run(row, requestedBinaryFields)){
            DbsTraceLogger.debug("ONNX SCORE WITH BINARIES. Model Scored");
            Map<String, byte[]> result = new HashMap<>();
            for (String requestedField : requestedBinaryFields){
                DbsTraceLogger.debug("ONNX SCORE WITH BINARIES. processing requested field: " + requestedField);
                OnnxTensor tensor = (OnnxTensor)onnxResult.get(requestedField).get();
                DbsTraceLogger.debug("ONNX SCORE WITH BINARIES. allocate te buffer for result size: " + (tensor.getInfo().getNumElements() * tensor.getInfo().type.size));
                // Array size is element count times bytes per element, for example 10 float
                // elements give 40 bytes.
                ByteBuffer value = ByteBuffer.allocate((int)(tensor.getInfo().getNumElements() * tensor.getInfo().type.size));
                DbsTraceLogger.debug("ONNX SCORE WITH BINARIES. Getting ByteBuffer from output tensor");
                ByteBuffer tensorBuffer = tensor.getByteBuffer();
                DbsTraceLogger.debug("ONNX SCORE WITH BINARIES. Rewinding the buffer");
                // Rewinding makes the copy start at the first element whatever the buffer's
                // position was.
                tensorBuffer.rewind();
                DbsTraceLogger.debug("ONNX SCORE WITH BINARIES. Copiying data to output");
                value.put(tensorBuffer);
                DbsTraceLogger.debug("ONNX SCORE WITH BINARIES. Placing the result to output map");
                result.put(requestedField, value.array());
            }

            return result;
        }catch(OrtException e){
            // Adds each stack frame as "class - method - file - line" on its own line, so the
            // frames travel in the SQLException text.
            String stackTrace = e.getMessage() + "\n" + Arrays.stream(e.getStackTrace()).map(ste -> String.join(" - ", ste.getClassName(), ste.getMethodName(), ste.getFileName(), String.valueOf(ste.getLineNumber()))).collect(Collectors.joining("\n"));
            throw new SQLException("Cannot score the data with model:\n" + stackTrace, e);
        }finally{
            // Closes the input tensors once the run is over, failed or not, so the caller must not
            // reuse this row map.
            for (OnnxTensor ot : row.values()){
                //maybe reuse buffers?
                ot.close();
            }
            DbsTraceLogger.debug("ONNX SCORE WITH BINARIES. input tensors cosed");
        }
    }

    /**
     * Runs every output and builds a JSON-like object mapping each output name to its processor's
     * text; the input tensors are closed once the run is over, failed or not.
     */
    @Override
    public ScoringResult score(Map<String, OnnxTensor> row) throws SQLException {
        // Runs every model output for the row.
        try(Result onnxResult = model.run(row)){
            StringBuilder result = new StringBuilder();
            result.append("{");

            boolean firstEntry = true;
            // Each output's text by output name, the full result for callers that read one output.
            Map<String, String> outputs = new LinkedHashMap<>();

            for (Entry<String, OnnxValue> e : onnxResult){
                // Writes a comma before every entry except the first.
                if (!firstEntry){
                    result.append(", ");
                }else {
                    firstEntry = false;
                }
                // Every output name has a processor, because the constructor registers one for
                // each output or fails.
                outputs.put(e.getKey(), this.resultProocessors.get(e.getKey()).process(e.getValue()));
                result.append( "\"")
                        .append(e.getKey())
                        .append("\": ")

                        .append(outputs.get(e.getKey()));
            }
            // With outputs "label" and "scores" the text is {"label": X, "scores": Y}, each value
            // written exactly as its processor returned it, with no quoting added here.
            return new ScoringResult(null,result.append("}").toString(),  outputs);
        } catch(OrtException e){
            throw new SQLException("Cannot score the data with model", e);
        } finally {
            for (OnnxTensor ot : row.values()){
                //maybe reuse buffers?
                ot.close();
            }
        }
    }

    @Override
    public boolean hasExplainer() {
        return explainer != null;
    }

    @Override
    public boolean setExplainer(Explainer explainer) {
        this.explainer = explainer;
        return true;
    }

    /**
     * Scores the row as score does and explains the targets' values with LIME around the row's
     * feature values; the explanation is JSON of target, then feature, then coefficient. Model
     * inputs are numeric, so there are no categorial features. Without a kernel width, LIME's
     * usual 0.75 times the square root of the number of features is taken.
     */
    @Override
    public ExplainedScoringResult scoreAndExplain(Map<String, OnnxTensor> row, List<String> targets, Integer nFeatures, Double kernelWidth, Integer nSamples) throws SQLException {
        // Reads each input tensor's values back into a map keyed like the row fields. Iterator
        // order matches the order convertRow wrote them, so each value lands under its own field
        // name.
        Map<String, Double> numerics = new HashMap<>();
        for (Entry<String, OnnxTensor> e : row.entrySet()) {
            // Values are read in native byte order, one readNumber per element, advancing through
            // the buffer.
            ByteBuffer bb = e.getValue().getByteBuffer().order(ByteOrder.nativeOrder());
            for (String s : this.tensorIndexIterators.get(e.getKey()).get()) {
                numerics.put(e.getKey() + "_" + s, readNumber(bb, this.tensorTypes.get(e.getKey())));
            }
        }
        // Scored before any sampled point is converted, as conversion refills this thread's buffers.
        ScoringResult scoringResult = score(row);
        // Each LIME sample map is turned into tensors by convertRow, reading fields by name, and
        // only the targets are run. Categorical features are ignored.
        Explainer.Scorer scorer = (features, categorials, scoreTargets) -> scoreTargets(convertRow(features, FEATURE_MAP_READER), scoreTargets);
        // Baseline target scores come from the row's own values, sent through the same conversion
        // and scoring path as every sample.
        Map<String, Double> originalScores = scorer.score(numerics, Collections.emptyMap(), targets);
        // For example, 16 features with no kernel width give 0.75 × 4 = 3.0.
        double width = kernelWidth != null ? kernelWidth : 0.75 * Math.sqrt(numerics.size());
        try {
            // The explainer's result is serialized to a JSON string with Jackson.
            return new ExplainedScoringResult(scoringResult, OBJECT_MAPPER.writeValueAsString(explainer.getExplanation(
                    numerics, Collections.emptyMap(), originalScores, scorer, width, nFeatures, nSamples)));
        } catch (JsonProcessingException e) {
            throw new SQLException("Cannot write the explanation as JSON", e);
        }
    }

    /**
     * Runs the model for the targets only and gives each target's first value.
     */
    private Map<String, Double> scoreTargets(Map<String, OnnxTensor> row, List<String> targets) throws SQLException {
        // Runs only the target outputs and closes the row's tensors afterwards, as score does.
        try (Result onnxResult = model.run(row, new HashSet<>(targets))) {
            Map<String, Double> scores = new HashMap<>();
            for (String target : targets) {
                OnnxTensor tensor = (OnnxTensor) onnxResult.get(target).get();
                // Only the first element of each target tensor is read, converted to double.
                scores.put(target, readNumber(tensor.getByteBuffer().order(ByteOrder.nativeOrder()), tensor.getInfo().type));
            }
            return scores;
        } catch (OrtException e) {
            throw new SQLException("Cannot score the data with model", e);
        } finally {
            for (OnnxTensor ot : row.values()) {
                ot.close();
            }
        }
    }

    /**
     * Reads one element at the buffer's position, advancing it by that type's size; for UINT8 the
     * byte -1 becomes 255 through the 0xFF mask.
     */
    private static double readNumber(ByteBuffer bb, OnnxJavaType type) throws SQLException {
        switch (type) {
            case FLOAT:
                return bb.getFloat();
            case DOUBLE:
                return bb.getDouble();
            case INT8:
                return bb.get();
            case UINT8:
                return bb.get() & 0xFF;
            case INT16:
                return bb.getShort();
            case INT32:
                return bb.getInt();
            case INT64:
                return bb.getLong();
            default:
                throw new SQLException("Not supported datatype in model: " + type);
        }
    }

    /**
     * For each input, fills this thread's buffer with values read by field name through
     * fieldReader, converted and written in iterator order, then wraps the buffer as a tensor of
     * the stored shape. Calling it again on the same thread overwrites those buffers.
     */
    public Map<String, OnnxTensor> convertRow(Object row, FieldReader fieldReader) throws SQLException {
        Map<String, OnnxTensor> converted = new HashMap<>();
        for (Entry<String, ThreadLocal<StringTensorIndexIterator>> e : this.tensorIndexIterators.entrySet()){
            StringTensorIndexIterator iterator = e.getValue().get();
            ByteBuffer bb = this.tensorInputBuffers.get(e.getKey()).get();
            // Starts writing at byte 0 so each row overwrites the previous row's values in place.
            bb.rewind();

            OnnxJavaType javaType = this.tensorTypes.get(e.getKey());

            for (String s : iterator){
                String fName = e.getKey() + "_" + s;
                FieldConverter converter = this.colConverters.get(fName);
                // The converter is looked up by the same field name that is read, so each row must
                // supply every name the constructor registered.
                Object value = converter.convert(fieldReader.readField(row, fName));
                DbsTraceLogger.debug(">>> adding value to tensor name: " + fName + "; value: " + value.toString());
                switch (javaType){
                    case FLOAT:
                        bb.putFloat((Float)value);
                        break;
                    case DOUBLE:
                        bb.putDouble((Double)value);
                        break;
                    case INT8:
                    case UINT8:
                        bb.put((Byte)value);
                        break;
                    case INT16:
                        bb.putShort((Short)value);
                        break;
                    case INT32:
                        bb.putInt((Integer)value);
                        break;
                    case INT64:
                        bb.putLong((Long)value);
                        break;
                    default:
                        throw new SQLException("Cannot find proper converter for field named \"" + fName + "\"");
                }
            }

            try {
                // Rewinds after writing so the tensor is built from the first element.
                bb.rewind();

                DbsTraceLogger.debug("Tensor shape: " + Arrays.toString(this.tensorShapes.get(e.getKey())) + "; JavaType: " + javaType);
                switch (javaType){
                    // Float, double and wider integer types go through typed views of the buffer.
                    // Byte types pass the raw buffer with an explicit type, which keeps INT8 and
                    // UINT8 apart.
                    case FLOAT:
                        converted.put(e.getKey(), OnnxTensor.createTensor(ONNX_ENVIRONMENT, bb.asFloatBuffer(), this.tensorShapes.get(e.getKey())));
                        break;
                    case DOUBLE:
                        converted.put(e.getKey(), OnnxTensor.createTensor(ONNX_ENVIRONMENT, bb.asDoubleBuffer(), this.tensorShapes.get(e.getKey())));
                        break;
                    case INT8:
                    case UINT8:
                        converted.put(e.getKey(), OnnxTensor.createTensor(ONNX_ENVIRONMENT, bb, this.tensorShapes.get(e.getKey()), javaType));
                        break;
                    case INT16:
                        converted.put(e.getKey(), OnnxTensor.createTensor(ONNX_ENVIRONMENT, bb.asShortBuffer(), this.tensorShapes.get(e.getKey())));
                        break;
                    case INT32:
                        converted.put(e.getKey(), OnnxTensor.createTensor(ONNX_ENVIRONMENT, bb.asIntBuffer(), this.tensorShapes.get(e.getKey())));
                        break;
                    case INT64:
                        converted.put(e.getKey(), OnnxTensor.createTensor(ONNX_ENVIRONMENT, bb.asLongBuffer(), this.tensorShapes.get(e.getKey())));
                        break;
                    default:
                        throw new SQLException("Not suppported type for tesor: \"" + e.getKey() + "\", type: \"" + javaType + "\"");
                }
            }catch (OrtException ote){
                DbsTraceLogger.debug(ote.getMessage());
                throw new SQLException("Cannot create tensor to feed the moodel", ote);
            }
        }
        return converted;
    }



    @Override
    public Map<String, OnnxTensor> convertRow(BSONObject bsonObject) throws SQLException {
        return convertRow(bsonObject, FieldReader.BSON_OBJECT_FIELD_READER);
    }

    @Override
    public Map<String, OnnxTensor> convertRow(JSONObject jsonObject) throws SQLException {
        return convertRow(jsonObject, FieldReader.JSON_OBJECT_FIELD_READER);
    }

    @Override
    public Map<String, OnnxTensor> convertRow(TeradataResultSet rs) throws SQLException {
        return convertRow(rs, FieldReader.TERADATA_RESULT_SET_FIELD_READER);
    }

    /**
     * Same as the three-argument convertRow with the result-set reader; inputs named in
     * binaryInputFields come from a blob column.
     */
    @Override
    public Map<String, OnnxTensor> convertRow(TeradataResultSet rs, List<String> binaryInputFields) throws SQLException {
        return convertRow(rs, FieldReader.TERADATA_RESULT_SET_FIELD_READER, binaryInputFields);
    }

    /**
     * Closes the session when the object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        model.close();
        super.finalize();
    }

    /**
     * Only for models with exactly one input. The blob's bytes are copied into that input's buffer
     * in DEFAULT_BUFFER_SIZE chunks, and the buffer is wrapped as a tensor of the stored type and
     * shape. A blob longer than the buffer makes put throw BufferOverflowException. A model with
     * no inputs fails at next() with NoSuchElementException.
     */
    @Override
    public Map<String, OnnxTensor> convertRow(java.sql.Blob blobObject) throws SQLException {
        if (this.tensorInputBuffers.size() > 1){
            throw new SQLException ("Blob mode supports only models with one onput tensor");
        }

        Map<String, OnnxTensor> converted = new HashMap<>(1);

        Map.Entry<String, ThreadLocal<ByteBuffer>> entry = tensorInputBuffers.entrySet().iterator().next();

        String name = entry.getKey();
        ByteBuffer bb = entry.getValue().get();

        OnnxJavaType javaType = this.tensorTypes.get(name);

        byte[] buf = new byte[IvsmUtils.DEFAULT_BUFFER_SIZE];
        int length;
        try (InputStream is = new BufferedInputStream(blobObject.getBinaryStream(), IvsmUtils.DEFAULT_BUFFER_SIZE)){
            while ((length = is.read(buf)) != -1){
                bb.put(buf, 0, length);
            }
        }catch (IOException e){
            throw new SQLException(e);
        }

        bb.rewind();
        try{
            converted.put(name, OnnxTensor.createTensor(ONNX_ENVIRONMENT, bb, this.tensorShapes.get(name), javaType));
        }catch (OrtException ote){
            DbsTraceLogger.debug(ote.getMessage());
            throw new SQLException("Cannot create tensor to feed the moodel", ote);
        }


        return converted;
    }

    /**
     * Single-input raw mode: rewinds this thread's buffer, copies the array from byte 0 and wraps
     * the buffer. Bytes past a shorter array keep the previous row's contents. A longer array
     * throws BufferOverflowException.
     */
    public Map<String, OnnxTensor> convertRow(byte[] byteArray) throws SQLException {
        if (this.tensorInputBuffers.size() > 1){
            throw new SQLException ("Blob mode supports only models with one onput tensor");
        }

        Map<String, OnnxTensor> converted = new HashMap<>(1);

        Map.Entry<String, ThreadLocal<ByteBuffer>> entry = tensorInputBuffers.entrySet().iterator().next();

        String name = entry.getKey();
        ByteBuffer bb = entry.getValue().get();

        OnnxJavaType javaType = this.tensorTypes.get(name);


        bb.rewind();
        bb.put(byteArray,0 , byteArray.length);
        bb.rewind();
        try{
            converted.put(name, OnnxTensor.createTensor(ONNX_ENVIRONMENT, bb, this.tensorShapes.get(name), javaType));
        }catch (OrtException ote){
            DbsTraceLogger.debug(ote.getMessage());
            throw new SQLException("Cannot create tensor to feed the moodel", ote);
        }


        return converted;
    }


    /**
     * Builds each input either from a blob column named like the input or from per-element fields,
     * as the two-argument convertRow does. One row can mix both kinds.
     */
    public Map<String, OnnxTensor> convertRow(TeradataResultSet rs, FieldReader fieldReader, List<String> binaryInputFields) throws SQLException {
        Map<String, OnnxTensor> converted = new HashMap<>();
        for (Entry<String, ThreadLocal<ByteBuffer>> entry : this.tensorInputBuffers.entrySet()){
            String name = entry.getKey();
            ByteBuffer bb = entry.getValue().get();
            bb.rewind();

            OnnxJavaType javaType = this.tensorTypes.get(name);

            // The match ignores case, so "Input" in the list selects the input named "input".
            if (binaryInputFields.stream().anyMatch(name::equalsIgnoreCase)){
                Blob blob = rs.getBlob(name);
                // Reads up to one buffer's worth, over as many reads as the stream needs; if the
                // blob holds fewer bytes, the rest of the array stays zero.
                byte[] byteArray = new byte [bb.capacity()];

                try (InputStream blobStream = blob.getBinaryStream()){
                    IOUtils.read(blobStream, byteArray);
                    // The whole array, capacity bytes, is written, so the buffer is always
                    // completely refilled.
                    bb.put(byteArray);

                    bb.rewind();
                }catch (IOException e){
                    throw new SQLException(e);
                }
                try{
                    converted.put(name, OnnxTensor.createTensor(ONNX_ENVIRONMENT, bb, this.tensorShapes.get(name), javaType));
                }catch (OrtException ote){
                    throw new SQLException(ote);
                }

                // The blob tensor is done, so the per-element field path is skipped.
                continue;
            }

            StringTensorIndexIterator iterator = this.tensorIndexIterators.get(name).get();
            for (String s : iterator){
                String fName = name + "_" + s;
                FieldConverter converter = this.colConverters.get(fName);
                Object value = converter.convert(fieldReader.readField(rs, fName));
                DbsTraceLogger.debug(">>> adding value to tensor name: " + fName + "; value: " + value.toString());
                switch (javaType){
                    case FLOAT:
                        bb.putFloat((Float)value);
                        break;
                    case DOUBLE:
                        bb.putDouble((Double)value);
                        break;
                    case INT8:
                    case UINT8:
                        bb.put((Byte)value);
                        break;
                    case INT16:
                        bb.putShort((Short)value);
                        break;
                    case INT32:
                        bb.putInt((Integer)value);
                        break;
                    case INT64:
                        bb.putLong((Long)value);
                        break;
                    default:
                        throw new SQLException("Cannot find proper converter for field named \"" + fName + "\"");
                }
            }

            try {
                bb.rewind();

                DbsTraceLogger.debug("Tensor shape: " + Arrays.toString(this.tensorShapes.get(name)) + "; JavaType: " + javaType);
                switch (javaType){
                    case FLOAT:
                        converted.put(name, OnnxTensor.createTensor(ONNX_ENVIRONMENT, bb.asFloatBuffer(), this.tensorShapes.get(name)));
                        break;
                    case DOUBLE:
                        converted.put(name, OnnxTensor.createTensor(ONNX_ENVIRONMENT, bb.asDoubleBuffer(), this.tensorShapes.get(name)));
                        break;
                    case INT8:
                    case UINT8:
                        converted.put(name, OnnxTensor.createTensor(ONNX_ENVIRONMENT, bb, this.tensorShapes.get(name), javaType));
                        break;
                    case INT16:
                        converted.put(name, OnnxTensor.createTensor(ONNX_ENVIRONMENT, bb.asShortBuffer(), this.tensorShapes.get(name)));
                        break;
                    case INT32:
                        converted.put(name, OnnxTensor.createTensor(ONNX_ENVIRONMENT, bb.asIntBuffer(), this.tensorShapes.get(name)));
                        break;
                    case INT64:
                        converted.put(name, OnnxTensor.createTensor(ONNX_ENVIRONMENT, bb.asLongBuffer(), this.tensorShapes.get(name)));
                        break;
                    default:
                        throw new SQLException("Not suppported type for tesor: \"" + name + "\", type: \"" + javaType + "\"");
                }
            }catch (OrtException ote){
                DbsTraceLogger.debug(ote.getMessage());
                throw new SQLException("Cannot create tensor to feed the moodel", ote);
            }
        }
        return converted;
    }
}
