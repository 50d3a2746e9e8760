/*
 * Keeps a set of MIME types, file extensions and DLNA profiles, built either from a list of
 * protocolInfo strings or from fixed groups of common types. addEntry merges duplicates: an entry
 * is keyed by MIME type plus DLNA profile, and repeated adds only append new extensions. Raw L16
 * PCM types are also indexed by sample rate and channel count in a side list, so lookups of L16
 * variants match regardless of parameter order. The set can be queried by MIME type or profile and
 * written back as a comma-separated protocolInfo string.
 */
package com.daltevo.media;

import com.daltevo.common.Utility;

import java.util.ArrayList;
import java.util.List;

public class MimeTypeList
{
    /**
     * Kept in insertion order; getDefaultExtension and createDlnaMediaTypes return results in this
     * order.
     */
    List<MimeEntry> entries = new ArrayList<MimeEntry>();
    /**
     * One L16Format per distinct rate/channels pair, each linked to the MimeEntry first added for
     * that pair.
     */
    List<L16Format> supportedL16formats = new ArrayList<L16Format>();
    /**
     * Set when the first L16 type is registered and never cleared.
     */
    private boolean isL16Supported;

    public MimeTypeList()
    {
    }

    /**
     * Keeps only http-get entries with at least four colon-separated fields, taking the MIME type
     * from the third field and the profile from the fourth. For
     * "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01" the entry is audio/mpeg with profile
     * MP3; a bare "*" token gives profile "*", and with neither the profile stays empty.
     * Extensions are stored as empty strings because protocolInfo carries none.
     */
    public static MimeTypeList createFromProtocolInfo(String[] protInfoEntries)
    {
        MimeTypeList mimeTypes = new MimeTypeList();
        boolean hasL16Entry = false;
        for (String protInfo : protInfoEntries)
        {
            String[] parts = protInfo.split(":");
            if (parts.length >= 4 && "http-get".equals(parts[0]))
            {
                String mimeType = parts[2];
                String[] profiles = parts[3].split(";");
                String dlnaProf = "";
                // When several tokens qualify, the last one seen wins.
                for (String profile : profiles)
                {
                    if ("*".equals(profile))
                    {
                        dlnaProf = "*";
                    }
                    else if (profile.startsWith("DLNA.ORG_PN="))
                    {
                        dlnaProf = profile.substring("DLNA.ORG_PN=".length());
                    }
                }
                // Only parameterized variants such as "audio/L16;rate=44100;channels=2" set the
                // flag; a bare "audio/L16" entry does not.
                if (mimeType.startsWith("audio/L16;"))
                {
                    hasL16Entry = true;
                }
                mimeTypes.addEntry(mimeType, "", dlnaProf);
            }
        }
        if (hasL16Entry)
        {
            // if any L16 variants are present, also add a plain audio/L16 entry
            mimeTypes.addEntry("audio/L16", "", "");
        }
        
        return mimeTypes;
    }

    private MimeEntry getEntry(String mimeType)
    {
        return getEntry(mimeType, "");
    }
    
    /**
     * For L16 types the lookup goes by rate and channels and ignores the profile, so
     * "audio/L16;channels=2;rate=44100" finds the entry added as
     * "audio/L16;rate=44100;channels=2"; if no L16 format matches, it falls back to the plain
     * search. Other types need an exact, case-sensitive match of both MIME type and profile.
     */
    private MimeEntry getEntry(String mimeType, String dlnaProfile)
    {
        if (mimeType.startsWith("audio/L16"))
        {
            L16Format entry = getL16Entry(mimeType);
            if (entry != null) {
                return entry.originalEntry;
            }
        }

        for (int i = 0; i < entries.size(); i++)
        {
            MimeEntry entry = entries.get(i);
            if (entry.getMimeType().equals(mimeType) && entry.getDlnaProfile().equals(dlnaProfile))
            {
                return entry;
            }
        }
        return null;
    }

    public void addEntry(String mimeType, String fileExt)
    {
        addEntry(mimeType, fileExt, "");
    }

    /**
     * A new MIME type/profile key creates an entry, and L16 variants are also registered in the
     * rate/channel index; an existing key only gains the extension if it is not already listed.
     * For example addM4aTypes adds audio/mp4 three times, leaving one entry with .m4a, .mp4 and
     * .mpeg4.
     */
    public void addEntry(String mimeType, String fileExt, String dlnaProfile)
    {
        MimeEntry entry = getEntry(mimeType, dlnaProfile);
        if (entry == null)
        {
            entry = new MimeEntry(mimeType, fileExt, dlnaProfile);
            entries.add(entry);
            if (mimeType.startsWith("audio/L16"))
            {
                addL16Entry(mimeType, entry);
            }
        }
        else
        {
            entry.addExtension(fileExt);
        }
    }
    
    private void addL16Entry(String mimeType, MimeEntry origEntry)
    {
        // When the rate/channel pair is already known, the entry registered first stays the lookup
        // target.
        if (getL16Entry(mimeType) != null) return;
        isL16Supported = true;
        L16Format entry = new L16Format(mimeType);
        entry.originalEntry = origEntry;
        supportedL16formats.add(entry);
    }
    
    /**
     * Parses the requested type the same way as the stored formats; a bare "audio/L16" parses to
     * rate 0 and channels 0, so it matches only another entry that lacks both parameters.
     */
    private L16Format getL16Entry(String mimeType)
    {
        L16Format fmt = new L16Format(mimeType);
        for (int i = 0; i < supportedL16formats.size(); i++)
        {
            L16Format e = supportedL16formats.get(i);
            if (e.channels == fmt.channels && e.rate == fmt.rate)
            {
                return e;
            }
        }
        return null;
    }
    
    /**
     * The groups overlap, for example the AVI and MP3 types recur in addMiscTypes; merging in
     * addEntry keeps one entry per type, and the extension from the earliest group stays first.
     */
    public void addAllTypes() {
        addMp3Types();
        addM4aTypes();
        addWmaTypes();
        addWavTypes();
        addFlacTypes();
        addVideoTypes();
        addMiscTypes();
    }
    
    private void addWavTypes() {
        addEntry("audio/wav", ".wav");
    }

    public void addMp3Types() {
        addEntry("audio/mpeg", ".mp3");
    }

    public void addM4aTypes() {
        addEntry("audio/mp4", ".m4a");
        addEntry("audio/mp4", ".mp4");
        addEntry("audio/mp4", ".mpeg4");
        addEntry("audio/x-mp4", ".m4a");
        addEntry("audio/m4a", ".m4a");
        addEntry("audio/aac", ".aac");
        addEntry("video/vnd.avi", ".avi");
        addEntry("video/avi", ".avi");
        addEntry("video/msvideo", ".avi");
        addEntry("video/x-msvideo", ".avi");        
    }

    public void addWmaTypes() {
        addEntry("audio/x-ms-wma", ".wma");
        addEntry("video/x_ms-wmv", ".wmv");
    }
    
    public void addFlacTypes() {
        addEntry("audio/x-flac", ".flac");
        addEntry("audio/flac", ".flac");
    }

    public void addVorbisTypes() {
        addEntry("audio/ogg", ".oga");
        addEntry("audio/ogg", ".ogg");
        addEntry("application/ogg", ".ogg");
    }

    public void addMiscTypes() {
        // These four types fill the rate/channel index with 44100 and 48000 Hz in mono and stereo
        // and make isL16Supported true.
        addEntry("audio/L16;rate=44100;channels=1", "");
        addEntry("audio/L16;rate=44100;channels=2", "");
        addEntry("audio/L16;rate=48000;channels=1", "");
        addEntry("audio/L16;rate=48000;channels=2", "");
        addEntry("video/vnd.avi", ".avi");
        addEntry("video/avi", ".avi");
        addEntry("video/msvideo", ".avi");
        addEntry("video/x-msvideo", ".avi");
        
        addEntry("image/cgm", ".cgm");
        addEntry("video/x-dv", ".dif");
        addEntry("image/vnd.djvu", ".djv");
        addEntry("image/vnd.djvu", ".djvu");
        addEntry("video/x-dv", ".dv");
        addEntry("application/x-dvi", ".dvi");
        addEntry("application/postscript", ".eps");
        addEntry("image/gif", ".gif");
        addEntry("image/jp2", ".jp2");
        addEntry("image/jpeg", ".jpe");
        addEntry("image/jpeg", ".jpeg");
        addEntry("image/jpeg", ".jpg");
        addEntry("audio/mp4a-latm", ".m4a");
        addEntry("audio/MP4A-LATM", ".aac");
        addEntry("audio/mp4a-latm", ".m4b");
        addEntry("audio/mp4a-latm", ".m4p");
        addEntry("video/x-m4v", ".m4v");
        addEntry("video/quicktime", ".mov");
        addEntry("video/x-sgi-movie", ".movie");
        addEntry("audio/mpeg", ".mp3");
        addEntry("audio/mpeg", ".mp2");
        addEntry("video/mp4", ".mp4");
        addEntry("video/mpeg", ".mpe");
        addEntry("video/mpeg", ".mpeg");
        addEntry("video/mpeg", ".mpg");
        addEntry("audio/mpeg", ".mpga");
        addEntry("image/png", ".png");
        addEntry("video/quicktime", ".qt");
        addEntry("application/vnd.rn-realmedia", ".rm");
    }

    public void addVideoTypes()
    {
        addEntry("video/x-matroska", ".mkv");
        addEntry("video/mpeg", ".mpg");
        addEntry("video/mp4", ".mp4");
        addEntry("video/mp4", ".f4p");
        addEntry("video/ogg", ".ogv");
        addEntry("video/ogg", ".ogx");
        addEntry("video/ogg", ".ogg");
        addEntry("video/webm", ".webm");
        addEntry("video/3gpp", ".3gp");
        addEntry("video/3gp2", ".3g2");
        addEntry("audio/3gpp", ".3gp");
        addEntry("audio/3gp2", ".3g2");
        addEntry("video/x_ms-wmv", ".wmv");
        addEntry("video/x-flv", ".flv");
    }


    /**
     * Returns the first extension of the first entry whose MIME type matches exactly, ignoring the
     * profile; after addM4aTypes, audio/mp4 gives ".m4a", entries built from protocolInfo give "",
     * and an unknown type gives null.
     */
    public String getDefaultExtension(String mimeType)
    {
        for (int i = 0; i < entries.size(); i++)
        {
            MimeEntry entry = entries.get(i);
            if (entry.getMimeType().equals(mimeType))
            {
                return entry.getExtensions()[0];
            }
        }
        return null;
    }

    /**
     * An entry whose profile is "*" accepts any requested profile; otherwise the profile must
     * match exactly, so an entry with an empty profile only matches an empty request.
     */
    public boolean containsDlnaProfile(String mimeType, String dlnaProfile)
    {
        for (int i = 0; i < entries.size(); i++) 
        {
            MimeEntry entry = entries.get(i);
            String profile = entry.getDlnaProfile();
            if (entry.getMimeType().equals(mimeType) && 
                (profile.equals("*") || profile.equals(dlnaProfile))) 
            {
                return true;
            }
        }
        return false;
    }

    public boolean containsMimeType(String mimeType)
    {
        // L16 variants are checked by rate and channels only, so parameter order does not matter;
        // all other types need an exact string match.
        if (mimeType.startsWith("audio/L16"))
        {
            return getL16Entry(mimeType) != null;
        }
        for (int i = 0; i < entries.size(); i++) 
        {
            MimeEntry entry = entries.get(i);
            if (entry.getMimeType().equals(mimeType)) 
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Entries audio/mpeg with no profile and video/mp4 with profile "*" give
     * "http-get:*:audio/mpeg:*,http-get:*:video/mp4:*"; a non-empty profile is appended as stored,
     * and an empty list gives "". The once flag puts commas only between entries.
     */
    public String createDlnaMediaTypes()
    {
        StringBuilder builder = new StringBuilder();
        boolean once = true;
        for (MimeEntry entry : entries) 
        {
            if (!once) 
            {
                builder.append(',');
            }
            once = false;
            builder.append("http-get:*:");
            builder.append(entry.getMimeType());
            builder.append(":");
            if (Utility.isNullOrEmpty(entry.getDlnaProfile()))
            {
                builder.append("*");
            }
            else
            {
                builder.append(entry.getDlnaProfile());
            }
        }
     
        return builder.toString();
    }
    
    /**
     * One accepted MIME type/profile pair with its known extensions, kept in an array that grows
     * by copying.
     */
    public class MimeEntry
    {
        String mimeType;
        String[] extensions;
        String dlnaProfile;

        public MimeEntry(String type, String extension)
        {
            this(type, extension, "");
        }
        
        public MimeEntry(String type, String extension, String profile)
        {
            mimeType = type;
            dlnaProfile = profile;
            // A null extension gives an empty array instead of storing null.
            if (extension == null) {
                extensions = new String[0];
            } else {
                extensions = new String[] { extension };
            }
        }

        public boolean hasExtension(String ext) {
            // Null counts as already present, so addExtension never appends null.
            if (ext == null) return true;
            for (int i = 0; i < extensions.length; i++) {
                if (extensions[i].equals(ext)) {
                    return true;
                }
            }
            return false;
        }

        public void addExtension(String ext) {
            if (hasExtension(ext)) return;
            // Copies into an array one longer and appends at the end, keeping index 0 as the
            // default extension.
            String[] newextensions = new String[extensions.length + 1];
            for (int i = 0; i < extensions.length; i++) {
                newextensions[i] = extensions[i];
            }
            newextensions[extensions.length] = ext;
            extensions = newextensions;
        }
        
        public String getMimeType()
        {
            return mimeType;
        }
        
        public String getDlnaProfile()
        {
            return dlnaProfile;
        }

        public void setMimeType(String mimeType)
        {
            this.mimeType = mimeType;
        }
        public String[] getExtensions()
        {
            return extensions;
        }

        public void setExtensions(String[] extensions)
        {
            this.extensions = extensions;
        }
    }
    
    public boolean isL16Supported()
    {
        return isL16Supported;
    }

    /**
     * Rate and channel count parsed from an L16 MIME type's parameters, plus a link to the
     * MimeEntry that registered them.
     */
    private static class L16Format
    {
        public int rate;
        public int channels;
        public String mimeType;
        public MimeEntry originalEntry;
        
        public L16Format(String mimeType)
        {
            this.mimeType = mimeType.intern();
            String[] parts = mimeType.split(";");
            // Starts at 1 to skip the base type; parameters that are missing or unparsable stay 0,
            // so "audio/L16;rate=abc;channels=2" gives rate 0 and channels 2. Names are matched
            // case-sensitively and must directly follow the semicolon.
            for (int i = 1; i < parts.length; i++)
            {
                String part = parts[i];
                if (part.startsWith("channels="))
                {
                    channels = parseIntAttribute(part);
                }
                else if (part.startsWith("rate="))
                {
                    rate = parseIntAttribute(part);
                }
            }
        }
        
        private static int parseIntAttribute(String attr)
        {
            try {
                // Parses the text after the first '=', so "rate=48000" gives 48000; any parse
                // failure yields 0.
                return Integer.parseInt(attr.substring(attr.indexOf('=') + 1));
            }
            catch (Exception ex) {
                return 0;
            }
        }
    }
}
