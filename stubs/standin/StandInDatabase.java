package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the database itself, on H2, opened at the JDBC URL that the system property
 * ivsm.standin.db.url gives (a file under target/ by default). It holds the catalog view
 * dbc.TablesV, and as the JDBC driver of jdbc:default:connection it answers the one statement H2
 * can't run, "help column * from "DB"."TABLE"", from H2's column catalog, and refuses it for a
 * table that doesn't exist.
 */
public class StandInDatabase implements Driver {
    public static final String URL_PROPERTY = "ivsm.standin.db.url";
    private static final String DEFAULT_URL = "jdbc:h2:./target/standin-db;MODE=MySQL;DATABASE_TO_UPPER=FALSE";
    private static final String DEFAULT_CONNECTION_URL = "jdbc:default:connection";
    private static final Pattern HELP_COLUMN = Pattern.compile(
            "\\s*help\\s+column\\s+\\*\\s+from\\s+\"((?:[^\"]|\"\")*)\"\\.\"((?:[^\"]|\"\")*)\"\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE);
    /**
     * Every type not listed comes back as CV and only two columns are returned, where the
     * database's help column gives more columns and its own type code for each type, dates among
     * them.
     */
    private static final String COLUMN_INFO_QUERY = "SELECT COLUMN_NAME AS \"Column SQL Name\", CASE DATA_TYPE"
            + " WHEN 'BIGINT' THEN 'I8' WHEN 'INTEGER' THEN 'I' WHEN 'SMALLINT' THEN 'I2' WHEN 'TINYINT' THEN 'I1'"
            + " WHEN 'REAL' THEN 'F' WHEN 'FLOAT' THEN 'F' WHEN 'DOUBLE PRECISION' THEN 'F' WHEN 'DECIMAL' THEN 'D'"
            + " WHEN 'NUMERIC' THEN 'N' WHEN 'NUMBER' THEN 'N' WHEN 'BINARY LARGE OBJECT' THEN 'BO' ELSE 'CV' END AS \"Type\""
            + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION";
    private static final String TABLE_EXISTS_QUERY =
            "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";

    static {
        try {
            // H2's own driver would answer jdbc:default:connection inside an H2 function call
            // without the help column statement, so this one takes its place.
            for (Driver d : Collections.list(DriverManager.getDrivers())) {
                if (d instanceof org.h2.Driver) {
                    DriverManager.deregisterDriver(d);
                }
            }
            DriverManager.registerDriver(new StandInDatabase());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A new session of the stand-in database. */
    public static Connection open() throws SQLException {
        Connection conn = new org.h2.Driver().connect(System.getProperty(URL_PROPERTY, DEFAULT_URL), new Properties());
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE SCHEMA IF NOT EXISTS dbc");
            // TableKind is only V or T here, while the database's view also has kinds for other
            // objects.
            stmt.execute("CREATE OR REPLACE VIEW dbc.TablesV AS SELECT TABLE_SCHEMA AS \"DataBaseName\","
                    + " TABLE_NAME AS \"TableName\", CASE TABLE_TYPE WHEN 'VIEW' THEN 'V' ELSE 'T' END AS \"TableKind\""
                    + " FROM INFORMATION_SCHEMA.TABLES");
        }
        return conn;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // Each call opens a new session, unlike the database, where jdbc:default:connection gives
        // the session that called the routine.
        Connection conn = open();
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    Object result = invoke(conn, method, args);
                    if (!method.getName().equals("createStatement")) {
                        return result;
                    }
                    Statement stmt = (Statement) result;
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Statement.class},
                            (sProxy, sMethod, sArgs) -> {
                                Matcher m;
                                // Only executeQuery on a statement from createStatement, with both
                                // names quoted, is answered here; other forms of help column go to
                                // H2, which fails on them.
                                if (sMethod.getName().equals("executeQuery")
                                        && (m = HELP_COLUMN.matcher((String) sArgs[0])).matches()) {
                                    String db = m.group(1).replace("\"\"", "\"");
                                    String table = m.group(2).replace("\"\"", "\"");
                                    // As the database does, an object that doesn't exist is refused.
                                    try (PreparedStatement exists = conn.prepareStatement(TABLE_EXISTS_QUERY)) {
                                        exists.setString(1, db);
                                        exists.setString(2, table);
                                        if (!exists.executeQuery().next()) {
                                            throw new SQLException(
                                                    String.format("Object '%s.%s' does not exist.", db, table));
                                        }
                                    }
                                    PreparedStatement columns = conn.prepareStatement(COLUMN_INFO_QUERY);
                                    columns.setString(1, db);
                                    columns.setString(2, table);
                                    return columns.executeQuery();
                                }
                                return invoke(stmt, sMethod, sArgs);
                            });
                });
    }

    private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return DEFAULT_CONNECTION_URL.equals(url);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getGlobal();
    }
}
