/*
 * Holds one point of the explanation sample: its raw numeric and categorical features, the
 * rescaled features used for regression, the model's score for each target, and the point's kernel
 * weight. There are no setters, but the maps are kept by reference.
 */
package com.pribedex.ivsm.api.lime;

import java.util.Map;

public class RescaledScoredAndWeightedModelRow {
  private Map<String, Double> numericFeatures;
  private Map<String, String> categoricalFeatures;
  /**
   * As Explainer builds it: numeric values are z-scores, and categorical values are 1 when they
   * equal the original point's value and 0 otherwise.
   */
  private Map<String, Double> rescaledFeatures;

  private Map<String, Double> scores;

  /**
   * The kernel weight: 1 for the original point, and between 0 and 1 for generated points
   * depending on their distance.
   */
  private Double weight;

  public Map<String, Double> getNumericFeatures() {
    return numericFeatures;
  }

  public Map<String, String> getCategoricalFeatures() {
    return categoricalFeatures;
  }

  public Map<String, Double> getRescaledFeatures() {
    return rescaledFeatures;
  }

  public Map<String, Double> getScores() {
    return scores;
  }

  public Double getWeight() {
    return weight;
  }

  public RescaledScoredAndWeightedModelRow(Map<String, Double> numericFeatures, Map<String, String> categoricalFeatures, Map<String, Double> rescaledFeatures, Map<String, Double> scores, Double weight) {
    this.numericFeatures = numericFeatures;
    this.categoricalFeatures = categoricalFeatures;
    this.rescaledFeatures = rescaledFeatures;
    this.scores = scores;
    this.weight = weight;
  }
}
