/*
 * Builds the real AudioService and AudioCacheService under Robolectric, keeps them in a map by
 * class name and registers their binders, so the playlist activity's bindService calls reach live
 * instances. launch() sets this up, starts the activity and pumps, and tests then read the
 * services through the two accessors. pump() alternates between handing queued startService
 * intents to services and idling every looper, because each kind of work can produce the other.
 * pumpUntil() repeats pump() with short sleeps for conditions that real background threads
 * satisfy.
 */
package com.jalrora.eminemluckyyou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: the real services are built and their binders
 * registered for bindService, and every service intent the app starts is delivered.
 */
public final class TestHost {

    /**
     * Keyed by class name so that start() can find a service from an intent's component. Each
     * launch() empties it.
     */
    private static final Map<String, Service> services = new HashMap<>();

    private TestHost() {
    }

    /** Launches the playlist screen with the real player and cache services bound. */
    public static ActivityController<Audio417964> launch(Intent intent) {
        // Emptied first so that services built for an earlier test are never reached again.
        services.clear();
        // Bundled tracks are one-second tones; a source a test does not describe plays as one.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The player answers every bind; the cache service answers its own START intent.
        bind(AudioService.class, null);
        bind(AudioCacheService.class, "com.jalrora.eminemluckyyou.AudioCache.action.START");
        Application app = RuntimeEnvironment.getApplication();
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
        }
        // setClass fills in the component on whatever intent the caller passed, so a test's intent
        // always opens this activity.
        intent.setClass(app, Audio417964.class);
        ActivityController<Audio417964> controller =
                Robolectric.buildActivity(Audio417964.class, intent).setup();
        // Runs the work that setup posted, including service starts, before the test sees the
        // activity.
        pump();
        return controller;
    }

    private static void bind(Class<? extends Service> serviceClass, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, serviceClass);
        // Only create() runs here. onStartCommand waits until an intent is started, and start()
        // delivers it.
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        services.put(serviceClass.getName(), service);
        ComponentName name = new ComponentName(app, serviceClass);
        if (action == null) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, name, service.onBind(intent));
        }
    }

    public static AudioService audioService() {
        return (AudioService) services.get(AudioService.class.getName());
    }

    public static AudioCacheService cacheService() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName());
    }

    /** Delivers started service intents and runs every looper until nothing is left to do. */
    public static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        // Runs at most 50 rounds. If work keeps arriving, pump() returns after that many without
        // signalling it, so a task that reposts itself cannot hang a test.
        for (int round = 0; round < 50; round++) {
            boolean worked = false;
            Intent intent;
            // Started intents are drained first. Their handlers may post to loopers, and looper
            // work may start more services, which is why the work runs in rounds.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                worked = true;
                start(intent);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadow = shadowOf(looper);
                if (!shadow.isIdle()) {
                    worked = true;
                    shadow.idle();
                }
            }
            if (!worked) {
                return;
            }
        }
    }

    /** Pumps until the condition holds, for work done on real background threads. */
    public static boolean pumpUntil(BooleanSupplier condition, long timeoutMillis) {
        // Each pass pumps, tests the condition, then checks the clock. With 5000 ms and 20 ms
        // sleeps this polls up to about 250 times, and the condition is tested once more after a
        // pump before the deadline can give false.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failed one.
                return false;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        // Implicit intents with no component are dropped.
        if (intent.getComponent() == null) {
            return;
        }
        String name = intent.getComponent().getClassName();
        Service bound = services.get(name);
        if (bound != null) {
            // A service built by launch() gets the intent on the same instance the accessors
            // return. flags is 0 and startId is 1 every time.
            bound.onStartCommand(intent, 0, 1);
            return;
        }
        try {
            Class<? extends Service> serviceClass =
                    (Class<? extends Service>) Class.forName(name);
            // Any other service is built afresh for each intent and not stored, so no state
            // carries from one start to the next. An unknown class name fails the pump with
            // IllegalStateException.
            Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
