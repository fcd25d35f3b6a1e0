/*
 * Static logging facade for the module: each method forwards tag and message, and a throwable
 * where given, to one shared JMRTCLogger. The Detail variants map to BaseLogger's dd, ii and ww
 * methods, and the plain variants to d, i, w and v.
 */
package cn.jiguang.jmrtc.log;

import cn.jiguang.api.BaseLogger;

public class Logger {
    private static BaseLogger logger = new JMRTCLogger();


    public static void verbose(String tag, String msg) {
        logger.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        logger.d(tag, msg);

    }

    public static void debugDetail(String tag, String msg) {
        logger.dd(tag, msg);
    }

    public static void info(String tag, String msg) {
        logger.i(tag, msg);
    }

    public static void infoDetail(String tag, String msg) {
        logger.ii(tag, msg);
    }

    public static void warn(String tag, String msg) {
        logger.w(tag, msg);
    }

    public static void warnDetail(String tag, String msg) {
        logger.ww(tag, msg);
    }


    /**
     * Without a throwable, error is forwarded to ee; with one, it goes to e.
     */
    public static void error(String tag, String msg) {
        logger.ee(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable e) {
        logger.d(tag, msg, e);
    }

    public static void error(String tag, String msg, Throwable e) {
        logger.e(tag, msg, e);
    }
}
