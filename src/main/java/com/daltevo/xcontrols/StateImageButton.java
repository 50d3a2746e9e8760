/*
 * Image button that shows the drawable stored at the index of its current integer state, with
 * states 0 and 1 doubling as off and on. Images come from styled attributes at construction or
 * from setters, and live in one array that grows as needed; any setter for the index equal to the
 * current state updates the visible image at once.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.daltevo.netcaster.R;

/**
 * A button that switches its image according to its current state
 */

public class StateImageButton extends androidx.appcompat.widget.AppCompatImageButton {

    private Drawable image0;
    private Drawable image1;
    private int state;
    /**
     * Indexed by state; unset or out-of-range entries count as no image.
     */
    private Drawable[] images;

    public StateImageButton(Context context) {
        super(context);
        init(null, 0);
    }

    public StateImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public StateImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.StateImageButton, defStyle, 0);

        // Attribute 0 and 1 fill images 0 and 1, while attribute 2 is an array resource that
        // replaces the whole array, including those two entries.
        if (a.hasValue(0)) {
            setImage0(a.getDrawable(0));
        }
        if (a.hasValue(1)) {
            setImage1(a.getDrawable(1));
        }
        if (a.hasValue(2)) {
            int images = a.getResourceId(2, 0);
            // In the layout editor the array resource is not loaded, so only attributes 0 and 1
            // are shown there.
            if (!isInEditMode()) {
                TypedArray imageArray = getContext().getResources().obtainTypedArray(images);
                Drawable drawables[] = new Drawable[imageArray.length()];
                for (int i = 0; i < imageArray.length(); i++) {
                    drawables[i] = imageArray.getDrawable(i);
                }
                imageArray.recycle();
                this.images = drawables;
            }
        }

        a.recycle();
        // Starting at -1 makes setState(0) see a change and push image 0 to the view.
        this.state = -1;
        setState(0);
    }

    public Drawable getImage0() {
        return getImage(0);
    }

    public void setImage0(Drawable image0) {
        setImage(0, image0);
    }

    /**
     * Grows the array to at least size, keeping existing entries and leaving new slots null; it
     * never shrinks, so a length of 5 stays 5 when size is 2.
     */
    private void expandImages(int size) {
        if (this.images == null) {
            this.images = new Drawable[size];
        }
        if (this.images.length < size) {
            Drawable[] tmp = new Drawable[size];
            for (int i=0; i<images.length; i++) {
                tmp[i] = images[i];
            }
            this.images = tmp;
        }
    }

    public Drawable getImage(int index) {
        if (images==null || index>=images.length) {
            return null;
        }
        return images[index];
    }

    public Drawable getImage1() {
        return getImage(1);
    }

    public void setImage1(Drawable image1) {
        setImage(1, image1);
    }

    /**
     * Example: with two images, setImage(4, d) grows the array to five, leaving indices 2 and 3
     * null.
     */
    private void setImage(int index, Drawable image) {
        expandImages(index+1);
        this.images[index] = image;
        if (this.state == index) {
            super.setImageDrawable(image);
        }
    }

    private void setImage(int index, int id) {
        expandImages(index+1);
        Drawable image = getContext().getDrawable(id);
        this.images[index] = image;
        if (this.state == index) {
            super.setImageDrawable(image);
        }
    }

    /**
     * Any non-zero state counts as toggled, including states above 1.
     */
    public boolean isToggled() {
        return state != 0;
    }

    /**
     * Maps to state 0 or 1; a missing image for that index clears the shown image.
     */
    public void setToggled(boolean isToggled) {
        state = isToggled ? 1 : 0;
        super.setImageDrawable(getImage(state));
    }

    public int getState() {
        return state;
    }

    /**
     * Setting the same state does nothing, so an image changed outside these setters is not
     * restored.
     */
    public void setState(int state) {
        if (this.state != state) {
            this.state = state;
            super.setImageDrawable(getImage(state));
        }
    }

    public void setImage0(int resource) {
        setImage0(getContext().getDrawable(resource));
    }

    public void setImage1(int resource) {
        setImage1(getContext().getDrawable(resource));
    }

    /**
     * Expanding once first avoids growing the array on each step, and each drawable is loaded from
     * its resource id.
     */
    public void setImages(int[] resources) {
        expandImages(resources.length);
        for (int i=0; i<resources.length; i++) {
            setImage(i, resources[i]);
        }
    }

}
