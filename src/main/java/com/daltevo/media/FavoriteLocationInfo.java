/*
 * Holds a saved favorite location: a title, a subtitle, current and original icon resources, a
 * node ID and the MediaItem it points to. It can be stored in and restored from an Android Parcel
 * or a DataOutputStream and DataInputStream. Each pair writes and reads the fields in the same
 * order, so a change on one side needs the matching change on the other. getContainerMediaItem
 * turns the favorite into a browsable container MediaItem whose content type carries the target's
 * content type.
 */
package com.daltevo.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FavoriteLocationInfo implements Parcelable
{
  /**
   * Stays -1 until setNodeId is called, because the public constructor does not assign it;
   * getNodeName then yields "Favorites/-1".
   */
  private long nodeId = -1;
  private ArtworkResource iconResource;
  private String title;
  private String subtitle;
  private ArtworkResource originalIconResource;
  private MediaItem targetItem;

  protected FavoriteLocationInfo(Parcel in)
  {
    nodeId = in.readLong();
    iconResource = ArtworkResource.read(in);
    title = in.readString();
    subtitle = in.readString();
    originalIconResource = ArtworkResource.read(in);
    targetItem = in.readParcelable(MediaItem.class.getClassLoader());
  }

  public FavoriteLocationInfo(ArtworkResource iconResource, String title, String subtitle, ArtworkResource originalIconResource, MediaItem targetItem)
  {
    this.iconResource = iconResource;
    this.title = title;
    this.subtitle = subtitle;
    this.originalIconResource = originalIconResource;
    // Falls back to the given icon, so the original icon equals the starting icon unless one was
    // passed in or is set later.
    if (this.originalIconResource == null)
      this.originalIconResource = iconResource;
    this.targetItem = targetItem;
  }

  public FavoriteLocationInfo(DataInputStream dis) throws IOException
  {
    nodeId = dis.readLong();
    iconResource = ArtworkResource.read(dis);
    title = dis.readUTF();
    subtitle = dis.readUTF();
    originalIconResource = ArtworkResource.read(dis);
    // The target item is read last to mirror write, which saves it after the second icon.
    targetItem = new MediaItem(dis);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeLong(nodeId);
    ArtworkResource.write(dest, iconResource);
    dest.writeString(title);
    dest.writeString(subtitle);
    ArtworkResource.write(dest, originalIconResource);
    dest.writeParcelable(targetItem, 0);
  }

  public void write(DataOutputStream os) throws IOException
  {
    os.writeLong(nodeId);
    ArtworkResource.write(os, iconResource);
    // writeUTF throws NullPointerException for a null string, so title and subtitle must be
    // non-null before writing to a stream.
    os.writeUTF(title);
    os.writeUTF(subtitle);
    ArtworkResource.write(os, originalIconResource);
    targetItem.write(os);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  public static final Creator<FavoriteLocationInfo> CREATOR = new Creator<FavoriteLocationInfo>()
  {
    @Override
    public FavoriteLocationInfo createFromParcel(Parcel in)
    {
      return new FavoriteLocationInfo(in);
    }

    @Override
    public FavoriteLocationInfo[] newArray(int size)
    {
      return new FavoriteLocationInfo[size];
    }
  };

  public ArtworkResource getIconResource()
  {
    return iconResource;
  }

  public String getTitle()
  {
    return title;
  }

  public String getSubtitle()
  {
    return subtitle;
  }

  public ArtworkResource getOriginalIconResource()
  {
    return originalIconResource;
  }

  public void setOriginalIconResource(ArtworkResource originalIconResource)
  {
    this.originalIconResource = originalIconResource;
  }

  public String getDeviceId()
  {
    return targetItem.getDeviceID();
  }

  public String getTargetContentType()
  {
    return targetItem.getContentType();
  }

  public long getNodeId()
  {
    return nodeId;
  }

  public String getNodeName()
  {
    // For example, node ID 7 gives "Favorites/7", which getContainerMediaItem uses as the item's
    // path.
    return "Favorites/" + nodeId;
  }

  public void setNodeId(long nodeId)
  {
    this.nodeId = nodeId;
  }

  public void setIconResource(ArtworkResource iconResource)
  {
    this.iconResource = iconResource;
  }

  public MediaItem getContainerMediaItem()
  {
    // For a target type "object.container.album", the content type becomes
    // "object.container.$favoriteLocation$.object.container.album".
    MediaItem mediaItem = new MediaItem(MediaItem.METADATA_REQUEST_ALL, getDeviceId(), title, iconResource, getNodeName(), "object.container.$favoriteLocation$." + getTargetContentType());
    mediaItem.setID(getNodeId());
    mediaItem.setAlbum(subtitle);
    return mediaItem;
  }

  public MediaItem getTargetItem()
  {
    return targetItem;
  }
}
