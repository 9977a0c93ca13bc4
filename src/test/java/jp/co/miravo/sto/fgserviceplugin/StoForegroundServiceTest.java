/*
 * Starts the service through StartExample.start before each test, calls onDestroy after it, and
 * drives the framework callbacks the service registered. Route updates are injected into
 * MediaRouter's private static state, audio devices are added to the shadow AudioManager, and task
 * removal is called directly. A USB route must turn speakerphone off and become the selected route
 * again within a polling deadline, even after another route is chosen, while other routes leave
 * speakerphone alone. A USB headset must become the communication device with the mode set back to
 * normal, while other device types change neither. Task removal must make the service stop itself
 * and, after onDestroy, leave no callbacks.
 */
package jp.co.miravo.sto.fgserviceplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRoutesInfo;
import android.media.MediaRouter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What the running service does when audio routes, audio devices or the game's task change. */
@RunWith(RobolectricTestRunner.class)
public class StoForegroundServiceTest {

    private StoForegroundService service;
    private AudioManager audioManager;

    @Before
    public void startService() {
        // A fresh service for each test; the earlier test's instance was destroyed in
        // destroyService.
        service = StartExample.start("Title", "Message", "channel-id", "Channel name", "pw_notification").get();
        audioManager = service.getSystemService(AudioManager.class);
    }

    @After
    public void destroyService() {
        service.onDestroy();
    }

    /** Does what the system does when its audio routes change: the main type names the default route. */
    private static void updateAudioRoutes(int mainType, String bluetoothName) {
        // MediaRouter keeps its routes in a private static object, and calling its
        // updateAudioRoutes with a filled AudioRoutesInfo changes the default route and notifies
        // registered callbacks. For example, MAIN_USB gives a default route named "USB", as
        // asserted below.
        AudioRoutesInfo routes = new AudioRoutesInfo();
        routes.mainType = mainType;
        routes.bluetoothName = bluetoothName;
        Object routerStatic = ReflectionHelpers.getStaticField(MediaRouter.class, "sStatic");
        ReflectionHelpers.callInstanceMethod(routerStatic, "updateAudioRoutes", ClassParameter.from(AudioRoutesInfo.class, routes));
    }

    @Test
    public void usbRouteTurnsSpeakerphoneOffAndIsSelectedAgainAfterTwoSeconds() throws InterruptedException {
        MediaRouter router = service.getSystemService(MediaRouter.class);
        // A Bluetooth route, selected after USB appears, shows that the service selects USB again.
        updateAudioRoutes(AudioRoutesInfo.MAIN_SPEAKER, "Headset");
        // After a speaker main type with a Bluetooth name, the selected live-audio route is the
        // Bluetooth one; it is kept so it can be selected again later.
        MediaRouter.RouteInfo bluetooth = router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        audioManager.setSpeakerphoneOn(true);

        // The Bluetooth name is the same as before, so only the main type changes, giving a USB
        // default route.
        updateAudioRoutes(AudioRoutesInfo.MAIN_USB, "Headset");
        MediaRouter.RouteInfo usb = router.getDefaultRoute();
        assertEquals("USB", usb.getName().toString());
        // Speakerphone is still on right after this selection, so the service's response to the
        // USB route is deferred, not synchronous.
        router.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, bluetooth);
        assertTrue(audioManager.isSpeakerphoneOn());

        // The loop polls every 100 ms for up to 10 s until speakerphone is off and USB is selected
        // again, which allows for the two-second delay in the test's name; on timeout the
        // assertions below show which part failed.
        long deadline = System.currentTimeMillis() + 10000;
        while ((audioManager.isSpeakerphoneOn() || router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO) != usb)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertFalse(audioManager.isSpeakerphoneOn());
        assertSame(usb, router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO));
    }

    @Test
    public void otherRouteLeavesSpeakerphoneOn() throws InterruptedException {
        audioManager.setSpeakerphoneOn(true);

        updateAudioRoutes(AudioRoutesInfo.MAIN_HEADPHONES, null);
        // Sleeps past that delay so that any deferred change would already have happened.
        Thread.sleep(3000);

        assertTrue(audioManager.isSpeakerphoneOn());
    }

    /** Plugs in a device that can take calls while a call mode is set. */
    private static AudioDeviceInfo addDevice(AudioManager audioManager, int type) {
        // Order matters: the device is made available for communication and the mode is set to
        // MODE_IN_COMMUNICATION before addOutputDevice notifies callbacks; idling the main looper
        // then delivers the callback to the service.
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        shadowOf(audioManager).addAvailableCommunicationDevice(device, false);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        shadowOf(audioManager).addOutputDevice(device, true);
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    @Test
    public void usbDeviceBecomesTheCommunicationDevice() {
        AudioDeviceInfo usbHeadset = addDevice(audioManager, AudioDeviceInfo.TYPE_USB_HEADSET);

        // The service made the USB headset the communication device and restored MODE_NORMAL.
        assertSame(usbHeadset, audioManager.getCommunicationDevice());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }

    @Test
    public void otherDeviceIsOnlyLogged() {
        addDevice(audioManager, AudioDeviceInfo.TYPE_WIRED_HEADSET);

        // A wired headset leaves both the communication device and the call mode as they were.
        assertNull(audioManager.getCommunicationDevice());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
    }

    @Test
    public void removingTheGamesTaskStopsTheServiceAndItsCallbacks() {
        // Called directly with an empty intent, as the system would when the game's task is
        // removed; the service must respond with stopSelf.
        service.onTaskRemoved(new Intent());

        assertTrue(shadowOf(service).isStoppedBySelf());
        // Android destroys the service that stopped itself.
        service.onDestroy();
        // The counts reach 0 only through onDestroy, not through the stopSelf call itself.
        assertEquals(0, StoForegroundServicePluginJavaTest.mediaRouterCallbackCount());
        assertEquals(0, StoForegroundServicePluginJavaTest.audioDeviceCallbackCount(audioManager));
    }
}
