package com.bribera.nadadering.arenaofvalor;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the local service itself. */
public class AudioBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public AudioBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
