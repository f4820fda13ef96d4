-- The LIME statistics procedure on demo.data (id ignored, no categorial columns), called as the
-- database calls it; its output row holds the statistics as JSON.
CREATE ALIAS IF NOT EXISTS limeAnalyze FOR "com.pribedex.ivsm.engine.lime.bes.statistics.LimeAnalyze.limeAnalyze";
CALL limeAnalyze('demo', 'data', 'id', '', 'explanation1', 'overwrite', 'demo', 'data_lime_stats');
SELECT explanation_id, UTF8TOSTRING(coefficients) AS coefficients FROM demo.data_lime_stats;

-- SMO explaining each score with LIME, from the statistics above.
SELECT * FROM com.pribedex.ivsm.engine.SMO(
  ON (SELECT * FROM demo.data)
  ON (SELECT * FROM demo.models)
  ON (SELECT coefficients AS EXPLAINER FROM demo.data_lime_stats WHERE explanation_id = 'explanation1')
  USING MODELTYPE('ONNX') MODELID('linear') COLUMNSTOPRESERVE('id')
        EXPLANATION('LIME') EXPLANATIONTARGET('y') NUMSAMPLES(200) KERNELWIDTH(1.5)
);
