/*
 * Filters log messages and forwards them to an SLF4J logger. setLogConditions stores a level
 * threshold and a context bit mask, and log writes a message only when its context shares a bit
 * with the mask and its level is at or above the threshold.
 */
package io.cylano.outbox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class PPLog {
    public final static String LOG_TAG = "CylaNo";

    public final static int LOG_LEVEL_VERBOSE = 1;
    public final static int LOG_LEVEL_DEBUG = 2;
    public final static int LOG_LEVEL_INFO = 3;
    public final static int LOG_LEVEL_WARN = 4;
    public final static int LOG_LEVEL_ERROR = 5;

    public final static int LOG_CONTEXT_ALL = 0x7fffffff;
    public final static int LOG_CONTEXT_UNSPECIFIED = 0x00000001;
    public final static int LOG_CONTEXT_SERVER = 0x00000002;
    public final static int LOG_CONTEXT_CONNECTION = 0x00000004;
    public final static int LOG_CONTEXT_LOCAL = 0x00000008;
    public final static int LOG_CONTEXT_COMMUNICATION = 0x00000010;

    private static Logger logger;
    private static int logLevel, whiteListMask;

    public static void setLogConditions(int level, int mask) {
        if (logger == null) {
            logger = LoggerFactory.getLogger(LOG_TAG);
        }
        logLevel = level;
        whiteListMask = mask;
    }

    public static void log(int level, int context, String msg) {
        // Before setLogConditions the mask is zero, so every message is dropped and the null
        // logger is never used. Example: with threshold INFO and mask SERVER|LOCAL (0x0A),
        // DEBUG/SERVER is dropped by level and WARN/CONNECTION by context.
        if (0 < (whiteListMask & context) && level >= logLevel) {
            switch (level) {
                case LOG_LEVEL_DEBUG:
                    logger.debug(msg);
                    break;
                case LOG_LEVEL_INFO:
                    logger.info(msg);
                    break;
                case LOG_LEVEL_WARN:
                    logger.warn(msg);
                    break;
                case LOG_LEVEL_ERROR:
                    logger.error(msg);
                    break;
                case LOG_LEVEL_VERBOSE: // falls through
                default:
                    logger.trace(msg);
                    break;
            }
        }
    }
}
