/*
 * HTTP server built on MicroHttpServer that serves device audio files and album art looked up in
 * MediaStore by the ID encoded in the URL. It also answers a ping and relays GET requests to
 * remote URLs under /proxy/. Under /wavRecode it returns a WAV header plus a remote audio/L16
 * stream wrapped in WaveRecodingEntity. handleRequest dispatches on the path prefix.
 * createMediaUrl, createArtworkUrl, createWaveRecodeUrl and getProxyUrl build the URLs that the
 * dispatch and the decode helpers later take apart. Media responses honour a single byte range
 * through ContentRange.
 */
package com.daltevo.twoplayer.localmedia;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.daltevo.twoplayer.Log;
import com.daltevo.twoplayer.TwoPlayerHttpClient;
import com.daltevo.twoplayer.Utility;
import com.daltevo.twoplayer.didl.DidlResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicStatusLine;

public class LocalMediaWebServer extends MicroHttpServer {
	
	private static final String MEDIA_PATH="/media/";
	private static final String ARTWORK_PATH="/albumArt/";
	/**
	 * Lower-case header names that are never copied in either direction by the proxy; filled by
	 * the static initializer and matched against lower-cased names.
	 */
	private static String[] nonProxyableHeaders;
	Context context;
	ContentResolver contentResolver;
	
	String serverAddress;
	String serverHeader;
	
	@Override
	public String getServerAddress() { return serverAddress; }
	
	/**
	 * The resolver is kept for every MediaStore query; the port and other arguments are handed
	 * straight to the superclass.
	 */
	public LocalMediaWebServer(Context context,ContentResolver resolver,int wifiAddress) throws HttpException
	{
		super(context,5990,6000,wifiAddress,3);
		
		this.contentResolver = resolver;
	}
	
	/**
	 * Checks run in this order: exact "/ping", then the "/wavRecode", "/proxy/", album-art and
	 * media prefixes. Any other path becomes a 404.
	 */
	@Override
	public HttpEntity handleRequest(String request,HttpRequest req,HttpResponse response) throws Exception
	{
		if (request.equals("/ping"))
			return getPingEntity();

		if (request.startsWith("/wavRecode"))
		{
			try
			{
				// Uri.parse needs an absolute URL before query parameters can be read, so baseUrl
				// is put in front of the path.
				if (request.startsWith("/"))
					request = baseUrl + request;

				Uri uri = Uri.parse(request);
				String url = uri.getQueryParameter("url");
				String strSampleRate = uri.getQueryParameter("sampleRate");
				String strChannels = uri.getQueryParameter("channels");

				int sampleRate = Integer.parseInt(strSampleRate);
				int channels = Integer.parseInt(strChannels);
				return this.getWavRecodeEntity(url,sampleRate,channels);
			}
			catch (Exception ex)
			{
				throw new HttpException("Invalid parameters.");
			}
		}
		if (request.startsWith("/proxy/"))
			return getProxyEntity(request,req,response);

		HttpEntity entity = null;
		if (request.startsWith(ARTWORK_PATH))
		{
			String titleKey = getTrackKeyFromUrl(request);
			entity = getArtworkEntity(titleKey,req,response);
		}
		else if (request.startsWith(MEDIA_PATH))
		{
			String titleKey = getTrackKeyFromUrl(request);
			entity = getMediaEntity(titleKey,req,response);
		}
		else
		{
			throw new HttpErrorException(404,"Not found.");
		}
		
		return entity;
	}
	/**
	 * Copies the status line and the filtered headers of the remote response onto the local
	 * response. On a 2xx status it returns an entity that streams the remote body. On any other
	 * status it drains the remote body and returns null, leaving the copied status and headers to
	 * describe the error.
	 */
	private HttpEntity getProxyEntity(String request, HttpRequest req,
			HttpResponse response) throws HttpException {
		
		String uriString = this.decodeProxyUrl(request);
		
		HttpClient httpClient = this.getHttpClient();
		HttpGet httpGet = new HttpGet(uriString);
		Header[] headers = req.getAllHeaders();
		
		for (int i = 0; i < headers.length; i++)
		{
			Header h = headers[i];
			if (isProxyableHeader(h))
			{
				Header header2 = new BasicHeader(h.getName(),h.getValue());
				httpGet.addHeader(header2);
			}
		}
		
		// "user-agent" is in the excluded list, so this is the only User-Agent the remote server
		// sees.
		httpGet.addHeader("User-Agent",TwoPlayerHttpClient.getUserAgentString());
        try {
			HttpResponse response2 = httpClient.execute(httpGet);
			response.setStatusCode(response2.getStatusLine().getStatusCode());
			StatusLine s = response2.getStatusLine();
			response.setStatusLine(new BasicStatusLine(s.getProtocolVersion(),s.getStatusCode(),s.getReasonPhrase()));
	        
			Header[] allHeaders = response2.getAllHeaders();
			
			for (int i = 0; i < allHeaders.length; i++)
			{
				Header h = allHeaders[i];
				if (isProxyableHeader(h))
				{
					Header header2 = new BasicHeader(h.getName(),h.getValue());
					response.addHeader(header2);
				}
			}
			
			
			// Success means a status from 200 up to, but not including, 300.
			if (s.getStatusCode() >= HttpStatus.SC_OK && s.getStatusCode() < HttpStatus.SC_MULTIPLE_CHOICES)
			{
				HttpEntity entity2 = response2.getEntity();
				InputStream stm = entity2.getContent();
				
				BasicHttpEntity e = new BasicHttpEntity();

				// Content-Type and Content-Length are excluded from the header copy, so they are
				// set on the entity here instead.
				Header contentTypeHeader = response2.getFirstHeader("Content-Type");
				if (contentTypeHeader != null)
					e.setContentType(contentTypeHeader.getValue());
				
				e.setContentLength(entity2.getContentLength());
				e.setContent(stm);
				
				return e;

			}
			else
			{
				HttpEntity errorEntity = response2.getEntity();
				if (errorEntity != null)
					errorEntity.consumeContent();
				return null;
			}
		}
		catch (Exception e) {
			throw new HttpException("Unexpected error.");
		}
        
	}

	/**
	 * Lower-casing the name makes the match case-insensitive, so "Cookie" and "COOKIE" are both
	 * withheld.
	 */
	private boolean isProxyableHeader(Header h) {
		String name = h.getName().toLowerCase();
		for (int i = 0; i < nonProxyableHeaders.length; i++)
		{
			if (nonProxyableHeaders[i].equals(name))
				return false;
		}
		return true;
	}

	/**
	 * Looks up the file path by audio _ID and streams the file, as partial content when a usable
	 * range was sent. A missing row, a missing file or any other failure becomes 404, and the
	 * cursor is closed in every case.
	 */
	private HttpEntity getMediaEntity(String titleKey,HttpRequest r,HttpResponse response) throws HttpErrorException {
		Cursor c=null;
		BasicHttpEntity entity = null;
		try {
			c = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,new String[] { MediaStore.Audio.Media.DATA }, MediaStore.Audio.Media._ID + " = ?", new String[]{ titleKey },null);
			if (!c.moveToNext())
				throw new Exception("Not found.");
			String filePath = c.getString(0);
			File f = new File(filePath);
			if (!f.isFile())
				throw new Exception("file not found.");
		
			long fileLength = f.length();

			Header[] rangeHeaders = r.getHeaders("Range");
			ContentRange rangeInfo = null;
			if (rangeHeaders.length > 1)
			{
				Log.debug(new Exception("Long ranges!"));
			}
			// A range is honoured only when there is exactly one Range header and it parses to
			// exactly one range. Multiple ranges, an empty result or a parse error fall back to a
			// full 200 response.
			if (rangeHeaders != null && rangeHeaders.length == 1)
			{
				ContentRange range = new ContentRange();
				try
				{
					range.parse(rangeHeaders[0].getValue(), fileLength);
					if (range.getNumberOfRanges() == 1)
					{
						rangeInfo = range;
					}
				}
				catch (Exception ignored)
				{
					
				}
			}
			addStandardHeaders(r, response);
			addDateHeaders(response, f);
			
			entity = new BasicHttpEntity();
			
			String mimeType = LocalMediaProvider.getMimeType(filePath);
			InputStream stm = new FileInputStream(f);
			
			if (rangeInfo != null)
			{
				// For "bytes=100-199" the stream skips 100 bytes, the length is set to 100 and the
				// header reads "bytes 100-199/<length>".
				stm.skip(rangeInfo.getRangeStart(0));
				response.addHeader(new BasicHeader("Content-Range",rangeInfo.getContentRangeDescription(0)));
				response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
				response.setStatusLine(new ProtocolVersion("HTTP",1,1), HttpStatus.SC_PARTIAL_CONTENT, "Partial content.");
				entity.setContentLength(rangeInfo.getRangeLength(0));
			}
			else
			{
				entity.setContentLength(fileLength);
			}
			
			entity.setContentType(new BasicHeader("Content-Type",mimeType));
			entity.setContent(stm);
			
			// The DLNA transfer mode is always sent. Content features are added only when the
			// client sent exactly one GetContentFeatures header and the provider returns a value.
			response.addHeader(new BasicHeader("TransferMode.DLNA.ORG","Streaming"));
			Header hd= getOneHeader(r,"GetContentFeatures.DLNA.ORG");
			
			
			if (hd != null)
			{
				String contentFeatureString = LocalMediaProvider.getContentFeatures(f.toString());
				
				if (contentFeatureString != null)
					response.addHeader(new BasicHeader("ContentFeatures.DLNA.ORG",contentFeatureString));
			}
		}
		catch (Exception ex) {
			throw new HttpErrorException(404,"Not found.");
		}
		finally {
			if (c != null)
				c.close();
		}
		return entity;
	}

	/**
	 * Date is the current time; Last-Modified comes from the file's modification time.
	 */
	private void addDateHeaders(HttpResponse response,File f) {
		Date lastModified = new Date(f.lastModified());
		
		
		response.addHeader("Date",HttpDateFormatter.format(new Date()));
		response.addHeader("Last-Modified", HttpDateFormatter.format(lastModified));
	}

	/**
	 * Resolves an album _ID to its ALBUM_ART path and streams the whole image with no range
	 * support. An empty path, a missing file or a failed lookup gives 404, and an unknown MIME
	 * type defaults to image/jpeg.
	 */
	private HttpEntity getArtworkEntity(String titleKey,HttpRequest r,HttpResponse response) throws HttpErrorException {
		Cursor c=null;
		BasicHttpEntity entity = null;
		try {
			c = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,new String[] { MediaStore.Audio.Albums.ALBUM_ART }, MediaStore.Audio.Albums._ID + " = ?", new String[]{ titleKey },null);
			if (!c.moveToNext())
				throw new Exception("Not found.");
			String filePath = c.getString(0);
			if (Utility.isNullOrEmpty(filePath))
			{
				throw new HttpErrorException(404,"File not found.");
			}
			File f = new File(filePath);
			if (!f.isFile())
				throw new Exception("file not found.");
		
			long fileLength = f.length();
			String mimeType = LocalMediaProvider.getMimeType(filePath);
			if (mimeType == null)
				mimeType = "image/jpeg";
			
			InputStream stm = new FileInputStream(f);
			
			entity = new BasicHttpEntity();
			entity.setContentType(new BasicHeader("Content-Type",mimeType));
			entity.setContentLength(fileLength);
			entity.setContent(stm);
		}
		catch (Exception ex) {
			throw new HttpErrorException(404,"Not found.");
		}
		finally {
			if (c != null)
				c.close();
		}
		return entity;
	}

	private HttpEntity getPingEntity()
	{
		BasicHttpEntity e = new BasicHttpEntity();
		byte[] b;
		b = "<pong/>\r\n".getBytes();
		
		ByteArrayInputStream stm = new ByteArrayInputStream(b);
		// The length is taken from the encoded bytes, so it matches exactly what the stream
		// delivers.
		int l = b.length;
		
		e.setContentLength(l);
		e.setContent(stm);
		e.setContentType(new BasicHeader("Content-Type","text/xml; charset=\"utf-8\""));
		
		return e;
	}
	
	private void addStandardHeaders(HttpRequest r,HttpResponse response)
	{
		// Tells clients they may send byte Range requests, which getMediaEntity handles.
		response.addHeader(new BasicHeader("Accept-Ranges", "bytes"));
	}
	static {
		nonProxyableHeaders= new String[] {
			
			// do not proxy; the proxy request sets its own User-Agent
			"user-agent", 
			
			"cookie",
			
			"content-length", 
				"content-type"
		};
	}
	
	public org.apache.http.client.HttpClient getHttpClient()
	{
		return TwoPlayerHttpClient.getInstance();
	}
	/**
	 * Sends a HEAD request to find the PCM data length in bytes. A single Content-Length is used
	 * as is. Otherwise "1 npt=start-end" in X-AvailableSeekRange is read in seconds and multiplied
	 * by sampleRate*channels*2 (16-bit samples). For example, "1 npt=0-10" at 44100 Hz stereo
	 * gives end 1764000 and start 0.
	 */
	public HttpEntity getWavRecodeEntity(String url,int sampleRate,int channels) throws HttpException
	{
		HttpClient httpclient = getHttpClient();
		HttpHead head = new HttpHead(url); 
		
		try 
		{
			HttpResponse r = httpclient.execute(head);
			
			Header[] l = r.getHeaders("Content-Length");
			
			long rangeStart = 0;
			long rangeEnd = 0;
			if (l != null && l.length == 1)
			{
				rangeEnd = Long.parseLong(l[0].getValue());
			}
			else
			{
				l = r.getHeaders("X-AvailableSeekRange");
				if (l == null || l.length != 1)
					throw new Exception("Unable to determine the length of the audio/L16-encoded file.");
				
				String seekRange = l[0].getValue();
				String tag="1 npt=";
				
				int nPos = seekRange.indexOf(tag);
				// If the tag is missing, start and end both stay 0 and the header declares an
				// empty data chunk.
				if (nPos != -1)
				{
					try {
						nPos+=tag.length();
						int dashPos = seekRange.indexOf('-',nPos);
						
						// 0-100
						
						if (dashPos != nPos)
						{
							rangeStart = (long)(Double.parseDouble(seekRange.substring(nPos,dashPos)) * sampleRate * channels * 2);
						}
						
						rangeEnd = (long)(Double.parseDouble(seekRange.substring(dashPos+1)) * sampleRate * channels * 2);
					}
					catch (Exception ex) {
						throw new HttpException("Invalid x-AvailableSeekRange");
					}
				}
			}
			// The data size written into the header is the span between the two offsets, and the
			// same count is passed to the entity.
			byte[] header = createWavHeader(rangeEnd-rangeStart,sampleRate,channels,16);

			return new WaveRecodingEntity(header,httpclient,rangeEnd-rangeStart, new URI(url));
		}
		catch (Exception ex) {
			throw new HttpException(ex.getMessage());
		}
	}
	

	/**
	 * Builds the 44-byte little-endian PCM WAV header. The RIFF size is 36 plus the data length
	 * (4+8+24). At 44100 Hz stereo 16-bit, the byte rate is 44100*2*16/8 = 176400 and the block
	 * align is 4.
	 */
	private byte[] createWavHeader(long duration,int sampleRate,int channels,int bits) {
		try {
			ByteArrayOutputStream stm=new ByteArrayOutputStream();
			
			writeFourcc(stm,"RIFF"); 				// 1-4
			writeDWord(stm,4+8 + 24 + duration);	// 5-8
			writeFourcc(stm,"WAVE");				// 9-12
			writeFourcc(stm,"fmt ");				// 13-16
			writeDWord(stm,16);					// 17-20
			writeWord(stm,1);               		// 21-22
			writeWord(stm,channels);        		// 23-24
			writeDWord(stm,sampleRate);			// 25-28
			writeDWord(stm,sampleRate*channels*bits/8);		// 29-32
			writeWord(stm,channels*bits/8);		// 33-34
			writeWord(stm,bits);					// 35-36
			writeFourcc(stm,"data");			// 37-40
			writeDWord(stm,duration);			// 41-44
			return stm.toByteArray();			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the low 16 bits, low byte first.
	 */
	private static void writeWord(OutputStream stm, int word) throws IOException
	{
		stm.write(word & 0xff);
		stm.write((word >> 8) & 0xff);
	}
	/**
	 * Exactly four characters are read, and OutputStream.write keeps only the low 8 bits of each.
	 */
	private static void writeFourcc(OutputStream stm, String string) throws IOException
	{
		stm.write(string.charAt(0));
		stm.write(string.charAt(1));
		stm.write(string.charAt(2));
		stm.write(string.charAt(3));
	}
	/**
	 * Writes the low 32 bits, low byte first; higher bits of a larger value are dropped.
	 */
	private static void writeDWord(OutputStream stm, long dword) throws IOException
	{
		stm.write((int)((dword) & 0xff));
		stm.write((int)((dword >> 8) & 0xff));
		stm.write((int)((dword >> 16) & 0xff));
		stm.write((int)((dword >> 24) & 0xff));
	}
	
	
	public String createArtworkUrl(String titleKey,String sourceUri)
	{
		// The URL is the base URL, "/albumArt/", the encoded key, then the source's extension.
		// getTrackKeyFromUrl recovers the key as the text between the last '/' and the last '.'.
		return getBaseUrl() + ARTWORK_PATH + LocalMediaProvider.encodeTrackKey(titleKey) + getExtension(sourceUri);
	}
	/**
	 * The result includes the dot, e.g. ".mp3", and is "" when the source has no dot.
	 */
	private String getExtension(String sourceUri) {
		int nPos = sourceUri.lastIndexOf('.');
		if (nPos == -1)
		{
			return "";
		}
		return sourceUri.substring(nPos);
	}
	
	public String createMediaUrl(String titleKey, String sourceUri)
	{
		return getBaseUrl() + MEDIA_PATH + LocalMediaProvider.encodeTrackKey(titleKey) + getExtension(sourceUri);
	}
	
	/**
	 * For "/media/abc.mp3" the text between the last '/' and the last '.' is "abc", which is then
	 * passed to decodeTrackKey.
	 */
	public String getTrackKeyFromUrl(String request) throws ParseException
	{
		
		int nPos = request.lastIndexOf('/');
		int nPos2 = request.lastIndexOf('.');
		
		if (nPos == -1 || nPos == -1 || nPos > nPos2)
			throw new ParseException("Invalid track key.",0);
		
		String et = request.substring(nPos+1, nPos2);
		return LocalMediaProvider.decodeTrackKey(et);		

	}

	/**
	 * Takes rate and channels from the resource's MIME type, e.g.
	 * "audio/L16;rate=44100;channels=2", and packs them with the resource URL into a /wavRecode
	 * query that handleRequest reads back.
	 */
	public String createWaveRecodeUrl(DidlResource wavResource) {
		wavResource.getURL();
		String mimeType =wavResource.getMimeType();
		String sampleRate = getMimeParameter(mimeType,"rate");
		String channels = getMimeParameter(mimeType,"channels");
		if (channels == null)
			channels = "1"; // audio/L16 defaults to one channel when the parameter is omitted

		Uri.Builder b = Uri.parse(baseUrl + "/wavRecode").buildUpon();
		b.appendQueryParameter("url",wavResource.getURL());
		b.appendQueryParameter("sampleRate",sampleRate);
		b.appendQueryParameter("channels",channels);
		return b.build().toString();
	}
	private static Header getOneHeader(HttpRequest req,String name)
	{
		Header[] headers = req.getHeaders(name);
		return headers == null  || headers.length != 1 ? null : headers[0];
	}
	/**
	 * Spaces are removed first, so "audio/L16; rate=44100" still matches ";rate=". The value runs
	 * to the next ';' or the end of the string, and null is returned when the parameter is absent.
	 */
	private String getMimeParameter(String mimeType,String parameter)
	{
		mimeType = mimeType.replace(" ", "");
		String parameterEq=";" + parameter + "=";
		
		int nPos = mimeType.indexOf(parameterEq);
		if (nPos == -1)
			return null;
		
		nPos = nPos + parameterEq.length();
		
		int nComma = mimeType.indexOf(';',nPos);
		
		if (nComma == -1)
			nComma = mimeType.length();
		return  mimeType.substring(nPos, nComma);
		
		
	}

	/**
	 * The source scheme and authority become the first two path segments after "proxy", followed
	 * by the source path segments, with the encoded query copied unchanged.
	 */
	public String getProxyUrl(String uriString) {
		// Proxy urls have the form http://<this server>/proxy/http/source.example/path?query
		
		Uri thisServerUri = Uri.parse(this.getBaseUrl());
		Uri sourceServerUri = Uri.parse(uriString);
		
		Uri.Builder builder = new Uri.Builder();
		builder = builder.scheme(thisServerUri.getScheme());
		String authority = thisServerUri.getEncodedAuthority();
		builder= builder.encodedAuthority(authority);
		builder.appendPath("proxy");
		builder.appendPath(sourceServerUri.getScheme());
		builder.appendPath(sourceServerUri.getEncodedAuthority());
		
		List<String> l = sourceServerUri.getPathSegments();
		for (int i = 0; i < l.size(); i++)
		{
			String s = l.get(i);
			builder.appendPath(s);
		}
		builder.encodedQuery(sourceServerUri.getEncodedQuery());
		Uri newUri = builder.build();
		return newUri.toString();
	}
	
	/**
	 * Reverses getProxyUrl. Segment 0 is "proxy", segment 1 is the scheme, segment 2 is the
	 * authority, and the rest form the path. The query is carried over in encoded form.
	 */
	public String decodeProxyUrl(String uriString)
	{
		Uri proxyServerUri = Uri.parse(uriString);
		
		Uri.Builder builder = new Uri.Builder();
		

		List<String> segments = proxyServerUri.getPathSegments();

		builder.scheme(segments.get(1));

		
		builder.encodedAuthority(segments.get(2));
		
		for (int i = 3; i < segments.size(); i++)
		{
			String s = segments.get(i);
			builder.appendPath(s);
		}

		builder.encodedQuery(proxyServerUri.getEncodedQuery());
		
		Uri sourceUri = builder.build();

		return sourceUri.toString();
	}



	
}
