/*
 * Tests MainActivity's channel methods under Robolectric. Each test sends a call through the stub
 * messenger as the UI engine would, then acts as the system by delivering permission results,
 * download-complete broadcasts and the results of started activities. It then checks what the
 * activity queued, showed, notified or replied. Request code 1 belongs to the storage permission
 * and 2 to the microphone, and grant() must be passed the matching one.
 */
package com.dalvemex.vn1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import channel.PlatformCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import zendesk.chat.Chat;
import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatMenuAction;
import zendesk.chat.PreChatFormFieldStatus;
import zendesk.classic.messaging.MessagingActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String URL = "https://example.com/files/report.pdf";
    private MainActivity activity;
    /**
     * Collects channel replies in arrival order; JUnit builds a new test object for each test, so
     * every test starts with an empty list.
     */
    private final List<Object> replies = new ArrayList<>();

    @Before
    public void setUp() {
        // setupActivity runs the activity through create, start and resume, so its handler is on
        // the messenger before any call; the stub's send silently drops a message for a channel
        // with no handler.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** What the UI engine does: one method call on "tvpl/MyChannel", the replies kept. */
    private void call(String method, String... keysAndValues) {
        Map<String, String> arguments = new HashMap<>();
        // Pairs the arguments as key, value: ("url", URL, "fileName", "report.pdf") gives two
        // entries, and an odd count fails on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send("tvpl/MyChannel", new PlatformCall(method, arguments), replies::add);
    }

    private void grant(String permission, int requestCode) {
        // The grant is recorded before the result is delivered, so the activity's own check inside
        // onRequestPermissionsResult passes.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(requestCode, new String[]{permission},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private void completeDownload(long id, int status) {
        // Sets the status first, because the activity reads it after the broadcast to pick the
        // success or failure toast.
        shadowOf(downloads().getRequest(id)).setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Broadcasts reach receivers only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The activity uses notification id 1; null when nothing was posted.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void downloadFileWithPermissionQueuesTheRequest() {
        // Granted beforehand, so the call queues the download at once with no request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        call("downloadFile", "url", URL, "fileName", "report.pdf");

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, downloads().getRequestCount());
        long id = activity.pendingDownloadIds.get(0);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        assertEquals(URL, request.getUri().toString());
        assertEquals("report.pdf", request.getTitle());
        assertTrue(request.getDestination().getPath().endsWith("/Download/DalveMex/report.pdf"));
        // Both network types are allowed, and roaming is not.
        assertEquals(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI,
                request.getAllowedNetworkTypes());
        assertFalse(request.getAllowedOverRoaming());
        assertTrue(request.getVisibleInDownloadsUi());
    }

    @Test
    public void downloadFileOnAndroid13AndLaterNeedsNoStoragePermission() {
        // Nothing is granted and SDK_INT is left as the runner sets it, yet no permission is
        // requested and the download is queued anyway.
        call("downloadFile", "url", URL, "fileName", "report.pdf");

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void downloadFileWithoutPermissionAsksAndDownloadsOnceGranted() {
        // Forcing SDK level 32 (S_V2) makes the activity ask for the storage permission before
        // downloading.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        call("downloadFile", "url", URL, "fileName", "report.pdf");

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Nothing is queued until the grant arrives.
        assertEquals(0, downloads().getRequestCount());

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
        // The grant with code 1 resumes the pending request, so its URL and title are the ones
        // from the call.
        ShadowDownloadManager.ShadowRequest request =
                shadowOf(downloads().getRequest(activity.pendingDownloadIds.get(0)));
        assertEquals(URL, request.getUri().toString());
        assertEquals("report.pdf", request.getTitle());
    }

    @Test
    public void downloadCompleteDismissesToastsAndNotifies() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        call("downloadFile", "url", URL, "fileName", "report.pdf");
        completeDownload(activity.pendingDownloadIds.get(0), DownloadManager.STATUS_SUCCESSFUL);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tải văn bản thành công", ShadowToast.getTextOfLatestToast());
        Notification notification = notification();
        assertEquals("tvpl_download_channel", notification.getChannelId());
        assertEquals("Tải văn bản thành công", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_download_completed_24dp, notification.getSmallIcon().getResId());
        // The notification clears when tapped, and its content intent opens the system downloads
        // view.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS,
                shadowOf(notification.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void failedDownloadOrRefusedLinkToastsTheFailureAndPostsNoNotification() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        call("downloadFile", "url", URL, "fileName", "report.pdf");
        completeDownload(activity.pendingDownloadIds.get(0), DownloadManager.STATUS_FAILED);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tải văn bản thất bại", ShadowToast.getTextOfLatestToast());
        // A failed download posts no notification.
        assertNull(notification());

        call("downloadFile", "url", "ftp://example.com/report.pdf", "fileName", "report.pdf");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void olderDownloadCompletingPostsNoNotification() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        call("downloadFile", "url", URL, "fileName", "old.pdf");
        long older = activity.pendingDownloadIds.get(0);
        // Queues a second, newer download while the first is still pending.
        call("downloadFile", "url", URL, "fileName", "new.pdf");
        // Completing the older download still gives the success toast. The notification is not
        // posted, because a newer download is pending.
        completeDownload(older, DownloadManager.STATUS_SUCCESSFUL);

        assertEquals("Tải văn bản thành công", ShadowToast.getTextOfLatestToast());
        assertNull(notification());
    }

    /** Opens SRActivity as the call started it, lets it return text, and hands its result back. */
    @Test
    public void startSpeechRecognizerRepliesWithTheSpokenText() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call("startSpeechRecognizer");

        // The screen is started for a result, and that result becomes the channel reply.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SRActivity.class.getName(), started.intent.getComponent().getClassName());
        SRActivity screen = Robolectric.buildActivity(SRActivity.class, started.intent).setup().get();
        // No recognition service is added here, so the screen has no recognizer; its listener
        // method is called directly instead.
        screen.onResults(SRActivityTest.matches("tra cứu luật đất đai"));
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());

        // Exactly one reply, carrying the first match.
        assertEquals(List.of("tra cứu luật đất đai"), replies);
    }

    @Test
    public void startSpeechRecognizerWithoutPermissionAsksThenOpensTheScreen() {
        call("startSpeechRecognizer");

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // Asking for the permission is recorded as a started activity. It must be consumed here so
        // that the next started activity read after the grant is SRActivity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        grant(Manifest.permission.RECORD_AUDIO, 2);
        assertEquals(SRActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startSpeechRecognizerRepliesEmptyWhenDeniedOrLeftWithBack() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call("startSpeechRecognizer");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        SRActivity screen = Robolectric.buildActivity(SRActivity.class, started.intent).setup().get();
        screen.onBackPressed();
        // The result comes back with no data intent; the activity still replies with an empty
        // string.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        call("startSpeechRecognizer");
        // A denial with request code 2 also gives an empty reply without opening the screen.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});

        // Two empty replies: one from leaving with back, one from the denial.
        assertEquals(List.of("", ""), replies);
    }

    @Test
    public void openChatSetsTheVisitorAndOpensMessaging() {
        call("openChat", "chat_key", "key-123", "chat_name", "Lan", "chat_email", "lan@example.com",
                "chat_phone", "0901234567");

        // The stub Chat keeps the key and visitor details, so the test reads them back from it.
        assertEquals("key-123", Chat.INSTANCE.getAccountKey());
        assertEquals("Lan", Chat.INSTANCE.providers().profileProvider().getVisitorInfo().name);
        assertEquals("0901234567", Chat.INSTANCE.providers().profileProvider().getVisitorInfo().phoneNumber);
        assertEquals("lan@example.com", Chat.INSTANCE.providers().profileProvider().getVisitorInfo().email);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagingActivity.class.getName(), opened.getComponent().getClassName());
        // The chat screen gets the app logo as its icon and a serialized configuration.
        assertEquals(R.drawable.ic_logo, opened.getIntExtra(MessagingActivity.EXTRA_ICON, 0));
        assertTrue(opened.hasExtra(MessagingActivity.EXTRA_ENGINE));
        ChatConfiguration configuration =
                (ChatConfiguration) opened.getSerializableExtra(MessagingActivity.EXTRA_CONFIGURATION);
        assertFalse(configuration.preChatFormEnabled);
        assertTrue(configuration.agentAvailabilityEnabled);
        assertTrue(configuration.offlineFormEnabled);
        assertEquals(PreChatFormFieldStatus.REQUIRED, configuration.nameFieldStatus);
        assertEquals(PreChatFormFieldStatus.REQUIRED, configuration.phoneFieldStatus);
        assertEquals(PreChatFormFieldStatus.REQUIRED, configuration.emailFieldStatus);
        assertEquals(List.of(ChatMenuAction.END_CHAT), List.of(configuration.chatMenuActions));
    }
}
