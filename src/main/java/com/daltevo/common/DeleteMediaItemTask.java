/*
 * Runs in the background to delete a local media item, or every track of an audio album, from the
 * device. Each track goes through a chain of deletion strategies, then its MediaStore row is
 * removed and the data model is told. Album IDs seen along the way are collected. Afterwards each
 * album is checked, and those now missing or empty are reported as deleted on the foreground. Any
 * exception ends the work and is shown as a toast through a handler.
 */
package com.daltevo.common;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import com.daltevo.media.DataModelFragment;
import com.daltevo.media.IMediaItemProvider;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.MediaProvider;
import com.daltevo.media.MediaResource;
import com.daltevo.media.ResourceIconUrls;
import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.NetPlayerPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.List;

public class DeleteMediaItemTask extends BackgroundIntentManager.IntentTask {

    private final DataModelFragment dataModel;
    private MediaItem mMediaItem;
    /**
     * Directory names accepted for access requests on the primary volume; a file's fourth path
     * segment must match one of them.
     */
    private static final String[] STANDARD_DIRECTORIES={
        Environment.DIRECTORY_MUSIC,
        Environment.DIRECTORY_PODCASTS,
        Environment.DIRECTORY_RINGTONES,
        Environment.DIRECTORY_ALARMS,
        Environment.DIRECTORY_NOTIFICATIONS,
        Environment.DIRECTORY_PICTURES,
        Environment.DIRECTORY_MOVIES,
        Environment.DIRECTORY_DOWNLOADS,
        Environment.DIRECTORY_DCIM,
        Environment.DIRECTORY_DOCUMENTS        };


    public DeleteMediaItemTask(MediaItem mediaItem, DataModelFragment dataModel) {
        this.dataModel=dataModel;
        mMediaItem=mediaItem;
    }

    @Override
    protected void onExecuteInBackground() {
        try {
            // For an album the provider's item list is fetched, the album's own ID is recorded,
            // and each listed track is deleted in order.
            if(mMediaItem.isAudioAlbum()) {
                IMediaItemProvider provider=MediaProvider.getMediaProvider(getContext(),dataModel,mMediaItem);
                if(provider==null)
                    return;
                MediaItemList list=provider.getMediaItemList(getContext(),mMediaItem,0);
                if(list!=null) {
                    addAlbum(list.getMediaItem().getNodeID());
                    for(int i=0;i<list.size();i++) {
                        deleteItem(list.get(i));
                    }
                }
                checkForDeletedAlbums();
            } else {
                deleteItem(mMediaItem);
                checkForDeletedAlbums();
            }
        } catch(Exception e) {
            // The error is posted to the handler so the toast is shown on the thread that created
            // this task.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onError(getContext(),e);
                }
            });
        }
    }

    private void deleteItem(MediaItem mediaItem) throws Exception {
        MediaInfo mediaInfo=getMediaInfo(getContext(),mediaItem);
        // Items that are not local, have no resources or have no file path are skipped without
        // error.
        if(mediaInfo==null) {
            return;
        }
        if(deleteFile(mediaItem,mediaInfo)) {
            removeMediaItemFromMediaStore(mediaItem,mediaInfo);
        }
    }

    private void removeMediaItemFromMediaStore(MediaItem mediaItem,MediaInfo mediaInfo)  {
        try {
            // Failures here are ignored so the data model is still told the item is gone.
            getContext().getContentResolver().delete(mediaInfo.contentUri, null, null);
        } catch(Exception e) {}
        dataModel.onMediaItemDeleted(mediaItem,false);
    }

    private boolean deleteFile(MediaItem mediaItem,MediaInfo mediaInfo) throws Exception {

        // Strategies are tried in order and the first that succeeds wins. If none does, an
        // exception with the localized cannot-delete message is thrown and then shown as a toast.
        if(tryProviderDelete(mediaInfo)) {
            return true;
        }

        if(tryDelete(mediaInfo.file)) {
            return true;
        }

        if(tryContentDelete(getContext(),mediaItem,mediaInfo)) {
            return true;
        }
        if(trySafDelete(mediaItem,mediaInfo)) {
            return true;
        }
        if(tryDeleteRelativeToDownloadDirectory(mediaItem,mediaInfo)) {
            return true;
        }
        return throwCannotDeleteError();
    }

    private boolean tryProviderDelete(MediaInfo info)
    {
        getContext().getContentResolver().delete(info.contentUri,null,null);
        // Success is judged by the file no longer existing on disk, not by the number of rows
        // deleted.
        return !info.file.exists();
    }

    private boolean tryDeleteRelativeToDownloadDirectory(MediaItem mediaItem,MediaInfo mediaInfo) {
        NetPlayerPreferences prefs=new NetPlayerPreferences(getContext());
        if(prefs.getCustomDownloadUri()!=null) {
            mediaInfo.file.toString();
        }
        return false;
    }


    private boolean tryContentDelete(Context context,MediaItem mediaItem,MediaInfo mediaInfo) {
        // MediaStore.getDocumentUri exists from API 26. Any failure falls through to false so the
        // next strategy runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Uri documentUri = MediaStore.getDocumentUri(context, mediaInfo.contentUri);
                if (documentUri == null) {
                    return false;
                }
                try {
                    if (DocumentsContract.deleteDocument(context.getContentResolver(), documentUri)) {
                        return !mediaInfo.file.exists();
                    }
                } catch (FileNotFoundException e) {
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    private boolean throwCannotDeleteError() throws Exception {
        throw new Exception(getContext().getString(R.string.cannot_delete_file));
    }

    private boolean tryDelete(File file) {
        // A file that is already missing counts as deleted.
        if(!file.exists())
            return true;
        return file.delete();
    }

    private Uri resolveDocumentUri(Context context,Uri uri) {
        return MediaStore.getDocumentUri(context, uri);
    }

    private boolean trySafDelete(MediaItem mediaItem, MediaInfo mediaInfo) throws Exception {
        // StorageVolume.createAccessIntent needs API 24, so older devices skip this strategy.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N)
            return false;
        StorageVolume volume=((StorageManager)getContext().getSystemService(Context.STORAGE_SERVICE)).
            getStorageVolume(mediaInfo.file);
        if(volume==null) {
            // throwCannotDeleteError always throws, so execution never goes past it with a null
            // volume or directory.
            throwCannotDeleteError();
        }
        String directory=null;
        // On the primary volume access must name a standard directory. On other volumes the
        // directory stays null, which asks for the whole volume.
        if(volume.isPrimary()) {
            directory=getAccessDirectory(mediaInfo.file);
            if(directory==null) {
                throwCannotDeleteError();
            }
        }

        BackgroundIntentManager.IntentResult result =executeActivityForResult(volume.createAccessIntent(directory));
        if(result.getRequestResult()==Activity.RESULT_OK) {
            Uri uri=result.getIntent().getData();
            if(uri==null) {
                throwCannotDeleteError();
                return false;
            }
            // Only the read and write grant bits of the returned intent are kept, as
            // takePersistableUriPermission accepts.
            int takeFlags = result.getIntent().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContext().getContentResolver().takePersistableUriPermission(uri,takeFlags);
            // After access is granted a plain file delete is tried first, then deletion through
            // the document URI.
            if(tryDelete(mediaInfo.file))
                return true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Uri documentUri= resolveDocumentUri(getContext(), mediaInfo.contentUri);
                if (documentUri == null) {
                    return false;
                }
                if (DocumentsContract.deleteDocument(getContext().getContentResolver(), documentUri)) {
                    return true;
                }
            }
        }

        return false;
    }

    private String getAccessDirectory(File file) {
        Uri uri=Uri.fromFile(file);
        // For example, /storage/emulated/0/Music/a.mp3 has segments storage, emulated, 0, Music,
        // a.mp3; index 3 is Music, which matches DIRECTORY_MUSIC. Paths with fewer than four
        // segments return null.
        List<String> segments=uri.getPathSegments();
        if(segments.size()<4)
            return null;
        String test=segments.get(3);
        for(int i=0;i<STANDARD_DIRECTORIES.length;i++) {
            if(test.equals(STANDARD_DIRECTORIES[i])) {
                return test;
            }
        }
        return null;
    }

    private void onError(Context context,Exception e) {
        Toast.makeText(context,e.getMessage(),Toast.LENGTH_LONG).show();
    }

    private static class MediaInfo {
        Uri contentUri;
        File file;
    }


    private static String[] dataSelection=new String[] {
        MediaStore.Audio.Media.DATA};

    private static String[] albumIDSelection=new String[] {
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.ALBUM_ID};

    /**
     * Builds the MediaStore content URI from the first resource URL of the item's track metadata,
     * then looks up the file path for it. As a side effect it records the item's album ID so the
     * album is checked afterwards.
     */
    private MediaInfo getMediaInfo(Context ctx, MediaItem item) {
        LocalMediaItemProvider provider=new LocalMediaItemProvider();
        MediaInfo ret=new MediaInfo();
        if(item.isLocalDevice()) {
            TrackMetadata metadata;
            try {
                metadata=provider.getTrackMetadata(getContext(),item.getNodeID());
            } catch (Exception e) {
                return null;
            }
            List<MediaResource> resources=metadata.getResources();
            if(resources.size()==0)
                return null;

            ret.contentUri=Uri.parse(resources.get(0).getUrl());
            File file=getMediaFile(ctx,ret.contentUri);
            if(file==null) {
                return null;
            }

            ret.file=file;
        }     else {
            return null;
        }

        String albumId=item.getAlbumNodeID();
        if(albumId!=null) {
            addAlbum(albumId);
        }
        return ret;
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructed the task.
     */
    private Handler handler=new Handler();

    private File getMediaFile(Context ctx,Uri contentUri) {
        Cursor cursor=ctx.getContentResolver().query(contentUri,dataSelection,null,null,null);
        File ret=null;
        try {
            // Only the first row's path column is used; the cursor is closed in finally even if
            // reading fails.
            if(cursor!=null && cursor.moveToNext()) {
                String s=cursor.getString(0);
                if(s!=null) {
                    ret=new File(s);
                }
            }
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * A set, so tracks of the same album record that album only once.
     */
    private HashSet<String> albumIDs=new HashSet<>();

    private void addAlbum(String albumID)
    {
        albumIDs.add(albumID);
    }

    private void checkForDeletedAlbums() throws Exception {
        HashSet<String> albums=albumIDs;
        if(albums==null)
            return;

        for(String albumID:albums) {
            // The numeric store ID follows the last slash; for example "album/42" gives 42. IDs
            // without a slash are skipped, and a non-numeric suffix throws, which ends the task
            // with a toast.
            int pos=albumID.lastIndexOf("/");
            if(pos==-1)
                continue;
            final long storeAlbumId=Long.parseLong(albumID.substring(pos+1));
            final Uri albumUri= ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,storeAlbumId);
            Cursor c=getContext().getContentResolver().query(albumUri,new String[] {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS},null,null,null);
            boolean albumPresent=false;
            int numSongs=-1;
            try {
                if(c.moveToNext()) {
                    albumPresent=true;
                    numSongs=c.getInt(1);
                }
            } finally {
                Utility.safeClose(c);
            }
            // An album that is missing or left without songs counts as deleted.
            boolean wasAlbumDeleted=!albumPresent;
            if(albumPresent && numSongs==0) {
                try {
                    // An empty album's row is removed too, ignoring any failure, and the album is
                    // still reported as deleted.
                    getContext().getContentResolver().delete(albumUri, null, null);
                } catch(Exception e) {}
                wasAlbumDeleted = true;
            }
            if(!wasAlbumDeleted)
                continue;

            executeInForeground(new BackgroundIntentManager.ForegroundRunnable<Void>() {
                @Override
                public Void run(Activity activity) {
                    MediaItem item=new MediaItem("$localDevice$","",ResourceIconUrls.BLANK_ICON,"album/"+storeAlbumId,"object.container.album.musicAlbum");
                    dataModel.onMediaItemDeleted(item,false);
                    return null;
                }

            });

        }
    }

}
