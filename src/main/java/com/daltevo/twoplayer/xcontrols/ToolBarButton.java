/*
 * Button with the toolbar background and an optional icon, drawn at its intrinsic size and
 * centred. The icon comes from android:src or from setIcon, and its bounds are recomputed on each
 * layout and on icon change. onDraw copies the button's pressed or focused state onto the icon
 * before painting it.
 */
package com.daltevo.twoplayer.xcontrols;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.daltevo.twoplayer.R;

/**
 * ToolBar button - a Button that draws its icon centred over the button background.
 *
 */
public class ToolBarButton extends Button {
  Drawable icon;
  
  public ToolBarButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(attrs);
  }
  
  public ToolBarButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize(attrs);
  }
  
  public void setIcon(Drawable value) {
    // Passing the same instance skips recentring and redraw; passing null clears the icon.
    if (icon != value) {
      icon = value;
      setIconBounds();
      invalidate();
    }
  }
  
  private void initialize(AttributeSet attrs) {
    Resources res = getResources();
    setBackgroundDrawable(res.getDrawable(R.drawable.toolbar_button_background));
    // The icon comes from android:src in the layout XML; without it, no icon is drawn.
    int iconID = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
        "src", 0);
    icon = iconID != 0 ? res.getDrawable(iconID) : null;
  }
  
  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    setIconBounds();
  }

  private void setIconBounds() {
    // Size is zero before the first layout; onLayout calls this again once the size is known.
    if (icon == null || getWidth() == 0 || getHeight() == 0) return;
    int w = icon.getIntrinsicWidth();
    int h = icon.getIntrinsicHeight();
    // A 24-pixel icon in a 64-pixel button starts at (64 - 24) / 2 = 20; a larger icon gets a
    // negative offset and spills past both edges.
    int l = (getWidth() - w) / 2;
    int t = (getHeight() - h) / 2;
    icon.setBounds(l, t, l + w, t + h);
  }
    
  
  @Override public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (icon == null) return;
    icon.setState(getDrawableState());
    icon.draw(canvas);
  }
}
