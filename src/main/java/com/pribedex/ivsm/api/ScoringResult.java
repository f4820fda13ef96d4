/*
 * Mutable holder for one scoring outcome in three forms: a primary string result, a JSON string
 * and an untyped full result object.
 */
package com.pribedex.ivsm.api;

public class ScoringResult {

    private String primaryResult;

    private String jsonResult;

    /**
     * Typed as Object, so a caller must know what the producing model stores here before casting
     * it.
     */
    private Object fullResult;

    public String getPrimaryResult() {

        return primaryResult;
    }

    public void setPrimaryResult(String primaryResult) {

        this.primaryResult = primaryResult;
    }

    public String getJsonResult() {

        return jsonResult;
    }

    public void setJsonResult(String jsonResult) {

        this.jsonResult = jsonResult;
    }

    public Object getFullResult() {

        return fullResult;
    }

    public void setFullResult(Object fullResult) {

        this.fullResult = fullResult;
    }

    public ScoringResult(String primaryResult, String jsonResult, Object fullResult) {

        super();
        this.primaryResult = primaryResult;
        this.jsonResult = jsonResult;
        this.fullResult = fullResult;
    }

    /**
     * Leaves all three fields null until the setters are called.
     */
    public ScoringResult() {

        super();
    }
}
