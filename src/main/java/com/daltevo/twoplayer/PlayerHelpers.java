/*
 * Moves every child view from one RelativeLayout into another and leaves the source empty.
 */
package com.daltevo.twoplayer;

import android.view.View;
import android.widget.RelativeLayout;

public class PlayerHelpers {

	public static void CopyViews(RelativeLayout source, RelativeLayout target){
		while (source.getChildCount()!=0){
			View v=source.getChildAt(0);
			// The child is detached before it is added because an Android view can have only one
			// parent.
			source.removeViewAt(0);
			target.addView(v);
		}
	}

}
