/*
 * Describes a playlist by type, icon and name so it can be passed through an Android Parcel.
 * writeToParcel writes the type as an int, then the icon, then the name. The private Parcel
 * constructor reads them back in that same order, so the two must change together. The
 * two-argument constructor keeps the default playlist icon.
 */
package com.daltevo.media;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaylistInfo implements Parcelable {
	
	private PlaylistType playlistTYpe;
	private ArtworkResource iconResource = ResourceIconUrls.IC_PLAYLIST_BLACK_24DP;
    private String name;
    
	/**
	 * Android finds this field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<PlaylistInfo> CREATOR = new Parcelable.Creator<PlaylistInfo>() {
		
		public PlaylistInfo createFromParcel(Parcel in) {
			return new PlaylistInfo(in);
		}

		public PlaylistInfo[] newArray(int size) {
			return new PlaylistInfo[size];
		}
	};


	public PlaylistInfo(PlaylistType playlistTYpe, String name) {
		this.playlistTYpe = playlistTYpe;
		this.name = name;
	}
	
	public PlaylistInfo(PlaylistType playlistTYpe, ArtworkResource icon, String name) {
		this.playlistTYpe = playlistTYpe;
		this.iconResource = icon;
		this.name = name;
	}
	
	private PlaylistInfo (Parcel in) {
		this.playlistTYpe = PlaylistType.fromInt(in.readInt());
		this.iconResource = in.readParcelable(ArtworkResource.class.getClassLoader());
		this.name = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(playlistTYpe.toInt());
		dest.writeParcelable(iconResource, 0);
		dest.writeString(name);
	}


	public PlaylistType getPlaylistTYpe() {
		return playlistTYpe;
	}


	public ArtworkResource getIconResource() {
		return iconResource;
	}


	public String getName() {
		return name;
	}

}
