/*
 * Full-screen speech capture started by MainActivity for a result; it begins listening as soon as
 * it opens, asking the platform SpeechRecognizer for Vietnamese free-form speech with partial
 * results. Partial text is shown while the user speaks, and the first final match is returned
 * under the "result" extra before the activity finishes. The close image returns an empty string
 * the same way. The isListening and hasError flags, set by the listener callbacks and the mic
 * button, decide which status line updateStatusText shows. Each start releases any earlier
 * recognizer and creates a fresh one, so at most one is held at a time.
 */
package com.dalvemex.vn1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kuassivi.component.RipplePulseRelativeLayout;

import base.BaseActivity;

import java.util.ArrayList;

import logging.Logger;

public class SRActivity extends BaseActivity
        implements RecognitionListener {
    /**
     * Nulled after every destroy, which lets releaseRecognizer run right after stopListening, as
     * the close and mic handlers do.
     */
    private SpeechRecognizer speechRecognizer;
    /**
     * Built once in onCreate and reused by every startListening.
     */
    private Intent recognizerIntent;
    TextView stateTextView;
    TextView displayTextView;
    RipplePulseRelativeLayout pulseLayout, secondPulseLayout; // our pulsating effect layouts
    ImageButton micButton; // our start / stop listening button, picture changes according to the state
    ImageView closeImage;
    float lastRmsValue;
    /**
     * True from startListening or onReadyForSpeech until a stop, error or release.
     */
    boolean isListening = false;
    /**
     * Set by onError and cleared only by onReadyForSpeech.
     */
    boolean hasError = false;
    boolean recognizerActive;

    private String logTag = "STT";
    long speechTimeoutMs = 2000;

    //updates the current text according to hasError and isListening
    private void updateStatusText() {
        // An error outranks listening: after onError sets hasError, the error line stays, even
        // through a restart, until onReadyForSpeech clears it.
        if (hasError)
            displayTextView.setText("Đã có lỗi xảy ra");
        else if (isListening)
            displayTextView.setText("Nói: Số hiệu, Tên văn bản, Nội dung cần tìm,...");
        else displayTextView.setText("Đã hết thời gian chờ. Vui lòng chạm vào micro để nói lại");
    }

    //releases the recognizer, updates status flags and cancels recognition
    private void releaseRecognizer(){
        isListening = false;
        recognizerActive = false;
        if (speechRecognizer != null) {
            // The recognizer is stopped, cancelled and then destroyed, so the old instance is shut
            // down before the field is cleared.
            speechRecognizer.stopListening();
            speechRecognizer.cancel();
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    //shows a specific error message according to what error arrived in the onError() method
    private void showRecognitionError(int error) {
         String mErrorMessage;
        // Any code not listed falls to the default message.
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                mErrorMessage = "Audio recording error";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                mErrorMessage = "Client side error";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                mErrorMessage = "Insufficient permissions";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                mErrorMessage = "Network error";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                mErrorMessage = "Network timeout";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                mErrorMessage = "No match";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                mErrorMessage = "RecognitionService busy";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                mErrorMessage = "error from server";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                mErrorMessage = "No speech input";
                break;
            default:
                mErrorMessage = "Didn't understand, please try again.";
                break;
        }

        Toast.makeText(this,mErrorMessage,Toast.LENGTH_SHORT).show();
    }

    // extracts the result from the Recognizer's Bundle
    private String extractTopResult(Bundle data) {
        ArrayList<String> matches;
        // matches is null when the bundle lacks the key.
        matches = data
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String text = "";
        int index = 0;
        // Only the first entry is kept, although the loop still walks the rest. With [a, b] the
        // text is "a", and with an empty list it stays "", so the method never returns null.
        if (matches != null)
            for (String result : matches) {
                if (index == 0) {
                    text = result;

                }
                index++;
            }
        else {
            return "";
        }
        return text;
    }

    //toggles listening state and creates new speech recognizer
    private void startListening() {
        // Devices without a recognition service get a toast and no recognizer.
        if (!SpeechRecognizer.isRecognitionAvailable(this)){
            Toast.makeText(this,"Thiết bị của bạn không hỗ trợ tìm bằng giọng nói",Toast.LENGTH_SHORT).show();
        } else {
            // Ignored while already listening, so a second start cannot create a second
            // recognizer.
            if (!isListening) {
                // An error other than no-match leaves the last recognizer alive; it goes first.
                releaseRecognizer();
                isListening = true;
                recognizerActive = true;
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                speechRecognizer.setRecognitionListener(this);
                speechRecognizer.startListening(recognizerIntent);
                updateStatusText();
            }
        }

    }

    //toggles listening state and stops speech recognizer
    private void stopListening() {
        // The mic and pulse visuals are reset only if a recognizer is still held. The flags and
        // status are reset in every case, which shows the timeout line unless hasError is set.
        if (isListening) {
            if (speechRecognizer != null) {
               micButton.setBackgroundResource(R.drawable.bg_button_deactive);
                pulseLayout.stopPulse();
                secondPulseLayout.stopPulse();
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                speechRecognizer = null;
            }
        }
        isListening = false;
        recognizerActive = false;
        updateStatusText();
    }

    @Override
    public boolean isLocalVoiceInteractionSupported() {
        return super.isLocalVoiceInteractionSupported();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sr);

        pulseLayout = findViewById(R.id.pulseLayout);
        secondPulseLayout = findViewById(R.id.pulseLayout1);
        micButton = findViewById(R.id.btnMic);
        stateTextView = findViewById(R.id.stateTV);
        displayTextView = findViewById(R.id.displayTV);
        closeImage = findViewById(R.id.imgClose);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopListening();
                releaseRecognizer();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", "");
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });


        // Free-form language model, for unrestricted speech rather than short commands.
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // add vietnamese recognition
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "vi-VN");

        // Partial results are what drive onPartialResults and the live text.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,true);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mic toggles: a tap while idle starts a new session, and a tap while
                // listening stops it and releases the recognizer.
                if (!isListening)
                    startListening();
                else {
                    stopListening();
                    releaseRecognizer();
                }
            }
        });

        recognizerActive = false;
        lastRmsValue = -999;

        // Listening begins only after the views and intent above exist, since updateStatusText
        // writes to displayTextView.
        startListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases any recognizer still held, for example after an error other than no-match, when
        // the activity goes away.
        releaseRecognizer();
    }


    @Override
    public void onBeginningOfSpeech() {
        Logger.log(logTag, "onBeginningOfSpeech");
        // Pulsing and the active mic background start only when speech is detected, not when
        // listening begins.
        pulseLayout.startPulse();
        secondPulseLayout.startPulse();
        micButton.setBackgroundResource(R.drawable.bg_button_active);

    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        Logger.log(logTag, "onEndOfSpeech");

    }

    @Override
    public void onError(int errorCode) {
        Logger.log(logTag, "onError");
        isListening = false;
        hasError = true;
        updateStatusText();
        pulseLayout.stopPulse();
        secondPulseLayout.stopPulse();
        micButton.setBackgroundResource(R.drawable.bg_button_deactive);
        showRecognitionError(errorCode);
        // A no-match ends the session at once, resetting the flags and visuals through
        // stopListening.
        if (errorCode == SpeechRecognizer.ERROR_NO_MATCH) {
            stopListening();
            releaseRecognizer();
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        // extractTopResult never returns null, so the effective check is for an empty string; an
        // empty partial leaves the previous text on screen.
        if (extractTopResult(partialResults) != null
                && !extractTopResult(partialResults).equals(""))
            displayTextView.setText(extractTopResult(partialResults));
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Logger.log(logTag, "onReadyForSpeech");
        // Clearing hasError here is what lets the prompt replace an earlier error line.
        isListening = true;
        hasError = false;
        updateStatusText();
    }

    @Override
    public void onResults(Bundle results) {
        Intent returnIntent = new Intent();
        // The first match goes back to MainActivity, which passes it to the waiting Dart call;
        // finishing leads to onDestroy and the release.
        returnIntent.putExtra("result", extractTopResult(results));
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // The ripple radius follows loudness scaled by 120; an rmsdB of 0.5 gives 60 percent.
        secondPulseLayout.setRippleEndRadiusPercent((rmsdB) * 120);

    }

}
