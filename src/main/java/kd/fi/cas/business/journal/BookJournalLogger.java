/*
 * Sends booking-journal messages to one static logger shared by all callers, always at info level.
 */
package kd.fi.cas.business.journal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 登账日志
 */
public class BookJournalLogger {

    private static final Log LOGGER = LogFactory.getLog(BookJournalLogger.class);

    public static void log(String message) {
        LOGGER.info(message);
    }
}
