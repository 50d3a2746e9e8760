/*
 * Exposes an observable device list to a spinner, with two fixed rows in front: position 0 is the
 * prompt string, position 1 the no-selection string, and position p is device p-2. The constructor
 * registers an observer that calls notifyDataSetChanged on each list change. The closed view and
 * the drop-down view share one row builder, which picks a layout from the position and a dropdown
 * flag.
 */
package com.daltevo.twoplayer.Upnp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.daltevo.twoplayer.LazyImageView;
import com.daltevo.twoplayer.ObservableList;
import com.daltevo.twoplayer.R;
import com.daltevo.twoplayer.Utility;

import java.net.URL;
import java.util.Observable;
import java.util.Observer;

public class UpnpDeviceArrayAdapter extends BaseAdapter implements SpinnerAdapter
{
	Context context;
	ObservableList<UpnpDevice> devices;
	int mResource;
	String promptString;
	String noSelectionString;
	
	public Context getContext()
	{
		return context;
	}
	
	public UpnpDeviceArrayAdapter(Context context, ObservableList<UpnpDevice> devices, int deviceListPromptStringId, int noSelectionStringId)
	{
		this.context = context;
		this.devices = devices;
		
	    devices.addObserver(new Observer()
	    {
	    	
			@Override
			public void update(Observable observable,
					Object data)
			{
				notifyDataSetChanged();
			}
		});
		
	    mResource = R.layout.device_view;
	    promptString = context.getResources().getString(deviceListPromptStringId);
	    noSelectionString = context.getResources().getString(noSelectionStringId);
	}
	
	

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	return getView(position, convertView, parent, false);
    }
    

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
    	return getView(position, convertView, parent, true);
    }

    
    /**
     * Row 0 shows the prompt only in the closed spinner and an empty row in the drop-down. Row 1
     * shows the no-selection text only in a drop-down with no devices. Device rows use the full
     * layout in the drop-down and the compact layout when closed.
     */
    private View getView(int position, View convertView, ViewGroup parent, boolean dropdown)
    {
    	LinearLayout view;

    	LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    	
    	if (position == 0)
    	{
    		if (!dropdown)
    		{
    			String item = (String)getItem(position);
    			view = new LinearLayout(getContext());
    	    	vi.inflate(R.layout.device_prompt_item, view, true);
    	    	TextView device_view_prompt = (TextView)view.findViewById(R.id.devicePrompt);
    	    	device_view_prompt.setText(item);
    		}
    		else
    		{
    			view = new LinearLayout(getContext());
    	    	vi.inflate(R.layout.null_list_item, view, true);
    	    	
    		}
    	}
    	else if (position == 1)
    	{
    		if (dropdown && devices.size() == 0)
    		{
    			String item = (String)getItem(position);
    			view = new LinearLayout(getContext());
    	    	vi.inflate(R.layout.device_dropdown_prompt_item, view, true);
    	    	TextView device_view_prompt = (TextView)view.findViewById(R.id.devicePrompt);
    	    	device_view_prompt.setText(item);
    		}
    		else
    		{
    			view = new LinearLayout(getContext());
    	    	vi.inflate(R.layout.null_list_item, view, true);
    	    	
    		}

    	}
    	else
    	{
	    	UpnpDevice item = (UpnpDevice)getItem(position);
	    	     
	    	view = new LinearLayout(getContext());
	    	if (dropdown)
	    		vi.inflate(mResource, view, true);
	    	else
	    		vi.inflate(R.layout.device_view_compact, view, true);
	    	
	    	LazyImageView image = (LazyImageView)view.findViewById(R.id.deviceViewIcon);
	    	if (image != null)
	    	{
	    		// Media-player devices get a bundled drawable; others ask for an icon 48 pixels
	    		// high of any width, and the image is left unset when no icon URL is found.
	    		if (Utility.IsMediaPlayerDevice(item))
	    		{
	    			image.setImage(R.drawable.media_center);
	    		}
	    		else
	    		{
	    			URL iconURL = item.getIconURL(-1, 48);
	    			if (iconURL != null)
	    				image.setURL(item.getDeviceUniqueName(), item.getDeviceUniqueName(), iconURL.toString());
	    		}
	    	}
	    	TextView device_view_display_name = (TextView)view.findViewById(R.id.deviceViewDisplayName);
	    	if (device_view_display_name != null)
	    		device_view_display_name.setText(item.getDisplayName());
	    	
	    	TextView device_view_device_type = (TextView)view.findViewById(R.id.deviceViewDeviceType);
	    	if (device_view_device_type != null)
	    		device_view_device_type.setText(item.getModelName());
    	}
    	
    	return view;
    }
    
    @Override
    public boolean hasStableIds()
    {
    	return true;
    }
 
    @Override
    public boolean isEnabled(int position)
    {
    	// The two fixed rows cannot be selected.
    	if (position < 2)
    		return false;
    	return true;
    }
    
	@Override
    public int getCount()
    {
    	// Two fixed rows are always counted, so an empty device list still gives 2.
    	return devices.size() + 2;
    }

	@Override
    public Object getItem(int position)
    {
		
    	return position == 0 ? promptString : position == 1 ? noSelectionString : devices.get(position - 2);
    }

	@Override
    public long getItemId(int position)
    {
		// The fixed rows use -1 and -2, while device IDs count up from 20, so no device ID
		// collides with them; hasStableIds relies on this.
		return position == 0 ? -1 : position == 1 ? -2 : devices.get(position - 2).getItemID();
    }
}
