/*
 * Placeholder media item of class virtualObject whose MediaObject is supplied later through
 * setObject, which notifies a registered listener.
 */
package com.daltevo.twoplayer.UpnpMedia;

public class VirtualMediaItem extends MediaItem
{
	MediaList.Page page;
	MediaObject object;
	
	UpdateListener updateListener;
	
	public interface UpdateListener { public void onPopulated(); }

	public VirtualMediaItem(MediaList.Page page)
	{
		super.setMediaClass("virtualObject");
	}

	public MediaObject getObject()
	{
		return object;
	}
	
	public void setUpdateListener(UpdateListener l)
	{
		updateListener = l;
	}

	/**
	 * The listener fires on every call, but only when it was registered beforehand.
	 */
	public void setObject(MediaObject mediaObject)
	{
		this.object = mediaObject;
		if(updateListener != null)
			updateListener.onPopulated();
	}
	
}
