/*
 * Drop-down for choosing a playback target. Its adapter puts a prompt at position 0, a no-devices
 * message at 1, the local device at 2 and the observed UPnP devices from 3 on. Picks arrive
 * through the item-selected listener installed in initialize, which sends position 1 back to the
 * prompt and otherwise maps the position to a device ID, stores it in selectedDevice and reports
 * it to the hook and the listener. The adapter observes the device list; each change redraws,
 * reapplies defaultDevice while nothing is chosen, and falls back to the local device when the
 * chosen one has left the list.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.daltevo.twoplayer.Upnp.UpnpDevice;

import java.net.URL;
import java.util.Observable;
import java.util.Observer;

public class DeviceSelector extends Spinner {
	public interface ShowDialogListener {
		public void onShowDialog();
	}

	public interface OnDeviceSelectedListener {
		public void onDeviceSelected(String deviceID);
	}

	/**
	 * Told the new device ID, which may be null, each time the selection changes.
	 */
	OnDeviceSelectedListener onDeviceSelectedListener;
	/**
	 * Called from performClick before the superclass handles the click.
	 */
	ShowDialogListener showDialogListener;
	
	/**
	 * null while the prompt is chosen, "uri:LocalDevice" for the local entry, otherwise the unique
	 * name of a UPnP device.
	 */
	private String selectedDevice;
	/**
	 * Device to restore. Each non-null selection overwrites it, so it follows the last real
	 * choice.
	 */
	String defaultDevice;
	private DeviceArrayAdapter deviceAdapter;

	public DeviceSelector(Context context) {
		super(context);

		initialize();
	}

	public DeviceSelector(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize();
	}

	public void setDevicePrompt(final String prompt) {
		// Updates the prompt shown as the first item in the list.
		deviceAdapter.setDevicePrompt(prompt);

	}

	protected void onShowDialog() {
		if (showDialogListener != null)
			showDialogListener.onShowDialog();
	}

	public void setShowDialogListener(final ShowDialogListener listener) {
		showDialogListener = listener;
	}

	@Override
	public boolean performClick() {
		// Notifies first, so a listener can act before the superclass opens the list.
		onShowDialog();
		return super.performClick();
	}

	/**
	 * Shared by both constructors. The adapter is created here because setDevicePrompt, setDevices
	 * and setDefaultDevice all reach it.
	 */
	private void initialize() {
		deviceAdapter = new DeviceArrayAdapter(getContext());
		super.setAdapter(deviceAdapter);

		super.setSelection(0);

		this.setBackgroundResource(R.drawable.btn_glass_dropdown);
		float density = getContext().getResources().getDisplayMetrics().density;
		// 18 dp in pixels, truncated: at density 1.5 this is 27 px. Only the left padding changes.
		int leftPadding = (int) (18 * density);

		this.setPadding(leftPadding, getPaddingTop(), getPaddingRight(),
				getPaddingBottom());

		super.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position,
					long id) {
				if (position == 1)
					// If the error prompt is selected, no dice. Return to the
					// prompt.
					DeviceSelector.this.setSelection(0);
				else {
					// Positions 0, 2 and higher are turned into a device ID here; position 0
					// yields null.
					DeviceSelector.this.onItemSelected(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}

	/**
	 * Lets getView use the built-in media-center icon instead of downloading one.
	 */
	protected static boolean IsMediaCenter(UpnpDevice device) {
		if (Utility.IsMediaPlayerDevice(device))
			return true;
		else
			return false;
	}

	public final String getDefaultDevice() {
		return defaultDevice;
	}

	/**
	 * Moves without animation, and skips the call when the spinner already sits at i.
	 */
	protected void safeSetSelection(int i) {
		if (super.getSelectedItemPosition() == i)
			return; // Don't set selected device here if nothing has actually
					// changed.
		super.setSelection(i, false);
	}

	/**
	 * null leaves both the stored default and the selection alone. A non-null value is kept even
	 * when no entry matches yet, so deviceObserver can retry once the device appears in the list.
	 */
	public final void setDefaultDevice(String defaultDeviceValue) {
		if (defaultDeviceValue == null) return;
		
		defaultDevice = defaultDeviceValue;
		if ("uri:LocalDevice".equals(defaultDeviceValue))
			safeSetSelection(2);
		else {
			// Only positions 3 and up hold UpnpDevice objects; lower positions return strings from
			// getItem.
			for (int i = 3; i < deviceAdapter.getCount(); ++i) {
				UpnpDevice item = (UpnpDevice) deviceAdapter.getItem(i);
				if (item.getDeviceUniqueName().equals(defaultDeviceValue)) {
					safeSetSelection(i);
					return;
				}
			}

			// Unknown device: show the prompt. onItemSelected maps position 0 to null, which does
			// not overwrite defaultDevice.
			safeSetSelection(0);
		}
	}

	public void setDevices(ObservableList<UpnpDevice> devices) {
		deviceAdapter.setDevices(devices);
	}

	/**
	 * Position p of 3 or more is devices.get(p - 3). With two devices getCount is 5 and position 4
	 * is the second device.
	 */
	public class DeviceArrayAdapter extends BaseAdapter implements
			SpinnerAdapter {
		Context context;
		ObservableList<UpnpDevice> devices;
	    String localDeviceName;
	    String localDeviceClass;

		/**
		 * Runs on each notification from the device list. The redraw comes first, so getCount and
		 * getItem already reflect the new list when the selection is checked.
		 */
		public Observer deviceObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				notifyDataSetChanged();
				
				// Nothing chosen yet: apply the stored default again, since it may now be present.
				if (getSelectedDevice() == null)
					setDefaultDevice(getDefaultDevice());
				else if (getSelectedDevice().equals("uri:LocalDevice"))
					return;
				else if (getSelectedDevice() == null)
					return;
				else
				{
					// Look for the chosen device among positions 3 and up; if it has left the
					// list, select the local device at position 2.
					boolean found = false;
					String selectedDevice = getSelectedDevice();
					for (int i = 3; i < deviceAdapter.getCount(); ++i) {
						UpnpDevice item = (UpnpDevice) deviceAdapter.getItem(i);
						if (item.getDeviceUniqueName().equals(selectedDevice)) {
							found = true;
							break;
						}
					}
					
					if (!found)
						DeviceSelector.this.setSelection(2);					
				}
			}
		};
		
		public DeviceArrayAdapter(Context context) {
			this.context = context;
			// Labels for the fixed local-device entry, read once here.
			localDeviceName = context.getResources().getString(R.string.android_local_device_name);
			localDeviceClass = context.getResources().getString(R.string.android_local_device_class);
		}
		
		public Context getContext() {
			return context;
		}
		
		/**
		 * The same list is a no-op, so the observer is not registered twice. Otherwise the
		 * observer moves from the old list to the new one, and a null list leaves only the three
		 * fixed entries.
		 */
		public void setDevices(ObservableList<UpnpDevice> value) {
			if (value == devices)
				return;

			if (devices != null)
				devices.deleteObserver(deviceObserver);

			devices = value;

			if (devices != null)
				devices.addObserver(deviceObserver);

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// First three entries are the prompt, the error message and the
			// local device.
			return (devices == null) ? 3 : 3 + devices.size();
		}

		/**
		 * Defaults. setDevicePrompt replaces the first; the error text has no setter.
		 */
		private String devicePrompt = "Select a target...";
		private String dropdownErrorPrompt = "No network devices found.";

		public String getDevicePrompt() {
			return devicePrompt;
		}

		public void setDevicePrompt(String value) {
			// Redraws only when the text actually changes.
			if (!this.devicePrompt.equals(value)) {
				this.devicePrompt = value;
				notifyDataSetChanged();
			}
		}

		@Override
		public Object getItem(int position) {
			if (position == 0)
				return getDevicePrompt();
			else if (position == 1)
				return dropdownErrorPrompt;
			else if (position == 2)
				return "LocalDevice";
			else
				return devices.get(position - 3);
		}

		@Override
		public long getItemId(int position) {
			// Positions 0, 1 and 2 get -3, -2 and -1; device entries use the device's own item ID.
			if (position < 3)
				return position - 3;
			else
				return devices.get(position - 3).getItemID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getView(position, convertView, parent, false);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getView(position, convertView, parent, true);
		}

		/**
		 * Inflates a fresh view on every call, without reusing convertView. dropDown selects the
		 * open-list variant: full device_view rows and empty placeholder rows, instead of compact
		 * rows in the closed spinner.
		 */
		private View getView(int position, View convertView, ViewGroup parent,
				boolean dropDown) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			final LinearLayout newView;
			TextView title;

			if (position == 0) {
				// Closed spinner showing the prompt: render its text.
				if (!dropDown) {
					String obj = (String) getItem(position);
					newView = new LinearLayout(getContext());
					vi.inflate(R.layout.device_prompt_item, newView, true);
					title = (TextView) newView.findViewById(R.id.devicePrompt);
					title.setText(obj);
				} else {
					// This item is for the drop down, so let's make an empty
					// one.
					newView = new LinearLayout(getContext());
					vi.inflate(R.layout.null_list_item, newView, true);
				}
			} else if (position == 1) {
				if (dropDown) {
					// This is the error message for the drop down list. We only
					// want to show it if there are no devices.
					if (devices == null || devices.size() == 0) {
						String obj = (String) getItem(position);
						newView = new LinearLayout(getContext());
						vi.inflate(R.layout.device_dropdown_prompt_item,
								newView, true);
						title = (TextView) newView
								.findViewById(R.id.devicePrompt);
						title.setText(obj);
					} else {
						// We have network devices, so we won't show this error
						// message.
						newView = new LinearLayout(getContext());
						vi.inflate(R.layout.null_list_item, newView, true);
					}
				} else {
					// The closed spinner at position 1 shows the error text, but the listener
					// moves the selection back to 0 right away.
					String obj = (String) getItem(position);
					newView = new LinearLayout(getContext());
					vi.inflate(R.layout.device_prompt_item, newView, true);
					title = (TextView) newView.findViewById(R.id.devicePrompt);
					title.setText(obj);
				}
			} else {
				if (position == 2) {
					newView = new LinearLayout(getContext());

					if (dropDown)
						vi.inflate(R.layout.device_view, newView, true);
					else
						vi.inflate(R.layout.device_view_compact, newView, true);

					final LazyImageView icon = (LazyImageView) newView
							.findViewById(R.id.deviceViewIcon);
					// The layout may lack any subview, hence the null checks.
					if (icon != null)
						icon.setImage(R.drawable.android_device_icon);
					
					// Get subviews and populate them.					
					title = (TextView) newView
							.findViewById(R.id.deviceViewDisplayName);
					if (title != null)
						title.setText(localDeviceName);

					title = (TextView) newView
							.findViewById(R.id.deviceViewDeviceType);
					if (title != null)
						title.setText(localDeviceClass);					
				} 
				else {
					UpnpDevice device = (UpnpDevice) getItem(position);
					newView = new LinearLayout(getContext());

					if (dropDown)
						vi.inflate(R.layout.device_view, newView, true);
					else
						vi.inflate(R.layout.device_view_compact, newView, true);

					final LazyImageView icon = (LazyImageView) newView
							.findViewById(R.id.deviceViewIcon);
					if (icon != null) {
						if (IsMediaCenter(device))
							icon.setImage(R.drawable.media_center);
						else {
							// Fetched only for devices that are not media centers. With no URL the
							// icon keeps what the layout inflated.
							final URL url = device.getIconURL(-1, 48);
							if (url != null)
								icon.setURL(device.getDeviceUniqueName(),
										device.getDeviceUniqueName(),
										url.toString());
						}
					}
					
					// Get subviews and populate them.					
					title = (TextView) newView
							.findViewById(R.id.deviceViewDisplayName);
					if (title != null)
						title.setText(device.getDisplayName());

					title = (TextView) newView
							.findViewById(R.id.deviceViewDeviceType);
					if (title != null)
						title.setText(device.getModelName());
				}
			}

			return newView;
		}
	}

	/**
	 * Maps a position to a device ID: 0 or 1 give null, 2 gives "uri:LocalDevice", and higher
	 * positions give the selected device's unique name. Only a non-null ID updates defaultDevice.
	 * The hook and the listener fire only when the ID differs from selectedDevice by
	 * Utility.compareStrings, so choosing the same device twice notifies once.
	 */
	protected void onItemSelected(int position) {
		String newSelectedDevice;
		if (position < 2)
			newSelectedDevice = null;
		else if (position == 2)
			newSelectedDevice = "uri:LocalDevice";
		else {
			UpnpDevice device = (UpnpDevice) getSelectedItem();
			newSelectedDevice = device.getDeviceUniqueName();
		}
		
		if (newSelectedDevice != null)
			defaultDevice = newSelectedDevice;
		
		if (!Utility.compareStrings(selectedDevice, newSelectedDevice)) {
			this.selectedDevice = newSelectedDevice;
			// selectedDevice is set before notifying, so callbacks see the new value through
			// getSelectedDevice.
			onItemSelected(newSelectedDevice);
			if (onDeviceSelectedListener != null)
				onDeviceSelectedListener.onDeviceSelected(newSelectedDevice);
		}
	}

	/**
	 * Empty hook for subclasses. It receives the new ID, possibly null, before the listener does.
	 */
	protected void onItemSelected(String uniqueDeviceName) {		
	}

	public String getSelectedDevice() {
		return selectedDevice;
	}

	public void setOnDeviceSelectedListener(
			OnDeviceSelectedListener onDeviceSelectedListener) {
		this.onDeviceSelectedListener = onDeviceSelectedListener;
	}
}
