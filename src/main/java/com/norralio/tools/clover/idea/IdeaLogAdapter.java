package com.norralio.tools.clover.idea;

import com.norralio.tools.clover.ConsoleLog;
import com.intellij.openapi.diagnostic.Logger;

public class IdeaLogAdapter extends ConsoleLog {

    private Logger logger;

    public IdeaLogAdapter(Logger logger) {
        this.logger = logger;
    }

    /**
     * Errors log at info with the throwable attached, and info logs the throwable as a separate
     * info entry. Verbose and debug go to debug. Any other level, warn included, is logged at debug
     * with a prefix, and its throwable is dropped.
     */
    public void log(int level, String message, Throwable e) {
        switch (level) {
            case errorLevel:
                if (e != null) {
                	logger.info(message, e);
                } else {
                	logger.info(message);
                }
                break;

            case infoLevel:
                logger.info(message);
                if (e != null) {
                	logger.info(e);
                }
                break;

            case verboseLevel:
            case debugLevel:
                logger.debug(message);
                if (e != null) {
                    logger.debug(e);
                }
                break;

            default:
                logger.debug("<unknown log level> " + message);
                break;
        }
    }
}
