/*
 * Horizontal LinearLayout that paints its own background from three drawables: fixed-width left
 * and right caps and a middle piece stretched between them. Padding equal to the cap widths keeps
 * children over the middle strip. onLayout sizes the pieces, and onDraw paints them left to right
 * before the children are drawn on top.
 */
package com.daltevo.twoplayer.xcontrols;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.daltevo.twoplayer.R;

/**
 * A Toolbar background
 *
 */
public class ToolBar extends LinearLayout {
  Drawable leftDrawable;
  Drawable rightDrawable;
  Drawable midDrawable;
  
  public ToolBar(Context context) {
    super(context);
    initialize();
  }

  public ToolBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  private void initialize() {
    Resources res = getResources();
    leftDrawable = res.getDrawable(R.drawable.play_bar_left);
    rightDrawable = res.getDrawable(R.drawable.play_bar_right);
    midDrawable = res.getDrawable(R.drawable.play_bar_mid);
    leftDrawable.setBounds(0, 0, leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight());
    rightDrawable.setBounds(0, 0, rightDrawable.getIntrinsicWidth(), rightDrawable.getIntrinsicHeight());
    
    // Padding matches the cap widths so laid-out children sit over the middle piece only.
    setPadding(leftDrawable.getIntrinsicWidth(), 0, rightDrawable.getIntrinsicWidth(), 0);
    setOrientation(LinearLayout.HORIZONTAL);
    // A LinearLayout skips onDraw unless told otherwise, and onDraw draws this background.
    setWillNotDraw(false);
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // Bounds are recomputed only when position or size changed; otherwise the previous bounds stay
    // valid.
    if (changed) {
      int w = r - l;
      int h = b - t;
      int leftWidth = leftDrawable.getIntrinsicWidth();
      leftDrawable.setBounds(0, 0, leftWidth, h);
      int rightWidth = rightDrawable.getIntrinsicWidth();
      // For a 300-pixel-wide bar with a 20-pixel right cap, the cap spans 280 to 300 and the
      // middle piece ends at 280.
      rightDrawable.setBounds(w - rightWidth, 0, w, h);
      midDrawable.setBounds(leftWidth, 0,  w - rightWidth, h);
    }
  }
  
  @Override public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    leftDrawable.draw(canvas);
    midDrawable.draw(canvas);
    rightDrawable.draw(canvas);
  }
}
