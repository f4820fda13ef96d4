package com.pribedex.fnc.operator;

import com.pribedex.fnc.TeradataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the database's input and output streams of a table operator: rows held in memory.
 * An input is read with next and the getters; an output is written with updateObject or
 * updateString, then insertRow appends the row. A BLOB value is kept as its bytes.
 */
public class TeradataResultSet extends SimpleResultSet {
    private final MetaData metaData;
    private Object[] newRow;

    public TeradataResultSet(MetaData metaData) {
        this.metaData = metaData;
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            addColumn(metaData.getColumnName(i), TeradataType.get(metaData.getTeradataColumnType(i)).sqlType,
                    metaData.getPrecision(i), metaData.getScale(i));
        }
        newRow = new Object[metaData.getColumnCount()];
    }

    public MetaData getTeradataMetaData() {
        return metaData;
    }

    /** A BLOB written by an operator, of the given output stream and column (from 0). */
    public static Blob createBlob(int stream, int column) {
        return new BytesBlob(new byte[0]);
    }

    @Override
    public Blob getBlob(int column) throws SQLException {
        Object value = getObject(column);
        return value instanceof byte[] ? new BytesBlob((byte[]) value) : (Blob) value;
    }

    @Override
    public void updateObject(String column, Object value) throws SQLException {
        if (value instanceof Blob) {
            value = ((Blob) value).getBytes(1, (int) ((Blob) value).length());
        }
        newRow[findColumn(column) - 1] = value;
    }

    @Override
    public void updateString(String column, String value) throws SQLException {
        updateObject(column, value);
    }

    @Override
    public void insertRow() {
        addRow(newRow);
        newRow = new Object[newRow.length];
    }

    /** A BLOB held in memory; positions count from 1. */
    static class BytesBlob implements Blob {
        private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        BytesBlob(byte[] data) {
            bytes.writeBytes(data);
        }

        @Override
        public long length() {
            return bytes.size();
        }

        @Override
        public byte[] getBytes(long pos, int length) {
            return Arrays.copyOfRange(bytes.toByteArray(), (int) pos - 1, (int) pos - 1 + length);
        }

        @Override
        public InputStream getBinaryStream() {
            return new ByteArrayInputStream(bytes.toByteArray());
        }

        @Override
        public InputStream getBinaryStream(long pos, long length) {
            return new ByteArrayInputStream(getBytes(pos, (int) length));
        }

        /** Writes from pos on: what stood there and after it is replaced. */
        @Override
        public OutputStream setBinaryStream(long pos) {
            truncate(pos - 1);
            return bytes;
        }

        @Override
        public void truncate(long len) {
            byte[] kept = getBytes(1, (int) len);
            bytes.reset();
            bytes.writeBytes(kept);
        }

        @Override
        public void free() {
            bytes = null;
        }

        @Override
        public long position(byte[] pattern, long start) throws SQLException {
            throw new SQLFeatureNotSupportedException();
        }

        @Override
        public long position(Blob pattern, long start) throws SQLException {
            throw new SQLFeatureNotSupportedException();
        }

        @Override
        public int setBytes(long pos, byte[] data) throws SQLException {
            throw new SQLFeatureNotSupportedException();
        }

        @Override
        public int setBytes(long pos, byte[] data, int offset, int len) throws SQLException {
            throw new SQLFeatureNotSupportedException();
        }
    }
}
