/*
 * Immutable pair of a ScoringResult and the explanation text produced with it; the constructor
 * stores both references as given.
 */
package com.pribedex.ivsm.api.lime;

import com.pribedex.ivsm.api.ScoringResult;

public class ExplainedScoringResult {
    private final ScoringResult scoringResult;
    private final String explanation;

    public ExplainedScoringResult(final ScoringResult scoringResult, final String explanation) {
        this.scoringResult = scoringResult;
        this.explanation = explanation;
    }

    public ScoringResult getScoringResult() {
        return scoringResult;
    }

    public String getExplanation() {
        return explanation;
    }
}
