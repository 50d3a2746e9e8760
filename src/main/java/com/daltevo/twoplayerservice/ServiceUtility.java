/*
 * Opens the private SharedPreferences file named after the package plus "_servicePreferences",
 * which ServicePreferences uses as its store.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;
import android.content.SharedPreferences;

public class ServiceUtility {
    public static SharedPreferences getDefaultServicePreferences(Context context) {
        String filename = context.getPackageName() + "_servicePreferences";
        return context.getSharedPreferences(filename, Context.MODE_PRIVATE);
    }
}
