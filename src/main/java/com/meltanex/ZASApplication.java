package com.meltanex;

import android.app.Application;
import android.content.Context;

import com.meltanex.tools.ZASToolkit;

/**
 * Global state of whole application ( available directly from Activity ) *
 */
public class ZASApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept static so code without an Activity can reach a Context; getContext returns null
        // before this runs.
        appContext = getApplicationContext();
        // Settings defaults are stored first: the migration below already reads them.
        androidx.preference.PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        // Migration runs before the queue cleanup, on every process start.
        ZASToolkit.migrateToAccountsIfNeeded(this);
        ZASToolkit.cleanupNonPhotosInQueueOnce(this);
    }
    public static Context getContext() {
        return appContext;
    }

}
