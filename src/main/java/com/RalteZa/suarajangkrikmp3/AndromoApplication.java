/*
 * Application class that enables multidex before any other code loads. On creation it makes an
 * event bus and caches the resources and application context in static fields. It then forces the
 * preference, ad and remote configuration components to start up, in that order.
 */
package com.RalteZa.suarajangkrikmp3;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
    // Static context
    private static Context appContext;
    private static Resources resources;

    private com.squareup.otto.Bus eventBus;


    /**
     * Returns null until onCreate has stored the context.
     */
    static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext so that classes in secondary dex files can be found before
        // onCreate touches them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        eventBus = new com.squareup.otto.Bus();
        resources = getResources();
        appContext = getApplicationContext();

        // Initialize components. Reading Holder.INSTANCE forces the singleton to be created now.
        PrefsManager prefsManager = PrefsManager.Holder.INSTANCE;

        AdManager.initialize();

        RemoteConfig remoteConfig = RemoteConfig.Holder.INSTANCE;

    }

}
