/*
 * A process-wide switch routes trace and debug messages both to DbsInfo.traceWrite and to a Log4j
 * logger at error level, and drops them while inactive. The flag is one static value shared by all
 * callers. IvsmUtils.checkDebugArgs resets it each time it runs.
 */
package com.pribedex.ivsm.api.util;

import com.pribedex.fnc.DbsInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbsTraceLogger {
    private static boolean active = false;
    private static final Logger logger = LogManager.getLogger();

    public static void setActive(boolean active){
        DbsTraceLogger.active = active;
    }

    public static void trace(String message) {
        if (active) {
            DbsInfo.traceWrite(message);
            logger.error(message);
        }
    }

    public static void debug(String message) {
        if(active) {
            DbsInfo.traceWrite("DEBUG: "+message);
            logger.error("DEBUG :" + message);
        }
    }

    public static void debugThrowable(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement ste : e.getStackTrace()) {
            sb.append(ste.toString()).append('\t');
        }
        // String.valueOf turns a null message into "null". Newlines become tabs so the message and
        // the tab-joined stack frames stay on one line.
        debug(String.valueOf(e.getMessage()).replace('\n','\t') + " @ " + sb.toString());
    }
}
