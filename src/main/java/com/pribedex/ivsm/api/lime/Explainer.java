/*
 * Produces LIME-style local explanations for a model's scores. Per-column statistics are loaded
 * from JSON, perturbed points are sampled around an original row, each point is scored by a
 * caller-supplied Scorer and weighted by its distance, and a sparse linear regression is fitted
 * whose coefficients become per-target feature importances. The constructor builds the
 * cumulative-weight maps that generateCategorial reads. getExplanation drives the whole run: it
 * rescales the original point, adds it with weight 1, draws the remaining samples through the
 * PointGenerator from getPointsIterator, and trains SLMTrainer on all of them. Numeric columns are
 * perturbed and standardized with the same mean and standard deviation, so distances are measured
 * in standard-deviation units.
 */
package com.pribedex.ivsm.api.lime;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.labs.mlrg.olcut.util.Pair;
import com.pribedex.ivsm.api.lime.statistics.CategorialColumnStatistics;
import com.pribedex.ivsm.api.lime.statistics.NumericNonDiscretizedColumnStatistics;
import com.pribedex.ivsm.api.lime.statistics.TableStatistics;
import com.pribedex.ivsm.api.util.DbsTraceLogger;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.tribuo.Example;
import org.tribuo.Feature;
import org.tribuo.MutableDataset;
import org.tribuo.SparseModel;
import org.tribuo.impl.ArrayExample;
import org.tribuo.provenance.SimpleDataSourceProvenance;
import org.tribuo.regression.RegressionFactory;
import org.tribuo.regression.Regressor;
import org.tribuo.regression.slm.SLMTrainer;

public class Explainer {

  /**
   * Unseeded, so the sampled points, and therefore the explanation, can differ between runs.
   */
  private final Random rand = new Random();

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper() {

    {
      // NON_EMPTY -- this will exclude null, absent, empty strings and also empty
      // arrays and empty POJOs (i.e. bean serialized as JSON object
      // ("{}"));
      this.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    }

  };

  /**
   * Each call to generate draws fresh random values and yields one new sampled, scored and
   * weighted point.
   */
  public static interface PointGenerator {
    public RescaledScoredAndWeightedModelRow generate() throws SQLException;
  }

  /**
   * Scores a raw (not rescaled) point and returns a value for each target name; those keys become
   * the output dimensions of the regression.
   */
  public static interface Scorer {
    public Map<String, Double> score(
      Map<String, Double> numerics,
      Map<String, String> categorials,
      List<String> targets
    ) throws SQLException;
  }

  /**
   * Column statistics loaded in the constructor: bin weights for categorical columns, and mean and
   * std for numeric columns.
   */
  private TableStatistics ts;

  /**
   * For each categorical column, maps each cumulative bin weight to its bin value; the TreeMap
   * keeps the keys in ascending order.
   */
  private Map<String, Map<Double, String>> categorialCommulativeMaps = new HashMap<>();
  /**
   * For each categorical column, the total of all bin weights, used to scale the random draw.
   */
  private Map<String, Double> categorialCommulativeMaxValues = new HashMap<>();

  public Explainer(InputStream in) throws SQLException {
    try {
      this.ts = OBJECT_MAPPER.readValue(in, TableStatistics.class);
      DbsTraceLogger.debug("Table stats: " + OBJECT_MAPPER.writeValueAsString(ts));
    } catch (Throwable e) {
      DbsTraceLogger.debug(e.getMessage());
      throw new SQLException(e);
    }

    DbsTraceLogger.debug("Fill categorial coumns cummulative sums");

    // Without categorical statistics both maps stay empty, so any later categorical draw finds no
    // entry.
    if(this.ts.getCategorialColumnsStats() != null) {
      for (Map.Entry<String, CategorialColumnStatistics> colStatsEntry: this.ts.getCategorialColumnsStats().entrySet()) {

        // sorted by cumulative sum so sampling finds the first bin covering the random value
        Map<Double, String> colCommulatives = new TreeMap<Double, String>();

        // Example, in the order getBins iterates: bins A=2, B=0, C=3 give keys 2→A and 5→C with a
        // total of 5, and B can never be drawn.
        double commulativeSum = 0;
        for (Map.Entry<String, Double> valueStatsEntry: colStatsEntry.getValue().getBins().entrySet()) {
          commulativeSum += valueStatsEntry.getValue();
          // A zero-weight bin would repeat the previous sum and overwrite that bin's key, so it is
          // left out and can never be sampled.
          if (valueStatsEntry.getValue() > 0) {
            colCommulatives.put(commulativeSum, valueStatsEntry.getKey());
          }
        }

        this.categorialCommulativeMaps.put(colStatsEntry.getKey(), colCommulatives);
        this.categorialCommulativeMaxValues.put(colStatsEntry.getKey(), commulativeSum);
      }
    }
  }

  public String generateCategorial(String featureName) throws SQLException {
    // Scales a uniform [0,1) draw to [0, total weight), so each bin is picked with probability
    // proportional to its weight. A feature name with no total here fails with
    // NullPointerException on unboxing, before the try below is reached.
    double r = this.rand.nextDouble() * this.categorialCommulativeMaxValues.get(featureName);

    DbsTraceLogger.debug("Explainer - generateCategorial - feature " + featureName + " rand -> " + r);

    try {
      // A serialization failure here only prints a stack trace; sampling still goes ahead.
      DbsTraceLogger.debug("Explainer - generateCategorial - feature " + featureName + " categorialCommulativeMaps -> " + OBJECT_MAPPER.writeValueAsString(this.categorialCommulativeMaps));
    } catch (JsonProcessingException e1) {
      e1.printStackTrace();
    }

    try {
      for (Map.Entry<Double, String> e : this.categorialCommulativeMaps.get(
        featureName
      ).entrySet()) {
        // Keys are visited in ascending order, so the first cumulative sum at or above r picks the
        // bin; with the example above, r=1.3 gives A and r=4.1 gives C.
        if (r <= e.getKey()) {
          DbsTraceLogger.debug("Explainer - generateCategorial - feature " + featureName + " value " + e.getValue());
          return e.getValue();
        }
      }
    } catch (Throwable e) {
      StringBuilder sb = new StringBuilder();
      for (StackTraceElement ste : e.getStackTrace()) {
        sb.append(ste.toString()).append('\t');
      }
      DbsTraceLogger.debug(
        "Scoring row: " + e.getMessage().replace('\n', '\t') + " @ " + sb.toString()
      );
      throw new SQLException(e);
    }

    // if nothing found
    throw new SQLException(
      "Cannot generate categorial value for feature " + featureName
    );
  }

  /**
   * Draws from a Gaussian centred on baseValue with the column's std; for example, base 10 and std
   * 2 give 10 + 2·z, so about 95% of draws fall between 6 and 14.
   */
  public double generateNumercNonDiscretize(String featureName, double baseValue) {
    return (
      rand.nextGaussian() *
      this.ts.getNumericNonDiscretizeColumnsStats()
        .get(featureName)
        .getStd() +
      baseValue
    );
  }

  /**
   * The returned generator reads originalPoint's categorical, numeric and rescaled maps on every
   * call, so the rescaled map must contain every numeric feature name.
   */
  public PointGenerator getPointsIterator(
    RescaledScoredAndWeightedModelRow originalPoint,
    List<String> targets,
    Scorer scorer,
    double kernelWidth
  ) {
    return new PointGenerator() {
      @Override
      public RescaledScoredAndWeightedModelRow generate() throws SQLException {
        // Uses the same feature keys as the original point's rescaled map, so the regression sees
        // matching feature names for every sample.
        Map<String, Double> rescaled = new HashMap<String, Double>();

        // 1. generate and score point
        Map<String, String> categorials = new HashMap<String, String>();

        double sumSqrDist = 0;

        DbsTraceLogger.debug(
          "Explainer - Point Generator - generate - enter. generating categorials"
        );

        for (Map.Entry<String, String> catFeatureOrig : originalPoint
          .getCategoricalFeatures()
          .entrySet()) {
          DbsTraceLogger.debug(
            "Explainer - Point Generator - generate - generating categorials - feature " +
            catFeatureOrig.getKey()
          );

          String generated = generateCategorial(catFeatureOrig.getKey());
          categorials.put(catFeatureOrig.getKey(), generated);

          // Categorical rescaling is a match indicator: 1 when the draw equals the original value,
          // 0 otherwise, and each mismatch adds 1 to the squared distance.
          if (generated.equals(catFeatureOrig.getValue())) {
            rescaled.put(catFeatureOrig.getKey(), 1.);
          } else {
            rescaled.put(catFeatureOrig.getKey(), 0.);
            sumSqrDist++;
          }
        }

        DbsTraceLogger.debug(
          "Explainer - Point Generator - generate - enter. generating numerics"
        );

        Map<String, Double> numerics = new HashMap<String, Double>();

        for (Map.Entry<String, Double> numericFeature : originalPoint
          .getNumericFeatures()
          .entrySet()) {

          DbsTraceLogger.debug(
            "Explainer - Point Generator - generate - enter. generating numerics -> " +
            numericFeature.getKey()
          );

          Double generated = generateNumercNonDiscretize(
            numericFeature.getKey(),
            numericFeature.getValue()
          );
          numerics.put(numericFeature.getKey(), generated);

          NumericNonDiscretizedColumnStatistics colStat = ts
            .getNumericNonDiscretizeColumnsStats()
            .get(numericFeature.getKey());

          DbsTraceLogger.debug(
            "Explainer - Point Generator - generate - enter. generating numerics -> " +
            numericFeature.getKey() +
            " col stat collected"
          );

          // Standardizes with the column's mean and std; for example, generated 14, mean 10, std 2
          // give 2.0, while a std of 0 gives an infinite or NaN value.
          double rescaledVal = (generated - colStat.getMean()) / colStat.getStd();
          rescaled.put(numericFeature.getKey(), rescaledVal);

          // The difference is taken in standardized units against the original point's rescaled
          // value.
          double diff = rescaledVal -
          originalPoint.getRescaledFeatures().get(numericFeature.getKey());
          sumSqrDist += diff * diff;
        }

        // 2. kernel function
        double dist = Math.sqrt(sumSqrDist);
        // The weight sqrt(exp(−d²/w²)) equals exp(−d²/(2w²)); for example, d=1 and w=1 give about
        // 0.607, and d=0 gives 1, the same as the original point.
        double weight = Math.sqrt(
          Math.exp((-(dist * dist) / (kernelWidth * kernelWidth)))
        );

        // 3. score gen'd point
        Map<String, Double> scores = scorer.score(numerics, categorials, targets);

        // Raw values go to the scorer and are stored here; only the rescaled values, the scores
        // and the weight feed the regression.
        return new RescaledScoredAndWeightedModelRow(
          numerics,
          categorials,
          rescaled,
          scores,
          weight
        );
      }
    };
  }

  /**
   * Standardizes each numeric value as (value − mean)/std and sets every categorical to 1, because
   * the original point always matches itself. A numeric feature that has no statistics causes a
   * NullPointerException.
   */
  private Map<String, Double> rescaleOriginalPoint(
    Map<String, Double> numerics,
    Map<String, String> categorials
  ) {
    DbsTraceLogger.debug(
      "Explainer - rescaleOriginalPoint - rescaling enter "
    );

    Map<String, Double> rescaled = new HashMap<String, Double>();

    DbsTraceLogger.debug("Explainer - rescaleOriginalPoint - working with numerics");
    for (Map.Entry<String, Double> numericFeature : numerics.entrySet()) {
      DbsTraceLogger.debug(
        "Explainer - rescaleOriginalPoint - numerics processing - working with " +
        numericFeature
      );

      NumericNonDiscretizedColumnStatistics colStat = ts
        .getNumericNonDiscretizeColumnsStats()
        .get(numericFeature.getKey());

      rescaled.put(
        numericFeature.getKey(),
        (numericFeature.getValue() - colStat.getMean()) / colStat.getStd()
      );

      DbsTraceLogger.debug(
        "Explainer - rescaleOriginalPoint - numerics processing - working with " +
        numericFeature +
        "; DONE!"
      );
    }

    DbsTraceLogger.debug("Explainer - rescaleOriginalPoint - working with categorials");

    for (String catFeatureName : categorials.keySet()) {
      DbsTraceLogger.debug(
        "Explainer - rescaleOriginalPoint - working with categorials - precessing: " +
        catFeatureName
      );

      rescaled.put(catFeatureName, 1.);
    }

    DbsTraceLogger.debug("Explainer - rescaleOriginalPoint - DONE!");

    return rescaled;
  }

  /**
   * Turns a point into a Tribuo regression example: each score becomes a named output dimension,
   * the kernel weight becomes the example weight as a float, and each rescaled feature becomes a
   * named feature.
   */
  private Example<Regressor> pointToExample(RescaledScoredAndWeightedModelRow point) {
    // Names and values come from two separate streams over the same map; they line up because
    // keySet and values of one map iterate in the same order.
    Regressor regressor = new Regressor(
      point
        .getScores()
        .keySet()
        .stream()
        .toArray(String[]::new),
      point
        .getScores()
        .values()
        .stream()
        .mapToDouble(d -> d)
        .toArray()
    );
    Example<Regressor> example = new ArrayExample<Regressor>(
      regressor,
      point.getWeight().floatValue(),
      point.getRescaledFeatures().size()
    );
    for (Map.Entry<String, Double> e : point
      .getRescaledFeatures()
      .entrySet()) {
      example.add(new Feature(e.getKey(), e.getValue()));
    }

    return example;
  }

  /**
   * Returns, for each target name, a map from feature name to fitted coefficient, with the BIAS
   * term dropped. numSamples counts the original point, so 1 trains on the original alone and 500
   * adds 499 generated points. numSamples and kernelWidth are unboxed, so neither may be null.
   */
  public Map<String, Map<String, Double>> getExplanation(
    Map<String, Double> originalNumerics,
    Map<String, String> originalCategorials,
    Map<String, Double> originalScores,
    Scorer scorer,
    Double kernelWidth,
    Integer featuresNum,
    Integer numSamples
  ) throws SQLException {
    RegressionFactory rf = new RegressionFactory();
    // Collects every training example; the original point goes in first.
    MutableDataset<Regressor> examples = new MutableDataset<Regressor>(
      new SimpleDataSourceProvenance("lime_explainer_dataset", rf),
      rf
    );

    Example<Regressor> example;

    DbsTraceLogger.debug("Explainer - getExplanation - explanation enter");

    DbsTraceLogger.debug(
      "Rescaling original point: numerics -> " +
      StringUtils.join(originalNumerics) +
      "; categorials -> " +
      StringUtils.join(originalCategorials)
    );

    Map<String, Double> rescaledOriginalPoint = rescaleOriginalPoint(
      originalNumerics,
      originalCategorials
    );

    DbsTraceLogger.debug(
      "Original point rescaled -> " + StringUtils.join(rescaledOriginalPoint)
    );

    DbsTraceLogger.debug(
      "Calculating original point.  originalNumerics -> " +
      StringUtils.join(originalNumerics)
    );
    DbsTraceLogger.debug(
      "Calculating original point.  originalCategorials -> " +
      StringUtils.join(originalCategorials)
    );
    DbsTraceLogger.debug(
      "Calculating original point.  rescaledOriginalPoint -> " +
      StringUtils.join(rescaledOriginalPoint)
    );
    DbsTraceLogger.debug(
      "Calculating original point.  originalScores -> " +
      StringUtils.join(originalScores)
    );

    // 1. Adding original point
    RescaledScoredAndWeightedModelRow originalPoint = new RescaledScoredAndWeightedModelRow(
      originalNumerics,
      originalCategorials,
      rescaledOriginalPoint,
      originalScores,
      1.
    );

    DbsTraceLogger.debug("Explainer - getExplanation - adding original point");

    // Weight 1 equals the kernel value at distance 0, so the original point counts as much as an
    // exact match.
    example = pointToExample(originalPoint);
    examples.add(example);

    DbsTraceLogger.debug("Explainer - getExplanation - generated example: " + example);

    // 2. instantiating generator
    DbsTraceLogger.debug("Explainer - getExplanation - instantiatng generator");
    // Targets are the keys of the original scores, so generated points are scored for the same
    // outputs as the original.
    PointGenerator generator = getPointsIterator(
      originalPoint,
      new ArrayList<>(originalScores.keySet()),
      scorer,
      kernelWidth
    );

    // 3. generating examples
    DbsTraceLogger.debug("Explainer - getExplanation - generating examples");

    // Runs numSamples−1 times so the dataset holds numSamples examples including the original; a
    // value of 0 or less adds none.
    for (int i = 0; i < numSamples - 1; i++) {
      example = pointToExample(generator.generate());

      DbsTraceLogger.debug(
        "Explainer - getExplanation - generated example: " + example
      );

      examples.add(example);
    }

    DbsTraceLogger.debug("Explainer - getExplanation - creating regression factory");

    DbsTraceLogger.debug("Explainer - getExplanation - creating dataset");

    DbsTraceLogger.debug("Explainer - getExplanation - creating trainer");

    // The first argument turns normalization off; -1, used when featuresNum is null, places no
    // limit on the number of selected features.
    SLMTrainer trainer = new SLMTrainer(false, featuresNum == null ? -1 : featuresNum);

    DbsTraceLogger.debug("Explainer - getExplanation - creating model");
    SparseModel<Regressor> model = null;
    try {
    	model = trainer.train(examples);
    } catch (Throwable e) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement ste : e.getStackTrace()) {
		  sb.append(ste.toString()).append('\t');
		}
		DbsTraceLogger.debug(
		  "Explainer - getExplanation - creating model: " + e.getMessage().replace('\n', '\t') + " @ " + sb.toString()
		);
		throw new SQLException(e);
    }

    Map<String, Map<String, Double>> result = new HashMap<String, Map<String, Double>>();

    DbsTraceLogger.debug("Explainer - getExplanation - collecting importance");

    // getTopFeatures(-1) returns every feature's coefficient for each output dimension, keyed by
    // target name.
    for (Map.Entry<String, List<Pair<String, Double>>> targetCoefficients : model
      .getTopFeatures(-1)
      .entrySet()) {
      Map<String, Double> m = new HashMap<String, Double>();

      for (Pair<String, Double> p : targetCoefficients.getValue()) {
        // BIAS is the intercept entry rather than a feature, so it is left out of the importances.
        if(!p.getA().equals("BIAS")){
        	m.put(p.getA(), p.getB());
        }
      }

      result.put(targetCoefficients.getKey(), m);
    }

    return result;
  }
}
