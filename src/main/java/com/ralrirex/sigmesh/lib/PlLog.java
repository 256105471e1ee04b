/*
 * Writes log lines through the log4j root logger to a timestamped file under external storage and
 * to logcat. Each level method first checks PlSigMeshService.get_filelog_level(): d writes only
 * when it is 0 or less, w when 1 or less, e when 2 or less. The first call that passes this check
 * configures log4j, and every written message is prefixed with the calling file and method name.
 */
package com.ralrirex.sigmesh.lib;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import de.mindpipe.android.logging.log4j.LogConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PlLog {

    /**
     * Set after configure() has run, so later calls to initConfig skip reconfiguring and keep
     * writing to the same file.
     */
    private static boolean initialized = false;
    private static final Logger logger = Logger.getRootLogger();

    private PlLog() {
    }

    /**
     * The name is built from the current time to the second, so each configuration gets its own
     * file name instead of appending to an earlier one.
     */
    private static String getLogFn()
    {
        // 获取Calendar
        Calendar calendar = Calendar.getInstance();

        Date date = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String str = simpleDateFormat.format(date);

        return "pl_" + str + ".log";
    }

    private static void initConfig() {

        if (!initialized) {
            final LogConfigurator logConfiger = new LogConfigurator();

            // Directory is the external storage root, then "ralrirex", then "log", created with
            // its parents if absent.
            String rlogpath = Environment.getExternalStorageDirectory() + File.separator + "ralrirex"+ File.separator + "log";
            File lpath = new File(rlogpath);
            if (!lpath.exists()) {
                lpath.mkdirs();
            }

            logConfiger.setFileName(rlogpath + File.separator + getLogFn());
            logConfiger.setRootLevel(Level.DEBUG);
            logConfiger.setUseFileAppender(true);
            logConfiger.setFilePattern("[%d] %m%n");
            logConfiger.setImmediateFlush(true);
            logConfiger.setInternalDebugging(false);
            // With a 1 MiB file limit, log4j rolls the file over and keeps up to 20 older copies.
            logConfiger.setMaxBackupSize(20);
            // Set the maximum log file size in bytes
            logConfiger.setMaxFileSize(1048576L); // 1024 x 1024

            // Configure logcat output
            logConfiger.setUseLogCatAppender(true);
            logConfiger.setLogCatPattern("%m%n");

            logConfiger.configure();

            initialized = true;
        }
    }

    public static void d(final String msg) {
        // Example: with a level of 1, d returns here while w and e still write.
        if (PlSigMeshService.get_filelog_level() > 0) return;

        initConfig();
        logger.debug(buildMessage(msg));
    }

    public static void w(final String msg) {

        if (PlSigMeshService.get_filelog_level() > 1) return;

        initConfig();
        logger.warn(buildMessage(msg));
    }

    public static void e(final String msg) {

        if (PlSigMeshService.get_filelog_level() > 2) return;

        initConfig();
        logger.error(buildMessage(msg));
    }

    protected static String buildMessage(final String msg) {

        initConfig();

        // Index 2 skips buildMessage (0) and d, w or e (1) to reach their caller, so buildMessage
        // must be called straight from one of those three methods or the wrong frame is named.
        StackTraceElement caller = new Throwable().fillInStackTrace()
                .getStackTrace()[2];

        // Class part is the source file name up to its first dot, so "Foo.java" gives "Foo";
        // nested classes show the outer file. A name without a dot, or none, is shown as it is.
        String class_name = caller.getFileName();
        int last = class_name == null ? -1 : class_name.indexOf('.');
        if (last >= 0) class_name = class_name.substring(0,last);

        // Example: a call from method bar in Foo.java with message "x" gives "Foo.bar(): x".
        return class_name + "." + caller.getMethodName() + "(): " + msg;
    }


}
