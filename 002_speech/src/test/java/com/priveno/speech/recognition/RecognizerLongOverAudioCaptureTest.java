/*
 * Runs 002's SpeechRecognizerLong, built through its constructors, over the microphone's
 * AudioCaptureFromAndroid and over app captures from RecognizerOverAudioCaptureTest.capture and
 * failingCapture. setUp initializes the library. start fixes the WORD service and phrase
 * dictionary, attaches the Events listener and starts listening. It stores the recognizer in a
 * field first, so a Reader callback built before the recognizer can still stop it. tearDown clears
 * the AudioRecord source that the microphone test installs.
 */
package com.priveno.speech.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priveno.speech.Speech;
import com.priveno.speech.Speech.Events;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;

/** 002's SpeechRecognizerLong over the microphone's AudioCaptureFromAndroid and over an app's AudioCapture. */
@RunWith(RobolectricTestRunner.class)
public class RecognizerLongOverAudioCaptureTest {
    private final Events events = new Events();
    private SpeechRecognizerLong recognizer;

    @Before
    public void setUp() {
        assertTrue(SpeechRecognizerLong.initializeLibrary(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private void start(SpeechRecognizerLong speechRecognizer) {
        // Assigned before startListening so the Reader's end callback never sees the field unset.
        recognizer = speechRecognizer;
        recognizer.setService("WORD");
        recognizer.setUserDict(Speech.PHRASES);
        recognizer.setListener(events.listener(SpeechRecognizerLong.Listener.class));
        assertTrue(recognizer.startListening());
    }

    private String finalText() {
        return ((String[]) events.first("onFinalResult")[0])[0];
    }

    @Test
    public void microphoneSpeechIsRecognizedUntilStopped() throws Exception {
        assertFalse(SpeechRecognizerLong.getVersion().isEmpty());
        Speech.microphone(Speech.load("good_morning"));
        // The microphone source keeps returning silence after the speech, so the session never
        // stops by itself. The test waits for a result, confirms the session is still running and
        // stops it explicitly.
        start(new SpeechRecognizerLong());
        events.await("onFinalResult");
        assertTrue(recognizer.isRunning());
        assertTrue(recognizer.stopListening());
        events.await("onInactive");
        assertEquals("good morning", finalText());
        assertFalse(SpeechRecognizerLong.getSessionID().isEmpty());
        SpeechRecognizerLong.finalizeLibrary();
    }

    @Test
    public void appCaptureAt8000HzDeliversSmallFramesAndIsRecognized() throws Exception {
        // The lambda reads the recognizer field when the samples run out, by which time start has
        // set it.
        Speech.Reader reader = new Speech.Reader(Speech.at8000(Speech.load("good_morning")), () -> recognizer.stopListening());
        SpeechRecognizerLong speechRecognizer = new SpeechRecognizerLong(RecognizerOverAudioCaptureTest.capture(reader));
        speechRecognizer.setSampleRate(8000);
        start(speechRecognizer);
        events.await("onInactive");
        // At 8000 Hz every read request must ask for exactly 160 samples, which is 160 / 8000 = 20
        // ms of audio.
        assertEquals(Collections.singleton(160), reader.frameSizes);
        assertEquals("good morning", finalText());
    }

    @Test
    public void listenerClearedWhileEventsAreQueuedHearsNoMore() throws Exception {
        start(new SpeechRecognizerLong(RecognizerOverAudioCaptureTest.capture(new Speech.Reader(Speech.load("hello_world"), () -> recognizer.stopListening()))));
        events.clearListenerBeforeQueuedEvents(() -> recognizer.setListener(null));
    }

    @Test
    public void failedCaptureReachesTheListenerAndEndsTheSession() throws Exception {
        // A capture that fails must yield the same error code 1 and "failed AudioRecorder" as the
        // microphone path, and the session must still end.
        start(new SpeechRecognizerLong(RecognizerOverAudioCaptureTest.failingCapture()));
        events.await("onInactive");
        assertFalse(recognizer.isRunning());
        assertEquals(1, events.first("onError")[0]);
        assertEquals("failed AudioRecorder", events.first("onError")[1]);
    }
}
