-- SMO: the model chosen by MODELID among the model table's rows.
SELECT * FROM com.pribedex.ivsm.engine.SMO(
  ON (SELECT * FROM demo.data)
  ON (SELECT * FROM demo.models)
  USING MODELTYPE('ONNX') MODELID('linear') COLUMNSTOPRESERVE('id')
);

-- SMO without MODELID: the model table holds exactly one model.
SELECT * FROM com.pribedex.ivsm.engine.SMO(
  ON (SELECT * FROM demo.data WHERE id < 3)
  ON (SELECT * FROM demo.one_model)
  USING MODELTYPE('ONNX') COLUMNSTOPRESERVE('id', 'x_0_0')
);

-- An LZ4-compressed model.
SELECT * FROM com.pribedex.ivsm.engine.SMO(
  ON (SELECT * FROM demo.data WHERE id = 1)
  ON (SELECT * FROM demo.models)
  USING MODELTYPE('ONNX') MODELID('linear_lz4') COMPRESSION('LZ4') COLUMNSTOPRESERVE('id')
);

-- UIF mode: the model file from <ivsm.uif.models.storage.base.dir>tdbs_4099/, no model table input.
SELECT * FROM com.pribedex.ivsm.engine.SMO(
  ON (SELECT * FROM demo.data WHERE id = 1)
  USING MODELTYPE('ONNX') UIFMODE('True') MODELID('linear_uif') DBID('00-00-03-10') MODELFILENAME('linear.onnx')
        COLUMNSTOPRESERVE('id')
);

-- Binary modes: x read whole from the BLOB column x, y written raw into the BLOB column y.
SELECT * FROM com.pribedex.ivsm.engine.SMO(
  ON (SELECT * FROM demo.binary_data)
  ON (SELECT * FROM demo.models)
  USING MODELTYPE('ONNX') MODELID('linear') BINARYINPUTFIELDS('x') BINARYOUTPUTFIELDS('y') COLUMNSTOPRESERVE('id')
);

-- The inter-query cache: the second call's model table no longer holds the model.
SELECT * FROM com.pribedex.ivsm.engine.SMO(
  ON (SELECT * FROM demo.data WHERE id = 1)
  ON (SELECT * FROM demo.models)
  USING MODELTYPE('ONNX') MODELID('linear') CACHING('interquery') COLUMNSTOPRESERVE('id')
);
SELECT * FROM com.pribedex.ivsm.engine.SMO(
  ON (SELECT * FROM demo.data WHERE id = 2)
  ON (SELECT * FROM demo.models WHERE model_id = 'none')
  USING MODELTYPE('ONNX') MODELID('linear') CACHING('interquery') COLUMNSTOPRESERVE('id')
);
