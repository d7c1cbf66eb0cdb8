/*
 * Exercises the short-session SpeechRecognizer singleton across services, error paths,
 * cancellation, library teardown, recording, VAD, 8000 Hz input and speech logging. setUp brings
 * every test to one baseline and attaches the shared Events listener: DICTATION, empty user
 * dictionary, 16000 Hz, a 5000 ms timeout, no VAD, no recording and no confidence cut. Each test
 * then changes only what it exercises. Most tests go through recognize, which installs a stopping
 * Speech.Reader, starts a session and waits for onInactive. finalTexts and error read the first
 * matching event's arguments, so they assume that event came.
 */
package com.priveno.speech.recognition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priveno.speech.Speech;
import com.priveno.speech.Speech.Events;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognizerTest {
    private final Events events = new Events();
    private SpeechRecognizer recognizer;
    private short[] hello;

    @Before
    public void setUp() throws Exception {
        assertTrue(SpeechRecognizer.initializeLibrary(RuntimeEnvironment.getApplication()));
        hello = Speech.load("hello_world");
        recognizer = SpeechRecognizer.getInstance();
        recognizer.setService("DICTATION");
        // The empty dictionary is part of the baseline; emptyUserDictionaryIsAnError depends on it
        // to draw ERROR_SERVER_USERDICT_EMPTY.
        recognizer.setUserDict("");
        recognizer.setSampleRate(16000);
        recognizer.setTimeout(5000);
        recognizer.setVAD(false);
        recognizer.setRecordingFlag(0);
        // A cut of 0 keeps every N-best result, so tests see results regardless of their
        // confidence.
        recognizer.setNBestConfCut(0);
        recognizer.setListener(events.listener(SpeechRecognizer.Listener.class));
    }

    /** Recognizes the samples as read from an app's stream, which ends the input when it is used up. */
    private void recognize(short[] samples) throws Exception {
        // getInstance with a Reader must come before startListening because it sets where the next
        // session reads from. Stopping when the samples run out ends the session at once instead
        // of waiting for the timeout.
        SpeechRecognizer.getInstance(new Speech.Reader(samples, () -> recognizer.stopListening()));
        assertTrue(recognizer.startListening());
        events.await("onInactive");
        assertFalse(recognizer.isRunning());
    }

    private String[] finalTexts() {
        return (String[]) events.first("onFinalResult")[0];
    }

    private int error() {
        return (Integer) events.first("onError")[0];
    }

    @Test
    public void shortSessionRecognizesItsWordsWithEventsInOrder() throws Exception {
        assertFalse(SpeechRecognizer.getVersion().isEmpty());
        recognizer.setService("WORD");
        recognizer.setUserDict(Speech.PHRASES);
        recognize(hello);

        assertEquals("hello world", finalTexts()[0]);
        Object[] conf = events.first("onFinalResultConf");
        assertArrayEquals(finalTexts(), (String[]) conf[0]);
        int[] confidences = (int[]) conf[1];
        assertEquals(finalTexts().length, confidences.length);
        // Confidences are percentages: the top one must lie in 1..100, one per N-best text.
        assertTrue(confidences[0] > 0 && confidences[0] <= 100);
        assertTrue(events.count("onPartialResult") > 0);
        assertTrue(events.count("onEnergyChanged") > 0);
        // index gives the first occurrence of each event, so the order is checked on first
        // occurrences: ready, begin point, end point, final result, inactive.
        assertTrue(events.index("onReady") < events.index("onBeginPointDetect"));
        assertTrue(events.index("onBeginPointDetect") < events.index("onEndPointDetect"));
        assertTrue(events.index("onEndPointDetect") < events.index("onFinalResult"));
        assertTrue(events.index("onFinalResult") < events.index("onInactive"));
        assertNull(events.first("onError"));
        assertTrue(recognizer.getSentDataSizeSession() > 0);
        // At least as many bytes must come back as the expected text has characters, 11 for "hello
        // world".
        assertTrue(recognizer.getRecvDataSizeSession() >= "hello world".length());
        assertFalse(SpeechRecognizer.getSessionID().isEmpty());
    }

    @Test
    public void emptyUserDictionaryIsAnError() throws Exception {
        // EIWR with the empty dictionary left by setUp must fail with ERROR_SERVER_USERDICT_EMPTY
        // and give no final result.
        recognizer.setService("EIWR");
        recognize(hello);
        assertEquals(SpeechRecognizer.ErrorCode.ERROR_SERVER_USERDICT_EMPTY, error());
        assertNull(events.first("onFinalResult"));
    }

    @Test
    public void silenceGivesNoResult() throws Exception {
        // 16000 zero samples are one second of silence at the baseline rate, so no begin point is
        // found and the session ends with ERROR_NO_RESULT.
        recognize(new short[16000]);
        assertEquals(SpeechRecognizer.ErrorCode.ERROR_NO_RESULT, error());
        assertNull(events.first("onBeginPointDetect"));
    }

    @Test
    public void confidenceCutDropsResultsBelowIt() throws Exception {
        recognizer.setService("WORD");
        recognizer.setUserDict(Speech.PHRASES);
        // A cut of 101 lies above the highest confidence of 100, so every result is dropped and
        // the session reports ERROR_NO_RESULT instead.
        recognizer.setNBestConfCut(101);
        recognize(hello);
        assertEquals(SpeechRecognizer.ErrorCode.ERROR_NO_RESULT, error());
        assertNull(events.first("onFinalResult"));
    }

    @Test
    public void readerThatDeliversNothingTimesOut() throws Exception {
        recognizer.setTimeout(300);
        // An empty Reader with no end callback returns 0 on every read, so only the 300 ms timeout
        // can end this session.
        SpeechRecognizer.getInstance(new Speech.Reader(new short[0], null));
        assertTrue(recognizer.startListening());
        events.await("onInactive");
        assertEquals(SpeechRecognizer.ErrorCode.ERROR_AUDIO_DATA_WAIT_TIMEOUT, error());
    }

    @Test
    public void cancelEndsTheSessionWithNoResult() throws Exception {
        SpeechRecognizer.getInstance(new Speech.Reader(hello, null));
        assertTrue(recognizer.startListening());
        // A second startListening while the first session runs is refused.
        assertFalse(recognizer.startListening());
        // Cancelling after the begin point lands mid-utterance; the Reader has no end callback, so
        // cancel is the only thing that ends the session.
        events.await("onBeginPointDetect");
        assertTrue(recognizer.cancel());
        events.await("onInactive");
        assertNull(events.first("onFinalResult"));
        assertNull(events.first("onError"));
    }

    @Test
    public void cancelRightAfterStartLeavesTheNextSessionFree() throws Exception {
        // Five start-and-cancel pairs in a row, with await counting cumulative onInactive events,
        // so the i-th wait needs i of them. The sixth session must then finish with one result and
        // no error, showing no cancel left state behind.
        for (int i = 1; i <= 5; i++) {
            SpeechRecognizer.getInstance(new Speech.Reader(hello, null));
            assertTrue(recognizer.startListening());
            assertTrue(recognizer.cancel());
            events.await("onInactive", i, true);
        }
        SpeechRecognizer.getInstance(new Speech.Reader(hello, () -> recognizer.stopListening()));
        assertTrue(recognizer.startListening());
        events.await("onInactive", 6, true);
        assertNull(events.first("onError"));
        assertEquals(1, events.count("onFinalResult"));
    }

    @Test
    public void listenerClearedWhileEventsAreQueuedHearsNoMore() throws Exception {
        SpeechRecognizer.getInstance(new Speech.Reader(hello, () -> recognizer.stopListening()));
        assertTrue(recognizer.startListening());
        events.clearListenerBeforeQueuedEvents(() -> recognizer.setListener(null));
    }

    @Test
    public void finalizeLibraryStopsAndJoinsARunningSession() throws Exception {
        SpeechRecognizer.getInstance(new Speech.Reader(hello, null));
        assertTrue(recognizer.startListening());
        events.await("onBeginPointDetect");
        // No await follows, so finalizeLibrary must have stopped the session and recorded exactly
        // one onInactive by the time it returns.
        SpeechRecognizer.finalizeLibrary();
        assertFalse(recognizer.isRunning());
        assertTrue(events.count("onInactive") == 1);
    }

    @Test
    public void recordingWritesTheSessionAudio() throws Exception {
        File dir = Files.createTempDirectory("recording").toFile();
        recognizer.setRecordingPath(dir.getPath());
        // With flag 1 the session's audio is written to a file named by the session ID under the
        // recording path.
        recognizer.setRecordingFlag(1);
        recognize(hello);

        byte[] bytes = Files.readAllBytes(new File(dir, SpeechRecognizer.getSessionID() + ".pcm").toPath());
        short[] recorded = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(recorded);
        // The file holds exactly the bytes sent. Arrays.copyOf trims hello to the recorded length
        // or pads it with zeros, matching the zero-filled tail of the Reader's last frame.
        assertEquals(recognizer.getSentDataSizeSession(), bytes.length);
        assertArrayEquals(Arrays.copyOf(hello, recorded.length), recorded);
    }

    @Test
    public void vadSendsNothingBeforeTheBeginPoint() throws Exception {
        recognizer.setVAD(true);
        // One second of silence precedes the speech. With VAD on, fewer bytes must be sent than
        // the speech alone fills, 2 bytes per sample of hello.
        recognize(Speech.concat(new short[16000], hello));
        assertTrue(events.count("onFinalResult") == 1);
        assertTrue(recognizer.getSentDataSizeSession() > 0);
        assertTrue(recognizer.getSentDataSizeSession() < 2 * hello.length);
    }

    @Test
    public void speechAt8000HzIsRecognized() throws Exception {
        recognizer.setSampleRate(8000);
        recognizer.setService("WORD");
        recognizer.setUserDict(Speech.PHRASES);
        // at8000 averages each pair of samples into one, halving the count, so the recognizer's
        // rate is set to 8000 to match.
        recognize(Speech.at8000(hello));
        assertEquals("hello world", finalTexts()[0]);
    }

    @Test
    public void speechLoggingLogsTheMappedService() throws Exception {
        recognizer.setService("SEARCH");
        // Half a second of silence is enough here: the test needs only a finished session with an
        // ID, not a result.
        recognize(new short[8000]);
        ShadowLog.clear();
        // The log is cleared first so that only lines from this call are searched. The SEARCH
        // service must appear as "service WEB" next to the session ID.
        recognizer.sendSpeechLogging();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.msg.contains("service WEB") && item.msg.contains(SpeechRecognizer.getSessionID());
        }
        assertTrue(logged);
        assertNotEquals("", SpeechRecognizer.getSessionID());
    }
}
