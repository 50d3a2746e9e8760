/*
 * Stand-in for the Android system that hosts the app: under Robolectric nothing creates a service
 * when the app binds it, so this creates the app's own services (NetCasterService,
 * LocalPlayerService, CopyService) and hands their binders to every bindService call for them.
 */
package com.daltevo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.daltevo.twoplayerservice.LocalPlayerService;
import com.daltevo.twoplayerservice.NetCasterService;
import com.daltevo.twoplayerservice.copyservice.CopyService;

import org.robolectric.Robolectric;

public final class AndroidHost {
    private AndroidHost() {}

    /** Creates the app's services and lets bindService reach them, as Android would. */
    public static void startServices(Application app) {
        host(app, NetCasterService.class, NetCasterService.createIntent(app));
        host(app, LocalPlayerService.class, new Intent(app, LocalPlayerService.class));
        host(app, CopyService.class, new Intent(app, CopyService.class));
    }

    private static void host(Application app, Class<? extends Service> cls, Intent bindIntent) {
        Service service = Robolectric.buildService(cls, bindIntent).create().get();
        IBinder binder = service.onBind(bindIntent);
        ComponentName name = new ComponentName(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, name, binder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), name, binder);
    }
}
