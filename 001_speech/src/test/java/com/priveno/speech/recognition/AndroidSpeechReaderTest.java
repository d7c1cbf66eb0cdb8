/*
 * Checks that the microphone path recovers after a failed start. A session at an impossible sample
 * rate must report the recorder failure. A later session on the same singleton at 16000 Hz must
 * then record and recognize normally. The second session reads from a ShadowAudioRecord source fed
 * with hello_world, which tearDown clears so it does not reach other tests.
 */
package com.priveno.speech.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priveno.speech.Speech;
import com.priveno.speech.Speech.Events;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AndroidSpeechReaderTest {

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void microphoneRecordsAgainAfterAFailedStart() throws Exception {
        assertTrue(SpeechRecognizer.initializeLibrary(RuntimeEnvironment.getApplication()));
        SpeechRecognizer recognizer = SpeechRecognizer.getInstance();
        recognizer.setService("WORD");
        recognizer.setUserDict(Speech.PHRASES);
        recognizer.setNBestConfCut(0);
        recognizer.setRecordingFlag(0);
        Events failed = new Events();
        recognizer.setListener(failed.listener(SpeechRecognizer.Listener.class));
        // AudioRecord cannot be set up at a rate of 1, so the reader fails to initialize and the
        // listener gets error code 1 with "failed AudioRecorder".
        recognizer.setSampleRate(1);
        assertTrue(recognizer.startListening());
        failed.await("onError");
        assertEquals(1, failed.first("onError")[0]);
        assertEquals("failed AudioRecorder", failed.first("onError")[1]);
        // The failed session is cancelled and its onInactive awaited before a new listener and
        // rate are set, so the second session starts from an idle recognizer.
        recognizer.cancel();
        failed.await("onInactive");

        // The source is installed before startListening so that the very first microphone read
        // already returns speech.
        Speech.microphone(Speech.load("hello_world"));
        Events events = new Events();
        recognizer.setListener(events.listener(SpeechRecognizer.Listener.class));
        recognizer.setSampleRate(16000);
        assertTrue(recognizer.startListening());
        events.await("onInactive");
        assertEquals("hello world", ((String[]) events.first("onFinalResult")[0])[0]);
    }
}
