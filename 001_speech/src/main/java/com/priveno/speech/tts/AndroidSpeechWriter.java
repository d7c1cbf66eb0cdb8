/*
 * Plays 16 kHz mono 16-bit samples through the music stream with a streaming AudioTrack.
 * doInitialize() creates and starts the track, doWrite() feeds it, and doFinalize() stops it,
 * releases it and drops the reference, so the calls must come in that order.
 */
package com.priveno.speech.tts;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AndroidSpeechWriter implements SpeechWriter {
	private static final String TAG = "AndroidSpeechWriter";
	
    private AudioTrack audioTrack;
    private static final int SAMPLE_RATE = 16000;
	
    @Override
    public boolean doInitialize() {
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                10240,  // 10240 bytes = 5120 frames
                AudioTrack.MODE_STREAM
                );
        audioTrack.play();

        return true;
    }
    
    @Override
	public int doWrite(short[] speeches) {
        // Returns the number of shorts written, or a negative error code, which makes the
        // manager's loop stop.
        return audioTrack.write(speeches, 0, speeches.length);
	}

    @Override
	public boolean doFinalize() {
    	audioTrack.stop();
    	audioTrack.release();
    	audioTrack = null;
    	
		return true;
	}
}
