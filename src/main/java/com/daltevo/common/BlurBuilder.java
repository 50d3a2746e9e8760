/*
 * Blurs bitmaps with RenderScript's intrinsic Gaussian blur, either a given image or a capture of
 * a view drawn into a new bitmap. Each call builds its own RenderScript context, allocations and
 * script, then destroys them before returning, so nothing is shared between calls.
 */
package com.daltevo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

/**
 * Helper class for creating blurry images
 */

public class BlurBuilder {
    private static final float BITMAP_SCALE = 1.0f;

    /**
     * The view must already have a non-zero size, since the capture bitmap is created at the
     * view's current width and height.
     */
    public static Bitmap blur(View v,float radius) {
        return blur(v.getContext(), getScreenshot(v),radius);
    }

    public static Bitmap blur(Context ctx, Bitmap image, float radius) {
        Bitmap outputBitmap = Bitmap.createBitmap(image);

        RenderScript rs = RenderScript.create(ctx);
        // U8_4 is four unsigned bytes per pixel, matching ARGB_8888 bitmaps such as the one
        // BlurBackground passes in.
        ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, image);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);

        //Set blur radius
        intrinsicBlur.setRadius(radius);
        //Set input for script
        intrinsicBlur.setInput(tmpIn);
        //Run the blur into the output allocation
        intrinsicBlur.forEach(tmpOut);

        //Copy script result into bitmap
        tmpOut.copyTo(outputBitmap);

        tmpIn.destroy();
        tmpOut.destroy();
        intrinsicBlur.destroy();
        rs.destroy();

        return outputBitmap;
    }

    private static Bitmap getScreenshot(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }
}
