-- The BYOM-style predict operator: all outputs as JSON in json_score ...
SELECT * FROM com.pribedex.ivsm.engine.byom.OnnxPred(
  ON (SELECT * FROM demo.data WHERE id < 3)
  ON (SELECT * FROM demo.models)
  USING MODELID('linear') ACCUMULATE('id')
);

-- ... or each output named in MODELOUTPUTFIELDS in a column of its own.
SELECT * FROM com.pribedex.ivsm.engine.byom.OnnxPred(
  ON (SELECT * FROM demo.data WHERE id < 3)
  ON (SELECT * FROM demo.models)
  USING MODELID('linear') ACCUMULATE('id', 'x_0_0') MODELOUTPUTFIELDS('y')
);
