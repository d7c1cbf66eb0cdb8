package com.priveno.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.priveno.speech.recognition.SpeechReader;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Test support: PCM speech, a SpeechReader over it, and a listener that records its events. */
public final class Speech {
    /** A user dictionary for the WORD services, one phrase a line. */
    public static final String PHRASES = "hello world\ngood morning\nopen the door\n";

    /** 16000 Hz, 16-bit little-endian speech from src/test/resources/speech. */
    public static short[] load(String name) throws IOException {
        try (InputStream in = Speech.class.getResourceAsStream("/speech/" + name + ".pcm")) {
            byte[] bytes = in.readAllBytes();
            short[] samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return samples;
        }
    }

    public static short[] concat(short[]... parts) {
        int length = 0;
        for (short[] part : parts) length += part.length;
        short[] all = new short[length];
        length = 0;
        for (short[] part : parts) {
            System.arraycopy(part, 0, all, length, part.length);
            length += part.length;
        }
        return all;
    }

    /** The speech brought to 8000 Hz. */
    public static short[] at8000(short[] samples) {
        short[] narrow = new short[samples.length / 2];
        for (int i = 0; i < narrow.length; i++) narrow[i] = (short) ((samples[2 * i] + samples[2 * i + 1]) / 2);
        return narrow;
    }

    /** The microphone gives the samples, then silence, at about real time. */
    public static void microphone(short[] samples) {
        int[] position = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, position[0]++) {
                    buffer[offset + i] = position[0] < samples.length ? samples[position[0]] : 0;
                }
                try { Thread.sleep(5); } catch (InterruptedException e) { }
                return size;
            }
        });
    }

    /** Hands out the samples frame by frame; once they are used up, runs atEnd and reads nothing. */
    public static class Reader implements SpeechReader {
        private final short[] mSamples;
        private final Runnable mAtEnd;
        private int mPosition;
        /** The frame sizes that the reader was asked for. */
        public final Set<Integer> frameSizes = Collections.synchronizedSet(new HashSet<>());

        public Reader(short[] samples, Runnable atEnd) {
            mSamples = samples;
            mAtEnd = atEnd;
        }

        public boolean doInitialize(int sampleRate) {
            mPosition = 0;
            return true;
        }

        public int doRead(short[] buffer, int samples) {
            frameSizes.add(samples);
            if (mPosition >= mSamples.length) {
                if (mPosition++ == mSamples.length && mAtEnd != null) mAtEnd.run();
                try { Thread.sleep(5); } catch (InterruptedException e) { }
                return 0;
            }
            int n = Math.min(samples, mSamples.length - mPosition);
            java.util.Arrays.fill(buffer, (short) 0);
            System.arraycopy(mSamples, mPosition, buffer, 0, n);
            mPosition += n;
            return samples;
        }

        public boolean doFinalize() {
            return true;
        }
    }

    /** Records each call on a listener interface with its arguments, from any thread. */
    public static class Events implements InvocationHandler {
        public final List<String> names = new ArrayList<>();
        public final List<Object[]> args = new ArrayList<>();

        public <T> T listener(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
        }

        public synchronized Object invoke(Object proxy, Method method, Object[] arguments) {
            names.add(method.getName());
            args.add(arguments);
            return null;
        }

        /** Idles the main looper, which delivers energy, partial and final-with-confidence events, until name has come. */
        public void await(String name) throws InterruptedException {
            await(name, 1, true);
        }

        /** Waits until name has come times times, idling the main looper only if idle is set. */
        public void await(String name, int times, boolean idle) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 60000;
            while (count(name) < times) {
                if (System.currentTimeMillis() > deadline) fail("no " + name + " in " + names);
                Thread.sleep(5);
                if (idle) shadowOf(Looper.getMainLooper()).idle();
            }
            if (idle) shadowOf(Looper.getMainLooper()).idle();
        }

        /** Lets a session end with its energy events still queued, clears the listener, then runs the main looper. */
        public void clearListenerBeforeQueuedEvents(Runnable clearListener) throws InterruptedException {
            await("onInactive", 1, false);
            clearListener.run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, count("onEnergyChanged"));
        }

        public synchronized int count(String name) {
            int count = 0;
            for (String n : names) if (n.equals(name)) count++;
            return count;
        }

        public synchronized Object[] first(String name) {
            int index = names.indexOf(name);
            return index < 0 ? null : args.get(index);
        }

        public synchronized int index(String name) {
            return names.indexOf(name);
        }
    }
}
