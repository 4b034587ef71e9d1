/*
 * Drives MainActivity under Robolectric the way the UI engine would, then acts out the system's
 * and the user's replies for the chosen method and prints each step. Control passes through one of
 * three branches. A download is queued, completed by broadcast, and the resulting toast and
 * notification are read. Speech recognition opens SRActivity, feeds it spoken text, and returns
 * its result to MainActivity. Any other method just reports the screen it opened. Arguments come
 * only from the six named system properties.
 */
package com.dalvemex.vn1;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import channel.PlatformCall;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/**
 * The UI engine's part, and no more: launches MainActivity, sends one call on "tvpl/MyChannel" whose
 * method and arguments come from -Dcall=... and -Dkey=value, plays the user's and the system's part,
 * and prints what came of it. Run by the README; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {
    @Test
    public void run() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity host = shadowOf(activity);
        // Without -Dcall the run exercises the download path.
        String method = System.getProperty("call", "downloadFile");
        Map<String, String> arguments = new HashMap<>();
        // Only these six keys are forwarded; an unset property leaves its key out of the map, so
        // the activity's argument lookup for it yields null.
        for (String key : new String[]{"url", "fileName", "chat_key", "chat_name", "chat_email", "chat_phone"}) {
            if (System.getProperty(key) != null) {
                arguments.put(key, System.getProperty(key));
            }
        }
        System.out.println("call: " + method + " " + arguments);
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send("tvpl/MyChannel",
                new PlatformCall(method, arguments), reply -> System.out.println("reply: \"" + reply + "\""));

        // Stays null when nothing was asked, for example when the permission is already held.
        ShadowActivity.PermissionsRequest asked = host.getLastRequestedPermission();
        if (asked != null) {
            System.out.println("asked for " + asked.requestedPermissions[0] + " (request code "
                    + asked.requestCode + "), and the user grants it");
            // Asking for a permission also records a started activity. Taking it off the queue
            // here keeps it from being read as the screen opened by the call in the branches
            // below.
            host.getNextStartedActivity();
            // Granted in the shadow application first, so a permission check made while the result
            // is handled already sees it as held.
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }

        if (method.equals("downloadFile")) {
            // Assumes the call, possibly after the grant above, queued at least one download; the
            // first queued id is the one completed below.
            long id = activity.pendingDownloadIds.get(0);
            DownloadManager.Request request =
                    shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
            System.out.println("queued download " + id + ": " + shadowOf(request).getUri() + " titled \""
                    + shadowOf(request).getTitle() + "\", saved as " + shadowOf(request).getDestination());
            // The status must be set before the broadcast, because the activity reads it to choose
            // between the success and the failure outcome.
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            // Runs the main-looper tasks, so the broadcast is delivered before the toast and
            // notification are read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("download complete, toast: " + ShadowToast.getTextOfLatestToast());
            // The activity posts its download notification under id 1; a null here means nothing
            // was posted.
            Notification notification = shadowOf((NotificationManager) activity.getSystemService(
                    Context.NOTIFICATION_SERVICE)).getNotification(1);
            System.out.println("notification 1 on " + notification.getChannelId() + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        } else if (method.equals("startSpeechRecognizer")) {
            ShadowActivity.IntentForResult started = host.getNextStartedActivityForResult();
            System.out.println("screen opened: " + started.intent.getComponent().getClassName());
            // Without a registered recognition service, SRActivity shows its "not supported" toast
            // and never creates a recognizer.
            SRActivityTest.addRecognitionService();
            SRActivity screen = Robolectric.buildActivity(SRActivity.class, started.intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            String spoken = System.getProperty("spoken", "tra cứu văn bản");
            System.out.println("the user says: " + spoken);
            // The screen takes the first match as its result and finishes.
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(SRActivityTest.matches(spoken));
            // Passing the screen's result back makes MainActivity send the channel reply.
            host.receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        } else {
            // For example, openChat starts the messaging screen. Null means the call started
            // nothing.
            Intent opened = host.getNextStartedActivity();
            System.out.println("screen opened: " + (opened == null ? "none" : opened.getComponent().getClassName()
                    + " " + opened.getExtras()));
        }
    }
}
