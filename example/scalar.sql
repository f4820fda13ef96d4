-- The scalar predict function, called per row; the model file comes from the UIF store
-- (<ivsm.uif.models.storage.base.dir>tdbs_4099/linear.onnx).
CREATE ALIAS IF NOT EXISTS predictUIF FOR "com.pribedex.ivsm.engine.scalar.SMOScalar.predictUIF";

-- Features as a JSON text.
SELECT id, predictUIF(CAST(JSON_OBJECT('x_0_0': x_0_0, 'x_0_1': x_0_1, 'x_0_2': x_0_2) AS VARCHAR),
                      'linear', 'inquery', 'ONNX', '00-00-03-10', 'linear.onnx', 'none') AS score
FROM demo.data ORDER BY id;

-- The input tensor's raw bytes as a BLOB; benchmark 1 appends the timings.
SELECT id, predictUIF(x, 'linear', 'inquery', 'ONNX', '00-00-03-10', 'linear.onnx', 'none', 1) AS score
FROM demo.binary_data ORDER BY id;
