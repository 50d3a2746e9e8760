/*
 * Publishes the UPnP ConnectionManager state for this device. It builds a DLNA protocol-info
 * string from audio format flags and stores it in the event state as either the source or the sink
 * protocol info, depending on the role chosen at construction. SOAP requests read back those
 * stored values or get fixed answers for a single connection ID "0". The constructor fills the
 * state from the detected formats, and later calls to setSupportedAudioFormats rebuild it only
 * when the flags change.
 */
package com.daltevo.upnp;

import android.content.Context;

import com.daltevo.common.Log;
import com.daltevo.media.MimeTypeList;
import com.daltevo.media.SupportedAudioFormats;
import com.daltevo.netcaster.R;

import java.util.ArrayList;

public class UpnpConnectionManagerServer extends UpnpHostedService
{
	private static final String[] wmaAudioTypes =
	{
		"http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE",
		"http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMAFULL",
	};
	
	private static final String[] androidVideoTypes =
	{
		"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_PS_PAL",
		"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_PS_NTSC",
		"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_NA_ISO",
		"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_EU_ISO",
		"http-get:*:video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=MPEG_TS_SD_NA",
		"http-get:*:video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=MPEG_TS_SD_NA_T",
		"http-get:*:video/3gpp:DLNA.ORG_PN=AVC_3GPP_BL_QCIF15_AMR",
		"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520",
	};
	
	private static final String[] genericAndroidVideoTypes =
	{
		"http-get:*:video/mpeg:*",
		"http-get:*:video/mp4:*",
		"http-get:*:video/3gpp:*",
	};
	
	
	private static final String[] wmvVideoTypes =
	{
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_PRO",
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE",
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_FULL",
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHIGH_FULL",
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHIGH_PRO",
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVHM_BASE",
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVSPLL_BASE",
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVSPML_BASE",
	};
	

	private static final String[] BaseAudioTypes =
	{
		"http-get:*:audio/L16;rate=44100;channels=1:DLNA.ORG_PN=LPCM",
		"http-get:*:audio/L16;rate=44100;channels=2:DLNA.ORG_PN=LPCM",
		"http-get:*:audio/L16;rate=48000;channels=1:DLNA.ORG_PN=LPCM",
		"http-get:*:audio/L16;rate=48000;channels=2:DLNA.ORG_PN=LPCM",
		"http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320",
		"http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO",
		"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3",
		"http-get:*:audio/m4a:DLNA.ORG_PN=AAC_ISO_320",
		"http-get:*:audio/m4a:*",
	};

	private static final String[] baseGenericTypes = 
	{
		"http-get:*:audio/mpeg:*",
		"http-get:*:audio/x-flac:*",
		"http-get:*:audio/flac:*",
		"http-get:*:image/jpeg:*",
		"http-get:*:image/png:*",
		"http-get:*:audio/mp4:*",
		"http-get:*:image/jpeg:*",
		"http-get:*:image/png:*",
	};

	private static final String[] genericWmaTypes =
	{
		"http-get:*:audio/x-ms-wma:*",
	};

	private static final String[] genericWmvTypes =
	{
		"http-get:*:video/x-ms-wmv:*",
	};

	private static final String[] imageTypes =
	{
		"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN",
		"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM",
		"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED",
		"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG",
		
		"http-get:*:image/png:DLNA.ORG_PN=PNG_SM_ICO",
		"http-get:*:image/png:DLNA.ORG_PN=PNG_TN",
		"http-get:*:image/png:DLNA.ORG_PN=PNG_SM_ICO",
	};


	private boolean isSource;
	private UpnpEventState eventState;
	/**
	 * Starts at -1 so the constructor's first call differs from it and fills the state, unless the
	 * detected flags are themselves -1.
	 */
	int currentMediaTypeFlags = -1;
	
	public UpnpConnectionManagerServer(Context context, boolean isSource)
	{
		super(context, R.raw.connection_manager_scpd, null);
		
		this.isSource = isSource;
		eventState = getEventState();
		// Must run after isSource and eventState are assigned, because setSupportedAudioFormats
		// reads both.
		setSupportedAudioFormats(SupportedAudioFormats.getFlags(getContext()));
	}

	public void setSupportedAudioFormats(int mediaTypeFlags)
	{
		// Unchanged flags skip the rebuild and leave the published values as they are.
		if (mediaTypeFlags == currentMediaTypeFlags)
			return;
		currentMediaTypeFlags = mediaTypeFlags;
		
		String types = getSupportedMediaTypes();
		try
		{
			// The direction this device does not serve is set to an empty string, so only one of
			// the two values carries the type list.
			if (isSource)
			{
				eventState.setValue("SourceProtocolInfo", types);
				eventState.setValue("SinkProtocolInfo", "");
			}
			else
			{
				eventState.setValue("SourceProtocolInfo", "");
				eventState.setValue("SinkProtocolInfo", types);
			}
			// Matches the fixed "0" that GetCurrentConnectionIDs returns.
			eventState.setValue("CurrentConnectionIDs", "0");
		}
		catch (Exception e)
		{
			// Failures are only logged. The flags field is already updated, so a later call with
			// the same flags returns early and does not retry.
			Log.error(e);
		}
	}

	private String getSupportedMediaTypes()
	{
		// Reads the field rather than taking a parameter, so it must be called after
		// currentMediaTypeFlags is assigned.
		int mediaTypeFlags = currentMediaTypeFlags;
		
		MimeTypeList mime = new MimeTypeList();
		// MP3 and the misc types are always listed, and each optional format is added only when
		// its bit is set. For example, flags with only the FLAC and M4A bits give MP3, FLAC, M4A,
		// then misc.
		mime.addMp3Types();
		if ( (SupportedAudioFormats.FLAC_FLAG & mediaTypeFlags)  != 0)
			mime.addFlacTypes();
		
		if ( (SupportedAudioFormats.WMA_FLAG & mediaTypeFlags)  != 0)
			mime.addWmaTypes();
		
		if ( (SupportedAudioFormats.M4A_FLAG & mediaTypeFlags)  != 0)
			mime.addM4aTypes();
		
		if ( (SupportedAudioFormats.VORBIS_FLAG & mediaTypeFlags) != 0)
			mime.addVorbisTypes();
		
		mime.addMiscTypes();
		return mime.createDlnaMediaTypes();
	}
	
	@Override
	protected Object[] handleSoapRequest(String action, UpnpSoapRequest soapRequest) throws CodedUpnpException
	{
		// Dispatches on the action name from the SOAP request, not on the action argument.
		String subAction = soapRequest.getSoapAction();
		// Values are returned by position, so the order of the adds is the order the caller
		// receives them.
		ArrayList<Object> response = new ArrayList<Object>();
		if (subAction.equals("GetProtocolInfo"))
		{
			try
			{
				UpnpEventState state = getEventState();
				response.add(state.getValue("SourceProtocolInfo"));
				response.add(state.getValue("SinkProtocolInfo"));
			}
			catch (Exception e)
			{
				Log.error(e);
				// Any failure while reading the state is reported to the caller as a UPnP error
				// code rather than a raw exception.
				throw new CodedUpnpException(getContext(), CodedUpnpException.CANNOT_PROCESS_THE_REQUEST);
			}				
		}
		else if (subAction.equals("GetCurrentConnectionIDs"))
		{
			response.add("0");
		}
		else if (subAction.equals("GetCurrentConnectionInfo"))
		{
			// The answer does not depend on which connection ID was asked for. A source reports -1
			// for the first two values and "Output", while a sink reports 0 and "Input".
			if (isSource)
			{
				response.add(-1);
				response.add(-1);
				response.add("");
				response.add("");
				response.add(-1);
				response.add("Output");			// Direction
				response.add("OK");
			}
			else
			{
				response.add(0);
				response.add(0);
				response.add("");
				response.add("");
				response.add(-1);
				response.add("Input");			// Direction
				response.add("OK");				// Status
			}
		}
	    else
	    {
	    	// Any other action name gets the optional-action-not-implemented error.
	    	throw new CodedUpnpException(getContext(), CodedUpnpException.OPTIONAL_ACTION_NOT_IMPLEMENTED);
	    }
		
		return response.toArray();
	}

	@Override
	public String getServiceUri()
	{
		// The UPnP service type URN that identifies this service as ConnectionManager version 1.
		return "urn:schemas-upnp-org:service:ConnectionManager:1";
	}
	
}
