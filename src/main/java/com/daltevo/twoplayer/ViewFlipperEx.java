/*
 * A ViewFlipper that ignores gone children when measuring and stops flipping if detaching throws.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

//ViewFlipper that swallows an IllegalArgumentException thrown
//from onDetachedFromWindow instead of crashing.
public class ViewFlipperEx extends ViewFlipper {

	public ViewFlipperEx(Context context) {
		super(context);
		// Hidden children are left out of measurement, so only the shown child sizes the flipper.
		setMeasureAllChildren(false);
	}
	
	public ViewFlipperEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMeasureAllChildren(false);
	}

	
	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();	
		} catch (IllegalArgumentException e) {
			try {
				stopFlipping();
			} catch(Exception ex) {}

		}
	}
}
