package com.priveno.speech.recognition;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads mono 16-bit PCM from the microphone through an AudioRecord.
 */
public class AndroidSpeechReader implements SpeechReader {
	private AudioRecord audioRecord;

	@Override
	public boolean doInitialize(int intSamplingRate) {
		// An unsupported rate makes getMinBufferSize fail or the constructor throw; either way no
		// recorder is left behind.
		int bufferSize = AudioRecord.getMinBufferSize(intSamplingRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (bufferSize <= 0) return false;
		try {
			audioRecord = new AudioRecord(
					MediaRecorder.AudioSource.MIC,
					intSamplingRate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					bufferSize);
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			audioRecord.release();
			audioRecord = null;
			return false;
		}
		audioRecord.startRecording();

		return true;
	}

	@Override
	public int doRead(short[] buffer, int intNeedSamples) {
		return audioRecord.read(buffer, 0, intNeedSamples);
	}

	@Override
	public boolean doFinalize() {
		audioRecord.stop();
		audioRecord.release();
		audioRecord = null;

		return true;
	}
}
