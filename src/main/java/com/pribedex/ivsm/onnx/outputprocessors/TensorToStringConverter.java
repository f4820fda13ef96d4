/*
 * Formats an ONNX Runtime numeric tensor result as nested bracketed lists by reading the tensor's
 * raw bytes in order. The constructor picks an element reader from the tensor type. It also
 * precomputes how many elements a list holds at each nesting level. process reads one innermost
 * row per loop pass and opens or closes a list at every level whose size divides the element
 * count. Scalars skip this and print their single value.
 */
package com.pribedex.ivsm.onnx.outputprocessors;

import ai.onnxruntime.OnnxJavaType;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.TensorInfo;

import com.pribedex.ivsm.api.util.DbsTraceLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TensorToStringConverter implements OnnxResultProcessor {

    /**
     * Readers exist only for these six numeric types; each reads one element and advances the
     * buffer by that element's size.
     */
    private static final Map<OnnxJavaType, BufferReader> READERS = new HashMap<>();

    static {
        READERS.put(OnnxJavaType.FLOAT, bb -> bb.getFloat());
        READERS.put(OnnxJavaType.DOUBLE, bb -> bb.getDouble());
        READERS.put(OnnxJavaType.INT8, bb -> bb.get());
        READERS.put(OnnxJavaType.INT16, bb -> bb.getShort());
        READERS.put(OnnxJavaType.INT32, bb -> bb.getInt());
        READERS.put(OnnxJavaType.INT64, bb -> bb.getLong());
    }

    private final long[] coefficients;
    private final BufferReader reader;
    private final boolean isScalar;
    private final int recordSize;

    public TensorToStringConverter(TensorInfo tensorInfo) {
        reader = READERS.get(tensorInfo.type);

        recordSize = tensorInfo.type.size;
        isScalar = tensorInfo.isScalar();
        if (isScalar) {
            coefficients = null;
        } else {
            DbsTraceLogger.debug(Arrays.toString(tensorInfo.getShape()));
            final long[] shape = Arrays.stream(tensorInfo.getShape())
                    .map(l -> l < 0 ? l * -1 : l).toArray();
            coefficients = new long[shape.length];
            long totalcapacity = 1;
            for (long dim : shape) {
                totalcapacity *= dim;
            }

            // coefficients[i] is the element count of a list i+1 levels out from the innermost;
            // shape [2,3,4] gives [4,12,24], the last entry being the total.
            coefficients[shape.length - 1] = totalcapacity;
            for (int i = shape.length - 2; i >= 0; i--) {
                coefficients[i] = coefficients[i + 1] / shape[shape.length - i - 2];
            }
        }
    }

    @Override
    public String process(final OnnxValue value) {
        DbsTraceLogger.debug("Enter result processing");
        final OnnxTensor tensor = (OnnxTensor) value;

        // Reads use the platform's native byte order instead of ByteBuffer's big-endian default,
        // and rewind starts at the first element.
        final ByteBuffer bb = tensor.getByteBuffer().order(ByteOrder.nativeOrder());
        bb.rewind();

        DbsTraceLogger.debug(">>> Processing result buffer of size: " + bb.capacity());

        if (isScalar) {
            return reader.readNumber(bb).toString();
        }

        final StringBuilder sb = new StringBuilder();

        int adjustedPosition = 0;
        DbsTraceLogger.debug(">>> Working with coefficients: " + Arrays.toString(coefficients));
        // Byte position divided by element size is the count of elements read; for shape [2,3] the
        // two passes emit "[[1,2,3]" then ",[4,5,6]]".
        while ((adjustedPosition = bb.position() / recordSize) < coefficients[coefficients.length - 1]) {
            boolean firstBraket = true;
            for (int i = 0; i < coefficients.length; i++) {
                // Only the first bracket opened in a pass gets a leading comma, separating it from
                // the previous sibling list.
                if ((adjustedPosition % coefficients[i]) == 0) {
                    if (firstBraket && adjustedPosition > 0) {
                        sb.append(",");
                        firstBraket = false;
                    }
                    sb.append("[");
                } else {
                    break;
                }
            }

            boolean firstElement = true;
            for (int i = 0; i < coefficients[0]; i++) {

                if (!firstElement) {
                    sb.append(",");
                } else {
                    firstElement = false;
                }
                sb.append(reader.readNumber(bb));
            }

            // A list closes where the row just read ends, as it opened where the row began.
            for (int i = 0; i < coefficients.length; i++) {
                if (((bb.position() / recordSize) % coefficients[i]) == 0) {
                    sb.append("]");
                } else {
                    break;
                }
            }

        }

        return sb.toString();
    }

    private interface BufferReader {
        Number readNumber(final ByteBuffer bb);
    }
}
