package com.priveno.speech.recognition;

/**
 * Sample source driven by SpeechReaderManager: initialized once per session, read repeatedly, then
 * finalized.
 */
public interface SpeechReader {
	
	/**
	 * Initialize instance of speech reader
	 * @param intSamplingRate
	 * @return
	 */
	public boolean doInitialize(int intSamplingRate);
	
	/**
	 * Read speech data
	 * @param buffer
	 * @param intNeedSamples
	 * @return
	 */
	public int doRead(short[] buffer, int intNeedSamples);
	
	/**
	 * Finalize instance of speech reader
	 * @return
	 */
	public boolean doFinalize();

}
