/*
 * A custom view that draws a drawable into an offscreen bitmap the size of its padded content
 * area. It blurs that bitmap through BlurBuilder, shows it clipped to a circle, and paints a
 * tinted circle over it. The blurred result is cached in resultDrawable with its size. onDraw
 * rebuilds the cache when the content size changes or when a setter has cleared it.
 */
package com.daltevo.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.daltevo.netcaster.R;

public class BlurBackground extends View {
    private float mBlurRadius;
    private Drawable mBlurBackground;
    /**
     * Default tint, kept when the tint attribute is missing: white with a very low alpha byte, so
     * the overlay only lightens slightly.
     */
    private int mTint = 0x10FFFFFF;
    private Paint mTintPaint;

    public BlurBackground(Context context) {
        super(context);
        init(null, 0);
    }

    public BlurBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BlurBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // With the one-argument constructor attrs is null, so each value falls back to the default
        // passed to the getter below; the array is recycled after all reads.
        final TypedArray temp = getContext().obtainStyledAttributes(attrs, R.styleable.BlurBackground, defStyle, 0);
        // Attribute indices: 0 = blur source drawable, 1 = blur radius, 2 = tint color
        mBlurRadius = temp.getDimension(1,mBlurRadius);
        if(temp.hasValue(0)) {
            mBlurBackground = temp.getDrawable(0);
            // Registering as callback lets the drawable ask this view to redraw itself.
            mBlurBackground.setCallback(this);
        }
        mTint = temp.getColor(2, mTint);
        mTintPaint = new Paint();
        mTintPaint.setColor(mTint);
        mTintPaint.setAntiAlias(true);
        mTintPaint.setStyle(Paint.Style.FILL);
        temp.recycle();
    }

    /**
     * Cached blurred circle and the content size it was built for; null means it must be rebuilt
     * on the next draw.
     */
    Drawable resultDrawable;
    int resultWidth,resultHeight;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;
        if(contentWidth>0 && contentHeight>0) {
            // For example, if the content area grows from 200x200 to 300x200 the widths differ, so
            // the blur is generated again at the new size.
            if(resultDrawable==null || resultWidth !=contentWidth || resultHeight!=contentHeight) {
                resultDrawable = generateResultDrawable(contentWidth,contentHeight);
                resultWidth = resultDrawable.getIntrinsicWidth();
                resultHeight = resultDrawable.getIntrinsicHeight();
            }
            if (resultDrawable != null) {
                resultDrawable.setBounds(paddingLeft, paddingTop, paddingLeft + contentWidth, paddingTop + contentHeight);
                resultDrawable.draw(canvas);
            }
            // The overlay circle is centred in the content area with radius half the shorter side;
            // 300x200 content gives radius 100 at (150,100) plus padding.
            float x = contentWidth * 0.5f;
            float y = contentHeight * 0.5f;
            canvas.drawCircle(paddingLeft + x, paddingTop + y, Math.min(x, y), mTintPaint);
        }
    }


    private Drawable generateResultDrawable(int contentWidth, int contentHeight) {
        // Truncates, e.g. 12.7 becomes 12, then keeps it within the 1 to 25 the blur accepts.
        int radius = Math.max(1, Math.min(25, (int)getBlurRadius()));
        Bitmap bLayer = Bitmap.createBitmap(contentWidth, contentHeight, Bitmap.Config.ARGB_8888);
        Canvas tmp = new Canvas(bLayer);
        if (mBlurBackground != null) {
            // The source is drawn at its own intrinsic size from the bitmap's top-left, not scaled
            // to the content. Anything beyond the bitmap is cut off, and any uncovered area stays
            // transparent.
            mBlurBackground.setBounds(0, 0, mBlurBackground.getIntrinsicWidth(), mBlurBackground.getIntrinsicHeight());
            mBlurBackground.draw(tmp);
        }
        bLayer = BlurBuilder.blur(getContext(), bLayer, radius);
        RoundedBitmapDrawable r = RoundedBitmapDrawableFactory.create(getResources(), bLayer);
        // Circular mode makes the rounded drawable clip the blurred bitmap to a circle when drawn.
        r.setCircular(true);
        return r;
    }

    public float getBlurRadius() {
        return mBlurRadius;
    }

    public void setBlurRadius(float value) {
        mBlurRadius = value;
        // Clearing the cache makes the next onDraw blur again with the new radius.
        resultDrawable = null;
    }

    public Drawable getmBlurBackground() {
        return mBlurBackground;
    }

    public void setmBlurBackground(Drawable mBlurBackground) {
        this.mBlurBackground = mBlurBackground;
        resultDrawable = null;
    }
}
