package com.priveno.speech.recognition;

/**
 * 002's name for SpeechReaderManager: the same Listener, reader and session thread, with the
 * sample rate set through initConstants.
 */
public class AudioCapture extends SpeechReaderManager {

	public void initConstants(int sampleRate) {
		setSamplingRate(sampleRate);
	}
}
