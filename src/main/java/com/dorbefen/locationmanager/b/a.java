/*
 * Decides whether a plugin may run: it reads a key for the plugin class from the app's manifest
 * meta-data and compares it with a hex digest built from the class name and package name. If the
 * first comparison fails and the package name's last segment is in a fixed suffix list, it retries
 * once with that segment dropped. A flag on the app's ApplicationInfo, read by reflection, can
 * also approve it. The public check caches a success in an instance field, and the one shared
 * instance comes from a lazily built singleton. Other methods record the plugin for an event or
 * start the plugins named in a JSON object through reflection.
 */
package com.dorbefen.locationmanager.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class a {
    private static final String e = Application.JCx("");
    private static final String f = Application.JCx("");
    private static final String g = Application.JCx("");

    public static final int c = 1;
    /**
     * Maps plugin ids to class names; only id c is registered, so any other id looks up null.
     */
    private static final Map<Integer, String> d = new HashMap<>();
    static {
        d.put(c, Application.JCx(""));
    }

    private static a h = null;

    /**
     * The first null test skips the lock once the instance exists; b() repeats the test under
     * synchronization.
     */
    public static a a() {
        if (h == null) {
            h = b();
        }
        return h;
    }

    private static final List<String> i = Arrays.asList(
        Application.JCx(""),
        Application.JCx(""),
        Application.JCx(""),
        Application.JCx(""),
        Application.JCx(""),
        Application.JCx(""),
        Application.JCx("")
    );

    /**
     * Cached approval; once true, every later call to a(Context) returns it without checking
     * again.
     */
    private Boolean a = false;

    /**
     * Null until b(Context) first runs, then holds its answer for the life of the instance.
     */
    private Boolean b = null;

    /**
     * Returns null when the package cannot be found, or when the meta-data has no string under
     * that key.
     */
    private String a(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            return metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Puts the separator only between elements: ["p","q"] with "-" gives "p-q", one element gives
     * just itself, and an empty list gives "".
     */
    private static String a(List<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String part : parts) {
            if (first) { first = false; } else { sb.append(separator); }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Logs the message and the detail as one line, with a fixed piece between them.
     */
    private void a(String message, String detail) {
        TSLog.logger.error(TSLog.error(message + Application.JCx("") + detail));
    }

    // Compares the stored value with the hex digest built from the key and the package name.
    private boolean a(String packageName, String className, String stored) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(Application.JCx(""));
        } catch (Exception e) {
            a(Application.JCx("") + className, packageName);
            return false;
        }
        try {
            // The class name comes first, then the package name, with fixed pieces between them
            // and at the end, so the stored key fits only this pairing.
            String input = className + Application.JCx("") + packageName + Application.JCx("") + Application.JCx("");
            byte[] digest = md.digest(input.getBytes(Application.JCx("")));
            // Two hex characters per digest byte, so a 32-byte digest gives 64; this number is set
            // inside the format pattern.
            int hexLength = digest.length * 2;
            // BigInteger(1, digest) reads the digest as a positive number, so a high first bit
            // does not add a minus sign.
            String computed = String.format(Application.JCx("") + hexLength + Application.JCx(""), new BigInteger(1, digest));
            // The match ignores case, so an upper- or lower-case hex key both pass.
            if (computed.equalsIgnoreCase(stored)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.JCx("")));
        }
        return false;
    }

    private static synchronized a b() {
        if (h == null) {
            h = new a();
        }
        return h;
    }

    // Calls the plugin's static factory with the context, then a no-argument method on the result.
    private void b(Context context, String pluginClassName) {
        Class clazz;
        try {
            clazz = Class.forName(pluginClassName);
            Class[] parameterTypes = {Context.class};
            Method method = clazz.getMethod(Application.JCx(""), parameterTypes);
            Method initMethod = clazz.getMethod(Application.JCx(""));
            // The factory is found with a Context parameter and called with clazz as its receiver,
            // which Java ignores for static methods. The no-argument method is then called on the
            // object it returns.
            initMethod.invoke(method.invoke(clazz, context));
        } catch (ClassNotFoundException e) {
            Log.e(Application.JCx(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.JCx(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.JCx(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.JCx(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.JCx(""), e.toString());
        }
    }

    // Reads a flag constant of ApplicationInfo by reflection and tests it against the app's flags.
    private boolean b(Context ctx) {
        if (this.b != null) {
            return this.b;
        }
        String packageName = ctx.getPackageName();
        boolean debuggable = false;
        try {
            Field flagField = ApplicationInfo.class.getDeclaredField(Application.JCx(""));
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            // An unknown package leaves the result false, and so do the reflection failures, which
            // are only logged; each outcome is cached below.
            debuggable = (applicationInfo.flags & flagField.getInt(flagField)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            debuggable = false;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        this.b = debuggable;
        return this.b;
    }

    private boolean c(Context context, String pluginClassName) {
        String thisPackageName = context.getPackageName();

        // A missing key fails at once, with no digest work.
        String pluginHash = a(context, pluginClassName);
        if (pluginHash == null) {
            a(Application.JCx("") + pluginClassName, Application.JCx("") + pluginClassName + Application.JCx(""));
            return false;
        }

        try {
            // The first try uses the full package name.
            if (a(thisPackageName, pluginClassName, pluginHash)) {
                return true;
            }

            // Retry with the last package segment removed when it is one of the listed suffixes.
            String[] parts = thisPackageName.split(Application.JCx(""));
            String lastSegment = parts[parts.length - 1];

            if (i.contains(lastSegment)) {
                // Drops only the last segment, so "p.q.r" becomes "p.q" if "r" is listed.
                thisPackageName = a(Arrays.asList(Arrays.copyOf(parts, parts.length - 1)), Application.JCx(""));
                if (a(thisPackageName, pluginClassName, pluginHash)) {
                    return true;
                }
            }

        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.JCx("")));
        }

        // Reached after every failed attempt; the logged package name is the shortened one if the
        // retry happened.
        a(Application.JCx("") + pluginClassName, thisPackageName);
        return false;
    }

    /**
     * Only event c is recorded, and the check then runs at once so the cached state is set.
     */
    public void a(Context context, int pluginEvent) {
        if (pluginEvent == c) {
            TSConfig.getInstance(context).setPluginForEvent(pluginEvent, Application.JCx(""));
            a(context);
        }
    }

    public void a(Context context, JSONObject plugins) {
        Iterator<String> plugin = plugins.keys();
        while (plugin.hasNext()) {
            String name = plugin.next();
            try {
                // A value that is not an int throws JSONException, which is logged; the loop then
                // goes on to the next key.
                int value = plugins.getInt(name);
                // An id with no entry gives null, and Class.forName(null) throws a
                // NullPointerException that b()'s catch-all handler logs.
                String classPath = d.get(value);
                b(context, classPath);
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean a(Context context) {
        if (!this.a) {
            int pluginId = TSConfig.getInstance(context).getPluginForEvent(Application.JCx(""));
            // Zero or a negative id means no plugin is set for the event, so only the flag check
            // below can approve.
            if (pluginId > 0) {
                String pluginClassName = null;
                if (pluginId == c) {
                    pluginClassName = Application.JCx("");
                }
                if (pluginClassName != null) {
                    this.a = c(context, pluginClassName);
                }
            }
            // The flag is tested only after the key check fails, so a valid key never reads it.
            if (!this.a && b(context)) {
                this.a = true;
            }
        }
        return this.a;
    }
}
