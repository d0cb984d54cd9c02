/*
 * Every logging method, whatever its name, ends in print. print drops low levels when logging is
 * disabled, joins the message with any stack trace, prints it to logcat and then passes it to
 * writeFile. The file state (fileOpened, logDir, writer) is shared under the class lock. open and
 * init may be called in either order, and the writer is created only once both have run.
 */
package cube.core;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK logger. Lines go to android.util.Log and, while file logging is open and a log directory is
 * set, are appended to a daily file in that directory.
 * <p>
 * setEnabled(false) silences verbose, debug and info lines; warnings and errors are always logged.
 * Calls without a tag use the tag given to setTag.
 */
public final class Logger2 {

    /**
     * Default tag for calls without one; setTag ignores null, so print's fallback tag is never
     * null.
     */
    private static volatile String tag = "Cube";

    private static volatile boolean enabled = true;

    /**
     * Set by open and cleared by close; openWriter creates a file only while this is true and
     * logDir is set.
     */
    private static boolean fileOpened = false;

    private static File logDir;

    /**
     * Null whenever no file is open, and writeFile then skips the file so lines go only to logcat.
     * It is read and replaced only under the class lock.
     */
    private static Writer writer;

    private Logger2() {
    }

    /**
     * Turns file logging on. Lines are written once init has given the log directory.
     */
    public static synchronized void open() {
        fileOpened = true;
        openWriter();
    }

    /**
     * Sets the log directory (created if missing). A null path falls back to files/log of the
     * context.
     */
    public static synchronized void init(Context context, String path) {
        File dir = (null != path) ? new File(path) : new File(context.getFilesDir(), "log");
        FileUtil.createDirs(dir);
        // Only a different directory closes the current file, so calling init again with the same
        // path keeps writing to the open file.
        if (!dir.equals(logDir)) {
            closeWriter();
            logDir = dir;
        }
        // Creates nothing until open has also been called, because openWriter checks fileOpened.
        openWriter();
    }

    /**
     * Turns file logging off and closes the log file.
     */
    public static synchronized void close() {
        fileOpened = false;
        closeWriter();
    }

    public static void setTag(String newTag) {
        if (null != newTag) {
            tag = newTag;
        }
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    // verbose

    public static void verbose(String msg) {
        print(Log.VERBOSE, tag, msg, null);
    }

    /**
     * Logs a JSON payload, pretty-printed by format.
     */
    public static void verbose(JSONObject json) {
        print(Log.VERBOSE, tag, format(json), null);
    }

    /**
     * Logs the calling method and line under the tag.
     */
    public static void trace(String traceTag) {
        // Element 0 of the stack is this method, so element 1 is its caller, printed as its class,
        // method, file and line.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String where = stack.length > 1 ? stack[1].toString() : "";
        print(Log.VERBOSE, traceTag, where, null);
    }

    public static void trace(String traceTag, String msg) {
        print(Log.VERBOSE, traceTag, msg, null);
    }

    // debug

    public static void debug(String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String logTag, String msg) {
        print(Log.DEBUG, logTag, msg, null);
    }

    public static void debug(Throwable t) {
        print(Log.DEBUG, tag, null, t);
    }

    public static void debug(String msg, Throwable t) {
        print(Log.DEBUG, tag, msg, t);
    }

    /**
     * Like the other log, logMessage and logTagged forms, this logs at DEBUG level, so
     * setEnabled(false) silences it.
     */
    public static void log(String msg) {
        debug(msg);
    }

    public static void log(String logTag, String msg) {
        debug(logTag, msg);
    }

    public static void log(Throwable t) {
        debug(t);
    }

    public static void log(String msg, Throwable t) {
        debug(msg, t);
    }

    public static void logMessage(String msg) {
        debug(msg);
    }

    public static void logTagged(String logTag, String msg) {
        debug(logTag, msg);
    }

    // info

    public static void info(String msg) {
        print(Log.INFO, tag, msg, null);
    }

    public static void info(String logTag, String msg) {
        print(Log.INFO, logTag, msg, null);
    }

    // warn

    public static void warn(String msg) {
        print(Log.WARN, tag, msg, null);
    }

    public static void warn(String logTag, String msg) {
        print(Log.WARN, logTag, msg, null);
    }

    /**
     * Logs at WARN level, which setEnabled(false) does not silence.
     */
    public static void w(String msg) {
        warn(msg);
    }

    // error

    public static void error(String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public static void error(String logTag, String msg) {
        print(Log.ERROR, logTag, msg, null);
    }

    public static void error(Throwable t) {
        print(Log.ERROR, tag, null, t);
    }

    public static void error(String msg, Throwable t) {
        print(Log.ERROR, tag, msg, t);
    }

    public static void error(String logTag, String msg, Throwable t) {
        print(Log.ERROR, logTag, msg, t);
    }

    /**
     * These error aliases log at ERROR level, which setEnabled(false) never silences.
     */
    public static void e(Throwable t) {
        error(t);
    }

    public static void logErrorTagged(String logTag, String msg) {
        error(logTag, msg);
    }

    public static void logException(Throwable t) {
        error(t);
    }

    public static void logThrowable(Throwable t) {
        error(t);
    }

    public static void printThrowable(Throwable t) {
        error(t);
    }

    /**
     * Pretty-prints a JSON object with 4-space indents; null gives "null".
     */
    public static String format(JSONObject json) {
        if (null == json) {
            return "null";
        }
        try {
            // When the indented form fails, the compact single-line form is returned instead.
            return json.toString(4);
        } catch (JSONException e) {
            return json.toString();
        }
    }

    private static void print(int priority, String logTag, String msg, Throwable t) {
        // Priorities run from VERBOSE 2 to ERROR 6, so a disabled logger drops 2 to 4 only; WARN 5
        // and ERROR 6 pass either way.
        if (priority < Log.WARN && !enabled) {
            return;
        }
        String text = (null != msg) ? msg : "";
        if (null != t) {
            // The stack trace follows the message on its own line, or stands alone when there is
            // no message, as with debug(t).
            text = (text.isEmpty() ? "" : text + "\n") + Log.getStackTraceString(t);
        }
        String realTag = (null != logTag) ? logTag : tag;
        Log.println(priority, realTag, text);
        // The file write takes the class lock, so lines from different threads do not interleave
        // in the file; the logcat line is printed outside that lock.
        writeFile(priority, realTag, text);
    }

    private static synchronized void writeFile(int priority, String logTag, String text) {
        if (null == writer) {
            return;
        }
        try {
            String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // Maps the priority to a letter. DEBUG 3 gives index 1, 'D', and ERROR 6 gives index
            // 4, 'E'. Anything above ERROR is clamped to 'E' and anything below VERBOSE to 'V'.
            writer.write(time + " " + "VDIWE".charAt(Math.min(Math.max(priority - Log.VERBOSE, 0), 4))
                    + "/" + logTag + ": " + text + "\n");
            // Flushed after each line, so nothing waits in the writer's buffer.
            writer.flush();
        } catch (IOException e) {
            Log.e(tag, "log file write failed", e);
            // Dropping the writer stops file logging. fileOpened stays true, so the next open or
            // init creates the file again.
            closeWriter();
        }
    }

    private static void openWriter() {
        if (!fileOpened || null == logDir || null != writer) {
            return;
        }
        // Lines stay in the file named for the day the writer was opened until it is closed and
        // reopened; append mode keeps that day's earlier lines.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        try {
            writer = new FileWriter(new File(logDir, "cube_" + day + ".log"), true);
        } catch (IOException e) {
            // On failure the writer stays null and lines go only to logcat until a later open or
            // init retries.
            Log.e(tag, "log file open failed", e);
        }
    }

    private static void closeWriter() {
        if (null == writer) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            Log.e(tag, "log file close failed", e);
        }
        // Cleared even when close fails, so openWriter can create a fresh writer.
        writer = null;
    }
}
