package com.pribedex.ivsm.api.lime.statistics;

/**
 * Mean and standard deviation of one numeric column, used as is (not split into bins).
 */
public class NumericNonDiscretizedColumnStatistics {
    private double mean;
    private double std;

    /**
     * Leaves mean and std at 0.0 until the setters fill them in.
     */
    public NumericNonDiscretizedColumnStatistics() {
    }

    /**
     * Takes both values as given; a zero or negative std is not refused here.
     */
    public NumericNonDiscretizedColumnStatistics(double mean, double std) {
        this.mean = mean;
        this.std = std;
    }

    public double getMean() {
        return mean;
    }

    public void setMean(double mean) {
        this.mean = mean;
    }

    public double getStd() {
        return std;
    }

    public void setStd(double std) {
        this.std = std;
    }
}
