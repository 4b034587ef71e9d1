/*
 * Hosts the Flutter UI and answers three calls on the "tvpl/MyChannel" platform channel:
 * downloadFile, startSpeechRecognizer and openChat. A download is checked for storage permission
 * and queued with DownloadManager. It is then finished by the completion receiver registered in
 * onCreate, which hides the progress dialog, toasts the outcome and posts a notification once the
 * tracked id is done. Speech recognition checks microphone permission, runs SRActivity for a
 * result and returns its text through the stored channel reply. The url, file name and reply are
 * kept in fields so the permission callback can resume the interrupted request.
 */
package com.dalvemex.vn1;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import callback.ServiceCallback;
import callback.ServiceError;

import channel.PlatformCall;
import channel.PlatformChannel;

import io.flutter.embedding.android.FlutterActivity;

import java.util.ArrayList;

import zendesk.chat.Chat;
import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;
import zendesk.chat.ChatMenuAction;
import zendesk.chat.PreChatFormFieldStatus;
import zendesk.chat.VisitorInfo;
import zendesk.classic.messaging.MessagingActivity;

public class MainActivity extends FlutterActivity {
    /**
     * Request code for SRActivity; onActivityResult only handles results carrying it, and answers
     * the stored reply for them.
     */
    private static final int REQUEST_SPEECH = 200;
    /**
     * Kept from the last downloadFile call so onRequestPermissionsResult can retry the same
     * download once storage permission is granted.
     */
    String downloadUrl;
    String downloadFileName;
    private long lastDownloadId;
    /**
     * Ids whose completion should raise the notification. startDownload clears it before adding,
     * so it holds at most the newest download's id.
     */
    ArrayList<Long> pendingDownloadIds = new ArrayList<>();
    ProgressDialog progressDialog;
    private DownloadManager downloadManager;
    /**
     * Reply of the latest startSpeechRecognizer call. A later call overwrites it, so only the
     * newest call gets an answer.
     */
    private PlatformChannel.Reply speechResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once and reused: startDownload shows it, and either the completion receiver or
        // the enqueue failure path dismisses it.
        progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setMessage("Đang tải văn bản...");

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Registered here and unregistered in onDestroy, so completion broadcasts are handled only
        // while this activity exists.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The channel name has to match the one used on the Dart side; each branch below compares
        // call.method in turn.
        new PlatformChannel(this.getFlutterEngine().getDartExecutor().getBinaryMessenger(), "tvpl/MyChannel").setCallHandler(new PlatformChannel.CallHandler() {
            @Override
            public void onCall(@NonNull PlatformCall call, @NonNull PlatformChannel.Reply result) {

                // The url and file name are stored before starting, so a permission prompt can be
                // followed by the same download.
                if (call.method.equals("downloadFile")) {
                    downloadUrl = call.argument("url");
                    downloadFileName = call.argument("fileName");
                    startDownload(downloadUrl, downloadFileName);
                }
                if (call.method.equals("startSpeechRecognizer")) {
                    startSpeechRecognition();
                    // The reply is stored for later, since the text comes back through
                    // onActivityResult, or through onRequestPermissionsResult when the permission
                    // is denied.
                    speechResult = result;
                }

                if (call.method.equals("openChat")) {
                    String key = call.argument("chat_key");
                    String name = call.argument("chat_name");
                    String email = call.argument("chat_email");
                    String phone = call.argument("chat_phone");

                    // The chat library is initialised with the key from Dart on every openChat
                    // call. The visitor profile is then set from the passed name, phone and email,
                    // and the callback only prints the outcome.
                    Chat.INSTANCE.init(MainActivity.this, key);
                    Chat.INSTANCE.providers().profileProvider().setVisitorInfo(VisitorInfo.builder()
                                    .withName(name)
                                    .withPhoneNumber(phone)
                                    .withEmail(email)
                                    .build(),

                            new ServiceCallback<Void>() {
                                @Override
                                public void onError(@NonNull ServiceError error) {
                                    System.out.println("Callback error: ");
                                }

                                @Override
                                public void onSuccess(Void value) {
                                    System.out.println("Callback successful");
                                }
                            });
                    ChatEngine chatEngine = ChatEngine.engine();
                    // Visitor details come from setVisitorInfo above. The pre-chat form is turned
                    // off, the offline form is on, and the chat menu offers only ending the chat.
                    ChatConfiguration chatConfiguration = ChatConfiguration.builder()
                            .withPreChatFormEnabled(false)
                            .withAgentAvailabilityEnabled(true)
                            .withOfflineFormEnabled(true)
                            .withNameFieldStatus(PreChatFormFieldStatus.REQUIRED)
                            .withPhoneFieldStatus(PreChatFormFieldStatus.REQUIRED)
                            .withEmailFieldStatus(PreChatFormFieldStatus.REQUIRED)
                            .withChatMenuActions(ChatMenuAction.END_CHAT)
                            .build();

                    // Opens the chat screen over this activity with the engine and configuration
                    // built above.
                    MessagingActivity.builder()
                            .withEngines(chatEngine).withBotAvatarDrawable(R.drawable.ic_logo)
                            .show(MainActivity.this, chatConfiguration);
                }
            }

        });

    }

    /**
     * From Android 13 WRITE_EXTERNAL_STORAGE is never granted, and DownloadManager needs none to save
     * into the public Downloads folder.
     */
    private boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasRecordAudioPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Without permission the request goes to requestStoragePermission and is resumed from
     * onRequestPermissionsResult with request code 1.
     */
    private void startDownload(String url, String fileName) {
        if (hasStoragePermission()) {
            progressDialog.show();
            try {
                // Clearing first means a completion broadcast for an older download no longer
                // counts toward the notification.
                pendingDownloadIds.clear();
                Uri uri = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(uri);

                // Mobile and Wi-Fi are both allowed, but not while roaming.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
                request.setTitle(fileName);
                request.setDescription("");
                request.setVisibleInDownloadsUi(true);
                // Saved as Downloads/DalveMex/<fileName>, with fileName used as given.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "DalveMex/" + fileName);

                long downloadID = downloadManager.enqueue(request);// enqueue puts the download request in the queue.
                lastDownloadId = downloadID;
                // This id is what the completion receiver looks for when deciding whether to post
                // the notification.
                pendingDownloadIds.add(downloadID);
            } catch (Exception exception) {
                // A link DownloadManager refuses, such as one that is not http or https.
                progressDialog.dismiss();
                Toast.makeText(this, "Tải văn bản thất bại", Toast.LENGTH_SHORT).show();
            }
        } else {
            requestStoragePermission();
        }


    }

    /**
     * Request code 1 must match the check in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        }, 1);
    }

    /**
     * Request code 2 links the answer back to speech recognition in onRequestPermissionsResult.
     */
    private void requestRecordAudioPermission() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.RECORD_AUDIO,
        }, 2);
    }

    /**
     * Opens SRActivity right away when the microphone is allowed; otherwise it asks first and lets
     * onRequestPermissionsResult start it.
     */
    private void startSpeechRecognition() {
        if (hasRecordAudioPermission()) {
            Intent intent = new Intent(MainActivity.this, SRActivity.class);
            startActivityForResult(intent, REQUEST_SPEECH);
        } else {
            requestRecordAudioPermission();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both recognition and the close button return RESULT_OK with a "result" extra. Close
        // sends an empty string, and so does the back button's cancel, so Dart still gets an answer.
        if (requestCode == REQUEST_SPEECH && resultCode == RESULT_OK) {
            if (data != null) {
                // The "result" key is the one SRActivity fills in its return intent.
                String result = data.getStringExtra("result");
                speechResult.success(result);
            }
        } else if (requestCode == REQUEST_SPEECH) {
            // Any other result code for the speech request is answered with an empty string.
            speechResult.success("");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // only resume the action whose permission was requested
        if (requestCode == 1 && hasStoragePermission()) {
            // Reuses the url and name saved by the downloadFile call.
            startDownload(downloadUrl, downloadFileName);
        }

        // Same launch as startSpeechRecognition, now that the microphone is granted.
        if (requestCode == 2 && hasRecordAudioPermission()) {
            Intent intent = new Intent(MainActivity.this, SRActivity.class);
            startActivityForResult(intent, REQUEST_SPEECH);
        } else if (requestCode == 2) {
            // Denied: the speech call is answered with "" rather than left waiting.
            speechResult.success("");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadCompleteReceiver);
    }

    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The dialog and toast run for every completion broadcast, before it is known which id
            // finished. A download that failed gets the failure toast and no notification.
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                progressDialog.dismiss();
                // The id is -1 when the extra is missing; isDownloadSuccessful then finds no row
                // and reports failure.
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (!isDownloadSuccessful(downloadId)) {
                    Toast.makeText(MainActivity.this, "Tải văn bản thất bại", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(MainActivity.this, "Tải văn bản thành công", Toast.LENGTH_SHORT).show();

                Log.e("IN", "" + downloadId);

                // downloadId is a long, so it boxes to Long and this removes by value rather than
                // by index. For example, with [42] pending, completion of 42 empties the list and
                // posts the notification, while completion of an earlier 41 leaves [42] and posts
                // none.
                pendingDownloadIds.remove(downloadId);

                if (pendingDownloadIds.size() == 0) {

                    Log.e("INSIDE", "" + downloadId);
                    try {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        String NOTIFICATION_CHANNEL_ID = "tvpl_download_channel";
                        // Channels exist from Android 8.0. Creating the same channel id again on
                        // each completion still leaves a single channel.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


                            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "tvpl_tvchannel_01", NotificationManager.IMPORTANCE_HIGH);


                            notificationManager.createNotificationChannel(notificationChannel);
                        }

                        // Tapping the notification opens the system downloads list rather than the
                        // file itself.
                        Intent mainIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);

                        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12
                        // and later.
                        PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.this, NOTIFICATION_CHANNEL_ID);
                        builder.setContentTitle("").setContentText("Tải văn bản thành công")

                                .setSmallIcon(R.mipmap.ic_download_completed_24dp)
                                .setContentIntent(pendingIntent);
                        builder.setAutoCancel(true);


                        // The id is fixed at 1, so a later completion replaces the earlier
                        // notification instead of adding another.
                        notificationManager.notify(1, builder.build());
                    } catch (Exception exception) {


                    }
                }

            }
        }
    };

    private boolean isDownloadSuccessful(long downloadId) {
        // Filtering by one id gives at most one row. An empty cursor makes moveToFirst false, so
        // unknown ids count as failures, and the cursor is closed in finally on both paths.
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        try {
            return cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        } finally {
            cursor.close();
        }
    }
}
