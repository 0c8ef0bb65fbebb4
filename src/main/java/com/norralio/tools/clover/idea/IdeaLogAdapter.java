package com.norralio.tools.clover.idea;

import com.norralio.tools.clover.ConsoleLog;
import com.intellij.openapi.diagnostic.Logger;

public class IdeaLogAdapter extends ConsoleLog {

    private Logger logger;

    public IdeaLogAdapter(Logger logger) {
        this.logger = logger;
    }

    /**
     * Level 0 logs at info with the throwable attached, and 2 logs the throwable as a separate
     * info entry. Levels 3 and 4 go to debug. Any other level, 1 included, is logged at debug with
     * a prefix, and its throwable is dropped.
     */
    public void log(int level, String message, Throwable e) {
        switch (level) {
            case 0:
                if (e != null) {
                	logger.info(message, e);
                } else {
                	logger.info(message);
                }
                break;

            case 2:
                logger.info(message);
                if (e != null) {
                	logger.info(e);
                }
                break;

            case 3:
            case 4:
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
