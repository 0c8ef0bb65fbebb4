package com.norralio.tools.clover.tasks;

import com.norralio.tools.clover.AntLog;
import com.norralio.tools.clover.ConsoleLog;
import com.norralio.tools.clover.CoverageData;
import com.norralio.tools.clover.CoverageDbLoader;
import com.norralio.tools.clover.CoverageInit;
import com.norralio.tools.clover.cfg.Interval;
import com.norralio.tools.clover.reporters.jfc.Viewer;

import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * An Ant task which displays the results of a clover run in a GUI window.
 */
public class CloverViewTask extends Task {
    /**
     * Defaults to Interval.DEFAULT_SPAN; its millisecond value is passed to the database loader.
     */
    private Interval span = Interval.DEFAULT_SPAN;
    
    public void setSpan(Interval span) {
        this.span = span;
    }
    
    public void execute() {
        String initstring = getProject().getProperty("clover.initstring");
        
        // a call to the clover-setup task is required for 
        // execution of this task.
        if (initstring  == null) {
            throw new BuildException("You must set the clover initString, " +
                    "either directly, or with the <clover-setup> task");
        }
        
        
        // retrieve the coverage data for the given span
        CoverageData coverage;
        try {
            // The database is loaded before logging is configured, so a read failure ends the task
            // before the Ant logging context is set.
            coverage = CoverageDbLoader.loadCoverageAt(initstring,
                    span.getValueInMillis());
        } catch (IOException ie) {
            throw new BuildException("Unable to read Clover coverage database",
                ie);
        }
        
        // set up the logging at execution time
        ConsoleLog.setInstance(new AntLog(getProject(), this));
        CoverageInit.init(ConsoleLog.getInstance());

        // The task thread waits on the viewer's monitor, so execute returns only once the viewer
        // notifies on itself. An interrupt also ends the wait and lets the task return.
        final Viewer viewer;
        try {
            viewer = new Viewer(coverage, false);
        } catch (IOException ie) {
            throw new BuildException("Unable to read Clover coverage database", ie);
        }
        
        // block until the viewer notifies
        synchronized (viewer) {
            try {
                viewer.wait();
            }
            catch (InterruptedException ex) {
                // ignored
            }
        }
    }
}
