// Stands in for iFlytek's SpeechSynthesizer. Speech is a renderer: an utterance "plays" for a time
// that grows with its length, then completes; stopSpeaking ends it at once.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    private final Map<String, String> parameters = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable speaking;

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return new SpeechSynthesizer();
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public boolean isSpeaking() {
        return speaking != null;
    }

    public void stopSpeaking() {
        if (speaking != null) handler.removeCallbacks(speaking);
        speaking = null;
    }

    /** 0: started. At speed 50 a character takes 200 ms. */
    public int startSpeaking(String text, final SynthesizerListener listener) {
        stopSpeaking();
        final Runnable done = new Runnable() {
            @Override
            public void run() {
                speaking = null;
                listener.onCompleted(null);
            }
        };
        speaking = done;
        listener.onSpeakBegin();
        int speed = Integer.parseInt(parameters.containsKey("speed") ? parameters.get("speed") : "50");
        handler.postDelayed(done, text.length() * 10000L / speed);
        return 0;
    }
}
