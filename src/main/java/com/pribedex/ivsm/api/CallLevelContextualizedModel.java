/*
 * Extends Model so a caller can first turn per-call context data into a typed object, then score
 * rows with it.
 */
package com.pribedex.ivsm.api;

import java.sql.SQLException;
import java.util.Map;

public interface CallLevelContextualizedModel<T, C> extends Model<T>{

    public C parseCallLevelContext(Map<String, Object> contextData) throws SQLException;

    public ScoringResult score(T row, C callContextData) throws SQLException;

}
