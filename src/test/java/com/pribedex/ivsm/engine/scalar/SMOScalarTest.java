package com.pribedex.ivsm.engine.scalar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pribedex.ivsm.TestModels;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class SMOScalarTest {

    @Test
    void predictsFromJsonFeaturesAndFromTheRawBytesOfABlobAlike() throws Exception {
        Connection conn = TestModels.exampleDatabase("scalar");
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE ALIAS predictUIF FOR \"" + SMOScalar.class.getName() + ".predictUIF\"");
            ResultSet json = stmt.executeQuery("SELECT predictUIF('{\"x_0_0\": 1, \"x_0_1\": 2, \"x_0_2\": 3}',"
                    + " 'linear', 'inquery', 'ONNX', '00-00-03-10', 'linear.onnx', 'none')");
            json.next();
            assertEquals("{\"y\": [[14.5]]}", json.getString(1));
            ResultSet blob = stmt.executeQuery("SELECT predictUIF(x, 'linear', 'inquery', 'ONNX', '00-00-03-10',"
                    + " 'linear.onnx', 'none', 0) FROM demo.binary_data WHERE id = 1");
            blob.next();
            assertEquals("{\"y\": [[14.5]]}", blob.getString(1));
        }
    }

    @Test
    void refusesAModelFileOutsideTheModelStore() {
        assertThrows(SQLException.class, () -> SMOScalar.predictUIF("{}", "outside", "inquery", "ONNX", "00-00-03-10",
                "../../linear.onnx", "none"));
    }
}
