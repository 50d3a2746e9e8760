/*
 * Wraps a device's RenderingControl service to read and set the Master channel volume of instance
 * 0. beginInitialize fetches the service description, reads the current volume, then takes the
 * Volume state variable's allowed range as minimum, maximum and step. canSetVolume becomes true
 * only when that range is read in full. A failed volume read still ends in onEndInitialize; only a
 * failed description fetch reaches onError. The limits stay at zero until initialization has read
 * them.
 */
package com.daltevo.twoplayer.UpnpMedia;

import com.daltevo.twoplayer.Upnp.UpnpDevice;
import com.daltevo.upnp.UpnpException;
import com.daltevo.twoplayer.Upnp.UpnpScpdDescription;
import com.daltevo.twoplayer.Upnp.UpnpScpdStateVariable;
import com.daltevo.twoplayer.Upnp.UpnpService;
import com.daltevo.twoplayer.Utility;

public class UpnpRenderingControl
{
	UpnpService service;

	int minimumVolume;
	int maximumVolume;
	int volumeStep;
	int currentVolume;
	
	protected boolean canSetVolume;
	
	public int getMinimumVolume()
	{
		return minimumVolume;
	}

	public int getMaximumVolume()
	{
		return maximumVolume;
	}

	public int getVolumeStep()
	{
		return volumeStep;
	}

	public interface GetVolumeListener
	{
		public void onEndGetVolume(int volume);
		public void onError(Exception ex);
	}
	
	/**
	 * The value is stored before the call, so getCurrentVolume reports it while the action is
	 * pending and also if the action fails. The callback runs on success, on failure and when the
	 * call cannot start. The arguments are InstanceID 0, channel Master and the new volume.
	 */
	public void beginSetCurrentVolume(int value, final EndSetCurrentVolume callback)
	{
		this.currentVolume = value;
		
		final EndSetCurrentVolume myCallback = callback;
		try
		{
			service.beginInvokeAction("SetVolume",
					new Object[] { 0, "Master", value }
			, new com.daltevo.twoplayer.Upnp.UpnpService.EndInvokeAction()
				{
					@Override
					public void OnEndInvokeAction(Exception ex, Object[] returnValues)
					{
						// TODO Handle error.
						myCallback.onEndSetCurrentVolume();
					}
			});
		}
		catch(UpnpException err1)
		{
			// TODO Handle error.
			myCallback.onEndSetCurrentVolume();
		}
	}
	
	public int getCurrentVolume()
	{
		return currentVolume;
	}
	
	public interface EndInitializeListener
	{
		public void onEndInitialize();
		public void onError(Exception ex);
	}
	
	public interface EndSetCurrentVolume
	{
		public void onEndSetCurrentVolume();
	}

	/**
	 * Throws when the service is absent, so a constructed instance holds a service until close.
	 */
	public UpnpRenderingControl(UpnpDevice device) throws UpnpException
	{
		this.service = device.getService("urn:schemas-upnp-org:service:RenderingControl:1");
		if(this.service == null)
			throw new UpnpException("The device does not provide RenderingControl services.");
	}

	public void beginInitialize(final EndInitializeListener endInitialize)
	{
		final EndInitializeListener myListener = endInitialize;
		
		service.beginGetSCPD(new UpnpService.EndGetSCPDListener()
		{
			@Override
			public void onEndGetSCPD(Exception ex, UpnpScpdDescription result)
			{
				if(ex != null)
				{
					myListener.onError(ex);
					return;
				}
				
				beginGetVolume(new GetVolumeListener()
				{
					@Override
					public void onEndGetVolume(int value)
					{
						try
						{
							currentVolume = value;
							UpnpScpdStateVariable variable = service.getStateVariable("Volume");
							// A Volume variable with no allowed range leaves the limits at zero
							// and canSetVolume false, and initialization still completes.
							if(variable.allowedValueRange != null)
							{
								// A blank minimum keeps its earlier value. A missing or
								// non-numeric maximum or step throws into the catch below.
								if(!Utility.isNullOrEmpty(variable.allowedValueRange.minimum))
									minimumVolume = Integer.parseInt(variable.allowedValueRange.minimum);
								maximumVolume = Integer.parseInt(variable.allowedValueRange.maximum);
								volumeStep = Integer.parseInt(variable.allowedValueRange.step);
								
								canSetVolume = true;
							}
							
							myListener.onEndInitialize();
						}
						catch(Exception err1)
						{
							// All limits are reset, so a range that was only partly parsed is not
							// used.
							minimumVolume = volumeStep = maximumVolume = 0;
							canSetVolume = false;
							myListener.onEndInitialize();
						}
					}
					
					@Override
					public void onError(Exception ex)
					{
						// A failed volume read still counts as a completed initialization, with
						// volume control marked unavailable.
						myListener.onEndInitialize();
						minimumVolume = volumeStep = maximumVolume = 0;
						canSetVolume = false;
					}
				});
			}
		});
		
	}

	/**
	 * The first return value must be an Integer; a failed cast, a failed action and a failed start
	 * all end in onError.
	 */
	public void beginGetVolume(final GetVolumeListener endGetVolume)
	{
		final GetVolumeListener myListener = endGetVolume;
		
		try
		{
			service.beginInvokeAction("GetVolume",
					new Object[] { 0, "Master" }
			, new com.daltevo.twoplayer.Upnp.UpnpService.EndInvokeAction()
				{
					@Override
					public void OnEndInvokeAction(Exception ex, Object[] returnValues)
					{
						if(ex != null)
							myListener.onError(ex);
						else
						{
							try
							{
								final int volume = (Integer) returnValues[0];
								myListener.onEndGetVolume(volume);
							}
							catch(Exception err1)
							{
								myListener.onError(err1);
							}
						}
					}
			});
		}
		catch(Exception err1)
		{
			myListener.onError(err1);
		}
	}

	public boolean isVolumeSupported()
	{
		return canSetVolume;
	}
	
	/**
	 * Only the reference is cleared; the service itself is not closed here.
	 */
	public void close()
	{
		if(service != null)
			service = null;
	}

}
