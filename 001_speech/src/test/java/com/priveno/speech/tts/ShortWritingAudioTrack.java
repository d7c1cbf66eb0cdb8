/*
 * Robolectric shadow for AudioTrack that turns each short-array write into a little-endian byte
 * array. It passes that array to ShadowAudioTrack's byte write, so audio-data listeners also see
 * speech written as shorts.
 */
package com.priveno.speech.tts;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Test-only: hands AudioTrack.write(short[]) to the byte path, which ShadowAudioTrack's listeners see. */
@Implements(AudioTrack.class)
public class ShortWritingAudioTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        // Two bytes per sample, little-endian to match the PCM the tests decode. The byte count
        // returned is halved back into samples: 4800 samples become 9600 bytes and report 4800.
        ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        return native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking) / 2;
    }
}
