package com.brirotec.touba;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service's instance to its clients in this process.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
