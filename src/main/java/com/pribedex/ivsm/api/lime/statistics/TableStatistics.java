/*
 * Groups the per-column statistics of a table into three string-keyed maps, one each for
 * NumericDiscretizedColumnStatistics, NumericNonDiscretizedColumnStatistics and
 * CategorialColumnStatistics. It is a plain mutable bean: the constructor and setters store the
 * given maps as they are, and the getters hand the same maps back. Nothing here checks that a
 * column key appears in only one map, or that any map is non-null.
 */
package com.pribedex.ivsm.api.lime.statistics;

import java.util.Map;

public class TableStatistics {
    private Map<String, NumericDiscretizedColumnStatistics> numericDiscretizeColumnsStats;
    private Map<String, NumericNonDiscretizedColumnStatistics> numericNonDiscretizeColumnsStats;
    private Map<String, CategorialColumnStatistics> categorialColumnsStats;

    /**
     * All three maps stay null. Callers must set them before reading, because the getters do not
     * create empty maps.
     */
    public TableStatistics() {
    }

    public TableStatistics(Map<String, NumericDiscretizedColumnStatistics> numericDiscretizeColumnsStats, Map<String, NumericNonDiscretizedColumnStatistics> numericNonDiscretizeColumnsStats, Map<String, CategorialColumnStatistics> categorialColumnsStats) {
        this.numericDiscretizeColumnsStats = numericDiscretizeColumnsStats;
        this.numericNonDiscretizeColumnsStats = numericNonDiscretizeColumnsStats;
        this.categorialColumnsStats = categorialColumnsStats;
    }

    public Map<String, NumericDiscretizedColumnStatistics> getNumericDiscretizeColumnsStats() {
        return numericDiscretizeColumnsStats;
    }

    public void setNumericDiscretizeColumnsStats(Map<String, NumericDiscretizedColumnStatistics> numericDiscretizeColumnsStats) {
        this.numericDiscretizeColumnsStats = numericDiscretizeColumnsStats;
    }

    public Map<String, NumericNonDiscretizedColumnStatistics> getNumericNonDiscretizeColumnsStats() {
        return numericNonDiscretizeColumnsStats;
    }

    public void setNumericNonDiscretizeColumnsStats(Map<String, NumericNonDiscretizedColumnStatistics> numericNonDiscretizeColumnsStats) {
        this.numericNonDiscretizeColumnsStats = numericNonDiscretizeColumnsStats;
    }

    public Map<String, CategorialColumnStatistics> getCategorialColumnsStats() {
        return categorialColumnsStats;
    }

    public void setCategorialColumnsStats(Map<String, CategorialColumnStatistics> categorialColumnsStats) {
        this.categorialColumnsStats = categorialColumnsStats;
    }
}
