/*
 * Checks that SpeechRecognizer turns the "hello_world" recording into "hello world", both from the
 * Robolectric-shadowed microphone and from an app-supplied AudioCapture whose SpeechReader
 * supplies samples. It also checks that a failing reader reaches onError and that clearing the
 * listener stops further callbacks. Most tests go through recognize(), which starts listening and
 * blocks until onInactive, then read what the shared Events recorded. setUp must initialize the
 * library before each test, and tearDown clears the shadow's audio source so it does not carry
 * over.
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

/** 002's SpeechRecognizer over the microphone's AudioCaptureFromAndroid and over an app's AudioCapture. */
@RunWith(RobolectricTestRunner.class)
public class RecognizerOverAudioCaptureTest {
    private final Events events = new Events();
    /**
     * Assigned before startListening so stopListening lambdas built earlier can reach it once the
     * reader calls them.
     */
    private SpeechRecognizer recognizer;

    @Before
    public void setUp() {
        assertTrue(SpeechRecognizer.initializeLibrary(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * The listener is set before startListening so no callback is missed, and the session counts
     * as over only after onInactive arrives and isRunning() reports false.
     */
    private void recognize(SpeechRecognizer speechRecognizer) throws Exception {
        recognizer = speechRecognizer;
        recognizer.setService("WORD");
        recognizer.setUserDict(Speech.PHRASES);
        recognizer.setListener(events.listener(SpeechRecognizer.Listener.class));
        assertTrue(recognizer.startListening());
        events.await("onInactive");
        assertFalse(recognizer.isRunning());
    }

    static AudioCapture capture(SpeechReader reader) {
        AudioCapture capture = new AudioCapture();
        capture.setAudioReader(reader);
        return capture;
    }

    /** A capture whose reader fails to initialize. */
    static AudioCapture failingCapture() {
        // An empty sample array and a null end callback, since initialization fails before any
        // read.
        return capture(new Speech.Reader(new short[0], null) {
            @Override
            public boolean doInitialize(int sampleRate) {
                return false;
            }
        });
    }

    private String finalText() {
        // Argument 0 of the first onFinalResult call is the String[] of candidates, and element 0
        // is the top one.
        return ((String[]) events.first("onFinalResult")[0])[0];
    }

    @Test
    public void microphoneSpeechIsRecognized() throws Exception {
        assertFalse(SpeechRecognizer.getVersion().isEmpty());
        Speech.microphone(Speech.load("hello_world"));
        recognize(new SpeechRecognizer());
        assertEquals("hello world", finalText());
        assertFalse(SpeechRecognizer.getSessionID().isEmpty());
        SpeechRecognizer.finalizeLibrary();
    }

    @Test
    public void appCaptureAt8000HzDeliversSmallFramesAndIsRecognized() throws Exception {
        // The lambda reads the field, which recognize() assigns before startListening, so it is
        // set by the time the reader calls it.
        Speech.Reader reader = new Speech.Reader(Speech.at8000(Speech.load("hello_world")), () -> recognizer.stopListening());
        SpeechRecognizer speechRecognizer = new SpeechRecognizer(capture(reader));
        speechRecognizer.setSampleRate(8000);
        recognize(speechRecognizer);
        // 160 samples at 8000 Hz is 160 / 8000 = 0.02 s, and the set holding only 160 means every
        // frame had that size.
        assertEquals(Collections.singleton(160), reader.frameSizes);
        assertEquals("hello world", finalText());
    }

    @Test
    public void listenerClearedWhileEventsAreQueuedHearsNoMore() throws Exception {
        // Assigned directly because this test does not go through recognize().
        recognizer = new SpeechRecognizer(capture(new Speech.Reader(Speech.load("hello_world"), () -> recognizer.stopListening())));
        recognizer.setListener(events.listener(SpeechRecognizer.Listener.class));
        assertTrue(recognizer.startListening());
        events.clearListenerBeforeQueuedEvents(() -> recognizer.setListener(null));
    }

    @Test
    public void failedCaptureReachesTheListenerAndEndsTheSession() throws Exception {
        recognize(new SpeechRecognizer(failingCapture()));
        // recognize() returning already shows the session ended, with onInactive received and
        // isRunning() false.
        assertEquals(1, events.first("onError")[0]);
        assertEquals("failed AudioRecorder", events.first("onError")[1]);
    }
}
