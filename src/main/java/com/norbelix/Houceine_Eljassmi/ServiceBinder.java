package com.norbelix.Houceine_Eljassmi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to a client in the same process. The reference is weak, so a client that
 * holds the binder does not keep a destroyed service alive; get() then returns null.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
