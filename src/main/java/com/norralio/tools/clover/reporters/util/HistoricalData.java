package com.norralio.tools.clover.reporters.util;

import com.norralio.tools.clover.ConsoleLog;
import com.norralio.tools.clover.model.ClassModel;
import com.norralio.tools.clover.model.FileModel;
import com.norralio.tools.clover.model.MetricsCalculator;
import com.norralio.tools.clover.model.MetricsModel;
import com.norralio.tools.clover.model.PackageModel;
import com.norralio.tools.clover.model.ReportModel;
import com.norralio.tools.clover.model.ReportModelBuilder;
import com.norralio.tools.clover.reporters.BaseReport;
import com.norralio.tools.clover.reporters.HistoricalReport;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The history points of a historical report: the XML reports in its history directory, read
 * into report models and ordered by the timestamp of their project. Reports without a project
 * are skipped. A history directory that holds no history point is an error.
 */
public class HistoricalData {
    private static final ConsoleLog log = ConsoleLog.getInstance();
    private static final MetricsCalculator calc = MetricsCalculator.getInstance();

    private HistoricalReport report;
    /** Date of each point to its ReportModel, in date order. */
    private SortedMap models = new TreeMap();

    public HistoricalData(BaseReport report) throws Exception {
        this.report = (HistoricalReport) report;
        File historyDir = this.report.getHistoryDir();
        File[] files = historyDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".xml");
            }
        });
        for (int i = 0; files != null && i < files.length; i++) {
            log.verbose("Reading history point " + files[i]);
            ReportModel model = ReportModelBuilder.getFromXMLFile(files[i]);
            if (model.getProject() == null) {
                log.warn("Skipping " + files[i] + ": it holds no project.");
            } else {
                models.put(new Date(model.getProject().getTimestamp()), model);
            }
        }
        if (models.isEmpty()) {
            throw new IOException("No history points found in " + historyDir);
        }
    }

    /** @return the Date of each point to its ReportModel, in date order */
    public Map getHistoricalModels() {
        return models;
    }

    public long getFirstTimestamp() {
        return ((Date) models.firstKey()).getTime();
    }

    public long getLastTimestamp() {
        return ((Date) models.lastKey()).getTime();
    }

    /** @return the project metrics of the latest point */
    public MetricsModel getSubjectMetrics() {
        return ((ReportModel) models.get(models.lastKey())).getProject().getMetrics();
    }

    /** Movers need a report that asks for them and two points to compare. */
    public boolean showMovers() {
        return report.getMovers() != null && models.size() > 1;
    }

    /**
     * @return a CoverageMover for each class that has elements in both of the last two points and
     *         whose total coverage moved by more than the movers' threshold, in ascending order of
     *         the move
     */
    public List getMoversList() {
        List dates = new ArrayList(models.keySet());
        Map previous = classMetrics((ReportModel) models.get(dates.get(dates.size() - 2)));
        Map latest = classMetrics((ReportModel) models.get(dates.get(dates.size() - 1)));
        float threshold = report.getMovers().getThreshold().floatValue();

        List movers = new ArrayList();
        for (Iterator i = latest.keySet().iterator(); i.hasNext();) {
            String name = (String) i.next();
            if (!previous.containsKey(name)) {
                continue;
            }
            float prevPc = calc.getPercent((MetricsModel) previous.get(name), "total");
            float pc = calc.getPercent((MetricsModel) latest.get(name), "total");
            if (prevPc >= 0 && pc >= 0 && Math.abs(pc - prevPc) > threshold) {
                movers.add(new CoverageMover(name, prevPc, pc));
            }
        }
        Collections.sort(movers, new Comparator() {
            public int compare(Object o1, Object o2) {
                return Float.compare(((CoverageMover) o1).getPcDiff(), ((CoverageMover) o2).getPcDiff());
            }
        });
        return movers;
    }

    /** @return the qualified name of each class in the model to its metrics */
    private Map classMetrics(ReportModel model) {
        Map classes = new HashMap();
        for (Iterator p = model.getProject().getPackages().iterator(); p.hasNext();) {
            for (Iterator f = ((PackageModel) p.next()).getFiles().iterator(); f.hasNext();) {
                for (Iterator c = ((FileModel) f.next()).getClasses().iterator(); c.hasNext();) {
                    ClassModel cls = (ClassModel) c.next();
                    classes.put(cls.getPkg() + "." + cls.getName(), cls.getMetrics());
                }
            }
        }
        return classes;
    }
}
