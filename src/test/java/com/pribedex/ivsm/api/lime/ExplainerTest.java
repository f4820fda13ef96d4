/*
 * Checks that the explainer's categorical sampler follows each bin's share as given in its
 * statistics JSON.
 */
package com.pribedex.ivsm.api.lime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExplainerTest {

    @Test
    void drawsCategorialValuesInProportionToTheirShares() throws Exception {
        Explainer explainer = new Explainer(new ByteArrayInputStream(
                "{\"categorialColumnsStats\": {\"color\": {\"bins\": {\"red\": 0.6, \"green\": 0.3, \"blue\": 0.1}}}}".getBytes()));
        Map<String, Integer> counts = new HashMap<>();
        int draws = 20000;
        for (int i = 0; i < draws; i++) {
            counts.merge(explainer.generateCategorial("color"), 1, Integer::sum);
        }
        // With 20000 draws the share of red has a standard deviation near sqrt(0.6 · 0.4 / 20000)
        // ≈ 0.0035, so the 0.02 tolerance is almost six of them.
        assertEquals(0.6, counts.get("red") / (double) draws, 0.02);
        assertEquals(0.3, counts.get("green") / (double) draws, 0.02);
        assertEquals(0.1, counts.get("blue") / (double) draws, 0.02);
    }

    @Test
    void neverDrawsAZeroShareValueNorLosesTheValueBeforeIt() throws Exception {
        Explainer explainer = new Explainer(new ByteArrayInputStream(
                "{\"categorialColumnsStats\": {\"color\": {\"bins\": {\"red\": 1.0, \"green\": 0.0}}}}".getBytes()));
        for (int i = 0; i < 100; i++) {
            // A value with share 0.0 must never be drawn, and red, listed before it with all of
            // the weight, must come up every time.
            assertEquals("red", explainer.generateCategorial("color"));
        }
    }
}
