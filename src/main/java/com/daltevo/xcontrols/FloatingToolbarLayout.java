/*
 * Acts as a toolbar inside a CoordinatorLayout that slides its content up as a NestedScrollView
 * scrolls and fades two scrim drawables: one over the status-bar strip and one behind the content.
 * MyBehaviour receives the nested-scroll callbacks and forwards scrollY to
 * onBehaviorScrollChanged. That method derives a content offset and two alphas, which flow through
 * setContentOffset and setScrimAlphas into onLayout (shifting children) and refreshDrawables
 * (scrim bounds and alpha). When scrolling stops, a short timer runs onSnap, which animates the
 * content to fully shown or fully hidden. The top system-window inset, stored in mWindowInsets, is
 * treated as the status-bar height throughout measuring, layout and scrim bounds.
 */
package com.daltevo.xcontrols;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.daltevo.netcaster.R;
import com.daltevo.netplayer.controls.AlbumColors;

public class FloatingToolbarLayout extends LinearLayoutCompat implements View.OnApplyWindowInsetsListener, CoordinatorLayout.AttachedBehavior {

    /**
     * Scroll modes. SCROLL_ALWAYS ties the slide directly to scroll distance. SCROLL_ENTER_ALWAYS
     * hides content on downward scroll and reveals it again on any upward scroll. Any other value,
     * including SCROLL_NEVER, falls to the default branches: no slide and no content scrim.
     */
    private static final int SCROLL_ENTER_ALWAYS = 2;
    private static final int SCROLL_ALWAYS = 1;
    private static final int SCROLL_NEVER = 0;
    private static final long SNAP_ANIMATION_DURATION_MS = 300;
    private static final long SNAP_TIMER_MS = 200;
    /**
     * init overwrites this initial value with the styled attribute, which defaults to
     * SCROLL_ENTER_ALWAYS.
     */
    private int mScrollBehavior = SCROLL_ALWAYS;
    CoordinatorLayout.Behavior<FloatingToolbarLayout> defaultBehavior;
    /**
     * Set by onMeasure as the lowest child bottom, including the top inset for children that do
     * not fit system windows. getFadeHeight returns it as the full slide distance.
     */
    private int mContentHeight;
    /**
     * Zero means content fully shown. Negative values move non-fitting children up, and onSnap
     * treats -fadeHeight as fully hidden.
     */
    private int mContentOffset;
    private Drawable mContentScrim;
    /**
     * Spans from the status-bar bottom to the content bottom. refreshDrawables recomputes it, and
     * it becomes the content scrim's bounds.
     */
    private Rect mContentClipRect;
    /**
     * Stays null until insets arrive. While null, the status-bar inset is treated as 0.
     */
    private Rect mWindowInsets;
    private float statusBarScrimAlpha;
    private float contentScrimAlpha;
    private Drawable mStatusBarScrim;
    private boolean hasLayout;
    private Insets ctlWindowInsets;
    /**
     * Acts as a floor for the status-bar scrim alpha: refreshDrawables uses the larger of this and
     * the scroll-derived value.
     */
    private float mForcedStatusBarScrimAlpha;
    private boolean snapScroll;
    /**
     * In SCROLL_ENTER_ALWAYS mode, the scroll position the hide offset is measured from. Content
     * is fully hidden once scrollY reaches this value.
     */
    private int enterReferencePosition;
    private int enterAlwaysOffset;
    /**
     * The previous scrollY, used to tell scroll direction. onSnap also reads it to see whether the
     * view is near the top.
     */
    private int lastPosition;
    /**
     * The running snap animation, or null. Its listener clears it on end or cancel.
     */
    private AnimatorSet snapAnimation;
    /*
        With snap scrolling, if scrolling stops after a slight scroll, then the toolbar is off-
        center, and may stay partially exposed.

        So, we put a timer in, which snaps the panel if it hasn't moved during 1/5 second.
     */
    Handler handler = new Handler();
    Runnable snapTimer = new Runnable() {
        @Override
        public void run() {
            onSnap();
        }
    };

    public FloatingToolbarLayout(Context context) {
        super(context);
        init(null, 0);
    }

    public FloatingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FloatingToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        mContentClipRect = new Rect();
        setOnApplyWindowInsetsListener(this);
        setClipToPadding(true);

        setOrientation(VERTICAL);
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.FloatingToolbarLayout, defStyle, 0);
        // Snapping is on unless the layout attribute turns it off.
        snapScroll = a.getBoolean(R.styleable.FloatingToolbarLayout_snapScroll, true);

        if (a.hasValue(R.styleable.FloatingToolbarLayout_statusBarScrim)) {
            mStatusBarScrim = a.getDrawable(R.styleable.FloatingToolbarLayout_statusBarScrim);
            // mutate() gives this view its own drawable state, so the alpha changes below do not
            // leak into other users of the same resource. setCallback lets drawable invalidations
            // redraw this view.
            mStatusBarScrim = mStatusBarScrim.mutate();
            mStatusBarScrim.setCallback(this);
        }
        if (a.hasValue(R.styleable.FloatingToolbarLayout_contentScrim)) {
            mContentScrim = a.getDrawable(R.styleable.FloatingToolbarLayout_contentScrim);
            mContentScrim = mContentScrim.mutate();
            mContentScrim.setCallback(this);
        }
        // SCROLL_ENTER_ALWAYS is the default when the attribute is absent.
        setScrollBehavior(a.getInt(R.styleable.FloatingToolbarLayout_scrollBehavior, SCROLL_ENTER_ALWAYS));

        a.recycle();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both scrims are drawn here, and onDraw runs before the children are dispatched, so both
        // sit beneath the children. The status-bar scrim is drawn last, on top of the content
        // scrim. onDraw only runs while refreshDrawables has left willNotDraw false.
        if (mContentScrim != null)
            mContentScrim.draw(canvas);
        super.onDraw(canvas);
        if (mStatusBarScrim != null)
            mStatusBarScrim.draw(canvas);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        return super.onApplyWindowInsets(insets);
    }

    /**
     * When we measure ourseves, we do so in juxtaposition to where our content is going to be
     * layed-out.
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children that do not fit system windows get the top inset as used height, so they are
        // measured into the space below the status bar. Starting myHeight at the inset keeps the
        // view at least that tall. Example: inset 24 and a 56 px child give myHeight 80.
        int top = mWindowInsets != null ? mWindowInsets.top : 0;
        int myHeight = top;
        int myWidth = 0;

        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childTop = child.getFitsSystemWindows() ? 0 : top;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                    0, lp.width);
            int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                    childTop, lp.height);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            myHeight = Math.max(myHeight, child.getMeasuredHeight() + childTop);
            myWidth = Math.max(myWidth, child.getMeasuredWidth());
        }
        mContentHeight = myHeight;
        int myWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        switch(myWidthMode) {
            case MeasureSpec.AT_MOST:
                // Under AT_MOST the width is the larger of the spec size and the widest child, so
                // the view fills the offered width. Under UNSPECIFIED the widest child is used.
                myWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec), myWidth);
                break;
            case MeasureSpec.EXACTLY:
                myWidth = MeasureSpec.getSize(widthMeasureSpec);
                break;
        }
        int myHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        switch(myHeightMode) {
            case MeasureSpec.AT_MOST:
                myHeight = Math.max(MeasureSpec.getSize(heightMeasureSpec), myHeight);
                break;
            case MeasureSpec.EXACTLY:
                myHeight = MeasureSpec.getSize(heightMeasureSpec);
                break;
        }
        setMeasuredDimension(myWidth, myHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = mWindowInsets != null ? mWindowInsets.top : 0;
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Fitting children are pinned at the top and do not slide. Others start below the
            // inset, shifted by mContentOffset. Example: inset 24 and offset -40 put the child's
            // top at -16.
            if (child.getFitsSystemWindows())
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            else {
                int childTop = mContentOffset + top;
                child.layout(0, childTop, child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            }
        }
        // Marks that a layout has happened. refreshDrawables does nothing before this, since width
        // and height are still unset.
        hasLayout = true;
        refreshDrawables();
    }

    private void refreshDrawables() {
        if (!hasLayout)
            return;

        int w = getWidth();
        int h = getHeight();
        int top = mWindowInsets != null ? mWindowInsets.top : 0;
        float statusBarAlpha = 0;
        if (mStatusBarScrim != null) {
            mStatusBarScrim.setBounds(0, 0, w, top);
            // The status-bar scrim covers the strip from 0 to the inset. Alpha in 0..1 is scaled
            // to the drawable's 0..255 range. Without a status-bar scrim, statusBarAlpha stays 0.
            statusBarAlpha = Math.max(getStatusBarScrimAlpha(), mForcedStatusBarScrimAlpha);
            mStatusBarScrim.setAlpha((int)(statusBarAlpha * 255f));
        }
        float contentAlpha = 0;
        int bottom = mContentHeight + mContentOffset; // bottom of the content, never above the status bar
        // When the content has slid up past the inset, the rect collapses to zero height at the
        // inset. Example: height 80, offset -80, inset 24 gives bottom 0, clamped to 24.
        if (bottom < top)
            bottom = top;
        mContentClipRect.top = top;
        mContentClipRect.left = 0;
        mContentClipRect.right = getWidth();
        mContentClipRect.bottom = bottom;
        if (mContentScrim != null) {
            contentAlpha = getContentScrimAlpha();
            mContentScrim.setAlpha((int)(contentAlpha * 255f));
            mContentScrim.setBounds(mContentClipRect);
        }
        // When both alphas are zero, onDraw is skipped entirely. Any nonzero alpha turns drawing
        // back on.
        setWillNotDraw(!(contentAlpha != 0 || statusBarAlpha != 0));
        invalidate();
    }

    private float getStatusBarScrimAlpha() {
        return statusBarScrimAlpha;
    }

    private float getContentScrimAlpha() {
        return contentScrimAlpha;
    }

    public void setStatusBarScrimAlpha(float alpha) {
        if (statusBarScrimAlpha != alpha) {
            statusBarScrimAlpha = alpha;
            refreshDrawables();
        }
    }

    /**
     * The name must stay setContentScrimAlpha, because animateSnapTo drives it by the property
     * name "contentScrimAlpha".
     */
    public void setContentScrimAlpha(float alpha) {
        if (contentScrimAlpha != alpha) {
            contentScrimAlpha = alpha;
            refreshDrawables();
        }
    }

    public void setScrimAlphas(float statusBarScrimAlpha, float contentScrimAlpha) {
        // Updating both values before one refresh avoids two redraw passes per scroll event.
        if (this.contentScrimAlpha != contentScrimAlpha || this.statusBarScrimAlpha != statusBarScrimAlpha) {
            this.contentScrimAlpha = contentScrimAlpha;
            this.statusBarScrimAlpha = statusBarScrimAlpha;
            refreshDrawables();
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // This listener was registered in init. It records the insets and returns them unconsumed,
        // so children still receive them.
        mWindowInsets = new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        refreshDrawables();
        return insets;
    }

    @NonNull
    @Override
    public CoordinatorLayout.Behavior getBehavior() {
        // Created lazily on first request. CoordinatorLayout asks an AttachedBehavior for its
        // behavior when the layout params do not name one.
        if (defaultBehavior == null)
            defaultBehavior = new MyBehaviour();
        return defaultBehavior;
    }

    /**
     * Set the scrolling behavior flags.
     */
    @SuppressLint("WrongConstant")
    public void setScrollBehavior(int flags) {
        mScrollBehavior = flags;
    }

    /**
     * Returns the scrolling behavior flags.
     */
    @SuppressLint("WrongConstant")
    public int getScrollBehavior() {
        return mScrollBehavior;
    }

    public void setForcedStatusBarScrimAlpha(float alpha) {
        // Changing this floor refreshes the scrims immediately, even when no scroll is in
        // progress.
        if (alpha != mForcedStatusBarScrimAlpha) {
            mForcedStatusBarScrimAlpha = alpha;
            refreshDrawables();
        }
    }

    private void onBehaviorStartScroll(View child) {
        // A new scroll cancels any pending snap and any running snap animation, so an animation
        // does not fight the user's finger.
        cancelSnapTimer();
        cancelSnapAnimation();
    }

    private void setWindowInsets(Rect systemWindowInsets) {
        mWindowInsets = systemWindowInsets;
        // Only top padding is applied, so the view's padding box starts below the status bar. Null
        // insets clear all padding.
        if (mWindowInsets == null)
            setPadding(0, 0, 0, 0);
        else
            setPadding(0, mWindowInsets.top, 0, 0);
    }

    private void onBehaviorScrollStopped(View view) {
        startSnapTimer();
    }

    private void cancelSnapTimer() {
        handler.removeCallbacks(snapTimer);
    }

    private void startSnapTimer() {
        // Cancelling first keeps a single pending snap. Each stop restarts the full SNAP_TIMER_MS
        // delay.
        cancelSnapTimer();
        handler.postDelayed(snapTimer, SNAP_TIMER_MS);
    }

    private void onBehaviorScrollChanged(int pos, int dyConsumed, int dyUnconsumed) {
        int statusBarInset = getStatusBarInset();
        int fadeHeight = getFadeHeight();
        // Scrolling down drags the reference along with pos, so the offset is held at fadeHeight
        // (hidden). Scrolling up by more than fadeHeight below the reference resets it to pos +
        // 1.25 × fadeHeight. Example with fade 80, after scrolling down to 500: at 450 the offset
        // is 30; at 419 the reference becomes 519 and the offset clamps to 0. Scrolling down
        // again, the offset stays 0 until pos 439, then hides over the next 80 px.
        if (pos > lastPosition) {
            if (pos > enterReferencePosition)
                enterReferencePosition = pos;
        } else {
            if (pos + fadeHeight < enterReferencePosition)
                enterReferencePosition = pos + fadeHeight * 5 / 4;
        }
        // The offset is how far content is hidden in SCROLL_ENTER_ALWAYS mode, clamped to
        // 0..fadeHeight.
        int offset = pos - enterReferencePosition + fadeHeight;
        if (offset > fadeHeight) offset = fadeHeight;
        if (offset < 0) offset = 0;
        lastPosition = pos;

        float statusBarAlpha = getStatusBarScrimAlphaFromScrollPostion(statusBarInset, pos, offset);
        float contentAlpha = getContentScrimAlphaFromScrollPosition(statusBarInset, fadeHeight, pos, offset, mScrollBehavior);
        // The offset is applied before the alphas, so the refresh triggered by setScrimAlphas sees
        // the new mContentOffset.
        int contentOffset = getContentOffsetFromScrollPosition(statusBarInset, fadeHeight, pos, offset, mScrollBehavior);
        setContentOffset(contentOffset);
        setScrimAlphas(statusBarAlpha, contentAlpha);
    }

    public int getContentOffset() {
        return mContentOffset;
    }

    public void setContentOffset(int contentOffset) {
        if (contentOffset != mContentOffset) {
            mContentOffset = contentOffset;
            // requestLayout makes onLayout move the children. refreshDrawables resizes the content
            // scrim to the new bottom. animateSnapTo drives this setter by the name
            // "contentOffset".
            requestLayout();
            refreshDrawables();
        }
    }

    private int getContentOffsetFromScrollPosition(int statusBarInset, int fadeHeight, int pos, int offset, int scrollBehavior) {
        switch(scrollBehavior) {
            case SCROLL_ALWAYS: {
                // SCROLL_ALWAYS follows the scroll distance up to fadeHeight. Example with fade
                // 80: pos 30 gives -30, pos 200 gives -80. SCROLL_ENTER_ALWAYS is also capped by
                // pos, so near the top the content is never hidden further than the page has
                // scrolled.
                return -Math.min(fadeHeight, pos);
            }
            case SCROLL_ENTER_ALWAYS: {
                return -Math.min(fadeHeight, Math.min(pos, offset));
            }
        }
        return 0;
    }

    private float getContentScrimAlphaFromScrollPosition(int statusBarInset, int fadeHeight, int pos, int offset, int scrollBehavior) {
        switch(scrollBehavior) {
            case SCROLL_ALWAYS: {
                return 0;
            }
            case SCROLL_ENTER_ALWAYS: {
                // The content scrim becomes opaque when the content is shown (offset 0) over a
                // page scrolled by at least fadeHeight. It fades as the content hides or nears the
                // top. Example with fade 80: pos 40 and offset 0 give 0.5.
                return ratioToAlpha(Math.min(pos, fadeHeight - offset), fadeHeight);
            }
            default: {
                return 0;
            }
        }
    }

    private float getStatusBarScrimAlphaFromScrollPostion(int statusBarInset, int pos, int offset) {
        // The status-bar scrim is fully opaque once the page has scrolled by the inset height.
        // Example: inset 24 and pos 12 give 0.5.
        return ratioToAlpha(pos, statusBarInset);
    }

    private int getFadeHeight() {
        return mContentHeight;
    }

    private int getStatusBarInset() {
        if (mWindowInsets != null)
            return mWindowInsets.top;
        return 0;
    }

    private static class MyBehaviour extends CoordinatorLayout.Behavior<FloatingToolbarLayout> {
        private Rect systemWindowInsets;

        public MyBehaviour() {
            super();
        }

        public MyBehaviour(Context context, AttributeSet attrs) {
            super(context, attrs);
         }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, FloatingToolbarLayout child, View dependency) {
            if (dependency instanceof NestedScrollView)
                return true;
            return super.layoutDependsOn(parent, child, dependency);
        }

        @Override
        public boolean onMeasureChild(CoordinatorLayout parent, FloatingToolbarLayout child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
            // Measure against the full parent specs, ignoring space used by siblings.
            child.measure(parentWidthMeasureSpec, parentHeightMeasureSpec);
            return true;
        }

        @Override
        public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingToolbarLayout child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
            // Only vertical nested scrolls from a NestedScrollView are accepted. A false return
            // means this behavior gets no further callbacks for that scroll.
            boolean ret = (target instanceof NestedScrollView && ((axes & View.SCROLL_AXIS_VERTICAL) != 0));
            if (ret)
                child.onBehaviorStartScroll(target);
            return ret;
        }

        @Override
        public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingToolbarLayout child, @NonNull View target, int type) {
            super.onStopNestedScroll(coordinatorLayout, child, target, type);
            child.onBehaviorScrollStopped(target);
        }

        @Override
        public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingToolbarLayout child, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
            // Passes the target's absolute scrollY rather than the deltas. The cast relies on
            // onStartNestedScroll accepting only NestedScrollView targets.
            child.onBehaviorScrollChanged(((NestedScrollView)target).getScrollY(), dyConsumed, dyUnconsumed);
            super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        }

        @Override
        public void onNestedScrollAccepted(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingToolbarLayout child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes, int type) {
            super.onNestedScrollAccepted(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, FloatingToolbarLayout child, int layoutDirection) {
            // The toolbar stays pinned at the parent's origin. Sliding happens inside it through
            // mContentOffset, not by moving this view.
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            return true;
        }

        @Override
        public WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout coordinatorLayout, FloatingToolbarLayout child, WindowInsetsCompat insets) {
            systemWindowInsets = new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            // The child stores the insets and pads its top by the status-bar height.
            child.setWindowInsets(systemWindowInsets);
            return super.onApplyWindowInsets(coordinatorLayout, child, insets);
        }
    }

    public boolean isSnapScroll() {
        return snapScroll;
    }

    public void setSnapScroll(boolean snapScroll) {
        if (this.snapScroll != snapScroll) {
            this.snapScroll = snapScroll;
            // Turning snapping on immediately settles a half-shown state.
            if (this.snapScroll)
                onSnap();
        }
    }

    private void cancelSnapAnimation() {
        if (snapAnimation != null)
            snapAnimation.cancel();
    }

    private void animateSnapTo(int contentOffset, float contentAlpha) {
        // ObjectAnimator finds setContentScrimAlpha and setContentOffset by these property names.
        // Each frame therefore goes through the setters' relayout and refresh.
        ObjectAnimator contentAlphaAnim = ObjectAnimator.ofFloat(this, "contentScrimAlpha", contentAlpha).setDuration(SNAP_ANIMATION_DURATION_MS);
        ObjectAnimator contentSnapAnim = ObjectAnimator.ofInt(this, "contentOffset", contentOffset).setDuration(SNAP_ANIMATION_DURATION_MS);
        AnimatorSet set = new AnimatorSet();
        set.play(contentAlphaAnim).with(contentSnapAnim);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                snapAnimation = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                snapAnimation = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.start();

        snapAnimation = set;
    }

    private void onSnap() {
        int fadeHeight = getFadeHeight();
        int halfFadeHeight = fadeHeight/2;

        // With fade 80 (half 40) and offset -30: if lastPosition is below 40, content snaps to
        // shown with no scrim. Otherwise, in SCROLL_ENTER_ALWAYS mode with less than half hidden,
        // it snaps to shown with an opaque scrim. Every remaining partial case snaps to hidden
        // (-80).
        if (snapScroll) {
            // either the scroll offset is 0, which suggests the top is fully exposed, or the
            // scroll offset is -fadeHeight, which suggests fully hidden.
            // If it's in between, then the view scrolling stopped midway, so we need to
            // bring it to equilibrium.
            if (mContentOffset != 0 && mContentOffset != -getFadeHeight()) {
                if (lastPosition < halfFadeHeight)
                    animateSnapTo(0, 0f);
                else {
                    if (-mContentOffset < halfFadeHeight && getScrollBehavior() == SCROLL_ENTER_ALWAYS)
                        animateSnapTo(0, 1.0f);
                    else
                        animateSnapTo(-fadeHeight, 0.0f);
                }
            }
        }
    }

    public void setScrimColor(int scrimColor) {
        // Both scrims are replaced. The status-bar scrim uses the color returned by
        // AlbumColors.darkenColor for the same input color.
        mContentScrim = new ColorDrawable(scrimColor).mutate();
        mStatusBarScrim = new ColorDrawable(AlbumColors.darkenColor(scrimColor, 224)).mutate();
        refreshDrawables();
    }

    private float ratioToAlpha(int n, int max) {
        // A zero max returns 0 instead of dividing by zero. Otherwise n/max is clamped to 0..1.
        // Example: 30/80 gives 0.375, and 100/80 gives 1.
        if (max == 0)
            return 0;
        float ratio = 0;
        ratio = ratio + ((float) n / (float) max);
        if (ratio < 0f)
            ratio = 0f;
        if (ratio > 1f)
            ratio = 1f;
        return ratio;
    }
}
