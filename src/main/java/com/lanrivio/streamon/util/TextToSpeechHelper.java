/*
 * Holds one process-wide TextToSpeech engine bound to the "com.google.android.tts" package, with
 * an isInit flag that the engine's onInit callback sets on success. speak queues text only after
 * that flag is set, so calls made between init and the callback are dropped silently. shutdown
 * clears the flag before stopping and releasing the engine.
 */
package com.lanrivio.streamon.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

public class TextToSpeechHelper {

    private static final String TAG = "GGOMA_TAG_" + TextToSpeechHelper.class.getSimpleName();

    private static TextToSpeech textToSpeech = null;
    private static boolean isInit = false;


    public static void init(Context context) {

        // A null context returns here, leaving the current engine and flag untouched.
        if (context == null) return;

        // Speech waits for this engine's own onInit.
        isInit = false;
        try {
            textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {

                    if (status == TextToSpeech.SUCCESS) {
                        isInit = true;
                    }
                }
            }, "com.google.android.tts");

        } catch (Exception e) {
            // If construction throws, textToSpeech keeps its previous value but the flag stays
            // false, so speak does nothing.
            isInit = false;
            LogUtils.d(TAG, e.toString());
        }
    }


    public static void shutdown() {

        // A created engine is stopped and released whether or not its initialization finished;
        // speech waits for the next init.
        if (textToSpeech == null) return;
        isInit = false;

        try {
            textToSpeech.stop();
            textToSpeech.shutdown();

        } catch (Exception e) {
            LogUtils.d(TAG, e.toString());
        }
    }

    public static boolean isInit() {
        return isInit;
    }


    public static void speak(Context context, final String text) {

        if (isInit && textToSpeech != null) {

            LogUtils.v(TAG, "speak fire : " + text + " isSpeaking " + textToSpeech.isSpeaking());
            try {
               // Text passes through Utils.specialStringReplace first; QUEUE_ADD appends it after
               // anything already queued instead of interrupting it.
               String specialReplacedText = Utils.specialStringReplace(text);

               textToSpeech.speak(specialReplacedText, TextToSpeech.QUEUE_ADD, null);

            } catch (Exception e) {

                LogUtils.d(TAG, e.toString());
            }
        }
    }
}
