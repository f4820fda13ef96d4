/*
 * Supplies a model's serialized input stream along with an identifier for it.
 */
package com.pribedex.ivsm.api;

import java.io.InputStream;
import java.sql.SQLException;

public interface ModelStreamProvider {

    public InputStream getModelInputStream() throws SQLException;

    public String getModelId();
}
