package com.norralio.tools.clover.model;

import java.text.DecimalFormat;

/**
 * Derives the values that historical reports chart and print from a {@link MetricsModel}.
 * Series names are those of the included-series list: "methods", "branches", "statements" and
 * "total" (all elements) stand for the coverage totals; any other name is read as the metric of
 * that name, such as "loc", "ncloc", "classes" or "files".
 */
public class MetricsCalculator {
    private static final MetricsCalculator INSTANCE = new MetricsCalculator();

    public static MetricsCalculator getInstance() {
        return INSTANCE;
    }

    private MetricsCalculator() {
    }

    /** @return the metric name a series name stands for */
    private String metricName(String series) {
        if (series.equals("branches")) {
            return "conditionals";
        } else if (series.equals("total")) {
            return "elements";
        }
        return series;
    }

    /** @return the value of the series in the metrics */
    public int getValue(MetricsModel metrics, String series) {
        return metrics.get(metricName(series));
    }

    /**
     * @return the percentage (0 to 100) of the series' elements that were covered, or -1 when
     *         there are none
     */
    public float getPercent(MetricsModel metrics, String series) {
        String name = metricName(series);
        int total = metrics.get(name);
        if (total == 0) {
            return -1;
        }
        return 100f * metrics.get("covered" + name) / total;
    }

    /** @return the series' coverage percentage as text, such as "87.5%", or "-" when empty */
    public String getPercentStr(MetricsModel metrics, String series) {
        float pc = getPercent(metrics, series);
        return pc < 0 ? "-" : format(pc) + "%";
    }

    /** @return the value with one decimal place */
    public String format(float value) {
        return new DecimalFormat("0.0").format(value);
    }
}
