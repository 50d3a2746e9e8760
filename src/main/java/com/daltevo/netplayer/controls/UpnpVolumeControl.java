/*
 * Shows a vertical volume bar with a mute button over the activity's window and keeps it in step
 * with the remote volume that DataModelFragment reports for a UPnP output device. show() inflates
 * the overlay once into the decor view, refreshes it and slides it in from the right. Every
 * refresh or user action restarts a timer whose runnable slides the overlay out and then calls
 * destroy(), which removes the view and nulls it, so the next show() builds it again. Seek bar
 * moves and mute taps go to the data model, whose observer callback then updates the fields and
 * the UI.
 */
package com.daltevo.netplayer.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.daltevo.media.DataModelFragment;
import com.daltevo.netcaster.R;
import com.daltevo.xcontrols.VerticalSeekBar;

public class UpnpVolumeControl {
    /**
     * Used as the duration of both the slide-in and the slide-out animation.
     */
    private static final long SLIDE_IN_DURATION = 250;
    private static final long SHOW_TIMEOUT = 2500;
    private static final long TOUCH_TIMEOUT = 4000;

    private final Activity activity;
    private final Context context;

    /**
     * Bound to the looper of the thread that constructs this control, so hideRunnable runs on that
     * thread.
     */
    private Handler handler = new Handler();

    private View view;
    private VerticalSeekBar seekBar;
    private ImageView muteButton;

    private int animationWidth;
    private ValueAnimator animator;

    private int volume;
    private int maxVolume;
    boolean muted;

    private boolean trackingTouch;
    private boolean hasBeenTouched;

    private DataModelFragment dataModel;

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // While the user is still dragging the bar, hiding is postponed by re-arming the timer
            // instead of sliding out.
            if (trackingTouch) startHideTimeout();
            else startHideAnimation();
        }
    };

    public UpnpVolumeControl(Activity activity) {
        this.activity = activity;
        this.context = activity;

        dataModel = DataModelFragment.getInstance(context);
        dataModel.addPlayerObserver(new DataModelFragment.PlayerObserver() {
            @Override
            public void onVolumeChanged(int localValue, boolean remoteMuted, int remoteValue, int remoteMax) {
                // Remote values are applied only while the output is a UPnP device; the local
                // value is ignored here.
                if (dataModel.isUpnpOutputDevice()) onUpnpVolumeChanged(remoteValue, remoteMax, remoteMuted);
            }
        });
    }

    public void onUpnpVolumeChanged(int remoteValue, int remoteMax, boolean remoteMuted) {
        volume = remoteValue;
        maxVolume = remoteMax;
        muted = remoteMuted;
        // Before show() or after destroy() only the fields are stored, and the next show() applies
        // them through refreshUI().
        if (view != null) {
            refreshUI();
            startHideTimeout();
        }
    }

    public void show() {
        // The overlay is built once per show/destroy cycle; a repeated show() while it is visible
        // only refreshes it and slides it back in.
        if (view == null) {
            hasBeenTouched = false;

            ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
            view = LayoutInflater.from(context).inflate(R.layout.volume_seekbar, decorView, false);

            seekBar = (VerticalSeekBar)view.findViewById(R.id.seek_bar);
            muteButton = (ImageView)view.findViewById(R.id.mute_button);

            // 78 dp in pixels, for example 156 px at density 2.0; the view starts shifted this far
            // right and slides to 0.
            animationWidth = (int)(78 * context.getResources().getDisplayMetrics().density);
            view.setTranslationX(animationWidth);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The VerticalSeekBar flag, not fromUser, decides whether to send a volume
                    // command, so setProgress() in refreshUI() does not echo the remote value
                    // back.
                    if (((VerticalSeekBar) seekBar).isProgressUpdateFromUser()) {
                        onSetVolume(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    trackingTouch = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    trackingTouch = false;
                }
            });

            muteButton.setOnClickListener(view -> onMuteButtonClick());
            decorView.addView(view);
        }

        refreshUI();
        startShowAnimation();
    }

    private void refreshUI() {
        if (view == null) return;

        if (seekBar.getMax() != maxVolume) seekBar.setMax(maxVolume);
        // While the user is dragging, progress is left alone so incoming remote updates do not
        // pull the thumb away. When muted, the bar shows 0 but the stored volume is kept.
        if (!trackingTouch) seekBar.setProgress(muted? 0: volume);
        muteButton.setImageResource(muted ? R.drawable.ic_music_off_24px : R.drawable.ic_music_note_black_24dp);

        startHideTimeout();
    }

    private void startHideAnimation() {
        if (animator != null) animator.cancel();
        // The slide starts from the current offset, so an interrupted slide-in reverses smoothly.
        animator = ValueAnimator.ofFloat(view.getTranslationX(), animationWidth);
        animator.setDuration(SLIDE_IN_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setTranslationX((float) animation.getAnimatedValue());
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            // The flag is needed because onAnimationEnd also runs after a cancel, for example when
            // show() cancels this slide-out. Without it, destroy() would remove a view that is
            // being shown again.
            private boolean cancelled;

            @Override public void onAnimationCancel(Animator animation) { cancelled = true; }
            @Override public void onAnimationEnd(Animator animation) { if (!cancelled) destroy(); }
        });
        animator.start();
    }

    private void startShowAnimation() {
        if (view.getTranslationX() == 0) return;
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(view.getTranslationX(), 0);
        animator.setDuration(SLIDE_IN_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setTranslationX((float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void startTouchedHideTimeout() {
        hasBeenTouched = true;
        startHideTimeout();
    }

    /**
     * Removing the callback first keeps at most one hide pending, so each call extends the delay
     * instead of stacking hides.
     */
    private void startHideTimeout() {
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, hasBeenTouched? TOUCH_TIMEOUT : SHOW_TIMEOUT);
    }

    private void onSetVolume(int vol) {
        // hasBeenTouched stays true until show() rebuilds the view, so every later timeout in this
        // cycle waits 4 s instead of 2.5 s.
        startTouchedHideTimeout();
        dataModel.setVolume(vol);
    }

    private void onMuteButtonClick() {
        startTouchedHideTimeout();
        dataModel.toggleMute();
    }

    public void destroy() {
        if (animator != null) animator.cancel();
        handler.removeCallbacks(hideRunnable);
        ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
        if (decorView != null) decorView.removeView(view);
        view = null;
    }
}
