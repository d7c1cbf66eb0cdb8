/*
 * Runs SpeechRecognizerLong over a Speech.Reader whose end-of-data callback calls stopListening,
 * so a session ends as soon as the prepared audio is used up. The first test feeds two phrases
 * separated by silence. It expects a begin point, a final result and a confidence result for each
 * phrase before onInactive. The second test checks that energy events still queued when the
 * listener is cleared are never delivered.
 */
package com.priveno.speech.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priveno.speech.Speech;
import com.priveno.speech.Speech.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognizerLongTest {

    @Test
    public void longSessionGivesAFinalResultForEachUtteranceUntilStopped() throws Exception {
        assertTrue(SpeechRecognizerLong.initializeLibrary(RuntimeEnvironment.getApplication()));
        assertFalse(SpeechRecognizerLong.getVersion().isEmpty());
        // 24000 zero samples are 1.5 s of silence at 16000 Hz, the gap that splits the input into
        // two utterances and so gives two of each result event.
        short[] speech = Speech.concat(Speech.load("hello_world"), new short[24000], Speech.load("good_morning"));
        // getInstance(null) fetches the singleton first so the Reader's callback can refer to it.
        // The next call hands the Reader to that same instance, and the test relies on this when
        // it starts listening on recognizer.
        SpeechRecognizerLong recognizer = SpeechRecognizerLong.getInstance(null);
        SpeechRecognizerLong.getInstance(new Speech.Reader(speech, recognizer::stopListening));
        recognizer.setSampleRate(16000);
        Events events = new Events();
        recognizer.setListener(events.listener(SpeechRecognizerLong.Listener.class));

        assertTrue(recognizer.startListening());
        events.await("onInactive");
        assertEquals(2, events.count("onBeginPointDetect"));
        assertEquals(2, events.count("onFinalResult"));
        assertEquals(2, events.count("onFinalResultConf"));
        // The session has already stopped itself through the Reader's callback, so no
        // stopListening call is made here.
        assertFalse(recognizer.isRunning());
        assertFalse(SpeechRecognizerLong.getSessionID().isEmpty());
        SpeechRecognizerLong.finalizeLibrary();
    }

    @Test
    public void listenerClearedWhileEventsAreQueuedHearsNoMore() throws Exception {
        assertTrue(SpeechRecognizerLong.initializeLibrary(RuntimeEnvironment.getApplication()));
        SpeechRecognizerLong recognizer = SpeechRecognizerLong.getInstance(null);
        // Same two-step setup as above: the callback needs the recognizer before the Reader can be
        // built.
        SpeechRecognizerLong.getInstance(new Speech.Reader(Speech.load("hello_world"), recognizer::stopListening));
        Events events = new Events();
        recognizer.setListener(events.listener(SpeechRecognizerLong.Listener.class));
        assertTrue(recognizer.startListening());
        events.clearListenerBeforeQueuedEvents(() -> recognizer.setListener(null));
    }
}
