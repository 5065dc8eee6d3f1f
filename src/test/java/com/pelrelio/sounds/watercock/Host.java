package com.pelrelio.sounds.watercock;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, done as Android does it for the app: started services run through live
 * instances, bindService is answered with the real services' binders, and the media player knows
 * every data source (10 s long, prepared at once).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> live = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;
    ActivityController<Audio624035> controller;

    static Host start() {
        // one broadcast manager serves the process: drop the receivers of earlier tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio624035_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sCacheMaps", null);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(10000, 0);
            }
        });
        Host host = new Host();
        host.bindable(AudioService.class, "com.pelrelio.sounds.watercock.audio.action.START",
                "com.pelrelio.sounds.watercock.audio.action.PLAY");
        host.bindable(AudioCacheService.class);
        return host;
    }

    /** Before launch: the active network is there but not connected. */
    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Robolectric answers a bind intent set by its action and component, any other with the one
     * default: the service given no actions.
     */
    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = instance(type);
        ComponentName name = new ComponentName(app, type);
        IBinder binder = service.onBind(new Intent(app, type));
        if (actions.length == 0) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        }
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, type), name, binder);
        }
    }

    /**
     * A service that stopped itself without a start id, or with the last one it was given, is
     * destroyed, as Android does (bound ones stay while bound).
     */
    private void destroyIfStopped(Class<?> type) {
        Service service = live.get(type);
        if (service != null && !isBindable(type) && shadowOf(service).isStoppedBySelf()) {
            int stopId = shadowOf(service).getStopSelfId();
            if (stopId == 0 || stopId == lastStartIds.get(type)) {
                live.remove(type);
                service.onDestroy();
            }
        }
    }

    private Service instance(Class<? extends Service> type) {
        destroyIfStopped(type);
        Service service = live.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            live.put(type, service);
        }
        return service;
    }

    private static boolean isBindable(Class<?> type) {
        return type == AudioService.class || type == AudioCacheService.class;
    }

    Audio624035 launch() {
        return launch(new Intent(app, Audio624035.class));
    }

    Audio624035 launch(Intent intent) {
        controller = Robolectric.buildActivity(Audio624035.class, intent).setup();
        settle();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) live.get(type);
    }

    /** Runs everything the app started until nothing is left to do. */
    void settle() {
        ShadowApplication shadowApp = shadowOf(app);
        int quietRounds = 0;
        for (int round = 0; round < 500 && quietRounds < 3; round++) {
            boolean busy = false;
            Intent intent;
            Intent last = null;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                busy = true;
                if (intent == last) {
                    // Robolectric records a bind as a start too: the play intent the app starts
                    // and then binds with is one start
                    continue;
                }
                last = intent;
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    lastStartIds.put(type, ++startId);
                    instance(type).onStartCommand(intent, 0, startId);
                    destroyIfStopped(type);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (Service service : live.values()) {
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    if (looper != null && looper.getThread().isAlive()) {
                        // waits for the intent being handled, whose broadcasts then wait on the
                        // main looper
                        shadowOf(looper).idle();
                    }
                }
            }
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
                busy = true;
                Thread.yield();
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (busy) {
                quietRounds = 0;
            } else {
                quietRounds++;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    void close() {
        for (Service service : live.values()) {
            service.onDestroy();
        }
        live.clear();
    }
}
