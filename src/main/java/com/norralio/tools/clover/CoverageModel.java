/*
 * Builds an in-memory index of one coverage run, covering each source file, each class and
 * per-package totals, and answers lookups and sorted listings over it. Constructors obtain a
 * CoverageData, either given or loaded from an init string and optionally passed through a
 * CoverageDataFilter, then call load. load picks either the filtered run or the latest run and
 * hands it to indexRun, which fills five maps. Package stats objects are the keys of
 * classesByPackage and filesByPackage, so lookups need the same objects that getPackages returns.
 * Metrics and project totals are summed on demand from those maps, and the SortOrder constants
 * order the arrays from getPackages and getClassesOf.
 */
package com.norralio.tools.clover;

import com.norralio.tools.clover.filter.CoverageDataFilter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Model of information from clover DB.
 */
public class CoverageModel {

    /**
     * Package name given to classes whose package name is empty, so they are grouped and keyed
     * under this name instead of an empty string.
     */
    public static final String DEFAULT_PACKAGE = "default-pkg";

    private static final ConsoleLog log = ConsoleLog.getInstance();

    /**
     * All five maps are replaced by fresh HashMaps on every load, so collections taken from an
     * earlier load keep showing the old data.
     */
    private Map /*<String, CoverageStats>*/ packagesByName;
    private Map /*<CoverageStats, Set<CoverageStats>>*/ classesByPackage;
    /**
     * Each file is listed under the package of its last class only; files with no classes are left
     * out of this map but still appear in filesByName.
     */
    private Map /*<CoverageStats, Collection<SourceCoverage>>*/ filesByPackage;
    private Map /*<String, SourceCoverage>*/ filesByName;
    /**
     * Maps a package-qualified class name such as "a.b.C" to its file name with forward slashes;
     * classes in the empty package are keyed by the bare class name.
     */
    private Map /*<String, String>*/ sourcePathByClass;

    private long timestamp;
    /**
     * Set to the size of packagesByName at the end of each load.
     */
    private int packageCount = 0;
    private final CoverageData coverageData;
    private final ContextFilter filter;


    public static final CoverageStats[] EMPTY_PACKAGES = new CoverageStats[0];
    private static final SourceCoverage[] EMPTY_FILES = new SourceCoverage[0];


    /**
     * Orders by name with null entries first; when the first item has no name, the package names
     * of both items are compared instead.
     */
    public static final SortOrder ALPHA_ORDER = new SortOrder() {

        public int compare(Object o1, Object o2) {
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }

            // fall back to package names when there is no name
            String itemname1 = ((CoverageStats) o1).getName();
            String itemname2 = ((CoverageStats) o2).getName();
            if (itemname1 == null) {
                itemname1 = ((CoverageStats) o1).getPackage();
                itemname2 = ((CoverageStats) o2).getPackage();
            }

            return itemname1.compareTo(itemname2);
        }

        public String getKey() {
            return "alpha";
        }

        public String getLabel() {
            return "alphabetical";
        }
    };

    /**
     * Orders by covered element count, lowest first, and breaks ties with ALPHA_ORDER so that
     * equal counts list by name.
     */
    public static final SortOrder ELEMENTS_ASC_ORDER = new SortOrder() {
        public int compare(Object o1, Object o2) {
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }

            int t1 = ((CoverageStats) o1).getElementsCovered();
            int t2 = ((CoverageStats) o2).getElementsCovered();

            if (t1 == t2) {
                return ALPHA_ORDER.compare(o1, o2);
            }

            return t1 > t2 ? 1 : -1;
        }

        public String getKey() {
            return "elementscoveredasc";
        }

        public String getLabel() {
            return "elements covered, ascending";
        }
    };

    /**
     * Both percentage orders share one comparator whose sign flips the result: 1 for ascending, -1
     * for descending.
     */
    public static final SortOrder PC_ASC_ORDER = new CoverageComparator(1, "pcasc", "Percent total coverage, ascending");
    public static final SortOrder PC_DESC_ORDER = new CoverageComparator(-1, "pcdesc", "Percent total coverage, descending");

    static class CoverageComparator implements SortOrder {
        private int sign;
        private String key;
        private String label;

        public CoverageComparator(int sign, String key, String label) {
            this.sign = sign;
            this.key = key;
            this.label = label;
        }

        public int compare(Object o1, Object o2) {
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }

            float f1 = ((CoverageStats) o1).getPcElementsCovered();
            float f2 = ((CoverageStats) o2).getPcElementsCovered();

            // Equal percentages fall back to ALPHA_ORDER without applying sign, so ties read
            // alphabetically in both directions.
            if (f1 == f2) {
                return ALPHA_ORDER.compare(o1, o2);
            }

            // A percentage of -1 is placed explicitly. With sign 1 it sorts after every other
            // value, and with sign -1 before them; for example, ascending (-1, 40) returns 1, so
            // the -1 item goes last.
            if (f1 == -1) {
                return sign;
            }

            if (f2 == -1) {
                return -sign;
            }

            return f1 > f2 ? sign : -sign;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Loads straight away, so the indexes are ready once the constructor returns; a null filter
     * selects the latest run.
     */
    public CoverageModel(CoverageData coverageData, ContextFilter filter) throws IOException {
        this.coverageData = coverageData;
        this.filter = filter;
        load();
    }

    public CoverageModel(CoverageData coverageData) throws IOException {
        this(coverageData, null);
    }

    /**
     * Indexes a run that was already taken from its data; such a model cannot reload.
     */
    public CoverageModel(CoverageData.RunInfo run) {
        // Both fields stay null here, so reload and isEmpty, which go through coverageData, only
        // work on models built from a CoverageData.
        this.coverageData = null;
        this.filter = null;
        load(run);
    }

    public CoverageModel(String initstring) throws IOException {
        this(initstring, 0L, null, null);
    }

    public CoverageModel(String initstring, long timestamp, ContextFilter filter) throws IOException {
        this(initstring, timestamp, filter, null);
    }

    public CoverageModel(String initstring, long timestamp) throws IOException {
        this(initstring, timestamp, null, null);
    }

    public CoverageModel(String initstring, ProgressListener listener) throws IOException {
        this(initstring, 0L, null, listener);
    }

    public CoverageModel(String initstring, long timestamp, ProgressListener listener) throws IOException {
        this(initstring, timestamp, null, listener);
    }

    /**
     * Loads the database named by the init string at the given timestamp, reporting progress to
     * the listener, then indexes it through the main constructor.
     */
    public CoverageModel(String initstring, long timestamp, ContextFilter filter, ProgressListener listener) throws IOException {
        this(CoverageDbLoader.loadCoverageAtWithProgress(initstring, timestamp, listener), filter);
    }

    public CoverageModel(CoverageDataFilter loader,
                       String initstring, long timestamp, ContextFilter filter, ProgressListener listener) throws IOException {

        // The loaded data passes through the supplied CoverageDataFilter before indexing, so only
        // what the filter returns reaches the model.
        this(loader.filter(CoverageDbLoader.loadCoverageAtWithProgress(initstring, timestamp, listener)), filter);
    }

    public static boolean fileExists(String initstring) {
        return new File(initstring).exists();
    }

    public boolean isEmpty() {
        return coverageData.isEmpty();
    }

    /**
     * Closes the current data before reading it again; the filter chosen at construction applies
     * again.
     */
    public void reload() throws IOException {
        coverageData.close();
        load();
    }

    public int getPackageCount() {
        return packageCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Collection getFileNames() {
        return Collections.unmodifiableSet(filesByName.keySet());
    }

    public CoverageStats[] getPackages() {
        return (CoverageStats[]) packagesByName.values().toArray(EMPTY_PACKAGES);
    }

    /**
     * Sorts a fresh array built by getPackages, so the chosen order never touches the model's own
     * maps.
     */
    public CoverageStats[] getPackages(final Comparator comparator) {
        CoverageStats[] pkgs = getPackages();
        Arrays.sort(pkgs, comparator);

        return pkgs;
    }

    public Metrics getProjectMetrics() {
        CoverageStats[] pkgs = getPackages();
        Metrics metrics = new Metrics("project");

        // Each package's metrics go through Metrics.plus(Metrics), which counts one package per
        // call, so numPackages ends equal to the number of packages.
        for (int i = 0; i < pkgs.length; i++) {
            metrics.plus(getPackageMetrics(pkgs[i]));
        }

        return metrics;
    }

    public Metrics getPackageMetrics(final CoverageStats pkg) {
        // The key must be one of the CoverageStats objects held in this model; a miss raises
        // IllegalArgumentException instead of returning empty metrics.
        Collection srcColl = (Collection) filesByPackage.get(pkg);
        if (srcColl == null) {
            throw new IllegalArgumentException("invalid package name: " + pkg.getName());
        }

        Metrics metrics = new Metrics("package");
        Iterator iter = srcColl.iterator();
        while (iter.hasNext()) {
            metrics.plus((SourceCoverage)iter.next());
        }

        return metrics;
    }

    public Metrics getFileMetrics(SourceCoverage src) {
        return new Metrics(src);
    }

    public CoverageStats getProjectPackage() {
        CoverageStats[] pkgs = getPackages();
        // Sums every package into a new stats object named "Project"; it is rebuilt on each call.
        CoverageStats project = new CoverageStats("Project");

        for (int i = 0; i < pkgs.length; i++) {
            project.plus(pkgs[i]);
        }

        return project;
    }

    public SourceCoverage[] getFilesOf(final CoverageStats pkg) {
        Collection srcColl = (Collection) filesByPackage.get(pkg);
        if (srcColl == null) {
            throw new IllegalArgumentException("invalid package name: " + pkg.getName());
        }

        return (SourceCoverage[]) srcColl.toArray(EMPTY_FILES);
    }

    public SourceCoverage getFileByName(String name) {
        return (SourceCoverage) filesByName.get(name);
    }

    /**
     * Same key rule as getFilesOf: only package objects from this model's indexes are accepted.
     */
    public CoverageStats[] getClassesOf(final CoverageStats pkg) {
        Collection clsColl = (Collection) classesByPackage.get(pkg);
        if (clsColl == null) {
            throw new IllegalArgumentException("invalid package name: " + pkg.getName());
        }

        return (CoverageStats[]) clsColl.toArray(EMPTY_PACKAGES);
    }

    public String getSourcePath(String name) {
        return (String) sourcePathByClass.get(name);
    }

    public CoverageStats[] getClassesOf(final CoverageStats pkg, final Comparator comparator) {
        CoverageStats[] clses = getClassesOf(pkg);
        Arrays.sort(clses, comparator);

        return clses;
    }

    /**
     * Loads the latest (or filtered) run and rebuilds the indexes from it.
     */
    private void load() {
        CoverageData.RunInfo cinfo = null;
        // A filter set at construction takes priority over the latest run.
        if (filter != null) {
            cinfo = coverageData.getRunFiltered(filter);
        } else {
            cinfo = coverageData.getLatestRun();
        }
        load(cinfo);
    }

    private void load(CoverageData.RunInfo cinfo) {
        // The run's timestamp is recorded alongside the rebuilt maps, so getTimestamp reports the
        // run the indexes came from.
        timestamp = cinfo.getTimestamp();

        packagesByName = new HashMap();
        classesByPackage = new HashMap();
        filesByPackage = new HashMap();
        filesByName = new HashMap();
        sourcePathByClass = new HashMap();

        indexRun(cinfo);
        packageCount = packagesByName.size();
    }

    private void indexRun(CoverageData.RunInfo cinfo) {
        final int num_src_files = cinfo.getFileCount();

        log.debug("Num src files = " + num_src_files);
        for (int i = 0; i < num_src_files; i++) {
            CoverageData.FileInfo finfo = cinfo.getFileInfo(i);
            log.debug("Processing file " + i + ":" + finfo);
            SourceCoverage src = new SourceCoverage(finfo);
            // Registered by name before its classes are read, so a file without classes can still
            // be found by getFileByName.
            filesByName.put(src.getFilename(), src);

            CoverageStats lastPck = null;

            int num_clses = finfo.getClassCount();
            for (int j = 0; j < num_clses; j++) {
                CoverageData.ClassInfo cls = finfo.getClassInfo(j);
                CoverageStats cInfo = new CoverageStats(finfo.getName(), cls);

                String pck_name = cls.getPackageName();
                // For package "a.b" and class "C" this gives "a.b.C"; for the empty package it is
                // just "C", because the empty name is replaced by DEFAULT_PACKAGE only afterwards.
                final String qual_cls_name = pck_name.length() > 0
                        ? pck_name + "." + cls.getFullName()
                        : cls.getFullName();
                sourcePathByClass.put(qual_cls_name, FileUtil.toForwardSlashes(src.getFilename()));

                if (pck_name.length() == 0) {
                    pck_name = DEFAULT_PACKAGE;
                    cInfo.setPackage(pck_name);
                }

                src.addClassCoverage(cInfo);

                // The first class seen in a package creates the package stats from itself, and
                // later classes are added with plus, so the package accumulates every class in the
                // run.
                lastPck = (CoverageStats) packagesByName.get(pck_name);
                if (lastPck == null) {
                    lastPck = new CoverageStats(pck_name, cInfo);
                    packagesByName.put(pck_name, lastPck);
                } else {
                    lastPck.plus(cInfo);
                }

                // The class set is keyed by the package stats object and is created on first use.
                Set clsSet = (Set) classesByPackage.get(lastPck);
                if (clsSet == null) {
                    clsSet = new HashSet();
                    classesByPackage.put(lastPck, clsSet);
                }
                clsSet.add(cInfo);
            }

            // lastPck holds the package of the file's final class, so a file whose classes span
            // packages is listed under that last package only; a file with zero classes leaves it
            // null and is only logged.
            if (lastPck != null) {
                Set files = (Set) filesByPackage.get(lastPck);
                if (files == null) {
                    files = new HashSet();
                    filesByPackage.put(lastPck, files);
                }
                files.add(src);
            } else {
                log.warn("ignoring empty source file: " + finfo.getName());
            }
        }
    }
}
