/*
 * Converts coverage data into a report model tree of project, packages, files, classes and
 * per-line entries. getFromCloverDbModel stamps the version and build time, fills project metrics,
 * then for each package calls addFilesToPackage, which calls addClassesAndLines for each source
 * file. Each level fills a list in the order its source returns items and sets it on the parent
 * only after its loop ends. The XML path hands the whole job to the XML reader instead.
 */
package com.norralio.tools.clover.model;

import com.norralio.tools.clover.CoverageModel;
import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.ConsoleLog;
import com.norralio.tools.clover.SourceCoverage;
import com.norralio.tools.clover.VersionInfo;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class ReportModelBuilder {

    private static final ConsoleLog LOG = ConsoleLog.getInstance();

    /**
     * Private constructor: only the static factory methods are meant to be used.
     */
    private ReportModelBuilder() {
    }

    /**
     * Synchronized on the class, so concurrent XML loads run one at a time; it takes no lock
     * shared with getFromCloverDbModel, which is unsynchronized.
     */
    public synchronized static ReportModel getFromXMLFile(File xmlFile) throws Exception {
        return XmlReportReader.getFromXmlFile(xmlFile);
    }

    public static ReportModel getFromCloverDbModel(String projectName, CoverageModel cloverData) {
        ReportModel rm = new ReportModel();
        rm.setVersion(VersionInfo.VERSION);
        // Records when the report was built, in milliseconds since the epoch, apart from the
        // coverage timestamp set on the project below.
        rm.setGenerated(System.currentTimeMillis());

        ProjectModel project = new ProjectModel();
        rm.setProject(project);
        project.setName(projectName);
        project.setTimestamp(cloverData.getTimestamp());
        // Project metrics come from the project package's element totals, total elements first and
        // covered elements second.
        project.setMetrics(new MetricsModel(cloverData.getProjectPackage().getTotalElements(), cloverData.getProjectPackage().getElementsCovered()));


        CoverageStats[] packageMetrics = cloverData.getPackages();
        List packages = new LinkedList();
        for (int i = 0; i < packageMetrics.length; i++) {
            LOG.debug("adding package " + packageMetrics[i].getPackage());
            PackageModel pack = new PackageModel();
            pack.setName(packageMetrics[i].getPackage());
            // Package metrics combine the package stats with the extra metrics the coverage model
            // returns for that same package.
            pack.setMetrics(new MetricsModel(packageMetrics[i],
                    cloverData.getPackageMetrics(packageMetrics[i])));
            addFilesToPackage(pack, cloverData, packageMetrics[i]);
            packages.add(pack);
        }
        project.setPackages(packages);
        return rm;
    }

    private static void addFilesToPackage(PackageModel pack,
                                          CoverageModel cloverData,
                                          CoverageStats packageMetrics) {

        SourceCoverage[] sourceFiles = cloverData.getFilesOf(packageMetrics);
        List files = new LinkedList();
        for (int i = 0; i < sourceFiles.length; i++) {
            FileModel file = new FileModel();
            file.setName(sourceFiles[i].getFilename());
            file.setMetrics(new MetricsModel(sourceFiles[i].getFileCoverage(),
                    cloverData.getFileMetrics(sourceFiles[i])));
            // Classes and lines are attached before the file is added to the package's list.
            addClassesAndLines(file, cloverData, sourceFiles[i]);
            files.add(file);
        }
        pack.setFiles(files);
    }

    private static void addClassesAndLines(FileModel file, CoverageModel cloverData,
                                           SourceCoverage source) {

        CoverageStats[] classStats = source.getClasses();
        List classes = new LinkedList();
        for (int i = 0; i < classStats.length; i++) {
            ClassModel classn = new ClassModel();
            classn.setName(classStats[i].getName());
            classn.setPkg(classStats[i].getPackage());
            // Class metrics are built from the class stats alone, with no second metrics argument
            // as packages and files get.
            classn.setMetrics(new MetricsModel(classStats[i]));
            classes.add(classn);
        }
        file.setClasses(classes);

        List lines = new LinkedList();
        int lineCount = source.getLineCount();
        // Walks each line index from zero up to getLineCount minus one, and the index itself is
        // stored as the line number.
        for (int i = 0; i < lineCount; i++) {
            // One line can yield up to three entries, added in the order method, statement,
            // condition; a null info adds nothing for that kind.
            SourceCoverage.MethodInfo info = source.getMethodInfo(i);
            if (info != null) {
                LineModel line = new LineModel();
                line.setNum(i);
                line.setCol(info.getAuxValue());
                line.setType("method");
                line.setCount(info.getHits());
                lines.add(line);
            }

            SourceCoverage.StmtInfo sinfo = source.getStmtInfo(i);
            if (sinfo != null) {
                LineModel line = new LineModel();
                line.setNum(i);
                line.setCol(sinfo.getAuxValue());
                line.setType("stmt");
                line.setCount(sinfo.getHits());
                lines.add(line);
            }

            SourceCoverage.CondInfo ci = source.getCondInfo(i);
            if (ci != null) {
                LineModel line = new LineModel();
                line.setNum(i);
                line.setCol(ci.getAuxValue());
                line.setType("cond");
                // Conditions carry separate true and false counts in place of the single hit count
                // used for methods and statements.
                line.setTrueCount(ci.getTrueCount());
                line.setFalseCount(ci.getFalseCount());
                lines.add(line);
            }


        }
        file.setLines(lines);
    }

}
