/*
 * Stand-in for edu.cmu.pocketsphinx.SpeechRecognizer of the pocketsphinx-android library (an
 * offline recogniser with native code and a microphone thread, not served here). It cannot
 * recognise speech: it keeps the searches, the listening state and the listeners as the library
 * does and delivers its events on the main thread, but an utterance only comes from hear(),
 * which hands on the words given to it as if they had been recognised while listening. As in the
 * library, the final result of an utterance arrives through onResult when listening is stopped.
 */
package edu.cmu.pocketsphinx;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpeechRecognizer {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<RecognitionListener> listeners = new LinkedHashSet<>();
    private final Map<String, File> searches = new LinkedHashMap<>();
    private boolean listening = false;
    private Hypothesis hypothesis = null;

    SpeechRecognizer(File acousticModel, File dictionary, File rawLogDir) {
    }

    public void addGrammarSearch(String name, File file) {
        searches.put(name, file);
    }

    public synchronized void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(RecognitionListener listener) {
        listeners.remove(listener);
    }

    /** Starts listening with the named search; false while already listening. */
    public boolean startListening(String name) {
        if (listening) {
            return false;
        }
        if (!searches.containsKey(name)) {
            throw new IllegalArgumentException("unknown search " + name);
        }
        listening = true;
        hypothesis = null;
        return true;
    }

    /** Stops listening and delivers the final result of the utterance (null when none). */
    public boolean stop() {
        if (!listening) {
            return false;
        }
        listening = false;
        final Hypothesis result = hypothesis;
        hypothesis = null;
        post(new Event() {
            void run(RecognitionListener l) {
                l.onResult(result);
            }
        });
        return true;
    }

    public void shutdown() {
        listening = false;
        hypothesis = null;
    }

    /**
     * An utterance of these words while listening: the speech begins, the words come as a partial
     * result and the speech ends. Ignored when not listening.
     */
    public void hear(String words) {
        if (!listening) {
            return;
        }
        final Hypothesis h = new Hypothesis(words);
        hypothesis = h;
        post(new Event() {
            void run(RecognitionListener l) {
                l.onBeginningOfSpeech();
            }
        });
        post(new Event() {
            void run(RecognitionListener l) {
                l.onPartialResult(h);
            }
        });
        post(new Event() {
            void run(RecognitionListener l) {
                l.onEndOfSpeech();
            }
        });
    }

    private abstract static class Event {
        abstract void run(RecognitionListener l);
    }

    private void post(final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<RecognitionListener> copy;
                synchronized (SpeechRecognizer.this) {
                    copy = new ArrayList<>(listeners);
                }
                for (RecognitionListener l : copy) {
                    event.run(l);
                }
            }
        });
    }
}
