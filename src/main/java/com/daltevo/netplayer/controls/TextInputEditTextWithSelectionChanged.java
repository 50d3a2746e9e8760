/*
 * A Material text input that relays each selection change to any number of listeners. They are
 * called in registration order after the superclass has handled the change.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

public class TextInputEditTextWithSelectionChanged extends TextInputEditText {
    public interface OnSelectionChangedListener{
        void onSelectionChanged(int selStart, int selEnd);
    }
    private List<OnSelectionChangedListener> selectionChangeListeners = new ArrayList<OnSelectionChangedListener>();
    public TextInputEditTextWithSelectionChanged(Context context) {
        super(context);
    }

    public TextInputEditTextWithSelectionChanged(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    public TextInputEditTextWithSelectionChanged(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Adding the same listener twice makes it run twice, and remove drops only one occurrence.
     */
    public void addOnSelectionChangedListener(OnSelectionChangedListener value){
        selectionChangeListeners.add(value);
    }
    public void removeOnSelectionChangedListener(OnSelectionChangedListener value){
        selectionChangeListeners.remove(value);
    }
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // If the superclass constructor triggers a selection change, this method runs before the
        // field initializer, while the list is still null.
        if(selectionChangeListeners != null) {
            // The list is iterated directly, so listeners must not add or remove listeners from
            // inside the callback.
            for (OnSelectionChangedListener listener : selectionChangeListeners) {
                listener.onSelectionChanged(selStart, selEnd);
            }
        }
    }
}
