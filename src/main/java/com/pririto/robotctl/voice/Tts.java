/*
 * Speaks text via Android TextToSpeech, doing nothing until asynchronous init succeeds or after
 * shutdown.
 */
package com.pririto.robotctl.voice;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/** Minimal phone text-to-speech. */
public final class Tts {
    private TextToSpeech tts;
    private boolean ready;

    public Tts(Context context) {
        // Failed init leaves ready false, so say and stop stay no-ops.
        tts = new TextToSpeech(context.getApplicationContext(), status -> ready = status == TextToSpeech.SUCCESS);
    }

    public void say(String text) {
        // QUEUE_FLUSH interrupts any utterance still playing.
        if (tts != null && ready) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "robotctl");
    }

    public void stop() {
        if (tts != null && ready) tts.stop();
    }

    public void shutdown() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        ready = false;
    }
}
