package com.RalteZa.suarajangkrikmp3;

/**
 * The application's remote configuration, created once per process through Holder.INSTANCE.
 */
public final class RemoteConfig {
    static final class Holder {
        static final RemoteConfig INSTANCE = new RemoteConfig();
    }

    private RemoteConfig() {
    }
}
