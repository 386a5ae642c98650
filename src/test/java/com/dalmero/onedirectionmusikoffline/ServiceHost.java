/*
 * The constructor clears static state (AudioCacheService's caches, LocalBroadcastManager's
 * singleton, both managers' current playlists) and sends AsyncTask execution into a queue, so a
 * host must be created before any activity or service in a test. service() creates one instance
 * per class on first use, bind() routes bindService to that instance's binder, and record()
 * collects local broadcasts. settle() repeats passes that deliver started-service intents, idle
 * IntentService worker loopers, run queued AsyncTasks and idle the main looper, stopping only when
 * a full pass finds nothing to do.
 */
package com.dalmero.onedirectionmusikoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Android's part under Robolectric: starts the services the app starts, one instance per class,
 * hands bound services their binder, and runs everything posted until nothing is left.
 */
class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private final Queue<Runnable> asyncTasks = new ArrayDeque<>();
    /**
     * Read by reflection in settle to reach each IntentService's worker looper.
     */
    private final Field workerLooper = IntentService.class.getDeclaredField("mServiceLooper");
    /**
     * Incremented for each delivered start, so each onStartCommand gets a distinct start id.
     */
    private int startId;

    ServiceHost() throws ReflectiveOperationException {
        // Static state outlives a test in Robolectric's class loader
        for (Field field : new Field[]{AudioCacheService.class.getDeclaredField("caches"),
                LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        workerLooper.setAccessible(true);
        // AsyncTasks are queued instead of executed, and settle runs them on the test thread in
        // submission order.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks::add); // run by settle, none missed
        Audioplayer_1619768555_9022b6bf4a_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1619768330_1dda377a91_PlaylistManager.setCurrentPlaylist(null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate once; later lookups return this instance, so started and
            // bound calls reach the same object.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    ServiceHost bind(Class<? extends Service> serviceClass) {
        Intent bindIntent = new Intent(app, serviceClass);
        bindIntents.add(bindIntent);
        // The shadow answers a bindService whose intent filter-equals bindIntent with this
        // component and binder; the binder is taken from onBind(null) once, here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(null));
        return this;
    }

    /** Records the app's local broadcasts of the given actions. */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches a filter only if the filter has all of the intent's categories, so
        // without CATEGORY_DEFAULT broadcasts carrying it would not be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Each broadcast as the last part of its action, then its status if it has one. */
    static List<String> summary(List<Intent> broadcasts) {
        List<String> lines = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // E.g. an action ending in "broadcast.PLAYLIST_NOT_LOADED" with a STATUS extra of
            // "STALE" becomes "PLAYLIST_NOT_LOADED STALE".
            String line = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            for (String key : intent.getExtras() != null ? intent.getExtras().keySet() : new ArrayList<String>()) {
                // Any extra whose key ends in ".STATUS" is appended, in the Bundle's key order if
                // there are several.
                if (key.endsWith(".STATUS")) {
                    line += " " + intent.getStringExtra(key);
                }
            }
            lines.add(line);
        }
        return lines;
    }

    private boolean isBind(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            // filterEquals compares action, data, type, component and categories but not extras.
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Delivers started services and runs the main looper, the workers and AsyncTasks until idle. */
    void settle() throws Exception {
        // Each step can create work for the others, e.g. a started service posting a broadcast to
        // the main looper that starts another service, hence the loop; idling the workers does not
        // count as progress, and work they post is caught by the main-looper check.
        boolean progressed = true;
        while (progressed) {
            progressed = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; progressed = true) {
                if (isBind(intent)) {
                    continue; // Robolectric records bindService's intent too; binding starts nothing
                }
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) { // waits for its worker thread
                    shadowOf((Looper) workerLooper.get(service)).idle();
                }
            }
            for (Runnable task; (task = asyncTasks.poll()) != null; progressed = true) {
                task.run();
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                progressed = true;
            }
        }
    }
}
