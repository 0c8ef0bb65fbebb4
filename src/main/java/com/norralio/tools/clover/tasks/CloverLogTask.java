package com.norralio.tools.clover.tasks;

import com.norralio.tools.clover.ContextFilter;
import com.norralio.tools.clover.CoverageData;
import com.norralio.tools.clover.CoverageDbLoader;
import com.norralio.tools.clover.cfg.Interval;
import com.norralio.tools.clover.reporters.console.ConsoleReporter;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.LogOutputStream;
import org.apache.tools.ant.types.EnumeratedAttribute;

/**
 * An Ant task which summarizes the results of a clover run on the console.
 */
public class CloverLogTask extends Task {
    /**
     * Defaults to Interval.DEFAULT_SPAN when no span attribute is given; its millisecond value is
     * what the database loader receives.
     */
    private Interval span = Interval.DEFAULT_SPAN;
    
    private String filter;
    
    private List packages = new ArrayList();
    
    private Level level;
    
    
    public void setSpan(Interval span) {
        this.span = span;
    }
    
    /** A filter specification. */
    public void setFilter(String filterString) {
        this.filter = filterString;
    }
    
    /** This sub task is used to limit the packages that get summarized. */
    public void addPackage(Package p) {
        packages.add(p);
    }
    
    /** The level of the summarization.  May be one of: summary (the default),
     * class, method, or statement. */
    public void setLevel(Level type) {
        this.level = type;
    }
    
    public void execute() {
        
        
        String initstring = getProject().getProperty("clover.initstring");
        
        // a call to the clover-setup task is required for 
        // execution of this task.
        if (initstring == null) {
            throw new BuildException("You must set the clover" +
            " initString, either directly, or with the <clover-setup> task");
        }
        
        
        // retrieve the coverage data for the given span
        CoverageData coverage;
        try {
            coverage = CoverageDbLoader.loadCoverageAt(initstring, span.getValueInMillis());
        } catch (IOException ie) {
            throw new BuildException("Unable to read Clover coverage database",
                ie);
        }
        final CoverageData.RunInfo runInfo;
        
        // perform block filtering if one has been requested
        if (filter != null) {
            ContextFilter contexts = new ContextFilter(filter);
            // The newest run is summarized, without the blocks the filter names.
            runInfo = coverage.getRunFiltered(contexts);
        }
        else {
            runInfo = coverage.getLatestRun();
        }
        
        final ConsoleReporter.Config config = new ConsoleReporter.Config();
        config.setInitString(initstring);
        // With no level attribute the report falls back to "summary", the first of the Level
        // values.
        if (level != null) {
            config.setLevel(level.getValue());
        } else {
            config.setLevel("summary");
        }
        
        // Validation runs before any package restriction is added, so it checks only the init
        // string and level.
        if (!config.isValid()) {
            throw new BuildException("configuration is not valid");
        }
        
        
        // The reporter gets a package set only when at least one package element was given.
        // Duplicate names collapse into one entry, and a package with no name adds null.
        if (packages.size() != 0) {
            Set pkgs = new HashSet();
            Iterator it = packages.iterator();
            while (it.hasNext()) {
                Package pkg = (Package)it.next();
                pkgs.add(Package.nameOf(pkg));
            }
            config.setPackages(pkgs);
        }
        
        // Report text goes through the Ant logger at MSG_INFO, so it shows or hides with the
        // build's log level instead of going straight to stdout.
        PrintStream out = new PrintStream(new LogOutputStream(this, Project.MSG_INFO));
        new ConsoleReporter(config).generate(out, runInfo);
    }
    
    /** A <code>package</code> subtask. */
    public static class Package {
        private String name;
        
        /** The package name. */
        public void setName(String name) {
            this.name = name;
        }
        
        /**
         * A static accessor so the enclosing task can read the name. It is null if setName was
         * never called.
         */
        static String nameOf(Package pkg) {
            return pkg.name;
        }
    }
    
    /**
     * Levels of text summarization.
     */
    public static class Level extends EnumeratedAttribute {
        private static final String[] VALUES = new String[] {
            "summary", "class", "method", "statement"
        };
        
        /**
         * Gets the list of levels. 
         * @return The list of levels.
         */
        public String[] getValues() {
            return VALUES;
        }
    }
    
}
