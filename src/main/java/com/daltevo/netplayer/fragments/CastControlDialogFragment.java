/*
 * Shows a frameless dialog for controlling a remote cast session: device name, track title and
 * subtitle, artwork, play/pause, a volume bar and a stop-casting button. onStart attaches a single
 * lazily created observer to the DataModelFragment, and onStop, cancel and dismiss detach it. The
 * observer's callbacks store the latest metadata, player state and volume in fields, then refresh
 * the views. update() recomputes which control groups are visible and defers the height work to
 * updateLayoutHeightInternal on the next global layout pass, which sizes the art, playback and
 * volume sections to fit the visible window. Artwork is loaded with Glide into one reused target
 * that starts an animated relayout when the bitmap arrives.
 */
package com.daltevo.netplayer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.daltevo.common.Utility;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.MediaItem;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.controls.PlayPauseButton;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.PlayerState;
import com.daltevo.twoplayerservice.mediaplayers.IMediaPlayer;

public class CastControlDialogFragment extends DialogFragment
{

    /**
     * Set only between onStart and onStop; observer callbacks and update() do nothing with views
     * while it is false, so state that arrives earlier is only stored.
     */
    private boolean started;
    private DataModelFragment dataModel;

    /**
     * Called through the observer; keeps the state in mLastPlayerState for the layout code even
     * when nothing is drawn, except when not started, where it returns before storing.
     */
    private void updatePlayerState(PlayerState state)
    {
        if(state == null)
            return;

        if(!started)
            return;

        mLastPlayerState = state;
        // While the player is between states, a spinner takes the place of the play/pause button.
        if (state.isTransitioning()) {
            waitCursor.setVisibility(View.VISIBLE);
            playPauseButton.setVisibility(View.GONE);
        }
        else {
            if(playPauseButton != null) {
                waitCursor.setVisibility(View.GONE);
                playPauseButton.setVisibility(View.VISIBLE);
                // The button shows the action a tap would take, so a playing player shows the
                // pause state; any state other than playing or paused leaves it visible but
                // disabled.
                if (state.getMediaPlayerState() == IMediaPlayer.PLAYING_STATE) {
                    playPauseButton.setEnabled(true);
                    playPauseButton.setButtonState(PlayPauseButton.PLAY_BUTTON_PAUSE_STATE);
                }
                else if (state.getMediaPlayerState() == IMediaPlayer.PAUSED_STATE) {
                    playPauseButton.setEnabled(true);
                    playPauseButton.setButtonState(PlayPauseButton.PLAY_BUTTON_PLAY_STATE);
                }
                else
                    playPauseButton.setEnabled(false);
            }
        }

    }

    /**
     * Milliseconds after onStart during which update(true) still resizes without animation, e.g.
     * started at t=1000 and art ready at t=1300 gives a 300 ms difference, below 500, so heights
     * jump instead of animating.
     */
    private long NO_ANIMATION_WINDOW = 500;
    private long startTime;

    /**
     * Last volume and maximum reported by onVolumeChanged; a maximum of 0 means the device has no
     * adjustable volume.
     */
    private int mVolume;
    private int mMaxVolume;
    /**
     * True while the user drags the volume bar, so incoming volume reports do not move the thumb
     * under the finger.
     */
    private boolean trackingVolumeSeekBar;
    private boolean volumeDisabled;
    /**
     * URL of the artwork last requested, compared with each new metadata URL so the same image is
     * not loaded twice.
     */
    private String mCurrentUrl;
    private PlayerState mLastPlayerState;
    private PlayerMetadata mLastMetadata;
    /**
     * Set when the output device switches to the local device while the dialog is stopped; onStart
     * then dismisses.
     */
    private boolean deviceChanged;
    /**
     * Dialog width minus the decor view's horizontal padding, set in updateLayout and used to
     * scale artwork height.
     */
    private int mDialogContentWidth;
    private GlideRequest glideRequest = new GlideRequest();

    private ProgressBar waitCursor;
    private PlayPauseButton playPauseButton;
    private Button stopCastingButton;
    private TextView trackSubtitleView;
    private TextView trackTitleView;
    private TextView deviceNameView;
    private ImageButton closeDlgButton;
    private SeekBar volumeSeekBar;
    private DataModelFragment.IPlayerObserver playerObserver;

    private static LimitBitmapSizeDownsampler limitBitmapSizeDownsampler = new LimitBitmapSizeDownsampler();
    /**
     * Shared by every artwork load: no disk or memory caching, 16-bit RGB_565 pixels instead of
     * 32-bit, and power-of-two downsampling from the class below.
     */
    private static RequestOptions glideRequestOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .format(DecodeFormat.PREFER_RGB_565)
            .downsample(limitBitmapSizeDownsampler);

    private ImageView volumeIcon;
    // animation
    private Interpolator mLinearOutSlowInInterpolator, mFastOutSlowInInterpolator;
    private AccelerateDecelerateInterpolator mAccelerateDecelerateInterpolator;

    private LinearLayout mVolumeControlLayout;
    private View mDividerView;
    private LinearLayout mPlaybackControlLayout;
    private View mDialogAreaLayout;
    private LinearLayout mVolumeGroupList;
    private long mGroupListAnimationDurationMs = 400;
    private View mMediaMainControlLayout;
    private ViewGroup mDefaultControlLayout;
    private AccelerateDecelerateInterpolator mInterpolator;
    private ImageView mArtView;


    /**
     * Picks the smallest power-of-two reduction that makes the source fit within the requested
     * size on both axes, returned as a scale factor.
     */
    private static class LimitBitmapSizeDownsampler extends DownsampleStrategy
    {
        @Override
        public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight)
        {
            // Example with source 2000x1500 and request 640x640: ceil(3.125)=4 and ceil(2.34)=3,
            // so sampleSize is 4.
            int widthFactor = (int) Math.ceil((float) sourceWidth / (float) requestedWidth);
            int heightFactor = (int) Math.ceil((float) sourceHeight / (float) requestedHeight);
            int sampleSize = Math.max(widthFactor, heightFactor);

            // highestOneBit rounds down to a power of two and the shift below rounds back up when
            // that was too small, e.g. 3 gives 2, then 4, for a scale of 0.25; a source no larger
            // than the request gives factors of 1 and a scale of 1.
            int powerOf2SampleSize = Math.max(1, Integer.highestOneBit(sampleSize));
            if (powerOf2SampleSize < sampleSize)
            {
                powerOf2SampleSize <<= 1;
            }

            return 1f / (float)powerOf2SampleSize;
        }

        @Override
        public SampleSizeRounding getSampleSizeRounding(int sourceWidth, int sourceHeight, int requestedWidth,
                                                        int requestedHeight)
        {
            // MEMORY rounding tells Glide to favour the smaller output when the exact scale cannot
            // be met.
            return SampleSizeRounding.MEMORY;
        }
    }

    public CastControlDialogFragment()
    {
        setStyle(STYLE_NO_TITLE, 0);
    }

    public void show(FragmentManager fragmentManager, String tag)
    {
        super.show(fragmentManager, tag);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            mLinearOutSlowInInterpolator = AnimationUtils.loadInterpolator(getContext(),
                    R.interpolator.mr_linear_out_slow_in);
            mFastOutSlowInInterpolator = AnimationUtils.loadInterpolator(getContext(),
                    R.interpolator.mr_fast_out_slow_in);
        }
        mAccelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        // The dialog is an AlertDialog built around the inflated layout; all view lookups below
        // assume these ids exist in dlg_cast_session.
        AlertDialog.Builder builder = new AlertDialog.Builder (getContext(), R.style.AppTheme_WrappedDialog);
        View controlView = LayoutInflater.from(getContext()).inflate(R.layout.dlg_cast_session, null, false);
        mDialogAreaLayout = controlView.findViewById(R.id.dialog_area);
        mDefaultControlLayout = controlView.findViewById(R.id.default_control);
        deviceNameView = controlView.findViewById(R.id.device_name_view);
        closeDlgButton = controlView.findViewById(R.id.close_dlg_btn);
        mMediaMainControlLayout = controlView.findViewById(R.id.media_main_controls);
        mPlaybackControlLayout = controlView.findViewById(R.id.playback_controls);
        mVolumeControlLayout = controlView.findViewById(R.id.volume_controls);

        volumeIcon = controlView.findViewById(R.id.volume_icon);
        volumeSeekBar = controlView.findViewById(R.id.volume_seek_bar);
        playPauseButton = controlView.findViewById(R.id.play_pause_button);
        trackTitleView = controlView.findViewById(R.id.track_title_view);
        trackSubtitleView = controlView.findViewById(R.id.track_subtitle_view);
        mArtView = controlView.findViewById(R.id.album_image_view);
        stopCastingButton = controlView.findViewById(R.id.stop_casting_button);
        waitCursor = controlView.findViewById(R.id.wait_cursor);
        mVolumeGroupList = controlView.findViewById(R.id.volume_group_list);
        mDividerView = controlView.findViewById(R.id.control_divider);

        // set initial state:
        waitCursor.setVisibility(View.GONE);
        // Text, art and play/pause stay empty or hidden until the first metadata and state
        // callbacks arrive.
        trackTitleView.setText("");
        trackSubtitleView.setText("");
        playPauseButton.setVisibility(View.GONE);
        mArtView.setVisibility(View.GONE);

        closeDlgButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        stopCastingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ends the remote session before closing; dismiss then detaches the observer
                // through onDismiss.
                dataModel.stopSession();
                dismiss();
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dataModel != null) {
                    dataModel.togglePause();
                }
            }
        });

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags send volume; progress set in code by onVolumeChanged is ignored,
                // so reports don't echo back to the device, and a volume-less device
                // (volumeDisabled) ignores drags too.
                if (fromUser)
                {
                    if (dataModel != null && !volumeDisabled) {
                        dataModel.setVolume(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                trackingVolumeSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                trackingVolumeSeekBar = false;
            }
        });

        AlertDialog dlg =  builder.setView(controlView).create();
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Hardware volume keys step the remote volume by one instead of the phone's
                // volume; both key down and key up are consumed, but only key down changes the
                // level, clamped to 0..mMaxVolume, e.g. mVolume 0 ignores volume down.
                if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                {
                    if(event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        if(mVolume > 0)
                            dataModel.setVolume(mVolume-1);
                    }
                    return true;
                }
                else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                {
                    if(event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        if(mVolume < mMaxVolume)
                            dataModel.setVolume(mVolume+1);
                    }
                    return true;
                }
                // Other keys, such as back, fall through to the dialog's default handling.
                return false;
            }
        });
        return dlg;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks the start of the no-animation window checked in update().
        startTime = SystemClock.uptimeMillis();
        // Must be true before updatePlayerState, which returns early otherwise, so a state stored
        // before this start is applied now.
        started = true;
        updatePlayerState(mLastPlayerState);
        // Attaching registers the observer, which can fire callbacks, including dismissal, before
        // the next lines run.
        setDataModel(DataModelFragment.getInstance(getContext()));
        // Attaching replays the current output device; if it is local, the dialog has just been
        // dismissed and released, so there is nothing left to lay out.
        if(dataModel == null)
            return;
        updateLayout();
        // Handles a switch to the local device reported while the dialog was not started.
        if(deviceChanged)
            dismiss();
    }

    /**
     * Sizes the window from the dimension resources, records the usable content width, then
     * refreshes contents without animation; e.g. a 1000 px window with 24 px decor padding each
     * side leaves 952 px for art.
     */
    void updateLayout() {
        int width = getDialogWidth(getContext());
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        View decorView = getWindow().getDecorView();
        mDialogContentWidth = width - decorView.getPaddingLeft() - decorView.getPaddingRight();
        getContext().getResources();
        update(false);
    }


    /**
     * Refreshes device name and section visibility, then resizes; requested animation is dropped
     * inside the startup window.
     */
    private void update(boolean animate) {
        if(!started)
            return;
        // update device name
        ClientDeviceInfo di = dataModel.getOutputDevice();
        if(di != null) {
            deviceNameView.setText(di.getFriendlyName());
        }

        updateVolumeControlLayout();
        updatePlaybackControlLayout();

        long timeDiff = SystemClock.uptimeMillis() - startTime;
        boolean anim = (timeDiff < NO_ANIMATION_WINDOW) ? false : animate;
        updateLayoutHeight(anim);
    }

    /**
     * requestLayout takes effect only on a later pass, so the height calculation runs from a
     * one-shot global layout listener that removes itself before working; without the removal it
     * would run on every layout.
     */
    void updateLayoutHeight(final boolean animate) {
        mDefaultControlLayout.requestLayout();

        // defer this until we get the next frame.
        // if we don't defer, the above call to requestLayout, won't update the dialog width and height
        // until after this segment of code is executed.
        mDefaultControlLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                mDefaultControlLayout.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                                updateLayoutHeightInternal(animate);
                            }
                        });
    }

    /**
     * Reads the declared layout height, which may be MATCH_PARENT or WRAP_CONTENT rather than a
     * pixel count.
     */
    private static int getLayoutHeight(View view) {
        return view.getLayoutParams().height;
    }

    static void setLayoutHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * The divider appears only when both volume and playback sections show; the main control block
     * is hidden only when neither does.
     */
    private void updateMediaControlVisibility(boolean canShowPlaybackControlLayout)
    {
        mDividerView.setVisibility((mVolumeControlLayout.getVisibility() == View.VISIBLE
                && canShowPlaybackControlLayout) ? View.VISIBLE : View.GONE);
        mMediaMainControlLayout.setVisibility((mVolumeControlLayout.getVisibility() == View.GONE
                && !canShowPlaybackControlLayout) ? View.GONE : View.VISIBLE);
    }

    private Window getWindow() {
        return getDialog().getWindow();
    }

    /**
     * True once any metadata or player state has been received; used for height decisions, while
     * canShowPlaybackControls decides the main block's visibility from the player state.
     */
    private boolean canShowPlaybackControlLayout()
    {
        return (mLastMetadata != null || mLastPlayerState != null);
    }

    /**
     * Measures the dialog's content at full height, then gives art, playback and volume sections
     * pixel heights that fit in the visible window, dropping art first and then playback controls
     * when space is short.
     */
    void updateLayoutHeightInternal(boolean animate)
    {
        int oldControlHeight = getLayoutHeight(mMediaMainControlLayout);

        int controlHeight = 0;
        int groupListHeight = 0;
        // Temporarily stretches the main controls so the measurement below reports their natural
        // heights; the old height is restored right after so the measuring does not change what is
        // on screen.
        setLayoutHeight(mMediaMainControlLayout, ViewGroup.LayoutParams.MATCH_PARENT);
        updateMediaControlVisibility(canShowPlaybackControlLayout());

        View decorView = getWindow().getDecorView();
        // Width is exact, matching the window, and height unspecified, so measured heights are the
        // content's full unclipped sizes.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                getWindow().getAttributes().width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.UNSPECIFIED;
        decorView.measure(widthSpec, heightSpec);
        setLayoutHeight(mMediaMainControlLayout, oldControlHeight);

        int artViewHeight = 0;
        if (mArtView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable art = (BitmapDrawable) mArtView.getDrawable();
            Bitmap bitmap = art == null ? null : art.getBitmap();

            if (bitmap != null) {
                artViewHeight = getDesiredArtHeight(bitmap.getWidth(), bitmap.getHeight());
                // Wide or square art is stretched to fill the computed box; tall art is fitted
                // inside it.
                mArtView.setScaleType((bitmap.getWidth() >= bitmap.getHeight())
                        ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
            }
        }
        int mediaControllerHeight = getMainControllerHeight(canShowPlaybackControlLayout());
        int requiredHeight = mediaControllerHeight + Math.max(artViewHeight, 0);
        Rect window = new Rect();
        decorView.getWindowVisibleDisplayFrame(window);
        // Room left for the control area is the visible frame height minus everything else in the
        // dialog area, e.g. frame 1800, dialog area 900 and control area 700 leave 1600.
        int maximumHeight = window.height() -
                (mDialogAreaLayout.getMeasuredHeight() - mDefaultControlLayout.getMeasuredHeight());

        // Art shows only if it plus the controls fit; otherwise its height is dropped from the
        // totals.
        if (artViewHeight > 0 && requiredHeight <= maximumHeight) {
            mArtView.setVisibility(View.VISIBLE);
            setLayoutHeight(mArtView, artViewHeight);
        } else {
            // Art will be invisible.
            if (getLayoutHeight(mVolumeGroupList) + mMediaMainControlLayout.getMeasuredHeight()
                    >= mDefaultControlLayout.getMeasuredHeight()) {
                // There is no extra room for art. Hide it.
                mArtView.setVisibility(View.GONE);
            }
            // Recompute without art so the playback decision below uses only the controls' height.
            artViewHeight = 0;
            requiredHeight = mediaControllerHeight + Math.max(artViewHeight, 0);
        }
        // Playback controls are hidden when no state or metadata has arrived or when even without
        // art they exceed the available height.
        if (!canShowPlaybackControlLayout() || requiredHeight > maximumHeight) {
            mPlaybackControlLayout.setVisibility(View.GONE);
        }
        else {
            mPlaybackControlLayout.setVisibility(View.VISIBLE);
        }
        updateMediaControlVisibility(mPlaybackControlLayout.getVisibility() == View.VISIBLE);

        // Limit the height of the group list so the controls fit into the visible window.
        mediaControllerHeight = getMainControllerHeight(mPlaybackControlLayout.getVisibility() == View.VISIBLE);
        controlHeight = mediaControllerHeight + Math.max(artViewHeight, 0);
        if (controlHeight > maximumHeight)
        {
            // groupListHeight starts at zero here, so the clamp leaves the list at zero and only
            // controlHeight is cut to maximumHeight.
            groupListHeight = Math.max(0, groupListHeight - (controlHeight - maximumHeight));
            controlHeight = maximumHeight;
        }

        // Cancels running height animations so a new target is not fought by an old one still
        // writing layout params.
        mMediaMainControlLayout.clearAnimation();
        mVolumeGroupList.clearAnimation();
        mDefaultControlLayout.clearAnimation();
        if (animate) {
            animateLayoutHeight(mMediaMainControlLayout, mediaControllerHeight);
            animateLayoutHeight(mVolumeGroupList, groupListHeight);
            animateLayoutHeight(mDefaultControlLayout, controlHeight);
        } else {
            setLayoutHeight(mMediaMainControlLayout, mediaControllerHeight);
            setLayoutHeight(mVolumeGroupList, groupListHeight);
            setLayoutHeight(mDefaultControlLayout, controlHeight);
        }
    }

    /**
     * Sums vertical padding, the measured heights of the visible sections and the divider when
     * both show; returns 0 when neither section is visible, so no padding is counted.
     */
    private int getMainControllerHeight(boolean showPlaybackControlLayout)
    {
        int height = 0;
        if (showPlaybackControlLayout || mVolumeControlLayout.getVisibility() == View.VISIBLE)
        {
            height += mMediaMainControlLayout.getPaddingTop()
                    + mMediaMainControlLayout.getPaddingBottom();
            if (showPlaybackControlLayout)
            {
                height += mPlaybackControlLayout.getMeasuredHeight();
            }
            if (mVolumeControlLayout.getVisibility() == View.VISIBLE)
            {
                height += mVolumeControlLayout.getMeasuredHeight();
            }
            if (showPlaybackControlLayout && mVolumeControlLayout.getVisibility() == View.VISIBLE)
            {
                height += mDividerView.getMeasuredHeight();
            }
        }
        return height;
    }

    private void updatePlaybackControlLayout()
    {
        // The main control block is hidden when no state has arrived or the player is stopped.
        if(canShowPlaybackControls()) {
            mMediaMainControlLayout.setVisibility(View.VISIBLE);
        }
        else {
            mMediaMainControlLayout.setVisibility(View.GONE);
        }
    }

    private boolean canShowPlaybackControls()
    {
        if(mLastPlayerState == null)
            return false;
        return mLastPlayerState.getMediaPlayerState() != IMediaPlayer.STOPPED_STATE;
    }

    private void updateVolumeControlLayout()
    {
        // Max and progress are copied to the bar only when the section first becomes visible;
        // later changes come through onVolumeChanged.
        if(mMaxVolume != 0)
        {
            if (mVolumeControlLayout.getVisibility() == View.GONE)
            {
                mVolumeControlLayout.setVisibility(View.VISIBLE);
                volumeSeekBar.setMax(mMaxVolume);
                volumeSeekBar.setProgress(mVolume);
            }
        }
        else
        {
            mVolumeControlLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        // Clearing the flag first stops callbacks from touching views while detaching.
        started = false;
        setDataModel(null);
        super.onStop();
    }

    private void updateDeviceInfo()
    {
        ClientDeviceInfo ci = dataModel.getOutputDevice();
        if(ci != null)
        {
            deviceNameView.setText(ci.getFriendlyName());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancel and dismiss both detach the observer; setDataModel(null) does nothing further
        // when already detached.
        release();
    }

    private void release()
    {
        setDataModel(null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        release();
    }

    public int getDialogWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width at least height counts as landscape and picks the major fixed width; otherwise the
        // minor one.
        boolean isOrientationLandscape = metrics.widthPixels >= metrics.heightPixels;

        TypedValue value = new TypedValue();
        context.getResources().getValue(
                isOrientationLandscape
                        ? R.dimen.media_router_dialog_fixed_width_major
                        : R.dimen.mediarouter_dialog_fixed_width_minor,
                value, true /* resolveRefs */);

        // If the resource is neither a dimension nor a fraction, -2 is returned, which as a window
        // width means WRAP_CONTENT.
        float width = -2;
        if (value.type == TypedValue.TYPE_DIMENSION) {
            width = value.getDimension(metrics);
        } else if (value.type == TypedValue.TYPE_FRACTION) {
            // Fractions are taken of the screen width whether written as % or %p, since both bases
            // are widthPixels.
            width = value.getFraction(metrics.widthPixels, metrics.widthPixels);
        }
        return (int)width;
    }

    static final double MAX_ART_ASPECT_RATIO = 1.1;
    static final float ART_WIDE_ASPECT_RATIO = 9 / 16f; // 9/16

    /**
     * Art up to 1.1 times taller than wide keeps its aspect ratio at content width, e.g. 640x480
     * art in 600 px gives 450; taller art gets a fixed 9:16 box, e.g. 600*0.5625 rounds to 338.
     */
    int getDesiredArtHeight(int artWidth, int artHeight) {
        if (artWidth * MAX_ART_ASPECT_RATIO >= artHeight) {
            // The art is almost square, or is wide, so constrain the height to be the same as the
            // width.
            return (int) ((float) mDialogContentWidth * artHeight / artWidth + 0.5f);
        } else {
            // The art is tall, so show it as 9:16 to advertise that there is more content.
            return (int) ((float) mDialogContentWidth * ART_WIDE_ASPECT_RATIO + 0.5f);
        }
    }

    /**
     * Single reused Glide target requesting 640x640, the size the downsampler fits the artwork to.
     */
    private class GlideRequest extends SimpleTarget<Bitmap> {
        private static final int MAX_SIZE = 640;

        public GlideRequest() {
            super(MAX_SIZE, MAX_SIZE);
        }

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            mArtView.setImageBitmap(resource);
            mArtView.requestLayout();
            // Animated relayout so the dialog grows smoothly to make room for the new art.
            update(true);
        }

        /**
         * Clears the shown image and any pending or finished load on this target before it is
         * reused or left empty.
         */
        public void cancel() {
            mArtView.setImageDrawable(null);
            Glide.with(CastControlDialogFragment.this).clear(this);
        }
    }

    /**
     * Created once and cached so the same instance is removed from the data model as was added.
     */
    private DataModelFragment.IPlayerObserver getPlayerObserver()
    {
        if(playerObserver == null)
            playerObserver = new DataModelFragment.PlayerObserver() {
                @Override
                public void onMetadataChanged(PlayerMetadata pendingPlayerMetadata) {
                    // Stored before the started check so layout code can see that metadata exists
                    // even if it arrived while stopped.
                    mLastMetadata = pendingPlayerMetadata;
                    if(!started)
                        return;

                    String nodeId = pendingPlayerMetadata.getNodeID();
                    // An empty node id means nothing is playing: text and art are cleared and any
                    // load is cancelled.
                    if (Utility.isNullOrEmpty(nodeId)) {
                        trackTitleView.setText("");
                        trackSubtitleView.setText("");
                        mArtView.setImageDrawable(null);
                        mCurrentUrl = null;
                        glideRequest.cancel();
                    } else {
                        mArtView.setVisibility(View.VISIBLE);
                        String trackTitle = pendingPlayerMetadata.getTitle();
                        String trackSubTitle = pendingPlayerMetadata.getSubTitle();
                        trackSubTitle = trackSubTitle == null ? "" : trackSubTitle;

                        trackTitleView.setText(pendingPlayerMetadata.getTitle());
                        if ("".equals(trackSubTitle)) {
                            trackSubtitleView.setVisibility(View.GONE);
                        }
                        else {
                            trackSubtitleView.setVisibility(View.VISIBLE);
                            trackSubtitleView.setText(trackSubTitle);
                        }
                        String iconUrl = pendingPlayerMetadata == null || pendingPlayerMetadata.getArtworkResource() == null ? null : pendingPlayerMetadata.getArtworkResource().getUrl();
                        // Loads art only when the URL differs from the last one; the old image is
                        // cleared first, and a null URL leaves the art empty.
                        if (!Utility.compareStrings(iconUrl, mCurrentUrl)) {
                            mCurrentUrl = iconUrl;
                            glideRequest.cancel();
                            if (mCurrentUrl != null) {
                                Glide
                                    .with(CastControlDialogFragment.this)
                                    .asBitmap()
                                    .apply(glideRequestOptions)
                                    .load(mCurrentUrl)
                                    .into(glideRequest);
                            }
                            // Relayout even without a new image, since the art area may need to
                            // shrink.
                            update(true);
                        }
                    }
                }

                @Override
                public void onPlayerStateChanged(boolean paused) {

                }

                @Override
                public void updatePlayerState(PlayerState state) {
                    CastControlDialogFragment.this.updatePlayerState(state);
                }

                @Override
                public void updateProgress(long nsPosition, long nsDuration) {

                }

                @Override
                public void onVolumeChanged(int level, boolean mute, int volume, int max) {
                    mVolume = volume;
                    mMaxVolume = max;
                    // A zero maximum means fixed volume: the bar shows full and disabled, and
                    // drags and key presses are blocked or clamped.
                    if(max == 0)
                    {
                        volumeDisabled = true;
                        volumeSeekBar.setEnabled(false);
                        volumeSeekBar.setMax(100);
                        volumeSeekBar.setProgress(100);
                    }
                    else
                    {
                        volumeDisabled = false;
                        volumeSeekBar.setEnabled(true);
                        // Progress is not pushed while the user drags, avoiding the thumb jumping
                        // back to older values.
                        if (volumeSeekBar.getMax() != max)
                            volumeSeekBar.setMax(max);
                        if (!trackingVolumeSeekBar) {
                            volumeSeekBar.setProgress(volume);
                        }
                    }
                }

                @Override
                public void onOutputDeviceChanged(String s) {
                    // Switching output to the local device ends casting, so the dialog closes now
                    // or at the next onStart.
                    if("$localDevice$".equals(s))
                    {
                        if(started)
                            dismiss();
                        else
                            deviceChanged = true;
                    }
                }

                @Override
                public void autoSeekStateChanged(boolean newState) {
                }

                @Override
                public void onServiceBinderDied() {
                    // Any throwable from dismiss is discarded, so a lost service connection never
                    // propagates out of this callback.
                    try {
                        dismiss();
                    } catch (Throwable th)
                    {}
                }

                @Override
                public void onMediaItemRequested(MediaItem mediaItem) {

                }
            };

        return playerObserver;
    }

    public DataModelFragment getDataModel() {
        return dataModel;
    }

    /**
     * Moves the observer from the old model to the new one; passing null only detaches. Device
     * name is filled in before callbacks start.
     */
    public void setDataModel(DataModelFragment dataModel) {
        if(this.dataModel != null)
            this.dataModel.removePlayerObserver(getPlayerObserver());
        this.dataModel = dataModel;
        if(this.dataModel != null) {
            updateDeviceInfo();
            this.dataModel.addPlayerObserver(getPlayerObserver());
        }
    }

    /**
     * Animates a view's layout height in steps of its layout params; e.g. start 200 and end 100 at
     * interpolated time 0.5 gives 150. The start is the declared height, so a MATCH_PARENT or
     * WRAP_CONTENT value starts from a negative number.
     */
    private void animateLayoutHeight(final View view, final int targetHeight) {
        final int startValue = getLayoutHeight(view);
        final int endValue = targetHeight;

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int newHeight = startValue - (int) ((startValue - endValue) * interpolatedTime);
                setLayoutHeight(view, newHeight);
            }
        };

        loadInterpolator();
        anim.setDuration(mGroupListAnimationDurationMs);
        // A custom interpolator is applied only on Lollipop and later; earlier versions keep the
        // animation's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            anim.setInterpolator(mInterpolator);
        }
        view.startAnimation(anim);
    }

    void loadInterpolator() {
        mInterpolator = mAccelerateDecelerateInterpolator;
    }
}
