package com.mivorio.dev137436.app228491;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound service's clients: it holds the service weakly.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
