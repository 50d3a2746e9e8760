/*
 * A menu entry in the media tree that carries a nesting level and a title, and passes selection
 * and long-click events on its child entries to one registered listener, along with itself and its
 * level.
 */
package com.daltevo.twoplayer.UpnpMedia;

import android.content.Context;
import android.content.res.Resources;

public class MenuMediaItem extends MediaObject {
	public MenuMediaItem(Context context,int level,String title) {
		this.context = context;
		setMediaClass("object.container.localMenu");
		initialize(level,title);
	}
	
	public MenuMediaItem(Context context,int level,int resid) {
		this.context = context;
		final Resources r = context.getResources();
		String title = r.getString(resid);
		initialize(level,title);
	}

	/**
	 * Both constructors end here, so every item ends up with media class container.menu, whatever
	 * was set before the call.
	 */
	void initialize(int level,String title) {
		this.level = level;
		setMediaClass("container.menu");
		setTitle(title);
	}
	
	int level;
	OnItemSelectedListener onItemSelectedListener;
	Context context;
	public interface OnItemSelectedListener {
		public void onItemSelected(MenuMediaItem parent,int level,MenuMediaItem item);
		public boolean onItemLongClick(MenuMediaItem parent,int level,MenuMediaItem item);
	}
	/**
	 * The argument must be a MenuMediaItem or the cast throws; with no listener set, the event is
	 * dropped.
	 */
	public void FireOnItemSelectedListener(MediaObject mediaObject) {
		if (onItemSelectedListener != null) {
			onItemSelectedListener.onItemSelected(this, level, (MenuMediaItem)mediaObject);
		}
	}
	/**
	 * Returns false when no listener is registered.
	 */
	public boolean FireOnItemLongClick(MediaObject mediaObject) {
		return onItemSelectedListener != null ? onItemSelectedListener.onItemLongClick(this, level, (MenuMediaItem)mediaObject) : false;
	}

	@Override
	protected void onDetachObservers() {
		super.onDetachObservers();
		// Clearing the listener stops a detached item from calling back into it.
		onItemSelectedListener = null;
	}

	public void setOnItemSelected(OnItemSelectedListener l) {
		onItemSelectedListener = l;
	}
	
}
