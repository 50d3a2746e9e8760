/*
 * Wraps a device's UPnP RenderingControl:1 service to read and set volume and mute per instance
 * and channel. The volume ceiling comes from the Volume state variable in the service description.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;

import com.daltevo.netcaster.R;
import com.daltevo.upnp.UpnpException;
import com.daltevo.upnp.UpnpScpdStateVariable;
import com.daltevo.upnp.UpnpService;

public class UpnpRenderingControlService extends UpnpService {

    public UpnpRenderingControlService(Context context, ClientDeviceInfo cdi, boolean downloadScpd) throws UpnpException {
        super(context, cdi, "urn:schemas-upnp-org:service:RenderingControl:1", downloadScpd ? R.raw.rendering_control_scpd : 0);
    }

    /**
     * "100" as the allowed maximum gives 100. A missing variable, missing range, missing maximum
     * or unparseable value gives 0, so 0 means no usable maximum.
     */
    public int getMaxVolume() {
        UpnpScpdStateVariable var = super.getStateVariableDescription("Volume");
        try {
            if (var != null && var.allowedValueRange != null && var.allowedValueRange.maximum != null) {
                return Integer.parseInt(var.allowedValueRange.maximum);
            }
        } catch (Throwable ex) {
            // Unparseable maximum; fall back to 0.
        }
        return 0;
    }

    public boolean getMute(int instanceId, String channel) throws UpnpException {
        Object ret[] = super.invokeAction("GetMute", instanceId, channel);
        // The first output must already be a Boolean; any other type throws ClassCastException,
        // and null throws NullPointerException on unboxing.
        return (Boolean) ret[0];
    }

    public int getVolume(int instanceId, String channel) throws UpnpException {
        Object ret[] = super.invokeAction("GetVolume", instanceId, channel);
        return (Integer) ret[0];
    }

    public void setVolume(int instanceId, String channel, int value) throws UpnpException {
        super.invokeAction("SetVolume", instanceId, channel, value);
    }

    public void setMute(int instanceId, String channel, boolean value) throws UpnpException {
        super.invokeAction("SetMute", instanceId, channel, value);
    }
}
