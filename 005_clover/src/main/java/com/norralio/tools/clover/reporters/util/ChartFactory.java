package com.norralio.tools.clover.reporters.util;

import java.util.List;

/**
 * Placeholder: builds the charts of a historical report, until the historical report (its own
 * issue) is written.
 */
public class ChartFactory {
    public static Object createChart(String title, String xLabel, String yLabel, List labels, List points,
                                     CoverageInclusion include, boolean legend, boolean tooltips) {
        throw new UnsupportedOperationException("The historical report is not written yet");
    }

    public static Object createChart(String title, String xLabel, String yLabel, List labels, List points,
                                     CoverageInclusion include, boolean legend, boolean logScale,
                                     boolean tooltips) {
        throw new UnsupportedOperationException("The historical report is not written yet");
    }
}
