package com.norralio.tools.clover.reporters.util;

import com.norralio.tools.clover.model.MetricsCalculator;
import com.norralio.tools.clover.model.MetricsModel;
import com.norralio.tools.clover.model.ReportModel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the charts of a historical report: one line per included series over the dates of the
 * history points. dates holds the Date of each point and models the ReportModel read at it, in
 * the same order.
 */
public class ChartFactory {
    private static final MetricsCalculator calc = MetricsCalculator.getInstance();

    /**
     * A coverage chart: each series' coverage percentage, on a 0 to 100 axis. Points where a
     * series has nothing to cover are left out.
     */
    public static JFreeChart createChart(String title, String timeLabel, String valueLabel,
                                         List dates, List models, CoverageInclusion include,
                                         boolean legend, boolean shapes) {
        JFreeChart chart = createChart(title, timeLabel, valueLabel, dates, models, include,
                                       legend, false, shapes, true);
        chart.getXYPlot().getRangeAxis().setRange(0, 100);
        return chart;
    }

    /**
     * A metrics chart: each series' value, on a logarithmic axis when logScale is set (where
     * values of 0 are left out).
     */
    public static JFreeChart createChart(String title, String timeLabel, String valueLabel,
                                         List dates, List models, CoverageInclusion include,
                                         boolean legend, boolean logScale, boolean shapes) {
        JFreeChart chart = createChart(title, timeLabel, valueLabel, dates, models, include,
                                       legend, logScale, shapes, false);
        if (logScale) {
            chart.getXYPlot().setRangeAxis(new LogAxis(valueLabel));
        }
        return chart;
    }

    private static JFreeChart createChart(String title, String timeLabel, String valueLabel,
                                          List dates, List models, CoverageInclusion include,
                                          boolean legend, boolean logScale, boolean shapes,
                                          boolean percent) {
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        for (Iterator i = include.iterator(); i.hasNext();) {
            String name = (String) i.next();
            TimeSeries series = new TimeSeries(name);
            for (int j = 0; j < dates.size(); j++) {
                MetricsModel metrics = ((ReportModel) models.get(j)).getProject().getMetrics();
                float value = percent ? calc.getPercent(metrics, name) : calc.getValue(metrics, name);
                if (value > 0 || (value == 0 && !logScale)) {
                    series.add(new FixedMillisecond((Date) dates.get(j)), value);
                }
            }
            dataset.addSeries(series);
        }
        JFreeChart chart = org.jfree.chart.ChartFactory.createTimeSeriesChart(
                title, timeLabel, valueLabel, dataset, legend, false, false);
        XYPlot plot = chart.getXYPlot();
        ((XYLineAndShapeRenderer) plot.getRenderer()).setDefaultShapesVisible(shapes);
        return chart;
    }
}
