/*
 * A node in a tree drawn by TreeView. It holds child items, expanded, selected and disabled state,
 * and its own measured size and bounds, and it measures, lays out, draws and hit-tests itself and
 * every expanded descendant recursively. Children are loaded lazily: the first call that needs
 * them runs onDelayLoadChildren once, and refresh compares the child arrays from before and after
 * onRefresh. Calls depend on each other in order: onMeasure sets measureY, which onLayout, onDraw
 * and getItemAtPoint all use to stack rows. State changes reach the view through requestLayout,
 * invalidate and any registered OnChangedListeners.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.daltevo.media.ArtworkResource;

import java.util.ArrayList;
import java.util.Vector;

public abstract class TreeViewItem {
    /**
     * Results of getHitCode, which splits a row horizontally into the expando arrow, the icon and
     * the text.
     */
    private static final int HIT_NONE = 0;
    private static final int HIT_EXPANDO = 1;
    private static final int HIT_ICON = 2;
    private static final int HIT_TEXT = 3;

    public interface OnChangedListener {
        void onChanged(TreeViewItem item);
    }

    /**
     * Child items in display order; addChild and removeChild keep each child's parent and treeView
     * in step with this list.
     */
    private Vector<TreeViewItem> children = new Vector<TreeViewItem>();
    private boolean disabled;
    /**
     * Set by onMeasure: width is the widest row among this item and its expanded descendants, and
     * height is this row plus the heights of all expanded children.
     */
    private int measureX, measureY;
    private boolean isExpanded;
    /**
     * Bounds assigned by onLayout; onDraw uses right for the separator lines and bottom for the
     * trailing vertical separator.
     */
    private int left, right, top, bottom;
    TreeViewItem parent;
    String text = "";
    boolean isSelected;
    /**
     * Becomes true the first time loadChildren runs; refresh does nothing until then.
     */
    boolean childrenLoaded;
    Context context;
    TreeView treeView;
    boolean isRoot;
    /**
     * Created on the first addOnChangedListener call; null means no listeners.
     */
    ArrayList<OnChangedListener> onChangedListeners;

    public abstract String getContentType();

    public abstract String getServiceUrl();

    public abstract String getNodeID();

    public abstract boolean isContainer();

    public abstract String getPath();

    /**
     * Runs at most once, from loadChildren, and is where a subclass adds its children.
     */
    protected void onDelayLoadChildren() {
    }

    protected void onExpanded() {
    }

    protected void onRefresh() {
    }

    public TreeViewItem() {
        init();
    }

    public TreeViewItem getParent() {
        return parent;
    }

    public void addOnChangedListener(OnChangedListener listener) {
        if (onChangedListeners == null) {
            onChangedListeners = new ArrayList<OnChangedListener>();
        }
        onChangedListeners.add(listener);
    }

    public void removeOnChangedListener(OnChangedListener listener) {
        if (onChangedListeners != null) {
            onChangedListeners.remove(listener);
        }
    }

    /**
     * Recurses so the whole subtree points at the same view; passing null detaches the subtree.
     */
    void setTreeView(TreeView treeView) {
        this.treeView = treeView;
        for (TreeViewItem child : children) {
            child.setTreeView(treeView);
        }
    }

    protected void clearChildren() {
        children.clear();
    }

    /**
     * The flag is set before the hook runs, so canExpand or getChildren calls made while the
     * subclass is adding children, such as the one inside addChild, do not start loading again.
     */
    protected final void loadChildren() {
        if (!childrenLoaded) {
            childrenLoaded = true;
            onDelayLoadChildren();
        }
    }

    public void refresh() {
        if (!childrenLoaded) {
            return;
        }
        // Snapshots are taken before onRefresh so the later checks compare object identity, not
        // contents.
        TreeViewItem[] a = new TreeViewItem[children.size()];
        TreeViewItem[] childrenBefore = children.toArray(a);
        TreeViewItem[] listViewChildrenBefore = getListViewChildren();
        onRefresh();
        TreeViewItem[] b = new TreeViewItem[children.size()];
        TreeViewItem[] childrenAfter = children.toArray(b);
        TreeViewItem[] listViewChildrenAfter = getListViewChildren();
        for (TreeViewItem t : childrenAfter) {
            boolean found = false;
            // only children that were already present before onRefresh() are refreshed
            for (TreeViewItem t2 : childrenBefore) {
                if (t2 == t) {
                    found = true;
                    break;
                }
            }
            if (found) {
                t.refresh();
            }
        }
        // An item that lost all its children is collapsed; the root is never collapsed here.
        if (getIsExpanded() && !canExpand() && !getIsRoot()) {
            this.setIsExpanded(false);
        }
        // Any difference in count or in the object at a position counts as a change, so a reorder
        // from [A, B] to [B, A] triggers a relayout.
        boolean changed = a.length != childrenAfter.length;
        if (!changed) {
            for (int i = 0; i < a.length; i++) {
                if (childrenBefore[i] != childrenAfter[i]) {
                    changed = true;
                    break;
                }
            }
        }
        // Comparing the flattened list children as well catches changes deeper inside expanded
        // subtrees.
        if (!changed && listViewChildrenBefore.length != listViewChildrenAfter.length) {
            changed = true;
        }
        if (!changed) {
            for (int i = 0; i < listViewChildrenBefore.length; i++) {
                if (listViewChildrenBefore[i] != listViewChildrenAfter[i]) {
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            requestLayout();
            onDataChanged();
        }
    }

    public int getTop() {
        return top;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {        return right;
    }

    public int getBottom() {
        return bottom;
    }

    public TreeViewItem[] getChildren() {
        loadChildren();
        return getChildrenNoLoad();
    }

    public int getChildCount() {
        loadChildren();
        return children.size();
    }

    /**
     * Returns a fresh array sized to the list, without triggering loadChildren.
     */
    protected TreeViewItem[] getChildrenNoLoad() {
        TreeViewItem a[] = new TreeViewItem[children.size()];
        return children.toArray(a);
    }

    /**
     * Override this and include your children as well as children of your
     * children that are already expanded as well. Used for reloading
     */
    public TreeViewItem[] getListViewChildren() {
        return getChildren();
    }

    /**
     * The root never reports itself expandable, and a non-root item needs at least one child after
     * loading.
     */
    public boolean canExpand() {
        loadChildren();
        return children.size() != 0 && !isRoot;
    }

    public void addChild(TreeViewItem item) {
        // canExpand is read before adding so an expanded item that is receiving its first child is
        // redrawn to show its expando arrow. Unlike the indexed overload, this one does not notify
        // listeners.
        boolean checkExpand = canExpand();
        children.add(item);
        item.setParent(this);
        item.setTreeView(treeView);
        if (getIsExpanded()) {
            requestLayout();
        }
        if (getIsExpanded() && !checkExpand) {
            invalidate();
        }
    }

    /**
     * Vector.get throws ArrayIndexOutOfBoundsException for an index outside the list.
     */
    public TreeViewItem getChild(int index) {
        return children.get(index);
    }

    /**
     * The item is detached from this parent and from the view before removal; layout and listeners
     * are triggered whether or not this item is expanded.
     */
    public void removeChild(int index) {
        TreeViewItem item = getChild(index);
        item.setParent(null);
        item.setTreeView(null);
        children.remove(index);
        requestLayout();
        onDataChanged();
    }

    /**
     * childrenLoaded stays true, so onDelayLoadChildren does not run again after clearing.
     */
    public void clear() {
        children.clear();
        requestLayout();
        onDataChanged();
    }

    public void addChild(TreeViewItem item, int index) {
        boolean checkExpand = canExpand();
        // insertElementAt throws when index is greater than the current size.
        children.insertElementAt(item, index);
        item.setParent(this);
        item.setTreeView(treeView);
        if (getIsExpanded()) {
            requestLayout();
        }
        if (getIsExpanded() && !checkExpand) {
            invalidate();
        }
        onDataChanged();
    }

    public void invalidate() {
        if (treeView != null) {
            treeView.invalidate();
        }
    }

    public void notifyDataChanged() {
        onDataChanged();
    }

    /**
     * Redraws the view first, then calls listeners by index in the order they were registered.
     */
    private void onDataChanged() {
        invalidate();
        if (onChangedListeners != null) {
            for (int i = 0; i < onChangedListeners.size(); i++) {
                onChangedListeners.get(i).onChanged(this);
            }
        }
    }

    protected void setParent(TreeViewItem parent) {
        this.parent = parent;
    }

    public boolean getIsExpanded() {
        return isExpanded;
    }

    /**
     * Acts only on a real change; onExpanded runs only when expanding, before the layout request.
     */
    public void setIsExpanded(boolean state) {
        if (state != this.isExpanded) {
            this.isExpanded = state;
            if (isExpanded) {
                onExpanded();
            }
            requestLayout();
        }
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean state) {
        if (isSelected != state) {
            this.isSelected = state;
            invalidate();
        }
    }

    /**
     * Does nothing while the item is not attached to a TreeView.
     */
    private void requestLayout() {
        if (treeView != null) {
            treeView.requestItemLayout();
        }
    }


    public abstract int getIconResourceID();

    public ArtworkResource getIconUrl() {
        return null;
    }

    public String getText() {
        return text;
    }

    /**
     * Null is stored as the empty string, and listeners fire only when the text actually changes.
     */
    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        if (!text.equals(this.text)) {
            this.text = text;
            onDataChanged();
        }
    }

    protected void setMeasure(int x, int y) {
        measureX = x;
        measureY = y;
    }

    public int getMeasureX() {
        return measureX;
    }

    public int getMeasureY() {
        return measureY;
    }

    /**
     * Row width is indent plus expando width, icon width, four paddings and the text's right
     * bound. With indent 20, expando 16, icon 24, padding 4 and text 100, that is 20+16+24+16+100
     * = 176. Expanded children are measured one indent further in; their heights add to this row's
     * line height, and the widest row sets the width.
     */
    public void onMeasure(TreeView treeView, int indent, int widthMeasureSpec, int heightMeasureSpec) {
        loadChildren();
        int height = treeView.getLineHeight();
        int width = indent + treeView.getExpandoSize().x + treeView.getIconSize().x + treeView.getIconPadding() * 4;
        String text = getText();
        Rect b = new Rect();
        treeView.textPaint.getTextBounds(text, 0, text.length(), b);
        width += b.right;
        if (getIsExpanded()) {
            for (int i = 0; i < children.size(); i++) {
                TreeViewItem child = children.get(i);
                child.onMeasure(treeView, indent + treeView.getIndent(), widthMeasureSpec, heightMeasureSpec);
                width = Math.max(width, child.getMeasureX());
                height += child.getMeasureY();
            }
        }
        setMeasure(width, height);
    }

    public void setIsDisabled(boolean state) {
        if (disabled != state) {
            disabled = state;
            invalidate();
        }
    }

    public boolean getIsDisabled() {
        return disabled;
    }

    /**
     * cursorX is the horizontal drawing cursor and rowTop is the row's top. Neither holds a
     * size.
     */
    public void onDraw(Canvas canvas, TreeView treeView, int ypos, int xpos) {
        int cursorX = xpos;
        int rowTop = ypos;
        int lineHeight = treeView.getLineHeight();

        cursorX += treeView.getIconPadding();
        if (children.size() != 0 && !getIsRoot()) {
            if (getIsExpanded()) {
                drawDrawable(canvas, treeView.tvOpen, cursorX, ypos, lineHeight);
            } else {
                drawDrawable(canvas, treeView.tvClosed, cursorX, ypos, lineHeight);
            }
        }
        // The cursor always advances by the arrow width, even when no arrow is drawn, so icons
        // line up across rows.
        cursorX += treeView.tvOpen.getBounds().width();

        drawDrawable(canvas, treeView.getIconDrawable(getIconResourceID()), cursorX, ypos, lineHeight);
        cursorX += treeView.getIconSize().x;
        cursorX += treeView.getIconPadding();

        // Centres the text box vertically. With line height 40, ascent -20 and descent 6: y = 20 +
        // rowTop + (40 - 26) / 2 = rowTop + 27.
        float y = -treeView.textPaint.ascent();
        y = y + rowTop + (lineHeight - (y + treeView.textPaint.descent())) / 2;
        // The disabled paint takes precedence over the selected paint.
        TextPaint paint = getIsDisabled() ? treeView.disabledTextPaint : getIsSelected() ? treeView.selectedTextPaint : treeView.textPaint;
        canvas.drawText(getText(), cursorX, y, paint);

        if (!getIsSelected()) {
            canvas.drawRect(new Rect(right - 1, ypos, right, ypos + lineHeight), treeView.seperatorPaint);
        }
        // The bottom separator starts after the expando column and runs to the right bound.
        canvas.drawRect(new Rect(xpos + treeView.getIconPadding() + treeView.tvOpen.getBounds().width(), ypos + lineHeight - 1, right, ypos + lineHeight), treeView.seperatorPaint);

        // Expanded children are drawn one indent in, each starting below the previous child by
        // that child's measured height.
        ypos += treeView.getLineHeight();
        if (getIsExpanded()) {
            xpos += treeView.getIndent();
            for (int i = 0; i < children.size(); i++) {
                TreeViewItem item = children.get(i);
                item.onDraw(canvas, treeView, ypos, xpos);
                ypos += item.getMeasureY();
            }
        }
        // When the laid-out bottom is lower than the drawn content, the right-edge separator is
        // extended down to it.
        if (ypos < getBottom()) {
            canvas.drawRect(new Rect(right - 1, ypos, right, getBottom()), treeView.seperatorPaint);
        }
    }

    /**
     * Vertically centres the drawable in the row using its existing bounds; save and restore leave
     * the caller's canvas transform unchanged.
     */
    private void drawDrawable(Canvas canvas, Drawable drawable, int left, int top, int height) {
        canvas.save();
        canvas.translate(left, top + (height - drawable.getBounds().height()) / 2);
        drawable.draw(canvas);
        canvas.restore();
    }

    public String getSelectionID() {
        return getText();
    }

    /**
     * Walks up the parent links and inserts each ID at the front, so the topmost ancestor comes
     * first: Music > Albums > X gives ["Music", "Albums", "X"].
     */
    public String[] getSelectionPath() {
        ArrayList<Object> selection = new ArrayList<Object>();
        TreeViewItem parent = this;
        while (parent != null) {
            String id = parent.getSelectionID();
            selection.add(0, id);
            parent = parent.parent;
        }
        return selection.toArray(new String[selection.size()]);
    }

    /**
     * The first element must equal this item's ID, otherwise nothing is selected. Each later
     * element is looked up among the current children list directly, and each matched container is
     * expanded. An empty path selects this item, and a miss selects the deepest item matched so
     * far.
     */
    public void restoreSelectionPath(String[] restoreSelection) {
        if (treeView == null) {
            return;
        }
        if (restoreSelection.length == 0) {
            treeView.setSelectedItem(this);
        } else if (restoreSelection[0].equals(getSelectionID())) {
            int i = 1;
            TreeViewItem parent = this;
            while (parent != null && i < restoreSelection.length) {
                String s = restoreSelection[i++];
                TreeViewItem match = null;
                for (TreeViewItem child : parent.children) {
                    if (child.getSelectionID().equals(s)) {
                        match = child;
                        if (child.canExpand()) {
                            child.setIsExpanded(true);
                        }
                        break;
                    }
                }
                if (match == null) {
                    // select the closest match
                    treeView.setSelectedItem(parent);
                    return;
                }
                parent = match;
                if (i >= restoreSelection.length) {
                    // whole path matched: select the last item
                    treeView.setSelectedItem(parent);
                    return;
                }
            }
            // Reached only for a one-element path, since longer paths always return inside the
            // loop; it selects this item.
            treeView.setSelectedItem(parent);
        }
    }

    /**
     * y is measured from this row's top. The first lineHeight pixels belong to this row; after
     * that, y is reduced by lineHeight and then by each child's height. With line height 40 and
     * child heights 40 and 120, y = 100 becomes 60, then 20 in the second child, which is that
     * child's own row.
     */
    public TreeViewItem getItemAtPoint(TreeView treeView, int x, int y) {
        if (y >= 0 && y < treeView.lineHeight) {
            return this;
        }
        if (y > getMeasureY()) {
            return null;
        }
        y -= treeView.lineHeight;
        for (int i = 0; i < children.size(); i++) {
            TreeViewItem item = children.get(i);
            if (y >= 0 && y < item.getMeasureY()) {
                return item.getItemAtPoint(treeView, x, y);
            }
            y -= item.getMeasureY();
        }
        return null;
    }

    /**
     * Children get the same right edge, are indented by one step, and are stacked below this row
     * by their measured heights.
     */
    public void onLayout(TreeView treeView, int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        if (getIsExpanded()) {
            top = this.top + treeView.getLineHeight();
            left += treeView.getIndent();
            for (int i = 0; i < children.size(); i++) {
                TreeViewItem item = children.get(i);
                item.onLayout(treeView, left, top, right, top + item.getMeasureY());
                top += item.getMeasureY();
            }
        }
    }

    /**
     * Clicking the expando or the icon toggles expansion. Clicking the text only expands, never
     * collapses, and selects the item.
     */
    public void click(PointF point) {
        if (treeView == null) {
            return;
        }
        int hitCode = getHitCode(point);
        switch (hitCode) {
            case TreeViewItem.HIT_EXPANDO:
            case TreeViewItem.HIT_ICON:
                if (canExpand()) {
                    setIsExpanded(!getIsExpanded());
                }
                break;
            case TreeViewItem.HIT_TEXT:
                if (treeView != null) {
                    if (canExpand()) {
                        setIsExpanded(true);
                    }
                    treeView.setSelectedItem(this);
                }
        }
    }

    private void init() {
    }

    /**
     * x is measured from the item's left edge. With padding 4, expando 16 and icon 24: x = 10 hits
     * the expando, x = 30 the icon and x = 50 the text. Points above the row, below the measured
     * height, or left of zero hit nothing.
     */
    private int getHitCode(PointF point) {
        if (treeView == null) {
            return HIT_NONE;
        }
        if (point.y < 0) {
            return HIT_NONE;
        }
        if (point.y > getMeasureY()) {
            return HIT_NONE;
        }
        if (point.x < 0) {
            return HIT_NONE;
        }
        if (point.x < treeView.iconPadding + treeView.getExpandoSize().x) {
            return HIT_EXPANDO;
        }
        if (point.x < treeView.iconPadding + treeView.getExpandoSize().x + treeView.getIconSize().x) {
            return HIT_ICON;
        }
        return HIT_TEXT;
    }

    public boolean getIsRoot() {
        return isRoot;
    }

    void setIsRoot(boolean state) {
        isRoot = state;
    }

    public boolean onLongClick(Context context) {
        return false;
    }

    /**
     * Only the text region starts a long click, and the TreeView decides the result.
     */
    public boolean longClick(PointF point) {
        if (treeView == null) {
            return false;
        }
        if (getHitCode(point) == TreeViewItem.HIT_TEXT && treeView != null) {
            return treeView.onLongClick(this);
        }
        return false;
    }

    /**
     * Counts this item plus its ancestors, so a parentless item has depth 1.
     */
    public int getDepth() {
        int i = 0;
        TreeViewItem parent = this;
        while (parent != null) {
            parent = parent.getParent();
            i++;
        }
        return i;
    }

    @Override
    public String toString() {
        return getText();
    }

    /**
     * Counts ancestors only, so a parentless item has level 0; the loop stops early if the chain
     * leads back to this item.
     */
    public int getLevel() {
        TreeViewItem parent = this.parent;
        int level = 0;
        while (parent != null && parent != this) {
            level++;
            parent = parent.getParent();
        }
        return level;
    }

}
