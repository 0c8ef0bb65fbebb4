package com.norralio.tools.clover.reporters.console;

import com.norralio.tools.clover.CoverageData;
import com.norralio.tools.clover.CoverageModel;
import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.SourceCoverage;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Writes a plain text summary of a coverage run, as the clover-log task prints it.
 */
public class ConsoleReporter {

    private static final List LEVELS = Arrays.asList(new String[] {
        "summary", "class", "method", "statement"
    });

    private static final String LINE_END = System.getProperty("line.separator");

    private final Config config;

    public ConsoleReporter(Config config) {
        this.config = config;
    }

    /**
     * Prints the figures of the given run at the configured level: "summary" gives the totals
     * only, "class" adds each class, "method" adds the methods never entered and "statement" also
     * the statements never executed.
     */
    public void generate(PrintStream out, CoverageData.RunInfo runInfo) {
        CoverageModel model = new CoverageModel(runInfo);
        int level = LEVELS.indexOf(config.getLevel());
        Set packages = config.getPackages();
        CoverageStats total = new CoverageStats("Project");

        out.println("Clover coverage of " + config.getInitString()
                    + ", recorded " + new Date(model.getTimestamp()));
        CoverageStats[] pkgs = model.getPackages(CoverageModel.ALPHA_ORDER);
        for (int i = 0; i < pkgs.length; i++) {
            // packages are keyed by name, so a package entry's name is its package name
            if (packages != null && !packages.contains(pkgs[i].getPackage())) {
                continue;
            }
            total.plus(pkgs[i]);
            if (level < 1) {
                continue;
            }
            out.println("Package " + pkgs[i].getPackage() + ": " + percent(pkgs[i].getPcElementsCovered()));
            SourceCoverage[] files = model.getFilesOf(pkgs[i]);
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((SourceCoverage) o1).getFilename().compareTo(((SourceCoverage) o2).getFilename());
                }
            });
            for (int j = 0; j < files.length; j++) {
                CoverageStats[] classes = files[j].getClasses();
                for (int k = 0; k < classes.length; k++) {
                    out.println("  Class " + classes[k].getName() + ": " + percent(classes[k].getPcElementsCovered()));
                }
                if (level >= 2) {
                    printUncovered(out, files[j], level >= 3);
                }
            }
        }

        out.println("Totals:");
        out.println("  Statements: " + total.getStmtsCovered() + " of " + total.getTotalStmts() + " covered");
        out.println("  Methods: " + total.getMethodsCovered() + " of " + total.getTotalMethods() + " covered");
        out.println("  Conditionals: " + total.getCondsCovered() + " of " + total.getTotalConds() + " covered");
        out.println("  Total: " + percent(total.getPcElementsCovered()));
        out.flush();
    }

    /**
     * Lists, line by line, the methods of a file never entered, and with statements also its
     * statements never executed, in the words of the model.
     */
    private void printUncovered(PrintStream out, SourceCoverage file, boolean statements) {
        StringBuffer lines = new StringBuffer();
        for (int line = 0; line < file.getLineCount(); line++) {
            SourceCoverage.MethodInfo method = file.getMethodInfo(line);
            if (method != null && method.getHits() == 0) {
                lines.append("    ").append(method.describe()).append(LINE_END);
            }
            SourceCoverage.StmtInfo stmt = file.getStmtInfo(line);
            if (statements && stmt != null && stmt.getHits() == 0) {
                lines.append("    ").append(stmt.describe()).append(LINE_END);
            }
        }
        if (lines.length() > 0) {
            out.println("  " + file.getFilename() + ":");
            out.print(lines);
        }
    }

    /**
     * Formats a coverage fraction as a percentage with one decimal; an empty entry (-1) gives "-".
     */
    private static String percent(float pc) {
        return pc < 0 ? "-" : (Math.round(pc * 1000) / 10f) + "%";
    }

    /**
     * What the report covers and how deep it goes.
     */
    public static class Config {
        private String initString;
        private String level;
        private Set packages;

        public void setInitString(String initString) {
            this.initString = initString;
        }

        public String getInitString() {
            return initString;
        }

        /** One of summary, class, method or statement. */
        public void setLevel(String level) {
            this.level = level;
        }

        public String getLevel() {
            return level;
        }

        /** The names of the packages to report; null reports all of them. */
        public void setPackages(Set packages) {
            this.packages = packages;
        }

        public Set getPackages() {
            return packages;
        }

        public boolean isValid() {
            return initString != null && LEVELS.contains(level);
        }
    }
}
