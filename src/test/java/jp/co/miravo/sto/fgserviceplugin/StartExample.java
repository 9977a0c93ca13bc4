package jp.co.miravo.sto.fgserviceplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, run under Robolectric: Unity calls the plug-in, Android runs the service. Not a
 * test; see the README for the command that runs it with its -D values.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Does what Unity and then Android do for StartService, and returns the started service's
     * controller.
     */
    static ServiceController<StoForegroundService> start(String title, String message, String channelName, String channelDesc, String iconName) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A real phone always has a built-in speaker, which the device callback gets at registration.
        shadowOf(activity.getSystemService(AudioManager.class)).addOutputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(), false);
        UnityPlayer.currentActivity = activity;
        StoForegroundServicePluginJava.StartService(title, message, channelName, channelDesc, iconName);
        Intent intent = shadowOf(activity).getNextStartedService();
        return Robolectric.buildService(StoForegroundService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        ServiceController<StoForegroundService> controller = start(System.getProperty("title"), System.getProperty("message"),
                System.getProperty("channelName"), System.getProperty("channelDesc"), System.getProperty("iconName"));
        StoForegroundService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // No drawable has the name: getIdentifier gave 0 and the notification has no icon.
        int icon = notification.getSmallIcon() == null ? 0 : notification.getSmallIcon().getResId();
        System.out.println("notification id=" + shadowOf(service).getLastForegroundNotificationId()
                + " title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " channel=" + notification.getChannelId()
                + " icon=" + icon + " (" + (icon == 0 ? "none" : service.getResources().getResourceName(icon)) + ")");
        NotificationChannel channel = service.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId());
        System.out.println("channel id=" + channel.getId() + " name=" + channel.getName());

        StoForegroundServicePluginJava.StopService();
        // Android destroys the service on the stop intent.
        Intent stopped = shadowOf(UnityPlayer.currentActivity).getNextStoppedService();
        controller.destroy();
        System.out.println("stopped " + stopped.getComponent().getClassName() + ", getInstance()=" + StoForegroundService.getInstance());
    }
}
