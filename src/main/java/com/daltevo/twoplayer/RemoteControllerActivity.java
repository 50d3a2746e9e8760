/*
 * Runs the remote-control screen: it binds to the AV transport service and the browser service
 * when created, and unbinds both when destroyed. The transport service drives the screen through
 * the anonymous TransportControlObserver. That observer updates the status panel, shows or hides
 * the transport, seek bar and artwork views by connection state, and refreshes the track title and
 * the album, artist and year text when the metadata version, transport status or media type
 * changes. The layout may supply a metadata flipper that cycles through one entry per field, or
 * separate album, artist and date views, and which one exists decides the path taken. Back asks
 * for confirmation before telling the transport service to exit and passing the back press on to
 * the base class.
 */
package com.daltevo.twoplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daltevo.twoplayer.AVTransportService.TransportInfo;
import com.daltevo.twoplayer.AVTransportService.TransportState;
import com.daltevo.twoplayer.Upnp.UpnpHttpException;
import com.daltevo.twoplayer.imageloader.ImageLoader;

import java.net.SocketException;
import java.net.URL;

public class RemoteControllerActivity extends ActivityWithServices
{
    /**
     * Metadata version shown at the last refresh; it starts at -1, and onBrowserConnected sets it
     * back to -1.
     */
    long lastTrackMetadataVersion = -1;
    /**
     * Media type, "audio" or "video", computed at the last refresh; a change between the two
     * forces a refresh even when the metadata version is unchanged.
     */
    String lastTrackMediaType = "";
    Animation fadeInAnimation;
    ViewFlipperEx metadataViewFlipper;
    /**
     * Children the flipper held when the layout was inflated, captured in onCreate;
     * resetViewFlipper hides them each time it rebuilds the flipper.
     */
    TextView[] viewFlipperChildren;
    /**
     * Set to the captured child count in onCreate and to 0 by resetViewFlipper.
     */
    int nextFreeMetadataView;

    /**
     * Builds one flipper entry in code: a full-width, horizontally centred white label of size 15
     * with a 4-pixel margin on each side and a black shadow offset 2 pixels right and down.
     */
    TextView createMetadataView()
    {
        TextView result = new TextView(this);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.leftMargin = 4;
        lp.rightMargin = 4;
        result.setLayoutParams(lp);

        result.setTextSize(15);
        result.setTextColor(0xFFFFFFFF);
        result.setGravity(Gravity.CENTER_HORIZONTAL);
        result.setShadowLayer(1, 2, 2, 0xFF000000);

        return result;
    }

    /**
     * Converts pixels to density-independent pixels by dividing by the screen density; for
     * example, 30 pixels at density 1.5 gives 20.
     */
    private float toDip(float val)
    {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        float pixels = val;
        float dp = pixels / (metrics.density);
        return dp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_control_view);

        transportView = (AVTransportView) findViewById(R.id.transportView);
        albumImageView = (ImageFlipperView) findViewById(R.id.albumImageFlipperView);
        albumTrackView = (TextView) findViewById(R.id.albumTrackView);
        metadataViewFlipper = (ViewFlipperEx) findViewById(R.id.metadataViewFlipper);
        outputDeviceSelector = (OutputDeviceSelector) findViewById(R.id.outputDeviceSelector);
        statusView = (StatusView) findViewById(R.id.statusView);
        seekBarView = (AVSeekBar)findViewById(R.id.seekBarView);

        // Lookups return null when the layout lacks a view; a null flipper selects the separate
        // album, artist and date views instead.
        if (metadataViewFlipper != null)
        {
            // Makes the flipper measure all of its children, including gone ones, when sizing
            // itself.
            metadataViewFlipper.setMeasureAllChildren(true);

            int n = metadataViewFlipper.getChildCount();
            viewFlipperChildren = new TextView[n];
            for (int i = 0; i < n; i++)
            {
                viewFlipperChildren[i] = (TextView) metadataViewFlipper.getChildAt(i);
            }
            nextFreeMetadataView = viewFlipperChildren.length;
        }
        else
        {
            albumTitleView = (TextView) findViewById(R.id.albumTitleView);
            artistView = (TextView) findViewById(R.id.artistView);
            dateView = (TextView) findViewById(R.id.dateView);
        }

        if (metadataViewFlipper != null)
        {
            // These animations play each time the flipper moves to its next entry.
            Animation flipInAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_in);
            Animation flipOutAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_out);
            metadataViewFlipper.setInAnimation(flipInAnimation);
            metadataViewFlipper.setOutAnimation(flipOutAnimation);
        }

        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        // The connection callbacks below use the views found above, so the views are looked up
        // before binding.
        bindToAVTransportService();
        bindToBrowserService();
    }

    @Override
    protected void onBrowserConnected(UpnpBrowserService browserService)
    {
        this.browserService = browserService;
        // The image loader comes from the browser service and is held only while that connection
        // lasts; onBrowserDisconnected clears it.
        imageLoaderService = this.browserService.getImageLoader();
        // Forces the metadata views to refresh on the next transport update.
        lastTrackMetadataVersion = -1;
    }

    @Override
    protected void onBrowserDisconnected(UpnpBrowserService browserService)
    {
        imageLoaderService = null;
        this.browserService = null;
    }

    @Override
    protected void onTransportServiceConnected(AVTransportService service)
    {
        transportService = service;
        // The observer is registered on connect and removed in onTransportServiceDisconnected.
        service.observe(transportObserver);

        if (transportView != null)
        {
            transportView.setAVTransportService(service);

            if (albumImageView != null)
            {
                // Only when the layout has a transport view, the service's current artwork is
                // shown straight away rather than waiting for onAlbumArtworkChanged. mutate()
                // gives this view its own drawable state, a null artwork clears the image, and the
                // second argument is false here but true for later artwork changes.
                albumImageView.setImageDrawable(service.getAlbumArtwork() == null ? null : service.getAlbumArtwork().mutate(), false);
            }
        }

        // Unlike transportView, these two are used without a null check, so the layout must
        // provide them.
        outputDeviceSelector.setAVTransportService(service);
        seekBarView.setAVTransportService(service);
    }

    @Override
    protected void onTransportServiceDisconnected(AVTransportService service)
    {
        // Detaches every view from the service before unobserving and dropping the reference, the
        // reverse of the connect order.
        outputDeviceSelector.setAVTransportService(null);
        seekBarView.setAVTransportService(null);

        if (transportView != null)
        {
            transportView.setAVTransportService(null);
        }

        service.unobserve(transportObserver);
        transportService = null;
    }

    /**
     * Transport status seen at the last metadata refresh; compared with each update's
     * currentTransportStatus.
     */
    String lastTransportStatus;

    /**
     * Applies the transport service's callbacks to this activity's views, reading and writing the
     * activity's last-seen status, version and media type.
     */
    TransportControlObserver transportObserver = new TransportControlObserver()
    {
        @Override
        public void onSelectedDeviceChanged(String id)
        {
        }

        // Clears the status panel once the transport reports Connected; other states leave the
        // panel as it is.
        @Override public void onTransportStateChanged(TransportState state)
        {
            if (state == TransportState.Connected)
            {
                clearStatusMessage();
            }
        }

        // Used when the layout has no flipper: fills the separate album, artist and date views.
        private void fillMetadataViews(TransportInfo transportInfo)
        {
            albumTitleView.setText(transportInfo.album);
            artistView.setText(transportInfo.artist);

            String date = Utility.NonNull(transportInfo.date);
            if (date != null && date.length() != 0)
            {
                String year = date;
                // The year is the text before the first '-': "2004-05-12" gives "2004", and a date
                // without '-' such as "1999" is shown whole.
                int nPos = year.indexOf('-');
                if (nPos != -1) year = year.substring(0, nPos);

                dateView.setText(year);
                dateView.setVisibility(View.VISIBLE);
            }
            else
            {
                // An empty or missing date hides the view so it takes no space.
                dateView.setVisibility(View.GONE);
            }
        }

        // Rebuilds the flipper with one entry per non-empty field, in the order album, artist,
        // year. The year is at most the first four characters of the date. If every field is empty, a
        // single blank entry is added so the flipper always has a child to display.
        private void fillMetadataViewFlipper(TransportInfo transportInfo)
        {
            int metadataCount = 0;
            resetViewFlipper();

            if (transportInfo.album != null && transportInfo.album.length() != 0)
            {
                addMetadataViewItem(transportInfo.album);
                metadataCount++;
            }

            if (transportInfo.artist != null && transportInfo.artist.length() != 0)
            {
                addMetadataViewItem(transportInfo.artist);
                metadataCount++;
            }

            if (transportInfo.date != null && transportInfo.date.length() != 0)
            {
                // For example, "1987-10-02" becomes "1987", while a short date "98" stays "98"
                // because Math.min caps the end at the length.
                String year = transportInfo.date.substring(0, Math.min(4, transportInfo.date.length()));
                addMetadataViewItem(year);
                metadataCount++;
            }

            if (metadataCount == 0)
            {
                addMetadataViewItem(" ");
            }

            // Shows the first entry and restarts cycling, which resetViewFlipper had stopped.
            metadataViewFlipper.setDisplayedChild(0);
            metadataViewFlipper.startFlipping();
        }

        @Override public void onTransportInfoChanged(TransportInfo transportInfo)
        {
            // A status message shows the status panel with the other panel children disabled,
            // because the third argument is true; no message clears the panel.
            if (transportInfo.statusMessage != null)
            {
                setStatusMessage(transportInfo.statusMessage, transportInfo.showStatusProgress, true);
            }
            else
            {
                clearStatusMessage();
            }

            // Hides the seek bar, transport controls and artwork while the device is not
            // connected, using INVISIBLE so the layout keeps their space; the visibility checks
            // skip redundant calls.
            if (!transportInfo.isConnected)
            {
                if (seekBarView.getVisibility() != View.INVISIBLE) seekBarView.setVisibility(View.INVISIBLE);
                if (transportView.getVisibility() != View.INVISIBLE) transportView.setVisibility(View.INVISIBLE);
                if (albumImageView.getVisibility() != View.INVISIBLE) albumImageView.setVisibility(View.INVISIBLE);
            }
            else
            {
                if (seekBarView.getVisibility() != View.VISIBLE) seekBarView.setVisibility(View.VISIBLE);
                if (transportView.getVisibility() != View.VISIBLE) transportView.setVisibility(View.VISIBLE);
                if (albumImageView.getVisibility() != View.VISIBLE) albumImageView.setVisibility(View.VISIBLE);
            }

            // The default is audio; a DVD-VIDEO media type or a class under object.item.videoItem
            // makes it video. For example, "object.item.videoItem.movie" gives video and
            // "object.item.audioItem.musicTrack" gives audio.
            String newMediaType = "audio";

            if ("DVD-VIDEO".equals(transportInfo.mediaType))
            {
                newMediaType = "video";
            }
            else if (transportInfo.mediaClass != null)
            {
                if (transportInfo.mediaClass.startsWith("object.item.videoItem"))
                    newMediaType = "video";
            }

            Utility.compareStrings("ERROR_OCCURRED", transportInfo.statusMessage);

            // A refresh is needed when the metadata version, the transport status or the media
            // type differs from the last refresh; each later check runs only if the earlier ones
            // found no change.
            boolean newMetaData = false;
            // compareStrings returning false for the two statuses counts as a change.
            if (lastTrackMetadataVersion != transportInfo.metadataVersion)
            {
                newMetaData = true;
            }
            else if (!Utility.compareStrings(transportInfo.currentTransportStatus, lastTransportStatus))
            {
                newMetaData = true;
            }
            else if (!lastTrackMediaType.equals(newMediaType))
            {
                newMetaData = true;
            }

            if (newMetaData)
            {
                // The three last-seen values are updated together so the next update compares
                // against this refresh.
                lastTransportStatus = transportInfo.currentTransportStatus;
                lastTrackMetadataVersion = transportInfo.metadataVersion;
                lastTrackMediaType = newMediaType;

                if (transportInfo.title != null && transportInfo.title.length() != 0)
                {
                    albumTrackView.setText(transportInfo.title);
                }
                else
                {
                    albumTrackView.setText(" ");
                }

                // The flipper path or the separate-view path is chosen by which views the layout
                // supplied.
                if (metadataViewFlipper != null)
                {
                    fillMetadataViewFlipper(transportInfo);
                }
                else
                {
                    fillMetadataViews(transportInfo);
                }
            }
        }

        @Override public void onLocationChanged(String deviceUrl, String title)
        {
        }

        @Override public void onAlbumArtworkChanged(Drawable art)
        {
            if (albumImageView != null)
            {
                albumImageView.setImageDrawable(art == null ? null : art.mutate(), true);
            }
        }

        // HTTP 500 responses from the UPnP layer and any SocketException count as ignorable; every
        // other error is reported.
        private boolean isIgnorableError(Exception error)
        {
            if (error instanceof UpnpHttpException)
            {
                UpnpHttpException httpException = (UpnpHttpException)error;
                if (httpException.getCode() == 500) return true;
            }
            if (error instanceof SocketException)
            {
                return true;
            }

            return false;
        }

        @Override public void onError(Exception error)
        {
            if (!isIgnorableError(error))
            {
                // Wraps the error in a generic message, keeping the original as its cause, before
                // showing the error dialog.
                Exception error2 = new Exception("Target device error.", error);
                ErrorDialog.show(RemoteControllerActivity.this, error2);
            }
        }

    };

    AVTransportView transportView;
    AVSeekBar seekBarView;
    ImageFlipperView albumImageView;
    TextView artistView;
    TextView dateView;
    TextView albumTitleView;
    TextView albumTrackView;
    OutputDeviceSelector outputDeviceSelector;
    StatusView statusView;
    AVTransportService transportService;
    ImageLoader imageLoaderService;
    URL currentArtworkURL;
    UpnpBrowserService browserService;

    /**
     * The third argument becomes StatusView.setStatus's showStatus: true disables the panel's
     * other children, false hides them.
     */
    public void setStatusMessage(String statusMessage, boolean showProgressBar, boolean disablePanelContents)
    {
        statusView.setStatus(statusMessage, showProgressBar, disablePanelContents);
    }

    private void clearStatusMessage()
    {
        statusView.clearStatus();
    }

    /**
     * Stops cycling and removes every entry so fillMetadataViewFlipper can add fresh ones. The
     * null check lets it run with either layout.
     */
    private void resetViewFlipper()
    {
        if (metadataViewFlipper != null)
        {
            metadataViewFlipper.stopFlipping();
            metadataViewFlipper.removeAllViews();
            metadataViewFlipper.setDisplayedChild(0);

            for (TextView v : viewFlipperChildren)
            {
                v.setVisibility(View.INVISIBLE);
            }
        }

        nextFreeMetadataView = 0;
    }

    /**
     * Each call creates a new label, and the flipper must exist because there is no null check
     * here.
     */
    private void addMetadataViewItem(String text)
    {
        TextView v = createMetadataView();
        v.setText(text);
        metadataViewFlipper.addView(v);
    }

    /**
     * Asks the transport service to exit if one is bound, then hands the back press to the base
     * class.
     */
    private void quitApplication()
    {
        if (getTransportService() != null)
        {
            getTransportService().doExit();
        }

        super.onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        // The dialog cannot be cancelled, so the user must pick Yes or No; No only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to quit?")
            .setTitle("2Player")
            .setCancelable(false);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                quitApplication();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });

        builder.show();
    }

    @Override
    public void onDestroy()
    {
        // Unbinds from both services before the base class tears down the activity.
        unbindFromAVTransportService();
        unbindFromBrowserService();

        super.onDestroy();
    }

}
