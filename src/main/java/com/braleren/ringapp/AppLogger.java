/*
 * Hands out one shared java.util.logging logger that writes only to a size-capped text file in the
 * given directory. The file handler is set up on the first call and reused after that.
 */
package com.braleren.ringapp;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class AppLogger {
    private static Logger logger;

    /**
     * The directory matters only on the first call, and later calls get the same logger whatever
     * they pass. If the file cannot be opened, the logger is still returned but has no handler.
     */
    public static Logger getLogger(String workingDirectory) {
        if (logger == null) {
            logger = Logger.getLogger("app_logger");
            try {
                // Turning off parent handlers keeps records out of the console, so they go only to
                // the file handler added below.
                logger.setUseParentHandlers(false);

                final FileHandler handler;
                // A single file of at most 1024 * 1024 bytes, appended to rather than truncated
                // when it is reopened.
                handler = new FileHandler(workingDirectory + "/log.txt", 1024 * 1024, 1, true);

                handler.setFormatter(new LogFormatter());
                logger.addHandler(handler);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return logger;
    }

    private static class LogFormatter extends Formatter {
        @Override
        public String format(LogRecord record) {
            // Each record is one line: the level name, the date as year-month-day, the time as
            // hours:minutes:seconds, a dash, then the message with its parameters filled in.
            return record.getLevel().getName() + " " +
                    String.format(Locale.getDefault(), "%1$tF %1$tT", record.getMillis()) + " - " +
                    formatMessage(record) + "\n";
        }
    }
}
