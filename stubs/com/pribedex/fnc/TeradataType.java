package com.pribedex.fnc;

import java.sql.Types;

/**
 * Stand-in for the database's column type enumeration (its Java function API can't be had here).
 * Only the types that the project and the runner name; each carries the java.sql.Types code that
 * the stand-in result sets use for it.
 */
public enum TeradataType {
    VARCHAR_DT(Types.VARCHAR), CHAR_DT(Types.CHAR), CLOB_REFERENCE_DT(Types.CLOB), BLOB_REFERENCE_DT(Types.BLOB),
    VARBYTE_DT(Types.VARBINARY), BIGINT_DT(Types.BIGINT), INTEGER_DT(Types.INTEGER), SMALLINT_DT(Types.SMALLINT),
    BYTEINT_DT(Types.TINYINT), REAL_DT(Types.DOUBLE), DECIMAL16_DT(Types.DECIMAL), DECIMAL1_DT(Types.DECIMAL),
    DECIMAL2_DT(Types.DECIMAL), DECIMAL4_DT(Types.DECIMAL), DECIMAL8_DT(Types.DECIMAL), NUMBER_DT(Types.NUMERIC),
    DATE_DT(Types.DATE), TIME_DT(Types.TIME), TIMESTAMP_DT(Types.TIMESTAMP), TIME_WTZ_DT(Types.TIME_WITH_TIMEZONE),
    TIMESTAMP_WTZ_DT(Types.TIMESTAMP_WITH_TIMEZONE), ARRAY_DT(Types.ARRAY), XML_DT(Types.OTHER), JSON_DT(Types.OTHER),
    ST_GEOMETRY_DT(Types.OTHER), PERIOD_DT(Types.OTHER), INTERVAL_SECOND_DT(Types.OTHER), INTERVAL_DTS_DT(Types.OTHER),
    INTERVAL_HTS_DT(Types.OTHER), INTERVAL_MTS_DT(Types.OTHER), INTERVAL_DTM_DT(Types.OTHER), UDT_DT(Types.OTHER),
    MBR_DT(Types.OTHER), MBB_DT(Types.OTHER);

    public final int sqlType;

    TeradataType(int sqlType) {
        this.sqlType = sqlType;
    }

    /** The type whose code MetaData.getTeradataColumnType gives. */
    public static TeradataType get(int code) {
        return values()[code];
    }

    /** The type of a column with the given java.sql.Types code; other codes read as VARCHAR. */
    public static TeradataType ofSqlType(int sqlType) {
        if (sqlType == Types.REAL || sqlType == Types.FLOAT) {
            sqlType = Types.DOUBLE;
        } else if (sqlType == Types.BINARY) {
            sqlType = Types.VARBINARY;
        }
        for (TeradataType t : values()) {
            if (t.sqlType == sqlType && sqlType != Types.OTHER) {
                return t;
            }
        }
        return VARCHAR_DT;
    }
}
