/*
 * Sink for synthesized samples that is opened once, written in chunks, then closed.
 */
package com.priveno.speech.tts;

public interface SpeechWriter {
    boolean doInitialize();
    int doWrite(short[] speeches);
    boolean doFinalize();
}
