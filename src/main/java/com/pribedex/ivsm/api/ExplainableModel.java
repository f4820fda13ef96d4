/*
 * Lets a model hold an Explainer and return a score together with its explanation, with the
 * sampling settings supplied on each call.
 */
package com.pribedex.ivsm.api;

import com.pribedex.ivsm.api.lime.ExplainedScoringResult;
import com.pribedex.ivsm.api.lime.Explainer;

import java.sql.SQLException;
import java.util.List;

public interface ExplainableModel<T> {

    boolean hasExplainer();
    boolean setExplainer(Explainer explainer);

    ExplainedScoringResult scoreAndExplain(T row, List<String> targets, Integer nFeatures, Double kernelWidth, Integer nSamples) throws SQLException;

}
