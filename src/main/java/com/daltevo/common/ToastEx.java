/*
 * Builds toasts that, when an anchor view is given, are placed beside that view instead of at the
 * default spot. The last anchored toast is held through a weak reference, so the next makeText or
 * an explicit cancel can dismiss it while a discarded toast can still be garbage collected. Toasts
 * without an anchor are never tracked.
 */
package com.daltevo.common;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class ToastEx {
    private static WeakReference<Toast> previousToast = null;
    public static Toast makeText(Context context, int resid,
                                       int duration, View anchorView) {
        return makeText(context, context.getString(resid), duration, anchorView);
    }

    public static Toast makeText(Context context, String s,
                                 int duration, View anchorView) {
        cancel();

        Toast toast = Toast.makeText(anchorView != null ? anchorView.getContext() : context, s, duration);

        if (anchorView == null) {
            return toast;
        }

        Rect visRect = new Rect();
        anchorView.getGlobalVisibleRect(visRect);

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        int xMargin = (int)(16 * context.getResources().getDisplayMetrics().density);
        int yMargin = (int)(48 * context.getResources().getDisplayMetrics().density);

        int gravity = 0;

        int y;
        // Anchors in the upper half get the toast below them, with y measured from the top. Other
        // anchors get it above them, with y as the distance from the screen bottom: on a 1920-px
        // screen, an anchor with top 1500 gives y = 420 plus the 48 dp margin.
        if (visRect.top < (screenHeight / 2)) {
            gravity |= Gravity.TOP;
            y = visRect.bottom + yMargin;
        }
        else {
            gravity |= Gravity.BOTTOM;
            y = screenHeight - visRect.top + yMargin;
        }

        int x;
        // Anchors wholly in the left or right third align the toast to that edge, at least 16 dp
        // in. Otherwise the toast is centred and shifted by the anchor's offset from the screen
        // centre: an anchor spanning 400..600 on a 1080-px screen gives x = 500 - 540 = -40.
        if (visRect.right < (screenWidth / 3)) {
            gravity |= Gravity.LEFT;
            x = Math.max(visRect.left, xMargin);
        }
        else if (visRect.left > (screenWidth * 2 / 3)) {
            gravity |= Gravity.RIGHT;
            x = Math.max(screenWidth - visRect.right, xMargin);
        }
        else {
            gravity |= Gravity.CENTER_HORIZONTAL;
            int xCenterAnchor = (visRect.left + visRect.right) / 2;
            int screenCenter = screenWidth / 2;
            x = xCenterAnchor - screenCenter;
        }

        toast.setGravity(gravity, x, y);
        previousToast = new WeakReference<>(toast);

        return toast;
    }

    public static void cancel() {
        if (previousToast != null) {
            WeakReference<Toast> savedToast = previousToast;
            previousToast = null;
            Toast toast = savedToast.get();
            if (toast != null) {
                toast.cancel();
            }
        }
    }
}
