package com.RalteZa.suarajangkrikmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Android's part of the work under Robolectric: binds the screen to real services and delivers
 * started intents to them.
 */
final class Host {
    static AudioService audioService;
    static AudioCacheService cacheService;

    private Host() {
    }

    /**
     * Creates the two bound services, registers them for bindService and launches the screen.
     */
    static ActivityController<Audio165097> launch() {
        audioService = Robolectric.setupService(AudioService.class);
        cacheService = Robolectric.setupService(AudioCacheService.class);
        register(new Intent(AudioService.ACTION_START), AudioService.class, audioService);
        register(new Intent(AudioService.ACTION_PLAY), AudioService.class, audioService);
        register(new Intent(), AudioCacheService.class, cacheService);
        ActivityController<Audio165097> controller = Robolectric.buildActivity(Audio165097.class).setup();
        idle();
        return controller;
    }

    /**
     * Binding intents are told apart by action and component, as the screen builds them.
     */
    private static void register(Intent intent, Class<? extends Service> cls, Service service) {
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), cls);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent.setComponent(name), name, service.onBind(null));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands each intent that was started for the given service to that (already created) service;
     * the others (bindService records its intents here too) are dropped.
     */
    static void deliver(Class<? extends Service> cls, Service service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                service.onStartCommand(intent, 0, 1);
                idle();
            }
        }
    }
}
