// Stand-in for Unity's player, which is not rebuilt here: only the field that the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The game's activity; the host sets it before it calls the plug-in. */
    public static Activity currentActivity;
}
