/*
 * Tests SRActivity under Robolectric by giving the device a recognition service and then acting as
 * the recognizer through its shadow. The tests cover partial results, final results, errors, the
 * close and mic buttons, and leaving the screen. The checks look at the display text, the mic
 * background, toasts and whether the recognizer was destroyed. matches() and
 * addRecognitionService() are package-private so that MainActivityTest and ChannelExample can
 * reuse them.
 */
package com.dalvemex.vn1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SRActivityTest {
    /**
     * The prompt the screen shows while listening.
     */
    private static final String PROMPT = "Nói: Số hiệu, Tên văn bản, Nội dung cần tìm,...";
    private ActivityController<SRActivity> controller;
    private SRActivity screen;

    /**
     * Builds a results bundle in which the first text is the top match; the screen returns that
     * first text.
     */
    static Bundle matches(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    /** Gives the device a speech recognition service. */
    static void addRecognitionService() {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Service");
        // addServiceIfNotPresent keeps a second call from registering the same service twice.
        packageManager.addServiceIfNotPresent(service);
        // Matching RecognitionService.SERVICE_INTERFACE is what makes SpeechRecognizer report
        // recognition as available.
        packageManager.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** Opens the screen on a device that has a recognition service. */
    private ShadowSpeechRecognizer open() {
        addRecognitionService();
        controller = Robolectric.buildActivity(SRActivity.class).setup();
        screen = controller.get();
        // Runs the tasks posted during setup, so the recognizer exists and has been started before
        // its shadow is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private String display() {
        return ((TextView) screen.findViewById(R.id.displayTV)).getText().toString();
    }

    private int micBackground() {
        // The resource id that the background drawable was created from tells the active look from
        // the inactive one.
        return shadowOf(screen.findViewById(R.id.btnMic).getBackground()).getCreatedFromResId();
    }

    @Test
    public void listensOnOpenAndReleasesOnLeaving() {
        ShadowSpeechRecognizer recognizer = open();

        Intent listening = recognizer.getLastRecognizerIntent();
        // Listening uses Vietnamese, the free-form model and partial results.
        assertEquals("vi-VN", listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertTrue(listening.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        assertEquals(PROMPT, display());

        // Leaving the screen through destroy releases the recognizer.
        controller.pause().stop().destroy();
        assertTrue(recognizer.isDestroyed());
    }

    @Test
    public void partialTextShowsAndTheFirstResultFinishes() {
        ShadowSpeechRecognizer recognizer = open();
        recognizer.triggerOnPartialResults(matches("tra cứu"));
        assertEquals("tra cứu", display());
        // An empty partial result leaves the last text showing.
        recognizer.triggerOnPartialResults(matches(""));
        assertEquals("tra cứu", display());

        // Of two final matches, the first becomes the result.
        recognizer.triggerOnResults(matches("tra cứu luật", "tra cứu lúc"));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("tra cứu luật", shadowOf(screen).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void closeReturnsAnEmptyResult() {
        ShadowSpeechRecognizer recognizer = open();
        // The close button finishes the screen with RESULT_OK and an empty result, and it releases
        // the recognizer.
        screen.findViewById(R.id.imgClose).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("", shadowOf(screen).getResultIntent().getStringExtra("result"));
        assertTrue(recognizer.isDestroyed());
    }

    @Test
    public void micButtonStopsAndStartsListening() {
        ShadowSpeechRecognizer first = open();
        // Calling this directly acts as the start of speech, which switches the mic to its active
        // background.
        screen.onBeginningOfSpeech();
        assertEquals(R.drawable.bg_button_active, micBackground());

        // A tap while listening destroys the recognizer and shows the timeout message.
        screen.findViewById(R.id.btnMic).performClick();
        assertTrue(first.isDestroyed());
        assertEquals(R.drawable.bg_button_deactive, micBackground());
        assertEquals("Đã hết thời gian chờ. Vui lòng chạm vào micro để nói lại", display());

        // A second tap creates a new recognizer; idling lets it start before it is checked.
        screen.findViewById(R.id.btnMic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        assertEquals(PROMPT, display());
    }

    @Test
    public void errorsShowTheirTextAndNoMatchReleasesTheRecognizer() {
        ShadowSpeechRecognizer recognizer = open();
        // A network error toasts its English text and shows a generic message, but keeps the
        // recognizer.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        assertEquals("Đã có lỗi xảy ra", display());
        assertFalse(recognizer.isDestroyed());

        // No match, unlike the network error, destroys the recognizer.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("No match", ShadowToast.getTextOfLatestToast());
        assertTrue(recognizer.isDestroyed());
    }

    @Test
    public void deviceWithoutRecognitionServiceGetsTheToast() {
        // No service is registered here, so the screen only shows the toast and creates no
        // recognizer.
        screen = Robolectric.setupActivity(SRActivity.class);

        assertEquals("Thiết bị của bạn không hỗ trợ tìm bằng giọng nói", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
}
