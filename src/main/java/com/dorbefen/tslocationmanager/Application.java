package com.dorbefen.tslocationmanager;

import com.dorbefen.locationmanager.logger.TSLog;

/**
 * The app's Application. JCx and decode hand back the literal they are given, as it stands in the source.
 */
public class Application extends android.app.Application {

    public static String JCx(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // TSLog is set up here, before any activity, service or receiver of the app is created.
        TSLog.init(this);
    }
}
