package com.pribedex.fnc;

/**
 * Stand-in for the database's session information and trace (its Java function API can't be had
 * here). One session of one user on this host; the runner starts a new request per operator call.
 */
public class DbsInfo {
    private static int requestNo = 0;

    public static void traceWrite(String message) {
        System.err.println(message);
    }

    /** Called by the runner each time the database would start a new request. */
    public static synchronized void newRequest() {
        requestNo++;
    }

    public static String getUserId() {
        return System.getProperty("user.name");
    }

    public static int getSessionNo() {
        return 1;
    }

    public static synchronized int getRequestNo() {
        return requestNo;
    }

    public static String getHost() {
        return "localhost";
    }

    public static int getStatementNo() {
        return 1;
    }
}
