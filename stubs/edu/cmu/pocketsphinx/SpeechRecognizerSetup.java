/*
 * Stand-in for edu.cmu.pocketsphinx.SpeechRecognizerSetup of the pocketsphinx-android library
 * (not served here): collects the decoder configuration and builds the SpeechRecognizer.
 */
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

public class SpeechRecognizerSetup {
    private File acousticModel = null;
    private File dictionary = null;
    private File rawLogDir = null;

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File model) {
        acousticModel = model;
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File dictionary) {
        this.dictionary = dictionary;
        return this;
    }

    public SpeechRecognizerSetup setRawLogDir(File dir) {
        rawLogDir = dir;
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        // Never throws here, and the recognizer ignores these files, unlike the library, whose
        // decoder loads them.
        return new SpeechRecognizer(acousticModel, dictionary, rawLogDir);
    }
}
