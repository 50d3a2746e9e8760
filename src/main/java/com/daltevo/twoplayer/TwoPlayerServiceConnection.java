package com.daltevo.twoplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Vector;

/**
 * Binds to a local service of type T, either through a parent TwoPlayer activity or directly on
 * the context, and passes connect and disconnect events to every listener.
 */
public class TwoPlayerServiceConnection<T> {
	Context mContext;
	
	T mService;
	boolean mIsBound;
	
	/**
	 * Leaves the object unbound until Connect is called.
	 */
	public TwoPlayerServiceConnection() {
		
	}
	
	public TwoPlayerServiceConnection(Context context, Class<T> ctorg, ServiceConnectionListener<T> listener) {
		Connect(context, ctorg, listener);
	}

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
        	mService = ((LocalBinder<T>)iservice).getService();
          
        	// Listeners registered before the bind completed are notified here. Listeners added
        	// later are notified in addListener.
        	for (ServiceConnectionListener<T> listener : listeners)
        		listener.onConnected(mService);
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
        	for (ServiceConnectionListener<T> listener : listeners)
        		listener.onDisconnected();        
            // Listeners see the disconnect while mService still holds the old service.
            mService = null;
        }
    };
	
	public void Connect(Context context, Class<T> ctorg, ServiceConnectionListener<T> listener) {
		// The listener is registered before binding, so a connection reported during the bind
		// still reaches it.
		listeners.add(listener);
		
		mContext = context;
		twoPlayer = getParentTwoPlayerActivity(context);
		
		// If we have a TwoPlayer activity as our parent, we ask them to connect us.
		if (twoPlayer != null) {
			// The parent activity owns the binding and reports back through twoPlayerListener.
			// mIsBound is set without waiting for that report.
			twoPlayer.bindToService(ctorg, twoPlayerListener);
			mIsBound = true;
		} 
		else {
			// A false result from bindService becomes a RuntimeException. The catch wraps that and
			// any other failure again, so callers only ever see an unchecked exception.
			try {
				// No luck, so do the binding ourself.
				if (!context.bindService(new Intent(context, ctorg), mConnection, Context.BIND_AUTO_CREATE)) {
					throw new RuntimeException(String.format("Failed to start %s service.", ctorg.getName()));
				}
				else {
					mIsBound = true;
				}
			}
			catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		}
	}
	
	// Helper function to obtain TwoPlayer activity.
	private TwoPlayer getParentTwoPlayerActivity(Context context)
	{
		if (context instanceof Activity) {
			Activity activity = (Activity)context;			
			// Only an activity embedded in a TwoPlayer qualifies; any other context binds
			// directly.
			Activity parentActivity = activity.getParent();
			if (parentActivity instanceof TwoPlayer) {
				parentActivity = (TwoPlayer)parentActivity;
				return (TwoPlayer)parentActivity;
			}
		}
		return null;
	}
	
	TwoPlayer twoPlayer;
    private ServiceConnectionListener<T> twoPlayerListener = new ServiceConnectionListener<T>() {    	
		@Override
		public void onConnected(T service) {
			mService = service;
			
			for (ServiceConnectionListener<T> listener : listeners)
        		listener.onConnected(mService);
		}

		@Override
		public void onDisconnected() {
			for (ServiceConnectionListener<T> listener : listeners)
        		listener.onDisconnected();
			
			mService = null;
		}
    };

	public void Disconnect() {
		// Listeners are told of the disconnect and then dropped, so they receive nothing further
		// from this object.
		if (mIsBound) {			
			for (ServiceConnectionListener<T> listener : listeners)
				listener.onDisconnected();
			listeners.clear();
			
			// A direct binding is always released. Through the parent activity, unbinding happens
			// only once a service has been received.
			// Detach our existing connection.
	        if (twoPlayer == null) {
	        	mContext.unbindService(mConnection);
	        }
	        else if (null != mService) {
	        	twoPlayer.unbindFromService(mService.getClass(), twoPlayerListener);
			}
	     	mService = null;
	     	mIsBound = false;
		}
	}
	
	Vector<ServiceConnectionListener<T>> listeners = new Vector<ServiceConnectionListener<T>>();
	
	/**
	 * The unchecked cast means the caller must pass a listener for T. A listener added after the
	 * connection is notified at once.
	 */
	public void addListener(ServiceConnectionListener<?> listener) {
		ServiceConnectionListener<T> mListener = (ServiceConnectionListener<T>)listener;
		listeners.add(mListener);
		if (mService != null)
			mListener.onConnected(mService);
	}
	
	public void removeListener(ServiceConnectionListener<?> listener) {
		ServiceConnectionListener<T> mListener = (ServiceConnectionListener<T>)listener;
		listeners.remove(mListener);
	}
}
