/*
 * A fixed tree-view folder entry whose label is read from an Android string resource and which
 * points at a node ID on a given service URL. It always reports itself as a container of type
 * "container" with the folder icon.
 */
package com.daltevo.media;

import android.content.Context;

import com.daltevo.netcaster.R;
import com.daltevo.xcontrols.TreeViewItem;

public class MenuTreeViewItem extends TreeViewItem
{
    private String nodeID;
    private String serviceURL;

    public MenuTreeViewItem(Context c, int stringResource, String serviceURL, String nodeID)
    {
        setText(c.getResources().getString(stringResource));
        this.nodeID = nodeID;
        this.serviceURL = serviceURL;
    }

    @Override
    public String getServiceUrl()
    {
        return serviceURL;
    }

    @Override
    public String getNodeID()
    {
        return nodeID;
    }

    @Override
    public String getPath()
    {
        // Menu nodes are addressed only by service URL and node ID, so no path is given.
        return null;
    }

    @Override
    public boolean isContainer()
    {
        return true;
    }

    @Override
    public String getContentType()
    {
        return "container";
    }

    @Override
    public int getIconResourceID()
    {
        return R.drawable.tv_folder;
    }
}
