/*
 * Sends every record at or under the current level both to Android's log, under one tag, and to
 * the log table of TSDatabase. Other classes do this through an slf4j Logger, TSLog.logger. init
 * must run before the first record, since the table is reached through the stored context. The
 * string helpers only decorate messages. getLog reads selected records back as text, uploadLog
 * posts that text, setMaxHistory trims records by age and destroyLog empties the table.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.TSDatabase;
import com.dorbefen.locationmanager.util.HttpPost;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * The plugin's log: each record goes to Android's log and to the database's log table.
 */
public class TSLog {
    private static final String TAG = "TSLocationManager";
    /**
     * Sixty box-drawing characters, the rule that header draws.
     */
    private static final String LINE = "═".repeat(60);

    // 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 everything.
    private static volatile int logLevel = 5;
    private static volatile Context context;

    public static final Logger logger = new LegacyAbstractLogger() {
        // The slf4j base class consults these checks, so a call above logLevel returns before
        // anything is formatted or written; at level 2, for example, info calls are dropped and
        // warn calls go through.
        @Override public boolean isTraceEnabled() { return logLevel >= 5; }
        @Override public boolean isDebugEnabled() { return logLevel >= 4; }
        @Override public boolean isInfoEnabled() { return logLevel >= 3; }
        @Override public boolean isWarnEnabled() { return logLevel >= 2; }
        @Override public boolean isErrorEnabled() { return logLevel >= 1; }

        @Override
        protected String getFullyQualifiedCallerName() {
            // Tells slf4j which class is the logging facade when it identifies the caller.
            return TSLog.class.getName();
        }

        @Override
        protected void handleNormalizedLoggingCall(Level level, Marker marker, String pattern, Object[] arguments, Throwable throwable) {
            // Fills the {} placeholders from the arguments, then appends the stack trace of any
            // throwable so that both destinations get it.
            String message = MessageFormatter.basicArrayFormat(pattern, arguments);
            if (throwable != null) {
                message += "\n" + Log.getStackTraceString(throwable);
            }
            Log.println(priority(level), TAG, message);
            ContentValues values = new ContentValues();
            values.put("timestamp", System.currentTimeMillis());
            values.put("level", level.name());
            values.put("message", message);
            // Every record becomes a row with its level name, which getLog reads back.
            TSDatabase.getInstance(context).getWritableDatabase().insert(TSDatabase.LOG, null, values);
        }
    };

    private static int priority(Level level) {
        switch (level) {
            case ERROR: return Log.ERROR;
            case WARN: return Log.WARN;
            case INFO: return Log.INFO;
            case DEBUG: return Log.DEBUG;
            // TRACE, the only level left, maps to VERBOSE.
            default: return Log.VERBOSE;
        }
    }

    /**
     * Called as the app starts: the log table is in this context's database.
     */
    public static void init(Context context) {
        TSLog.context = context.getApplicationContext();
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Deletes the records older than the given number of days.
     */
    public static void setMaxHistory(int days) {
        // For example, days 7 deletes the records older than 604,800,000 ms before now.
        TSDatabase.getInstance(context).getWritableDatabase().delete(TSDatabase.LOG, "timestamp < ?",
                new String[]{String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days))});
    }

    public static String header(String title) {
        // For example, header("x") gives a newline, then "╔" with the rule, "║ x", and "╠" with
        // the rule, each on its own line.
        return "\n╔" + LINE + "\n║ " + title + "\n╠" + LINE + "\n";
    }

    public static String boxRow(String text) {
        return "╟─ " + text + "\n";
    }

    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    /**
     * The selected records as text, a line each.
     */
    public static String getLog(Context context, SQLQuery query) {
        StringBuilder text = new StringBuilder();
        try (Cursor cursor = TSDatabase.getInstance(context).getReadableDatabase().query(TSDatabase.LOG,
                new String[]{"timestamp", "level", "message"}, query.selection, query.selectionArgs, null, null, query.orderBy)) {
            while (cursor.moveToNext()) {
                // Each line is the record time in ISO-8601 UTC, the level name and the message,
                // separated by spaces.
                text.append(Instant.ofEpochMilli(cursor.getLong(0))).append(' ').append(cursor.getString(1))
                        .append(' ').append(cursor.getString(2)).append('\n');
            }
        }
        return text.toString();
    }

    /**
     * Posts the selected records as text to the url.
     */
    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        // Reads the records and posts them on the caller's thread before the callback runs; a null
        // result from HttpPost.send counts as success.
        String failure = HttpPost.send(url, "text/plain; charset=utf-8", getLog(context, query));
        if (failure == null) {
            callback.onSuccess();
        } else {
            callback.onFailure(failure);
        }
    }

    public static void destroyLog(Context context) {
        // With no selection, every record is deleted.
        TSDatabase.getInstance(context).getWritableDatabase().delete(TSDatabase.LOG, null, null);
    }
}
