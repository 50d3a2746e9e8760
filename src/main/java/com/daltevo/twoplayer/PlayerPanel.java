/*
 * Shows what an AVTransportService is playing: title, album and artist, either in one marquee line
 * or in three fields, plus album artwork and a delayed loading indicator. setAVTransportService
 * passes the service to the transport and seek bar views and registers transportObserver, whose
 * info and artwork callbacks drive the display. waitForItemUpdate blanks the text and ignores
 * updates until the awaited item arrives. setSuspendUpdates freezes the display and holds back
 * only the latest artwork change, which it replays on resume.
 */
package com.daltevo.twoplayer;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PlayerPanel extends RelativeLayout {

	AVSeekBar seekBarView;
	TextView titleView;
	TextView artistView;
	TextView albumView;
	
	TextView marqueeView;
	ImageFlipperView albumArtworkView;
	AVTransportView transportView;
	OnClickListener albumArtworkClickListener;
	ProgressDialog progressDialog;
	
	AVTransportService transportService;
	LinearLayout loadingPanel;
	
	public PlayerPanel(Context context) {
		super(context);
		initialize();
	}
	
    public PlayerPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
    }
	
	/**
	 * Inflates player_panel into this layout and looks up its parts. If marqueeView is not found,
	 * the three separate text views are used instead.
	 */
	private void initialize(){
		LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.player_panel, this, true);
		
		seekBarView=(AVSeekBar)findViewById(R.id.seekBar);
		albumArtworkView=(ImageFlipperView)findViewById(R.id.albumArtworkView);
		albumArtworkView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				FireOnAlbumArtworkClick();
			}
			
		});
		
		marqueeView=(TextView)findViewById(R.id.marqueeView);
		titleView=(TextView)findViewById(R.id.playerPanelTitleView);
		albumView=(TextView)findViewById(R.id.playerPanelAlbumView);
		artistView=(TextView)findViewById(R.id.playerPanelArtistView);
		
		transportView=(AVTransportView)findViewById(R.id.transportView);
		
		loadingPanel=(LinearLayout)findViewById(R.id.loadingPanel);
		
	}
	
	public void setOnAlbumArtworkClickListener(OnClickListener value){
		albumArtworkClickListener=value;
	}

	private void FireOnAlbumArtworkClick(){
		if (albumArtworkClickListener!=null){
			albumArtworkClickListener.onClick(this);
		}
	}
	
	/**
	 * Artwork already present on the new service is set with the flag false, while change
	 * callbacks pass true. No transport info is pulled here, so the text waits for the next
	 * onTransportInfoChanged.
	 */
	public void setAVTransportService(AVTransportService service){
		if (transportView!=null){
			transportView.setAVTransportService(service);
		}
		if (seekBarView!=null){
			seekBarView.setAVTransportService(service);
		}
		if (transportService!=null){
			transportService.unobserve(transportObserver);
		}
		
		transportService=service;
		if (transportService!=null){
			transportService.observe(transportObserver);
			 {
				if (service.getAlbumArtwork()!=null){
					albumArtworkView.setImageDrawable(service.getAlbumArtwork(),false);
				}
			}
		}
	}
	
    TransportControlObserver transportObserver=new TransportControlObserver(){

		@Override
		public void onTransportInfoChanged(AVTransportService.TransportInfo transportInfo) {
			updateTransportInfo(transportInfo);
		}

		@Override
		public void onTransportStateChanged(AVTransportService.TransportState state) {
			
		}

		@Override
		public void onError(Exception error) {
			
		}

		@Override
		public void onSelectedDeviceChanged(String selectedDevice) {
		}
		
		@Override
		public void onAlbumArtworkChanged(Drawable albumArtwork) {
			if (albumArtworkView!=null){
				if (suspendUpdates){	
					suspendedArtworkChange=albumArtwork;
				}else{
					// mutate gives this view its own drawable state, so changes made here do not
					// affect other users of the same drawable.
					albumArtworkView.setImageDrawable(albumArtwork==null?null:albumArtwork.mutate(), true);
				}
			}
		}


		@Override
		public void onLocationChanged(String id, String displayName) {}
    	
    };

    String albumArtworkCacheKey;
    String currentArtworkURI="";
    String waitingForItem;
    String waitingFromItem;
    String lastItemID;
    Drawable suspendedArtworkChange;
    
    /**
     * Records the awaited item and the item playing now, then blanks the text.
     */
    void waitForItemUpdate(String itemID){
    	waitingForItem=itemID;
    	waitingFromItem=lastItemID;
    	
    	if (marqueeView != null) {
    		marqueeView.setText("");
		} else {
			titleView.setText("");
	    	artistView.setText("");
	    	albumView.setText("");
		}
    }
    
	public boolean getSuspendUpdates() {
		return suspendUpdates;
	}

	/**
	 * Resuming replays only the most recent held-back artwork; text updates skipped while
	 * suspended are not replayed.
	 */
	public void setSuspendUpdates(boolean value) {
		if (suspendUpdates!=value){
			suspendUpdates = value;
			if (!suspendUpdates && suspendedArtworkChange!=null){
				albumArtworkView.setImageDrawable(suspendedArtworkChange.mutate(),false);
				suspendedArtworkChange=null;
			}
		}
	}

	private boolean suspendUpdates;
	private void updateTransportInfo(AVTransportService.TransportInfo transportInfo) {
		// Updated even while suspended, so that waitForItemUpdate records the newest item as the
		// one to move away from.
		lastItemID=transportInfo.itemID;
		if (!suspendUpdates){
			
			// The wait ends when the awaited item arrives or when the item differs from the one
			// playing when the wait began. For example, when waiting for "b" from "a", an update
			// for "a" keeps the text blank, and an update for "b" or "c" ends the wait.
			if (waitingForItem!=null && (waitingForItem.equals(transportInfo.itemID) || !Utility.compareStrings(waitingFromItem, transportInfo.itemID))){
				waitingForItem=null;
			}
			if (waitingForItem==null){
			    setIsDownloading(transportInfo.isDownloading);
			    
			    if (marqueeView != null) {
			    	
			    	// Joins the non-empty fields with ", " in title, album, artist order, so title
			    	// "X", an empty album and artist "Y" give "X, Y".
			    	StringBuilder sb = new StringBuilder();
			    	boolean first=true;
			    	if(!Utility.isNullOrEmpty(transportInfo.title)){
			    		sb.append(transportInfo.title);
			    		first=false;
			    	}
			    	
			    	if (!Utility.isNullOrEmpty(transportInfo.album)){
			    		if (!first){
			    			sb.append(", ");
			    		}
			    		sb.append(transportInfo.album);
			    		first=false;
			    	}
			    	
			    	if (!Utility.isNullOrEmpty(transportInfo.artist)){
			    		if (!first){
			    			sb.append(", ");
			    		}
			    		sb.append(transportInfo.artist);
			    	}
			    	
			    	if (sb.length()==0){
			    		sb.append(" ");
			    	}
			    	String text=sb.toString();
			    	
			    	// The view is touched only when the text differs, so identical updates leave
			    	// it alone.
			    	if (!text.equals(marqueeView.getText())){
			    		marqueeView.setText(text);
			    		marqueeView.setSelected(true);
			    	}
			    	
				} else {
		
					if (!Utility.compareStrings(titleView.getText(), transportInfo.title)){
			        	
			        	titleView.setText(transportInfo.title);
			        }
			        if (!Utility.compareStrings(albumView.getText(), transportInfo.album)){
			        	albumView.setText(transportInfo.album);
			        }
			        if (!Utility.compareStrings(artistView.getText(), transportInfo.artist)){
			        	artistView.setText(transportInfo.artist);
			        }
				}
			}
		}
	}

	boolean isDownloading;
    Handler handler=new Handler();
    
    /**
     * Entering the downloading state posts showDownloadTask for 5000 ms later, so the panel
     * appears only for downloads that last that long. Leaving the state cancels the pending task
     * and hides the panel.
     */
    private void setIsDownloading(boolean isDownloading){
    	if (this.isDownloading!=isDownloading){
	    	this.isDownloading=isDownloading;
	    	if (isDownloading){
	    		handler.postDelayed(showDownloadTask, 5000);
	    	}else{
	    		handler.removeCallbacks(showDownloadTask);
	    		if (loadingPanel!=null){
	    			loadingPanel.setVisibility(View.GONE);
	    		}
	    	}
    	}
    }
    
    Runnable showDownloadTask=new Runnable(){
		@Override
		public void run() {
			// Checks the flag again at run time, so the panel shows only if downloading is still
			// in progress.
			if (isDownloading && loadingPanel!=null){
	    		loadingPanel.setVisibility(View.VISIBLE);
	    	}
		}
    	
    };
    
    
}
