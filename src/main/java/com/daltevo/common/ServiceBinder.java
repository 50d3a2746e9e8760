/*
 * Binds to a service named by the subclass, converts its binder to T through the subclass, and
 * fans connection events out to registered listeners. The connected service is cached, so a
 * listener added later is called at once, and the cache is cleared on disconnect. bind works once
 * until unbind; close stops later connections from being reported, clears listeners and unbinds.
 * The onConnected and onDisconnected hooks run after the listeners.
 */
package com.daltevo.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds to a local service and notifies listeners when it connects or disconnects.
 * @param <T>
 */
public abstract class ServiceBinder<T> implements Closeable {
    public interface Listener<T> {
        void onConnected(T service);
        void onDisconnected();
    }

    private static class Reference<T> {
        T value;
    }

    private List<Listener<T>> listeners;
    private boolean bound;
    private boolean closed;
    private T boundResult;
    private Context context;

    // Converts the raw binder into the service object.
    protected abstract T convertBinder(IBinder binder);

    // Gets the service that we're binding to
    protected abstract Class getServiceClass();

    protected ServiceBinder() {
        listeners = new ArrayList<>();
    }

    /**
     * With a service cached, the new listener gets onConnected immediately, from inside this call.
     */
    public void addListener(Listener<T> listener) {
        listeners.add(listener);
        if (boundResult != null) {
            listener.onConnected(boundResult);
        }
    }

    public void removeListener(Listener<T> listener) {
        listeners.remove(listener);
    }

    private void fireConnected(T result) {
        boundResult = result;
        for (Listener<T> listener: listeners) {
            listener.onConnected(boundResult);
        }

        // Give polymorphic classes that store custom listener lists a chance to do their thing
        onConnected(result);
    }

    protected void onConnected(T result) {
    }

    /**
     * Listeners hear only if a service was connected, but the hook always runs. The list is copied
     * because the wrapper from bind(Context, Listener) removes itself while being notified, which
     * would break iteration over the live list.
     */
    private void fireDisconnected() {
        if (boundResult != null) {
            for (Listener<T> listener : new ArrayList<>(listeners)) {
                listener.onDisconnected();
            }
        }
        onDisconnected();
        boundResult = null;
    }

    protected void onDisconnected() {
    }

    /**
     * Convenience method that registers the listener and removes it again once disconnected.
     * @param context   Context used to bind the service.
     * @param listener  Listener for events.
     */
    @SuppressWarnings("Convert2Lambda")
    public void bind(Context context, Listener<T> listener) {
        // The wrapper passes itself to removeListener, so it is kept in a holder its own anonymous
        // class can reach.
        final Reference<Listener<T>> wrapper = new Reference<>();
        wrapper.value = new Listener<T>() {
            @Override
            public void onConnected(T service) {
                listener.onConnected(service);
            }

            @Override
            public void onDisconnected() {
              listener.onDisconnected();
              removeListener(wrapper.value);
            }
        };
        addListener(wrapper.value);
        bind(context);
    }

    /**
     * Throws IllegalStateException on a second bind before unbind, and SecurityException when
     * bindService returns false.
     */
    public void bind(Context context) throws SecurityException {
        if (bound) {
            throw new IllegalStateException("Service is already bound.");
        }

        this.context = context;

        Intent serviceIntent = new Intent(context, getServiceClass());

        bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            throw new SecurityException("Service not found, or permission deneid");
        }
    }

    public void unbind() {
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Runs the onDisconnected hook directly without notifying listeners, then drops them all.
     */
    public void close() {
        closed = true;
        this.onDisconnected();
        listeners.clear();
        unbind();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            fireDisconnected();
        }

        @Override
        public void onBindingDied(ComponentName componentName) {
        }

        @Override
        public void onNullBinding(ComponentName componentName) {
        }

        // The converted service is reported only while the binder is not closed.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
          T service = convertBinder(serviceBinder);
          if (!closed) {
            // Don't notify once closed
            fireConnected(service);
          }
        }
      };
}
