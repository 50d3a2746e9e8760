/*
 * Wraps the UPnP ContentDirectory service: the constructor loads a bundled SCPD for the service
 * type and then flags the Browse Result argument as DIDL, and each method runs one action through
 * the inherited invokeAction or beginInvokeAction and converts its output array. The begin methods
 * report through a per-action callback interface, and they send both failures to start the call
 * and asynchronous errors to onError. The plain methods block and throw instead. Result may arrive
 * already parsed as a Didl or as a string, so every Browse and Search path accepts both, and a
 * DIDL parse failure is wrapped in a UpnpException or CodedUpnpException.
 */
package com.daltevo.upnp;

import android.content.Context;

import com.daltevo.didl.Didl;
import com.daltevo.didl.DidlItem;
import com.daltevo.didl.DidlObject;
import com.daltevo.netcaster.R;
import com.daltevo.twoplayerservice.ClientDeviceInfo;

import java.util.ArrayList;

import org.xml.sax.SAXException;

public class UpnpContentDirectoryService extends UpnpService {
	/**
	 * Shared empty input array for the actions that take no inputs.
	 */
	private static Object[] noArgs = new Object[] {};

    public UpnpContentDirectoryService(Context context, ClientDeviceInfo clientDeviceInfo) throws UpnpException {
        super(context, clientDeviceInfo, "urn:schemas-upnp-org:service:ContentDirectory:1", R.raw.minimal_content_directory_scpd);
		// Runs after super so the action and prepared-action tables loaded from the SCPD exist
		// before their Result arguments are changed.
		fixBrowseAction();
	}

	/**
	 * The flag is set in two places, the action description and the prepared action, so that both
	 * copies agree; the argument lookups and the prepared action are null-checked and skipped when
	 * absent.
	 */
	private void fixBrowseAction() {
		// Mark the Result argument of Browse as DIDL
		UpnpScpdActionArgument result;

		result = getAction("Browse").getArgument("Result");
		if (result != null)
			result.isDidl = true;

		PreparedScpdAction pa = getPreparedAction("Browse");
		if (pa != null) {
			PreparedScpdArgument pr = pa.getArgument("Result");
			if (pr !=  null)
				pr.isDidl = true;
		}
	}

	public interface EndGetSearchCapabilities {
		void onError(Exception ex);
		void onResult(String searchCapabilities);
	}
	public void beginGetSearchCapabilities(final EndGetSearchCapabilities callback)
	{
        try {
            // A UpnpException thrown while starting the call is caught below and delivered through
            // the same onError, so callers handle failures only in the callback.
            beginInvokeAction("GetSearchCapabilities", noArgs, new EndInvokeAction() {
                @Override
                public void OnEndInvokeAction(Exception ex, Object[] results) {
                    // results[0] is the action's single output string, read only when ex is null.
                    if (ex != null)
                        callback.onError(ex);
                    else
                        callback.onResult((String) results[0]);
                }
            });
        } catch (UpnpException e) {
            callback.onError(e);
        }
    }

	public interface EndGetSortCapabilities {
		void onError(Exception ex);
		void onResult(String searchCapabilities);
	}
	public void beginGetSortCapabilities(final EndGetSortCapabilities callback)
	{
        try {
            beginInvokeAction("GetSortCapabilities", noArgs, new EndInvokeAction() {
                @Override
                public void OnEndInvokeAction(Exception ex, Object[] results) {
                    if (ex != null)
                        callback.onError(ex);
                    else
                        callback.onResult((String) results[0]);
                }
            });
        } catch (UpnpException e) {
            callback.onError(e);
        }
    }

	public interface EndGetSystemUpdateID {
		void onError(Exception ex);
		void onResult(long updateID);
	}
	public void beginGetSystemUpdateID(final EndGetSystemUpdateID callback)
	{
        try {
            beginInvokeAction("GetSystemUpdateID", noArgs, new EndInvokeAction() {
                @Override
                public void OnEndInvokeAction(Exception ex, Object[] results) {
                    // The output arrives boxed as an Integer and is unboxed then widened, so 42
                    // reaches onResult as 42L.
                    if (ex != null)
                        callback.onError(ex);
                    else
                        callback.onResult((long) (Integer) results[0]);
                }
            });
        } catch (UpnpException e) {
            callback.onError(e);
        }
    }

    public interface EndBrowseMetadata {
		void onError(Exception ex);
		void onResult(Didl didl, int count, int totalMatches, long systemUpdateID);
	}
	public void beginBrowseMetadata(
			final String objectID,
            final String filter,
            final int startingIndex,
            final int requestedCount,
            final String sortCriteria,
            final EndBrowseMetadata callback)
	{
        // Input order follows the Browse action's arguments: ObjectID, BrowseFlag, Filter,
        // StartingIndex, RequestedCount, SortCriteria.
        Object[] args = new Object[] { objectID, "BrowseMetadata", filter, startingIndex, requestedCount, sortCriteria };
        try {
            beginInvokeAction("Browse", args, new EndInvokeAction() {
                @Override
                public void OnEndInvokeAction(Exception ex, Object[] results) {
                    if (ex != null)
                        callback.onError(ex);
                    else {
                        try {
                            // Result is used directly when the invocation already produced a Didl,
                            // otherwise parsed from its string; a SAXException is routed to
                            // onError instead of escaping the callback.
                            Didl didl = results[0] instanceof Didl ? (Didl) results[0] : Didl.parse((String) results[0]);
                            // Outputs 1 to 3 are the returned count, total matches and update ID,
                            // each an Integer; the update ID is widened to long.
                            callback.onResult(didl, (int) (Integer) results[1], (int) (Integer) results[2], (long) (Integer) results[3]);
                        } catch (SAXException e) {
                            callback.onError(e);
                        }
                    }
                }
            });
        } catch (UpnpException e) {
            callback.onError(e);
        }
    }

	public interface EndBrowseChildren {
		void onError(Exception ex);
		void onResult(Didl didl, int count, int totalMatches, long systemUpdateID);
	}

	/**
	 * Same flow as beginBrowseMetadata but with BrowseDirectChildren, so the DIDL holds children
	 * of objectID within the startingIndex and requestedCount window.
	 */
	public void beginBrowseChildren(
            final String objectID,
            final String filter,
            final int startingIndex,
            final int requestedCount,
            final String sortCriteria,
            final EndBrowseChildren callback)
    {
        Object[] args = new Object[] { objectID, "BrowseDirectChildren", filter, startingIndex, requestedCount, sortCriteria };
        try {
            beginInvokeAction("Browse", args, new EndInvokeAction() {
                @Override
                public void OnEndInvokeAction(Exception ex, Object[] results) {
                    if (ex != null)
                        callback.onError(ex);
                    else {
                        try {
                            Didl didl = results[0] instanceof Didl ? (Didl) results[0] : Didl.parse((String) results[0]);
                            callback.onResult(didl, (int) (Integer) results[1], (int) (Integer) results[2], (long) (Integer) results[3]);
                        } catch (SAXException e) {
                            callback.onError(e);
                        }
                    }
                }
            });
        } catch (UpnpException e) {
            callback.onError(e);
        }
    }

    /**
     * Holder for a blocking Browse or Search reply; unlike the callbacks, updateID stays an int.
     */
    public class BrowseResult {
		public Didl didl;
		public int count;
		public int totalMatches;
		public int updateID;
	}
	/**
	 * Blocking counterpart of beginBrowseChildren: a UpnpException from invokeAction propagates as
	 * is, and a parse failure is rethrown with the localized invalid-response message.
	 */
	public BrowseResult browseChildren(
			String objectID,
			String filter,
			int startingIndex,
			int requestedCount,
			String sortCriteria) throws UpnpException
	{
        Object[] responses;
        
        responses = invokeAction("Browse",
                new Object[] {
                        objectID,
                        "BrowseDirectChildren", 
                        filter,
                        startingIndex,
                        requestedCount,
                        sortCriteria
                });

        BrowseResult browseResult = new BrowseResult();
        try {
            // A null Result leaves didl null instead of being parsed, so callers must allow for a
            // missing didl.
            if (responses[0] instanceof Didl)
                browseResult.didl = (Didl)responses[0];
            else if (responses[0] == null)
                browseResult.didl = null;
            else
                browseResult.didl = Didl.parse((String)responses[0]);
            browseResult.count = (int)(Integer)responses[1];
            browseResult.totalMatches = (int)(Integer)responses[2];
            browseResult.updateID = (int)(Integer)responses[3];

            return browseResult;
        }
        catch (SAXException e) {
            throw new UpnpException(context.getString(R.string.invalid_device_response_error), e);
        }
    }

	/**
	 * The object must be an item: a container, or no object at all (null fails instanceof), raises
	 * INVALID_ARGUMENTS.
	 */
	public DidlItem browseMetadata(String objectID, String filter) throws CodedUpnpException	{
		DidlObject object = browseObjectMetadata(null, objectID, filter);
		if (!(object instanceof DidlItem))	
			throw new CodedUpnpException(CodedUpnpException.INVALID_ARGUMENTS, "Metadata is for a container, not an item.");
		
		return (DidlItem)object;
	}

    public DidlObject browseObjectMetadata(String objectID, String filter) throws CodedUpnpException	{
        return browseObjectMetadata(null, objectID, filter);
    }

    public DidlItem browseMetadata(Header[] requestHeaders, String objectID, String filter) throws CodedUpnpException	{
		DidlObject object = browseObjectMetadata(requestHeaders, objectID, filter);
		if (!(object instanceof DidlItem))
			throw new CodedUpnpException(CodedUpnpException.INVALID_ARGUMENTS, "Metadata is for a container, not an item.");
		
		return (DidlItem)object;
	}

    /**
     * StartingIndex and RequestedCount are 0 and SortCriteria empty because BrowseMetadata
     * describes one object; only the first parsed object is returned, or null when the DIDL holds
     * none.
     */
    public DidlObject browseObjectMetadata(Header[] requestHeaders, String objectID, String filter) throws CodedUpnpException	{
        Object[] responses;

		responses = invokeAction(requestHeaders, "Browse",
                new Object[] {
                        objectID,
                        "BrowseMetadata", 
                        filter,
                        0,
                        0,
                        ""
                });
		
		try {
            ArrayList<DidlObject> items;

            // Parse errors here become ACTION_FAILED with the localized invalid-response message.
            if (responses[0] instanceof Didl)
                items = ((Didl)responses[0]).getItems();
            else
                items = Didl.parse((String)responses[0]).getItems();

            if (items.size() == 0)
				return null;

			return items.get(0);
		}
		catch (SAXException e) {
			throw new CodedUpnpException(CodedUpnpException.ACTION_FAILED, context.getString(R.string.invalid_device_response_error), e);
		}
	}

	/**
	 * Blocking form with no inputs; output 0 is cast to String.
	 */
	public String getSearchCapabilities() throws CodedUpnpException {
		return (String)invokeAction("GetSearchCapabilities", new Object[] {})[0];	
	}

	public String getSortCapabilities() throws CodedUpnpException {
		return (String)invokeAction("GetSortCapabilities", new Object[] {})[0];	
	}
		
	/**
	 * Runs Search under containerID with searchCriteria and fills BrowseResult from outputs 0 to 3
	 * as browseChildren does, except that Result is parsed whenever it is not already a Didl.
	 */
	public BrowseResult search(String containerID, String searchCriteria, String filter, int startingIndex, int requestedCount, String sortCriteria) throws UpnpException {
		Object[] responses;
        
        responses = invokeAction("Search",
                new Object[] {
                    containerID,
                        searchCriteria,
                        filter,
                        startingIndex,
                        requestedCount,
                        sortCriteria
                });
		
		BrowseResult browseResult = new BrowseResult();
		try {
			if (responses[0] instanceof Didl)
				browseResult.didl = (Didl)responses[0];
			else 
				browseResult.didl = Didl.parse((String)responses[0]);
            browseResult.count = (int)(Integer)responses[1];
			browseResult.totalMatches = (int)(Integer)responses[2];
			browseResult.updateID = (int)(Integer)responses[3];		
			
			return browseResult;
		}
		catch (SAXException e) {
			throw new UpnpException(context.getString(R.string.invalid_device_response_error), e);
		}
	}
}
