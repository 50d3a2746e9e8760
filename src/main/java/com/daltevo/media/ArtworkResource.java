/*
 * ArtworkResource describes one artwork image by URL, MIME type, byte size and Type, and carries
 * it through Parcels, DataStreams, XML and Java serialization. Each binary read/write pair must
 * keep the same field order. getByteStreamReader turns the URL into bytes: content URIs are
 * rendered by getContentBitmap, which returns thumbnails, album art or a tinted placeholder from
 * makeDefaultImage, while other schemes go to ByteStreamReader.open. getFallbackImageFile renders
 * "fallbackIcon" URIs once into cached PNG files. The nested SAX parser rebuilds an instance from
 * the elements that save writes.
 */
package com.daltevo.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Size;

import com.daltevo.common.LocalizedIoException;
import com.daltevo.common.Utility;
import com.daltevo.media.providers.SmbMediaItemProvider;
import com.daltevo.netcaster.R;
import com.daltevo.readers.ByteStreamReader;
import com.daltevo.readers.BytesByteStreamReader;
import com.daltevo.readers.FileByteStreamReader;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxTextParser;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class ArtworkResource implements Parcelable, Serializable
{
	private static final long serialVersionUID = -5418162446036419448L;
	
	public static Creator<ArtworkResource> CREATOR = new Creator<ArtworkResource>() {
			@Override
			public ArtworkResource createFromParcel(Parcel source){
				return ArtworkResource.read(source);
			}

			@Override
			public ArtworkResource[] newArray(int size){
				return new ArtworkResource[size];
			}
		};
	
    /**
     * Reads url, mimeType, size and type in exactly the order write(Parcel) emits them. Unlike the
     * stream format there is no presence flag, so the value passed to write(Parcel) must be
     * non-null.
     */
    public static ArtworkResource read(Parcel source)
    {
    	ArtworkResource result = new ArtworkResource();
    	result.url = source.readString();
    	result.mimeType = source.readString();
    	result.size = source.readLong();
    	result.type = Type.read(source);
    	return result;
    }
	
	public static void write(Parcel dest, ArtworkResource value)
    {
    	dest.writeString(value.url);
    	dest.writeString(value.mimeType);
    	dest.writeLong(value.size);
    	dest.writeInt(value.type.toInt());
    }

	/**
	 * A leading boolean marks presence, so false yields null, mirroring write(DataOutputStream).
	 * The url and mimeType are written with writeUTF, which rejects null strings, so both must be
	 * set for a non-null value.
	 */
	public static ArtworkResource read(DataInputStream source) throws IOException
    {
    	if(!source.readBoolean())
    		return null;
    	
    	ArtworkResource result = new ArtworkResource();
    	result.url = source.readUTF();
    	result.mimeType = source.readUTF();
    	result.size = source.readLong();
    	result.type = Type.fromInt(source.readInt());
    	return result;
    }
	
	public static void write(DataOutputStream dest, ArtworkResource value) throws IOException
    {
		if(value == null)
		{
			dest.writeBoolean(false);
		}
		else
		{
			dest.writeBoolean(true);
	    	dest.writeUTF(value.url);
	    	dest.writeUTF(value.mimeType);
	    	dest.writeLong(value.size);
	    	dest.writeInt(value.type.toInt());
		}
    }
	
	/**
	 * Returns null when HttpHelper.getWebInfo finds nothing; otherwise the MIME type and size come
	 * from that info, and the URL is kept in string form.
	 */
	public static ArtworkResource fromWebUrl(Context context, Uri url, Type type) throws Exception
	{
		HttpInfo info = HttpHelper.getWebInfo(context, url);
		if(info == null)
			return null;
		
		return new ArtworkResource(url.toString(), info.getMimeType(), info.getSize(), type);
	}
	
    /**
     * serialValue, not the ordinal, is what Parcel, stream and XML forms store, so the existing
     * numbers must stay fixed when constants are added or reordered.
     */
    public enum Type
    {
    	Small(0),
    	Large(1),
    	Vector(2);
    	
    	private final int serialValue;
    	
    	private Type(int serialValue){
    		this.serialValue = serialValue;
    	}
    	
    	public static Type read(Parcel in){
    		return fromInt(in.readInt());
    	}
    	
    	/**
    	 * Scans every constant linearly; a number with no match, such as 3, throws
    	 * IllegalArgumentException rather than returning null.
    	 */
    	public static ArtworkResource.Type fromInt(int value)
		{
    		Type[] allValues  = Type.values();
    		for(int i = 0; i < allValues.length; ++i)
    		{
    			Type t = allValues[i];
    			if(t.serialValue == value)
    				return t;
    		}
    		
    		throw new IllegalArgumentException("value");
		}

		public int toInt(){
    		return serialValue;
    	}
    }
	
	public static final String ALBUM_ARTWORK_URI_STRING = "content://media/external/audio/albumart";
	
    private static final String[] ALBUM_ART_NAMES = new String[]{
        "Folder.jpg", "AlbumArt.jpg", "folder.jpg", 
        "cover.jpg", "front.jpg"
    };    
    
    /**
     * Takes the DATA path of the first track MediaStore reports for the album and searches that
     * track's folder. Returns null when there is no such track or the file is missing on disk.
     */
    public static File getAlbumArtworkFile(long albumId, ContentResolver resolver)
    {
        File folder = null;
        try(Cursor musicCursor =
        		resolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
            new String [] { MediaStore.Audio.Media.DATA },
            MediaStore.Audio.Media.ALBUM_ID + " = ?",
            new String [] { Long.toString(albumId) }, 
            null)){

            if (musicCursor == null || !musicCursor.moveToNext())
                return null;

            File f = new File(musicCursor.getString(0));
            if (!f.exists())
                return null;
            folder = f.getParentFile();            
        }

        // Check known art names for a fast find
        return findAlbumArtFile(folder);
    }

    /**
     * The folder's file listing is handed to SmbMediaItemProvider.getLargeIcon, which picks the
     * artwork file from those names.
     */
    private static File findAlbumArtFile(File folder) {
		return SmbMediaItemProvider.getLargeIcon(folder, folder.list());
	}

    /**
     * Holding this lock makes the exists check and the PNG write one step, so concurrent callers
     * cannot render the same cache file twice.
     */
    private static Object FILE_LOCK = new Object();
    /**
     * Expects fallbackIcon:/<drawableId>/<color>, both decimal ints; the color may be negative for
     * opaque ARGB values. For example, id 123 with color -1 is cached as "123--1.png", so each
     * id/color pair is rendered once and reused afterwards.
     */
    public static File getFallbackImageFile(Context context, Uri uri) throws IOException {
    	synchronized(FILE_LOCK) {
    	if(!uri
    	.getScheme()
    	.equals("fallbackIcon"))
    	throw new IllegalArgumentException("Not a fallback icon url.");
    	final List<String> pathSegments =
    		uri
    		.getPathSegments();
    	final int iconId =
    		Integer
    		.parseInt(
    			pathSegments.get(0));
    	final int color =
    		Integer
    		.parseInt(
    			pathSegments.get(1));
    	Bitmap image = null;

    	File cacheDir =
    		new File(
    			context
    			.getExternalCacheDir(),
    			"fallbackImages");
    	// The mkdir result is ignored because it also returns false when the directory already
    	// exists.
    	cacheDir
    	.mkdir();


    	final String fileName =
    		Integer
    		.toString(
    			iconId) + "-" + color + ".png";
    	final File result =
    		new File(cacheDir, fileName);
    	// An existing cache file is returned unchanged without checking its contents.
    	if(!result.exists()) {
    		// image not cached.

    		if (color == Color.TRANSPARENT) {
    			   // A transparent color is routed to makeDefaultImage, which paints a white
    			   // opaque background and applies the color as a multiply filter instead of
    			   // filling with it.
    			   image = makeDefaultImage(context, iconId,new Size(640, 640), color); 
    		}else {
    		// Other colors fill a 640x640 ARGB_8888 square, and the drawable is then drawn
    		// untinted on top, stretched to the whole square.
    		image =
    			Bitmap
    			.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
    		final Canvas canvas =
    			new  Canvas(
    				image);
    		Drawable drawable = context
    		.getDrawable(iconId);
    		drawable
    		.mutate();

    		drawable
    		.setBounds(
    			0,0,
    			640,
    			640);

    		Paint bgPaint = new Paint();
    		bgPaint
    		.setStyle(
    			Paint.Style.FILL);
    		bgPaint.setColor(color);


    		canvas.drawRect(0.0f,0.0f,640.0f,640.0f, bgPaint);
    		drawable.draw(canvas);}
    		try(final OutputStream iconOut =
    			new BufferedOutputStream(
    				new
    				FileOutputStream(
    					result))) {
    				// PNG is lossless, so Bitmap.compress ignores the quality value 80 here.
    				image
    				.compress(
    					Bitmap
    					.CompressFormat
    					.PNG,
    					80,
    					iconOut);
    				iconOut
    				.flush();
    		}
    	}


    	return result;
    	}
    }

    /**
     * Writes the element with an optional xmlns attribute, followed by url, mimeType, size and
     * type child elements. Type is stored as its serialValue. These names must match the cases in
     * ArtworkResourceSaxParser.endChildElement.
     */
    public void save(Context context, XmlSerializer serializer, String namespace, String elementTag) throws IOException
    {
    	serializer.startTag("", elementTag);
    	if(namespace != null)
    		serializer.attribute("", "xmlns", namespace);
    	this.writeElement(serializer, "", "url", this.url);
    	if(mimeType != null)
    		this.writeElement(serializer, "", "mimeType", this.mimeType);
    	this.writeElement(serializer, "", "size", Long.toString(size));
    	this.writeElement(serializer, "", "type", Integer.toString(this.type.toInt()));
    	serializer.endTag("", elementTag);
    }

    private static void writeElement(XmlSerializer serializer, String namespace,	String elementTag, String value) throws IOException 
    {
    	if(value != null)
    	{
	    	serializer.startTag(namespace, elementTag);
			serializer.text(value);
			serializer.endTag(namespace, elementTag);
    	}
	}

	/**
	 * For content URIs, the bitmap is JPEG-encoded at quality 80 into memory and recycled in
	 * finally, even if compression throws. Non-content URIs are opened with the stored MIME type.
	 * The result can be null.
	 */
	public ByteStreamReader getByteStreamReader(Context context, Size viewSize, int color) throws LocalizedIoException
    {
    	ByteStreamReader result = null;
    	Uri uri = Uri.parse(this.getUrl());
    	if("content".equals(uri.getScheme()))
    	{
    		Bitmap bitmap = this.getContentBitmap(context, uri, viewSize, color);
    		if(bitmap != null)
    		{
				try{
	    			ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
	    			byte[] bytes = stream.toByteArray();
    				result = new BytesByteStreamReader(context, bytes, "image/jpeg");
				}
				finally{
	    			bitmap.recycle();
				}
    		}
    		else
    		{
    			// For album-art URIs, a null bitmap means getContentBitmap found an artwork file,
    			// so the file is streamed directly. Other content URIs without a bitmap leave the
    			// result null.
    			if(this.getUrl().startsWith(ArtworkResource.ALBUM_ARTWORK_URI_STRING))
        		{
    	    		long id = ContentUris.parseId(uri);
    	    		File path = ArtworkResource.getAlbumArtworkFile(id, context.getContentResolver());
    	    		if(path != null)
    	    				result = new FileByteStreamReader(context, Uri.fromFile(path), "image/jpeg");
    			}
    		}
    	}
    	else
    	{
    		result = ByteStreamReader.open(context, uri, this.getMimeType());
    	}
    	
    	return result;
    }
    
    /**
     * Chooses the source by URI prefix. Image thumbnails use MINI_KIND when either dimension
     * exceeds 120 and MICRO_KIND otherwise; for example, 200x100 gives MINI and 120x120 gives
     * MICRO. Missing video or image thumbnails become a placeholder, and unmatched URIs return
     * null.
     */
    private Bitmap getContentBitmap(Context context, Uri uri, Size viewSize, int color) 
    {
    	Bitmap result = null;
    	String urlString = uri.toString();
    	if(urlString.startsWith(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI.toString()))
    	{
    		long id = ContentUris.parseId(uri);
    		result = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
    		if(result == null)
    			result = makeDefaultImage(context, R.drawable.ic_image, viewSize, color);
    	}
    	else if(urlString.startsWith(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.toString()))
    	{
    		long id = ContentUris.parseId(uri);
    		result = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, viewSize.getHeight() > 120 || viewSize.getWidth() > 120 ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND, null);
    		if(result == null)
    			result = makeDefaultImage(context, R.drawable.ic_movie_icon_solid, viewSize, color);
    	}
    	else if(urlString.startsWith(ArtworkResource.ALBUM_ARTWORK_URI_STRING)) 
    	{
    		long index = ContentUris.parseId(uri);
			Bitmap artwork = MusicUtils.getArtworkQuick(context, index, viewSize.getHeight(), viewSize.getHeight());
			if(artwork != null)
				result = artwork;
			else
			{
				// When an artwork file exists, the caller reads it directly.
				File artworkFile = getAlbumArtworkFile(index, context.getContentResolver());
				// Null is returned when an artwork file exists. The placeholder is drawn only when
				// neither a quick bitmap nor a file is available.
				if(artworkFile == null)
					result = makeDefaultImage(context, R.drawable.ic_album_icon_solid, viewSize, color);
			}
    	}
		
		return result;
	}

	/**
	 * Paints a white RGB_565 canvas with no alpha, then draws the drawable multiply-tinted with
	 * color and stretched to the full view size. mutate keeps the color filter off other drawables
	 * loaded from the same resource.
	 */
	public static Bitmap makeDefaultImage(Context context, int drawableResourceId, Size viewSize, int color) {
    	Drawable d = context.getDrawable(drawableResourceId).mutate();
    	d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    	Bitmap b = Bitmap.createBitmap(viewSize.getWidth(), viewSize.getHeight(), Bitmap.Config.RGB_565);
    	
		Canvas canvas = new Canvas(b);
		Paint bgPaint = new Paint();
		bgPaint.setColor(Color.WHITE);
		canvas.drawRect(0.0f,0.0f,viewSize.getWidth(), viewSize.getHeight(), bgPaint);

		d.setBounds(0, 0, viewSize.getWidth(), viewSize.getHeight());
		d.draw(canvas);
		
		return b;
	}
    
    /**
     * Vector is the type makeDrawableResourceIcon assigns to "res:" drawable icons.
     */
    public boolean isIconResource(){
    	return type == Type.Vector;
    }
    
    /**
     * Both prefix checks return false for a null url.
     */
    public boolean isFastPathIcon(){
    	return this.url != null && this.url.startsWith("fastIcon:");
    }

    public boolean isFalbackIcon(){
    	return this.url != null && this.url.startsWith("fallbackIcon:");
    }
    
    /**
     * Used by the read methods, factories and SAX parser, which fill the fields directly.
     */
    private ArtworkResource(){
    	
    }
    
    /**
     * Paths without the "res:" prefix throw IllegalArgumentException. A size of -1 marks the byte
     * size as unknown.
     */
    public static ArtworkResource makeDrawableResourceIcon(String path){
    	if(!path.startsWith("res:"))
    		throw new IllegalArgumentException();
        
    	ArtworkResource result = new ArtworkResource();
    	result.url = path;
    	result.mimeType = "image/png";
    	result.size = -1;
    	result.type = Type.Vector;
    	return result;
    }
    
    public ArtworkResource(String url, String mimeType, long size, Type type){
    	this.url = url;
    	this.size = size;
    	this.mimeType = mimeType;
    	this.type = type;
    }

    
    private String url;

    public String getUrl(){
    	return this.url;
    }
    
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ArtworkResource.write(dest, this);
	}
	
	/**
	 * Every child element is read as text by a pushed StructuredSaxTextParser. The shared result
	 * is registered at construction and filled as each child ends. Unknown element names are
	 * ignored, and malformed numbers throw NumberFormatException.
	 */
	static class ArtworkResourceSaxParser extends StructuredSaxParser
    {
		ArtworkResource result = new ArtworkResource();
    	
		ArtworkResourceSaxParser(){
			this.setResult(this.result);
		}
		
		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			this.push(new StructuredSaxTextParser());
			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object childResult) throws SAXException
		{
			// Child results that are not text carry no field value and are skipped.
			if(!(childResult instanceof String))
				return;
			String value = (String)childResult;
			switch(localName)
			{
			case "url":
				this.result.url = value;
				break;
			case "mimeType":
				this.result.mimeType = value;
				break;
			case "size":
				this.result.size = Long.parseLong(value);
				break;
			case "type":
				int i = Integer.parseInt(value);
				this.result.type = Type.fromInt(i);
				break;
			}
		}
	}
	
	@Override
	public boolean equals(Object obj){
		// Routes to the typed overload, so both equality paths compare the same four fields.
		if(obj instanceof ArtworkResource)
			return this.equals((ArtworkResource)obj);
		
		return false;
	}
	
	public boolean equals(ArtworkResource obj){
		if(obj == null) return false;
		
		return Utility.compareStrings(this.url, obj.url)
				&& Utility.compareStrings(this.mimeType, obj.mimeType)
				&& this.type == obj.type
				&& this.size == obj.size;
	}
	
	@Override
	public int hashCode() {
		// Mixes the same four fields that equals compares, with size truncated to int before
		// multiplying.
		long result = (this.mimeType == null ? 0 : this.mimeType.hashCode()) * 3927 +
				this.type.hashCode() * 37 + (int)this.size * 314 + this.url.hashCode();
		return (int)(result ^ (result >> 32));
	}

	public String getMimeType() {
		return mimeType;
	}

	public long getSize() {
		return size;
	}

	public Type getType() {
		return type;
	}

	private String mimeType;
	private long size;

	private Type type;

}
