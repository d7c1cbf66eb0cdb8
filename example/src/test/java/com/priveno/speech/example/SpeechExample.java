/*
 * Speaks a text into a temporary PCM file with TextToSpeech and FileSpeechWriter, then recognizes
 * that file with SpeechRecognizer through FileSpeechReader, printing each listener event. The
 * phases are strictly ordered: recognition starts only after the speech listener's onInactive
 * releases its latch, so the file is fully written first. FileSpeechReader opens the file in
 * doInitialize, converts little-endian samples in doRead, calls stopListening on the first end of
 * file, and closes the file in doFinalize. While waiting for recognition to go inactive, the test
 * keeps idling the Robolectric main looper so work posted there can run.
 */
package com.priveno.speech.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.priveno.speech.recognition.SpeechReader;
import com.priveno.speech.recognition.SpeechRecognizer;
import com.priveno.speech.tts.FileSpeechWriter;
import com.priveno.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * The app's part, run under Robolectric: speaks a text (-Dtext=...) into a PCM file, then
 * recognizes that file and prints each event.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechExample {

    /** The app's SpeechReader: 16-bit little-endian samples from a file, then stopListening(). */
    static class FileSpeechReader implements SpeechReader {
        private final File mFile;
        /**
         * Stays null until doInitialize succeeds, and doFinalize closes it without a null check.
         */
        private DataInputStream mInput;
        /**
         * Makes sure stopListening is called only on the first read that hits end of file.
         */
        private boolean mEnded;

        FileSpeechReader(File file) {
            mFile = file;
        }

        public boolean doInitialize(int sampleRate) {
            try {
                // Opening the file here rather than in the constructor lets a missing or
                // unreadable file surface as a false initialization.
                mInput = new DataInputStream(new FileInputStream(mFile));
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        public int doRead(short[] buffer, int samples) {
            try {
                for (int i = 0; i < samples; i++) {
                    // DataInputStream reads big-endian, so the bytes are swapped: file bytes 0x34
                    // 0x12 read as 0x3412 and become 0x1234.
                    buffer[i] = Short.reverseBytes(mInput.readShort());
                }
                // If end of file comes partway through the loop, the samples already copied are
                // dropped and the catch returns 0 instead.
                return samples;
            } catch (IOException endOfFile) {
                // Later reads after the end return 0 after a 10 ms pause, which keeps repeated
                // reads from spinning the CPU.
                if (!mEnded) SpeechRecognizer.getInstance(this).stopListening();
                mEnded = true;
                try { Thread.sleep(10); } catch (InterruptedException e) { }
                return 0;
            }
        }

        public boolean doFinalize() {
            // A failed close is ignored, and finalization still reports success.
            try { mInput.close(); } catch (IOException e) { }
            return true;
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File pcm = File.createTempFile("speech", ".pcm");

        TextToSpeech.initializeLibrary(context);
        TextToSpeech tts = TextToSpeech.getInstance(new FileSpeechWriter(pcm));
        // Released only by onInactive, which marks the end of synthesis.
        CountDownLatch spoken = new CountDownLatch(1);
        tts.setListener(new TextToSpeech.Listener() {
            public void onInactive() { spoken.countDown(); }
            public void onError(int code, String message) { System.out.println("tts error " + code + ": " + message); }
        });
        tts.setLanguage(TextToSpeech.Language.LANGUAGE_EN);
        // Falls back to "hello world" when -Dtext is not given.
        tts.setSpeechText(System.getProperty("text", "hello world"));
        tts.playTTS();
        spoken.await();
        System.out.println("spoken into " + pcm + ": " + pcm.length() + " bytes");

        SpeechRecognizer.initializeLibrary(context);
        // The recognizer is bound to a reader over the file just written.
        SpeechRecognizer recognizer = SpeechRecognizer.getInstance(new FileSpeechReader(pcm));
        CountDownLatch inactive = new CountDownLatch(1);
        recognizer.setListener(new SpeechRecognizer.Listener() {
            public void onInactive() { System.out.println("inactive"); inactive.countDown(); }
            public void onReady() { System.out.println("ready"); }
            public void onBeginPointDetect() { System.out.println("begin point"); }
            public void onPartialResult(String text) { System.out.println("partial: " + text); }
            public void onEndPointDetect() { System.out.println("end point"); }
            public void onFinalResult(String[] texts) { System.out.println("final: " + Arrays.toString(texts)); }
            public void onFinalResultConf(String[] texts, int[] confidences) {
                System.out.println("final with confidences: " + Arrays.toString(texts) + " " + Arrays.toString(confidences));
            }
            public void onError(int code, String message) { System.out.println("error " + code + ": " + message); }
            public void onEnergyChanged(int energy) { System.out.println("energy " + energy); }
        });
        recognizer.startListening();
        // Polls every 10 ms, idling the main looper each time, until onInactive counts the latch
        // down.
        while (inactive.getCount() > 0) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs anything posted to the main looper after onInactive.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
