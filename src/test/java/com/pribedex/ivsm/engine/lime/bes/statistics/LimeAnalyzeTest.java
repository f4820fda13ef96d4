package com.pribedex.ivsm.engine.lime.bes.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pribedex.ivsm.TestModels;
import com.pribedex.ivsm.api.lime.Explainer;
import com.pribedex.ivsm.api.lime.statistics.TableStatistics;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LimeAnalyzeTest {

    @Test
    void writesTheStatisticsThatTheExplainerReadsAndKeepsThemOnErrorOrAMissingInputTable() throws Exception {
        Connection conn = TestModels.exampleDatabase("lime");
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE demo.t (id INTEGER, a DOUBLE, b INTEGER, color VARCHAR(10))");
            stmt.execute("INSERT INTO demo.t VALUES (1, 1, 5, 'red'), (2, 2, 5, 'red'), (3, 3, 7, 'blue'), (4, 4, 7, 'green')");
        }
        LimeAnalyze.limeAnalyze("demo", "t", "ID", "Color", "e1", "error", "demo", "t_stats");

        ResultSet rs = conn.createStatement().executeQuery("SELECT explanation_id, coefficients FROM demo.t_stats");
        rs.next();
        assertEquals("e1", rs.getString(1));
        byte[] json = rs.getBytes(2);
        new Explainer(new ByteArrayInputStream(json));
        TableStatistics ts = new ObjectMapper().readValue(json, TableStatistics.class);
        assertEquals(Map.of("a", 2.5, "b", 6.0), Map.of("a", ts.getNumericNonDiscretizeColumnsStats().get("a").getMean(),
                "b", ts.getNumericNonDiscretizeColumnsStats().get("b").getMean()));
        assertEquals(Math.sqrt(1.25), ts.getNumericNonDiscretizeColumnsStats().get("a").getStd(), 1e-9);
        assertEquals(1.0, ts.getNumericNonDiscretizeColumnsStats().get("b").getStd(), 1e-9);
        assertEquals(Map.of("red", 0.5, "blue", 0.25, "green", 0.25), ts.getCategorialColumnsStats().get("color").getBins());
        assertEquals(2, ts.getNumericNonDiscretizeColumnsStats().size());

        assertThrows(SQLException.class,
                () -> LimeAnalyze.limeAnalyze("demo", "t", "id", "color", "e2", "error", "demo", "t_stats"));
        assertThrows(SQLException.class,
                () -> LimeAnalyze.limeAnalyze("demo", "nosuch", "id", "", "e3", "overwrite", "demo", "t_stats"));
        rs = conn.createStatement().executeQuery("SELECT explanation_id FROM demo.t_stats");
        rs.next();
        assertEquals("e1", rs.getString(1));
    }

    @Test
    void writesCategorialStatisticsAloneAndKeepsAColumnWhoseNameIsPartOfAnIgnoredOne() throws Exception {
        Connection conn = TestModels.exampleDatabase("lime_categorial");
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE demo.c (color_code INTEGER, color VARCHAR(10))");
            stmt.execute("INSERT INTO demo.c VALUES (1, 'red'), (2, 'blue')");
        }
        LimeAnalyze.limeAnalyze("demo", "c", "color_code", "color", "e1", "error", "demo", "c_stats");

        ResultSet rs = conn.createStatement().executeQuery("SELECT coefficients FROM demo.c_stats");
        rs.next();
        TableStatistics ts = new ObjectMapper().readValue(rs.getBytes(1), TableStatistics.class);
        assertEquals(Map.of("red", 0.5, "blue", 0.5), ts.getCategorialColumnsStats().get("color").getBins());
    }
}
