/*
 * Lets a bound client reach the service object in-process through serviceReference.get(), which
 * returns null once the service has been collected.
 */
package com.velsafen.sira.nabawiya;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder both AudioService and AudioCacheService return from onBind. It holds the service
 * weakly, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
