/*
 * Shared constants and connection factory for the statistics code: the HELP COLUMN template,
 * ifExists option values, accepted type codes and the default connection.
 */
package com.pribedex.ivsm.engine.lime.bes.statistics;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class LimeUtils {
	static final String GET_COLUMN_INFO_QUERY_TEMPLATE = "help column * from %s.%s";
	static final String IF_EXISTS_ERROR_OPTION = "error";
	static final String IF_EXISTS_OVERWRITE_OPTION = "overwrite";
	static final String IF_EXISTS_APPEND_OPTION = "append";
	
	/**
	 * Type codes as given in HELP COLUMN's Type field; numeric columns with other codes are
	 * rejected.
	 */
	static final List<String> ACCEPTABLE_DATA_TYPES = Arrays.asList("I8", "I", "I2", "I1","F", "D", "N");
	
	static Connection getConnection() throws SQLException {
	    return DriverManager.getConnection("jdbc:default:connection");
	}
}
