/*
 * Reports whether the running device's API level is 8 or higher.
 */
package com.daltevo.twoplayer;

import android.os.Build;

public class Platform {
	public static boolean getIsFroyo(){
		 return Build.VERSION.SDK_INT >= 8;
	}
}
