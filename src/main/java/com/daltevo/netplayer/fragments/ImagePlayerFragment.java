/*
 * Shows a slideshow of images supplied by the player service, with playback controls laid over it.
 * Each resume or set-datasource command binds a track into one of two alternating image frames,
 * loads the picture through Glide with caching off, and slides the old frame out when the playlist
 * position changes. Taps on the outer sixths of the view, the side buttons and the rewind and
 * fast-forward buttons step the data model to the previous or next track, and other taps toggle
 * the overlay. Player-state updates drive the bottom bar, whose progress bar shows the position in
 * the playlist rather than time.
 */
package com.daltevo.netplayer.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.daltevo.common.Utility;
import com.daltevo.glide.UpnpImage;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.TrackMetadata;
import com.daltevo.netcaster.R;
import com.daltevo.twoplayerservice.IDatasourceListener;
import com.daltevo.twoplayerservice.IForegroundPlayerServices;
import com.daltevo.twoplayerservice.PlayerState;

import java.util.List;

public class ImagePlayerFragment extends PlayerFragment
{
    /**
     * Length of the control-bar slide when canAnimate() allows it; otherwise a duration of 0 makes
     * the bars jump to their end positions.
     */
    private static final long PLAYBAR_ANIMATION_DURATION_MS = 200;
    /**
     * Length of the horizontal slide between the two image frames.
     */
    private static final long SLIDESHOW_ANIMATION_DURATION_MS = 600;


    /**
     * Shared by every image load: skips the disk and memory caches and prefers RGB_565 decoding,
     * which uses 2 bytes per pixel instead of 4.
     */
    private static RequestOptions noCacheOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).format(DecodeFormat.PREFER_RGB_565);

    /**
     * Last state given to onUpdatePlayerState; refreshControlStates replays it in onStart.
     */
    private PlayerState lastPlayerState;
    /**
     * True between onResume and onPause.
     */
    public boolean resumed;
    private View mPlayerControls;
    private View mTopBar;
    private View mBottomBar;
    private ImageButton mSideNextButton;
    private ImageButton mSidePreviousButton;
    private View mNextClickArea;
    private View mPreviousClickArea;
    private ImageView mImageView1;
    private ImageView mImageView2;
    private View mImageFrame1;
    private View mImageFrame2;
    private TextView mErrorTextView1;
    private TextView mErrorTextView2;
    /**
     * Slide now running between the frames, kept so a new bind or onStop can cancel it.
     */
    private AnimatorSet currentAnimatorSet;
    /**
     * Device and node ids of the bound item; onResumeCommand skips rebinding when both match the
     * incoming metadata.
     */
    private String currentDeviceId;
    private String currentNodeId;
    /**
     * Error label of the frame that receives the newest image; reassigned on every bind.
     */
    private TextView currentErrorMessage;
    private TextView mTitleView;
    private boolean isUpnpOperation;

    private View.OnClickListener nextClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            getDataModel().nextTrack();
        }
    };

    private View.OnClickListener previousClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            getDataModel().previousTrack();
        }
    };

    /**
     * Filled by the touch listener with the coordinates of the pointer that went down.
     */
    private MotionEvent.PointerCoords playControlPosition = new MotionEvent.PointerCoords();
    /**
     * When true, the control animations move the progress bar and its labels by half the progress
     * bar's height plus one pixel beyond the bottom bar's height.
     */
    private boolean hasProgressBar = true;

    /**
     * Flipped on every bind to choose which frame gets the new image; the first bind sets it true,
     * so frame 1 is used first.
     */
    private boolean isFlipped = false;
    /**
     * Playlist position of the last bound item; -1 until the first bind, which is therefore shown
     * without a slide.
     */
    private int previousPlaylistPosition = -1;

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clearing these makes the next resume command rebind, instead of treating the item bound
        // to the destroyed views as still shown.
        currentNodeId = null;
        currentDeviceId = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_image_player, container, false);

        mPlayerControls = view.findViewById(R.id.player_control_frame);
        mTopBar = mPlayerControls.findViewById(R.id.top_bar);
        mBottomBar = mPlayerControls.findViewById(R.id.bottom_bar);

        mSidePreviousButton = (ImageButton) mPlayerControls.findViewById(R.id.side_previous_button);
        mSideNextButton = (ImageButton) mPlayerControls.findViewById(R.id.side_next_button);

        mNextClickArea = mPlayerControls.findViewById(R.id.next_click_area);
        mPreviousClickArea = mPlayerControls.findViewById(R.id.previous_click_area);

        mImageFrame1 = view.findViewById(R.id.image_frame_1);
        mImageFrame2 = view.findViewById(R.id.image_frame_2);

        mImageView1 = (ImageView) view.findViewById(R.id.image_view);
        mImageView2 = (ImageView) view.findViewById(R.id.image_view2);

        mErrorTextView1 = (TextView) view.findViewById(R.id.error_message_1);
        mErrorTextView2 = (TextView) view.findViewById(R.id.error_message_2);

        mNextClickArea.setOnClickListener(nextClickListener);
        mSideNextButton.setOnClickListener(nextClickListener);

        mPreviousClickArea.setOnClickListener(previousClickListener);
        mSidePreviousButton.setOnClickListener(previousClickListener);

        mTitleView = (TextView) mPlayerControls.findViewById(R.id.player_title_view);

        attachToPlayerControls(view, null);

        if (mPlayPauseButton != null)
        {
            mPlayPauseButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onPlayPauseClicked();
                }
            });
        }

        // In this player, rewind and fast-forward step through the playlist rather than seek.
        mRewindButton = (ImageButton) mPlayerControls.findViewById(R.id.player_rewind);
        mFastForwardButton = (ImageButton) mPlayerControls.findViewById(R.id.player_ffwd);

        if (mRewindButton != null)
        {

            mRewindButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    getDataModel().previousTrack();
                }
            });

            mFastForwardButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    getDataModel().nextTrack();
                }
            });
        }

        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                {
                    int w = view.getWidth();

                    event.getPointerCoords(event.getActionIndex(), playControlPosition);

                    // With a width of 1080, integer arithmetic gives w * 5 / 6 = 900 and w * 1 / 6
                    // = 180, so a tap at x = 950 goes to the next image and one at x = 100 goes to
                    // the previous one.
                    float x = event.getX();

                    // Taps on the outer sixths change image; elsewhere they toggle the controls.
                    if (x > w * 5 / 6)
                    {
                        getDataModel().nextTrack();
                    }
                    else if (x < w * 1 / 6)
                    {
                        getDataModel().previousTrack();
                    }
                    else
                    {
                        toggleControlVisibility();
                    }
                    // Consuming ACTION_DOWN makes this view the target of the rest of the gesture;
                    // every other action returns false.
                    return true;
                }

                return false;
            }
        });

        setWakeLock(true);

        return view;
    }

    /**
     * Reads canPause() before toggling; if the state says pausing is not possible, the toggle is
     * taken to start playback and the controls are hidden through the listener. A null player
     * state leaves the controls shown.
     */
    private void onPlayPauseClicked()
    {
        boolean hideControls = false;
        if (getDataModel().getPlayerState() != null)
        {
            if (!getDataModel().getPlayerState().canPause())
            {
                hideControls = true;
            }
        }
        getDataModel().togglePause();
        if (hideControls)
        {
            mListener.hideControls();
        }
    }

    /**
     * The overlay stays VISIBLE; the top bar slides up by its own height, the bottom-bar elements
     * slide down by barYoffset, and the side buttons fade out.
     */
    void animateOut()
    {
        mPlayerControls.setVisibility(View.VISIBLE);

        AnimatorSet set = new AnimatorSet();

        float barYoffset = mBottomBar.getHeight();

        if (hasProgressBar)
        {
            // Example: a bottom bar 120 px high and a progress bar 10 px high give 120 + 10 / 2 +
            // 1 = 126 px.
            barYoffset += mProgressBar.getHeight() / 2 + 1;
        }

        set.playTogether(
                ObjectAnimator.ofFloat(mTopBar, "TranslationY", 0.0f, -mTopBar.getHeight()),
                ObjectAnimator.ofFloat(mBottomBar, "TranslationY", 0.0f, barYoffset),
                ObjectAnimator.ofFloat(mProgressBar, "TranslationY", 0.0f, barYoffset),
                ObjectAnimator.ofFloat(mDurationTextView, "TranslationY", 0.0f, barYoffset),
                ObjectAnimator.ofFloat(mPositionTextView, "TranslationY", 0.0f, barYoffset),
                ObjectAnimator.ofFloat(mSideNextButton, "Alpha", 1.0f, 0.0f),
                ObjectAnimator.ofFloat(mSidePreviousButton, "Alpha", 1.0f, 0.0f)

        );

        if (canAnimate())
        {
            set.setDuration(PLAYBAR_ANIMATION_DURATION_MS);
        }
        else
        {
            set.setDuration(0);
        }

        set.setInterpolator(new DecelerateInterpolator());
        set.start();
    }

    /**
     * Reverses animateOut from the offsets it leaves: the progress bar and its labels start at
     * barYoffset, while the bottom bar starts at its own height.
     */
    void animateIn()
    {
        mPlayerControls.setVisibility(View.VISIBLE);

        AnimatorSet set = new AnimatorSet();


        float barYoffset = mBottomBar.getHeight();

        if (hasProgressBar)
        {
            barYoffset += mProgressBar.getHeight() / 2 + 1;
        }

        set.playTogether(
                ObjectAnimator.ofFloat(mTopBar, "TranslationY", -mTopBar.getHeight(), 0.0f),
                ObjectAnimator.ofFloat(mBottomBar, "TranslationY", mBottomBar.getHeight(), 0.0f),
                ObjectAnimator.ofFloat(mSideNextButton, "Alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(mSidePreviousButton, "Alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(mProgressBar, "TranslationY", barYoffset, 0.0f),
                ObjectAnimator.ofFloat(mDurationTextView, "TranslationY", barYoffset, 0.0f),
                ObjectAnimator.ofFloat(mPositionTextView, "TranslationY", barYoffset, 0.0f)
        );


        if (canAnimate())
        {
            set.setDuration(PLAYBAR_ANIMATION_DURATION_MS);
        }
        else
        {
            set.setDuration(0);
        }

        set.setInterpolator(new AccelerateInterpolator());
        set.start();
    }

    /**
     * Binds one item: chooses the frame, starts the Glide load, slides or swaps the frames,
     * updates the title and date, and reports the transport state to the service.
     */
    private void bindMediaItem(TrackMetadata trackMetadata, int transportState)
    {
        currentDeviceId = trackMetadata.getDeviceID();
        currentNodeId = trackMetadata.getNodeID();

        // Stops a running slide before the frames are reassigned; cancelling also runs the slide's
        // end handler, so its outgoing frame is hidden.
        cancelImageTransition();
        ImageView currentImageView;
        ImageView previousImageView;
        View previousView;
        View nextView;
        TextView previousErrorTextView;


        isFlipped = !isFlipped;

        if (isFlipped)
        {
            currentImageView = mImageView1;
            nextView = mImageFrame1;
            currentErrorMessage = mErrorTextView1;

            previousImageView = mImageView2;
            previousView = mImageFrame2;
            previousErrorTextView = mErrorTextView2;
        }
        else
        {
            currentImageView = mImageView2;
            nextView = mImageFrame2;
            currentErrorMessage = mErrorTextView2;

            previousImageView = mImageView1;
            previousView = mImageFrame1;
            previousErrorTextView = mErrorTextView1;
        }

        currentErrorMessage.setText("");
        currentErrorMessage.setVisibility(View.GONE);

        RequestBuilder<Drawable> image = null;
        // Non-UPnP items load the URL of the first resource, so the resource list must not be
        // empty or get(0) throws.
        if (!trackMetadata.isUpnpDevice())
        {
            String url = trackMetadata.getResources().get(0).getUrl();
            image = Glide.with(this).load(url);
        }
        else
        {

            // UPnP items load through an UpnpImage model built from the content directory device
            // info, the node id and the resources.
            UpnpImage imageLoader = new UpnpImage(getDataModel().getContentDirectoryDeviceInfo(trackMetadata.getDeviceID()), trackMetadata.getNodeID(), trackMetadata.getResources());
            image = Glide.with(this).load(imageLoader);
        }

        // Captured so a late failure writes into the label of this bind's frame, even after a
        // later bind has changed currentErrorMessage.
        final TextView errorText = currentErrorMessage;
        image.apply(noCacheOptions)
                .listener(new RequestListener<Drawable>()
                {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                    {
                        // Shows the message of the first root cause, or of the GlideException
                        // itself when it lists no root causes.
                        Throwable t = stripGlideExceptions(e);
                        errorText.setText(t.getMessage());
                        errorText.setVisibility(View.VISIBLE);
                        // Returning false lets Glide go on with its own failure handling for the
                        // target.
                        return false;
                    }

                    private Throwable stripGlideExceptions(GlideException e)
                    {
                        List<Throwable> list = e.getRootCauses();
                        if (list.size() > 0)
                        {
                            return list.get(0);
                        }
                        return e;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                    {
                        // Returning false lets Glide set the drawable on the image view.
                        return false;
                    }
                })
                .into(currentImageView);

        int currentPosition = trackMetadata.getPlaylistPosition();
        // Slides only when animation is allowed, a previous position exists and the position
        // changed; otherwise the frames swap at once.
        if (canAnimate() && previousPlaylistPosition != -1 && currentPosition != previousPlaylistPosition)
        {
            // translateUp becomes the reverse flag of animateImageTransition: true brings the new
            // frame in from the right, false from the left.
            boolean translateUp = currentPosition >= previousPlaylistPosition;

            // Wrap-around with 5 items: going from 4 to 0 counts as forward, and going from 0 to 4
            // counts as backward. With 2 or fewer items the plain comparison decides.
            if (trackMetadata.getPlaylistCount() > 2 && currentPosition == 0 && previousPlaylistPosition == trackMetadata.getPlaylistCount() - 1)
            {
                translateUp = true;
            }
            else if (trackMetadata.getPlaylistCount() > 2 && previousPlaylistPosition == 0 && currentPosition == trackMetadata.getPlaylistCount() - 1)
            {
                translateUp = false;
            }

            animateImageTransition(nextView, previousView, previousImageView, translateUp);
        }
        else
        {
            nextView.setVisibility(View.VISIBLE);
            // Resets any horizontal offset left by a cancelled slide; the outgoing frame's Glide
            // request is cleared to release its image.
            nextView.setTranslationX(0);
            previousView.setVisibility(View.GONE);
            cancelGlideRequest(previousImageView);
        }
        // Recorded after the direction is chosen so the next bind compares against this item.
        previousPlaylistPosition = trackMetadata.getPlaylistPosition();

        mTitleView.setText(trackMetadata.getTitle());

        if (mSubtitleView != null)
        {
            String date = trackMetadata.getDate();

            if (!Utility.isNullOrEmpty(date))
            {
                // The item's date, converted to the locale's format, is shown as the subtitle; an
                // empty or null date hides the subtitle.
                mSubtitleView.setText(Utility.upnpDateToLocaleDate(getContext(), date));
                mSubtitleView.setVisibility(View.VISIBLE);
            }
            else
            {
                mSubtitleView.setVisibility(View.GONE);
            }
        }

        notifyTransportState(transportState);

    }

    private void notifyTransportState(int transportState)
    {
        // Skipped when foregroundPlayerServices is null; a RemoteException is swallowed so the
        // bind still completes.
        if (foregroundPlayerServices != null)
        {
            try
            {
                foregroundPlayerServices.setForegroundState(transportState);
            }
            catch (RemoteException ignore)
            {
            }
        }
    }

    private void cancelGlideRequest(ImageView v)
    {
        // Clearing cancels any pending load into the view and releases the image it holds.
        Glide.with(this).clear(v);
    }

    private void cancelImageTransition()
    {
        // Cancel triggers onAnimationCancel and then onAnimationEnd, so the end handler below
        // still hides the outgoing frame.
        if (currentAnimatorSet != null)
        {
            currentAnimatorSet.cancel();
            currentAnimatorSet = null;
        }
    }

    /**
     * Example: with a 1000 px frame and reverse true, the offset is 1000 + 1000 / 5 = 1200; the
     * new frame moves from +1200 to 0 while the old one moves from 0 to -1200. With reverse false,
     * both directions are mirrored.
     */
    private void animateImageTransition(final View nextView, final View previousView, final ImageView previousUrlImageView, boolean reverse)
    {
        nextView.setVisibility(View.VISIBLE);
        previousView.setVisibility(View.VISIBLE);

        cancelImageTransition();

        AnimatorSet set = new AnimatorSet();

        int previousSlideOffset = (reverse ? previousView.getWidth() : -previousView.getWidth());
        previousSlideOffset += previousSlideOffset / 5;

        set.playTogether(
                ObjectAnimator.ofFloat(nextView, "TranslationX", previousSlideOffset, 0.0f),
                ObjectAnimator.ofFloat(previousView, "TranslationX", 0.0f, -previousSlideOffset)
        );

        set.setDuration(SLIDESHOW_ANIMATION_DURATION_MS);

        set.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {

            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                // Leaves only the new frame shown and frees the old frame's image; this also runs
                // when the slide is cancelled.
                nextView.setVisibility(View.VISIBLE);
                previousView.setVisibility(View.GONE);
                cancelGlideRequest(previousUrlImageView);
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {

            }
        });
        nextView.setVisibility(View.VISIBLE);
        previousView.setVisibility(View.VISIBLE);
        set.start();
        currentAnimatorSet = set;
    }

    /**
     * Last visibility applied, so a repeated notification with the same value starts no animation.
     */
    private boolean controlsVisible = true;

    @Override
    public void onControlVisibilityChanged(boolean visible)
    {
        if (visible != controlsVisible)
        {
            controlsVisible = visible;
            if (visible)
            {
                animateIn();
            }
            else
            {
                animateOut();
            }
        }
    }

    @Override
    public void onActivityMediaItemChanged(MediaItem mediaItem)
    {
        super.onActivityMediaItemChanged(mediaItem);
    }

    public ImagePlayerFragment()
    {
    }

    /**
     * Passes the media item in the arguments Bundle under "mediaItem"; fragment arguments are
     * restored when the system recreates the fragment.
     */
    public static ImagePlayerFragment newInstance(MediaItem mediaItem)
    {
        ImagePlayerFragment fragment = new ImagePlayerFragment();

        Bundle args = new Bundle();
        args.putParcelable("mediaItem", mediaItem);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Replays the last player state so the controls match it after the fragment restarts.
        refreshControlStates();
    }

    @Override
    public void onStop()
    {
        // Ends any running slide before stopping; its end handler hides the outgoing frame.
        cancelImageTransition();
        super.onStop();
    }

    private void refreshControlStates()
    {
        if (lastPlayerState != null)
        {
            onUpdatePlayerState(lastPlayerState);
        }
    }


    /**
     * The bottom bar appears only for playlists of more than one item. Example: 10 items at
     * position 3 set the progress maximum to 9 and the progress to 3, with labels "4" and "10".
     */
    @Override
    protected void onUpdatePlayerState(PlayerState playerState)
    {
        super.onUpdatePlayerState(playerState);

        lastPlayerState = playerState;

        // Returns only after lastPlayerState is stored, so onStart can still replay the state.
        if (getDataModel() == null)
        {
            return;
        }

        if (getDataModel().getCurrentPlaylist().size() > 1)
        {

            mBottomBar.setVisibility(View.VISIBLE);

            if (mPlayPauseButton != null)
            {
                // A state that is neither playing nor paused leaves the button unchanged.
                if (playerState.isPlaying())
                {
                    mPlayPauseButton.setButtonState(0);
                }
                else if (playerState.isPaused())
                {
                    mPlayPauseButton.setButtonState(1);
                }
            }

            mRewindButton.setEnabled(playerState.canPrevious());
            mFastForwardButton.setEnabled(playerState.canNext());

            if (mProgressBar != null)
            {

                int playPosition = playerState.getPlaylistPosition();
                int playlistItems = playerState.getPlaylistItems();

                if (playlistItems > 0 && playPosition != -1)
                {
                    mProgressBar.setVisibility(View.VISIBLE);

                    mProgressBar.setMax(playlistItems - 1);

                    // The animated setProgress overload exists only from API 24.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        mProgressBar.setProgress(playPosition, true);
                    }
                    else
                    {
                        mProgressBar.setProgress(playPosition);
                    }

                    if (mDurationTextView != null)
                    {
                        mDurationTextView.setText(Integer.toString(playlistItems));
                    }

                    if (mPositionTextView != null)
                    {
                        mPositionTextView.setText(Integer.toString(playPosition + 1));
                    }
                }
                else
                {
                    mProgressBar.setVisibility(View.GONE);
                    mDurationTextView.setText(" ");
                    mPositionTextView.setText(" ");
                }
            }
        }
        else
        {
            mBottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        resumed = true;
    }


    @Override
    protected void setDatasourceListener(IForegroundPlayerServices playerServices, IDatasourceListener datasourceListener) throws RemoteException
    {
        // Registers the listener with the service as the image datasource listener.
        playerServices.setImageDatasourceListener(datasourceListener);
    }

    @Override
    public void onPause()
    {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onSeekCommand(int position)
    {
        //ignore...
    }

    /**
     * Rebinds unless both stored ids are non-null and equal the metadata's device and node ids, so
     * repeated commands for the same image do not restart the load or the slide.
     */
    @Override
    protected void onResumeCommand(TrackMetadata metadata, MediaResource resource, int position, int state, boolean isUpnpOperation)
    {
        this.isUpnpOperation = isUpnpOperation;
        if (currentDeviceId != null && currentNodeId != null &&
                currentDeviceId.equals(metadata.getDeviceID()) && currentNodeId.equals(metadata.getNodeID()))
        {
            return;
        }

        bindMediaItem(metadata, state);
    }

    @Override
    protected void onPauseCommand()
    {
        if (getDataModel() != null)
        {
            getDataModel().pause();
        }
    }

    @Override
    protected void onPlayCommand()
    {
        getDataModel().play();
    }

    @Override
    protected void onSetDatasourceCommand(TrackMetadata metadata, MediaResource resource, int position, int state, boolean isUpnpOperation)
    {
        this.isUpnpOperation = isUpnpOperation;
        // A new datasource is handled exactly like a resume, including the same-item check.
        onResumeCommand(metadata, resource, position, state, isUpnpOperation);
    }
}
