/*
 * Spinner whose entries come from UpnpDeviceArrayAdapter, with list index i shown at position i +
 * 2; positions below 2 are not devices. setSelectedDeviceID stores the wanted device's unique name
 * and installs the item-selected listener, which reports the chosen device, or null when nothing
 * is selected, through FireOnDeviceSelected. setDeviceList attaches the adapter and observes the
 * list. On each change, the stored device is selected if it is present and the spinner still sits
 * on a non-device entry.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.daltevo.twoplayer.Upnp.UpnpDevice;
import com.daltevo.twoplayer.Upnp.UpnpDeviceArrayAdapter;

import java.util.Observable;
import java.util.Observer;

public class DeviceSpinner extends Spinner {
	public interface OnDeviceSelectedListener
	{
		public void onDeviceSelected(UpnpDevice device);
	}
	
	OnDeviceSelectedListener onDeviceSelectedListener;
	/**
	 * Unique name of the device to select; each reported selection also updates it.
	 */
	String selectedDeviceID;
	ObservableList<UpnpDevice> devices; 

	public DeviceSpinner(Context context) {
		super(context);
	}

	public void setSelectedDeviceID(String uniqueDeviceName)
	{
		this.selectedDeviceID = uniqueDeviceName;
		
		// The listener exists only after this method has run, so selections made before the first
		// call are not reported.
		super.setOnItemSelectedListener(new OnItemSelectedListener() {
			@SuppressWarnings("rawtypes")
			@Override
			public void onItemSelected(AdapterView adapterView, View view,
					int itemIndex, long itemID) {
				 if (itemIndex >= 2 && devices != null) {
                     // Position 2 maps to index 0 of the list.
                     UpnpDevice device = devices.get(itemIndex - 2);
                     FireOnDeviceSelected(device);
                 }
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				FireOnDeviceSelected(null);
			}
		});
	}
	
	public String getSelectedDeviceID()
	{
		return selectedDeviceID;
	}
	
	public void setOnDeviceSelectedListener(OnDeviceSelectedListener l)
	{
		onDeviceSelectedListener = l;
	}
	
	private void FireOnDeviceSelected(UpnpDevice device)
	{
		// A null device leaves selectedDeviceID unchanged.
		if (device != null)
			setSelectedDeviceID(device.getDeviceUniqueName());
		if (onDeviceSelectedListener != null)
			onDeviceSelectedListener.onDeviceSelected(device);
	}

	public DeviceSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DeviceSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * devices must be non-null, because the observer is added to it directly. idSelectionPrompt is
	 * a string resource ID passed to the adapter.
	 */
	public void setDeviceList(ObservableList<UpnpDevice> devices, int idSelectionPrompt)
	{
		this.devices = devices;

		SpinnerAdapter adapter = new UpnpDeviceArrayAdapter(getContext(), 
				devices, idSelectionPrompt, R.string.no_devices_list_item);
		
		devices.addObserver(new Observer() { 
		    @Override
		    public void update(Observable observable, Object data) {
		    	selectDeviceIfPresent();
		    }
		});

		super.setAdapter(adapter);
	}
	
	/**
	 * Searches the list by unique name. It moves only while the current position is below 2, so a
	 * device the user already chose is not overridden; a match at list index 1 selects position 3.
	 */
	private void selectDeviceIfPresent()
	{
		// See if the device is present in the list. If so, select it.
		int selectedIndex = -1;
		for (int i = 0; i < devices.size(); ++i)
		{
			UpnpDevice device = devices.get(i);
			if (device.getDeviceUniqueName().equals(selectedDeviceID))
			{
				selectedIndex = i;
				break;
			}
		}
		
		if (super.getSelectedItemPosition() < 2 && selectedIndex != -1)
			super.setSelection(selectedIndex + 2, false);
	}
}
