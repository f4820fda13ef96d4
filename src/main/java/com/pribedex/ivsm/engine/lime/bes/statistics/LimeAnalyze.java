/*
 * Computes per-column statistics of a table and stores them as JSON in an output table row keyed
 * by an explanation id. limeAnalyze reads the column list with HELP COLUMN and sorts columns into
 * ignored, categorical and numeric, failing on numeric columns of unsupported types. One query
 * fetches the mean and population standard deviation of all numeric columns, and each categorical
 * column gets its own value-frequency query. Depending on ifExists the output table is created,
 * recreated or rejected, and the serialized TableStatistics is then inserted as a binary stream.
 */
package com.pribedex.ivsm.engine.lime.bes.statistics;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pribedex.ivsm.api.lime.statistics.CategorialColumnStatistics;
import com.pribedex.ivsm.api.lime.statistics.NumericNonDiscretizedColumnStatistics;
import com.pribedex.ivsm.api.lime.statistics.TableStatistics;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LimeAnalyze {

	/**
	 * Leaves null and empty values out of the JSON, so empty statistic maps are omitted.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper() {{
	    setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
	}};
	
	/**
	 * Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	public static void limeAnalyze(String inputDatabase, String inputTable, String columnsToIgnore, String categorialColumns, 
			String explanationId, String ifExists, String outputDatabase, String outputTable) throws SQLException {
		// Comma lists are split and trimmed, so "a, b" becomes ["a", "b"]; later matching against
		// column names ignores case.
		List<String> columnsToIgnoreListRandomCase = Arrays.stream(columnsToIgnore.split(",")).map(
				e->e.trim()).collect(Collectors.toList());
		List<String> categorialColumnsListRandomCase = Arrays.stream(categorialColumns.split(",")).map(
				e->e.trim()).collect(Collectors.toList());
		
		List<String> categorialColumnsList = new ArrayList<>(columnsToIgnoreListRandomCase.size());		
		Connection conn = LimeUtils.getConnection();
		
		Statement stmt = conn.createStatement();
		// HELP COLUMN yields one row per column, read here through its "Column SQL Name" and
		// "Type" fields.
		ResultSet rs = stmt.executeQuery(String.format(LimeUtils.GET_COLUMN_INFO_QUERY_TEMPLATE,
				quoteIdentifier(inputDatabase), quoteIdentifier(inputTable)));
		List<String> columnsToAnalyze = new LinkedList<>();
		StringBuilder query = new StringBuilder("SELECT");
		
		while (rs.next()) {
			String colName = rs.getString("Column SQL Name").trim();
			// The ignore list is checked first, so a column named in both lists is ignored.
			if(columnsToIgnoreListRandomCase.stream().anyMatch(colName::equalsIgnoreCase))
				continue;
			if(categorialColumnsListRandomCase.stream().anyMatch(colName::equalsIgnoreCase)) {
				categorialColumnsList.add(colName);
				continue;	
			}
			String colDatatype = rs.getString("Type").trim();
			// A numeric column whose type code is not accepted fails the whole run before anything
			// is written.
			if(!LimeUtils.ACCEPTABLE_DATA_TYPES.contains(colDatatype))
				throw new SQLException(String.format("Datatype of column %s is not supported: %s. Currently only numeric features are supported", colName, colDatatype));
			columnsToAnalyze.add(colName);
			// For numeric columns x and y the query grows to SELECT AVG("x"), STDDEV_POP("x"),
			// AVG("y"), STDDEV_POP("y"), with the trailing comma removed below.
			query.append(String.format(" AVG(%s), STDDEV_POP(%s),", quoteIdentifier(colName), quoteIdentifier(colName)));			
		}
		
		rs.close();
		stmt.close();
		
		// Without numeric columns there is nothing to query; otherwise removes the trailing comma
		// left by the last AVG/STDDEV_POP pair.
		if (!columnsToAnalyze.isEmpty()) {
			query.deleteCharAt(query.length() - 1);
			query.append(String.format(" from %s.%s", quoteIdentifier(inputDatabase), quoteIdentifier(inputTable)));
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query.toString());
			rs.next();
		}
		int i = 1;
		Map<String, NumericNonDiscretizedColumnStatistics> numericNonDiscreteMap = new HashMap<>();
		// Numeric column k reads its mean from index 2k-1 and its deviation from 2k, e.g. the
		// second column uses 3 and 4; getDouble returns 0.0 for SQL NULL.
		for (String column : columnsToAnalyze) {
			Double mean = rs.getDouble(i++);
			Double std = rs.getDouble(i++);
			numericNonDiscreteMap.put(column, new NumericNonDiscretizedColumnStatistics(mean, std));
		}
		
		Map<String, CategorialColumnStatistics> categorialMap = new HashMap<>();		
		for(String categorialColumn : categorialColumnsList) {
			if(columnsToIgnoreListRandomCase.stream().anyMatch(categorialColumn::equalsIgnoreCase))
				continue;
			// Gives each distinct value's share of all rows, e.g. 30 of 120 rows yields 0.25; the
			// float cast keeps the division from being integer.
			String queryStr = String.format("SELECT %s, count(*) / cast((select count(*) from %s.%s) as float) FROM  %s.%s GROUP BY 1 ORDER BY 2 DESC", 
						quoteIdentifier(categorialColumn), quoteIdentifier(inputDatabase), quoteIdentifier(inputTable),
						quoteIdentifier(inputDatabase), quoteIdentifier(inputTable));
			stmt = conn.createStatement();
			rs = stmt.executeQuery(queryStr);
			Map<String, Double> columnStat = new HashMap<>();
			while(rs.next()) {
				// Keyed by each value's string form; the HashMap does not keep the descending
				// order of the query.
				columnStat.put(rs.getString(1), rs.getDouble(2));
			}
			categorialMap.put(categorialColumn, new CategorialColumnStatistics(columnStat));
			rs.close();
			stmt.close();
		}
		
		TableStatistics ts = new TableStatistics(new HashMap<>(), numericNonDiscreteMap, categorialMap);
		rs.close();
		stmt.close();
		
		// Looks up the output object case-insensitively; tableKind stays null when it does not
		// exist.
		PreparedStatement tableKindStmt = conn.prepareStatement("select * from dbc.TablesV where UPPER(TablesV.DataBaseName) = UPPER(?) and UPPER(TablesV.TableName) = UPPER(?);");
		tableKindStmt.setString(1, outputDatabase);
		tableKindStmt.setString(2, outputTable);
		rs = tableKindStmt.executeQuery();
		String tableKind = null;
		if (rs.next()) {
			tableKind = rs.getString("TableKind").trim();
		}
		rs.close();
		tableKindStmt.close();
		
		try {
			// If the table exists, "error" throws, "overwrite" drops a view or a table of kind T
			// or O and recreates it, and any other value keeps the table and inserts into it.
			if(tableKind != null) {
				if(ifExists.equalsIgnoreCase(LimeUtils.IF_EXISTS_ERROR_OPTION)) {
					throw new SQLException("Output table already exist!");
				}
				else if(ifExists.equalsIgnoreCase(LimeUtils.IF_EXISTS_OVERWRITE_OPTION)) {
					if (tableKind.equals("V")) {
						stmt = conn.createStatement();
						stmt.executeUpdate(String.format("DROP VIEW %s.%s", quoteIdentifier(outputDatabase), quoteIdentifier(outputTable)));
						stmt.close();
					} else if (tableKind.equals("T") || tableKind.equals("O")) {
						stmt = conn.createStatement();
						stmt.executeUpdate(String.format("DROP Table %s.%s", quoteIdentifier(outputDatabase), quoteIdentifier(outputTable)));
						stmt.close();
					} else {
						throw new SQLException("Unknown output table kind: " + tableKind);
					}
					
					stmt = conn.createStatement();
					stmt.execute(String.format("CREATE TABLE %s.%s (explanation_id varchar(255), coefficients blob)",
							quoteIdentifier(outputDatabase), quoteIdentifier(outputTable)));
					stmt.close();
					
				}
			}
			else {
				stmt = conn.createStatement();
				stmt.execute(String.format("CREATE TABLE %s.%s (explanation_id varchar(255), coefficients blob)",
						quoteIdentifier(outputDatabase), quoteIdentifier(outputTable)));
				stmt.close();
			}
			// Prints the statistics JSON to standard output before storing it.
			System.out.println(OBJECT_MAPPER.writeValueAsString(ts));  
			
	        PreparedStatement cstmt = conn.prepareStatement(String.format(
	        		"INSERT INTO %s.%s (explanation_id, coefficients) values (?, ?)",
	        		quoteIdentifier(outputDatabase), quoteIdentifier(outputTable)));
	        cstmt.setString(1, explanationId);
	        // The JSON bytes go into the blob column as a binary stream of exact length, one row
	        // per call keyed by explanationId.
	        byte[] jsonBytes= OBJECT_MAPPER.writeValueAsBytes(ts);
	        cstmt.setBinaryStream(2, new ByteArrayInputStream(jsonBytes), jsonBytes.length);
	        cstmt.execute();
	        cstmt.close();
		} catch (JsonProcessingException e) {
			throw new SQLException("Cannot write statistics objects as JSON", e);
		}
		
		
	}
	
	
	   /**
	    * Runs the analysis once with fixed arguments, ignoring three columns and using overwrite
	    * mode.
	    */
	   public static void main(String[] args) throws SQLException, ClassNotFoundException {
	        limeAnalyze("pd_crm", "jcr_customer_9", "t1_individual_party_id, t1_tran_month, tgt", "", "explanation1",
	        		"overwrite", "pd_crm", "jcr_customer_9_lime_stats1");
	    }
	
}
