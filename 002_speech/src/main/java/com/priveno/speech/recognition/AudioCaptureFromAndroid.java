/*
 * Gives AudioCapture an AndroidSpeechReader at construction, so captures read mono 16-bit PCM from
 * the microphone.
 */
package com.priveno.speech.recognition;

/**
 * AudioCapture from the microphone.
 */
public class AudioCaptureFromAndroid extends AudioCapture {

	public AudioCaptureFromAndroid() {
		setAudioReader(new AndroidSpeechReader());
	}
}
