package com.google.android.gms.predictondevice.utils;

/**
 * Implemented by the context (the fallback service) that owns the SingletonBinder, so
 * SingletonBinder.getInstance(Context, Class) can reach the engines through it.
 */
public interface SingletonHost {
    SingletonBinder getSingletonBinder();
}
