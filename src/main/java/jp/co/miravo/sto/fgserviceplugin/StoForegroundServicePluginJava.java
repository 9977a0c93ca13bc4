/*
 * Gives Unity-side code static entry points to the foreground service. StartService stores the
 * notification text in the service's static fields and then starts it. StopService clears the
 * service's callbacks and stops it.
 */
package jp.co.miravo.sto.fgserviceplugin;

import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class StoForegroundServicePluginJava {
    public static void StartService(String title, String message, String channelName, String channelDesc, String iconName) {
        // These fields are assigned before the intent is sent because onStartCommand reads them.
        StoForegroundService.notificationTitle = title;
        StoForegroundService.notificationMessage = message;
        StoForegroundService.notificationChannelName = channelName;
        StoForegroundService.notificationChannelDesc = channelDesc;
        StoForegroundService.notificationIconName = iconName;
        Intent intent = new Intent(UnityPlayer.currentActivity, StoForegroundService.class);
        // On API 26+ the service must call startForeground soon after this start, which
        // onStartCommand does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            UnityPlayer.currentActivity.startForegroundService(intent);
        } else {
            UnityPlayer.currentActivity.startService(intent);
        }
    }
    /**
     * The callbacks are cleared here before the stop, and again in onDestroy. If the service is not
     * running, getInstance is null.
     */
    public static void StopService() {
        StoForegroundService foregroundService = StoForegroundService.getInstance();
        if (foregroundService != null) {
            foregroundService.ClearMediaRouterCallback();
        }
        // Stopping goes through the current activity's context; if the service is not running,
        // nothing is stopped.
        Intent intent = new Intent(UnityPlayer.currentActivity, StoForegroundService.class);
        UnityPlayer.currentActivity.stopService(intent);
    }
}
