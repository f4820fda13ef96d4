/*
 * Builds small ONNX models as serialized ModelProto bytes with the protobuf builders, and sets up
 * the example database that the scoring, explanation and BYOM tests run against. The public model
 * builders compose the private helpers: tensorType and value describe graph inputs and outputs,
 * floats makes constant initializers, node makes operators, and model wraps a graph with its opset
 * imports. linearOfBytes reuses linear by parsing its bytes back and editing the graph in place.
 * exampleDatabase, addModel and lz4 put those bytes where the tests read them, and main writes the
 * same linear model to disk in three places.
 */
package com.pribedex.ivsm;

import ai.onnx.proto.OnnxMl;
import ai.onnx.proto.OnnxMl.TensorProto.DataType;
import ai.onnx.proto.OnnxMl.TypeProto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import standin.Runner;
import standin.StandInDatabase;

import net.jpountz.lz4.LZ4FrameOutputStream;

/**
 * Small ONNX models built in code for the tests and the shipped example; main writes the example's
 * model files under example/.
 */
public class TestModels {

    /** y = x · (1, 2, 3) + 0.5 for a float input x of shape 1×3. */
    public static byte[] linear() {
        // w has shape 3×1, so MatMul of the 1×3 input gives a 1×1 result onto which the
        // one-element b broadcasts; for x = (1, 1, 1) the output is 1 + 2 + 3 + 0.5 = 6.5.
        OnnxMl.GraphProto graph = OnnxMl.GraphProto.newBuilder().setName("linear")
                .addInput(value("x", tensorType(1, 3))).addOutput(value("y", tensorType(1, 1)))
                .addInitializer(floats("w", new long[] {3, 1}, 1, 2, 3))
                .addInitializer(floats("b", new long[] {1}, 0.5f))
                .addNode(node("MatMul", "xw", "x", "w")).addNode(node("Add", "y", "xw", "b")).build();
        return model(graph);
    }

    /** linear() for an input x of unsigned bytes, cast to float before the product. */
    public static byte[] linearOfBytes() throws IOException {
        // Parsing linear()'s own bytes keeps its weights, bias and output unchanged, so only the
        // input type and the node list are edited below.
        OnnxMl.GraphProto.Builder graph = OnnxMl.ModelProto.parseFrom(linear()).getGraph().toBuilder();
        // Only the element type changes; the 1×3 shape stays as it was.
        graph.getInputBuilder(0).getTypeBuilder().getTensorTypeBuilder().setElemType(DataType.UINT8_VALUE);
        // MatMul's first input is repointed from x to the cast result, so it never reads the byte
        // tensor directly.
        graph.getNodeBuilder(0).setInput(0, "xf");
        // The Cast is inserted at index 0 so that it comes before the MatMul that reads xf; its
        // "to" attribute names float.
        graph.addNode(0, node("Cast", "xf", "x").toBuilder().addAttribute(OnnxMl.AttributeProto.newBuilder().setName("to")
                .setType(OnnxMl.AttributeProto.AttributeType.INT).setI(DataType.FLOAT_VALUE)).build());
        return model(graph.build());
    }

    /** The class probabilities of a float input of shape 1×2 as a sequence of maps, classes 0 and 1. */
    public static byte[] zipMap() {
        TypeProto floats = TypeProto.newBuilder().setTensorType(TypeProto.Tensor.newBuilder()
                .setElemType(DataType.FLOAT_VALUE)).build();
        TypeProto maps = TypeProto.newBuilder().setSequenceType(TypeProto.Sequence.newBuilder()
                .setElemType(TypeProto.newBuilder().setMapType(TypeProto.Map.newBuilder()
                        .setKeyType(DataType.INT64_VALUE).setValueType(floats)))).build();
        // ZipMap belongs to the ai.onnx.ml domain, which model() imports, and its two labels pair
        // with the two input columns.
        OnnxMl.NodeProto zipMap = node("ZipMap", "probabilities", "x").toBuilder().setDomain("ai.onnx.ml")
                .addAttribute(OnnxMl.AttributeProto.newBuilder().setName("classlabels_int64s")
                        .setType(OnnxMl.AttributeProto.AttributeType.INTS).addInts(0).addInts(1)).build();
        return model(OnnxMl.GraphProto.newBuilder().setName("zipmap").addInput(value("x", tensorType(1, 2)))
                .addOutput(value("probabilities", maps)).addNode(zipMap).build());
    }

    /** A new in-memory stand-in database holding the shipped example's tables (example/setup.sql). */
    public static Connection exampleDatabase(String name) throws Exception {
        // Each name gets its own H2 in-memory database, and DB_CLOSE_DELAY=-1 keeps it alive after
        // its last connection closes, so tests using different names never see each other's rows.
        System.setProperty(StandInDatabase.URL_PROPERTY,
                "jdbc:h2:mem:" + name + ";MODE=MySQL;DATABASE_TO_UPPER=FALSE;DB_CLOSE_DELAY=-1");
        Connection conn = StandInDatabase.open();
        // The setup script is read relative to the working directory.
        Runner.runScript(conn, new String(Files.readAllBytes(Paths.get("example/setup.sql"))), System.out);
        return conn;
    }

    /** Adds a model to the example's model table under the given id. */
    public static void addModel(Connection conn, String id, byte[] model) throws SQLException {
        try (PreparedStatement insert = conn.prepareStatement("INSERT INTO demo.models VALUES (?, ?)")) {
            insert.setString(1, id);
            insert.setBytes(2, model);
            insert.execute();
        }
    }

    /**
     * Wraps the data in one LZ4 frame; the stream is closed before toByteArray so that the frame's
     * end is written.
     */
    public static byte[] lz4(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (LZ4FrameOutputStream out = new LZ4FrameOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    /**
     * The default-domain opset 13 covers MatMul, Add and Cast, and ai.onnx.ml version 1 covers
     * ZipMap; a node whose domain isn't imported can't be loaded.
     */
    private static byte[] model(OnnxMl.GraphProto graph) {
        return OnnxMl.ModelProto.newBuilder().setIrVersion(8).setProducerName("ivsm-tests").setGraph(graph)
                .addOpsetImport(OnnxMl.OperatorSetIdProto.newBuilder().setDomain("").setVersion(13))
                .addOpsetImport(OnnxMl.OperatorSetIdProto.newBuilder().setDomain("ai.onnx.ml").setVersion(1))
                .build().toByteArray();
    }

    /**
     * Every tensor type built here is float with fixed dimensions; linearOfBytes changes the
     * element type afterwards.
     */
    private static TypeProto tensorType(long... dims) {
        OnnxMl.TensorShapeProto.Builder shape = OnnxMl.TensorShapeProto.newBuilder();
        for (long d : dims) {
            shape.addDim(OnnxMl.TensorShapeProto.Dimension.newBuilder().setDimValue(d));
        }
        return TypeProto.newBuilder().setTensorType(TypeProto.Tensor.newBuilder()
                .setElemType(DataType.FLOAT_VALUE).setShape(shape)).build();
    }

    private static OnnxMl.ValueInfoProto value(String name, TypeProto type) {
        return OnnxMl.ValueInfoProto.newBuilder().setName(name).setType(type).build();
    }

    /**
     * Values fill in row-major order, so dims {3, 1} with 1, 2, 3 make a column vector.
     */
    private static OnnxMl.TensorProto floats(String name, long[] dims, float... values) {
        OnnxMl.TensorProto.Builder t = OnnxMl.TensorProto.newBuilder().setName(name).setDataType(DataType.FLOAT_VALUE);
        for (long d : dims) {
            t.addDims(d);
        }
        for (float v : values) {
            t.addFloatData(v);
        }
        return t.build();
    }

    /**
     * The node takes its output's name as its own, and inputs keep the order given, which matters
     * for MatMul.
     */
    private static OnnxMl.NodeProto node(String op, String output, String... inputs) {
        OnnxMl.NodeProto.Builder n = OnnxMl.NodeProto.newBuilder().setOpType(op).setName(output).addOutput(output);
        for (String in : inputs) {
            n.addInput(in);
        }
        return n.build();
    }

    /** Writes the example's model files: plain, LZ4-compressed, and in the UIF store of DBID 00-00-03-10. */
    public static void main(String[] args) throws IOException {
        // An optional first argument replaces the example directory.
        Path dir = Paths.get(args.length > 0 ? args[0] : "example");
        // Creates any missing parents too, and does nothing if the directory is already there.
        Files.createDirectories(dir.resolve("uif/tdbs_4099"));
        Files.write(dir.resolve("linear.onnx"), linear());
        Files.write(dir.resolve("linear.onnx.lz4"), lz4(linear()));
        // The directory's 4099 is hex 1003, which is what DBID 00-00-03-10 gives with its parts
        // taken in the order 1, 0, 3, 2 that ModelUtilsTest checks.
        Files.write(dir.resolve("uif/tdbs_4099/linear.onnx"), linear());
    }
}
