package com.pribedex.fnc.operator;

import com.pribedex.fnc.runtime.RuntimeContract;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the database's table operator interface: contract declares the output columns,
 * execute reads the inputs and writes the output rows.
 */
public interface TableOperator {

    int contract(RuntimeContract contract, ResultSet[] in, ResultSet[] out) throws SQLException;

    void execute(RuntimeContract contract, ResultSet[] in, ResultSet[] out) throws SQLException;
}
