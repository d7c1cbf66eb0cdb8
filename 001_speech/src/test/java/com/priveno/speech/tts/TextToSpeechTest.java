/*
 * Tests the TextToSpeech singleton writing speech into a file through FileSpeechWriter or playing
 * it through an AudioTrack. It checks length, loudness, trailing silence, byte counters, errors,
 * writer switching and cancellation. setUp initializes the library and fixes English, speed 1.0
 * and volume -1.0, with the shared Events listener attached. speak installs a fresh file writer,
 * plays the text, waits for one more onInactive and decodes the file as 16-bit little-endian
 * samples. peak gives the loudest absolute sample in a range, and by default stops short of the
 * trailing silence.
 */
package com.priveno.speech.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priveno.speech.Speech.Events;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechTest {
    /**
     * The number of zero samples that ends each session's output; tests subtract it to separate
     * speech from that silent tail.
     */
    private static final int SILENCE = 4800;

    private final Events events = new Events();
    private TextToSpeech tts;

    @Before
    public void setUp() {
        assertTrue(TextToSpeech.initializeLibrary(RuntimeEnvironment.getApplication()));
        tts = TextToSpeech.getInstance();
        tts.setListener(events.listener(TextToSpeech.Listener.class));
        tts.setLanguage(TextToSpeech.Language.LANGUAGE_EN);
        tts.setSpeechSpeed(1.0);
        tts.setSpeechVolume(-1.0);
    }

    private static short[] samples(byte[] bytes) {
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    private static int peak(short[] samples, int from, int to) {
        int peak = 0;
        for (int i = from; i < to; i++) peak = Math.max(peak, Math.abs(samples[i]));
        return peak;
    }

    /** The loudest sample before the trailing silence. */
    private static int peak(short[] speech) {
        return peak(speech, 0, speech.length - SILENCE);
    }

    /** Speaks the text into a file and returns its samples. */
    private short[] speak(String text) throws Exception {
        File file = File.createTempFile("tts", ".pcm");
        TextToSpeech.getInstance(new FileSpeechWriter(file));
        tts.setSpeechText(text);
        // The count is taken before playTTS because earlier sessions left onInactive entries in
        // the list; waiting for it to grow waits for this session only.
        int before = events.count("onInactive");
        assertTrue(tts.playTTS());
        while (events.count("onInactive") == before) Thread.sleep(5);
        return samples(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void speaksIntoAFileFollowedBySilence() throws Exception {
        assertFalse(TextToSpeech.getVersion().isEmpty());
        short[] speech = speak("hello world");
        // More than SILENCE + 8000 samples means at least 8000 samples of speech precede the
        // silent tail.
        assertTrue(speech.length > SILENCE + 8000);
        assertTrue(peak(speech) > 1000);
        assertEquals(0, peak(speech, speech.length - SILENCE, speech.length));
        // The sent size counts text characters, 11 for "hello world". The received size is 2 bytes
        // per speech sample, silence excluded.
        assertEquals("hello world".length(), tts.getSentDataSizeSession());
        assertEquals(2 * (speech.length - SILENCE), tts.getRecvDataSizeSession());
        assertFalse(TextToSpeech.getSessionID().isEmpty());
        assertFalse(tts.isRunning());
    }

    @Test
    public void textSpeedAndVolumeShapeTheSpeech() throws Exception {
        String text = "hello world, good morning";
        short[] normal = speak(text);
        // Longer text gives more samples, speed 2.0 gives fewer, and volume 0.3 must bring the
        // peak below half the normal peak.
        assertTrue(normal.length > speak("hello").length);
        tts.setSpeechSpeed(2.0);
        assertTrue(speak(text).length < normal.length);
        tts.setSpeechSpeed(1.0);
        tts.setSpeechVolume(0.3);
        assertTrue(peak(speak(text)) < peak(normal) / 2);
    }

    @Test
    public void koreanTextIsSpoken() throws Exception {
        tts.setLanguage(TextToSpeech.Language.LANGUAGE_KO);
        tts.setSpeechVoice(TextToSpeech.SpeechVoice.MAN_READ_CALM);
        short[] speech = speak("안녕하세요");
        assertTrue(speech.length > SILENCE + 8000);
        assertTrue(peak(speech) > 1000);
    }

    @Test
    public void unsupportedLanguageAndEmptyTextAreErrors() throws Exception {
        // Empty text fails with ERROR_SERVER_SPEECH_TEXT_BAD. speak still returns because the
        // failed session also ends with onInactive.
        speak("");
        assertEquals(TextToSpeech.ErrorCode.ERROR_SERVER_SPEECH_TEXT_BAD, events.first("onError")[0]);
        tts.setLanguage("xx_XX");
        speak("hello");
        // The last onError is read because the empty-text error is still the first one in the
        // list.
        assertEquals(TextToSpeech.ErrorCode.ERROR_SERVER_UNSUPPORT_SERVICE, events.args.get(events.names.lastIndexOf("onError"))[0]);
    }

    @Test
    public void speakerPlaysThroughAnAudioTrack() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // Called without a writer, so this session plays through an AudioTrack, whose written
            // bytes the listener collects.
            TextToSpeech.getInstance();
            tts.setSpeechText("hello world");
            assertTrue(tts.playTTS());
            events.await("onInactive");
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        short[] speech = samples(played.toByteArray());
        // Played samples equal the received bytes halved plus the silent tail, so the speaker path
        // adds the same silence as the file path.
        assertEquals(tts.getRecvDataSizeSession() / 2 + SILENCE, speech.length);
        assertTrue(peak(speech, 0, speech.length) > 1000);
    }

    @Test
    public void unopenableFileEndsTheSessionAndTheNextOneSpeaksAlone() throws Exception {
        // A file in a nonexistent directory cannot be opened, yet the session must still end. The
        // left argument of the final assertion is read before speak runs. It therefore uses the
        // failed session's counter, and the next file must hold that much speech plus silence and
        // nothing more.
        TextToSpeech.getInstance(new FileSpeechWriter(new File("/nonexistent/tts.pcm")));
        tts.setSpeechText("hello world");
        assertTrue(tts.playTTS());
        events.await("onInactive");
        assertFalse(tts.isRunning());
        assertEquals(tts.getRecvDataSizeSession() / 2 + SILENCE, speak("hello world").length);
    }

    @Test
    public void getInstanceDuringPlaybackLeavesTheRunningWriter() throws Exception {
        File file = File.createTempFile("tts", ".pcm");
        // writing signals that the first write has begun; switched holds that write until
        // getInstance() has run, so the switch happens mid-session.
        CountDownLatch writing = new CountDownLatch(1), switched = new CountDownLatch(1);
        TextToSpeech.getInstance(new FileSpeechWriter(file) {
            @Override
            public int doWrite(short[] speeches) {
                writing.countDown();
                try { switched.await(); } catch (InterruptedException e) { }
                return super.doWrite(speeches);
            }
        });
        tts.setSpeechText("hello world");
        assertTrue(tts.playTTS());
        writing.await();
        TextToSpeech.getInstance();
        switched.countDown();
        events.await("onInactive");
        assertFalse(tts.isRunning());
        // The whole session, silence included, still reached the original file: received bytes
        // plus 2 bytes per silent sample.
        assertEquals(tts.getRecvDataSizeSession() + 2 * SILENCE, file.length());
    }

    @Test
    public void cancelEndsTheSessionAndASecondPlayIsRefused() throws Exception {
        StringBuilder text = new StringBuilder();
        // 40 repetitions make the text long enough that cancel lands while speech is still being
        // produced, and a second playTTS meanwhile is refused.
        for (int i = 0; i < 40; i++) text.append("This sentence is spoken again and again. ");
        File file = File.createTempFile("tts", ".pcm");
        TextToSpeech.getInstance(new FileSpeechWriter(file));
        tts.setSpeechText(text.toString());
        assertTrue(tts.playTTS());
        assertFalse(tts.playTTS());
        assertTrue(tts.cancel());
        events.await("onInactive");
        assertFalse(tts.isRunning());
        // A file under 2 * 16000 * 10 = 320000 bytes shows output stopped early.
        assertTrue(file.length() < 2 * 16000 * 10);
    }
}
