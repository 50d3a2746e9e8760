/*
 * Holds whichever Android host a caller has (a context, a service with an optional theme, an
 * activity or a fragment), together with a NetworkDeviceDirectory and a cached flag. From that
 * host it supplies a Glide RequestManager, a Context and a Theme. Each public constructor sets one
 * host. with() chooses Glide's scope by checking activity, service, fragment and then context,
 * while getContext checks context, service and activity before asking the fragment. unCached
 * returns a copy with cached turned off and leaves the original unchanged, so one host can serve
 * both cached and uncached loads.
 */
package com.daltevo.common;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.daltevo.media.NetworkDeviceDirectory;

/**
 * A wrapper for the activity, fragment, service or context within which
 * Glide will be used.
 */
public class GlideHost {
    public GlideHost(Context context, NetworkDeviceDirectory networkDeviceDirectory)
    {
        this.context = context;
        this.networkDeviceDirectory = networkDeviceDirectory;
    }

    /**
     * This is the only constructor that takes a theme, and getTheme returns that theme in
     * preference to the context's own.
     */
    public GlideHost(Service service, Resources.Theme theme, NetworkDeviceDirectory networkDeviceDirectory)
    {
        this.networkDeviceDirectory = networkDeviceDirectory;
        this.service = service;
        this.theme = theme;
    }

    public GlideHost(Activity activity, NetworkDeviceDirectory networkDeviceDirectory)
    {
        this.activity = activity;
        this.networkDeviceDirectory = networkDeviceDirectory;
    }

    public GlideHost(Fragment fragment, NetworkDeviceDirectory networkDeviceDirectory)
    {
        this.fragment = fragment;
        this.networkDeviceDirectory = networkDeviceDirectory;
    }

    /**
     * Used by unCached. The copy shares the same host and directory references, along with the
     * current cached flag.
     */
    private GlideHost(GlideHost copyFrom)
    {
        this.service = copyFrom.service;
        this.activity = copyFrom.activity;
        this.fragment = copyFrom.fragment;
        this.context = copyFrom.context;
        this.theme = copyFrom.theme;
        this.networkDeviceDirectory = copyFrom.networkDeviceDirectory;
        this.cached = copyFrom.cached;
    }

    public Context getContext() {
        if (context != null) {
            return context;
        }
        if (service != null) {
            return service;
        }
        if (activity != null) {
            return activity;
        }
        // Reached only for a fragment host. Fragment.getContext returns null while the fragment is
        // not attached.
        return fragment.getContext();
    }

    public Activity getActivity() {
        return activity;
    }
    public Fragment getFragment() {
        return fragment;
    }

    public RequestManager with()
    {
        // Glide ties requests to the lifecycle of the object passed in, so activity and fragment
        // hosts are checked before the plain context.
        if (activity != null) {
            return Glide.with(activity);
        }
        else if (service != null) {
            return Glide.with(service);
        }
        else if (fragment != null) {
            return Glide.with(fragment);
        }
        else if (context != null) {
            return Glide.with(context);
        }
        // Reached only when every host field is null, for example when a constructor was given
        // null.
        throw new RuntimeException("No provider.");
    }

    private Activity activity;
    private Fragment fragment;
    private Service service;
    private Context context;
    private NetworkDeviceDirectory networkDeviceDirectory;
    /**
     * Starts true; the only way to get false is through the copy made by unCached.
     */
    private boolean cached = true;
    private Resources.Theme theme;

    public boolean isCached() {
        return cached;
    }

    public GlideHost unCached() {
        GlideHost result = new GlideHost(this);
        result.cached = false;
        return result;
    }

    public NetworkDeviceDirectory getNetworkDeviceDirectory() {
        return networkDeviceDirectory;
    }

    public Resources.Theme getTheme() {
        if (theme != null) {
            return theme;
        }
        // With no stored theme, uses the theme of whichever Context getContext resolves.
        return getContext().getTheme();
    }
}
