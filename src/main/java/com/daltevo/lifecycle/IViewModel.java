/*
 * Callbacks a shared view model receives for creation, destruction, and attaching to or detaching
 * from a context.
 */
package com.daltevo.lifecycle;

import android.content.Context;

public interface IViewModel {
    void onCreate();
    void onDestroy();
    void onAttach(Context context);
    void onDetach();
}
