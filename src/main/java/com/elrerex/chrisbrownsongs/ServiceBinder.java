package com.elrerex.chrisbrownsongs;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind; a bound client gets the service back from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
