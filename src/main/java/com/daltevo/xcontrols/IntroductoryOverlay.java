/*
 * Runs a full-screen walkthrough overlay that highlights a target view on each page and moves
 * through pages with previous, next and skip buttons. Pages are put together with PageBuilder and
 * collected by Builder, whose build() creates the overlay; show() then adds it to the activity's
 * decor view. Construction starts an alpha fade-in, then an optional overlay-level pre-animation,
 * then showPage, which fades out the current PageViews, inflates the next page into the frame and
 * fades it in with an expanding circle and a looping glow. A shared animationInProgress flag makes
 * button presses do nothing from showPage until the new page's fade-in ends. Going past the last
 * page fades the page and the overlay out, reports completion to the listener and removes the
 * overlay from the decor view.
 */
package com.daltevo.xcontrols;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.daltevo.netcaster.R;

import java.util.ArrayList;

public class IntroductoryOverlay extends RelativeLayout implements View.OnApplyWindowInsetsListener {

    /**
     * onOverlayPageChanged is called at the start of every showPage, including with an index equal
     * to the page count when the sequence is ending; onOverlaySequenceComplete is called once the
     * final overlay fade ends or is cancelled.
     */
    public interface OnOverlayDismissedListener {
        void onOverlayPageChanged(int page);
        void onOverlaySequenceComplete();
    }

    /**
     * Both methods receive a completion callback and the overlay waits until onAnimatonComplete is
     * called before it goes on, so an implementation that never calls it stalls the sequence at
     * that step.
     */
    public interface AnimatorCallback {
        void doPreAnimation(AnimationCompleteCallback c);
        void doPostAnimaton(AnimationCompleteCallback c);
    }

    public interface AnimationCompleteCallback {
        void onAnimatonComplete();
    }

    /**
     * Fills one OverlayPage; setLayout and one of the view setters must be called, because
     * PageViews inflates mLayout and updateAnchorPosition reads the target view's position.
     */
    public static class PageBuilder {
        private OverlayPage result = new OverlayPage();
        public PageBuilder(Context context) {
            result.mContext = context;
        }
        public OverlayPage build() {
            return result;
        }
        public void setLayout(int mLayout) {
            this.result.mLayout = mLayout;
        }
        public void setIconDrawable(DrawerArrowDrawable arrowDrawable) {
            this.result.mDrawable = arrowDrawable;
        }

        /**
         * Targets the menu item's action view, so the item must have an action view for the anchor
         * to be placed.
         */
        public PageBuilder setMenuItem(MenuItem m) {
            this.result.mView = m.getActionView();
            return this;
        }

        public PageBuilder setView(View view) {
            this.result.mView = view;
            return this;
        }

        /**
         * childRect is an offset and size inside the target view's visible rect, used to highlight
         * only part of that view.
         */
        public void setView(View view, Rect childRect) {
            this.result.mView = view;
            this.result.mChildRect = childRect;
        }

        public void setAnimator(AnimatorCallback cb) {
            this.result.mAnimatorCallback = cb;
        }

        public void setRadius(float radius) {
            this.result.mRadius = radius;
        }
    }

    public static class OverlayPage {
        /**
         * Fraction of the larger screen dimension used to size the circle in fadeInInner; the
         * default 0.75 yields a circle diameter of 1.5 times that dimension.
         */
        private float mRadius = 0.75f;
        private View mView;
        private int mLayout;
        private Context mContext;
        private Rect mChildRect;
        private DrawerArrowDrawable mDrawable;
        AnimatorCallback mAnimatorCallback;

        private OverlayPage() {
        }
    }

    /**
     * mPage is the index of the first page shown; mOverlayAnimator wraps the whole sequence,
     * running before the first page and after the last, unlike the per-page callbacks.
     */
    public static class Builder {
        private ArrayList<OverlayPage> mPages = new ArrayList<>();
        private int mPage;
        private OnOverlayDismissedListener mListener;
        private final Context mContext;
        private AnimatorCallback mOverlayAnimator;

        public Builder(Context context) {
            this.mContext = context;
        }

        public void addPage(OverlayPage page) {
            this.mPages.add(page);
        }

        public Builder setOnDismissed(OnOverlayDismissedListener listener) {
            this.mListener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay(this);
        }

        public void setPage(int mPage) {
            this.mPage = mPage;
        }

        public void setAnimator(AnimatorCallback cb) {
            this.mOverlayAnimator = cb;
        }
    }

    private ArrayList<OverlayPage> mPages;
    private OnOverlayDismissedListener mListener;
    private Context mContext;
    private boolean mIsOverlayVisible;
    private int mPage;
    /**
     * Set when a page change starts and cleared only when the new page's fade-in ends or is
     * cancelled; the button handlers ignore clicks while it is true, and on the closing path it
     * stays true.
     */
    private boolean animationInProgress;

    private final ViewGroup mPageFrame;
    private final ViewGroup mDotsFrame;
    private Button mPreviousButton;
    private Button mNextButton;

    /**
     * Holds the views and glow animator of the page now shown; one instance exists at a time and
     * is replaced in showPageInner.
     */
    private class PageViews  {
        private View mView;
        private View mAnchor;
        private ImageView mIconView;
        private View mGlowView;
        private ObjectAnimator glowAnimator;
        private float mRadius;
        private View mCircleView;
        private Rect mChildRect;
        private View mTargetView;
        private AnimatorCallback mAnimatorCallback;

        PageViews(OverlayPage page, ViewGroup container) {
            this.mAnimatorCallback = page.mAnimatorCallback;
            // With attachToRoot true, inflate returns the container itself, so mView is the page
            // frame, and the lookups and alpha animations below act on that frame.
            this.mView = LayoutInflater.from(page.mContext).inflate(page.mLayout, container, true);
            this.mAnchor = mView.findViewById(R.id.anchor);
            this.mCircleView = mView.findViewById(R.id.circle);
            this.mIconView = mView.findViewById(R.id.icon_view);
            this.mGlowView = mView.findViewById(R.id.glow);;
            this.mRadius = page.mRadius;
            this.mChildRect = page.mChildRect;
            this.mTargetView = page.mView;
            // The layout must contain icon_view when a drawable is set, or this call fails on a
            // null view.
            if (page.mDrawable != null) {
                mIconView.setImageDrawable(page.mDrawable);
            }
        }

        /**
         * Places the anchor over the target view in screen coordinates through margins, so the
         * anchor's parent must be a ConstraintLayout and the target must be set.
         */
        private void updateAnchorPosition() {
            Rect pos = new Rect();
            mTargetView.getGlobalVisibleRect(pos);
            // Example: target visible at (100,200)-(300,260) with childRect (10,5)-(40,35) gives
            // left 110, top 205, right 140, bottom 235, a 30 by 30 area.
            if (mChildRect != null) {
                pos.left += mChildRect.left;
                pos.right = pos.left + mChildRect.width();
                pos.top += mChildRect.top;
                pos.bottom = pos.top + mChildRect.height();
            }
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mAnchor.getLayoutParams();
            lp.leftMargin = pos.left;
            lp.topMargin = pos.top;
            lp.width = pos.width();
            lp.height = pos.height();
            mAnchor.setLayoutParams(lp);
        }

        /**
         * Shrinks the circle to zero and fades the frame out in 180 ms, then hands off to
         * fadeOutInner, which ends by running runnable.
         */
        void fadeOut(final Runnable runnable) {
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator outAnimator1 = ObjectAnimator.ofFloat(mCircleView, "ScaleX", 0);
            ObjectAnimator outAnimator2 = ObjectAnimator.ofFloat(mCircleView, "ScaleY", 0);
            ObjectAnimator outAnimator3 = ObjectAnimator.ofFloat(mView, "Alpha", 0);
            outAnimator1.setInterpolator(new DecelerateInterpolator());
            outAnimator2.setInterpolator(new DecelerateInterpolator());
            outAnimator1.setDuration(180);
            outAnimator2.setDuration(180);
            outAnimator3.setDuration(180);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Ending and cancelling both continue, so a cancelled fade still moves on to
                    // the next page or to completion.
                    fadeOutInner(runnable);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    fadeOutInner(runnable);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animatorSet.play(outAnimator1).with(outAnimator2).with(outAnimator3);
            animatorSet.start();
        }

        /**
         * The glow repeats forever, so it is cancelled here before the page is replaced.
         */
        void fadeOutInner(final Runnable runnable) {
            if (glowAnimator != null) {
                glowAnimator.cancel();
                glowAnimator = null;
            }
            ObjectAnimator outAnimator = ObjectAnimator.ofFloat(mView, "Alpha", 0);
            outAnimator.setDuration(250);
            outAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // A page's post-animation runs only after its fade finishes, and the runnable
                    // waits for its completion callback.
                    if (mAnimatorCallback != null) {
                        mAnimatorCallback.doPostAnimaton(new AnimationCompleteCallback() {
                            @Override
                            public void onAnimatonComplete() {
                                runnable.run();
                            }
                        });
                    } else {
                        runnable.run();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            outAnimator.start();
        }

        /**
         * A page's pre-animation runs before fadeInInner, so any setup it does happens before the
         * anchor is placed and the circle grows.
         */
        void fadeIn() {
            if (mAnimatorCallback != null) {
                mAnimatorCallback.doPreAnimation(new AnimationCompleteCallback() {
                    @Override
                    public void onAnimatonComplete() {
                        fadeInInner();
                    }
                });
            } else {
                fadeInInner();
            }
        }


        private void fadeInInner() {
            updateAnchorPosition();
            // scale the circle from the larger screen dimension, in dp
            DisplayMetrics metrics = mView.getContext().getResources().getDisplayMetrics();
            float density = metrics.density;
            float requiredDiameter = Math.max(metrics.widthPixels / density, metrics.heightPixels / density);
            // Example: a 1080 by 1920 pixel screen at density 3 is 360 by 640 dp, so
            // requiredDiameter is 640, scale is 6.4, and with radius 0.75 the final scale is 9.6.
            float scale = requiredDiameter / 100;
            scale = scale * mRadius * 2;
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator circleAnimatorX = ObjectAnimator.ofFloat(mCircleView, "ScaleX", 0, scale);
            ObjectAnimator circleAnimatorY = ObjectAnimator.ofFloat(mCircleView, "ScaleY", 0, scale);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(mView, "Alpha", 0, 1);
            circleAnimatorX.setInterpolator(new DecelerateInterpolator());
            circleAnimatorY.setInterpolator(new DecelerateInterpolator());
            circleAnimatorX.setDuration(300);
            circleAnimatorY.setDuration(300);
            alphaAnimator.setDuration(150);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only this set's end or cancel clears the flag; the glow animator started
                    // below has no effect on it.
                    animationInProgress = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animationInProgress = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.play(circleAnimatorX).with(circleAnimatorY).with(alphaAnimator);
            animatorSet.start();

            // Loops for as long as the page is shown, and is cancelled by fadeOutInner or
            // onDetachedFromWindow.
            glowAnimator = ObjectAnimator.ofFloat(mGlowView, "Alpha", 0, 1, 0.8f, 0.75f, 0.5f, 0.25f, 0f);
            glowAnimator.setDuration(2000);
            glowAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            glowAnimator.setDuration(2000);
            glowAnimator.start();

        }
    }

    private PageViews mPageViews;
    private final AnimatorCallback mOverlayAnimator;

    private IntroductoryOverlay(Builder builder) {
        this(builder, null, 0);
    }

    /**
     * The overlay keeps the Builder's page list itself, so pages added to the Builder after
     * build() appear in the overlay.
     */
    public IntroductoryOverlay(Builder builder, AttributeSet attributeSet, int defStyle) {
        super(builder.mContext, attributeSet, defStyle);
        this.mContext = builder.mContext;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        this.mOverlayAnimator = builder.mOverlayAnimator;

        setFitsSystemWindows(false);
        inflater.inflate(R.layout.intro_overlay_frame, this, true);
        mPreviousButton = findViewById(R.id.previous_button);
        mNextButton = findViewById(R.id.next_button);
        Button skipButton = findViewById(R.id.skip_button);
        mPageFrame = findViewById(R.id.overlay_frame);
        mDotsFrame = findViewById(R.id.progress_dots);
        this.mListener = builder.mListener;
        this.mPage = builder.mPage;
        this.mPages = builder.mPages;

        setFitsSystemWindows(false);

        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onSkip();
            }
        });
        mPreviousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onPreviousPage();
            }
        });
        mNextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextPage();
            }
        });
        // The fade-in and first page start here at construction, even before show() attaches the
        // overlay.
        startInAnimation();
    }

    private void startInAnimation() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "Alpha", 0, 1);
        animator.setDuration(250);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The overlay-level pre-animation runs once, after the overlay has faded in and
                // before the first page is shown.
                if (mOverlayAnimator != null) {
                    mOverlayAnimator.doPreAnimation(new AnimationCompleteCallback() {
                        @Override
                        public void onAnimatonComplete() {
                            showPage(mPage);
                        }
                    });
                } else {
                    showPage(mPage);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Flow is to fade out the current page, then replace it with the new one and fade that in.
     * A page index past the last page ends the sequence.
     */
    private void showPage(final int page) {
        // mPage is updated before the bounds check, so an index past the end is stored and
        // reported to the listener as well.
        mPage = page;
        if (mListener != null) {
            mListener.onOverlayPageChanged(page);
        }
        // Any index at or past the page count ends the sequence instead of showing a page; the
        // flag is set so no further clicks are taken while the overlay closes.
        if (mPage >= mPages.size()) {
            animationInProgress = true;
            startFadeOutAnimation();
            return;
        }
        // Previous is hidden on the first page and Next reads as done on the last; buttons and
        // dots change at once, before the old page has faded out.
        mPreviousButton.setVisibility(mPage == 0 ? View.INVISIBLE : View.VISIBLE);
        if (mPage == mPages.size() - 1) {
            mNextButton.setText(mContext.getString(R.string.done_button));
        } else {
            mNextButton.setText(mContext.getString(R.string.next));
        }
         refreshDots();
        animationInProgress = true;
        // The first call has no page yet, so the new page is shown at once with no fade-out.
        if (mPageViews != null) {
            mPageViews.fadeOut(new Runnable() {
                @Override
                public void run() {
                    showPageInner(page);
                }
            });
        } else {
            showPageInner(page);
        }
    }

    private void showPageInner(int page) {
        // Clears the old page's views before inflating, so the frame holds one page at a time.
        mPageFrame.removeAllViews();
        OverlayPage pg = mPages.get(page);
        mPageViews = this.bindPage(pg);
        this.mPage = page;
        mPageViews.fadeIn();
    }

    /**
     * Inflates one dot per page each time, marking the dot at mPage as selected.
     */
    private void refreshDots() {
        mDotsFrame.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mDotsFrame.getContext());
        for (int i = 0; i < mPages.size(); i++) {
            ImageView iv = (ImageView) inflater.inflate(R.layout.intro_overlay_dot_selected, mDotsFrame, false);
            mDotsFrame.addView(iv);
            iv.setImageResource(mPage == i ? R.drawable.ic_progress_black_24dp : R.drawable.ic_progress_unchecked_black_24dp);
        }
    }

    /**
     * With no page shown, the closing steps start at once.
     */
    private void startFadeOutAnimation() {
        if (mPageViews != null) {
            mPageViews.fadeOut(new Runnable() {
                @Override
                public void run() {
                    onCompleteInner();
                }
            });
        } else {
            onCompleteInner();
        }

    }

    /**
     * The overlay-level post-animation runs after the last page has faded out and before the
     * overlay itself fades.
     */
    private void onCompleteInner() {
        if (mOverlayAnimator != null) {
            mOverlayAnimator.doPostAnimaton(new AnimationCompleteCallback() {
                @Override
                public void onAnimatonComplete() {
                    onCompleteInner2();
                }
            });
        } else {
            onCompleteInner2();
        }
    }

    private void onCompleteInner2() {
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "Alpha", 0f);
            animator.setDuration(250);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The listener is notified before remove(), which clears mListener.
                    if (mListener != null) {
                        mListener.onOverlaySequenceComplete();
                    }
                    remove();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (mListener != null) {
                        mListener.onOverlaySequenceComplete();
                    }
                    remove();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
    }

    /**
     * Skipping jumps to the index past the last page, which showPage treats as the end of the
     * sequence.
     */
    private void onSkip() {
        if (!animationInProgress) {
            showPage(mPages.size());
        }
    }

    private void onPreviousPage() {
        if (!animationInProgress) {
            int page = mPage;
            // On the first page, previous also ends the sequence, like skip.
            if (page == 0) {
                showPage(mPages.size());
            } else {
                page--;
                showPage(page);
            }
        }
    }
    /**
     * From the last page this reaches the page count, which ends the sequence.
     */
    private void onNextPage() {
        if (!animationInProgress) {
            int page = mPage;
            page++;
            showPage(page);
        }
    }

    private PageViews bindPage(OverlayPage pg) {
        return new PageViews(pg, mPageFrame);
    }

    /**
     * mContext must be an Activity for this cast; the flag makes later calls do nothing while it
     * stays true.
     */
    public void show() {
        if (!mIsOverlayVisible) {
            mIsOverlayVisible = true;
            ((ViewGroup) ((android.app.Activity) mContext).getWindow().getDecorView()).addView(this);
        }
    }

    /**
     * Consuming every touch keeps taps from reaching views under the overlay.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Clearing mContext makes a second call skip the decor view, and clearing mListener stops
     * further callbacks.
     */
    public void remove() {
        if (mContext != null) {
            ((ViewGroup) ((android.app.Activity) mContext).getWindow().getDecorView()).removeView(this);
        }
        mContext = null;
        mListener = null;
    }

    /**
     * Dropping the context means a later remove() no longer touches the decor view.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (mContext != null) {
            mContext = null;
        }
        // Cancelled here because the glow repeats forever and would otherwise keep running after
        // detach.
        if (mPageViews != null && mPageViews.glowAnimator != null) {
            mPageViews.glowAnimator.cancel();
            mPageViews.glowAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Returns the insets unchanged, without consuming them.
     */
    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        return insets;
    }
}
