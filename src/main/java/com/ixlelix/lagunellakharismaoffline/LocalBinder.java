package com.ixlelix.lagunellakharismaoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service; serviceReference gives the service itself.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        // Held weakly, so the binder doesn't keep the service alive; get() may return null.
        serviceReference = new WeakReference<>(service);
    }
}
