/*
 * Stand-in for edu.cmu.pocketsphinx.Hypothesis of the pocketsphinx-android library (not served
 * here): the words recognised for an utterance.
 */
package edu.cmu.pocketsphinx;

public class Hypothesis {
    private final String hypstr;

    public Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    public String getHypstr() {
        return hypstr;
    }
}
