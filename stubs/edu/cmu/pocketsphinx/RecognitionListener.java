/*
 * Stand-in for edu.cmu.pocketsphinx.RecognitionListener of the pocketsphinx-android library (an
 * offline speech recogniser with native code, not served here): the events of SpeechRecognizer,
 * delivered on the main thread.
 */
package edu.cmu.pocketsphinx;

public interface RecognitionListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResult(Hypothesis hypothesis);

    void onResult(Hypothesis hypothesis);

    void onError(Exception e);

    void onTimeout();
}
