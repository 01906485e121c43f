package com.tordenor.nct127chainmvsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the client that binds it. The reference is weak, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service is collected; check before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
