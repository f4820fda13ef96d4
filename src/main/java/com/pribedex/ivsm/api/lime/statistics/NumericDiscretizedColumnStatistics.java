/*
 * Mutable holder that pairs a double minimum with a map from double keys to DiscretizedBin
 * objects. It has no logic, and the getter returns the stored map itself, so changes made through
 * it are seen by every holder.
 */
package com.pribedex.ivsm.api.lime.statistics;

import java.util.Map;

public class NumericDiscretizedColumnStatistics {
    private double absoluteMinimum;
    private Map<Double, DiscretizedBin> bins;

    /**
     * Leaves absoluteMinimum at 0.0 and bins null until the setters run.
     */
    public NumericDiscretizedColumnStatistics() {
    }

    public NumericDiscretizedColumnStatistics(double absoluteMinimum, Map<Double, DiscretizedBin> bins) {
        this.absoluteMinimum = absoluteMinimum;
        this.bins = bins;
    }

    public double getAbsoluteMinimum() {
        return absoluteMinimum;
    }

    public void setAbsoluteMinimum(double absoluteMinimum) {
        this.absoluteMinimum = absoluteMinimum;
    }

    public Map<Double, DiscretizedBin> getBins() {
        return bins;
    }

    public void setBins(Map<Double, DiscretizedBin> bins) {
        this.bins = bins;
    }
}
