/*
 * Tracks a stack of MediaItemDataModel levels built from media items, plus a table of models
 * registered under integer IDs from 4000 upward. getMediaItemModel looks an index up in the
 * registered table first and falls back to the stack, so stack levels and registered IDs share one
 * index space. Models dropped from the stack or unregistered are closed. A now-playing container
 * item is represented by the shared now-playing model, reached through the DataModelFragment,
 * rather than by a new model.
 */
package com.daltevo.media;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;

public class MediaItemsDataModel
{
  public MediaItemsDataModel(DataModelFragment dataModel)
  {
    this.dataModel = dataModel;
    
    this.context = dataModel.getContext();
    
    this.nowPlayingItems = new NowPlayingMediaItemDataModel(context, this);
  }

  public MediaItem getAlbumViewMediaItem()
  {
    return albumViewMediaItem;
  }
  
  public void setAlbumViewMediaItem(MediaItem albumViewItem)
  {
    albumViewMediaItem = albumViewItem;
  }
  
  public int size()
  {
    return dataStack.size();
  }
  
  /**
   * Only shrinks the stack: it pops and closes levels from the top until size remain, and a larger
   * size changes nothing.
   */
  public void setSize(int size)
  {
    while (dataStack.size() > size)
    {
      MediaItemDataModel listContainer = dataStack.get(dataStack.size() - 1);
      
      dataStack.remove(dataStack.size() - 1);
      
      listContainer.close();
    }
  }
  
  public void pop()
  {
    setSize(dataStack.size() - 1);
  }
  
  private void clear()
  {
    for (int i = 0; i < dataStack.size(); ++i)
    {
      dataStack.get(i).close();
    }
    dataStack.clear();
  }
  
  /**
   * Closes and discards every level, then pushes one level per item in array order.
   */
  public void setItems(MediaItem[] items)
  {
    clear();

    for (int i = 0; i < items.length; ++i)
    {
      addStackItem(items[i]);
    }
  }
  
  public void addStackItem(MediaItem mediaItem)
  {
    if (mediaItem.isNowPlayingContainer())
    {
      dataStack.add(dataModel.getMediaItemsDataModel().getNowPlayingItems());
    }
    else
    {
      dataStack.add(new MediaItemDataModel(this, mediaItem));
    }
  }
  
  public MediaItem getStackItem(int i)
  {
    if (i >= dataStack.size())
    {
      return null;
    }
    
    return getMediaItemModel(i).getMediaItem();
  }
  
  public MediaItemList getMediaItemList(int i)
  {
    if (i >= dataStack.size())
    {
      return null;
    }
    return getMediaItemModel(i).getMediaItemList();
  }
  
  public MediaItemDataModel getMediaItemModel(int level)
  {
    // If level is a registered item then return registered item:
    
    {
      MediaItemDataModel mediaItemModel = registeredItems.get(level);
      
      if (mediaItemModel != null)
      {
        return mediaItemModel;
      }
    }
    
    if (level >= dataStack.size())
    {
      return null;
    }
    
    return dataStack.get(level);
  }
  
  public void close()
  {
    for (MediaItemDataModel mediaItem : dataStack)
    {
      mediaItem.close();
    }
    
    dataStack.clear();
  }

  /**
   * Takes the lowest free ID from 4000 upward, so IDs freed by unregisterMediaItem are reused;
   * with 4000 and 4001 taken, the next call returns 4002.
   */
  public int registerMediaItem(MediaItem mediaItem)
  {
    int id = FIRST_REGISTERED_ID;
    
    while (registeredItems.get(id) != null)
    {
      ++id;
    }
    
    registeredItems.put(id, new MediaItemDataModel(this, mediaItem));
    
    return id;
  }
  
  /**
   * Returns the model registered under id, creating and registering one for mediaItem if the slot
   * is empty; mediaItem is ignored when a model already exists.
   */
  public MediaItemDataModel getRegisteredMediaItem(int id, MediaItem mediaItem)
  {
    MediaItemDataModel registeredModel = registeredItems.get(id);
    
    if (registeredModel == null)
    {
      registeredModel = new MediaItemDataModel(this, mediaItem);
      
      registeredItems.put(id, registeredModel);
    }
    
    return registeredModel;
  }
  
  public void unregisterMediaItem(int id)
  {
    MediaItemDataModel mediaItem = registeredItems.get(id);
    
    if (mediaItem != null)
    {
      registeredItems.remove(id);
      
      mediaItem.close();
    }
  }
  
  public NowPlayingMediaItemDataModel getNowPlayingItems()
  {
    return nowPlayingItems;
  }
  
  DataModelFragment getDataModel()
  {
    return dataModel;
  }

  /**
   * Start of the registered ID range; getMediaItemModel serves lower indexes from the stack unless
   * a model is registered under them.
   */
  private static final int FIRST_REGISTERED_ID = 4000;
  
  private MediaItem albumViewMediaItem;
  private final DataModelFragment dataModel;
  private final Context context;
  private ArrayList<MediaItemDataModel> dataStack = new ArrayList<MediaItemDataModel>();
  private SparseArray<MediaItemDataModel> registeredItems = new SparseArray<MediaItemDataModel>();
  private NowPlayingMediaItemDataModel nowPlayingItems;
}
