package com.norralio.tools.clover.reporters.html;

import com.norralio.tools.clover.ConsoleLog;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;

/**
 * Dumping ground for any Velocity-related logging tweakings.
 */
public class VelocityLogAdapter
    implements LogSystem
{
    /**
     * Receives every Velocity message; the logger must be non-null.
     */
    private ConsoleLog mLogger;

    public VelocityLogAdapter(ConsoleLog aLogger)
    {
        mLogger = aLogger;
    }

    /**
     * Velocity needs nothing from the runtime here, so setup does nothing.
     */
    public void init(RuntimeServices rsvc) {}

    // Maps Velocity log levels to ConsoleLog levels
    private static int[] VELOCITY_LOG_MAP = new int[4];
    static {
        VELOCITY_LOG_MAP[LogSystem.DEBUG_ID] = ConsoleLog.debugLevel;
        VELOCITY_LOG_MAP[LogSystem.INFO_ID]  = ConsoleLog.verboseLevel;
        VELOCITY_LOG_MAP[LogSystem.WARN_ID]  = ConsoleLog.warnLevel;
        VELOCITY_LOG_MAP[LogSystem.ERROR_ID] = ConsoleLog.errorLevel;
    }

    public void logVelocityMessage(int level, String message)
    {
        // Velocity's trace level (-1) goes to the debug level, like DEBUG_ID.
        mLogger.log(level < 0 ? ConsoleLog.debugLevel : VELOCITY_LOG_MAP[level], "Velocity."+message, null);
    }

}
