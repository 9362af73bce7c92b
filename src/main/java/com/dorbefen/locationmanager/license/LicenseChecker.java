/*
 * Decides whether the host app may run by comparing a value read from the app's manifest meta-data
 * with digests built from the package name and a variant string. isLicensed drives the flow: its
 * first call runs validateLicense, which picks the variant from which marker classes can be
 * loaded, reads the stored value, and tries the full package name and then the name with a
 * recognised last segment removed. Results live in static flags (checked, licensed,
 * hasLicenseMetaData) that all callers share, and a debuggable app is reported as licensed
 * whatever those flags hold. Failures are written to the log and also posted to the main thread as
 * a ReportRunnable.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ReportRunnable;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {

    private static final String textOne = Application.decode("");
    private static final String textTwo = Application.decode("");
    private static final String textThree = Application.decode("");
    private static final String textFour = Application.decode("");
    private static final String textFive = Application.decode("");
    private static final String textSix = Application.decode("");
    private static final String textSeven = Application.decode("");
    private static final String textEight = Application.decode("");
    private static final String textNine = Application.decode("");
    private static final String textTen = Application.decode("");
    private static final String textEleven = Application.decode("");
    private static final String textTwelve = Application.decode("");
    private static final String textThirteen = Application.decode("");
    private static final String textFourteen = Application.decode("");
    private static final String textFifteen = Application.decode("");
    private static final String textSixteen = Application.decode("");
    private static final String textSeventeen = Application.decode("");
    private static final String textEighteen = Application.decode("");
    private static final String textNineteen = Application.decode("");
    private static final String textTwenty = Application.decode("");
    private static final String textTwentyOne = Application.decode("");

    /**
     * Last package segments that allow a retry with that segment removed; membership is an exact
     * string match through List.contains.
     */
    private static final List<String> knownPackageSuffixes = Arrays.asList(
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode("")

    );

    /**
     * Set by markChecked at the start of each validation; validateLicense puts it back to false
     * after a failure when the app is not debuggable, so a later isLicensed call validates again.
     */
    private static boolean checked = false;
    /**
     * Set only by readMetaDataLicense once it finds a non-null value, and never cleared in this
     * class.
     */
    private static boolean hasLicenseMetaData = false;
    /**
     * Holds the result of the most recent validateLicense run.
     */
    private static boolean licensed = false;
    /**
     * Created lazily by getMainHandler on its first call.
     */
    private static Handler mainHandler;

    /**
     * Returns a variant name chosen by which marker classes are present.
     */
    public static String getVariant() {
        // The checks run in this fixed order and the first match wins, so an app in which several
        // marker classes load gets the variant of the earliest check.
        if (hasHookTools()) return Application.decode("");
        if (isToolClassPresent()) return Application.decode("");
        if (hasTestTools()) return Application.decode("");
        if (hasBuildTraces()) return Application.decode("");
        if (hasEmulatorTraces()) return Application.decode("");
        return Application.decode("");
    }

    private static void markChecked() { checked = true; }

    private static boolean classExists(String className) {
        // Only ClassNotFoundException is caught, so any other error raised while loading the class
        // reaches the caller.
        try { Class.forName(className); return true; } catch (ClassNotFoundException e) { return false; }
    }

    private static boolean isToolClassPresent() {
        return classExists(Application.decode(""));
    }
    private static boolean hasHookTools() {
        return classExists(Application.decode("")) ||
                classExists(Application.decode(""));
    }
    private static boolean hasTestTools() {
        return classExists(Application.decode("")) ||
                classExists(Application.decode(""));
    }
    private static boolean hasEmulatorTraces() {
        return classExists(Application.decode(""));
    }
    private static boolean hasBuildTraces() {
        return classExists(Application.decode("")) ||
                classExists(Application.decode(""));
    }

    /**
     * Runs the license check; the result is ignored.
     */
    public static void checkLicense(Context context) {
        isLicensed(context);
    }

    public static boolean isLicensed(Context context) {
        // Validation runs only while checked is false; because a failed run on a non-debuggable
        // app resets checked, every call in that state repeats the whole validation and its
        // failure report.
        if (!checked) licensed = validateLicense(context);
        // Debuggable builds pass even when validation failed.
        if (isDebuggable(context)) {
            return true;
        } else if (!checked || !licensed || !hasLicenseMetaData) {
            return false;
        }
        return true;
    }

    private static String readMetaDataLicense(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;

            if (metaData == null) {
                return null;
            }

            String license = null;
            // Two keys are tried in order; the second is read only when the first key is absent,
            // not when its value is null or not a string.
            if (metaData.containsKey(Application.decode(""))) {
                license = metaData.getString(Application.decode(""));
            } else if (metaData.containsKey(Application.decode(""))) {
                license = metaData.getString(Application.decode(""));
            }

            // A null value leaves hasLicenseMetaData unchanged and falls through to return null.
            if (license != null) {
                hasLicenseMetaData = true;
                return license;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The failed lookup is of the app's own package name, and it is sent on through
            // reportFailure.
            String msg = e.getMessage();
            reportFailure(context, Application.decode(""), msg);
        }

        return null;
    }

    private static boolean isDebuggable(Context context) {
        String pkg = context.getPackageName();
        boolean debuggable = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, 0);
            try {
                // The flag mask comes from a field of ApplicationInfo named by a decoded string
                // and is then ANDed with info.flags; if the field lookup or the access fails,
                // debuggable stays false.
                Field flagsField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                flagsField.getInt(flagsField);
                debuggable = (info.flags & flagsField.getInt(flagsField)) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) { /* ignore */ }
        return debuggable;
    }

    public static Handler getMainHandler() {
        // Bound to the main looper, so posted ReportRunnables run on the main thread whichever
        // thread calls this.
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    /**
     * Puts the separator only between items, e.g. ["a","b","c"] with "-" gives "a-b-c"; an empty
     * list gives "".
     */
    private static String joinWith(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String item : list) {
            if (first) {
                first = false;
            } else {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Builds a boxed message from a header of the banner plus the package, a row for bodyTail and,
     * when debuggable, one more row, then logs it and posts the raw banner and body to the main
     * thread.
     */
    private static void reportFailure(Context context, String banner, String bodyTail) {
        StringBuffer sb = new StringBuffer();
        String pkg = context.getPackageName();
        sb.append(TSLog.header(banner + Application.decode("") + pkg));
        sb.append(TSLog.boxRow(bodyTail));
        if (isDebuggable(context)) sb.append(TSLog.boxRow(
                Application.decode("")
        ));
        String msg = sb.append(Application.decode("")).toString();
        Log.e(Application.decode(""), msg);
        getMainHandler().post(new ReportRunnable(context, banner, bodyTail));
    }

    private static boolean validateLicense(Context context) {
        // The variant is computed once per validation and reused for every digest attempt.
        String variant = getVariant();
        String pkg = context.getPackageName();

        String storedHash = readMetaDataLicense(context);
        boolean debug = isDebuggable(context);

        // Marked before any outcome is known, so a failure on a debuggable app stays cached; the
        // failure paths below undo this for non-debuggable apps.
        markChecked();

        // With no stored value, the failure is reported and no digest is computed.
        if (storedHash == null) {
            reportFailure(context, Application.decode(""), Application.decode(""));
            if (!debug) checked = false;
            return false;
        }

        try {
            // Try exact package
            if (matchesHash(pkg, variant, storedHash)) return true;

            // Try suffix-stripping from the end
            String[] parts = pkg.split(Application.decode(""));
            // Only the last segment is checked; e.g. if the split yields four segments and the
            // fourth is a known suffix, the first three are joined again and tried.
            String tail = parts[parts.length - 1];
            if (knownPackageSuffixes.contains(tail)) {
                List<String> prefix = Arrays.asList(java.util.Arrays.copyOf(parts, parts.length - 1));
                String basePkg = joinWith(prefix, Application.decode(""));
                if (matchesHash(basePkg, variant, storedHash)) return true;
            }
        } catch (Exception e) {
            String err = TSLog.error(Application.decode("")  + e.getMessage());
            Log.e(Application.decode(""), err);
        }

        // The failure body ends with the stored value.
        String body = Application.decode("")
                + storedHash;
        reportFailure(context, Application.decode(""), body);
        if (!debug) checked = false;
        return false;
    }

    private static boolean matchesHash(String pkg, String variant, String expected) {
        // The digest input is the variant, the package and two decoded pieces, joined with no
        // other separators.
        String concat = variant + Application.decode("") + pkg + Application.decode("") + Application.decode("");
        byte[] dig = computeDigest(concat);
        if (dig == null) return false;
        // The format width is set at run time to twice the digest's byte count, e.g. 64 for a
        // 32-byte digest; BigInteger(1, dig) reads the bytes as a non-negative number, and the
        // comparison ignores case.
        String hex = String.format(Application.decode("") + (dig.length * 2) + Application.decode(""), new BigInteger(1, dig));
        return hex.equalsIgnoreCase(expected);
    }

    private static byte[] computeDigest(String concat) {
        try {
            // The digest class, method names, algorithm argument and charset all come from decoded
            // strings and are resolved by reflection; every failure is logged and yields null,
            // which matchesHash treats as no match.
            Class<?> msgDigestClass = Class.forName(Application.decode(""));
            Method getInstance = msgDigestClass.getMethod(Application.decode(""), String.class);
            Method digest = msgDigestClass.getMethod(Application.decode(""), byte[].class);
            Object instance = getInstance.invoke(msgDigestClass, Application.decode(""));
            return (byte[]) digest.invoke(instance, concat.getBytes(Application.decode("")));
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        return null;
    }

}
