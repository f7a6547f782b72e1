package com.RalteZa.suarajangkrikmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service; the reference is weak so the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> reference;

    ServiceBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}
