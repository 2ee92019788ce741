/*
 * A Timber tree that echoes log calls to Logcat and, when the configuration enables it, appends
 * messages above the configured level to one text file per day in the app's cache directory.
 * ConfigurationHelper is read on each call, so changes to the enabled flag or the level apply
 * without replanting the tree. checkForObsoleteLogFiles is a separate static step that deletes day
 * files outside the retention window. getLogDirectory serves both paths.
 */
package com.veldevan.aftermarket.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

import timber.log.Timber;

public class FileLoggingTree extends Timber.DebugTree {
    public static final String LOG_DIRECTORY = "/ScopeTechnologyLogs";
    private static final String TAG = FileLoggingTree.class.getSimpleName();
    private Context context;
    /**
     * Text written once at the start of each newly created day file; null means no header.
     */
    private String logHeader;

    /**
     * A tree which writes log messages to daily files in the cache directory.
     */
    public FileLoggingTree(Context context, String logHeader) {
        this.context = context;
        this.logHeader = logHeader;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        printInConsole(priority, tag, message, t);

        if (ConfigurationHelper.getInstance(context).isLoggingEnabled()) {
            try {
                // Messages at or below the configured log level are not written to file.
                if (priority <= ConfigurationHelper.getInstance(context).getLogLevel()) {
                    return;
                }

                // Ensures the log directory exists; its return value is not used because the file
                // path is built again below.
                getLogDirectory(context);
                SimpleDateFormat formatter = new SimpleDateFormat("MM dd HH:mm:ss:SSS", Locale.getDefault());
                String dateMessage = formatter.format(new Date());

                // The name follows the current day, so the first message after midnight starts a
                // new file.
                File logFile = new File(context.getCacheDir(), LOG_DIRECTORY + File.separator + getLogFileNameForDate(new Date()));
                FileUtils.createParentDirectories(logFile);
                OutputStream os;
                String log = dateMessage + ' ' + tag + ": " + message + '\n';

                // createNewFile returns true only for the call that created the file, so the
                // header is written once per file and not on later messages.
                if (logFile.createNewFile() && logFile.exists() && logHeader != null) {
                    os = new FileOutputStream(logFile, true);
                    os.write(logHeader.getBytes());
                    os.close();
                }

                // Each message opens the file in append mode and closes it at once, so nothing
                // stays open between calls.
                if (logFile.exists()) {
                    os = new FileOutputStream(logFile, true);
                    os.write(log.getBytes());
                    os.close();
                }
            } catch (Exception e) {
                // Log is used instead of Timber because a Timber call here would come back into
                // this same tree.
                Log.e(TAG, "Error while logging into file : " + e);
            }
        }
    }

    // Mirror every message to the console at its own priority.
    private void printInConsole(int priority, String tag, String message, Throwable t) {
        switch (priority) {
            case Log.VERBOSE:
                Log.v(tag, message, t);
                break;
            case Log.DEBUG:
                Log.d(tag, message, t);
                break;
            case Log.INFO:
                Log.i(tag, message, t);
                break;
            case Log.WARN:
                Log.w(tag, message, t);
                break;
            case Log.ERROR:
                Log.e(tag, message, t);
                break;
        }
    }

    /**
     * The name is day, month and four-digit year joined by hyphens, plus .txt; the cleanup below
     * rebuilds names with this same format to match files.
     */
    private static String getLogFileNameForDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        return formatter.format(date) + ".txt";
    }

    public static File getLogDirectory(Context context) {
        File sdCardLogDir = new File(context.getCacheDir(), LOG_DIRECTORY);

        if (!sdCardLogDir.exists()) {
            // mkdir creates a single level, which is enough because the cache directory already
            // exists; null tells callers the directory could not be made.
            if (!sdCardLogDir.mkdir()) {
                return null;
            }
        }

        return sdCardLogDir;
    }

    /**
     * Check if any obsolete files older than days specified in configuration, and
     * remove them.
     */
    public static void checkForObsoleteLogFiles(Context context) {
        int logNumberOfDays = ConfigurationHelper.getInstance(context).getNumberOfDaysToLog();
        File logDir = getLogDirectory(context);
        if (logDir == null) {
            return;
        }

        List<File> logFiles = FileUtils.getFilesInDir(logDir);
        boolean isLogFileValid;

        // A retention of zero or fewer days turns cleanup off and keeps every file.
        if (logNumberOfDays > 0) {
            for (File file : logFiles) {
                isLogFileValid = false;
                // i runs from 0 to N-1, so with 3 days, files named for today, yesterday and the
                // day before are kept, and any other .txt file found is deleted.
                for (int i = 0; i < logNumberOfDays; i++) {
                    String fileName = getLogFileNameForDate(DateTime.now().minusDays(i).toDate());

                    if (file.getName().equalsIgnoreCase(fileName)) {
                        // Log file up to date.
                        isLogFileValid = true;
                        break;
                    }
                }

                // Log file obsolete.
                if (!isLogFileValid && file.delete()) {
                    Log.i(TAG, "Obsolete log file deleted");
                }
            }
        }
    }
}
