/*
 * Runs a foreground service that shows a notification built from static fields and then watches
 * audio routing. Each start re-registers a MediaRouter callback for live audio routes and, from
 * API 23, an AudioDeviceCallback. A route named "USB" leads to a delayed speakerphone-off and
 * selection of that route, and on API 31+ an added USB audio device becomes the communication
 * device. A weak static reference lets the plugin reach the running instance, and
 * ClearMediaRouterCallback unregisters both callbacks, both from the plugin and from onDestroy.
 * The static notification fields must be assigned before the service starts, because
 * onStartCommand reads them.
 */
package jp.co.miravo.sto.fgserviceplugin;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class StoForegroundService extends Service {

  /**
   * Held weakly, so this static field does not keep a destroyed service from being collected; it
   * is set at the end of onStartCommand and cleared in onDestroy.
   */
  private static WeakReference<StoForegroundService> msInstance;
  /**
   * These statics are written by the plugin's StartService before the start intent is sent.
   * notificationChannelName also serves as the channel id.
   */
  public static String notificationTitle;
  public static String notificationMessage;
  public static String notificationChannelName;
  public static String notificationChannelDesc;
  public static String notificationIconName;
  /**
   * Non-null only while registered; ClearMediaRouterCallback unregisters it and resets it to null.
   */
  private MediaRouter.Callback mMediaCallback;
  private AudioDeviceCallback mAudioDeviceCallback;

  public StoForegroundService() {}

  public static StoForegroundService getInstance() {
    // Returns null before the first start, after onDestroy, or once the referent has been
    // collected.
    return msInstance != null ? msInstance.get() : null;
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d("Sto", "StoForegroundService.onStartCommand Intent=" + intent.toString());

    NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(getResources().getIdentifier(notificationIconName, "drawable", getApplicationContext().getPackageName()))
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationMessage)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelId = notificationChannelName;
      NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
      // The channel name field becomes the id and the description field becomes the channel's
      // user-visible name.
      NotificationChannel channel = new NotificationChannel(channelId, notificationChannelDesc, NotificationManager.IMPORTANCE_DEFAULT);
      notificationManager.createNotificationChannel(channel);
      notificationBuilder.setChannelId(channelId);
    }
    // After startForegroundService this call has to come promptly; 2 is the id of the notification
    // posted here.
    startForeground(2, notificationBuilder.build());
    Log.d("Sto", "StoForegroundService Start");

    MediaRouter mediaRouter = (MediaRouter)getSystemService(Context.MEDIA_ROUTER_SERVICE);
    // A second start replaces the callbacks of the first.
    if (mMediaCallback != null) {
      mediaRouter.removeCallback(mMediaCallback);
    }
    mMediaCallback = new MediaRouter.Callback() {

      // This timer is shared by all onRouteChanged calls of this callback instance, so a newer USB
      // change can cancel a pending one.
      Timer mTimer;
      public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info)
      {
        Log.v("Sto", "onRouteSelected");
      }
      public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info)
      {
        Log.v("Sto", "onRouteUnselected");
      }
      public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info)
      {
        Log.v("Sto", "onRouteAdded");
      }
      public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info)
      {
        Log.v("Sto", "onRouteRemoved");
      }
      public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo routeInfo) {
        Log.v("Sto", "onRouteChanged name=" + routeInfo.getName());
        // The match is on the exact route name "USB"; any other name only logs.
        if(routeInfo.getName().equals("USB")) {
          Log.v("Sto", "Disabling speakerphone");

          // 時間を置いて無効にする
          if (mTimer != null) {
            // Cancelling restarts the delay. For example, changes at 0 s and 1.5 s produce one
            // run, at 3.5 s.
            mTimer.cancel();
          }
          mTimer = new Timer();
          // The task runs on the Timer's own thread; it turns speakerphone off and then selects
          // the same route for live audio.
          mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
              Log.v("Sto", "Delayed SetSpeakerPhone(false)");
              SetSpeakerPhone(false);
              MediaRouter mediaRouter = (MediaRouter)getSystemService(Context.MEDIA_ROUTER_SERVICE);
              mediaRouter.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, routeInfo);
            }
          }, 2000);
        } else {
          Log.v("Sto", "speakerphone will be enabled");
        }
      }
      public void onRouteGrouped(MediaRouter router, MediaRouter.RouteInfo info, MediaRouter.RouteGroup group, int index) {
        Log.v("Sto", "onRouteGrouped");
      }
      public void onRouteUngrouped(MediaRouter router, MediaRouter.RouteInfo info, MediaRouter.RouteGroup group) {
        Log.v("Sto", "onRouteUngrouped");
      }
      public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo info) {
        Log.v("Sto", "onRouteVolumeChanged");
      }
    };
    // Only live-audio route events reach this callback.
    mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, mMediaCallback);

    final AudioManager audioMgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Unregistering the previous callback keeps a repeated start from leaving two device
      // callbacks registered.
      if (mAudioDeviceCallback != null) {
        audioMgr.unregisterAudioDeviceCallback(mAudioDeviceCallback);
      }
      mAudioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
          Log.v("Sto", "AudioManager.onAudioDevicesAdded");
          super.onAudioDevicesAdded(addedDevices);
          // setCommunicationDevice exists only from API 31, so on API 23 to 30 this callback only
          // logs.
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int type = addedDevices[0].getType();
            if (type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                    type == AudioDeviceInfo.TYPE_USB_ACCESSORY ||
                    type == AudioDeviceInfo.TYPE_USB_HEADSET) {
              Log.v("Sto", "AudioManager.setCommunicationDevice to USB");
              audioMgr.setCommunicationDevice(addedDevices[0]);
              Log.v("Sto", "AudioManager.SetMode : MODE_NORMAL");
              // The USB device is chosen first, then the audio mode is set back to normal.
              audioMgr.setMode(AudioManager.MODE_NORMAL);
            }
          }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
          Log.v("Sto", "AudioManager.onAudioDevicesRemoved");
          super.onAudioDevicesRemoved(removedDevices);
        }
      };
      // The main-looper handler makes both device callbacks run on the main thread.
      audioMgr.registerAudioDeviceCallback(mAudioDeviceCallback, new Handler(getMainLooper()));
    }

    // The instance is published only after both callbacks are registered.
    msInstance = new WeakReference<>(this);
    // The system will not recreate the service after killing it; a new StartService call is
    // needed.
    return START_NOT_STICKY;
  }

  private void SetSpeakerPhone(boolean enabled) {
    Log.v("Sto", "SetSpeakerPhone : " + enabled);
    AudioManager audioMgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    audioMgr.setSpeakerphoneOn(enabled);
  }

  /**
   * Both fields are null after a first call, so a second call only turns speakerphone off again.
   */
  public void ClearMediaRouterCallback() {
    Log.d("Sto", "StoForegroundService.ClearMediaRouterCallback");
    SetSpeakerPhone(false);
    if (mMediaCallback != null) {
      Log.d("Sto", "removing callback");
      MediaRouter mediaRouter = (MediaRouter)getSystemService(Context.MEDIA_ROUTER_SERVICE);
      mediaRouter.removeCallback(mMediaCallback);
      mMediaCallback = null;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (mAudioDeviceCallback != null) {
        AudioManager audioMgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioMgr.unregisterAudioDeviceCallback(mAudioDeviceCallback);
        mAudioDeviceCallback = null;
      }
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Log.d("Sto", "StoForegroundService.onTaskRemoved Intent=" + rootIntent.toString());
    Log.d("Sto", "Main activity killed, StoForegroundService stopping");
    // Stopping here when the task is removed leads to onDestroy, which unregisters the callbacks.
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Log.d("Sto", "StoForegroundService.onConfigurationChanged config=" + newConfig.toString());
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onDestroy() {
    Log.d("Sto", "StoForegroundService Destroy");
    // Callbacks are cleared before the static reference, so getInstance still works during the
    // cleanup.
    ClearMediaRouterCallback();
    msInstance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  private boolean isMainActivityAlive() {
    Activity mainActivity = UnityPlayer.currentActivity;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return !mainActivity.isFinishing() && !mainActivity.isDestroyed();
    }
    else {
      return !mainActivity.isChangingConfigurations() && !mainActivity.isFinishing();
    }
  }
}
