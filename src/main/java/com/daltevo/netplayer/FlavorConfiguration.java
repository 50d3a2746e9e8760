/*
 * Works out which build flavor is running by matching the app's package name against three
 * constants. The answer is cached in a static field after the first call, so later calls ignore
 * their context.
 */
package com.daltevo.netplayer;

import android.content.Context;

public class FlavorConfiguration
{
    public static final String NETCASTER_PACKAGE_NAME = "com.daltevo.netcaster";
    public static final String TWOPLAYER_PACKAGE_NAME = "com.daltevo.twoplayer2";
    public static final String TWOPLAYERTRIAL_PACKAGE_NAME = "com.daltevo.twoplayer";

    public enum BuildFlavor
    {
        NetCaster,
        TwoPlayer,
        TwoPlayerTrial
    }

    private static BuildFlavor sFlavor;

    public static BuildFlavor getBuildFlavor(Context context)
    {
        // The cache is not synchronized, but two racing calls would compute the same value from
        // the same package name.
        if(sFlavor == null)
        {
            String packageName = context.getPackageName();

            switch(packageName)
            {
                case NETCASTER_PACKAGE_NAME:
                    sFlavor = BuildFlavor.NetCaster;
                    break;

                case TWOPLAYERTRIAL_PACKAGE_NAME:
                    sFlavor = BuildFlavor.TwoPlayerTrial;
                    break;

                case TWOPLAYER_PACKAGE_NAME:
                    sFlavor = BuildFlavor.TwoPlayer;
                    break;

                default:
                    // Any other package name is treated as a fatal setup error.
                    throw new RuntimeException("Invalid package name.");
            }
        }

        return sFlavor;
    }


}
