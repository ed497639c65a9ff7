package work;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Logging abstraction which delegates to Android's {@link Log} by default.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class Logger {

    /**
     * With the three-character "WM-" prefix this caps tags at 23 characters. For example,
     * "WorkManagerScheduler" (20 chars) becomes "WM-WorkManagerScheduler" (23 chars).
     */
    private static final int MAX_TAG_LENGTH = 20;
    /**
     * The base constructor ignores loggingLevel. Each subclass keeps and applies its own level, as
     * AndroidLogger does.
     */
    public Logger(int loggingLevel) {
    }

    /**
     * Verbose log statements.
     *
     * @param tag     TAG for the verbose log statement
     * @param message the description to log
     */
    public abstract void verbose(@NonNull String tag, @NonNull String message);

    /**
     * Debug log statements.
     *
     * @param tag     TAG for the debug log statement
     * @param message the description to log
     */
    public abstract void debug(@NonNull String tag, @NonNull String message);

    /**
     * Debug log statements.
     *
     * @param tag       TAG for the debug log statement
     * @param message   the description to log
     * @param throwable the cause of the log statement
     */
    public abstract void debug(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable);

    /**
     * Info log statements.
     *
     * @param tag     TAG for the info log statement
     * @param message the description to log
     */
    public abstract void info(@NonNull String tag, @NonNull String message);

    /**
     * Info log statements.
     *
     * @param tag       TAG for the info log statement
     * @param message   the description to log
     * @param throwable the cause of the log statement
     */
    public abstract void info(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable);

    /**
     * Warn log statements.
     *
     * @param tag     TAG for the warn log statement
     * @param message the description to log
     */
    public abstract void warning(@NonNull String tag, @NonNull String message);

    /**
     * Warn log statements.
     *
     * @param tag       TAG for the warn log statement
     * @param message   the description to log
     * @param throwable the cause of the log statement
     */
    public abstract void warning(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable);

    /**
     * Error log statements.
     *
     * @param tag     TAG for the error log statement
     * @param message the description to log
     */
    public abstract void error(@NonNull String tag, @NonNull String message);

    /**
     * Error log statements.
     *
     * @param tag       TAG for the error log statement
     * @param message   the description to log
     * @param throwable the cause of the log statement
     */
    public abstract void error(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable);


    /**
     * Lock object for {@link #sLogger}.
     */
    private static final Object LOCK = new Object();

    /**
     * Keeps track of the singleton instance.
     */
    private static volatile Logger sLogger;

    /**
     * Returns an implementation of {@link Logger} to be used.
     * <p>
     * Initializes a default {@link Logger} at debug level on first use.
     *
     * @return An implementation of {@link Logger}.
     */
    @NonNull
    public static Logger getLogger() {
        // Both the null check and the lazy creation run under LOCK. Only one default logger is
        // ever built, and it cannot overwrite a logger installed concurrently through setLogger.
        synchronized (LOCK) {
            if (sLogger == null) {
                // The default level is DEBUG, so verbose messages are dropped until another logger
                // is set.
                sLogger = new Logger.AndroidLogger(Log.DEBUG);
            }
            return sLogger;
        }
    }

    /**
     * Replaces the singleton instance.
     *
     * @param logger The {@link Logger} to use.
     */
    public static void setLogger(@NonNull Logger logger) {
        synchronized (LOCK) {
            // Only later getLogger calls see the new logger. Callers that already hold the old
            // instance keep using it.
            sLogger = logger;
        }
    }

    /**
     * A {@link Logger} instance delegating to Android's default {@link android.util.Log}.
     */
    public static class AndroidLogger extends Logger {

        /**
         * This is the minimum priority that gets logged. Android priorities rise from VERBOSE (2)
         * through DEBUG, INFO and WARN to ERROR (6).
         */
        private final int level;

        public AndroidLogger(int loggingLevel) {
            super(loggingLevel);
            level = loggingLevel;
        }

        @Override
        public void verbose(@NonNull String tag, @NonNull String message) {
            // Each method logs only when the configured level is at or below its own priority. At
            // DEBUG, verbose is dropped and every other level passes.
            if (level <= Log.VERBOSE) Log.v(tag, message);
        }


        @Override
        public void debug(@NonNull String tag, @NonNull String message) {
            if (level <= Log.DEBUG) Log.d(tag, message);
        }

        @Override
        public void debug(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable) {
            if (level <= Log.DEBUG) Log.d(tag, message, throwable);
        }

        @Override
        public void info(@NonNull String tag, @NonNull String message) {
            if (level <= Log.INFO) Log.i(tag, message);
        }

        @Override
        public void info(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable) {
            if (level <= Log.INFO) Log.i(tag, message, throwable);
        }

        @Override
        public void warning(@NonNull String tag, @NonNull String message) {
            if (level <= Log.WARN) Log.w(tag, message);
        }

        @Override
        public void warning(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable) {
            if (level <= Log.WARN) Log.w(tag, message, throwable);
        }

        @Override
        public void error(@NonNull String tag, @NonNull String message) {
            if (level <= Log.ERROR) Log.e(tag, message);
        }

        @Override
        public void error(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable) {
            if (level <= Log.ERROR) Log.e(tag, message, throwable);
        }
    }

    /**
     * Constructs a log tag with the given {@code componentName}.
     *
     * @param componentName The class or component which needs to be logged.
     * @return A log tag.
     */
    @NonNull
    public static String makeTag(@NonNull String componentName) {
        int length = componentName.length();
        // Logging tags can be at most 23 characters
        StringBuilder tag = new StringBuilder(23);
        // Prefix the tag with WM-
        tag.append("WM-");
        // Names of 20 or more characters are cut to their first 20; shorter names are kept whole.
        // An empty name yields just "WM-".
        if (length >= MAX_TAG_LENGTH) {
            tag.append(componentName.substring(0, MAX_TAG_LENGTH));
        } else {
            tag.append(componentName);
        }
        return tag.toString();
    }

}
