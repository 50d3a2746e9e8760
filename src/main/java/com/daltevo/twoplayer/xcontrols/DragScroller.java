/*
 * Declares two parameterless callbacks, one for each horizontal scroll direction.
 */
package com.daltevo.twoplayer.xcontrols;

public interface DragScroller {
    void scrollLeft();
    void scrollRight();
}
