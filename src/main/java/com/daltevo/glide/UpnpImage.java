/*
 * Holds what is needed to load one UPnP image: the client device, the node id and the node's list
 * of media resources. The getters feed the loader, and getKey supplies the Glide cache key from
 * the device URL for that node.
 */
package com.daltevo.glide;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;
import com.daltevo.media.MediaResource;
import com.daltevo.twoplayerservice.ClientDeviceInfo;

import java.util.List;

public class UpnpImage
{
    private final String nodeId;
    private final ClientDeviceInfo clientDevice;
    private final List<MediaResource> resources;


    public UpnpImage(ClientDeviceInfo clientDevice, String nodeId, List<MediaResource> resources)
    {
        this.nodeId = nodeId;
        this.clientDevice = clientDevice;
        this.resources = resources;
    }


    public ClientDeviceInfo getClientDevice() {
        return clientDevice;
    }


    public String getNodeId() {
        return nodeId;
    }


    public List<MediaResource> getResources() {
        return resources;
    }


    /**
     * The key is built only from the device's URL for the node, so two instances with the same
     * device and node share cache entries even if their resource lists differ.
     */
    public Key getKey()
    {
        return new ObjectKey(clientDevice.makeUpnpUrl(nodeId));
    }

}
