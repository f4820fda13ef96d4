/*
 * Reads one named field from a row of a given source type, and provides ready-made readers for
 * Teradata result sets, BSON objects and JSON objects.
 */
package com.pribedex.ivsm.api;

import com.pribedex.fnc.operator.TeradataResultSet;

import java.sql.SQLException;

import org.bson.BSONObject;
import org.json.JSONObject;

public interface FieldReader<R> {

    public static final FieldReader<TeradataResultSet> TERADATA_RESULT_SET_FIELD_READER = new FieldReader<TeradataResultSet>() {

        @Override
        public Object readField(TeradataResultSet row, String fieldName) throws SQLException {
            return row.getObject(fieldName);
        }
    };

    public static final FieldReader<BSONObject> BSON_OBJECT_FIELD_READER = new FieldReader<BSONObject>() {

        @Override
        public Object readField(BSONObject row, String fieldName) throws SQLException {
            return row.get(fieldName);
        }
    };

    public static final FieldReader<JSONObject> JSON_OBJECT_FIELD_READER = new FieldReader<JSONObject>() {

        @Override
        public Object readField(JSONObject row, String fieldName) throws SQLException {
            // Unlike the BSON reader, org.json's get throws the unchecked JSONException when the
            // field is absent instead of returning null, and that exception is not an
            // SQLException.
            return row.get(fieldName);
        }
    };

    public Object readField(R row, String fieldName) throws SQLException;

}
