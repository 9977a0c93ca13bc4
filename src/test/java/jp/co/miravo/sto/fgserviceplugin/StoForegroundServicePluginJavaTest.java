/*
 * Checks the plug-in's static StartService and StopService calls against a Robolectric activity
 * set as UnityPlayer.currentActivity. StartService is driven through StartExample.start and must
 * post the foreground notification, create the channel and register one MediaRouter callback and
 * one audio-device callback. StopService must turn speakerphone off, drop both callbacks and send
 * a stop intent, or send only the stop intent when no service instance exists. The two count
 * helpers read private framework and shadow fields by reflection, and StoForegroundServiceTest
 * reuses them. An @After step destroys any instance that getInstance still holds, since that
 * static state outlives each test.
 */
package jp.co.miravo.sto.fgserviceplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRouter;

import com.unity3d.player.UnityPlayer;

import jp.co.oblato.crossroadtales.resources.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;

/** Unity starts and stops the service through the plug-in. */
@RunWith(RobolectricTestRunner.class)
public class StoForegroundServicePluginJavaTest {

    /**
     * Counts callbacks held in MediaRouter's process-wide static state, the private sStatic object
     * and its mCallbacks collection; it is 1 while a service runs and 0 after it stops.
     */
    static int mediaRouterCallbackCount() {
        Object routerStatic = ReflectionHelpers.getStaticField(MediaRouter.class, "sStatic");
        return ReflectionHelpers.<Collection<?>>getField(routerStatic, "mCallbacks").size();
    }

    /**
     * Reads the shadow's private audioDeviceCallbacks collection, because AudioManager has no
     * public way to count registered device callbacks.
     */
    static int audioDeviceCallbackCount(AudioManager audioManager) {
        return ReflectionHelpers.<Collection<?>>getField(shadowOf(audioManager), "audioDeviceCallbacks").size();
    }

    /** Robolectric keeps static fields between tests: destroy the service that a test left running. */
    @After
    public void destroyService() {
        // Calling onDestroy directly ends an instance a test left behind without needing its
        // controller; the null check covers tests that destroyed the service themselves or never
        // started one.
        StoForegroundService service = StoForegroundService.getInstance();
        if (service != null) {
            service.onDestroy();
        }
    }

    @Test
    public void startServiceShowsTheNotificationAndRegistersBothCallbacks() {
        StoForegroundService service = StartExample.start("Title", "Message", "channel-id", "Channel name", "pw_notification").get();

        // The third argument to start, "channel-id", becomes both the notification's channel and
        // the NotificationChannel's id, and the fourth, "Channel name", becomes the channel's
        // display name.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Message", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("channel-id", notification.getChannelId());
        // The icon name "pw_notification" is looked up as a drawable and resolves to
        // R.drawable.pw_notification; StartExample shows that an unknown name gives no icon.
        assertEquals(R.drawable.pw_notification, notification.getSmallIcon().getResId());
        NotificationChannel channel = service.getSystemService(NotificationManager.class).getNotificationChannel("channel-id");
        assertEquals("Channel name", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertSame(service, StoForegroundService.getInstance());
        // One callback of each kind per running service; the stop and task-removal tests expect
        // both counts to fall back to 0.
        assertEquals(1, mediaRouterCallbackCount());
        assertEquals(1, audioDeviceCallbackCount(service.getSystemService(AudioManager.class)));
    }

    @Test
    public void stopServiceTurnsSpeakerphoneOffRemovesCallbacksAndStops() {
        ServiceController<StoForegroundService> controller = StartExample.start("Title", "Message", "channel-id", "Channel name", "pw_notification");
        AudioManager audioManager = controller.get().getSystemService(AudioManager.class);
        // Speakerphone is turned on first so the assertion after StopService proves that the
        // service turned it off.
        audioManager.setSpeakerphoneOn(true);

        StoForegroundServicePluginJava.StopService();

        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(0, mediaRouterCallbackCount());
        assertEquals(0, audioDeviceCallbackCount(audioManager));
        // StopService stops through the activity, so the stop intent is read from
        // UnityPlayer.currentActivity's shadow; Robolectric only records it, hence the explicit
        // controller.destroy before getInstance is checked for null.
        Intent stopped = shadowOf(UnityPlayer.currentActivity).getNextStoppedService();
        assertEquals(StoForegroundService.class.getName(), stopped.getComponent().getClassName());
        controller.destroy();
        assertNull(StoForegroundService.getInstance());
    }

    @Test
    public void stopServiceWithNoServiceOnlyAsksToStop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        audioManager.setSpeakerphoneOn(true);

        StoForegroundServicePluginJava.StopService();

        // With no running instance, speakerphone stays on: StopService touches audio only through
        // a service, yet it still sends the stop intent.
        assertTrue(audioManager.isSpeakerphoneOn());
        assertNotNull(shadowOf(activity).getNextStoppedService());
    }
}
