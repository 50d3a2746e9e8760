/*
 * Implements the UPnP RenderingControl service for a single instance 0, turning SOAP volume and
 * mute actions into calls on an attached IPlayerService and Android's AudioManager. The
 * constructor builds the service description from a raw resource with the music stream's maximum
 * volume filled in. It then seeds RendererState, which mirrors Master volume and mute into the
 * shared event state under the RCS LastChange namespace. setPlayerService registers an observer
 * whose volume callbacks are posted to the handler and fed back through onVolumeChanged.
 * Successful set actions update the player first, then RendererState, so subscribers see the new
 * values.
 */
package com.daltevo.upnp;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.media.MediaItem;
import com.daltevo.media.SubtitleTrack;
import com.daltevo.netcaster.R;
import com.daltevo.twoplayerservice.IPlayerService;
import com.daltevo.twoplayerservice.IPlayerStateObserver;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UpnpRenderingControlServer extends UpnpHostedService
{
	private int mMaxVolume;
	private AudioManager audioManager;

	public UpnpRenderingControlServer(Context context)
	{
		// getScpdText is static because it must run inside the super() call, before any instance
		// field exists; it returns null if the resource can't be read.
		super(context, getScpdText(context), null);
		getEventState().setLastChangeEventNamespace("urn:schemas-upnp-org:metadata-1-0/RCS/");
		// RendererState's own constructor runs while its max volume is still 0, so its initial
		// setVolume("Master", 0) passes the range check and, with Volume already 0, emits no
		// event.
		state = new RendererState(getEventState());
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		mMaxVolume = getMaxVolume(context);
		// The max must be set before the setVolume below, otherwise any real volume above 0 would
		// exceed the max of 0 and be rejected; a failure there is only logged, so construction
		// still completes.
		state.setMaxVolume(mMaxVolume);

		try
		{
			state.setVolume("Master", onGetVolume("Master"));
			state.setMute(false);
		}
		catch (CodedUpnpException e)
		{
			Log.error(e);
		}

	}
	
	protected static String getScpdText(Context context)
	{
		int maxVolume = getMaxVolume(context);

		InputStream s = context.getResources().openRawResource(R.raw.rendering_control_scpd);
		
		try
		{
			String scpdTemplate = Utility.StreamToString(s);
			// The template's #MAXVOLUME# placeholder becomes the music stream's step count, e.g. a
			// device with 15 steps advertises 15 as the Volume maximum.
			return scpdTemplate.replace("#MAXVOLUME#", Integer.toString(maxVolume));
		} catch (IOException e)
		{
			return null;
		}
		finally
		{
			Utility.safeClose(s);
		}
	}

	private static int getMaxVolume(Context context)
	{
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// The SCPD text and the range check in onSetVolume both use this STREAM_MUSIC maximum.
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	// Only instance 0 is supported.
	private void validateInstanceID(Object[] inputArguments) throws CodedUpnpException
	{

		// The first input argument is cast to Integer, so the request parser must already have
		// converted the InstanceID to an Integer.
		if (((Integer)inputArguments[0]).intValue() != 0)
		{
			throw new CodedUpnpException(getContext(), CodedUpnpException.INVALID_INSTANCE_ID);
		}
	}

	@Override
	protected Object[] handleSoapRequest(String soapAction, UpnpSoapRequest request) throws CodedUpnpException
	{
		String action = request.getSoapAction();
		ArrayList<Object> result = new ArrayList<Object>();
		Object[] inputArguments = request.getInputArguments();

		// Each branch validates the instance first, so a nonzero InstanceID fails before any other
		// argument is read; values added to result become the action's output arguments, in order.
		if (action.equals("ListPresets"))
		{
			validateInstanceID(inputArguments);
			// ListPresets answers with an empty string, while SelectPreset and SetPlayMode below
			// only validate the instance and return no outputs.
			result.add("");
		}
		else if (action.equals("SelectPreset"))
		{
			validateInstanceID(inputArguments);
		}
		else if (action.equals("SetVolume"))
		{
			validateInstanceID(inputArguments);
			onSetVolume((String)inputArguments[1], (Integer)inputArguments[2]);
		}
		else if (action.equals("SetMute"))
		{
			validateInstanceID(inputArguments);
			onSetMute((String)inputArguments[1], (Boolean)inputArguments[2]);
		}
		else if (action.equals("GetVolume"))
		{
			validateInstanceID(inputArguments);
			result.add(onGetVolume((String)inputArguments[1]));
		}
		else if (action.equals("SetPlayMode"))
		{
			validateInstanceID(inputArguments);
		}
		else if (action.equals("GetMute"))
		{
			validateInstanceID(inputArguments);
			result.add(onGetMute((String)inputArguments[1]));
		}
		else if (action.equals("X_VolumeUp"))
		{
			validateInstanceID(inputArguments);
			onVolumeUp();
		}
		else if (action.equals("X_VolumeDown"))
		{
			validateInstanceID(inputArguments);
			onVolumeDown();
		}
		else
		{
			// Any other action name, including one listed in the SCPD but not handled here,
			// reports OPTIONAL_ACTION_NOT_IMPLEMENTED.
			throw new CodedUpnpException(getContext(), CodedUpnpException.OPTIONAL_ACTION_NOT_IMPLEMENTED);
		}

		return result.toArray();
	}

	private void onVolumeDown() throws CodedUpnpException
	{
		// Steps the system stream down by one and stops at 0; FLAG_SHOW_UI makes Android show its
		// volume panel. RendererState is not touched here.
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		if (volume > 0)
		{
			volume --;
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, volume, AudioManager.FLAG_SHOW_UI);
		}
		
	}

	/**
	 * Runs on the handler thread via the player observer. Max and mute are applied first, so if
	 * setVolume rejects an out-of-range volume, those updates are still kept.
	 */
	protected void onVolumeChanged(int stream, boolean mute, int volume, int maxVolume)
	{
		state.setMaxVolume(maxVolume);
		state.setMute(mute);
		try
		{
			state.setVolume("Master", volume);
		}
		catch (CodedUpnpException e)
		{
		}
	}

	
	
	private void onVolumeUp() throws CodedUpnpException
	{
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		// Steps up by one only while below the system stream's maximum, e.g. a stream at 7 of 7
		// stays at 7.
		if (volume < audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM))
		{
			volume ++;
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, volume, AudioManager.FLAG_SHOW_UI);
		}
		
	}

	/**
	 * Sends a press and then a release of the same key as two ordered media-button broadcasts, so
	 * receivers see a complete key stroke.
	 */
	private void sendKey(int keyCode)
	{
		Intent event;
		event = new Intent(Intent.ACTION_MEDIA_BUTTON);
		event.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		getContext().sendOrderedBroadcast(event, null);

		event = new Intent(Intent.ACTION_MEDIA_BUTTON);
		event.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		getContext().sendOrderedBroadcast(event, null);
	}

	private boolean onGetMute(String channel) throws CodedUpnpException
	{
		if (!"Master".equals(channel))
		{
			throw new CodedUpnpException(getContext(), CodedUpnpException.INVALID_ARGUMENTS);
		}

		// Returns the cached mute flag rather than asking the player.
		return state.getMute();

	}

	private void onSetVolume(String channel, Integer desiredVolume) throws CodedUpnpException
	{

		// The range check comes before the channel check; with mMaxVolume 15, a SetVolume of 16 or
		// -1 fails with INVALID_ARGUMENTS.
		if (desiredVolume > mMaxVolume || desiredVolume < 0)
		{
			throw new CodedUpnpException(getContext(), CodedUpnpException.INVALID_ARGUMENTS);
		}

		if (!"Master".equals(channel))
		{
			throw new CodedUpnpException(getContext(), CodedUpnpException.INVALID_ARGUMENTS);
		}

		// With no player attached, the request succeeds without changing anything. If the remote
		// call throws, the audio stream and RendererState are left untouched and no error reaches
		// the client.
		if (playerService != null)
		{
			try
			{
				playerService.setVolume(desiredVolume);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, desiredVolume, 0);
				state.setVolume(channel, desiredVolume);
			}
			catch (RemoteException e)
			{
			}
		}
	}

	private void onSetMute(String channel, boolean mute) throws CodedUpnpException
	{
		if (!"Master".equals(channel))
		{
			throw new CodedUpnpException(getContext(), CodedUpnpException.INVALID_ARGUMENTS);
		}

		if (playerService != null)
		{
			try
			{
				// As with volume, state and event change only after the player accepts the mute;
				// without a player the call changes nothing.
				playerService.setMute(mute);
				state.setMute(mute);
			}
			catch (RemoteException e)
			{
			}
		}

	}

	private int onGetVolume(String channel) throws CodedUpnpException
	{
		if (!"Master".equals(channel))
		{
			// Unlike the set actions, a wrong channel here reports ARGUMENT_VALUE_INVALID.
			throw new CodedUpnpException(getContext(), CodedUpnpException.ARGUMENT_VALUE_INVALID);
		}

		// When Utility.isGoogleTv reports true, 0 is returned; otherwise the live music stream
		// volume is read, not the cached RendererState value.
		if (Utility.isGoogleTv(getContext()))
		{
			return 0;
		}
		else
		{
			return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}

	}

	/**
	 * Set only through setPlayerService; while it is null, SetVolume and SetMute do nothing.
	 */
	IPlayerService playerService;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructed this server.
	 */
	Handler handler = new Handler();

	/**
	 * Caches Master volume, mute and preset list, and writes each change into the UpnpEventState,
	 * which carries them to subscribers.
	 */
	private class RendererState
	{
		private UpnpEventState eventState;
		private String LastChange;
		private String PresetNameList;
		private int Volume;
		boolean mute;
		/**
		 * Separate from the outer mMaxVolume; setMaxVolume updates it, including from player
		 * volume callbacks.
		 */
		private int mMaxVolume;

		public RendererState(UpnpEventState eventState)
		{
			this.eventState = eventState;
			try
			{
				setPresetNameList("FactoryDefaults");
				setVolume("Master", 0);
			}
			catch (Exception e)
			{
				Log.error(e);
			}
		}

		public void setMaxVolume(int maxVolume)
		{
			mMaxVolume = maxVolume;

		}

		public String getPresetNameList()
		{
			return PresetNameList;
		}

		public void setPresetNameList(String presetNameList) throws CodedUpnpException
		{
			this.PresetNameList = presetNameList;
			try
			{
				// Any event-state failure is reported as ARGUMENT_VALUE_INVALID.
				eventState.setValue("PresetNameList", presetNameList);
			}
			catch (Exception e)
			{
				throw new CodedUpnpException(getContext(), CodedUpnpException.ARGUMENT_VALUE_INVALID);
			}
		}

		public void setMute(boolean mute)
		{
			this.mute = mute;
			try
			{
				// Writes Mute even when the value is unchanged, unlike setVolume; failures are
				// logged and not rethrown.
				eventState.setValue("Mute", "channel=\"Master\"", UpnpEventState.BooleanToString(mute));
			}
			catch (Exception e)
			{
				Log.error(e);
			}
		}

		public boolean getMute()
		{
			return mute;
		}

		public void setVolume(String channel, int desiredVolume) throws CodedUpnpException
		{
			if (!"Master".equals(channel))
			{
				throw new CodedUpnpException(getContext(), CodedUpnpException.ARGUMENT_VALUE_INVALID);
			}

			if (desiredVolume > mMaxVolume || desiredVolume < 0)
			{
				throw new CodedUpnpException(getContext(), CodedUpnpException.ARGUMENT_VALUE_INVALID);
			}

			// Only a change is written to the event state, e.g. going from 7 to 7 produces no
			// event. Volume is stored before the write, so if the write fails the cache already
			// holds the new value while the caller gets ARGUMENT_VALUE_INVALID.
			if (Volume != desiredVolume)
			{
				Volume = desiredVolume;
				try
				{
					eventState.setValue("Volume", "channel=\"Master\"", desiredVolume);
				}
				catch (Exception e)
				{
					Log.error(e);
					throw new CodedUpnpException(getContext(), CodedUpnpException.ARGUMENT_VALUE_INVALID);
				}
			}
		}
	}

	RendererState state;
	/**
	 * 0 means no observer is registered with the current player.
	 */
	private int playerStateObserverHandle;

	private IPlayerStateObserver playerStateObserver = new IPlayerStateObserver.Stub()
	{

		@Override
		public void updateState(PlayerState state) throws RemoteException
		{
		}

		@Override
		public void onVolumeChanged(final int volumeType, final boolean mute, final int volume, final int maxVolume) throws RemoteException
		{
			// Binder callbacks arrive off the handler thread, so the update is posted to the
			// handler; only streams other than STREAM_MUSIC are forwarded.
			if (volumeType != AudioManager.STREAM_MUSIC)
			{
				handler.post(new Runnable() {
					public void run() {UpnpRenderingControlServer.this.onVolumeChanged(volumeType, mute, volume, maxVolume);}
				});
			}

		}

		@Override
		public void onReadyStateChanged(boolean ready) throws RemoteException
		{
		}

		@Override
		public void onPlayerError(String error) throws RemoteException
		{
		}

		@Override
		public void updateProgress(long timeInMilliseconds, long durationInMilliseconds) throws RemoteException
		{
		}

		@Override
		public void onOutputDeviceChanged(String deviceId) throws RemoteException
		{
		}

		@Override
		public void onMetadataChanged(PlayerMetadata metadata) throws RemoteException
		{
		}

		@Override
		public boolean onRequestUserInterface(int interactionType, MediaItem item, boolean afterChoice) throws RemoteException
		{
			return false;
		}

		@Override
		public void onSubtitleConversionError(String error) throws RemoteException
		{
		}

		@Override
		public void onStartSubtitleConversion() throws RemoteException
		{
		}

		@Override
		public void onStopSubtitleConversion() throws RemoteException
		{
		}

		@Override
		public void onUpnpStopCommand() throws RemoteException 
		{
		}

		@Override
		public void onSubtitleProgress(long position, long duration, long trackId) throws RemoteException 
		{
		}

		@Override
		public void onSubtitleTracksChanged(int sessionId, List<SubtitleTrack> tracks) throws RemoteException 
		{
		}
	};


	public void setPlayerService(IPlayerService playerService)
	{
		// Detaches from the previous player first so it stops calling the observer; a
		// RemoteException there is ignored and the handle is cleared anyway.
		if (this.playerService != null && playerStateObserverHandle != 0)
		{
			try
			{
				this.playerService.removePlayerStateObserver(playerStateObserverHandle);
			}
			catch (RemoteException ignored)
			{
			}
			playerStateObserverHandle = 0;
		}

		// Passing null only detaches. If registration fails, the handle stays 0, so the next call
		// will not try to remove it.
		this.playerService = playerService;

		if (this.playerService != null)
		{
			try
			{
				playerStateObserverHandle = this.playerService.addPlayerStateObserver(playerStateObserver);
			}
			catch (RemoteException e)
			{
			}
		}
	}

	@Override
	public String getServiceUri()
	{
		// The service type URN this server is published under.
		return "urn:schemas-upnp-org:service:RenderingControl:1";
	}
}
