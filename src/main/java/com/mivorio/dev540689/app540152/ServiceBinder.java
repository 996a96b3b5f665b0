package com.mivorio.dev540689.app540152;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a local service returns from onBind: a client takes the service from serviceReference. */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
