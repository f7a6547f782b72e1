package com.RalteZa.suarajangkrikmp3;

/**
 * The application's preferences manager, created once per process through Holder.INSTANCE.
 */
public final class PrefsManager {
    static final class Holder {
        static final PrefsManager INSTANCE = new PrefsManager();
    }

    private PrefsManager() {
    }
}
