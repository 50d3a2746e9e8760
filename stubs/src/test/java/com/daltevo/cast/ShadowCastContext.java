/*
 * Stand-in for the Cast framework's CastContext (Google Play services' Cast engine, which is not on
 * this machine: the real getSharedInstance fails to load its module). Under a test or run that names
 * this shadow in @Config(shadows=...), getSharedInstance gives one context per process that keeps
 * the app-visibility listeners the app adds and removes; no Cast device is ever found through it.
 */
package com.daltevo.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.AppVisibilityListener;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.SessionProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@Implements(value = CastContext.class, isInAndroidSdk = false)
public class ShadowCastContext {
    private static CastContext instance;
    public final List<AppVisibilityListener> appVisibilityListeners = new ArrayList<>();

    @Implementation
    protected void __constructor__(Context context, CastOptions options, List<SessionProvider> providers) {
    }

    @Implementation
    protected static CastContext getSharedInstance(Context context) {
        if (instance == null) {
            instance = ReflectionHelpers.callConstructor(CastContext.class,
                    ClassParameter.from(Context.class, context.getApplicationContext()),
                    ClassParameter.from(CastOptions.class, null),
                    ClassParameter.from(List.class, null));
        }
        return instance;
    }

    @Implementation
    protected void addAppVisibilityListener(AppVisibilityListener listener) {
        appVisibilityListeners.add(listener);
    }

    @Implementation
    protected void removeAppVisibilityListener(AppVisibilityListener listener) {
        appVisibilityListeners.remove(listener);
    }

    @Resetter
    public static void reset() {
        instance = null;
    }
}
