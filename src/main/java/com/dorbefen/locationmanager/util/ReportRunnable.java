/*
 * Shows a long toast whose text is a banner line over a body.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a report to the user.
 */
public class ReportRunnable implements Runnable {
    private final Context context;
    private final String banner;
    private final String body;

    public ReportRunnable(Context context, String banner, String body) {
        this.context = context;
        this.banner = banner;
        this.body = body;
    }

    @Override
    public void run() {
        // Toast.makeText needs a thread with a Looper, so run this where it has one, such as the
        // main thread.
        Toast.makeText(context, banner + "\n" + body, Toast.LENGTH_LONG).show();
    }
}
