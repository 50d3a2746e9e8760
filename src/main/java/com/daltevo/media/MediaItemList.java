/*
 * Keeps an observable, lock-guarded list of media items together with a header item that describes
 * the list, a now-playing position and a pause state. Every structural change goes through the
 * synchronized wrapper methods, then setChanged and the overridden notifyObservers. lockUpdates
 * and unlockUpdates can hold that notification back, so a batch of edits reaches observers as one
 * notification. The same state is flattened to a Parcel by writeToParcel and rebuilt by CREATOR in
 * matching order. It is also saved as a mediaItemList XML element, which the nested SAX parsers
 * read back.
 */
package com.daltevo.media;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import com.daltevo.common.Utility;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxParserDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class MediaItemList extends Observable
  implements List<MediaItem>, android.os.Parcelable
{
  /**
   * Header item describing the list as a whole; save writes it first, the XML loader requires it,
   * and isAudioAlbum and setTitle read or change it.
   */
  private MediaItem mediaItem;
  private final ArrayList<MediaItem> items = new ArrayList<MediaItem>();
  /**
   * Index into items of the now-playing entry, or -1 when nothing is playing; remove(int) and
   * moveItem shift it when entries ahead of it move.
   */
  private int nowPlaying = -1;
  private boolean isPaused;
  /**
   * Device and node IDs of the now-playing track, set by setNowPlaying(long, ...);
   * updateNowPlayingDisplay matches items against this pair when no entry has the requested ID.
   */
  private String nowPlayingDeviceID;
  private String nowPlayingNodeID;
  /**
   * Nesting depth of lockUpdates calls; while it is above zero, notifyObservers only records a
   * pending notification. Neither this field nor notifyDeferred is written by writeToParcel.
   */
  private transient int updateLockCount;
  /**
   * Set when a notification was suppressed under a lock, so that the outermost unlockUpdates sends
   * exactly one.
   */
  private transient boolean notifyDeferred;
  
  /**
   * Namespace written as the xmlns attribute of the root element when saving to a file; the save
   * overload that takes only a serializer omits it.
   */
  static final String MEDIA_ITEM_LIST_XMLNS = "urn:com.two-play.twoplayer/MediaItemList";
  
  public MediaItemList()
  {
  }
  
  public MediaItemList(MediaItem mediaItem)
  {
    this.mediaItem = mediaItem;
  }

  
  /**
   * Copies the header item, the entries and the now-playing fields directly; addAll adds the same
   * item objects, so both lists share their items.
   */
  public MediaItemList(MediaItemList mediaItemList)
  {
    mediaItem = mediaItemList.getMediaItem();
    
    addAll(mediaItemList);
    
    nowPlaying = mediaItemList.nowPlaying;
    isPaused = mediaItemList.isPaused;
    nowPlayingDeviceID = mediaItemList.nowPlayingDeviceID;
    nowPlayingNodeID = mediaItemList.nowPlayingNodeID;
  }

  public MediaItem getMediaItem()
  {
    return mediaItem;
  }

  @Override
  public boolean add(MediaItem object)
  {
    boolean result;
    
    synchronized (items)
    {
      result = items.add(object);
    }
    
    // Observable only delivers a notification while its changed flag is set, so each mutator sets
    // the flag before calling the overridden notifyObservers, which may defer delivery.
    setChanged();
    notifyObservers();
    
    return result;
  }

  @Override
  public void add(int location, MediaItem object)
  {
    synchronized (items)
    {
      items.add(location, object);
    }
    
    setChanged();
    notifyObservers();
  }

  @Override
  public boolean addAll(Collection<? extends MediaItem> collection)
  {
    boolean result;
    
    synchronized (items)
    {
      result = items.addAll(collection);
    }
    
    setChanged();
    notifyObservers();
    
    return result;
  }

  @Override
  public boolean addAll(int location, Collection<? extends MediaItem> collection)
  {
    boolean result;
    
    synchronized (items)
    {
      result = items.addAll(location, collection);
    }
    
    setChanged();
    notifyObservers();
    
    return result;
  }

  @Override
  public void clear()
  {
    synchronized (items)
    {
      items.clear();
    }
    
    setChanged();
    notifyObservers();
  }

  @Override
  public boolean contains(Object object)
  {
    synchronized (items)
    {
      return items.contains(object);
    }
  }

  @Override
  public boolean containsAll(Collection<?> collection)
  {
    synchronized (items)
    {
      return items.containsAll(collection);
    }
  }

  @Override
  public MediaItem get(int location)
  {
    synchronized (items)
    {
      return items.get(location);
    }
  }

  @Override
  public int indexOf(Object object)
  {
    synchronized (items)
    {
      return items.indexOf(object);
    }
  }
  
  /**
   * Returns the index of the first entry whose device ID and node ID both match by
   * Utility.compareStrings, or -1 when none does; the scan runs under the list lock.
   */
  public int indexOf(String deviceID, String nodeID)
  {
    synchronized (items)
    {
      int index = -1;
      
      for (int i = 0; i < items.size(); ++i)
      {
        MediaItem mi = items.get(i);
        
        if (Utility.compareStrings(deviceID, mi.getDeviceID()) && Utility.compareStrings(nodeID, mi.getNodeID()))
        {
          index = i;
          
          break;
        }
      }
      
      return index;
    }
  }

  @Override
  public boolean isEmpty()
  {
    synchronized (items)
    {
      return items.isEmpty();
    }
  }

  @Override
  public Iterator<MediaItem> iterator()
  {
    synchronized (items)
    {
      return items.iterator();
    }
  }

  @Override
  public int lastIndexOf(Object object)
  {
    synchronized (items)
    {
      return items.lastIndexOf(object);
    }
  }

  @Override
  public ListIterator<MediaItem> listIterator()
  {
    synchronized (items)
    {
      return items.listIterator();
    }
  }

  @Override
  public ListIterator<MediaItem> listIterator(int location)
  {
    synchronized (items)
    {
      return items.listIterator(location);
    }
  }
  
  /**
   * Linear search for value in intArray, returning its first position or -1.
   */
  private static int indexOf(int[] intArray, int value)
  {
    for (int n = 0; n < intArray.length; n++)
    {
      if (intArray[n] == value)
      {
        return n;
      }
    }
    
    return -1;
  }
  
  /**
   * Returns a copy of intArray without the element equal to removeIndex, with every larger value
   * lowered by one, as index lists need after a removal; for example [0, 3, 5] with removeIndex 3
   * gives [0, 4]. The result is one element shorter, so intArray must hold removeIndex exactly
   * once.
   */
  private static int[] remove(int[] intArray, int removeIndex)
  {
    int[] result = new int[intArray.length - 1];
    
    int resultIndex = 0;
    
    for (int n = 0; n < intArray.length; n++)
    {
      int i = intArray[n];
      
      if (i < removeIndex)
      {
        result[resultIndex++] = i;
      }
      else if (i > removeIndex)
      {
        result[resultIndex++] = i - 1;
      }
    }
    
    return result;
  }

  @Override
  public MediaItem remove(int location)
  {
    MediaItem result;
    
    synchronized (items)
    {
      result = items.remove(location);
    }
    
    if (result != null)
    {
      // Entries after the removed one shift down by one, so a now-playing index behind it follows
      // them: removing location 2 while nowPlaying is 4 leaves nowPlaying at 3.
      if (nowPlaying > location)
      {
        --nowPlaying;
      }
      
      setChanged();
      notifyObservers();
    }
    
    return result;
  }
  
  /**
   * Removes the first entry whose device and node IDs equal the given ones; null entries are
   * skipped, and nothing happens if no entry matches.
   */
  public void remove(String deviceID, String nodeID)
  {
    MediaItem mediaItem = null;
    
    synchronized (items)
    {
      for (int i = 0; i < items.size(); ++i)
      {
        MediaItem candidate = items.get(i);
        
        if (candidate != null)
        {
          if (candidate.getDeviceID().equals(deviceID) && candidate.getNodeID().equals(nodeID))
          {
            mediaItem = candidate;
            
            break;
          }
        }
      }
    }
    
    if (mediaItem != null)
    {
      // Resolves to remove(Object), which takes the lock again, removes the item by its index and
      // notifies observers.
      remove(mediaItem);
    }
  }

  @Override
  public boolean remove(Object object)
  {
    boolean result;
    
    synchronized (items)
    {
      // indexOf takes the same lock again, which Java allows because monitors are reentrant.
      int removeIndex = indexOf(object);
      
      if (removeIndex == -1)
      {
        result = false;
      }
      else
      {
        items.remove(removeIndex);
        
        result = true;
      }
    
    }
    
    if (result)
    {
      setChanged();
      notifyObservers();
    }
    
    return result;
   
  }
  
  @Override
  public boolean removeAll(Collection<?> elements)
  {
    boolean result;
    
    synchronized (items)
    {
      result = items.removeAll(elements);
    }
    
    if (result)
    {
      setChanged();
      notifyObservers();
    }
    
    return result;
  }

  @Override
  public boolean retainAll(Collection<?> elements)
  {
    boolean result;
    
    synchronized (items)
    {
      result = items.retainAll(elements);
    }
    
    if (result)
    {
      setChanged();
      notifyObservers();
    }
    
    return result;
  }

  @Override
  public MediaItem set(int location, MediaItem object)
  {
    MediaItem result;
    
    synchronized (items)
    {
      result = items.set(location, object);
    }
    
    // Notifies only when the replaced slot held an item; replacing a null placeholder, as CREATOR
    // does after setSize, sends no notification.
    if (result != null)
    {
      setChanged();
      notifyObservers();
    }
    
    return result;
  }

  @Override
  public int size()
  {
    synchronized (items)
    {
      return items.size();
    }
  }

  @Override
  public List<MediaItem> subList(int start, int end)
  {
    synchronized (items)
    {
      return items.subList(start, end);
    }
  }

  @Override
  public Object[] toArray()
  {
    synchronized (items)
    {
      return items.toArray();
    }
  }

  @Override
  public <T> T[] toArray(T[] array)
  {
    synchronized (items)
    {
      return items.toArray(array);
    }
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flag)
  {
    // The field order here is the parcel format and must match CREATOR exactly: header item, entry
    // count, each entry, now-playing index, paused flag as 1 or 0, then device ID and node ID.
    out.writeParcelable(mediaItem, 0);
    
    out.writeInt(items.size());
    
    for (int i = 0; i < items.size(); ++i)
    {
      out.writeParcelable(items.get(i), 0);
    }
    
    out.writeInt(nowPlaying);
    out.writeInt(isPaused ? 1 : 0);
    out.writeString(nowPlayingDeviceID);
    out.writeString(nowPlayingNodeID);
  }
  
  /**
   * Rebuilds a list from a Parcel by reading the fields in the order writeToParcel wrote them;
   * MediaItem's class loader is passed so readParcelable can create the items.
   */
  public static Parcelable.Creator<MediaItemList> CREATOR = new Parcelable.Creator<MediaItemList>()
  {
    @Override
    public MediaItemList createFromParcel(Parcel source)
    {
      MediaItemList mediaItemList = new MediaItemList((MediaItem)source.readParcelable(MediaItem.class.getClassLoader()));
      
      int size = source.readInt();
      
      // writeToParcel never writes a negative count, so the parcel is treated as unreadable and
      // null is returned.
      if (size < 0)
      {
        return null;
      }
      
      // Pads the list with null placeholders so that each entry can be stored by index below.
      mediaItemList.setSize(size);
      
      for (int i = 0; i < size; ++i)
      {
        mediaItemList.set(i, (MediaItem)source.readParcelable(MediaItem.class.getClassLoader()));
      }
      
      // The now-playing fields are assigned directly rather than through setNowPlaying, so the
      // items keep the now-playing flags they were unparcelled with.
      mediaItemList.nowPlaying = source.readInt();
      mediaItemList.isPaused = source.readInt() != 0;
      mediaItemList.nowPlayingDeviceID = source.readString();
      mediaItemList.nowPlayingNodeID = source.readString();
      
      return mediaItemList;
    }
    
    @Override
    public MediaItemList[] newArray(int size)
    {
      return new MediaItemList[size];
    }
  };
  
  /**
   * Grows the list with null entries, or trims entries from the end, until it holds exactly size
   * entries, all under the list lock; no observers are notified.
   */
  public void setSize(int size)
  {
    synchronized (items)
    {
      if (items.size() == size)
      {
        return;
      }
      
      while (items.size() > size)
      {
        items.remove(items.size() - 1);
      }
      
      while (items.size() < size)
      {
        items.add(null);
      }
    }
  }
  
  /**
   * Records the device ID, node ID and pause state, then marks the first entry whose getID equals
   * id through setNowPlaying(int, boolean). getID is called on every entry it checks, so those
   * entries must be non-null.
   */
  public void setNowPlaying(long id, String deviceID, String nodeID, boolean isPaused)
  {
    nowPlayingDeviceID = deviceID;
    nowPlayingNodeID = nodeID;
    
    this.isPaused = isPaused;
    
    for (int i = 0; i < size(); ++i)
    {
      MediaItem mi = get(i);
      
      if (mi.getID() == id)
      {
        setNowPlaying(i, isPaused);
        
        return;
      }
    }
    
    // No entry has the ID, so the now-playing index stays as it was and the flags are refreshed by
    // matching device and node IDs instead.
    updateNowPlayingDisplay();
  }
  
  /**
   * Sets the now-playing flags of audio tracks only. If either stored ID is null, every audio
   * track is marked as not playing; otherwise the track matching both IDs is marked as playing
   * with the stored pause state.
   */
  private void updateNowPlayingDisplay()
  {
    if (items == null)
    {
      return;
    }
    
    if (nowPlayingDeviceID == null || nowPlayingNodeID == null)
    {
      for (MediaItem mediaItem : items)
      {
        if (mediaItem.isAudioTrack())
        {
          mediaItem.setNowPlaying(false, false);
        }
      }
      
      return;
    }
    
    for (MediaItem mediaItem : items)
    {
      if (mediaItem != null)
      {
        if (mediaItem.isAudioTrack())
        {
          boolean isNowPlaying = mediaItem.getDeviceID().equals(nowPlayingDeviceID) && mediaItem.getNodeID().equals(nowPlayingNodeID);
          
          // A matching track gets the list's pause state, and every other audio track is passed
          // true as its paused argument.
          mediaItem.setNowPlaying(isNowPlaying, isNowPlaying ? isPaused : true);
        }
      }
    }
  }
  
  public void setNowPlaying(int index)
  {
    setNowPlaying(index, isPaused);
  }
  
  public boolean isPaused()
  {
    return isPaused;
  }
  
  /**
   * Stores the index and pause state and marks only the audio track at index as playing; with an
   * index of -1, or one past the end, every audio track ends up marked as not playing. No
   * observers are notified.
   */
  public void setNowPlaying(int index, boolean isPaused)
  {
    this.isPaused = isPaused;
    
    nowPlaying = index;
    
    // Only audio tracks carry a now playing state; all other audio tracks are reset.
    
    for (int i = 0; i < size(); ++i)
    {
      MediaItem mediaItem = get(i);
      
      if (!mediaItem.isAudioTrack())
      {
        continue;
      }
      
      if (i == index)
      {
        mediaItem.setNowPlaying(true, isPaused);
      }
      else
      {
        mediaItem.setNowPlaying(false, false);
      }
    }
  }
  
  public int getNowPlaying()
  {
    return nowPlaying;
  }
  
  @Override
  public void sort(Comparator<? super MediaItem> comparator)
  {
    synchronized (items)
    {
      Collections.sort(items, comparator);
    }
    
    setChanged();
    notifyObservers();
  }
  
  /**
   * Takes the entry at destPos out and reinserts it at itemPos, shifting the entries in between by
   * one. For [A, B, C, D], destPos 1 with itemPos 3 gives [A, C, D, B], and destPos 3 with itemPos
   * 1 gives [A, D, B, C]. Equal positions leave the order as it is but still notify observers.
   */
  public void moveItem(int itemPos, int destPos)
  {
    synchronized (items)
    {
      // Move the item at destPos to itemPos, then set the now playing
      // item index to the new appropriate index:
      
      if (itemPos > destPos)
      {
        MediaItem mediaItem = items.get(destPos);
        
        for (int i = destPos; i < itemPos; ++i)
        {
          items.set(i, items.get(i + 1));
        }
        
        items.set(itemPos, mediaItem);
      }
      else if (itemPos < destPos)
      {
        MediaItem mediaItem = items.get(destPos);
        
        for (int i = destPos; i > itemPos; --i)
        {
          items.set(i, items.get(i - 1));
        }
        
        items.set(itemPos, mediaItem);
      }
      
      // nowPlaying is recomputed as if the entry were removed at destPos and inserted at itemPos.
      // With destPos 1 and itemPos 3, index 3 drops to 2 and stays there, and index 0 is
      // unchanged. An index equal to destPos simply becomes itemPos.
      if (nowPlaying >= 0)
      {
        int nowPlayingPos = nowPlaying;
        
        if (nowPlaying != destPos)
        {
          if (nowPlayingPos > destPos)
          {
            --nowPlayingPos;
          }
          
          // Account for the item inserted at itemPos
          
          if (nowPlayingPos >= itemPos)
          {
            ++nowPlayingPos;
          }
        }
        else
        {
          nowPlayingPos = itemPos;
        }
        
        nowPlaying = nowPlayingPos;
      }
    }
    
    setChanged();
    notifyObservers();
  }
  
  public boolean isAudioAlbum()
  {
    if (mediaItem == null)
    {
      return false;
    }
    
    return mediaItem.isAudioAlbumOrFavoritesAudioAlbum();
  }
  
  public void setMediaItem(MediaItem mediaItem)
  {
    this.mediaItem = mediaItem;
  }

  /**
   * Returns the first index whose entry equals target by the entry's own equals method, or -1;
   * equals is called on each entry, so entries must be non-null.
   */
  public int getIndexOf(MediaItem target)
  {
    for (int i = 0; i < items.size(); ++i)
    {
      if (items.get(i).equals(target))
      {
        return i;
      }
    }

    return -1;
  }
  
  /**
   * True only for a list of exactly one entry that is a status message; isErrorMessageList applies
   * the same rule to error messages.
   */
  public boolean isStatusMessageList()
  {
    if (size() != 1)
    {
      return false;
    }
    
    return get(0).isStatusMessage();
  }
  
  public boolean isErrorMessageList()
  {
    if (size() != 1)
    {
      return false;
    }
    
    return get(0).isErrorMessage();
  }

  /**
   * Replaces this list's header item, entries and now-playing fields with those of list. Copying
   * onto itself returns at once, because clear would otherwise empty the source before addAll
   * reads it.
   */
  public void copy(MediaItemList list)
  {
    if (list == this)
    {
      return;
    }

    // clear and addAll each notify, so the lock merges the two into one notification sent by
    // unlockUpdates; the finally block keeps the lock count balanced if a step throws.
    lockUpdates();
    
    try
    {
      this.mediaItem = list.mediaItem;
      
      clear();
      
      addAll(list);
      
      nowPlaying = list.nowPlaying;
      isPaused = list.isPaused;
      nowPlayingDeviceID = list.nowPlayingDeviceID;
      nowPlayingNodeID = list.nowPlayingNodeID;
    }
    finally
    {
      unlockUpdates();
    }
  }
  
  /**
   * Replaces only the entries and leaves the header and now-playing fields alone. Without a lock,
   * clear and addAll notify separately, and a null list just empties this one.
   */
  public void setList(MediaItemList list)
  {
    clear();
    
    if (list != null)
    {
      addAll(list);
    }
  }
  
  public void removeById(long mediaID)
  {
    for (int i = 0; i < items.size(); i++)
    {
      if (items.get(i).getID() == mediaID)
      {
        remove(i);
        // remove(int) shifts later entries down, so the index steps back to recheck the entry that
        // moved into slot i; this way every entry with mediaID is removed, not just the first.
        i--;
      }
    }
  }
  
  
  /**
   * Returns null when nothing is playing or when the stored index is past the current end of the
   * list.
   */
  public MediaItem getNowPlayingItem()
  {
    if (nowPlaying == -1 || nowPlaying >= items.size())
    {
      return null;
    }

    return items.get(nowPlaying);
  }
  
  /**
   * indexOf gives -1 when the item is absent, and passing -1 clears the now-playing marks through
   * setNowPlaying(int, boolean).
   */
  public void setNowPlaying(MediaItem nowPlaying, boolean isPaused)
  {
    int i = indexOf(nowPlaying);
    
    if (i >= size())
    {
      i = -1;
    }

    setNowPlaying(i, isPaused);
  }

  /**
   * Parses XML in the layout written by save(Context, File) and casts the parse result to
   * MediaItemList; XML errors surface as SAXException.
   */
  public static MediaItemList load(File inFile) throws FileNotFoundException, SAXException
  {
    MediaItemListSaxDocParser parser = new MediaItemListSaxDocParser();
    
    // Parse the XML media item list file:

    return (MediaItemList)new StructuredSaxParserDriver().parse(new FileInputStream(inFile), parser);
  }
  
  /**
   * Top-level handler: it hands the root element, whatever its name, to a MediaItemListSaxParser
   * and takes that parser's result as its own.
   */
  public static class MediaItemListSaxDocParser extends StructuredSaxParser
  {
    @Override
    public boolean startChildElement(String uri, String localName, String name, Attributes attributes) throws SAXException
    {
      push(new MediaItemListSaxParser());
      
      return true;
    }

    @Override
    public void endChildElement(String uri, String localName, String name, Object result) throws SAXException
    {
      setResult(result);
    }
  }
  
  /**
   * Handles the mediaItemList element: its mediaItem child supplies the header item and its list
   * child supplies the entries, matching the layout that save writes.
   */
  public static class MediaItemListSaxParser extends StructuredSaxParser
  {
    MediaItem mediaItem;
    List<MediaItem> list;
    
    @Override
    public boolean startChildElement(String uri, String localName, String name, Attributes attributes) throws SAXException
    {
      if (localName.equals("mediaItem"))
      {
        push(new MediaItem.MediaItemSaxParser());
        
        return true;
      }
      else if (localName.equals("list"))
      {
        push(new MediaItemList.ListSaxParser());
        
        return true;
      }
      
      return false;
    }

    @Override
    public void endChildElement(String uri, String localName, String name, Object result) throws SAXException
    {
      if (localName.equals("mediaItem"))
      {
        mediaItem = (MediaItem)result;
      }
      else if (localName.equals("list"))
      {
        list = (ArrayList<MediaItem>)result;
      }
    }
    
    @Override
    public void endElement() throws SAXException
    {
      // A list cannot be built without a header item, so a missing mediaItem child aborts the
      // parse; a missing list child just yields an empty list.
      if (mediaItem == null)
      {
        throw new SAXException("mediaItem element not found.");
      }
      
      MediaItemList mediaItemList = new MediaItemList(mediaItem);
      
      if (list != null)
      {
        mediaItemList.addAll(list);
      }
      
      setResult(mediaItemList);
    }
  }
  
  /**
   * Collects every mediaItem child of a list element, in document order, into an ArrayList that
   * becomes its result; MediaItemListSaxParser casts that result back to ArrayList.
   */
  private static class ListSaxParser extends StructuredSaxParser
  {
    ArrayList<MediaItem> result = new ArrayList<MediaItem>();
    
    @Override
    public boolean startChildElement(String uri, String localName, String name, Attributes attributes) throws SAXException
    {
      if (localName.equals("mediaItem"))
      {
        push(new MediaItem.MediaItemSaxParser());
        
        return true;
      }
      
      return false;
    }

    @Override
    public void endChildElement(String uri, String localName, String name, Object result) throws SAXException
    {
      if (localName.equals("mediaItem"))
      {
        this.result.add((MediaItem)result);
      }
    }
    
    @Override
    public void endElement() throws SAXException
    {
      setResult(result);
    }
  }
  
  public void setTitle(String title)
  {
    mediaItem.setTitle(title);
  }
  
  /**
   * Writes a mediaItemList element holding the header item, followed by a list element with one
   * child per entry. The header item must be non-null, and the namespace attribute is written only
   * when xmlns is given.
   */
  private void save(Context context, XmlSerializer serializer, String xmlns) throws IOException
  {
    serializer.startTag("", "mediaItemList");
    
    if (xmlns != null)
    {
      serializer.attribute("", "xmlns", xmlns);
    }
    
    mediaItem.save(context, serializer);
    
    serializer.startTag("", "list");
    
    for (MediaItem mediaItem : items)
    {
      mediaItem.save(context, serializer);
    }
    
    serializer.endTag("", "list");
    
    serializer.endTag("", "mediaItemList");
  }
  
  public void save(Context context, XmlSerializer serializer) throws IOException
  {
    save(context, serializer, null);
  }

  /**
   * Writes the list as a standalone UTF-8 XML document to outfile, deleting any existing file
   * first; the finally block closes the writer even when serialization throws.
   */
  public void save(Context context, File outfile) throws IOException
  {
    XmlSerializer serializer = Xml.newSerializer();
    
    if (outfile.exists())
    {
      outfile.delete();
    }
    
    FileWriter           fileWriter = new FileWriter(outfile);
    
    try
    {
      serializer.setOutput(fileWriter);
      
      serializer.startDocument("UTF-8", true);
      
      save(context, serializer, MEDIA_ITEM_LIST_XMLNS);
      
      serializer.endDocument();
      
      serializer.flush();
    }
    finally
    {
      Utility.safeClose(fileWriter);
    }
  }
  
  /**
   * Delivers the notification at once when no lock is held; otherwise it only records that one is
   * owed. The flag set by setChanged stays set, so the later super.notifyObservers in
   * unlockUpdates still delivers.
   */
  @Override
  public void notifyObservers()
  {
    if (updateLockCount == 0)
    {
      super.notifyObservers();
    }
    else
    {
      notifyDeferred = true;
    }
  }
  
  /**
   * Each call must pair with an earlier lockUpdates; when the outermost lock is released, a single
   * notification is sent if any was deferred.
   */
  public void unlockUpdates()
  {
    --updateLockCount;
      
    if (updateLockCount == 0 && notifyDeferred)
    {
      notifyDeferred = false;
      
      super.notifyObservers();
    }
  }
  
  public void lockUpdates()
  {
    ++updateLockCount;
  }
}
