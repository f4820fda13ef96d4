/*
 * Defines a scoring model over a row type T. Each supported input form (Teradata result set, BSON,
 * JSON or Blob) is converted to T by convertRow, and score turns that T into a ScoringResult.
 */
package com.pribedex.ivsm.api;

import com.pribedex.fnc.operator.TeradataResultSet;

import java.sql.Blob;
import java.sql.SQLException;
import java.util.List;

import org.bson.BSONObject;
import org.json.JSONObject;

public interface Model<T> {

    public ScoringResult score(T row) throws SQLException;


    public T convertRow(TeradataResultSet row) throws SQLException;
    public T convertRow(TeradataResultSet row, List<String> params) throws SQLException;
    public T convertRow(BSONObject row) throws SQLException;
    public T convertRow(JSONObject row) throws SQLException;
    public T convertRow(Blob row) throws SQLException;

}
