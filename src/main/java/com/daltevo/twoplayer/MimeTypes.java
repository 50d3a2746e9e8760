/*
 * Maps a MIME type to a file extension by scanning a fixed table and returning the extension of
 * the first exact match, or null when nothing matches.
 */
package com.daltevo.twoplayer;

public class MimeTypes {

	/**
	 * Order matters: only the first entry for each MIME type is ever returned, so audio/mpeg gives
	 * .mp3 and audio/mp4 gives .m4a.
	 */
	private static MimeEntry[] mimeEntries = { new MimeEntry("audio/mpeg",		".mp3"),
									  		   new MimeEntry("audio/mpeg", 		".mpg"),
									  		   new MimeEntry("audio/mpeg", 		".mpeg"),
									  		   new MimeEntry("audio/wav", 		".wav"),
									  		   new MimeEntry("audio/x-wav", 	".wav"),
									  		   new MimeEntry("audio/mp4a-latm", ".m4a"),
									  		   new MimeEntry("audio/mp4a-latm", ".mp4"),
									  		   new MimeEntry("audio/x-ms-wma", 	".wma"),
									  		   new MimeEntry("audio/mp4", 		".m4a"),
									  		   new MimeEntry("audio/mp4", 		".mp4"),
									  		   new MimeEntry("audio/flac", 		".flac"),
									  		   new MimeEntry("audio/ogg",		".ogg"),
									  		   new MimeEntry("audio/ogg", 		".oga"),
									  		   new MimeEntry("audio/x-ogg", 	".oga"),
									  		   new MimeEntry("audio/x-ogg", 	".oga"),
									  		   new MimeEntry("audio/ogg", 		".spx") };
	
	private static class MimeEntry {
	
		public MimeEntry(String mimeType, String extension) {
			this.mimeType = mimeType;
			this.extension = extension;	
		}
 
		String mimeType;
		String extension;
	};

	/**
	 * The comparison is exact and case-sensitive through String.equals; a null or unknown type
	 * returns null.
	 */
	public static String getFileExtensionFromMimeType(String mimeType) {
		
		String result = null;
		
		for (int i = 0; i < mimeEntries.length; i++) {
			if (mimeEntries[i].mimeType.equals(mimeType)) {
				result = mimeEntries[i].extension;
				break;
			}
		}
		
		return result;
	}

}
