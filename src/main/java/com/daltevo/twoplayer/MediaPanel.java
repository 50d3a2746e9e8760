/*
 * Hosts one level of media browsing: a title bar, a MediaListView and a PlayerPanel inside a
 * flipper, where child 0 is the list and child 1 is the player. When the outer listener accepts a
 * tapped track, the panel flips to the player, except on video panels. Tapping album artwork flips
 * back to the list. Two ad slots alternate between instances through a static counter. The list's
 * ready state shows or clears the status view and restores the deferred scroll position.
 * setMediaList supplies the list that the title handlers and the selection callbacks pass on.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltevo.twoplayer.UpnpMedia.IContentDirectory;
import com.daltevo.twoplayer.UpnpMedia.MediaList;
import com.daltevo.twoplayer.UpnpMedia.MediaObject;
import com.daltevo.twoplayer.UpnpMedia.TrackMediaItem;

public class MediaPanel extends LinearLayout implements PanelWithStatusMessage, IFlippablePanel { 

	/**
	 * Used by all four flip animations.
	 */
	public static final int FLIP_DURATION = 525;
	
	MediaList mediaList;
	boolean showAds = true;
	boolean isReady;
	StatusView statusView;
	Flip3dAnimation flipInAnimation;
	Flip3dAnimation flipOutAnimation;
	Flip3dAnimation flipInReverseAnimation;
	Flip3dAnimation flipOutReverseAnimation;
	Animation fadeInAnimation;
	Animation fadeOutAnimation;
	PlayerPanel playerPanel;
	TextView mediaListTitleView;
	ViewFlipperEx flipperView;
	MediaListView mediaListView;
	AdContainer adView;
	/**
	 * Set by the caller and applied each time the ready state actually changes.
	 */
	int deferredScrollPosition;
	/**
	 * Records the child last requested through flipToView; it is not updated when the flip is
	 * skipped.
	 */
	int currentView;
	boolean isVideoPanel;
	int level;
	
	/**
	 * Shared by every MediaPanel, and its parity picks which ad slot a new panel uses.
	 */
	static int lastPosition;

	public MediaPanel(Context context, boolean showAds, boolean isVideoPanel) {
		super(context);

		this.showAds = showAds;
		this.isVideoPanel = isVideoPanel;
		
		initialize();
	}
	
	public void enableAdTimer(boolean enable) {
		if (adView != null) {
			adView.enableTimer(enable);
		}
	}
	
	private void initialize()
	{
		// The flip axis is chosen once, from the orientation at construction.
		boolean flipVertical = isLandscape();
    	// A forward flip turns the incoming child from 180 to 0 degrees and the outgoing one from
    	// 360 to 180; the reverse pair mirrors these.
    	flipInAnimation = new Flip3dAnimation(90 * 2, 0, FLIP_DURATION, flipVertical);
    	flipOutAnimation = new Flip3dAnimation(90 * 4, 90 * 2, FLIP_DURATION, flipVertical);
    	flipInReverseAnimation = new Flip3dAnimation(90 * 2, 90 * 4, FLIP_DURATION, flipVertical);
    	flipOutReverseAnimation = new Flip3dAnimation(0, 90 * 2, FLIP_DURATION, flipVertical);
    	fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
    	fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
      	
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.media_panel, this, true);

        AdContainer upperAdView = (AdContainer)findViewById(R.id.ad);
        AdContainer lowerAdView = (AdContainer)findViewById(R.id.adLower);
        
        // Layouts without a lower slot always use the upper one. Otherwise the counter decides:
        // the first panel sees 0 and takes the upper slot, the second sees 1 and takes the lower,
        // and the unused slot is hidden and disabled.
        if (lowerAdView == null) {
        	adView = upperAdView;
        }
        else {
        	if ((lastPosition++ & 1) == 0) {
        		adView = upperAdView;
        		lowerAdView.setVisibility(View.GONE);
        		lowerAdView.setEnabled(false);
        	}
        	else {
        		adView = lowerAdView;
        		upperAdView.setVisibility(View.GONE);
        		upperAdView.setEnabled(false);
        	}
        }         	
        
        if (!showAds) {
        	adView.setEnabled(false);
        }
        
    	statusView = (StatusView)findViewById(R.id.statusMessageView);

    	statusView.setInAnimation(fadeInAnimation);
    	// Starts in the not-ready display, the same call that setIsReady(false) makes.
    	statusView.setStatus(null, true, false);

    	flipperView = (ViewFlipperEx)findViewById(R.id.flipperView);
    
		mediaListView = (MediaListView)findViewById(R.id.mediaListView);
		playerPanel = (PlayerPanel)findViewById(R.id.playerPanel);
		// Player updates stay suspended while the list is showing; flipToView resumes them only
		// for child 1.
		playerPanel.setSuspendUpdates(true);
		
		mediaListTitleView = (TextView)findViewById(R.id.mediaListTitle);
		mediaListTitleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				// The title flips to the player only if the list holds at least one track, is not
				// a transport-status list, and this is not a video panel.
				if (flipperView != null && containsAudio() && mediaList != null && !mediaList.isTransportStatusList() && !getIsVideoPanel()) {
					flipToView(1, true, true);
				}
			}
		});		

		mediaListTitleView.setLongClickable(true);
		mediaListTitleView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return FireOnMediaListLongClick();
			}
		});


		
		mediaListView.setOnMediaItemSelected(new MediaItemSelectedListener() {
		
			@Override
			public void onMediaItemSelected(int level, MediaObject item) {
				MediaPanel.this.FireOnMediaItemSelected(level, item);
			}

			@Override
			public boolean onLongClick(int level, MediaObject trackMediaItem) {
				return MediaPanel.this.FireOnMediaItemLongClick(level, trackMediaItem);
			}
		});

        playerPanel.setOnAlbumArtworkClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				flipToView(0, true, true);
			}
		});
	}

	private boolean getIsLicensed(Context context) {
	
		return false;
	}

	/**
	 * Stops at the first TrackMediaItem; an empty or null list gives false.
	 */
	private boolean containsAudio() {
		if (mediaList != null) {
			for (int i = 0; i < mediaList.size(); i++) {
				
				MediaObject o = mediaList.get(i);
				if (o instanceof TrackMediaItem) {
					return true;
				}			
			}
		}
		return false;		
	}

	private boolean isLandscape() {
		return Utility.isLandscape(getContext());
	}

	public void setMediaList(IContentDirectory contentDirectory, int level, MediaList mediaList) {
		
		this.mediaList = mediaList;
		this.level = level;
		
		MediaListView mediaListView = (MediaListView)findViewById(R.id.mediaListView);
		mediaListView.setMediaList(contentDirectory, level, mediaList);
		
		FrameLayout separator = (FrameLayout)findViewById(R.id.mediaTitleSeparator);
		
		// A null title hides both the title and its separator.
		if (mediaList.getTitle() != null) {
			mediaListTitleView.setText(mediaList.getTitle());
			mediaListTitleView.setVisibility(View.VISIBLE);
			separator.setVisibility(View.VISIBLE);
		}
		else {
			mediaListTitleView.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		}
		
		mediaList.setIsReadyChangedListener(new MediaList.IsReadyChangedListener() {

			@Override
			public void onIsReadyChanged(MediaList list, boolean isReady) {
				setIsReady(isReady);
			}
		});
		
		// Syncs with the list's current state, because the listener above only reports later
		// changes.
		setIsReady(mediaList.getIsReady());
	}

	public boolean getIsReady() {
		return isReady;
	}
	
	public void setIsReady(boolean value) {
		// Nothing happens when the value is unchanged, so the scroll position is restored only on
		// a real transition in either direction.
		if (isReady != value) {
			isReady = value;
			
			if (isReady) {
				statusView.clearStatus();
			}
			else {
				statusView.setStatus(null, true, false);
			}
			
			MediaListView mediaListView = (MediaListView)findViewById(R.id.mediaListView);
			if (mediaListView != null) {
				mediaListView.restoreScrollPosition(deferredScrollPosition);
			}
		}
	}
	
	public void setOnMediaItemSelectedListener(MediaListItemSelectedListener mediaItemSelectedListener) {
		this.mediaItemSelectedListener = mediaItemSelectedListener;
	}

	MediaListItemSelectedListener mediaItemSelectedListener;
	
    public interface MediaListItemSelectedListener {
    	boolean onMediaItemSelected(int level, MediaObject item, MediaList mediaList);
    	boolean onMediaItemLongClick(int level, MediaObject trackMediaItem, MediaList mediaList);
    	boolean onMediaListLongClick(int level, MediaList mediaList);
    }
    
    protected boolean FireOnMediaListLongClick() {		
		return (mediaItemSelectedListener != null) ? mediaItemSelectedListener.onMediaListLongClick(level, mediaList) : false;
	}
    
    protected boolean FireOnMediaItemLongClick(int level, MediaObject trackMediaItem) {		
		return (mediaItemSelectedListener != null) ? mediaItemSelectedListener.onMediaItemLongClick(level, trackMediaItem, mediaList) : false;
	}

    private void FireOnMediaItemSelected(int level, MediaObject item) {
		if (mediaItemSelectedListener != null) {
				boolean success = mediaItemSelectedListener.onMediaItemSelected(level, item, mediaList);
			
				// The flip happens only when the listener returns true for a track.
				if (success && (item instanceof TrackMediaItem)) {
					if (!getIsVideoPanel()) {
						flipToView(1, true, true);
					}
				}
		}
	}

	public void setDeferredScrollPosition(int value) {
		deferredScrollPosition = value;
	}

	public int getSavedScrollPosition() {
		int result = 0;
		
		MediaListView mediaListView = (MediaListView)findViewById(R.id.mediaListView);
		if (mediaListView != null) {
			result = mediaListView.getSavedScrollPosition();
		}
		
		return result;
	}

	@Override
	public void clearStatusMessage() {
		setIsReady(true);
	}
	
	@Override
	public int getCurrentFlipView() {
		return currentView;
	}
	
	@Override
	public void flipToView(int view, boolean animate, boolean forward) {
	
		if (flipperView != null) {

			// Asking for the child already shown does nothing, not even the suspend toggle.
			if (view != flipperView.getDisplayedChild()) {
				playerPanel.setSuspendUpdates(view == 1 ? false : true);
	
				currentView = view;
				// The animations are set before setDisplayedChild because the flipper applies
				// whichever ones are set when the child changes.
				if (animate) {
					if (forward) {
						flipperView.setInAnimation(flipInAnimation);
						flipperView.setOutAnimation(flipOutAnimation);
					}
					else {
						flipperView.setInAnimation(flipInReverseAnimation);
						flipperView.setOutAnimation(flipOutReverseAnimation);
					}
				}
				else {
					flipperView.setInAnimation(null);
					flipperView.setOutAnimation(null);
				}
	    	
				flipperView.setDisplayedChild(view);
			}
		}
	}
	
	@Override
	public void cleanUp() {
		if (mediaListView != null) {
			mediaListView.cleanUp();
		}
	}

	@Override
	public void setAVTransportService(AVTransportService service) {
		playerPanel.setAVTransportService(service);
	}

	@Override
	public void setWorkspaceChildrenDrawnWithCacheEnabled(boolean value) {
		super.setChildrenDrawingCacheEnabled(value);
	}

	@Override
	public boolean isFastScrolling() {
		 return mediaListView.getIsFastScrollActive();
	}
	
	public void setIsVideoPanel(boolean isVideoPlayer) {
		this.isVideoPanel = isVideoPlayer;
	}

	public boolean getIsVideoPanel() {
		return isVideoPanel;
	}
}
