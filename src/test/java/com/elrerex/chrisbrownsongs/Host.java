package com.elrerex.chrisbrownsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the Android host's part under Robolectric, which records startService and bindService but
 * runs no service: each started intent goes to one live instance of its service, and a bound
 * client gets the live service's binder. Robolectric records each bindService among the started
 * intents too; the app starts a service that binds only with an action, so an intent without one
 * to such a service is a bind and is not handed on.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> live = new HashMap<String, Service>();
    private final Set<String> bound = new HashSet<String>();
    private int startId;

    /** The one live instance of the service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> cls) {
        Service service = live.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            live.put(cls.getName(), service);
            final IBinder binder = service.onBind(new Intent(app, cls));
            if (binder != null) {
                bound.add(cls.getName());
                shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, cls), binder);
            }
        }
        return (T) service;
    }

    /**
     * Hands every recorded start to its service and delivers what the main thread has queued,
     * over and over, until done answers true; false when it has not after timeoutMillis.
     */
    boolean runUntil(final BooleanSupplier done, final long timeoutMillis) {
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getAction() == null &&
                    bound.contains(intent.getComponent().getClassName())) {
                    continue;
                }
                try {
                    final Class<? extends Service> cls = Class.forName(
                        intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (final ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
