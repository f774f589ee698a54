package com.google.android.gms.predictondevice.utils;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.google.android.gms.predictondevice.jni.zzb;
import com.google.android.gms.predictondevice.jni.zzc;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

/**
 * A binder to keep track of singleton class instances.
 */
public class SingletonBinder {
  @GuardedBy("this")
  private final Map<Class<?>, Object> instances;

  /**
   * Creates the binder and registers the engine instances.
   */
  public SingletonBinder(Context context) {
    // Both engines are created eagerly, so getInstance(Class) returns null only for a class that
    // is not registered here.
    this.instances = new HashMap<>();
    // Registers implementing classes here.
    instances.put(zzb.class, new zzb(context));
    instances.put(zzc.class, new zzc(context));
  }

  public void destroy() {
    // Both engines are released, whether or not either was used.
    getInstance(zzb.class).zzk();
    getInstance(zzc.class).zzk();
  }

  @Nullable
  public static <T> T getInstance(Context context, Class<T> clazz) {
    // Only the hosting service can resolve instances. Any other context yields null.
    if (context instanceof SingletonHost) {
      return ((SingletonHost)context).getSingletonBinder().getInstance(clazz);
    } else {
      return null;
    }
  }

  /**
   * Get a singleton instance of given type.
   *
   * @return Singleton instance.
   */
  @SuppressWarnings("unchecked") // Guaranteed by the way instances inserted.
  @VisibleForTesting
  public synchronized <T> T getInstance(Class<T> clazz) {
    // Synchronized on this binder, which guards the instances map.
    if (instances.containsKey(clazz)) {
      return (T) instances.get(clazz);
    } else {
      return null;
    }
  }
}
