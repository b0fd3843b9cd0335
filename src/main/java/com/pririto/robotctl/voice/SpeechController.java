package com.pririto.robotctl.voice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Thin controller over Android's {@link SpeechRecognizer}: turns a push-to-talk capture into text.
 * The recognise intent carries the language and offline-preference extras that decide which natural
 * language is listened for.
 */
public final class SpeechController {

    public interface Listener {
        /** Recogniser says it is listening (mic is hot). */
        void onListening();
        /** Partial hypothesis while the user is still talking. */
        void onPartial(String partial);
        /**
         * Final results, best first, plus per-candidate confidence where the recogniser reported it
         * ({@code scores} may be {@code null} on devices that don't expose it).
         */
        void onResult(List<String> texts, float[] scores);
        /** Recogniser failed with a short human-readable reason; recoverable when nothing was heard or matched. */
        void onError(String message, boolean recoverable);
        /** The user stopped speaking. */
        void onEnd();
    }

    private final Context ctx;
    private final Listener listener;
    private SpeechRecognizer rec;
    private boolean listening;

    public SpeechController(Context context, Listener listener) {
        // The application context is kept so the recogniser is not tied to the caller's Activity
        // lifetime.
        this.ctx = context.getApplicationContext();
        this.listener = listener;
    }

    /** False where speech recognition isn't available on the device. */
    public static boolean available(Context context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    public boolean isListening() {
        return listening;
    }

    /**
     * Start capturing.
     *
     * @param language       BCP-47 tag for the utterance (e.g. {@code "en-US"}, {@code "nl-NL"}); null or a
     *                       blank string lets the recogniser follow the device locale
     * @param offlineOnly    request on-device recognition where the engine supports it
     */
    public void start(String language, boolean offlineOnly) {
        // A second start() while a capture is in progress is ignored rather than restarting the
        // recogniser.
        if (listening) return;
        // The recogniser is created once and reused across captures; destroy() nulls it so the
        // next start() builds a fresh one.
        if (rec == null) {
            rec = SpeechRecognizer.createSpeechRecognizer(ctx);
            rec.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle params) {
                    listening = true;
                    listener.onListening();
                }

                @Override public void onBeginningOfSpeech() {}

                @Override public void onRmsChanged(float rmsdB) {}

                @Override public void onBufferReceived(byte[] buffer) {}

                @Override public void onEndOfSpeech() {
                    // The flag drops at end of speech, before results arrive, so a later stop()
                    // won't call stopListening() again.
                    listening = false;
                    listener.onEnd();
                }

                @Override public void onError(int error) {
                    listening = false;
                    // Only "no match" and "speech timeout" count as recoverable; every other code
                    // is reported as a hard failure.
                    listener.onError(describe(error), error == SpeechRecognizer.ERROR_NO_MATCH
                            || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
                }

                @Override public void onResults(Bundle results) {
                    listening = false;
                    ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
                    // A missing result list becomes an empty list, so texts is never null, while
                    // scores may still be null.
                    listener.onResult(texts != null ? texts : new ArrayList<>(), scores);
                }

                @Override public void onPartialResults(Bundle partialResults) {
                    ArrayList<String> partial = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // Only the top partial hypothesis is forwarded; null or empty partial lists
                    // are skipped.
                    if (partial != null && !partial.isEmpty()) listener.onPartial(partial.get(0));
                }

                @Override public void onEvent(int eventType, Bundle params) {}
            });
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.getPackageName())
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        // A null or blank language is left out so the device locale applies; a tag like " en-US "
        // is sent as "en-US".
        if (language != null && !language.trim().isEmpty()) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language.trim());
        }
        if (offlineOnly) {
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        }
        // The flag is set before startListening so a repeat start() before onReadyForSpeech is
        // already blocked.
        listening = true;
        rec.startListening(intent);
    }

    /** Stop capturing so the recogniser delivers its result; clears the listening flag either way. */
    public void stop() {
        // The flag is cleared even when there was no recogniser or no active capture.
        if (rec != null && listening) rec.stopListening();
        listening = false;
    }

    public void destroy() {
        if (rec != null) {
            rec.destroy();
            rec = null;
        }
        listening = false;
    }

    private static String describe(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO: return "Microphone error";
            case SpeechRecognizer.ERROR_CLIENT: return "Recogniser client error — tap the mic again";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "Microphone permission denied";
            case SpeechRecognizer.ERROR_NETWORK: return "Network error — the recogniser needs internet (or an offline language pack)";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "Network error — the recogniser needs internet (or an offline language pack)";
            case SpeechRecognizer.ERROR_NO_MATCH: return "Didn't catch that — try again";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "Recogniser busy — wait a moment";
            case SpeechRecognizer.ERROR_SERVER: return "Recogniser server error";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "No speech heard";
            // Unlisted codes show the raw number, e.g. "Speech error 11".
            default: return "Speech error " + error;
        }
    }
}
