/*
 * Draws a scrollable tree of TreeViewItem rows directly on its own canvas instead of hosting child
 * views. Measuring, layout, drawing and hit-testing are all passed to the root item, which reports
 * its extent and answers point queries in this view's coordinates. Touches run through a two-state
 * machine: a down on a row arms a delayed long-press runnable, moving past the slop or lifting
 * disarms it, and a lift that did not long-press becomes a click. Selection is held here;
 * selecting expands the ancestors and asks the nearest ScrollView ancestor to reveal the row,
 * deferring until layout if one is pending.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.daltevo.netcaster.R;

public class TreeView extends ViewGroup {
    static final int DOWN_TOUCH_STATE = 1;
    static final int IDLE_TOUCH_STATE = 0;
    /**
     * Compared directly against a pixel distance, so this is 15 raw pixels, not density-scaled.
     */
    static final int TOUCH_SLOP = 15;

    /**
     * Cache keyed by resource id; each drawable is bounded to iconBounds once and the same
     * instance is shared by every row that asks for that id.
     */
    SparseArray<Drawable> iconDrawables = new SparseArray<>();
    private Rect iconBounds;
    private int indent;
    Drawable tvOpen;
    Drawable tvClosed;
    Drawable tvFolder;
    Paint selectedBrush;
    private float textDensityScale;
    float densityScale;
    int iconPadding;
    Point iconSize;
    Point expandoSize;
    TextPaint textPaint;
    TextPaint disabledTextPaint;
    TextPaint selectedTextPaint;
    /**
     * In dp; init turns it into a square pixel size, e.g. density 2 gives 64 x 64.
     */
    int iconHeight = 32;
    int textHeight = 22;
    Paint seperatorPaint;
    TreeViewItem rootItem;
    TreeViewItem selectedItem;
    int lineHeight;
    private OnSelectionChangedListener onSelectionChangedListener;
    private TreeView.OnLongClickListener onLongClickListener;
    CheckForTreeViewLongPress mOutstandingLongPress;
    boolean mTreeViewHasPerformedLongPress;
    PointF touchStartPoint;
    int touchState;
    boolean mHasAttachedWindow;
    /**
     * Bumped on both attach and detach, so a long-press runnable that saw a different count knows
     * the view was attached or detached since it was posted.
     */
    int mTreeViewAttachCount;
    /**
     * Set when bringIntoView runs while a layout is pending; onLayout consumes it once rows have
     * positions.
     */
    private TreeViewItem delayedBringIntoViewItem;

    public TreeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TreeView(Context context) {
        super(context);
        init();
    }

    public TreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The path is read before the items refresh and reapplied afterwards, so the selection is
     * found again by path rather than by object.
     */
    public void refresh() {
        String[] path = getSelectionPath();
        if (rootItem != null) {
            rootItem.refresh();
        }
        setSelectionPath(path);
    }

    int getIconPadding() {
        return iconPadding;
    }

    Point getExpandoSize() {
        return expandoSize;
    }

    Point getIconSize() {
        return iconSize;
    }

    int getIndent() {
        return indent;
    }

    private float spToPixels(float sp) {
        return sp * textDensityScale;
    }

    private float dpToPixels(int dp) {
        return dp * densityScale;
    }

    int getLineHeight() {
        return lineHeight;
    }

    /**
     * On the first request for an id the drawable is loaded, given iconBounds and stored; later
     * calls return that same cached object.
     */
    public Drawable getIconDrawable(int resourceId) {

        Drawable drawable = iconDrawables.get(resourceId);
        if (drawable != null) {
            return drawable;
        }
        drawable = getContext().getResources().getDrawable(resourceId);
        drawable.setBounds(iconBounds);
        iconDrawables.put(resourceId, drawable);
        return drawable;
    }

    private void init() {
        // A ViewGroup skips onDraw unless told otherwise, and the rows are drawn there.
        setWillNotDraw(false);
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        densityScale = dm.density;
        // density scales dp sizes, scaledDensity also includes the user's font scale and is used
        // for sp.
        textDensityScale = dm.scaledDensity;

        selectedBrush = new Paint();
        selectedBrush.setColor(0x4080A0C0);
        selectedBrush.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xFF000000);
        spToPixels(textHeight);

        // All three text paints share this size, typeface and density and differ only in colour.
        float xTextHeight = XControlUtilities.getLargeTextHeight(getContext());

        Typeface typeface = Typeface.DEFAULT;
        textPaint.setTypeface(typeface);

        textPaint.density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(xTextHeight);

        disabledTextPaint = new TextPaint();
        disabledTextPaint.density = getResources().getDisplayMetrics().density;
        disabledTextPaint.setAntiAlias(true);
        disabledTextPaint.setColor(0xFF808080);
        disabledTextPaint.setTypeface(typeface);
        disabledTextPaint.setTextSize(xTextHeight);

        selectedTextPaint = new TextPaint();
        selectedTextPaint.density = getResources().getDisplayMetrics().density;
        selectedTextPaint.setAntiAlias(true);
        selectedTextPaint.setColor(0xFF004080);
        selectedTextPaint.setTypeface(typeface);
        selectedTextPaint.setTextSize(xTextHeight);


        // set up tree view drawables
        iconBounds = new Rect(0, 0, Math.round(dpToPixels(iconHeight)), Math.round(dpToPixels(iconHeight)));
        tvOpen = getContext().getResources().getDrawable(R.drawable.tv_folder_filled);
        tvOpen.setBounds(iconBounds);

        tvClosed = getContext().getResources().getDrawable(R.drawable.tv_folder);
        tvClosed.setBounds(iconBounds);

        tvFolder = getContext().getResources().getDrawable(R.drawable.tv_folder);
        tvFolder.setBounds(iconBounds);

        // Both sizes come from the bounds set just above, so they equal iconBounds; the indent is
        // one icon width.
        expandoSize = new Point(tvOpen.getBounds().width(), tvOpen.getBounds().height());
        iconSize = new Point(tvFolder.getBounds().width(), tvFolder.getBounds().height());
        iconPadding = Math.round(dpToPixels(8));
        indent = iconSize.x;

        // 48 dp rounded up, e.g. density 1.5 gives 72 pixels per row.
        lineHeight = (int) Math.ceil(dpToPixels(48));

        seperatorPaint = new Paint();
        seperatorPaint.setColor(0x20000000);
    }

    /**
     * Layout alone would not redraw rows whose positions are unchanged, so an explicit invalidate
     * follows.
     */
    void requestItemLayout() {
        requestLayout();
        invalidate();
    }

    /**
     * rootItem must not be null since it is dereferenced at once; the root is forced open and
     * flagged as root before layout is requested.
     */
    public void setRootItem(TreeViewItem rootItem) {
        this.rootItem = rootItem;
        this.rootItem.setTreeView(this);
        this.rootItem.setIsExpanded(true);
        rootItem.setTreeView(this);
        rootItem.setIsRoot(true);
        requestLayout();
    }

    public TreeViewItem getRootItem() {
        return rootItem;
    }

    /**
     * Paint sizes are in pixels, so callers pass pixels, not sp.
     */
    public void setTextSize(float textSize) {
        textPaint.setTextSize(textSize);
        selectedTextPaint.setTextSize(textSize);
        disabledTextPaint.setTextSize(textSize);
        requestItemLayout();
    }

    @Override
    protected void onMeasure(int widthContrainment, int heightConstraint) {
        int x = 0;
        int y = 0;
        if (rootItem != null) {
            rootItem.onMeasure(this, 0, widthContrainment, heightConstraint);
            x = rootItem.getMeasureX();
            y = rootItem.getMeasureY();
        }
        setMeasuredDimension(clampMeasure(widthContrainment, x), clampMeasure(heightConstraint, y));
    }

    /**
     * Example: a desired size of 800 gives 500 under AT_MOST 500, 300 under EXACTLY 300 and 800
     * when unspecified.
     */
    private static int clampMeasure(int measureSpec, int size) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int resultSize;

        switch (specMode) {

            case MeasureSpec.EXACTLY:
                resultSize = specSize;
                break;
            case MeasureSpec.AT_MOST:
                resultSize = Math.min(size, specSize);
                break;
            default:
                resultSize = size;
        }
        return resultSize;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Rows are laid out inside the width minus the right padding, the same area onDraw clips
        // to.
        int horizontalPadding = getPaddingRight();
        if (rootItem != null) {
            rootItem.onLayout(this, 0, 0, right - left - horizontalPadding, bottom - top);
        }
        if (delayedBringIntoViewItem != null) {
            // The field is cleared before the call so that bringIntoView can defer the item again
            // if another layout is already pending.
            TreeViewItem item = delayedBringIntoViewItem;
            delayedBringIntoViewItem = null;
            bringIntoView(item);
        }
    }

    private TreeViewItem getItemAtPoint(PointF point) {
        if (rootItem == null) {
            return null;
        }
        // Coordinates are truncated to ints; null means no row lies under the point.
        return rootItem.getItemAtPoint(this, (int) point.x, (int) point.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        int horizontalPadding = getPaddingRight();
        // Clipping keeps rows out of the right padding strip.
        canvas.clipRect(new Rect(0, 0, getWidth() - horizontalPadding, getHeight()));
        if (rootItem != null) {
            rootItem.onDraw(canvas, this, 0, 0);
        }
        canvas.restore();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mTreeViewAttachCount++;
        mHasAttachedWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mTreeViewAttachCount++;
        mHasAttachedWindow = false;
    }

    /**
     * Overrides View's version without calling super; the runnable is unposted and dropped, so the
     * next down always builds a fresh one.
     */
    @Override
    public void cancelLongPress() {
        if (mOutstandingLongPress != null) {
            removeCallbacks(mOutstandingLongPress);
            mOutstandingLongPress = null;
        }
    }

    /**
     * The performed flag is reset per gesture so a long press from an earlier touch cannot
     * suppress this gesture's click.
     */
    private void startLongClickTimer(PointF point) {
        cancelLongPress();
        mTreeViewHasPerformedLongPress = false;
        if (mOutstandingLongPress == null) {
            this.mOutstandingLongPress = new CheckForTreeViewLongPress(point);
        }
        this.mOutstandingLongPress.rememberWindowAttachCount();
        postDelayed(mOutstandingLongPress, ViewConfiguration.getLongPressTimeout());
    }


    /**
     * The hit row gets the point relative to its own top-left; haptic feedback plays only if the
     * row reports that it handled the long press.
     */
    public boolean performItemLongClick(PointF point) {

        TreeViewItem item = getItemAtPoint(point);
        if (item != null && item.longClick(translatePointToItem(item, point))) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return true;
        }
        return false;
    }

    /**
     * A down is consumed only when it lands on a row; elsewhere it returns false and the gesture
     * is left to other views.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (touchState == IDLE_TOUCH_STATE) {
                    PointF point = new PointF(e.getX(0), e.getY(0));
                    if (getItemAtPoint(point) != null) {
                        touchStartPoint = point;
                        touchState = DOWN_TOUCH_STATE;
                        startLongClickTimer(point);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchState == DOWN_TOUCH_STATE) {
                    cancelLongPress();
                    touchState = IDLE_TOUCH_STATE;
                    PointF point = new PointF(e.getX(0), e.getY(0));
                    // The row is hit-tested again at the lift point, so a lift within the slop
                    // over a neighbouring row clicks that row.
                    TreeViewItem item = getItemAtPoint(point);
                    if (item != null) {
                        if (!mTreeViewHasPerformedLongPress) {
                            item.click(translatePointToItem(item, point));
                        }
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == DOWN_TOUCH_STATE) {
                    PointF point = new PointF(e.getX(0), e.getY(0));
                    PointF delta = new PointF(point.x - touchStartPoint.x, point.y - touchStartPoint.y);
                    // Example: a move of 10 px right and 12 px down has length about 15.6, past
                    // the slop, so the gesture goes idle and the lift will not click.
                    if (delta.length() > TOUCH_SLOP) {
                        touchState = IDLE_TOUCH_STATE;
                        cancelLongPress();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // The long-press timer is left posted, but the runnable checks touchState and does
                // nothing once the state is idle.
                touchState = IDLE_TOUCH_STATE;
                break;
        }
        return false;
    }

    private PointF translatePointToItem(TreeViewItem item, PointF point) {
        // Example: a touch at (120, 300) over a row whose left is 40 and top 288 becomes (80, 12).
        return new PointF(point.x - item.getLeft(), point.y - item.getTop());
    }

    /**
     * Null when nothing is selected; setSelectionPath passes a null path straight to the root
     * item.
     */
    public String[] getSelectionPath() {
        if (selectedItem == null) {
            return null;
        }
        return selectedItem.getSelectionPath();
    }

    public void setSelectionPath(String[] path) {
        if (rootItem != null) {
            rootItem.restoreSelectionPath(path);
        }
    }

    public TreeViewItem getSelectedItem() {
        return selectedItem;
    }


    /**
     * Passing null clears the selection and still notifies the listener; bringIntoView then
     * returns at once.
     */
    public void setSelectedItem(TreeViewItem item) {
        if (item != selectedItem) {
            if (selectedItem != null) {
                selectedItem.setIsSelected(false);
            }
            selectedItem = item;
            if (selectedItem != null) {
                // Opening every expandable ancestor keeps the newly selected row from being hidden
                // inside a collapsed branch.
                for (TreeViewItem parent = selectedItem.getParent(); parent != null; parent = parent.getParent()) {
                    if (parent.canExpand()) {
                        parent.setIsExpanded(true);
                    }
                }
                selectedItem.setIsSelected(true);
            }
            onSelectionChanged(item);
            bringIntoView(item);
        }
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener onSelectionChangedListener) {
        this.onSelectionChangedListener = onSelectionChangedListener;
    }

    protected void onSelectionChanged(TreeViewItem item) {
        if (onSelectionChangedListener != null) {
            onSelectionChangedListener.onSelectionChanged(item);
        }
    }

    /**
     * Walks up the parent chain to the first ScrollView; with none, nothing happens.
     */
    public void bringIntoView(TreeViewItem item) {
        if (item == null) {
            return;
        }
        ViewParent parent = this;
        do {
            if (parent instanceof ScrollView) {
                ScrollView scrollView = (ScrollView) parent;
                // Row positions are stale until the pending layout runs, so the item is parked for
                // onLayout instead.
                if (isLayoutRequested()) {
                    delayedBringIntoViewItem = item;
                    return;
                }
                Rect itemRect = new Rect(item.getLeft(), item.getTop(), item.getRight(), item.getBottom());
                // Extends the rect by two thirds of a row below, e.g. a 48 px row from 200 to 248
                // becomes 200 to 280, so some of the next row shows too.
                itemRect.bottom += itemRect.height() * 2 / 3;
                // The rect is in this view's coordinates, and false lets the ScrollView animate
                // instead of jumping.
                scrollView.requestChildRectangleOnScreen(this, itemRect, false);
                return;
            }
            parent = parent.getParent();
        } while (parent != null);

    }

    public void setOnLongClickListener(TreeView.OnLongClickListener listener) {
        onLongClickListener = listener;
    }

    /**
     * Returns false when no listener is set, so the touch is treated as unhandled.
     */
    public boolean onLongClick(TreeViewItem item) {
        return onLongClickListener != null && onLongClickListener.onLongClick(item);
    }

    /**
     * Posted by startLongClickTimer after the long-press timeout; it acts only if the finger is
     * still down, the view is still attached and no attach or detach happened since posting.
     */
    class CheckForTreeViewLongPress implements Runnable {

        PointF mPosition;
        PointF startPoint;
        private int mOriginalWindowAttachCount;

        public CheckForTreeViewLongPress(PointF point) {
            startPoint = point;
            rememberWindowAttachCount();
        }

        public void run() {
            if ((touchState == DOWN_TOUCH_STATE) && mHasAttachedWindow && mOriginalWindowAttachCount == mTreeViewAttachCount) {
                if (performItemLongClick(startPoint)) {
                    mTreeViewHasPerformedLongPress = true;
                }
            }
        }

        public void rememberWindowAttachCount() {
            mOriginalWindowAttachCount = mTreeViewAttachCount;
        }
    }

    /**
     * Returning true marks the long press as handled and suppresses the click on lift.
     */
    public interface OnLongClickListener {
        boolean onLongClick(TreeViewItem item);
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(TreeViewItem item);
    }
}
