/*
 * Runs a small HTTP server that receives UPnP event NOTIFY requests for one service, and manages
 * that service's event subscription over raw sockets. subscribe sends SUBSCRIBE with a callback
 * URL ending in a fresh timestamp. Incoming NOTIFYs to that URL are read, checked against the
 * timestamp, parsed off the handler thread, then handed back to the handler, which gives them to
 * the listener in SEQ order. A SEQ gap that outlasts a timeout, or a failed renewal, triggers
 * resubscribe, which drops the old SID and subscribes again. currentForegroundSequenceNumber is
 * shared by all these paths: -1 discards events, otherwise it is the next SEQ expected.
 */
package com.daltevo.twoplayer.Upnp;

import android.os.AsyncTask;
import android.os.Handler;

import com.daltevo.twoplayer.Log;
import com.daltevo.twoplayer.TwoPlayerHttpClient;
import com.daltevo.twoplayer.Utility;
import com.daltevo.twoplayer.asyncio.AsyncOperation;
import com.daltevo.twoplayer.asyncio.WorkerThread;
import com.daltevo.twoplayer.localmedia.HttpErrorException;
import com.daltevo.twoplayer.localmedia.MicroHttpServer;
import com.daltevo.twoplayer.saxhelpers.StructuredSaxParser;
import com.daltevo.twoplayer.saxhelpers.StructuredSaxParserDriver;
import com.daltevo.twoplayer.saxhelpers.StructuredSaxTextParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpEventServer extends MicroHttpServer {

	/**
	 * Read when each posted callback runs, so clearing it in shutdown also silences events and
	 * errors that were already posted.
	 */
	EventServerListener listener;
	UpnpService service;
	/**
	 * Target of the SUBSCRIBE, renewal and UNSUBSCRIBE requests; also supplies the host and port
	 * for each new socket.
	 */
	URL eventSubURL;
	/**
	 * SID returned on a 200 reply; while it is null, renewal, resubscribe and unsubscribe send
	 * nothing.
	 */
	String subscriptionID;

	/**
	 * Completion callback for beginSendEventRequest: onEventRequest receives the reply's SID on
	 * status 200, and onError receives the failure in every other case.
	 */
	private interface EndSendEventRequest {
		void onError(Exception e);
		void onEventRequest(String id);
	}
	
	Socket eventSubsocket;
	
	/**
	 * Callbacks from this server; event dispatch and error reports reach it through handler.
	 */
	public interface EventServerListener {
		void onError(Exception e);
		void onEvent(List<UpnpEventProperty> event);
	}
	
	/**
	 * Keeps the service, whose worker thread later carries all subscription traffic, and the
	 * service's event subscription URL.
	 */
	public UpnpEventServer(UpnpService mediaService, int localAddress) throws HttpException {
		super(mediaService.getDevice().getContext(), 4920, 4950, localAddress, 6);
		eventSubURL = mediaService.getEventSubURL();
		service = mediaService;
	}
	
	public void setEventServerListener(EventServerListener eventServerListener) {
		listener = eventServerListener;
	}
	
	/**
	 * Next SEQ to dispatch; -1 means no active subscription, so arriving events are dropped and
	 * the queue is cleared. subscribe resets it to 0 because a new UPnP subscription's first event
	 * carries SEQ 0.
	 */
	int currentForegroundSequenceNumber = -1;
	/**
	 * Events that arrived ahead of their turn, held until the missing numbers come in; also the
	 * lock for the sequence state.
	 */
	Vector<SequencedEvent> outOfOrderEvents = new Vector<SequencedEvent>();
	/**
	 * Keeps a second gap from posting the timeout again or pushing back one already armed.
	 */
	boolean sequenceTimeoutPending;
	
	
	/**
	 * Delay in milliseconds, shared by the sequence-gap timeout and the renewal timer.
	 */
	static final int REWEW_TIMER_INTERVAL = 10000;
	private void startSequenceTimeout() {
		if(!sequenceTimeoutPending) {
			sequenceTimeoutPending = true;
			handler.postDelayed(eventSequenceTimeout, REWEW_TIMER_INTERVAL);
		}
	}
	private void stopSequenceTimeout() {
		handler.removeCallbacks(eventSequenceTimeout);
		sequenceTimeoutPending = false;
	}
	/**
	 * Fires when a SEQ gap is still open after the delay; the missing event is given up and the
	 * subscription is rebuilt, starting again at SEQ 0.
	 */
	private Runnable eventSequenceTimeout = new Runnable() {
		public void run() {
			resubscribe();
		}
	};

	private class SequencedEvent {
		public int sequenceNumber;
		public List<UpnpEventProperty> properties;
		public SequencedEvent(int sequenceNumber, List<UpnpEventProperty> properties)
		{
			this.sequenceNumber = sequenceNumber;
			this.properties = properties;
		}
	};


	/**
	 * Created on the constructing thread, so every posted callback, timer and event dispatch runs
	 * one at a time on that thread's looper.
	 */
	Handler handler = new Handler();
	/**
	 * Called from the parsing background task; all ordering work is done inside the posted
	 * runnable, so the sequence state is read and changed on the handler thread.
	 */
	private void postEventUpdate(final int sequenceNumber,
			final List<UpnpEventProperty> properties) {
		final SequencedEvent myEvent = new SequencedEvent(sequenceNumber, properties);
		
		handler.post(new Runnable() {
			public void run() {
				if (currentForegroundSequenceNumber != -1) {
					// sequence numbers are only relevant
					// while the media object is playing (active subscription),
					// so when suspended or stopped ignore all events.
					boolean executeEvent = false;
					Log.debug("Processing event SN: %d", myEvent.sequenceNumber);

					// In case the events are published in a different order
					// than they are received, delay dispatch to ensure that they are 
					// correctly ordered.
					synchronized(outOfOrderEvents) {
						// Example: while 3 is expected, an event with SEQ 4 is queued here. When
						// SEQ 3 arrives it is dispatched and 4 becomes expected, so the loop below
						// takes 4 from the queue and leaves the expectation at 5.
						if (myEvent.sequenceNumber != currentForegroundSequenceNumber) {
							Log.debug(
									"Out of order UPNP event! "
											+ "Expecting %d, found %d.",
									currentForegroundSequenceNumber,
									myEvent.sequenceNumber);
							synchronized(outOfOrderEvents) {
								outOfOrderEvents
								.add(myEvent);
							}
						} 
						else {
							// The gap this event closes no longer needs the timeout; the drain
							// loop re-arms it if another gap remains.
							stopSequenceTimeout();
							currentForegroundSequenceNumber = myEvent.sequenceNumber + 1;
							executeEvent = true;
						}
					}
					if (executeEvent) {
						// Parsing may yield null properties; the number is still consumed, so
						// later events are not held back.
						if (myEvent.properties != null) {
							if(listener != null) {
								listener.onEvent(myEvent.properties);
							}
						}
					}
					// Dispatches queued events in order until the next expected number is not in
					// the queue.
					while (true) {
						SequencedEvent nextEvent = null;
						synchronized(outOfOrderEvents) {
							for (SequencedEvent event : outOfOrderEvents) {
								if (event.sequenceNumber == currentForegroundSequenceNumber) {
									nextEvent = event;
									break;
								}
							}
							if (nextEvent == null) {
								
								// Anything still queued counts as a gap, including a duplicate or
								// an event numbered below the expectation. The timeout then leads
								// to resubscribe unless the missing number arrives first.
								if(outOfOrderEvents.size() != 0) {
									startSequenceTimeout();
								}
								return;
							}
							stopSequenceTimeout();
							outOfOrderEvents.remove(nextEvent);
							currentForegroundSequenceNumber++;
						}
						Log.debug("Processing out-of-order event SN: %d", nextEvent.sequenceNumber);
						if (nextEvent != null) {
							if(listener != null) {
								listener.onEvent(nextEvent.properties);
							}
						}
					}					
				}
				else {
					// Late events from an ended subscription are thrown away, so they cannot be
					// replayed into a later one.
					outOfOrderEvents.clear();
				}
			}
		});		
	}

	@Override
	protected MicroHttpServer.ExtendedVerbType getExtendedVerbType(String verb) {
		// NOTIFY is declared as a verb that carries a body; every other extended verb is reported
		// as unknown.
		if (verb.equals("NOTIFY")) {
			return MicroHttpServer.ExtendedVerbType.HasEntity;
		}
		return MicroHttpServer.ExtendedVerbType.Unknown;
	}

	/**
	 * Reports on the handler thread and checks listener only when the runnable runs.
	 */
	private void fireError(Exception e) {
		final Exception myException = e;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(listener != null) {
					listener.onError(myException);
				}
			}
		});
	}
	
	@Override
	public HttpEntity handleRequest(String verb, HttpRequest request,
			HttpResponse response) throws Exception {
			// No standard verb is served here; getVerbResponse accepts only NOTIFY.
			throw new HttpErrorException(404, "Not found.");
		
	}
	
	/**
	 * Used on the debug path, where the body has already been turned into a string for logging.
	 */
	private List<UpnpEventProperty> parseEventNotification(String xml) throws SAXException {
		StructuredSaxParserDriver parser = new StructuredSaxParserDriver();
		UpnpEventParser props = new UpnpEventParser();
		Object o = parser.parse(xml, props);
		return (List<UpnpEventProperty>) o;
	}
	/**
	 * Parses straight from the stream when the body text is not being logged.
	 */
	private List<UpnpEventProperty> parseEventNotification(InputStream responseStm) throws SAXException {
		StructuredSaxParserDriver parser = new StructuredSaxParserDriver();
		UpnpEventParser props = new UpnpEventParser();
		Object o = parser.parse(responseStm, props);
		return (List<UpnpEventProperty>) o;
	}

    @Override
    protected HttpEntity getVerbResponse(String verb, HttpRequest request, BasicHttpResponse response) throws Exception {
    	
		InputStream entityStream = null;
		
		try {
			if (!verb.equals("NOTIFY")) {
				throw new HttpErrorException(405, "Method not allowed.");
			}
			if (!(request instanceof HttpEntityEnclosingRequest))
				return null;

			// Someone else is subscribed?
			long requestSequence = this.getSubscriptionNumber(request);

			// A path without /Subscription/ is not a callback this server handed out. The sender's
			// SID, if present, is unsubscribed so that it stops notifying.
			if (!request.getRequestLine().getUri().contains("/Subscription/")) {
				cancelSubscription(request);
				throw new HttpErrorException(404, "Not found.");
			}

			// Someone else is subscribed?
			if(requestSequence != getCurrentSubscriptionSequence()) {
				// NOTIFYs sent to the callback URL of an earlier subscription no longer match the
				// timestamp. They are refused with 412, and that subscription is cancelled.
				cancelSubscription(request);
				throw new HttpErrorException(412, "Precondition Failed");
			}

			HttpEntityEnclosingRequest requestWithBody = (HttpEntityEnclosingRequest) request;

			HttpEntity entity = requestWithBody.getEntity();
			entityStream = entity.getContent();
			byte data[];
			int pos = 0;
			// A negative content length means the length is unknown, so the second branch reads
			// until the end of the stream.
			int length = (int)entity.getContentLength();
			if (length >= 0) {
				// Grow the buffer as data arrives rather than allocating the
				// declared length up front.
				data = new byte[Math.min(length, 32 * 1024)];
				while(pos != length) {
					if (pos == data.length) {
						byte[] tmp = data;
						// Example: a declared length of 100000 starts at 32768 bytes, doubles to
						// 65536, then caps at 100000, so the final buffer matches the body
						// exactly.
						data = new byte[(int)Math.min((long)tmp.length * 2, (long)length)];
						System.arraycopy(tmp, 0, data, 0, pos);
					}
					int cb = entityStream.read(data, pos, data.length - pos);
					if (cb == -1) {
						// A body shorter than its declared length is an error; it is reported to
						// the listener and rethrown below.
						throw new Exception("Premature end of stream.");
					}
					pos += cb;
				}
			}
			else{
				pos = 0;
				data = new byte[32 * 1024];
				for (;;) {
					int cb = entityStream.read(data, pos,
							data.length - pos);
					if (cb == -1) {
						byte[] tmp = data;
						// Trims the buffer to the bytes actually read, so processEvent sees no
						// unused tail.
						data = new byte[pos];
						for (int i = 0; i < pos; i++) {
							data[i] = tmp[i];
						}
						break;
					}
					pos += cb;

					// A full buffer doubles, from 32768 to 65536 and so on, before the next read,
					// so read always has room.
					if (pos == data.length) {
						byte[] tmp = data;
						data = new byte[data.length * 2];
						for (int i = 0; i < tmp.length; i++) {
							data[i] = tmp[i];
						}
					}
				}
			}
			
			int sequenceNumber = -1;
			Header hdr = request.getFirstHeader("SEQ");
			if(hdr != null) {
				try {
					// A malformed value leaves -1, which is then rejected the same way as a
					// missing header.
					sequenceNumber = Integer.parseInt(hdr.getValue());
				}catch(Exception ex) {}
			}
			Log.debug("Event sequence number: %d", sequenceNumber);
			if(sequenceNumber == -1) {
				throw new HttpErrorException(412, "Invalid or absent SEQ header.");
			}

			// Parsing is handed off, so the empty reply goes back without waiting for the
			// listener.
			processEvent(sequenceNumber, data);

			return getNullEntity();
		}
		catch(Exception e) {
			// Every failure, including the HTTP error statuses thrown above, is reported to the
			// listener and then rethrown.
			if (listener != null) {
				fireError(e);
			}
			throw e;
		}
		finally {
			if (entityStream != null) {
				try {
					entityStream.close();
				}
				catch(Exception ex2) {
				}
			}
		}
	}

	/**
	 * Returns the number after the last slash of the request URI, or -1 if there is none or it is
	 * not a number; for example, /Subscription/42 gives 42.
	 */
	private long getSubscriptionNumber(HttpRequest request) {
		String url = request.getRequestLine().getUri();
		long subscriptionNumber = -1;
		int nPos = url.lastIndexOf('/');
		if(nPos != -1) {
			String s = url.substring(nPos + 1);
			try {
				subscriptionNumber = Long.parseLong(s);
			}catch(Exception ex) {}
		}
		return subscriptionNumber;
	}

	private void processEvent(final int mySequenceNumber, final byte[] myData) {
		// Parses on an AsyncTask so the XML work stays off the handler thread, then re-enters the
		// ordered path through postEventUpdate. A parse failure only reports an error and leaves
		// its SEQ unconsumed, so the next event to arrive opens a gap and arms the timeout.
		AsyncTask<Void,Void,Void> evt = new AsyncTask<Void,Void,Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// parse on a background thread
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(myData, 0, LengthOfNonZeroData(myData));					
					List<UpnpEventProperty> props = null;
					// The body is turned into a string only when debug logging is on, so that it
					// can be logged before parsing.
					if (Log.getIsDebugLoggingEnabled() == true) {
						String str = Utility.StreamToString(bais);
						Log.ioReply("upnpEvent", "", null, str);
						props = parseEventNotification(str);
					} else {
						props = parseEventNotification(bais);						
					}
					postEventUpdate(mySequenceNumber, props);
				} catch (Throwable e) {
					Log.error("Error parsing upnpEvent.", e);
					fireError(new Exception("Error parsing upnp Event.", e));
				}
				return null;
			}
		};
		evt.execute();
	}
	
	/**
	 * Trims trailing zero bytes, keeps at least two bytes, and leaves arrays of three bytes or
	 * fewer untouched. If the second-to-last byte is zero, the last byte is dropped whatever it
	 * holds: for a,b,c,0,x the length goes from 5 to 4, then to 3 at the zero.
	 */
	private int LengthOfNonZeroData(byte[] myData) {
		
		int lastDataIndex = myData.length;
		if(lastDataIndex > 3) {				
			if(myData[lastDataIndex - 2] == 0) {
				lastDataIndex--;
			}
			while(myData[lastDataIndex - 1] == 0 && lastDataIndex > 2) {
				lastDataIndex--;
			}
		}
		return lastDataIndex;
	}

	/**
	 * Empty body with a content length of 0, used as the reply to an accepted NOTIFY.
	 */
	private HttpEntity getNullEntity() {
		BasicHttpEntity bhe = new BasicHttpEntity();
		byte body[] = new byte[0];
		InputStream bodyStream = new ByteArrayInputStream(body);
		int length = body.length;
		bhe.setContentLength(length);
		bhe.setContent(bodyStream);
		return bhe;
	}

	/**
	 * Opens a new socket for each request; a URL without a port connects to 80, the HTTP default.
	 */
	public Socket createEventSubSocket() throws UnknownHostException, IOException {
		String host = eventSubURL.getHost();
		int port = eventSubURL.getPort();
		if(port == -1) {
			port = 80;
		}
		return new Socket(host, port);
	}	

	public String getEventSubscriptionID() {
		return subscriptionID;
	}

	/**
	 * Timestamp embedded in the current callback URL; 0 until the first subscribe. The lock is
	 * static, so all instances serialize on it although each keeps its own value.
	 */
	long lSubscriptionSequence = 0;
	static Object subscriptionSequenceLock = new Object();
	/**
	 * Each call replaces the current value, so NOTIFYs to any callback URL issued earlier are
	 * refused from then on.
	 */
	public long getNextSubscriptionSequence() {
		synchronized(subscriptionSequenceLock) {
			lSubscriptionSequence = System.currentTimeMillis();
			return lSubscriptionSequence;
		}
	}

    public synchronized long getCurrentSubscriptionSequence() {
        synchronized(subscriptionSequenceLock) {
            return lSubscriptionSequence;
        }
    }

    /**
     * SEQ 0 is accepted before the request goes out, so an initial NOTIFY that arrives before the
     * reply is read is not dropped. The callback URL ends with a new timestamp, and the requested
     * timeout is 90 seconds.
     */
    private void sendSubscriptionRequest()  {
        	currentForegroundSequenceNumber = 0;
            String url = eventSubURL.getPath();
            if (eventSubURL.getQuery() != null) {
                    url += '?' + eventSubURL.getQuery();
            }
            String request = "SUBSCRIBE " + url
                    + " HTTP/1.0\r\n"
                    + "HOST: " + eventSubURL.getHost() + ":"
                    + eventSubURL.getPort() + "\r\n"
                    + "USER-AGENT: " + TwoPlayerHttpClient.getUpnpUserAgentString() + "\r\n"
                    + "CALLBACK: <" + this.getBaseUrl()
                    + "/Subscription/" + getNextSubscriptionSequence() + ">\r\n"
                    + "NT: upnp:event\r\n"
                    + "TIMEOUT: Second-90\r\n"
                    + "\r\n"
                    ;
            Log.debug("Subcribing to UPNP Event %s.", eventSubURL.toExternalForm());			
            beginSendEventRequest(request, new EndSendEventRequest() {
				@Override
				public void onError(Exception e) {
					Log.debug("Subscription request failed. ", e);
                    // On failure, events stop being accepted and the listener is told; this path
                    // does not retry.
                    currentForegroundSequenceNumber = -1;
                    fireError(new Exception("UPNP Event subscription failed.", e));										
				}
				@Override
				public void onEventRequest(String id) {
					Log.debug("Subscription ID: %s", id);
					subscriptionID = id;
					// The renewal timer starts only once a SID is held.
					startRenewTimer();
				}});
    }

    /**
     * Renews with the held SID and asks for a 900-second timeout. Each success re-arms the timer,
     * so a renewal goes out every 10 seconds, and any failure falls back to a full resubscribe.
     */
    private void renewSubscriptionRequest() {
    	if (subscriptionID != null) {
	    	 String url = eventSubURL.getPath();
	         if (eventSubURL.getQuery() != null) {
	                 url += '?' + eventSubURL.getQuery();
	         }
	         String request = "SUBSCRIBE " + url
	                 + " HTTP/1.0\r\n"
	                 + "HOST: " + eventSubURL.getHost() + ":"
	                 + eventSubURL.getPort() + "\r\n"
	                 + "SID: " + subscriptionID + "\r\n"
	                 + "TIMEOUT: Second-900\r\n"
	                 + "\r\n"
	                 ;
	         Log.debug("Renewing UPNP Event %s %s.", eventSubURL.toExternalForm(), subscriptionID);
	         beginSendEventRequest(request, new EndSendEventRequest() {
				@Override
				public void onError(Exception e) {
					Log.debug("Renewal failed: %s", e.getMessage());
					resubscribe();										
				}
				@Override
				public void onEventRequest(String id) {
					Log.debug("Renewed Subscription ID: %s", id);
					startRenewTimer();					
				}});
		}
	}
    
	/**
	 * Runs one request/response exchange over a new socket on the service's worker thread, reading
	 * only the status line and headers. Status 200 reports the SID header, which may be null; any
	 * other status reports an error; both are reported from inside the worker operation.
	 * Exceptions during the exchange are held and reported in onComplete instead. A missing worker
	 * thread or a failure before queuing is reported at once on the caller's thread.
	 */
	private void beginSendEventRequest(final String request, final EndSendEventRequest myCallback) {
		 WorkerThread t;
		 try {
			 t = service.getWorkerThread();
		 
			 if (t != null) {
				 byte[] bRequest = Utility.StringToBytes(request);
				 final byte[] requestData = bRequest;
 				t.Execute(new AsyncOperation() {
					Exception exception;
					@Override
					public void onComplete(Exception e) {
						if (exception != null) {
							myCallback.onError(exception);
						}
					}
					@Override
					public void run() throws Exception {
						Socket eventSocket = null;
						try {
							eventSocket = createEventSubSocket();
							OutputStream os = eventSocket.getOutputStream();
							os.write(requestData);
							os.flush();
							InputStream is = eventSocket.getInputStream();
							HttpHeaders hdrs = new HttpHeaders(is);
							if(hdrs.getResult() == 200) {
								String id = hdrs.getHeader("SID");
								myCallback.onEventRequest(id);
							}
							else {
								myCallback.onError(new Exception(String.format("Event subscription renewal failed: %d %s", hdrs.getResult(), hdrs.getResultMessage())));
							}
						}
						catch(Exception ex) {
							exception = ex;
						}
						// Closes the socket after the exchange and ignores any failure to close.
						try {
							eventSocket.close();
						} catch (Exception e) {}
					}});
			}
			else {
				myCallback.onError(new Exception("No worker thread."));
			}
		}
	    catch(Exception ex1) {
	    	myCallback.onError(ex1);
	    }
	}
    
    /**
     * Unsubscribes whatever SID the unwanted NOTIFY carried; without a SID header nothing is sent.
     */
    private void cancelSubscription(HttpRequest request) {
    	Header h = request.getFirstHeader("SID");
    	if(h != null) {
    		String id = h.getValue();
    		sendUnsubscribeRequest(id);
    	}
    }
    
    private void sendUnsubscribeRequest(String id) {
    	// Unsubscribe the event listener.
        if(id != null) {
        	// For this server's own SID, events stop being accepted and renewals stop before the
        	// request is sent.
        	if(id.equals(subscriptionID)) {
        		currentForegroundSequenceNumber = -1;
        		stopRenewTimer();
        	}
	           String url = eventSubURL.getPath();
	            if (eventSubURL.getQuery() != null) {
	                    url += '?' + eventSubURL.getQuery();
	            }
	            String request = "UNSUBSCRIBE " + url
	                  + " HTTP/1.1\r\n"
	                  + "HOST: " + eventSubURL.getHost() + ":"
	                  + eventSubURL.getPort() + "\r\n"
	                  + "SID: " + id + "\r\n"
	                  + "\r\n"
	                  ;

            Log.debug("Unsubscribing from %s.", id);
            // The outcome of the UNSUBSCRIBE is ignored.
            beginSendEventRequest(request, new EndSendEventRequest() {
				@Override
				public void onError(Exception e) {}
				@Override
				public void onEventRequest(String id) {}});
            
        }
    }
    /**
     * Clears held-back events and expects SEQ 0 under the queue lock, then sends SUBSCRIBE. It
     * does not drop an existing SID; resubscribe does that first.
     */
    public void subscribe() {
    	synchronized(outOfOrderEvents) {
    		outOfOrderEvents.clear();
    		currentForegroundSequenceNumber = 0;
    	}
    	sendSubscriptionRequest();
    }
    /**
     * Replaces the current subscription: events stop being accepted, the renew timer stops, the
     * old SID is cleared before UNSUBSCRIBE goes out, and subscribe runs whether that request
     * succeeds or fails. With no SID held, only the sequence timeout is cancelled.
     */
    public void resubscribe() {
    	stopSequenceTimeout();

    	if(subscriptionID != null) {
	    	try {
	            currentForegroundSequenceNumber = -1;
	        	stopRenewTimer();
		           String url = eventSubURL.getPath();
		            if (eventSubURL.getQuery() != null) {
		                    url += '?' + eventSubURL.getQuery();
		            }
		            String request = "UNSUBSCRIBE " + url
		                  + " HTTP/1.0\r\n"
		                  + "HOST: " + eventSubURL.getHost() + ":"
		                  + eventSubURL.getPort() + "\r\n"
		                  + "SID: " + subscriptionID + "\r\n"
		                  + "\r\n"
		                  ;
		            Log.debug("Re-subcribing to UPNP Event %s.", eventSubURL.toExternalForm());
		            subscriptionID = null;
		            beginSendEventRequest(request, new EndSendEventRequest() {
						@Override
						public void onError(Exception e) {
							// reset the subcription and try again.
							subscribe();
						}
						@Override
						public void onEventRequest(String id) {
							// reset the subcription and try again.
							subscribe();
						}});
			} catch (Throwable e) {
				Log.debug("Re-subscribe failed: ", e);
			}
		}
	}
    
    /**
     * Cancels any pending gap timeout and drops the held subscription; sendUnsubscribeRequest also
     * stops the renew timer.
     */
    public void unsubscribe() {
    	
    	stopSequenceTimeout();

    	if(subscriptionID != null) {
    		sendUnsubscribeRequest(subscriptionID);
    		subscriptionID = null;
    	}
    }
    
    public void close() {
    	shutdown();
    }
    
    @Override
    public void shutdown() { 
    	// The listener is cleared first, so callbacks posted by the teardown below reach nobody.
    	listener = null;
    	stopRenewTimer();
    	unsubscribe();
    	super.shutdown();
    }
    
	/**
	 * Parses one property element: each child element's text becomes an UpnpEventProperty named by
	 * its local name, and with several children the last one wins.
	 */
	private static class UpnpEventPropertyParser extends StructuredSaxParser {
		@Override
		public void endChildElement(String uri, String localName, String name,
				Object obj) throws SAXException {
			setResult(new UpnpEventProperty(localName, obj));
		}
		@Override
		public boolean startChildElement(String uri, String localName,
				String name, Attributes attributes) throws SAXException {
			push(new StructuredSaxTextParser());
			return true;
		}
	}
	/**
	 * Collects the result of each property child into a Vector that is the result from the start,
	 * so an empty propertyset yields an empty list; other children are not parsed.
	 */
	private class UpnpEventPropertySetParser extends StructuredSaxParser {
		Vector<UpnpEventProperty> result = new Vector<UpnpEventProperty>();
		public UpnpEventPropertySetParser() {
			setResult(result);			
		}
		@Override
		public void endChildElement(String uri, String localName, String name,
				Object obj) throws SAXException {
			if(localName.equals("property")) {
				result.add((UpnpEventProperty)obj);
			}
		}
		@Override
		public boolean startChildElement(String uri, String localName,
				String name, Attributes attributes) throws SAXException {
			if(localName.equals("property")) {
				push(new UpnpEventPropertyParser());
				return true;
			}
			return false;
		}
	}
	/**
	 * Top-level parser: only a propertyset in the UPnP event namespace is parsed, and its list
	 * becomes the document's result.
	 */
	private class UpnpEventParser extends StructuredSaxParser {
		@Override
		public void endChildElement(String uri, String localName, String name,
				Object obj) throws SAXException {
			if(uri.equals("urn:schemas-upnp-org:event-1-0") && localName.equals("propertyset")) 					{
				setResult(obj);
			}
		}
		@Override
		public boolean startChildElement(String uri, String localName,
				String name, Attributes attributes) throws SAXException {
			if(uri.equals("urn:schemas-upnp-org:event-1-0")) {
				if(localName.equals("propertyset")) {
					push(new UpnpEventPropertySetParser());
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Removing first keeps at most one renewal pending, however often a success re-arms it.
	 */
	private void startRenewTimer() {
		handler.removeCallbacks(renewSubscriptionTask);
		handler.postDelayed(renewSubscriptionTask, REWEW_TIMER_INTERVAL);		
	}
	private void stopRenewTimer() {
		handler.removeCallbacks(renewSubscriptionTask);		
	}
	Runnable renewSubscriptionTask = new Runnable() {
		public void run() {
			renewSubscriptionRequest();
		}		
	};
}
