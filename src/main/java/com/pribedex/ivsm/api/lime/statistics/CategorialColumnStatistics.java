/*
 * Mutable holder for one map from string keys to double values, stored by the constructor or
 * setter and returned as the same map.
 */
package com.pribedex.ivsm.api.lime.statistics;

import java.util.Map;

public class CategorialColumnStatistics {
    Map<String, Double> bins;

    public CategorialColumnStatistics() {
    }

    public CategorialColumnStatistics(Map<String, Double> bins) {
        this.bins = bins;
    }

    public Map<String, Double> getBins() {
        return bins;
    }

    public void setBins(Map<String, Double> bins) {
        this.bins = bins;
    }
}
