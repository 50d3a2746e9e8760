/*
 * Keeps a DeviceSelector and an AVTransportService in step in both directions. A user pick goes to
 * the service through onItemSelected, the service reports its selection back through
 * transportObserver, and opening the dialog asks the service to scan again.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class OutputDeviceSelector extends DeviceSelector {

	AVTransportService transportService;
	
	public OutputDeviceSelector(Context context) {
		super(context);
	}

    public OutputDeviceSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    TransportControlObserver transportObserver=new TransportControlObserver(){

		@Override
		public void onTransportInfoChanged(AVTransportService.TransportInfo transportInfo) {
		}

		@Override
		public void onTransportStateChanged(AVTransportService.TransportState state) {
		}

		@Override
		public void onError(Exception error) {
		}

		@Override
		public void onSelectedDeviceChanged(String selectedDevice) {
        	// A null selection from the service moves the list back to its first entry, and
        	// setSelection is skipped when it is already there.
        	if (selectedDevice!=null){
	        	setDefaultDevice(selectedDevice);
	        }else{
	        	if (getSelectedItemPosition()!=0){
	        		setSelection(0);
	        	}
	        }
		}

		@Override
		public void onAlbumArtworkChanged(Drawable albumArtwork) {
			
		}

		@Override
		public void onLocationChanged(String id, String displayName) {}
    	
    };
	
	@Override
	protected void onItemSelected(String selectedDeviceID){
		if (transportService!=null){
			String currentDevice=transportService.getCurrentDeviceID();
			// Only a choice that differs from the service's current device is forwarded; a null ID
			// is still forwarded but leaves defaultDevice unchanged.
			if (!Utility.compareStrings(currentDevice, selectedDeviceID)){
				if (selectedDeviceID!=null){
	    			defaultDevice=selectedDeviceID;
	    		}
				transportService.setSelectedDevice(selectedDeviceID);
			}
		}
    }
	
	@Override
	protected void onShowDialog() {
		super.onShowDialog();
		
		if (transportService!=null){
			transportService.scanForDevices();
		}
	}
	
	/**
	 * Detaches from the previous service first and clears its devices, then loads devices and the
	 * default from the new one; passing null only detaches.
	 */
	public void setAVTransportService(AVTransportService value){
		if (transportService!=null){
			setDevices(null);
			transportService.unobserve(transportObserver);
		}
		
		transportService=value;
		if (transportService!=null){
			transportService.observe(transportObserver);
			setDevices(transportService.getOutputDevices());
			setDefaultDevice(transportService.getDefaultDeviceID());
		}
	}
}
