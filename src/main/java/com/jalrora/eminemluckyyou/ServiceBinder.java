/*
 * Holds the service only weakly, so the binder does not keep it alive, and get() returns null once
 * the service is collected.
 */
package com.jalrora.eminemluckyyou;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; serviceReference.get() gives the service.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
