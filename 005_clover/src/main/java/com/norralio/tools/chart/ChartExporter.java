package com.norralio.tools.chart;

import java.io.File;

/**
 * Placeholder: writes a chart as a JPEG file, until the historical report (its own issue) is
 * written.
 */
public class ChartExporter {
    public static void export(File file, float quality, Object chart, int width, int height) {
        throw new UnsupportedOperationException("The historical report is not written yet");
    }
}
