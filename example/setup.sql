-- Tables of the shipped example; run from the repository's root (FILE_READ reads relative to it).
DROP SCHEMA IF EXISTS demo CASCADE;
CREATE SCHEMA demo;

-- Features of the model's input x (shape 1x3), one column each: input name, _, element index.
CREATE TABLE demo.data (id INTEGER, x_0_0 REAL, x_0_1 REAL, x_0_2 REAL);
INSERT INTO demo.data VALUES (1, 1, 2, 3), (2, 0.5, 0, 1), (3, 2, 1, 0), (4, 0, 3, 2), (5, 1.5, 0.5, 1.5);

-- The model table: model_id VARCHAR, model BLOB. linear_lz4 is the same model as an LZ4 frame.
CREATE TABLE demo.models (model_id VARCHAR(30), model BLOB);
INSERT INTO demo.models VALUES ('linear', FILE_READ('example/linear.onnx')), ('linear_lz4', FILE_READ('example/linear.onnx.lz4'));
CREATE VIEW demo.one_model AS SELECT * FROM demo.models WHERE model_id = 'linear';

-- The same rows with x as the raw bytes of its float tensor (little-endian), for the binary modes.
CREATE TABLE demo.binary_data (id INTEGER, x BLOB);
INSERT INTO demo.binary_data VALUES (1, X'0000803f0000004000004040'), (2, X'0000003f000000000000803f');
