/*
 * Delivers UPnP event notifications for one subscriber to its callback URLs. The constructor
 * parses the callback list, attaches an observer to the event state, starts the lease and launches
 * a worker thread. The observer passes each new value array to the worker through the
 * dataChangedEvent monitor. The worker first sends the full state, then sends only the values that
 * differ from the last state that was delivered. It stops when the lease runs out, when every URL
 * has failed, or when unsubscribe is called; renew pushes the lease expiry forward.
 */
package com.daltevo.upnp;

import android.os.SystemClock;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.httpserver.HttpStatus;
import com.daltevo.netplayer.OkHttpClientInstance;

import java.util.ArrayList;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UpnpSubscription {
	private final Object dataChangedEvent = new Object();
	boolean changed;
	volatile long reservationTime;
	private String subscriptionID;
	private UpnpEventState.StateVariable[] stateVariables;
	private boolean dataChanged;
	private String[] newState;
	StringBuilder sb = new StringBuilder(1024);
	private StringBuilder sbInner = new StringBuilder(1024);
	private UpnpEventState state;
	private String[] currentState;
	private int timeout;
	private Thread serviceThread;
	private boolean cancelled;
	int sequenceID;
	private int currentCallbackURL;
	private String[] callbackURLs;
	private boolean subscriptionTerminated;
	
	/**
	 * Keeps only the latest array: if the worker has not picked up an earlier one yet, it is
	 * overwritten, so quick changes merge into one notification.
	 */
	private UpnpEventState.Observer stateObserver = new UpnpEventState.Observer() {
		
		@Override
		public void onChange(UpnpEventState.StateVariable[] state, String[] values) {
			synchronized (dataChangedEvent) {
				UpnpSubscription.this.newState = values;
				dataChanged = true;
				dataChangedEvent.notify();
			}
		}
	};
	private volatile Call httpNotifyForCancel;
	
	/**
	 * The state must be set before its values are read, and renew must run before the thread
	 * starts, so the worker sees an expiry in the future.
	 */
	UpnpSubscription(UpnpEventState state, String callbackURL, int timeout) {
		this.callbackURLs=parseCallbackURL(callbackURL);
		subscriptionID=generateSubscriptionID();
		setState(state);
		this.stateVariables=state.getStateVariableNames();
		this.currentState=state.getState(currentState);
		renew(timeout);
		serviceThread=new Thread(serviceHandler);
		serviceThread.setName("UPNP SubscriptionQuery");
		serviceThread.setPriority(Thread.NORM_PRIORITY+3);
		serviceThread.start();
	}
	
	private String[] parseCallbackURL(String callbackURL) {
		ArrayList<String> result=new ArrayList<>();
		StringBuilder sb=new StringBuilder();
		for (int i=0;i<callbackURL.length();i++) {
			char ch=callbackURL.charAt(i);
			if (ch=='<') {
				sb.setLength(0);
			} else if(ch=='>') {
				result.add(sb.toString());
			} else {
				sb.append(ch);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	private Runnable serviceHandler=new Runnable() {
		
		@Override
		public void run() {
			OkHttpClient client = OkHttpClientInstance.getInstance();

			try {
				String[] myNewState = null;
				// With a null old state, every variable counts as changed, so the subscriber
				// receives the full state.
				sendEvent(client, null, currentState);
				while (!cancelled) {
					synchronized (dataChangedEvent) {
						if (newState != null) {
							myNewState = newState;
							newState = null;
						} else {
							if (!cancelled) {
								// reservationTime is volatile, so a renew from another thread is
								// seen here; the wait wakes on its timeout and the loop checks
								// again.
								int delayMillis = (int) (reservationTime - SystemClock.uptimeMillis());
								if (delayMillis > 0) {
									dataChangedEvent.wait(delayMillis);
									continue;
								} else {
									cancelled = true;
								}
							}
						}
					}
					// Checked again outside the lock, because unsubscribe may have set
					// reservationTime to 0 in the meantime.
					if (cancelled || SystemClock.uptimeMillis() >= reservationTime) {
						break;
					}
					if (myNewState != null) {
						sendEvent(client, currentState, myNewState);
						// The pause lets more changes build up so they go out in one NOTIFY.
						Thread.sleep(20); // quiesce events
					}
				}
			} catch (InterruptedException ex) {
			} catch (Exception ex) {
				Log.error("UPNP SubscriptionQuery aborted.", Utility.getExceptionMessage(ex));
			}
			// Runs on every exit path, so the observer is always detached from the state.
			subscriptionTerminated = true;
			setState(null);
		}
	};
	
	private void setState(UpnpEventState state) {
		if (this.state!=null) {
			this.state.removeObserver(stateObserver);
		}
		this.state=state;
		if (this.state!=null) {
			this.state.addObserver(stateObserver);
		}
	}

	boolean isSubscriptionTerminated() {
		return subscriptionTerminated;
	}

	/**
	 * Builds a body that holds only the changed variables, then posts it. In LastChange mode, an
	 * inner Event document is built and escaped as text inside the LastChange property.
	 * currentState and sequenceID advance only after a 200 reply. If nothing changed, no request
	 * is sent.
	 */
	private void sendEvent(OkHttpClient client, String[] oldState, String[] newState) throws Exception {
		String body;
		boolean anyChanged = false;
		// The shared builders are reused for each event and guarded by this lock.
		synchronized (sb) {
			sb.setLength(0);
			if (state.isLastChangeSemantics()) {
				sbInner.setLength(0);
				sbInner.append("<Event xmlns=");
				XmlHelpers.encodeXmlAttribute(sbInner, state.getLastChangeEventNamespace());
				sbInner.append(">");
				sbInner.append("<InstanceID val=\"0\">");
				for (int i=0;i<stateVariables.length;i++) {
					if (oldState==null || !Utility.compareStrings(oldState[i], newState[i])) {
						String value=newState[i];
						if (value==null) value="";
	
						UpnpEventState.StateVariable var=stateVariables[i];
	
						sbInner.append("<");
						sbInner.append(var.getName());
						if (var.getExtraAttributes() != null) {
							sbInner.append(" ");
							sbInner.append(var.getExtraAttributes());
						}
						sbInner.append(" val=");
						XmlHelpers.encodeXmlAttribute(sbInner, value);
						sbInner.append(" />");
						anyChanged=true;
					}
				}
				sbInner.append("</InstanceID></Event>");
				sb.append("<?xml version=\"1.0\"?>\r\n");
				sb.append("<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
				sb.append("<e:property><LastChange>");
				XmlHelpers.encodeXmlText(sb, sbInner);
				sb.append("</LastChange></e:property></e:propertyset>");
			} else {
				sb.append("<?xml version=\"1.0\"?>\r\n");
				sb.append("<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
				for (int i=0;i<newState.length;i++) {
					if (oldState==null || !Utility.compareStrings(oldState[i], newState[i])) {
						String value=newState[i];
						if (value==null) value="";
	
						UpnpEventState.StateVariable var=stateVariables[i];
						String name = var.getName();
						sb.append("<e:property><").append(name).append(">");
						XmlHelpers.encodeXmlText(sb, value);
						sb.append("</").append(name).append("></e:property>");
						anyChanged = true;
					}
				}
				sb.append("</e:propertyset>");
			}
			body = anyChanged ? sb.toString() : null;
		}
		if (!anyChanged) return;

		while (!cancelled) {
			if (currentCallbackURL>=callbackURLs.length) {
				throw new Exception("UPNP SubscriptionQuery callback failed.");
			}
			try {
				RequestBody requestBody = RequestBody.create(MediaType.parse("text/xml"), body);
				Request.Builder builder=new Request.Builder();
				builder.url(callbackURLs[currentCallbackURL]);
				builder.method("NOTIFY", requestBody);
				builder.addHeader("NT","upnp:event");
				builder.addHeader("NTS","upnp:propchange");
				builder.addHeader("SID", subscriptionID);
				// Masks the counter to an unsigned 32-bit value, so after int overflow -1 is sent
				// as 4294967295.
				builder.addHeader("SEQ", String.valueOf(sequenceID & 0xFFFFFFFFL));
				Call call=client.newCall(builder.build());
				// Held so that unsubscribe can cancel a blocking execute.
				httpNotifyForCancel=call;
				Response response=call.execute();
				try {
					if (response.code()!=HttpStatus.SC_OK) {
						throw new HttpErrorException(response.code(),response.message());
					}
				} finally {
					response.close();
				}
				httpNotifyForCancel=null;
				currentState=newState;
				sequenceID++;
				return;
			} catch (Exception e) {
				Log.error("SubscriptionQuery callback failed. Retrying.", e);
				// The index is never reset, so later events start at this next URL.
				currentCallbackURL++;
			}
		}
	}

	private String generateSubscriptionID() {
		return "uuid:"+UUID.randomUUID().toString();
	}

	public String getSubscriptionID() {
		return subscriptionID;
	}

	/**
	 * The timeout is in seconds: 1800 gives an expiry 1,800,000 ms after now.
	 */
	public void renew(int timeout) {
		this.timeout=timeout;
		reservationTime= SystemClock.uptimeMillis()+timeout*1000;
	}

	/**
	 * Wakes the worker so it exits at once instead of waiting for the lease to end.
	 */
	public void unsubscribe() {
		cancelled=true;
		Call call=httpNotifyForCancel;
		if (call!=null) {
			call.cancel();
		}
		reservationTime=0;
		setState(null);
		synchronized (dataChangedEvent) {
			dataChangedEvent.notify();
		}
	}

}
